package com.lorrelin.utility;

import android.text.InputFilter;
import android.util.Patterns;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Text helpers of the app (not android.text.TextUtils): input checks on edit texts, file names,
 * JSON checks and the locally made record token.
 */
public class TextUtils {

    /**
     * A new token that is unique on this device, used as the key of records made here before the
     * server sees them.
     */
    public static String getAppLocalToken() {
        return UUID.randomUUID().toString();
    }

    /**
     * The file name without folders and extension, e.g. "file:///a/b/12_2020.jpg" gives "12_2020".
     */
    public static String getBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * True when the field holds any text.
     */
    public static boolean isEditTextContentExist(EditText editText) {
        return editText.getText() != null && editText.getText().length() > 0;
    }

    /**
     * True when the field holds text other than blanks.
     */
    public static boolean isEditTextContentNoSpaceExist(EditText editText) {
        return editText.getText() != null && editText.getText().toString().trim().length() > 0;
    }

    /**
     * True when the field holds an e-mail address.
     */
    public static boolean isEditTextContentEmailExist(EditText editText) {
        return isEditTextContentNoSpaceExist(editText)
                && Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches();
    }

    /**
     * Limits the field to maxLength characters.
     */
    public static void setEditTextInputLimit(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * True when text is a JSON object.
     */
    public static boolean isValidJSONObject(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
