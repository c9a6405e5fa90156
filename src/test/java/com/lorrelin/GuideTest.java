/*
 * Drives the app's guide screens end to end under Robolectric against the test server that the
 * shared support class talks to. Each job test starts the app, either as a guest or as the stored
 * user, reaches a screen the way a user would (feed row, drawer entry, menu item or dialog
 * button), and then waits on visible text, toasts or database rows. The @Before method resets
 * permissions, the static user and the running-task list, because the database helper and user
 * object outlive a single test. The private helpers read views and the database directly, so each
 * assertion checks what the screen or the stored rows show.
 */
package com.lorrelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelin.payment.TicketCheckActivity;
import com.lorrelin.payment.TicketGroupListActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.sqlite.SQLiteDBHelper;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.CommentActivity;
import com.lorrelin.v2.guide.CommentListActivity;
import com.lorrelin.v2.guide.GuideInfoActivity;
import com.lorrelin.v2.guide.HomePageActivity;
import com.lorrelin.v2.guide.QuestionnaireActivity;
import com.lorrelin.v2.guide.ReportActivity;
import com.lorrelin.v2.guide.SurveyListActivity;
import com.lorrelin.web.ShopActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/** A guide's details, getting a paid guide, downloading, tickets, comments, surveys and reports. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest extends AppTestSupport {
    /**
     * The stored token for the signed-in user; the shop test expects this exact value in the shop
     * page's address.
     */
    private static final String KEN = "10000000032000000000";

    /**
     * A fresh install whose user allowed storage, in a task the home screen started. (The app's
     * database helper and user object outlive a test, so an earlier test's user is dropped.)
     */
    @Before
    public void freshInstall() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clearing both the static user and the user_data table makes a test that calls startApp
        // alone run as a guest.
        StaticVarRestore.userO = null;
        CallDBSQLMethod.clearTableData(app, "user_data");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, HomePageActivity.class);
        // Every test then runs with a task list whose base activity is the home screen, so any
        // code that reads the running tasks sees the home screen as the task's start.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** Ken signed up earlier: the launcher signs in with his stored token and opens the home screen. */
    private static Activity startAppAsKen() throws Exception {
        ContentValues v = new ContentValues();
        v.put("user_token", KEN);
        v.put("user_nickname", "Ken");
        v.put("account", "ken@mail.example");
        v.put("email", "ken@mail.example");
        v.put("is_valid", 1);
        // The row goes in before startApp, so the launcher finds a valid user (is_valid 1) when it
        // looks for one.
        CallDBSQLMethod.InsertDataBaseData(RuntimeEnvironment.getApplication(), "user_data", v);
        return startApp();
    }

    /** Clicks the home feed row that shows this guide name; returns the guide screen it opens. */
    private static GuideInfoActivity openFromFeed(Activity home, String guideName) throws Exception {
        View root = home.getWindow().getDecorView();
        // The feed loads asynchronously; waiting for the name to be visible also ensures that find
        // below returns a view rather than null.
        waitUntil("the home feed", () -> visibleTexts(root).contains(guideName));
        View item = find(root, guideName);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        click(item);
        // The guide screen is opened from the intent the click started, so its extras are exactly
        // what the feed sent.
        GuideInfoActivity info = (GuideInfoActivity) open(nextStarted("the guide screen"));
        waitUntil("the guide's name", () -> guideName.equals(text(info, R.id.guideName)));
        return info;
    }

    /** The guide screen as HomePageActivity.openGuide opens it. */
    private static GuideInfoActivity openGuide(int id) throws Exception {
        return (GuideInfoActivity) open(new Intent(RuntimeEnvironment.getApplication(), GuideInfoActivity.class).putExtra("id", id));
    }

    private static View find(View root, String text) {
        View[] found = new View[1];
        // Only the first visible TextView whose whole text equals the given string is kept; the
        // array lets the lambda store it.
        walk(root, v -> { if (found[0] == null && v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) found[0] = v; });
        return found[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The latest toast's text, also of the app's own toasts that carry a view. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Toasts that carry their own layout have no plain text for the shadow to report, so the
        // text is read from their R.id.text view instead.
        if (t != null && t.getView() != null) return ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types into the latest dialog's input and presses its button. */
    private static void answerDialog(int input, String value, int button) {
        answerDialog(ShadowDialog.getLatestDialog(), input, value, button);
    }

    private static void answerDialog(Dialog d, int input, String value, int button) {
        ((EditText) d.findViewById(input)).setText(value);
        click(d.findViewById(button));
    }

    private static JSONObject json(String path) {
        try {
            // A failed request or bad JSON is rethrown unchecked, so the helper can be called
            // inside the lambdas passed to waitUntil.
            return new JSONObject(httpGet(path));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int count(String sql, String... args) {
        try (Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
            // A count(*) query always returns one row, so the first column of the first row is the
            // count.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String rowText(String sql) {
        try (Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) out.append(c.getString(i)).append('|');
            return out.toString();
        }
    }

    /** Opens the drawer entry with this title on the home screen. */
    private static Intent drawerEntry(Activity home, int title) {
        ListView list = home.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (str(title).equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        return nextStarted("the drawer entry's screen");
    }

    private static TicketGroupListActivity ticketsTab(Activity home) throws Exception {
        TicketGroupListActivity tickets = (TicketGroupListActivity) open(drawerEntry(home, R.string.purchase_management));
        // The tab is switched only after the progress view is gone, so the tab click lands on a
        // loaded list.
        waitUntil("the purchases list", () -> tickets.findViewById(R.id.ticketGroupProgress).getVisibility() == View.GONE);
        click(tickets.findViewById(R.id.ticketTab));
        return tickets;
    }

    /** All rows of a list (also those scrolled out of view), as their items' text. */
    private static String listed(ListView list) {
        StringBuilder out = new StringBuilder();
        // Reading the adapter items instead of child views includes rows that are not laid out, in
        // each item's string form (hence the "name=" check in the ticket test).
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(list.getAdapter().getItem(i)).append('\n');
        return out.toString();
    }

    private static void clickRow(ListView list, String text) {
        // Only laid-out child views are searched, so the row must be on screen; the failure lists
        // the texts that were visible.
        for (int i = 0; i < list.getChildCount(); i++)
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return;
            }
        fail("no row " + text + " in " + visibleTexts(list));
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void guideDetailsFromTheHomeFeed() throws Exception {
        GuideInfoActivity info = openFromFeed(startAppAsKen(), "Old Town Lantern Walk");
        // The guide id the feed passes as the "id" extra; 101 is the guide the share and favourite
        // checks below also use.
        assertEquals(101, info.getIntent().getIntExtra("id", -1));
        assertTrue(text(info, R.id.guideIntro).startsWith("A walk through the old town"));
        assertEquals("Mei", text(info, R.id.guideAuthor));
        assertTrue("the guide's tags", visibleTexts(info.findViewById(R.id.chipGroup)).containsAll(List.of("lanterns", "walk")));

        click(info.findViewById(R.id.eventBtn));
        assertEquals("com.lorrelin.v2.guide.ScheduleActivity", nextStarted("the schedule screen").getComponent().getClassName());

        click(info.findViewById(R.id.shareFrame));
        Intent share = nextStarted("the share chooser").getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the real share intent, so its text is read from the EXTRA_INTENT
        // extra.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/guide/101/preview"));
        // the guide's QR picture, from the address the app names
        shadowOf(info).clickMenuItem(R.id.qrDisplay);
        Activity qr = open(nextStarted("the QR picture"));
        // The picture is located by its "img_0" tag, and the wait ends only once it holds a bitmap
        // 96 px wide.
        waitUntil("the server's 96 px picture in place of the 48 px placeholder", () -> {
            android.widget.ImageView picture = qr.getWindow().getDecorView().findViewWithTag("img_0");
            return picture != null && picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 96;
        });

        // Ken has this guide among his favourites: a tap removes it on the server
        assertEquals(1, json("/api/guide/info?guide_id=101&user_id=3").getJSONObject("RtnData").getInt("is_favorite"));
        // The favourite button only becomes clickable once the guide's data has loaded, so the tap
        // waits for it.
        waitUntil("the favourite button", () -> info.findViewById(R.id.likeFrame).isEnabled());
        click(info.findViewById(R.id.likeFrame));
        waitUntil("the favourite removed", () -> json("/api/guide/info?guide_id=101&user_id=3").toString().contains("\"is_favorite\":0"));

        // the spot preview's voice intro: fetched from the server and played (the host's decoder knows the file)
        File voice = new File(Constant.AUDIO_FOLDER_PATH + "sp_101.mp3");
        // The player is told this file lasts 65000 ms; 65000 ms is 1 min 5 s, which the screen
        // shows as "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info, android.net.Uri.parse(voice.getPath())), new ShadowMediaPlayer.MediaInfo(65000, 0));
        click(info.findViewById(R.id.previewBtn));
        waitUntil("the voice intro playing", () -> info.findViewById(R.id.totalTime) != null && "01:05".equals(text(info, R.id.totalTime))
                && ((android.widget.SeekBar) info.findViewById(R.id.sb)).getProgress() > 0);
        assertTrue("the voice downloaded", voice.length() > 0);
        assertTrue(visibleTexts(info.findViewById(R.id.voiceFrame)).contains(str(R.string.voice_guide)) && info.findViewById(R.id.pause).isShown());
        // closed and opened again, the intro gets a new player and the first one is let go
        android.media.MediaPlayer first = ReflectionHelpers.getField(info, "mp");
        click(info.findViewById(R.id.close));
        click(info.findViewById(R.id.previewBtn));
        waitUntil("the intro ready again", () -> ReflectionHelpers.getField(info, "mp") != null && ReflectionHelpers.getField(info, "mp") != first);
        // END is the state a MediaPlayer enters once released, so this confirms the old player was
        // let go rather than left open.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void paidGuideOpensTheShopWithCouponAndRedeemAnswersUnknownCodes() throws Exception {
        Activity home = startAppAsKen();
        GuideInfoActivity info = openFromFeed(home, "Temple Night Tour");
        // A paid guide's download button shows its price instead of a download label.
        waitUntil("the price on the button", () -> "NT$120".equals(text(info, R.id.downloadBtn)));
        click(info.findViewById(R.id.downloadBtn));
        Intent shopIntent = nextStarted("the shop");
        assertEquals(ShopActivity.class.getName(), shopIntent.getComponent().getClassName());
        // The shop receives the guide id as a string extra, not an int.
        assertEquals("104", shopIntent.getStringExtra("guide_id"));

        ShopActivity shop = (ShopActivity) open(shopIntent);
        WebView[] web = new WebView[1];
        walk(shop.getWindow().getDecorView(), v -> { if (v instanceof WebView) web[0] = (WebView) v; });
        String page = shadowOf(web[0]).getLastLoadedUrl();
        // The page address must carry both the guide id and the user's token.
        assertTrue(page, page.contains("/merchandise/sell/list?guide_id=104&user_token=" + KEN));
        // the shop page tells the app the user has no coupon yet; the user enters one
        Object bridge = shadowOf(web[0]).getJavascriptInterface("myhandler");
        // The method is called through the interface the page registered as "myhandler", as the
        // page's own script would call it; "0" is the value that brings up the coupon button.
        Method update = bridge.getClass().getMethod("updateCouponStatus", String.class);
        update.invoke(bridge, "0");
        waitUntil("the coupon button", () -> str(R.string.get_coupon).equals(text(shop, R.id.uploadTextView)));
        click(shop.findViewById(R.id.uploadTextView));
        Dialog coupon = ShadowDialog.getLatestDialog();
        answerDialog(coupon, R.id.sysMsgInput, "WINTER10", R.id.sysMsgCoupon);
        waitUntil("the expired coupon refused", () -> str(R.string.invalid_coupon).equals(toast()));
        // A refused coupon leaves the dialog open for another try; an accepted one closes it.
        assertTrue(coupon.isShowing());
        answerDialog(coupon, R.id.sysMsgInput, "SPRING10", R.id.sysMsgCoupon);
        waitUntil("the coupon accepted", () -> !coupon.isShowing());
        // refresh reloads the shop page the user followed, its own query kept; another host gets no token
        android.net.Uri shopHost = android.net.Uri.parse(page);
        String item = shopHost.getScheme() + "://" + shopHost.getHost() + "/merchandise/sell/item?id=7";
        // Passing the address through the WebViewClient records it as the page the user followed,
        // which refresh then reloads.
        shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], item);
        click(shop.findViewById(R.id.refresh));
        page = shadowOf(web[0]).getLastLoadedUrl();
        // For the shop's own host, refresh appends the guide id, the token and a language
        // parameter to the followed address, keeping its query.
        assertTrue(page, page.startsWith(item + "&guide_id=104&user_token=" + KEN) && page.contains("&language="));
        shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], "https://elsewhere.example/page?x=1");
        click(shop.findViewById(R.id.refresh));
        // An address on another host is reloaded exactly as followed.
        assertEquals("https://elsewhere.example/page?x=1", shadowOf(web[0]).getLastLoadedUrl());

        // a redeem code no item carries: F1
        click(info.findViewById(R.id.redeemBtn));
        // The redeem dialog is the latest dialog, so answerDialog finds it without a reference.
        answerDialog(R.id.inputEdit, "NOPE0000", R.id.rightBtn);
        waitUntil("the answer to the code", () -> "This code is not valid".equals(toast()));

        // a paid guide Mei shared with Ken: the download check hands over the share code, which is redeemed
        GuideInfoActivity shared = openFromFeed(home, "Lantern Makers' Workshop");
        waitUntil("the price on the button", () -> "NT$90".equals(text(shared, R.id.downloadBtn)));
        click(shared.findViewById(R.id.downloadBtn));
        // Tapping download on a shared paid guide offers the share code in a dialog instead of
        // opening the shop.
        waitUntil("the share code offered", () -> ShadowDialog.getLatestDialog().isShowing()
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.share_code_auto_hint)));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.leftBtn));
        // The button switching to the play label shows that the redeem and the download both
        // finished.
        waitUntil("the shared guide downloaded", () -> str(R.string.play_game).equals(text(shared, R.id.downloadBtn)));
        // deleted from the device, the guide is still Ken's: the server says so, and its page offers the download, not the price
        shadowOf(shared).clickMenuItem(R.id.deleteGame);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.leftBtn));
        waitUntil("the guide deleted", () -> str(R.string.delete_game_success).equals(toast()));
        GuideInfoActivity again = openFromFeed(home, "Lantern Makers' Workshop");
        // The owned guide, no longer on the device, shows the download label, not a price.
        waitUntil("the guide shown as owned", () -> str(R.string.download_game).equals(text(again, R.id.downloadBtn)));
    }

    @Test
    public void downloadAGuideThenDeleteIt() throws Exception {
        GuideInfoActivity info = openFromFeed(startApp(), "City Museum Beacon Tour");
        // The guide starts absent, so the counts after the download prove it was stored by this
        // test.
        assertEquals(0, count("SELECT count(*) FROM game_data WHERE game_id = 102"));
        waitUntil("the download button", () -> info.findViewById(R.id.downloadBtn).hasOnClickListeners());
        // with the server out of reach the guide can't be refreshed first: the button comes back for another try
        View button = info.findViewById(R.id.downloadBtn), cancel = info.findViewById(R.id.downloadCancelBtn);
        // The server address is read from a system property, so it is swapped for the test and put
        // back in finally, where the retried click and later tests find the real value.
        String server = System.getProperty(com.lorrelin.network.MySingleton.SERVER_PROPERTY);
        System.setProperty(com.lorrelin.network.MySingleton.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            button.performClick();
            // The button is disabled as soon as the click is handled, before any request answers.
            assertFalse("the download begins", button.isEnabled());
            // With the server unreachable the button comes back enabled and the cancel button
            // hidden, ready for the retry below.
            waitUntil("the button back", () -> button.isEnabled() && cancel.getVisibility() == View.GONE);
        } finally {
            System.setProperty(com.lorrelin.network.MySingleton.SERVER_PROPERTY, server);
        }
        click(button);
        // The unpacked package lands in the guide's numbered image folder; the check below
        // requires it to be a file.
        File pop = new File(Constant.IMAGE_FOLDER_PATH + "102/guide_102.pop");
        waitUntil("the guide ready to play", () -> str(R.string.play_game).equals(text(info, R.id.downloadBtn)));
        assertEquals(1, count("SELECT count(*) FROM game_data WHERE game_id = 102"));
        assertTrue("the guide's spots are stored", count("SELECT count(*) FROM game_stage_data WHERE game_id = 102") > 0);
        assertTrue("the package unpacked", pop.isFile());

        // Resetting the play record goes through a menu item and a confirming dialog, where the
        // left button confirms.
        shadowOf(info).clickMenuItem(R.id.deleteRecord);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.leftBtn));
        waitUntil("the play record reset", () -> str(R.string.clear_record_success).equals(toast()));

        shadowOf(info).clickMenuItem(R.id.deleteGame);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.leftBtn));
        waitUntil("the guide deleted", () -> str(R.string.delete_game_success).equals(toast()));
        assertEquals(0, count("SELECT count(*) FROM game_data WHERE game_id = 102"));
        // Deletion removes both the stored row and the unpacked file.
        assertFalse(pop.exists());
    }

    @Test
    public void myTicketsAndRedeemingASharedCode() throws Exception {
        Activity home = startAppAsKen();
        TicketGroupListActivity tickets = ticketsTab(home);
        ListView list = tickets.findViewById(R.id.orderList);
        waitUntil("Ken's tickets", () -> visibleTexts(list).contains("Lantern night entry"));
        // A ticket row reads its state, a colon and the usable count over the total, here 2 of 2.
        assertTrue(visibleTexts(list).contains(str(R.string.usable) + ": 2/2"));

        clickRow(list, "Lantern night entry");
        Intent check = nextStarted("the ticket screen");
        assertEquals(TicketCheckActivity.class.getName(), check.getComponent().getClassName());
        Bundle data = check.getBundleExtra("data");
        // The ticket screen receives its item id as a string inside the "data" bundle.
        assertEquals("3011", data.getString("merchandise_item_id"));
        TicketCheckActivity ticket = (TicketCheckActivity) open(check);
        waitUntil("the ticket's state", () -> visibleTexts(ticket.findViewById(R.id.ticketCheckList)).contains(str(R.string.usable)));

        // Mei's gift code moves her ticket to Ken
        click(tickets.findViewById(R.id.onCodeUseClick));
        answerDialog(R.id.inputEdit, "GIFT5003", R.id.rightBtn);
        waitUntil("the redeemed dialog", () -> visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(str(R.string.redeem_msg) + " Lantern night gift entry!"));
        // Closing the redeem result dialog is what lets the list show the new ticket.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn));
        waitUntil("the new ticket listed", () -> listed(list).contains("name=Lantern night gift entry"));
    }

    @Test
    public void rateAndCommentThenReadIt() throws Exception {
        GuideInfoActivity info = openFromFeed(startAppAsKen(), "Old Town Lantern Walk");
        // The user's earlier comment shows on the guide screen before editing, so the edit screen
        // opens on an existing comment.
        waitUntil("Ken's comment", () -> text(info, R.id.guideComment).startsWith("Lovely at dusk"));
        click(info.findViewById(R.id.guideCommentFrame));
        Intent edit = nextStarted("the comment screen");
        assertEquals(CommentActivity.class.getName(), edit.getComponent().getClassName());
        CommentActivity comment = (CommentActivity) open(edit);
        click(comment.findViewById(R.id.star3_comment));
        ((EditText) comment.findViewById(R.id.textContent)).setText("Busy on Saturdays, go early.");
        click(comment.findViewById(R.id.textBtn));
        // The comment screen finishing marks the send as done; the list below then reads it back
        // from the server.
        waitUntil("the comment sent", comment::isFinishing);

        CommentListActivity all = (CommentListActivity) open(new Intent(info, CommentListActivity.class).putExtra("guide_id", 101));
        waitUntil("the comment listed", () -> visibleTexts(all.findViewById(R.id.commentListView)).contains("Busy on Saturdays, go early."));
    }

    @Test
    public void answerTheGuidesSurvey() throws Exception {
        GuideInfoActivity info = openFromFeed(startApp(), "Old Town Lantern Walk");
        // The survey button stays hidden until the guide's data says it has a survey.
        waitUntil("the survey button", () -> info.findViewById(R.id.surveyBtn).getVisibility() == View.VISIBLE);
        click(info.findViewById(R.id.surveyBtn));
        SurveyListActivity surveys = (SurveyListActivity) open(nextStarted("the survey list"));
        ListView list = surveys.findViewById(R.id.surveyListView);
        waitUntil("the survey", () -> visibleTexts(list).contains("How was the walk?"));
        clickRow(list, "How was the walk?");
        QuestionnaireActivity q = (QuestionnaireActivity) open(nextStarted("the questionnaire"));

        click(q.findViewById(R.id.startBtn));
        assertEquals("Did you enjoy it?", text(q, R.id.description));
        // The answer option's view is found by the number 1111, the same number the saved answer
        // carries as quest_option_id.
        click(q.findViewById(1111));
        click(q.findViewById(R.id.nextBtn));
        ((EditText) q.findViewById(R.id.textFeedback)).setText("More lanterns");
        click(q.findViewById(R.id.nextBtn));
        // Submitting asks for confirmation in a dialog; its right button confirms.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn));
        waitUntil("the answers saved", () -> str(R.string.survey_submit_message).equals(toast()));
        // Answers are kept in survey_answer_data as JSON text, so the check looks for the option
        // id and the typed feedback within it.
        String saved = rowText("SELECT data FROM survey_answer_data");
        assertTrue(saved, saved.contains("\"quest_option_id\":1111") && saved.contains("More lanterns"));
    }

    @Test
    public void reportAProblem() throws Exception {
        startApp();
        ReportActivity report = (ReportActivity) open(new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("guide_id", 101));
        ((EditText) report.findViewById(R.id.textContent)).setText("The north gate stop plays no sound.");
        click(report.findViewById(R.id.textBtn));
        // Without an email the send is refused at once with the field-check hint, and the screen
        // stays open.
        assertEquals(str(R.string.report_field_check_hint), toast());
        ((EditText) report.findViewById(R.id.textEmail)).setText("walker@mail.example");
        click(report.findViewById(R.id.textBtn));
        waitUntil("the report sent", report::isFinishing);
        assertEquals(str(R.string.success), toast());
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void paidGuideLockAsksAGuestToRegisterAndNeverStartsTheShop() throws Exception {
        // startApp alone runs as a guest, because the @Before method cleared the stored user.
        GuideInfoActivity info = openFromFeed(startApp(), "Temple Night Tour");
        waitUntil("the price on the button", () -> "NT$120".equals(text(info, R.id.downloadBtn)));
        click(info.findViewById(R.id.downloadBtn));
        // The main looper is run for 2 seconds, so anything the click scheduled has a chance to
        // start an activity before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.register_hint)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No download was stored for the guest either.
        assertEquals(0, count("SELECT count(*) FROM game_data WHERE game_id = 104"));
    }

    @Test
    public void redeemCodeAnswersF1ToF4() throws Exception {
        TicketGroupListActivity tickets = ticketsTab(startAppAsKen());
        String[][] cases = {{"NOPE0000", "This code is not valid"}, {"MINE5006", "You already have this item"},
                {"SOON5004", "Not started yet"}, {"OLD5005", "This code has expired"}};
        for (String[] c : cases) {
            // Clearing toasts before each code means an earlier answer can't satisfy the next
            // wait.
            ShadowToast.reset();
            click(tickets.findViewById(R.id.onCodeUseClick));
            answerDialog(R.id.inputEdit, c[0], R.id.rightBtn);
            waitUntil("the answer to " + c[0], () -> c[1].equals(toast()));
        }
        // The item behind the expired code must not be added to the ticket list.
        assertFalse(visibleTexts(tickets.findViewById(R.id.orderList)).contains("Old lantern entry"));
    }

    @Test
    public void ticketExpiryAndUseStatus() throws Exception {
        TicketGroupListActivity tickets = ticketsTab(startAppAsKen());
        ListView list = tickets.findViewById(R.id.orderList);
        waitUntil("Ken's tickets", () -> visibleTexts(list).contains("Temple tea set"));
        // A used-up, expired ticket reads 0 usable of 1.
        assertTrue(visibleTexts(list).contains(str(R.string.expired) + ": 0/1"));
        clickRow(list, "Temple tea set");
        TicketCheckActivity ticket = (TicketCheckActivity) open(nextStarted("the ticket screen"));
        waitUntil("the ticket's state", () -> visibleTexts(ticket.findViewById(R.id.ticketCheckList)).contains(str(R.string.used)));
    }

    @Test
    public void missingOrPrivateGuideClosesTheGuideScreen() throws Exception {
        startApp();
        GuideInfoActivity missing = openGuide(999);
        // An unknown id closes the guide screen with the not-exist toast.
        waitUntil("the missing guide closed", missing::isFinishing);
        assertEquals(str(R.string.guide_not_exist), toast());

        // Guide 110 exists but is not public, which closes the screen with a different toast.
        GuideInfoActivity hidden = openGuide(110);
        waitUntil("the private guide closed", hidden::isFinishing);
        assertEquals(str(R.string.guide_not_public), toast());
    }
}
