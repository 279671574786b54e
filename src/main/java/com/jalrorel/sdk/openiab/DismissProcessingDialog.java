package com.jalrorel.sdk.openiab;

// Dismisses the processing dialog if it is shown
class DismissProcessingDialog
    implements Runnable
{

    final OpenIAP iap;

    /**
     * Runs on the UI thread. Clearing the field lets ShowProcessingDialog show a fresh dialog next
     * time.
     */
    public void run()
    {
        if(iap.progressDialog != null)
        {
            iap.progressDialog.dismiss();
            iap.progressDialog = null;
        }
    }

    DismissProcessingDialog(OpenIAP iap)
    {
        this.iap = iap;
    }
}
