package com.jalrorel.sdk.openiab;

import android.app.ProgressDialog;

// Shows the processing dialog unless it is already shown
class ShowProcessingDialog
    implements Runnable
{

    final OpenIAP iap;

    public void run()
    {
        // The dialog is indeterminate and not cancelable, so the player cannot close it while the
        // purchase runs.
        if(iap.progressDialog == null)
            iap.progressDialog = ProgressDialog.show(iap.activity, null, "Processing...", true, false);
    }

    ShowProcessingDialog(OpenIAP iap)
    {
        this.iap = iap;
    }
}
