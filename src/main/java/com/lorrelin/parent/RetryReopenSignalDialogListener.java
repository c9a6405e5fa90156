/*
 * Dialog callback for a retry action that reopens the given BeaconActivity's signal-adjustment
 * dialog with its saved value reloaded.
 */
package com.lorrelin.parent;

import com.lorrelin.dialog.SystemDialog;

class RetryReopenSignalDialogListener implements SystemDialog.SystemDialogMethod{

    final BeaconActivity SDE;

    RetryReopenSignalDialogListener(BeaconActivity blue){
        SDE = blue;
    }

    @Override
    public void systemDialogOnClick() {
        SDE.initialSignalDialog();
    }
}
