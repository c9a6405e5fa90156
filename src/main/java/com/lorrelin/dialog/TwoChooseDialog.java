package com.lorrelin.dialog;

import android.app.Dialog;
import android.content.Context;

import com.lorrelin.R;

/**
 * Yes-or-no dialogs built on SystemDialog's two-button form: the right (blue) button is the
 * positive choice, the left one the negative choice. Each returns the dialog unshown, so the
 * caller calls show().
 */
public class TwoChooseDialog {

    public interface TwoChooseDialogMethod {
        void TwoChooseDialogOnPositiveClick();

        void TwoChooseDialogOnNegativeClick();
    }

    /**
     * Confirm / cancel under the default title.
     */
    public static Dialog callDialog(Context context, String message, TwoChooseDialogMethod method) {
        return callDialogWithTitle(context, null, message, method);
    }

    /**
     * Confirm / cancel under the given title.
     */
    public static Dialog callDialogWithTitle(Context context, String title, String message, TwoChooseDialogMethod method) {
        return callDialogWithTitleAndButton(context, title, message,
                context.getString(R.string.confirm), context.getString(R.string.cancel), method, false);
    }

    /**
     * Given title and button labels. With choiceRequired the dialog cannot be dismissed by Back
     * or a tap outside, so one of the two buttons must be pressed.
     */
    public static Dialog callDialogWithTitleAndButton(Context context, String title, String message,
                                                      String positiveText, String negativeText,
                                                      final TwoChooseDialogMethod method, boolean choiceRequired) {
        Dialog dialog = SystemDialog.getDefaultDialogForm1(context, title, message,
                positiveText, R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (method != null) method.TwoChooseDialogOnPositiveClick();
                    }
                },
                negativeText, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (method != null) method.TwoChooseDialogOnNegativeClick();
                    }
                });
        dialog.setCancelable(!choiceRequired);
        return dialog;
    }
}
