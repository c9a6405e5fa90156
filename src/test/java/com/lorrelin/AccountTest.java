/*
 * Drives whole screens under Robolectric against the GameServer held in the shared base class, and
 * checks effects on that server, in the local database and in preferences, not only on screen. The
 * helpers reproduce the system's side of navigation: drawer taps the home drawer, forResult reads
 * requests made with startActivityForResult, and answerForResult builds the requested activity and
 * returns its result to the caller. Network and background work end asynchronously, so tests idle
 * the main looper and poll with waitUntil instead of asserting at once. Tests that change global
 * state, such as the server address property or a sign-in property, put it back in finally.
 */
package com.lorrelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrelin.entrance.LoginActivity;
import com.lorrelin.settings.AccountInformationActivity;
import com.lorrelin.settings.PersonalInformationActivity;
import com.lorrelin.settings.RegisterActivity;
import com.lorrelin.stubserver.GameServer;
import com.lorrelin.network.MySingleton;
import com.lorrelin.utility.StaticVarRestore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Sign-up and log-in, the profile, settings, news and web pages, stored visit records, TalkBack,
 * Fast AR, making a guide, the gallery, the forced update at the start and the registered-user gate.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestSupport {

    // ------------------------------------------------------------ helpers

    /** Taps the home drawer's entry with this text. */
    static void drawer(Activity home, int entry) {
        // Matches by label: each adapter item is compared with equals against the resource string,
        // so an item that is not that exact string never matches and the AssertionError below
        // follows.
        ListView list = home.findViewById(R.id.drawerList);
        String text = home.getString(entry);
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(list.getItemAtPosition(i))) {
                // performItemClick runs the list's click listener directly; the looper is idled so
                // what it posted, such as dialogs and activity starts, has run before the caller
                // checks.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no drawer entry " + text);
    }

    /** The activity started for a result by caller: builds it as the system would and hands its result back. */
    static Intent answerForResult(Activity caller) throws Exception {
        // One-slot array so the lambda can keep the request it found while waitUntil polls.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        waitUntil("an activity started for result", () -> (r[0] = forResult(caller)) != null);
        // The class comes from the request's component; the activity is only created, not resumed,
        // so the result is whatever it set by the end of onCreate.
        Activity a = Robolectric.buildActivity(Class.forName(r[0].intent.getComponent().getClassName()).asSubclass(Activity.class), r[0].intent).create().get();
        // receiveResult delivers the code and data to the caller's onActivityResult under the
        // request code recorded with that intent.
        shadowOf(caller).receiveResult(r[0].intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return r[0].intent;
    }

    /** The next activity caller started for a result (plain starts skipped). */
    static ShadowActivity.IntentForResult forResult(Activity caller) {
        // Each call consumes the queue it reads: entries with a negative request code come from
        // plain startActivity and are dropped, and null means no request for a result is left.
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(caller).getNextStartedActivityForResult()) != null && r.requestCode < 0) ;
        return r;
    }

    /** The view shows a picture of this colour, but for a JPEG's small losses. */
    static boolean shows(android.widget.ImageView view, int color) {
        // A missing drawable or one that is not a BitmapDrawable, such as a placeholder, counts as
        // not showing the colour.
        if (!(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return false;
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        if (bitmap == null) return false;
        // Compares the blue, green and red bytes (shifts 0, 8, 16) of pixel (2, 2), each within 8;
        // alpha is not compared. For example, 0xff2266aa matches a decoded 0xff2467a9, the red
        // byte being off by 2.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((color >> shift & 0xff) - (bitmap.getPixel(2, 2) >> shift & 0xff)) > 8) return false;
        return true;
    }

    static JSONObject serverUser(long id) throws Exception {
        // Reads the account as the server stored it, the RtnData object, so a test sees what
        // reached the server rather than what the screen shows.
        return new JSONObject(httpGet("/api/user/account/info?user_id=" + id)).getJSONObject("RtnData");
    }

    /**
     * setText fires the field's TextWatchers, so checks bound to them run as if the text were
     * typed.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Signs the guest up by e-mail on the register screen; returns the user id. */
    static long signUp(Activity register, String email) {
        // Order matters: accRegisterBtn brings up the log-in form, as the log-in steps of
        // signUpLogInAndLinkAccounts use it, and the link then moves to the sign-up form whose
        // fields are filled next.
        click(register.findViewById(R.id.accRegisterBtn));
        click(register.findViewById(R.id.login_sign_up_link));
        type(register, R.id.signupEmailEditText, email);
        type(register, R.id.signupPasswordEditText, "secret123");
        type(register, R.id.signupRePasswordEditText, "secret123");
        click(register.findViewById(R.id.signUpButton));
        // Sign-up goes over the network, so this polls until the screen finishes; the id is then
        // read from the app's static user, which for a guest who signs up stays the guest's id.
        waitUntil("sign-up to finish", register::isFinishing);
        return StaticVarRestore.userO.getUserId();
    }

    static Activity registeredHome(String email) throws Exception {
        Activity home = startApp();
        // The register screen is built directly, not through the drawer; the home screen from
        // startApp stays open and is what callers use for the drawer.
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        signUp(register, email);
        return home;
    }

    // ------------------------------------------------------------ forced update

    @Test
    public void oldVersionGetsUndismissableUpdateDialog() throws Exception {
        // The second server reads a copy of the data folder, so the raised minimum never touches
        // the files the shared server uses.
        File data = Files.createTempDirectory("olddata").toFile();
        for (File f : new File("stubs/server/data").listFiles())
            if (f.isFile()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        File app = new File(data, "app.json");
        // Raises min_version from 0 to 999999 so the installed version counts as too old; the
        // pattern allows spaces after the colon. If the file held another value, nothing would be
        // replaced and the dialog wait would time out.
        Files.writeString(app.toPath(), Files.readString(app.toPath()).replaceFirst("\"min_version\": *0", "\"min_version\": 999999"));
        GameServer newer = new GameServer(data);
        // The app takes its server address from this system property; finally points it back at
        // the shared server and stops this one even when an assertion fails.
        System.setProperty(MySingleton.SERVER_PROPERTY, newer.start());
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Started with the launcher's MAIN intent, as at a cold start.
            Activity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
            waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("A new version of the app is out. Please update to go on."));
            // Not cancelable: back or a tap outside can't close it, so the only way on is the
            // update button.
            assertFalse(shadowOf(dialog).isCancelable());
            click(dialog.findViewById(R.id.rightBtn));
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.example/store/apps/details?id=com.lorrelin", store.getDataString());
            // The log-in screen closes and no further start follows the store intent, so nothing
            // gets past the dialog.
            assertTrue(login.isFinishing());
            assertNull("no sign-in past the update", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            System.setProperty(MySingleton.SERVER_PROPERTY, server.baseUrl());
            newer.stop();
        }
    }

    // ------------------------------------------------------------ registered-user gate

    @Test
    public void guestIsAskedToRegisterBeforeProfile() throws Exception {
        Activity home = startApp();
        drawer(home, R.string.personal_information);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains(home.getString(R.string.register_hint)));
        // A guest's tap shows the hint dialog instead of starting the profile; forResult returning
        // null shows no request for a result was made.
        assertNull("no profile for a guest", forResult(home));
        // The dialog's right button sends the guest to the register screen with a plain start.
        click(dialog.findViewById(R.id.rightBtn));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        // The same drawer entry on the same home screen now starts the profile, so the gate
        // follows the current user.
        signUp(open(next), "gate@example.com");
        drawer(home, R.string.personal_information);
        assertEquals(PersonalInformationActivity.class.getName(),
                forResult(home).intent.getComponent().getClassName());
    }

    // ------------------------------------------------------------ sign-up and log-in

    @Test
    public void signUpLogInAndLinkAccounts() throws Exception {
        Activity home = startApp();
        // The guest's id from startApp; sign-up must keep it, turning the guest into the account.
        long guest = StaticVarRestore.userO.getUserId();
        // sign up by e-mail (reCAPTCHA, then user/sync)
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // two different passwords keep the sign-up button off
        click(register.findViewById(R.id.accRegisterBtn));
        click(register.findViewById(R.id.login_sign_up_link));
        type(register, R.id.signupEmailEditText, "new@example.com");
        type(register, R.id.signupPasswordEditText, "secret123");
        type(register, R.id.signupRePasswordEditText, "secret124");
        // The button is already off right after typing, with no click, so the mismatch is checked
        // as the fields change.
        assertFalse(register.findViewById(R.id.signUpButton).isEnabled());
        // signUp types both passwords alike again, which turns the button on, and the account
        // keeps the guest's id.
        assertEquals(guest, signUp(register, "new@example.com"));
        assertEquals("new@example.com", serverUser(guest).getString("account"));
        assertEquals(1, serverUser(guest).getInt("is_valid"));

        // link Google, Facebook and PIXNET from the account screen
        drawer(home, R.string.account_setting);
        // The account screen is a plain start and is read with nextStarted, unlike the profile and
        // settings, which are started for a result.
        Intent accountIntent = nextStarted("the account screen");
        assertEquals(AccountInformationActivity.class.getName(), accountIntent.getComponent().getClassName());
        Activity account = open(accountIntent);
        // Linking waits until the progress overlay is gone, that is until the account's details
        // are loaded.
        waitUntil("the account's details", () -> !account.findViewById(R.id.progressRelative).isShown());
        // With this property at 555001, both links are expected to store 555001 on the server; it
        // is cleared in finally so it can't carry over to later tests.
        System.setProperty("standin.signin.id", "555001");
        try {
            click(account.findViewById(R.id.googleConnectButton));
            // Each sign-in is started for a result; answerForResult builds it and returns its
            // result to the account screen, which then sends the link to the server.
            answerForResult(account);
            waitUntil("Google linked", () -> {
                // A failed request counts as not linked yet, so polling goes on instead of the
                // test failing.
                try { return "555001".equals(serverUser(guest).getString("google_id")); } catch (Exception e) { return false; }
            });
            click(account.findViewById(R.id.fbConnectButton));
            answerForResult(account);
            waitUntil("Facebook linked", () -> {
                try { return "555001".equals(serverUser(guest).getString("fb_id")); } catch (Exception e) { return false; }
            });
        } finally {
            System.clearProperty("standin.signin.id");
        }
        click(account.findViewById(R.id.pixnetConnectButton));
        // The PIXNET screen sets its result only when its bridge is called, after onCreate, so
        // answerForResult can't serve it: the screen is built, driven and its result handed back
        // by hand.
        ShadowActivity.IntentForResult pix = forResult(account);
        Activity pixnet = Robolectric.buildActivity(com.lorrelin.web.PixnetLoginActivity.class, pix.intent).setup().get();
        android.webkit.WebView web = pixnet.findViewById(R.id.webview);
        // PixnetLoginActivity overrides pageUrl to return the url as it is, so no token, guide or
        // language is appended.
        assertEquals("https://app.example/pixnet/login/oauth", shadowOf(web).getLastLoadedUrl());
        // the OAuth page hands the account over through its bridge
        ((com.lorrelin.web.PixnetLoginActivity.JavaScriptHandler) shadowOf(web).getJavascriptInterface("myhandler"))
                .getPixnetId("px77", "Pix User", "", "px@example.com");
        // Idling runs the finish the bridge posted, so the result code and data are final before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(account).receiveResult(pix.intent, shadowOf(pixnet).getResultCode(), shadowOf(pixnet).getResultIntent());
        waitUntil("PIXNET linked", () -> {
            try { return "px77".equals(serverUser(guest).getString("pixnet_id")); } catch (Exception e) { return false; }
        });

        // a new guest logs in to the same account by e-mail
        StaticVarRestore.userO = null;
        // With the static user cleared the screen starts as a new guest; logging in must bring
        // back the account's id.
        Activity login = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(login.findViewById(R.id.accRegisterBtn));
        type(login, R.id.loginEmailEditText, "nobody@example.com");
        type(login, R.id.loginPasswordEditText, "secret123");
        click(login.findViewById(R.id.loginButton));
        // An unknown e-mail leaves the screen open with the server's message, so the second try
        // runs on the same screen.
        waitUntil("the unknown e-mail's message", () -> visibleTexts(login.getWindow().getDecorView()).contains("No account uses this email."));
        type(login, R.id.loginEmailEditText, "new@example.com");
        type(login, R.id.loginPasswordEditText, "secret123");
        click(login.findViewById(R.id.loginButton));
        waitUntil("e-mail login", login::isFinishing);
        // The e-mail log-in returns the id the account was created with as a guest.
        assertEquals(guest, StaticVarRestore.userO.getUserId());
    }

    // ------------------------------------------------------------ profile

    @Test
    public void editProfileNicknameIntroAndAvatar() throws Exception {
        Activity home = registeredHome("profile@example.com");
        long id = StaticVarRestore.userO.getUserId();
        // The app's local copy of the avatar; its file time is taken before the profile opens, so
        // a later write can be told apart.
        File copy = new File(com.lorrelin.utility.Constant.USER_FOLDER_PATH + "userImage.png");
        long copied = copy.lastModified();
        drawer(home, R.string.personal_information);
        // The profile is the screen home asked for a result, built here with that very intent.
        Activity profile = Robolectric.buildActivity(PersonalInformationActivity.class, forResult(home).intent).setup().get();
        android.widget.TextView save = profile.findViewById(R.id.textBtn);
        // The button reads the save label only once loading is done, and the fields are typed
        // after that.
        waitUntil("the profile loaded", () -> save.getText().toString().equals(profile.getString(R.string.save)));
        type(profile, R.id.account_info_user_name, "Ranger Lin");
        type(profile, R.id.account_info_user_status, "Out walking");
        click(save);
        // getString throws while the field is missing, which counts as not saved yet.
        waitUntil("the profile saved", () -> {
            try { return serverUser(id).getString("user_nickname").equals("Ranger Lin"); } catch (Exception e) { return false; }
        });
        assertEquals("Out walking", serverUser(id).getString("user_intro"));

        // a new avatar from the gallery is uploaded (UploadToServer)
        assertEquals("a new user's gender is not chosen", profile.getString(R.string.choose),
                ((android.widget.TextView) profile.findViewById(R.id.account_info_gender)).getText().toString());
        // The path the upload is expected at, /user/<id>/user_<id>.jpg; its body is read now so a
        // new upload shows up as a change.
        String avatarPath = "/user/" + id + "/user_" + id + ".jpg";
        String before = httpGet(avatarPath);
        // Storage permissions are granted before the avatar is tapped, so the pick and the upload
        // go on without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the profile has shown the current avatar before the user picks a new one
        android.widget.ImageView shown = profile.findViewById(R.id.account_info_user_icon);
        // getClass() == rules out subclasses, such as the image loader's own drawable.
        waitUntil("the current avatar", () -> shown.getDrawable() != null && shown.getDrawable().getClass() == android.graphics.drawable.BitmapDrawable.class);
        // and has kept its copy (the file the upload sends) before the user picks
        waitUntil("the current avatar's copy", () -> copy.lastModified() != copied && android.graphics.BitmapFactory.decodeFile(copy.getPath()) != null);
        click(shown);
        // The avatar tap starts the picker for a result; ACTION_PICK confirms it goes to the
        // gallery.
        ShadowActivity.IntentForResult pick = forResult(profile);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(profile.getCacheDir(), "picked.png");
        // A solid 64 x 64 picture in 0xff2266aa, a colour shows() can tell from the old avatar
        // after the upload's compression.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2266aa);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked picture comes back as a file Uri in the result data, as a gallery would
        // return it.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        // The upload is noticed as a change in the body served at the avatar path.
        waitUntil("the avatar uploaded", () -> {
            try { return !httpGet(avatarPath).equals(before); } catch (Exception e) { return false; }
        });
        // Only the path of the user's image address is compared, so its host and query may differ.
        waitUntil("the app to name the uploaded avatar", () -> avatarPath.equals(android.net.Uri.parse(StaticVarRestore.userO.getUserImage()).getPath()));

        // the profile shows the picture fetched from the address the app named (its Target sets a plain bitmap; the
        // local copy, its fallback, comes in Picasso's own drawable)
        waitUntil("the uploaded avatar fetched", () -> shows(shown, 0xff2266aa) && shown.getDrawable().getClass() == android.graphics.drawable.BitmapDrawable.class);
        // reopened, the profile shows the new picture
        profile.finish();
        // A fresh profile built from a new request must show the uploaded picture.
        drawer(home, R.string.personal_information);
        Activity again = Robolectric.buildActivity(PersonalInformationActivity.class, forResult(home).intent).setup().get();
        android.widget.ImageView icon = again.findViewById(R.id.account_info_user_icon);
        waitUntil("the new avatar", () -> shows(icon, 0xff2266aa));
    }

    // ------------------------------------------------------------ settings

    @Test
    public void settingsLanguageAutoPlayNotificationsAndLogout() throws Exception {
        Activity home = registeredHome("settings@example.com");
        // language: 日本語 is stored as its id and closes settings for the home screen to reload
        drawer(home, R.string.settings_app);
        // The request home made; it is handed back with RESULT_OK below, as the system would after
        // settings finishes.
        Intent firstAsked = forResult(home).intent;
        Activity first = Robolectric.buildActivity(com.lorrelin.settings.SettingsActivity.class, firstAsked).setup().get();
        ((ListView) first.findViewById(R.id.settingListNormal)).performItemClick(null, 0, 0);
        // The language list is an AlertDialog whose view is a ListView; more than one row means
        // the languages have loaded.
        waitUntil("the language list", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof ListView
                && ((ListView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).getCount() > 1);
        ListView languages = (ListView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // getChildAt(3) is the fourth laid-out row, the same position clicked next.
        assertTrue(visibleTexts(languages.getChildAt(3)).contains("日本語"));
        languages.performItemClick(null, 3, 3);
        // Stored as the row's index, 3, in the "setting" preferences opened with mode 0,
        // MODE_PRIVATE.
        assertEquals(3, first.getSharedPreferences("setting", 0).getInt("language", -1));
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        // Null data: only the result code matters to home here.
        shadowOf(home).receiveResult(firstAsked, Activity.RESULT_OK, null);
        // The reloaded home is a new activity, so the resumed ones are searched for the one
        // showing the Japanese guide title; the drawer steps after this go to it.
        Activity[] reloaded = new Activity[1];
        waitUntil("the Japanese guide in the reloaded feed", () -> {
            for (Activity a : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                    .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED))
                if (visibleTexts(a.getWindow().getDecorView()).contains("京都の茶屋めぐり")) reloaded[0] = a;
            return reloaded[0] != null;
        });
        home = reloaded[0];

        drawer(home, R.string.settings_app);
        ShadowActivity.IntentForResult asked = forResult(home);
        Activity settings = Robolectric.buildActivity(com.lorrelin.settings.SettingsActivity.class, asked.intent).setup().get();
        ListView rows = settings.findViewById(R.id.settingListNormal);
        // Positions used below: 0 language, 1 notifications, 2 auto-play, 4 logout.
        assertEquals("a registered user gets the logout row", 5, rows.getCount());

        // auto-play: untick and confirm
        rows.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog autoPlay = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choice = (ListView) shadowOf(autoPlay).getView();
        choice.performItemClick(null, 0, 0);
        click(autoPlay.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        // Read with default true, so false can only come from a stored value.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("auto_play", true));

        // notifications open their own screen
        rows.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Activity notifications = open(nextStarted("notification settings"));
        android.widget.CompoundButton chat = notifications.findViewById(R.id.messageNotificationSwitch);
        waitUntil("the server's notification settings", () -> chat.isChecked());
        // The tap goes to the frame around the switch; textBtn then sends the settings to the
        // server.
        click(notifications.findViewById(R.id.messageNotificationSwitchFrame));
        click(notifications.findViewById(R.id.textBtn));
        long id = StaticVarRestore.userO.getUserId();
        waitUntil("chat notifications off on the server", () -> {
            try {
                // chat_allow_receive 0 on the server shows the switched-off value was sent.
                return new JSONObject(httpGet("/api/user/notifications/setting?user_id=" + id)).getJSONObject("RtnData").getInt("chat_allow_receive") == 0;
            } catch (Exception e) { return false; }
        });

        // logout: confirm, records upload, user data is gone, home starts over at the launcher
        rows.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(confirm.getWindow().getDecorView()).contains(settings.getString(R.string.option_menu_logout_warning)));
        click(confirm.findViewById(R.id.leftBtn)); // "yes"
        waitUntil("logout", settings::isFinishing);
        // Settings' own result goes back to home, which then starts the log-in screen and
        // finishes.
        shadowOf(home).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Intent restart = nextStarted("the launcher again");
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Read with default true, so this passes whether the key was removed or set back to true.
        assertTrue("auto-play back to its default", android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("auto_play", true));
        // The user_data table is read straight from the app's SQLite helper; no row left means the
        // local user was deleted.
        try (android.database.Cursor c = com.lorrelin.sqlite.SQLiteDBHelper.getInstance(settings).getReadableDatabase()
                .rawQuery("SELECT * FROM user_data", null)) {
            assertFalse("the user is gone", c.moveToFirst());
        }
    }

    // ------------------------------------------------------------ news and web pages

    @Test
    public void newsFromTheDrawerOpensItsPageAndWebPagesLoadTheirAddress() throws Exception {
        Activity home = startApp();
        // the news shows at start; "don't show today" is ticked
        waitUntil("the news", () -> ShadowDialog.getLatestDialog() != null
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Spring walks"));
        Dialog news = ShadowDialog.getLatestDialog();
        click(news.findViewById(R.id.newsCheckBox));
        click(news.findViewById(R.id.sysMsgNegative));
        // the drawer's News shows it all the same, and its button opens the news page
        drawer(home, R.string.screen_news);
        // A different, showing dialog: the drawer reopens the news though the tick was set.
        waitUntil("the news again", () -> ShadowDialog.getLatestDialog() != news && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.sysMsgPositive));
        Activity page = open(nextStarted("the news page"));
        // The page address is the server's base URL plus the news item's web path.
        assertEquals(server.baseUrl() + "/web/news/spring-walks", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(visibleTexts(page.getWindow().getDecorView()).contains("Spring walks"));
        // The page has an address, so the no-video view stays hidden.
        assertFalse(page.findViewById(R.id.noVideo).isShown());

        // Each case below copies this intent with new Intent(video), so extras set for one case
        // don't reach the next.
        Intent video = new Intent(RuntimeEnvironment.getApplication(), com.lorrelin.web.WebViewActivity.class)
                .putExtra("type", "video").putExtra("use_landscape", false).putExtra("title", "Play video");
        // no valid address: the "no video" view instead
        Activity none = Robolectric.buildActivity(com.lorrelin.web.WebViewActivity.class,
                new Intent(video).putExtra("spot_video_id", "not a url")).setup().get();
        // Not a URL: nothing is loaded at all, so the WebView reports no last URL.
        assertNull(shadowOf((android.webkit.WebView) none.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(none.findViewById(R.id.noVideo).isShown());

        // a puzzle's leaderboard, as GuideInfoActivity opens it
        Intent rank = new Intent(RuntimeEnvironment.getApplication(), com.lorrelin.web.GameWebActivity.class)
                .putExtra("guide_id", 105).putExtra("user_token", "tok").putExtra("title", "Rank")
                .putExtra("url", "https://app.example/puzzle/team/leaderboard");
        // GameWebActivity adds the token, guide and language to the page address through pageUrl.
        Activity board = Robolectric.buildActivity(com.lorrelin.web.GameWebActivity.class, rank).setup().get();
        android.net.Uri loaded = android.net.Uri.parse(shadowOf((android.webkit.WebView) board.findViewById(R.id.webview)).getLastLoadedUrl());
        // The path is kept as given and the extras come back as query parameters; language is left
        // unchecked here.
        assertEquals("/puzzle/team/leaderboard", loaded.getPath());
        assertEquals("tok", loaded.getQueryParameter("user_token"));
        assertEquals("105", loaded.getQueryParameter("guide_id"));
    }

    // ------------------------------------------------------------ stored visit records

    @Test
    @SuppressWarnings("unchecked")
    public void storedVisitRecordsReachTheServer() throws Exception {
        Activity home = startApp();
        long id = StaticVarRestore.userO.getUserId();
        // One spot visit stored locally for the current user; spot key 7 is what the server's rows
        // are searched for below.
        com.lorrelin.sqlite.CallDBSQLMethod.addSpotVisitRecord(home, 101, 3, 7, (int) id, "2026-01-02 10:00:00", 42, 90, "beacon");
        // The upload that runs when the app pauses is started directly.
        new com.lorrelin.thread.ServerUpdateStageVisitCountThread(home).startOnPauseUpdateThread(id);
        // The server's private db map is read by reflection; its rows are searched as text, for
        // example for spot_key_id=7.
        java.lang.reflect.Field db = GameServer.class.getDeclaredField("db");
        db.setAccessible(true);
        java.util.Map<String, Object> data = (java.util.Map<String, Object>) db.get(server);
        waitUntil("the visit record on the server", () -> {
            synchronized (server) {
                Object rows = data.get("visit_records");
                return rows != null && rows.toString().contains("spot_key_id=7") && rows.toString().contains("user_id=" + id);
            }
        });
        // After the upload the local table must be empty too, not only the server row present.
        waitUntil("the local record cleared", () -> {
            try (android.database.Cursor c = com.lorrelin.sqlite.SQLiteDBHelper.getInstance(home).getReadableDatabase()
                    .rawQuery("SELECT * FROM spot_visit_record", null)) {
                return !c.moveToFirst();
            }
        });
    }

    // ------------------------------------------------------------ TalkBack

    @Test
    public void talkBackModeOpensTheAccessibleScreens() throws Exception {
        android.view.accessibility.AccessibilityManager am = (android.view.accessibility.AccessibilityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
        // Accessibility and touch exploration both on, which is what the app sees while TalkBack
        // runs.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // With TalkBack on, the launcher screen leads to the accessible home list instead of the
        // usual home.
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = nextStarted("the TalkBack home");
        assertEquals(com.lorrelin.talkback.EBTHomeList.class.getName(), next.getComponent().getClassName());
        Activity home = open(next);
        ListView list = home.findViewById(R.id.listView);
        // The list comes from the server, so this polls until the guide's title shows.
        waitUntil("the guide list", () -> visibleTexts(list).contains("茶館故事"));
        list.performItemClick(null, 0, 0);
        Intent row = nextStarted("the TalkBack guide page");
        assertEquals(com.lorrelin.talkback.EBTDownload.class.getName(), row.getComponent().getClassName());
        Activity download = open(row);
        android.widget.Button button = download.findViewById(R.id.download);
        // Also waits for the download button's content description, the text TalkBack reads for
        // it.
        waitUntil("the guide page", () -> visibleTexts(download.getWindow().getDecorView()).contains("茶館故事")
                && download.getString(R.string.download_button_content_description).equals(String.valueOf(button.getContentDescription())));
        click(button);
        // After the download the same button shows the enter label, so the second click enters the
        // guide.
        waitUntil("the download", () -> button.getText().toString().equals(download.getString(R.string.guide_enter)));
        click(button);
        Intent entryIntent = nextStarted("the TalkBack guide entry");
        assertEquals(com.lorrelin.talkback.EBTEntry.class.getName(), entryIntent.getComponent().getClassName());
        Activity entry = open(entryIntent);
        waitUntil("the entry", () -> visibleTexts(entry.getWindow().getDecorView()).contains("茶館故事"));
        // The menu is a plain start, so the entry screen stays in this test and its start button
        // can be tapped next.
        click(entry.findViewById(R.id.ebtEntryMenu));
        assertEquals(com.lorrelin.talkback.EBTMenu.class.getName(), nextStarted("the menu").getComponent().getClassName());
        click(entry.findViewById(R.id.ebtEntryStart));
        Intent info = nextStarted("the first spot");
        assertEquals(com.lorrelin.talkback.EBTInfo.class.getName(), info.getComponent().getClassName());
        Activity spot = open(info);
        // The first spot's screen stays open, so it found its data.
        assertFalse(spot.isFinishing());
    }

    // ------------------------------------------------------------ Fast AR

    @Test
    public void fastArByCodeFallsBackToImageReaderAndListsTheItem() throws Exception {
        Activity home = startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // before any item was fetched, the drawer's Fast AR opens with its empty record
        drawer(home, R.string.screen_fast_ar);
        // Before any AR item was fetched; textBtn shows the records, which hold no children.
        Activity none = open(nextStarted("Fast AR"));
        click(none.findViewById(R.id.textBtn));
        assertEquals(0, ((android.view.ViewGroup) none.findViewById(R.id.scrollLinear)).getChildCount());
        none.finish();
        // an AR item's code, scanned with the home screen's scanner
        android.os.Bundle code = new android.os.Bundle();
        code.putString("code", "AR901");
        // The code is handed to home's scanner through BrowseSocialTest.answerScan; the loader it
        // opens looks the code up on the server.
        BrowseSocialTest.answerScan(home, code);
        Activity loader = open(nextStarted("the AR loader"));
        waitUntil("the AR item", () -> visibleTexts(loader.getWindow().getDecorView()).contains("Paper lantern"));
        click(loader.findViewById(R.id.arButton));
        Intent reader = nextStarted("the AR camera");
        // ARCore is unsupported here, so the image reader stands in for the scene reader
        assertEquals(com.lorrelin.v2.ar.ARReader.class.getName(), reader.getComponent().getClassName());
        // The reader gets the whole AR item as the Serializable "data" extra, and its code must be
        // the scanned one.
        assertEquals("AR901", ((com.lorrelin.v2.ar.ARObject) reader.getSerializableExtra("data")).code);

        // a code the server doesn't know
        code.putString("code", "AR000");
        // The same Bundle now carries a code the server doesn't know; the loader shows the
        // no-result toast instead of an item.
        BrowseSocialTest.answerScan(home, code);
        open(nextStarted("the AR loader"));
        waitUntil("no result", () -> home.getString(R.string.no_search_result).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // the drawer's Fast AR lists the downloaded item and opens its reader
        drawer(home, R.string.screen_fast_ar);
        Activity fastAr = open(nextStarted("Fast AR"));
        View records = fastAr.findViewById(R.id.listFrame);
        // The records list starts hidden and is shown by textBtn.
        assertFalse(records.isShown());
        click(fastAr.findViewById(R.id.textBtn));
        assertTrue(visibleTexts(records).contains("Paper lantern"));
        // The listed item opens in container_main, and its AR button must still lead to the
        // reader.
        View item = fastAr.findViewById(R.id.container_main);
        waitUntil("the item's page", () -> visibleTexts(item).contains("Paper lantern"));
        click(item.findViewById(R.id.arButton));
        assertEquals(com.lorrelin.v2.ar.ARReader.class.getName(), nextStarted("the AR camera").getComponent().getClassName());
    }

    // ------------------------------------------------------------ making a guide

    /** The device's camera: a shot delivers a JPEG, as a real camera does. */
    @org.robolectric.annotation.Implements(android.hardware.Camera.class)
    public static class CameraStandIn extends org.robolectric.shadows.ShadowCamera {
        /**
         * The shutter and raw callbacks are skipped; only the jpeg callback gets a 64 x 48 JPEG,
         * at once.
         */
        @org.robolectric.annotation.Implementation
        protected void takePicture(android.hardware.Camera.ShutterCallback s, android.hardware.Camera.PictureCallback raw, android.hardware.Camera.PictureCallback jpeg) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /**
     * The device's microphone, as a device's recorder behaves: without the user's permission it can't be
     * chosen, only a prepared recorder starts, and a stop before any audio was heard fails.
     */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
    public static class MicrophoneStandIn extends org.robolectric.shadows.ShadowMediaRecorder {
        /**
         * Static, so the test sets it before the app creates a recorder; prepared belongs to each
         * recorder.
         */
        static boolean heard;
        boolean prepared;
        @org.robolectric.annotation.Implementation
        protected void setAudioSource(int source) {
            // 0 is PackageManager.PERMISSION_GRANTED; without RECORD_AUDIO the source can't be set
            // and recording never starts.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != 0) throw new RuntimeException("setAudioSource failed");
            super.setAudioSource(source);
        }
        @org.robolectric.annotation.Implementation
        protected void prepare() {
            prepared = true;
            super.prepare();
        }
        @org.robolectric.annotation.Implementation
        protected void start() {
            // start before prepare throws, so the app must prepare first.
            if (!prepared) throw new IllegalStateException("start called in an invalid state");
            super.start();
        }
        @org.robolectric.annotation.Implementation
        protected void stop() {
            // With heard false, stop throws, and the app must report a failed recording.
            if (!heard) throw new RuntimeException("stop failed: no audio");
            super.stop();
        }
    }

    /** The system pauses a screen that hands off to the next one. */
    static void paused(Activity a) {
        // onPause is called through instrumentation and the looper idled, so what the screen does
        // on pause has run before the next screen opens.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickText(Activity a, String text) {
        View[] found = {null};
        // The last shown Button whose text equals the given text is the one clicked.
        walk(a.getWindow().getDecorView(), v -> { if (v instanceof android.widget.Button && v.isShown() && text.contentEquals(((android.widget.Button) v).getText())) found[0] = v; });
        click(found[0]);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {CameraStandIn.class, MicrophoneStandIn.class})
    public void createAGuideInAppAndOnTheWeb() throws Exception {
        Activity home = registeredHome("creator@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device's motion and compass sensors
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) home.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Both sensors are registered with the sensor manager before the creator opens.
        android.hardware.Sensor[] motion = {org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER),
                org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD)};
        for (android.hardware.Sensor sensor : motion) shadowOf(sensors).addSensor(sensor);
        // in the app: a new guide draft
        drawer(home, R.string.start_create);
        Activity create = open(nextStarted("the guide creator"));
        View choice = create.findViewById(R.id.createTempDataEntranceView);
        // A new or continued draft is asked first; the choice hides once the new draft exists.
        assertTrue("new or continue is asked", choice.isShown());
        click(create.findViewById(R.id.createNewButton).findViewById(R.id.createContentButton));
        waitUntil("a new draft", () -> !choice.isShown());
        // a stage: the camera's preview on the host's surface, a position fix and the compass, then the shot
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) create.findViewById(R.id.cameraSurface)).getFakeSurfaceHolder();
        // Surface callbacks are fired by hand in the order a real surface reports them: created,
        // then changed to 480 x 800.
        for (android.view.SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        for (android.view.SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceChanged(holder, 0, 480, 800);
        android.location.LocationManager lm = (android.location.LocationManager) create.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The location service the app started is taken from the queue and run.
        runService(com.lorrelin.gps.GPSService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        android.widget.TextView tip = create.findViewById(R.id.instructionText);
        // Each poll sends a location with current times and one reading from each sensor, until
        // the first step's tip shows.
        waitUntil("a position fix", () -> {
            android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            here.setLatitude(25.0478); here.setLongitude(121.5115);
            here.setTime(System.currentTimeMillis()); here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(here);
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(motion[0], new float[]{1f, 2f, 9f}).build());
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(motion[1], new float[]{20f, 5f, -40f}).build());
            return create.getString(R.string.create_step1_tip1).contentEquals(tip.getText());
        });
        clickText(create, "Shoot");
        // The camera layout hides once the shot's JPEG came back.
        waitUntil("the shot", () -> !create.findViewById(R.id.cameraSurfaceLayout).isShown());
        click(create.findViewById(R.id.createNextButton));
        type(create, R.id.stageNameEdit, "Old bridge");
        type(create, R.id.stageIntroEdit, "Built in 1890.");
        // its voice: the microphone not allowed, nothing records; then a stop once audio was heard keeps it,
        // and a stop before any audio is a failed recording
        View record = create.findViewById(R.id.stageRecordButton);
        // Without RECORD_AUDIO, the first option fails: a failure toast, and the button is not
        // recording.
        click(record);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(create.getString(R.string.voice_record_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(((com.lorrelin.object.MyRecordButton) record).isWorking());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Two rounds: heard true gives a finished recording, playback on and the stage's voice
        // flag set; heard false then turns all three off again, so a failed take also clears the
        // earlier one.
        for (boolean heard : new boolean[]{true, false}) {
            MicrophoneStandIn.heard = heard;
            // First click opens the source dialog and starts after the choice; the second click
            // stops.
            click(record);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            click(record);
            assertEquals(create.getString(heard ? R.string.voice_finish_record : R.string.voice_record_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(heard, create.findViewById(R.id.stagePlayingButton).isEnabled());
            assertEquals(heard, StaticVarRestore.gameO.getStageList().get(0).getStageVoiceCheck());
        }
        click(create.findViewById(R.id.createNextButton));
        // Paused by hand so the creator's pause-time save runs before the next screen opens.
        paused(create);
        Activity review = open(nextStarted("the review"));
        assertTrue(visibleTexts(review.getWindow().getDecorView()).contains("Old bridge"));
        click(review.findViewById(R.id.uploadTextView));
        // Upload is refused while the cover is not complete.
        assertEquals(review.getString(R.string.review_upload_fail_cover_uncomplete), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the guide's information step keeps what is typed and returns to the review
        click(review.findViewById(R.id.createNextButton));
        paused(review);
        Activity info = open(nextStarted("the guide information"));
        type(info, R.id.gameInfoName, "River walk");
        type(info, R.id.gameInfoIntro, "Five stops along the river.");
        // Done goes back with a new start of the review screen.
        click(info.findViewById(R.id.gameInfoDone));
        paused(info);
        review = open(nextStarted("the review"));
        // the draft survives: reopened from the drawer, it is read back from the temp tables
        review.finish();
        paused(review);
        // An empty task on AsyncTask's serial executor ends only after all tasks queued before it,
        // so get() waits for the app's pending saves.
        java.util.concurrent.FutureTask<Void> saved = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(saved);
        saved.get();  // the app's saves are done; then the process ends
        // With the in-memory game gone, what the next screens show must come from storage.
        StaticVarRestore.gameO = null;
        drawer(home, R.string.start_create);
        Activity again = open(nextStarted("the guide creator"));
        // Continue, not new: the draft reopens on the screen where it was left.
        click(again.findViewById(R.id.createContinueButton).findViewById(R.id.createContentButton));
        paused(again);
        review = open(nextStarted("the review, where the draft was left"));
        assertEquals("River walk", StaticVarRestore.gameO.getGameName());
        assertEquals("Old bridge", StaticVarRestore.gameO.getStageList().get(0).getStageName());
        // The stage's longitude is the simulated location's, so the position was saved with the
        // draft.
        assertEquals(121.5115, StaticVarRestore.gameO.getStageList().get(0).getStageLong(), 1e-6);
        // upload: the review posts its uploading notice
        click(review.findViewById(R.id.uploadTextView));
        android.app.NotificationManager nm = (android.app.NotificationManager) review.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the guide name as its title.
        waitUntil("the uploading notice", () -> shadowOf(nm).getNotification(1) != null);
        assertEquals("River walk", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());

        // on the web: the creator page gets the user's token; its bridge reports the new guide
        drawer(home, R.string.screen_create_on_web);
        Activity web = open(nextStarted("the web creator"));
        android.webkit.WebView view = web.findViewById(R.id.webview);
        ((com.lorrelin.web.WebGuideActivity.JavaScriptHandler) shadowOf(view).getJavascriptInterface("myhandler")).createSuccess("108");
        // createSuccess("108") makes the web creator finish with RESULT_OK and guide_id 108 as an
        // int.
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals(108, shadowOf(web).getResultIntent().getIntExtra("guide_id", -1));
    }

    @Test
    public void aSharedPhotoIsAStageTheReviewWillNotUploadUnfinished() throws Exception {
        startApp();
        // A photo shared from another app opens the review screen directly as a one-stage draft.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("file:///sdcard/DCIM/bridge.jpg"));
        Activity review = Robolectric.buildActivity(com.lorrelin.creategame.GameReviewActivity.class, share).setup().get();
        // The stage shows as incomplete, and upload is refused with a message.
        assertTrue(visibleTexts(review.getWindow().getDecorView()).contains(review.getString(R.string.incomplete)));
        click(review.findViewById(R.id.uploadTextView));
        assertEquals("Some stages are not complete.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------ gallery

    @Test
    public void galleryPreviewAndEditAPhoto() throws Exception {
        // MediaStandIn.rows, read at the end, holds the images inserted through the resolver.
        mediaStore();
        // a Fast-AR photo, as the AR camera saves it
        android.content.ContentValues photo = new android.content.ContentValues();
        // Named and placed as the AR camera saves its photos; the gallery for ar_id 901 must find
        // exactly this one.
        photo.put("_display_name", "ar901_1700000000.jpg");
        photo.put("relative_path", "DCIM/Lorrelin/");
        photo.put("mime_type", "image/jpeg");
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.net.Uri shot = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // A solid 64 x 48 JPEG is written through the resolver into the inserted row.
        try (java.io.OutputStream out = resolver.openOutputStream(shot)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }

        // the gallery of that AR item, as the AR camera opens it
        Activity gallery = Robolectric.buildActivity(com.lorrelin.v2.game.ARGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.lorrelin.v2.game.ARGalleryActivity.class).putExtra("ar_id", 901)).setup().get();
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // Waits for exactly one item and its laid-out holder, so the click below has a view.
        waitUntil("the photo in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1
                && grid.findViewHolderForAdapterPosition(0) != null);
        click(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image));
        Intent previewIntent = nextStarted("the preview");
        // The preview is asked to filter to AR photos.
        assertEquals("filter_ar", previewIntent.getBundleExtra("data").getString("dirFilter"));
        Activity preview = open(previewIntent);
        assertFalse("the preview found the photo", preview.isFinishing());

        // edit: draw, save as a new photo next to it
        click(preview.findViewById(R.id.paintEditBtn));
        ShadowActivity.IntentForResult edit = forResult(preview);
        // The editor receives the photo's content Uri as a string.
        assertEquals(shot.toString(), edit.intent.getBundleExtra("data").getString("image"));
        Activity editor = Robolectric.buildActivity(com.lorrelin.v2.game.EditImageActivity.class, edit.intent).setup().get();
        click(editor.findViewById(R.id.save));
        // The right button of the save dialog confirms writing a new photo.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn));
        waitUntil("the edited photo saved", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Two rows: the original and the edited copy, whose name adds _1 before the extension.
        assertEquals(2, MediaStandIn.rows.size());
        assertEquals("ar901_1700000000_1.jpg", MediaStandIn.rows.get(1)[1]);
    }
}
