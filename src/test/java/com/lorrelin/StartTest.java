/*
 * Drives the app's first start as a Robolectric test. It resolves the launcher from the manifest
 * and plants a guide file in the old external folder. It answers the storage dialog and the
 * permission request, then checks that the file moved, that a guest user row was stored and that
 * the home screen shows the first guide group. Helpers such as nextStarted, waitUntil and
 * showScreen come from AppTestSupport.
 */
package com.lorrelin;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.widget.TextView;

import com.lorrelin.sqlite.SQLiteDBHelper;
import com.lorrelin.utility.Constant;
import com.lorrelin.v2.guide.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start. The launcher found through the manifest signs in as guest against the
 * server stand-in and opens the home screen, which shows the feed from the server's data.
 * Also the start command (README): it prints each screen and writes target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherSignsInAsGuestAndOpensTheHomeFeed() throws Exception {
        // The launcher is looked up by MAIN/LAUNCHER rather than named, so the test follows the
        // manifest; exactly one activity must match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lorrelin");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // a guide downloaded before the move, in the old shared folder
        File old = new File(Environment.getExternalStorageDirectory(), ".Lorrelin/images/101/spotImage1.jpg");
        // Files.write does not create folders, so the parent path is made first.
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        // The old file exists before the launcher starts, so the move run at startup has something
        // to carry over.
        Activity login = Robolectric.buildActivity(launcher, main).setup().get();
        // the app says why it asks for storage; the user confirms and the system grants it
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains("Storage permission is needed to move your saved guides into the app folder."));
        click(ask.findViewById(R.id.rightBtn));
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, nextStarted("the system's request").getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The grant is recorded on the application before the activity's callback gets request
        // code 1, so a permission check inside that callback sees both granted.
        login.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        showScreen(login, "1-launcher");

        Intent next = nextStarted("the launcher to open the next screen");
        TextView moving = login.findViewById(R.id.loginMsg);
        // Reaching 100% marks the end of the move; the file checks below would race it otherwise.
        waitUntil("the move's progress", () -> moving.getText().toString().equals("Moving saved guides: 100%"));
        assertTrue("the old guide's files are where the app reads them", new File(Constant.IMAGE_FOLDER_PATH + "101/spotImage1.jpg").exists());
        // The move must remove the source, not just copy it.
        assertFalse(old.exists());
        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
        // The cursor is closed by try-with-resources; moveToFirst is false if user_data is empty.
        try (Cursor c = SQLiteDBHelper.getInstance(login).getReadableDatabase().rawQuery("SELECT * FROM user_data", null)) {
            assertTrue("the guest user is stored", c.moveToFirst());
        }

        Activity home = Robolectric.buildActivity(HomePageActivity.class, next).setup().get();
        // The expected name comes from the same endpoint the home screen loads, so the check holds
        // whatever guide_group data is served.
        String firstGroup = new JSONObject(httpGet("/api/home/main/data")).getJSONObject("RtnData")
                .getJSONArray("guide_group").getJSONObject(0).getString("name");
        waitUntil("the home feed", () -> visibleTexts(home.getWindow().getDecorView()).contains(firstGroup));
        showScreen(home, "2-home");
    }
}
