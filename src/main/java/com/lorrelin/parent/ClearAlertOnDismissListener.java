/*
 * Dialog callback that sets the given BeaconActivity's alertOn flag back to false when it is
 * invoked.
 */
package com.lorrelin.parent;

import com.lorrelin.dialog.SystemDialog;

class ClearAlertOnDismissListener implements SystemDialog.SystemDialogMethod{

    final BeaconActivity SDE;

    ClearAlertOnDismissListener(BeaconActivity blue){
        SDE = blue;
    }

    @Override
    public void systemDialogOnClick() {
        SDE.alertOn = false;
    }
}
