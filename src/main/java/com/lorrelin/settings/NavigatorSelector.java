package com.lorrelin.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorrelin.R;
import com.lorrelin.utility.Constant;

/**
 * The narrator character of the guide dialogs. The choice is kept in the default preferences under
 * Constant.NAVIGATOR: 0 (the default) is the guide's author, shown with the author's photo and
 * name where the guide has them; 1 is the Popkid character.
 */
public class NavigatorSelector {

    private static final String[] NAVIGATOR_NAMES = {"", "Popkid"};
    private static final int[][] NAVIGATOR_IMAGES = {
            {R.drawable.default_man_photo_small, R.drawable.default_man_photo_small},
            {R.drawable.popkid, R.drawable.popkid}};

    public int currentNavIndex;
    private final String resourcePrefix;

    public NavigatorSelector(Context context) {
        resourcePrefix = "android.resource://" + context.getPackageName() + "/";
        currentNavIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constant.NAVIGATOR, 0);
        if (currentNavIndex < 0 || currentNavIndex >= NAVIGATOR_NAMES.length) {
            currentNavIndex = 0;
        }
    }

    /**
     * The narrator's portraits as image URIs: [0] the dialog portrait, [1] the info portrait.
     */
    public String[] getNavigator() {
        int[] images = NAVIGATOR_IMAGES[currentNavIndex];
        return new String[]{resourcePrefix + images[0], resourcePrefix + images[1]};
    }

    public String getNavigatorName() {
        return NAVIGATOR_NAMES[currentNavIndex];
    }
}
