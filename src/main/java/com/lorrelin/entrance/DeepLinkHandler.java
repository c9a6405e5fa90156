/*
 * Routes an incoming deep link to a guide or user detail screen, or otherwise to the login screen.
 * onCreate first checks for stored user data, then reads the link's path and its id query
 * parameter. isNumeric together with fitsInt or fitsLong validates each id before Integer.valueOf
 * or Long.valueOf parses it, so parsing cannot throw. The activity finishes itself on every path
 * after starting the chosen screen.
 */
package com.lorrelin.entrance;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorrelin.R;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.v2.guide.GuideInfoActivity;
import com.lorrelin.v2.user.UserInfoActivity;

public class DeepLinkHandler extends ImmersiveActivity {
    /**
     * Opens the guide or user page named by the deep link.
     * If user is not logged in, or the link is not recognized, start LoginActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to this activity's window.
        setTheme(R.style.Theme_Transparent2);
        super.onCreate(savedInstanceState);
        if (CallDBSQLMethod.getUserData(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        else {
            boolean success = false;
            Uri data = getIntent().getData();
            String path = data.getPath();
            if (path != null) {
                if ("/guide".equals(path)) {
                    String id = data.getQueryParameter("id");
                    // For example, id=42 passes. id=-5 fails isNumeric because '-' is not a digit.
                    // id=99999999999 passes isNumeric but fails fitsInt because it exceeds
                    // 2147483647, so the link falls through to login.
                    if (id != null && isNumeric(id) && fitsInt(id)){
                        success = true;
                        Intent mainIntent = new Intent(this, GuideInfoActivity.class);
                        mainIntent.putExtra("id", Integer.valueOf(id));
                        String spotKeyId = data.getQueryParameter("spot_key_id");
                        // An invalid or missing spot_key_id is simply left out, and the guide
                        // still opens.
                        if (spotKeyId != null && isNumeric(spotKeyId) && fitsInt(spotKeyId)){
                            mainIntent.putExtra("spot_key_id", Integer.valueOf(spotKeyId));
                        }
                        mainIntent.putExtra("actions", false);
                        startActivity(mainIntent);
                    }
                }

                if ("/user".equals(path)) {
                    String id = data.getQueryParameter("id");
                    if (id != null && isNumeric(id) && fitsLong(id)){
                        success = true;
                        Intent mainIntent = new Intent(this, UserInfoActivity.class);
                        mainIntent.putExtra("id", Long.valueOf(id));
                        startActivity(mainIntent);
                    }
                }
            }
            // success stays false for a null or unknown path and for a missing or invalid id.
            if (!success){
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
        // This runs on every branch, so the activity does not stay open behind the screen it
        // started.
        finish();
    }

    /**
     * Returns true when the string is not empty and every char is a digit.
     */
    public static boolean isNumeric(String str) {
        if (str.isEmpty()) return false;
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * This is the range check: parseInt throws NumberFormatException for digit strings outside the
     * int range.
     */
    private static boolean fitsInt(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean fitsLong(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
