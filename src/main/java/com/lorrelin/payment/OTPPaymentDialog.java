/*
 * Builds and at once shows a non-cancelable dialog for typing a one-time password, with the expiry
 * text passed in shown beside the input. Confirm hands the dialog, the input field and its text to
 * the caller's listener, but only when the field is not empty, and leaves dismissal to the caller.
 * Cancel first asks for confirmation; on yes it calls the negative callback and then cancels the
 * dialog. The caller does not need to call showDialog after construction.
 */
package com.lorrelin.payment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;

public class OTPPaymentDialog {
    Context mContext;
    Dialog dialog, cancelDialog;
    View dialogView;
    onDialogInterfaceClickListener clickListener;
    Button cancelBtn, confirmBtn;

    EditText otpInput;
    TextView otpExpireDisplay;

    String otpExpireTime;

    /**
     * The listener passed in may be null, and every call site checks it before invoking.
     */
    public interface onDialogInterfaceClickListener {
        void onPositiveButtonClick(Dialog dialog, EditText editText, String inputText);

        void onNegativeButtonClick();
    }

    public OTPPaymentDialog(Context context, String otpExpireTime, onDialogInterfaceClickListener listener) {
        mContext = context;
        this.dialog = new Dialog(context);
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView = mLayoutInflater.inflate(R.layout.layout_credit_otp_input, null);
        clickListener = listener;
        this.otpExpireTime = otpExpireTime;
        // setupViews reads otpExpireTime, so that field must be set first. It needs only the
        // inflated view, not the dialog's content.
        setupViews();
        // Back presses and outside touches do not dismiss this dialog. Closing comes from the
        // cancel confirmation, or from the caller through closeDialog or getOtpDialog.
        this.dialog.setCancelable(false);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(this.dialogView);
        WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
        this.dialog.getWindow().setAttributes(layoutParams);
        // A transparent window background lets the inflated layout draw its own edges without the
        // default dialog frame.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(!isDialogShowing()) showDialog();
    }

    public void setupViews() {
        cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        confirmBtn = (Button) dialogView.findViewById(R.id.confirmButton);

        otpInput = (EditText) dialogView.findViewById(R.id.credit_otpInput);
        otpExpireDisplay = (TextView) dialogView.findViewById(R.id.credit_otpExpireTime);
        // A null expiry leaves the layout's own text in place.
        if(this.otpExpireTime != null) otpExpireDisplay.setText(this.otpExpireTime);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new confirmation dialog is built on every tap of cancel and replaces the one
                // held in cancelDialog.
                cancelDialog = SystemDialog.getDefaultDialogForm1(mContext, mContext.getString(R.string.system_message), mContext.getString(R.string.cancel_payment_warning),
                        mContext.getString(R.string.yes), R.color.blue, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // The callback runs before the OTP dialog is cancelled, so the
                                // caller still sees it open.
                                if (clickListener != null) clickListener.onNegativeButtonClick();
                                closeDialog();
                            }
                        }, mContext.getString(R.string.no), new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {

                            }
                        });

                if (cancelDialog != null && cancelDialog.isShowing()) {
                    cancelDialog.cancel();
                }
                cancelDialog.show();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input gets a toast and no callback, while text made only of spaces passes.
                if (checkInputFieldContentExist()) {
                    if (clickListener != null) clickListener.onPositiveButtonClick(dialog, otpInput, otpInput.getEditableText().toString());
                }else{
                    Toast.makeText(mContext, R.string.credit_payment_otp_not_filled, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private boolean checkInputFieldContentExist(){
        // A missing field counts as empty. Otherwise the result is true only when the text has at
        // least one character.
        if (otpInput == null) return false;
        if (otpInput.getEditableText().toString()!=null){
           if (otpInput.getEditableText().toString().length()>0) return true;
        } else {
            return true;
        }
        return false;
    }

    public EditText getOtpInput() {
        return otpInput;
    }

    /**
     * Returns the same Dialog that onPositiveButtonClick receives.
     */
    public Dialog getOtpDialog() {
        return this.dialog;
    }

    public boolean isDialogShowing() {
        if (dialog != null) return dialog.isShowing();
        return false;
    }

    public void showDialog() {
        if(dialog !=null) dialog.show();
    }

    public void closeDialog() {
        // cancel rather than dismiss, so any cancel listener set on the dialog through
        // getOtpDialog also fires.
        if(dialog !=null) dialog.cancel();
    }

    public void clearDialogInput(){

    }

}
