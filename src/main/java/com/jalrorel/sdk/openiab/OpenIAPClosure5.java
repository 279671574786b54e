package com.jalrorel.sdk.openiab;

import android.app.ProgressDialog;

// Shows the processing dialog unless it is already shown
class OpenIAPClosure5
    implements Runnable
{

    final OpenIAP iap;

    public void run()
    {
        if(iap.progressDialog == null)
            iap.progressDialog = ProgressDialog.show(iap.activity, null, "Processing...", true, false);
    }

    OpenIAPClosure5(OpenIAP iap)
    {
        this.iap = iap;
    }
}
