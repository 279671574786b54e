package com.jalrorel.sdk.openiab;

// Dismisses the processing dialog if it is shown
class OpenIAPClosure6
    implements Runnable
{

    final OpenIAP iap;

    public void run()
    {
        if(iap.progressDialog != null)
        {
            iap.progressDialog.dismiss();
            iap.progressDialog = null;
        }
    }

    OpenIAPClosure6(OpenIAP iap)
    {
        this.iap = iap;
    }
}
