/*
 * Shows a modal credit-card form as soon as it is constructed and reports the outcome through
 * onDialogInterfaceClickListener. setupViews wires every view: a text watcher regroups the card
 * number with dashes, and the month and year buttons open pick lists. Two async tasks prefill
 * remembered card data and the account's real name and email. When the fields pass
 * checkInputFieldContentExist, either button rewrites or clears the remembered card row according
 * to the remember checkbox. Confirm then hands a PaymentCreditObject and the account object to the
 * listener, while cancel reports the negative choice; both close the dialog.
 */
package com.lorrelin.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetUserAccountDataAsynctask;
import com.lorrelin.asynctask.DBPaymentInfoAsynctask;
import com.lorrelin.object.AccountUserObject;
import com.lorrelin.parser.ContentValuesParser;
import com.lorrelin.settings.NotificationSettings;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;

import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CreditPaymentDialog {
    Context mContext;
    Dialog dialog;
    View dialogView;
    AlertDialog chooseDialog;
    EditText cardNumberInput;
    EditText securityCodeInput;
    EditText phoneNumberInput;
    EditText realNameInput;
    EditText emailInput;
    Button dateInputMonth;
    Button dateInputYear;
    Button cancelBtn;
    Button confirmBtn;
    TextView paymentTitle;
    TextView paymentError;
    TextView paymentEula;
    CheckBox rememberInputCheck;
    AccountUserObject accountUserObject;
    public boolean continueTransaction = true;

    onDialogInterfaceClickListener clickListener;

    static final Pattern CODE_PATTERN = Pattern
            .compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");

    /**
     * Creating an instance is enough to show the dialog, since the constructor ends by calling
     * showDialog. The view is inflated without a parent and fully wired by setupViews before it
     * becomes the dialog's content.
     */
    public CreditPaymentDialog(Context context, onDialogInterfaceClickListener listener) {
        this.mContext = context;
        this.dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.dialogView = inflater.inflate(R.layout.layout_credit_payment_dialog, null);
        this.clickListener = listener;
        continueTransaction = true;

        setupViews();

        // Back presses and outside taps cannot dismiss the dialog, so the only exits are the two
        // buttons, which call closeDialog.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // The window attributes are edited after setContentView so that the window spans the full
        // screen width; the transparent background lets the layout draw its own frame.
        WindowManager.LayoutParams lWindowParams = dialog.getWindow().getAttributes();
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lWindowParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // On a newly built dialog this check is false, so the dialog is shown every time.
        if (!isDialogShowing()) {
            showDialog();
        }
    }
    //strip everything except digits and return.
    private String keepNumbersOnly(CharSequence s){
        // Turns "1234-56" into "123456". It serves both the watcher and the buttons, so
        // PaymentCreditObject receives plain digits rather than the dashed display text.
        return s.toString().replaceAll("[^0-9]", "");


    }
    /**
     * The click listeners below read rememberInputCheck, realNameInput and emailInput, which are
     * assigned later in this method. This works because clicks can only arrive after setupViews
     * has returned and all fields are set.
     */
    public void setupViews() {
        cancelBtn = (Button) dialogView.findViewById(R.id.cancelButton);
        confirmBtn = (Button) dialogView.findViewById(R.id.confirmButton);
        paymentError = (TextView) dialogView.findViewById(R.id.paymentTitleError);

        paymentEula = (TextView) dialogView.findViewById(R.id.sysMsgContent);
        // The agreement text comes from an HTML string resource, and tapping anywhere on the label
        // opens the terms page through ACTION_VIEW.
        paymentEula.setText(Html.fromHtml(mContext.getString(R.string.payment_eula_link)));
        paymentEula.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/TermsOfPurchase")));
            }
        });

        int engagementTextColor = mContext.getResources().getColor(R.color.gray);
        paymentEula.setTextColor(engagementTextColor);
        paymentEula.setVisibility(View.VISIBLE);

        cardNumberInput = (EditText) dialogView.findViewById(R.id.credit_cardNumInput);
        cardNumberInput.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is left alone, so clearing the input causes no rewrite.
                if (s.length() > 0) {
                    String unformattedText = s.toString();
                    String numbersOnly = keepNumbersOnly(unformattedText);
                    String code = formatNumbersAsCode(numbersOnly);
                    // The watcher detaches itself during setText because the rewrite would
                    // otherwise call afterTextChanged again without end. The cursor then moves to
                    // the end, since the new text's length usually differs from what was typed.
                    cardNumberInput.removeTextChangedListener(this);
                    cardNumberInput.setText(code);
                    cardNumberInput.setSelection(code.length());
                    cardNumberInput.addTextChangedListener(this);
                }
            }

            // Inserts a dash after every fourth digit unless that digit is the last. "12345678"
            // becomes "1234-5678" with no trailing dash, "123456" becomes "1234-56", and 16 digits
            // give 19 characters.
            private String formatNumbersAsCode(CharSequence s){
                int groupDigits = 0;
                String tmp = "";
                for(int i = 0; i < s.length(); ++i) {
                    tmp += s.charAt(i);
                    ++groupDigits;
                    if(groupDigits == 4){
                        if( i+1 != s.length()){
                            tmp += "-";
                        }
                        groupDigits = 0;
                    }
                }
                return tmp;
            }


        });
        securityCodeInput = (EditText) dialogView.findViewById(R.id.credit_securityCode);
        phoneNumberInput = (EditText) dialogView.findViewById(R.id.credit_phoneNumberInput);

        // Index 0 is the localized "choose" prompt, followed by the twelve two-digit months, so a
        // real month text always has length 2.
        final String[] dateMonth = new String[]{mContext.getString(R.string.choose), "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // There are 21 slots: slot 0 holds the prompt and slots 1 to 20 hold the current year
        // through the current year plus 19.
        final String[] dateYear = new String[21];
        dateYear[0] = mContext.getString(R.string.choose);
        for(int i = 0; i < 20; ++i) {
            dateYear[i + 1] = Integer.toString(i + currentYear);
        }


        dateInputMonth = (Button) dialogView.findViewById(R.id.credit_dateInputMonth);
        dateInputYear  = (Button) dialogView.findViewById(R.id.credit_dateInputYear);

        dateInputMonth.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.choose_month);
                // The prompt entry starts out selected. Picking any entry copies its text onto the
                // button and closes the list. chooseDialog keeps only the most recent list,
                // whether for month or year.
                builder.setSingleChoiceItems(dateMonth, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dateInputMonth.setText(dateMonth[which]);
                        dialog.cancel();
                    }
                });

                chooseDialog = builder.create();
                chooseDialog.show();
            }
        });

        dateInputYear.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder yearBuilder = new AlertDialog.Builder(mContext);
                yearBuilder.setTitle(R.string.choose_year);
                yearBuilder.setSingleChoiceItems(dateYear, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dateInputYear.setText(dateYear[which]);
                        dialog.cancel();
                    }
                });

                chooseDialog = yearBuilder.create();
                chooseDialog.show();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // Even on cancel, a form that passes the field check updates the remembered card
                // data. The listener is notified and the dialog closes whether or not the check
                // passes.
                if(checkInputFieldContentExist()) {
                    // The expiry is built from the year text followed by the month text, so "YYYY"
                    // and "MM" give "YYYYMM"; the card number is passed as digits only.
                    PaymentCreditObject paymentCredit = new PaymentCreditObject(
                            null,
                            phoneNumberInput.getEditableText().toString(),
                            keepNumbersOnly(cardNumberInput.getEditableText()),
                            dateInputYear.getText().toString() + dateInputMonth.getText().toString(),
                            securityCodeInput.getEditableText().toString()
                    );

                    if(rememberInputCheck.isChecked()) {
                        // clearTableData runs before each insert and on its own when the box is
                        // unchecked, so the remembered data tracks the latest submitted form.
                        CallDBSQLMethod.clearTableData(mContext, "payment_info_credit_card_data");
                        ContentValues object = ContentValuesParser.paymentInfoCreditCardParser(
                                mContext,
                                paymentCredit.getCardNumber(),
                                paymentCredit.getHolderName(),
                                paymentCredit.getSecurityCode(),
                                dateInputMonth.getText().toString(),
                                dateInputYear.getText().toString(),
                                paymentCredit.getPhoneNumber()
                                );
                        CallDBSQLMethod.InsertDataBaseData(mContext, "payment_info_credit_card_data", object);
                    } else {
                        CallDBSQLMethod.clearTableData(mContext, "payment_info_credit_card_data");
                    }
                }

                if (clickListener != null) {
                    clickListener.onNegativeButtonClick();
                }
                closeDialog();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // Confirm goes ahead only when every field passes the check; otherwise the dialog
                // stays open and a toast appears.
                if(checkInputFieldContentExist()) {
                    PaymentCreditObject paymentCredit = new PaymentCreditObject(
                            null,
                            phoneNumberInput.getEditableText().toString(),
                            keepNumbersOnly(cardNumberInput.getEditableText()),
                            dateInputYear.getText().toString() + dateInputMonth.getText().toString(),
                            securityCodeInput.getEditableText().toString()
                    );

                    if(rememberInputCheck.isChecked()) {
                        CallDBSQLMethod.clearTableData(mContext, "payment_info_credit_card_data");
                        ContentValues object = ContentValuesParser.paymentInfoCreditCardParser(
                                mContext,
                                paymentCredit.getCardNumber(),
                                paymentCredit.getHolderName(),
                                paymentCredit.getSecurityCode(),
                                dateInputMonth.getText().toString(),
                                dateInputYear.getText().toString(),
                                paymentCredit.getPhoneNumber()
                        );
                        CallDBSQLMethod.InsertDataBaseData(mContext, "payment_info_credit_card_data", object);
                    } else {
                        CallDBSQLMethod.clearTableData(mContext, "payment_info_credit_card_data");
                    }
                    // The typed real name and email replace the account values only when account
                    // data has already arrived. The earlier field check has guaranteed a non-empty
                    // name and an email containing "@".
                    if(accountUserObject != null && realNameInput.getText().toString() != null) {
                        if(realNameInput.getText().toString().length() > 0) {
                            accountUserObject.setRealName(realNameInput.getText().toString());
                        }
                    }
                    if(accountUserObject != null && emailInput.getText().toString() != null) {
                        if(emailInput.getText().toString().contains("@")) {
                            accountUserObject.setEmail(emailInput.getText().toString());
                        }
                    }
                    if (clickListener != null) {
                        // accountUserObject is still null if DBGetUserAccountDataAsynctask has not
                        // delivered its result, so listeners must accept a null second argument.
                        clickListener.onPositiveButtonClick(paymentCredit, accountUserObject);
                    }
                    closeDialog();
                } else {
                    Toast.makeText(mContext, R.string.credit_payment_field_not_filled, Toast.LENGTH_SHORT).show();
                }
            }
        });

        rememberInputCheck = (CheckBox) dialogView.findViewById(R.id.remember_payment_check);
        // The remember flag lives in default shared preferences and defaults to false. Each toggle
        // writes it immediately, even if the dialog is later cancelled without passing the check.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        boolean remember_check = NotificationSettings.getBooleanPreferenceSettings(mContext, settings, "remember_payment_information", false);
        rememberInputCheck.setChecked(remember_check);
        rememberInputCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NotificationSettings.setBooleanPreferenceSettings(mContext, settings, "remember_payment_information", true);
                } else {
                    NotificationSettings.setBooleanPreferenceSettings(mContext, settings, "remember_payment_information", false);
                }
            }
        });

        realNameInput = (EditText) dialogView.findViewById(R.id.credit_realNameInput);
        emailInput = (EditText) dialogView.findViewById(R.id.credit_emailInput);

        // Stored card fields are loaded only when remembering is on, and a null result leaves the
        // inputs blank. Setting the card number triggers the watcher, which redisplays the stored
        // digits in dashed groups.
        if (remember_check) {
            new DBPaymentInfoAsynctask(mContext, new DBPaymentInfoAsynctask.GetInfoMethod() {
                @Override
                public void afterGetInfo(HashMap<String, String> result) {
                    if(result != null) {
                        cardNumberInput.setText(result.get("credit_card_number"));
                        securityCodeInput.setText(result.get("credit_card_security_code"));
                        dateInputMonth.setText(result.get("credit_card_due_date_month"));
                        dateInputYear.setText(result.get("credit_card_due_date_year"));
                        phoneNumberInput.setText(result.get("credit_card_phone_number"));
                    }
                }
            });
        }



        // The account lookup runs every time. Its callback sets accountUserObject and prefills
        // only the name and email values that are non-null.
        new DBGetUserAccountDataAsynctask(mContext, new DBGetUserAccountDataAsynctask.GetUserDataMethod() {
            @Override
            public void afterGetUserAccountData(final AccountUserObject result) {
                if (result != null) {
                    accountUserObject = result;
                    if(accountUserObject.getRealName() != null) {
                        realNameInput.setText(accountUserObject.getRealName());
                    }
                    if(accountUserObject.getEmail() != null) {
                        emailInput.setText(accountUserObject.getEmail());
                    }

                }
            }
        });

        // The sample card number is set with spaces, but the watcher rewrites it into dashed
        // 16-digit form, so it meets the 19-character check.
        if(Constant.paymentDebug) {
            cardNumberInput.setText("4311 9522 2222 2222");
            securityCodeInput.setText("222");
            dateInputMonth.setText("12");
            dateInputYear.setText("2020");
        }




    }

    /**
     * Only reveals the error label; nothing in this class hides it again.
     */
    public void showPaymentError(){
        if(paymentError != null){
            paymentError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when all seven views exist and their texts match exactly: card 19
     * characters, security code 3, phone 10, month 2, year 4, a non-empty real name, and an email
     * containing "@". Any failure returns false, with no indication of which field failed.
     */
    private boolean checkInputFieldContentExist() {
        if(cardNumberInput != null && securityCodeInput != null && phoneNumberInput != null
                && dateInputMonth != null && dateInputYear != null) {
            if(realNameInput != null && emailInput != null) {
                // 19 characters match 16 digits plus the three dashes added by
                // formatNumbersAsCode; a card of any other length fails.
                if(cardNumberInput.getEditableText().toString() == null
                        || cardNumberInput.getEditableText().toString().length() == 19) {

                    if(securityCodeInput.getEditableText().toString() == null
                            || securityCodeInput.getEditableText().toString().length() == 3){

                        if(phoneNumberInput.getEditableText().toString() == null
                                ||phoneNumberInput.getEditableText().toString().length() == 10) {

                            if(dateInputMonth.getText().toString() == null
                                    || dateInputMonth.getText().toString().length() == 2) {

                                // A year still showing the prompt passes only if that prompt
                                // string happens to be four characters long, since the check looks
                                // at length alone.
                                if(dateInputYear.getText().toString() == null
                                        || dateInputYear.getText().toString().length() == 4) {

                                    if(realNameInput.getText().toString() == null
                                            || realNameInput.getText().toString().length() > 0) {

                                        if(emailInput.getText().toString() == null
                                                || emailInput.getText().toString().contains("@")) {
                                            return true;
                                        }else {
                                            return false;
                                        }
                                    } else {
                                        return false;
                                    }

                                } else {
                                    return false;
                                }

                            } else {
                                return false;
                            }

                        } else {
                            return false;
                        }

                    } else {
                        return false;
                    }

                } else {
                    return false;
                }
            } else {
                return false;
            }


        } else {
            return false;
        }


    }

    /**
     * Reports false when no dialog exists rather than failing.
     */
    public boolean isDialogShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        } else {
            return false;
        }

    }

    public void showDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }


    /**
     * The dialog is cancelled rather than dismissed, and both buttons use this as their last step.
     */
    public void closeDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Implemented by the caller. Positive receives the entered card data and the account object,
     * which may be null; negative carries no data.
     */
    public interface onDialogInterfaceClickListener{
        void onPositiveButtonClick(PaymentCreditObject paymentCredit, AccountUserObject accountUserObject);
        void onNegativeButtonClick();
    }
}
