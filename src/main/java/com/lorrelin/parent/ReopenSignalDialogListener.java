/*
 * Dialog callback that reopens the signal-adjustment dialog on the given BeaconActivity, reloading
 * its saved value.
 */
package com.lorrelin.parent;

import com.lorrelin.dialog.SystemDialog;

class ReopenSignalDialogListener implements SystemDialog.SystemDialogMethod{

    final BeaconActivity SDE;

    ReopenSignalDialogListener(BeaconActivity blue){
        SDE = blue;
    }

    @Override
    public void systemDialogOnClick() {
        SDE.initialSignalDialog();
    }
}
