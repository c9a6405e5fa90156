/*
 * Drives the app end to end under Robolectric against the test game server that AppTestSupport
 * starts. Each test starts the app through its manifest launcher, either as a new guest or with
 * user 3's token stored. It then opens each screen from the intent the app started, taken with
 * nextStarted, and checks visible texts, intent extras and what the server reports over httpGet.
 * Started activities queue on the application, so each start must be taken before the next one is
 * awaited, or a later wait would receive the wrong intent. scan and answerScan reply to the
 * capture screen with its result instead of running a camera.
 */
package com.lorrelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrelin.entrance.DeepLinkHandler;
import com.lorrelin.entrance.LoginActivity;
import com.lorrelin.service.FireBaseMessageService;
import com.lorrelin.social.ChatActivity;
import com.lorrelin.social.ChatListActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.ar.ARLoader;
import com.lorrelin.v2.guide.GuideGroupActivity;
import com.lorrelin.v2.guide.GuideInfoActivity;
import com.lorrelin.v2.guide.HomeListActivity;
import com.lorrelin.v2.search.SearchActivity;
import com.lorrelin.v2.user.FollowUserActivity;
import com.lorrelin.v2.user.UserGuideHistoryActivity;
import com.lorrelin.v2.user.UserInfoActivity;
import com.lorrelin.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared links, guide lists and groups, search, QR results, user
 * profiles and follows, chat and push notifications, against the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseSocialTest extends AppTestSupport {
    /**
     * Written into user_data by startAppAsKen, so the launcher takes its stored-token path instead
     * of creating a guest.
     */
    static final String KEN_TOKEN = "10000000032000000000"; // user 3, registered; follows Mei (2)

    /**
     * Clears the in-memory signed-in user, so the launcher flow in each test decides the user from
     * the database alone.
     */
    @Before
    public void noUserLoaded() {
        StaticVarRestore.userO = null;
    }

    /** The launcher's guest sign-in. */
    static Activity startAppAsGuest() throws Exception {
        // With user_data empty the launcher finds no stored token, so it signs in a new guest.
        CallDBSQLMethod.clearTableData(RuntimeEnvironment.getApplication(), "user_data");
        return startApp();
    }

    /** The launcher's stored-token start as the registered user Ken (user 3 of the stand-in's data). */
    static Activity startAppAsKen() throws Exception {
        // Builds the user_data row the launcher reads at start; the token is what the server
        // matches to user 3, and the other columns fill the row's fields.
        ContentValues cv = new ContentValues();
        cv.put("user_token", KEN_TOKEN);
        cv.put("user_nickname", "Ken");
        cv.put("user_name", "Ken Wu");
        cv.put("account", "ken@mail.example");
        cv.put("email", "ken@mail.example");
        cv.put("is_valid", 1);
        cv.put("user_auth", 0);
        // the app's database helper outlives a test, so drop a user an earlier test stored
        CallDBSQLMethod.clearTableData(RuntimeEnvironment.getApplication(), "user_data");
        CallDBSQLMethod.InsertDataBaseData(RuntimeEnvironment.getApplication(), "user_data", cv);
        return startApp();
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Matches whole texts only, so a view whose text merely contains the given text does not
     * count; views that are not shown are skipped by visibleTexts.
     */
    static boolean shows(Activity a, String text) {
        return visibleTexts(screen(a)).contains(text);
    }

    static TextView textView(Activity a, String text) {
        // A one-slot array lets the lambda keep the first match; walk visits depth-first from the
        // decor view, so the earliest shown view with that exact text is returned.
        TextView[] found = new TextView[1];
        walk(screen(a), v -> { if (found[0] == null && v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) found[0] = (TextView) v; });
        assertNotNull("a view showing " + text, found[0]);
        return found[0];
    }

    /** The row of a filter list showing this name. */
    static View filterRow(View list, String name) {
        View[] row = new View[1];
        // A row is a view with id background whose check child shows the name; the first such row
        // in walk order is taken.
        walk(list, v -> { if (row[0] == null && v.getId() == R.id.background && name.equals(((TextView) v.findViewById(R.id.check)).getText().toString())) row[0] = v; });
        assertNotNull("the filter row " + name, row[0]);
        return row[0];
    }

    /**
     * Compares class names because the intents the app starts name their component by class name.
     */
    static void assertStarted(Intent next, Class<?> screen) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    // ---------------------------------------------------------------- shared links

    @Test
    public void sharedLinkOpensTheGuideOrTheUser() throws Exception {
        // Run first so that a user is stored; the deep-link handler opens the launcher when no
        // user is stored (see linksWithoutUserOrKnownTargetOpenTheLauncher).
        startApp(); // a user is stored
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.lorrelin.example/guide?id=101&spot_key_id=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage("com.lorrelin");
        // Resolving through the package manager checks that the manifest's intent filter sends
        // this VIEW/BROWSABLE link to the handler.
        String handler = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name;
        assertEquals(DeepLinkHandler.class.getName(), handler);

        // setClassName makes the link explicit, so open can build the activity named by its
        // component.
        Activity deepLink = open(link.setClassName("com.lorrelin", handler));
        Intent guide = nextStarted("the guide page");
        assertStarted(guide, GuideInfoActivity.class);
        assertEquals(101, guide.getIntExtra("id", -1));
        assertEquals(7, guide.getIntExtra("spot_key_id", -1));
        // A shared guide link opens the guide with actions false, while a scanned guide that is
        // not yet downloaded opens with actions true (see scannedCodesOpenGuideUserOrArItem).
        assertFalse(guide.getBooleanExtra("actions", true));
        assertTrue(deepLink.isFinishing());

        // The user link's id reaches UserInfoActivity as a long extra (2L), while the guide's id
        // travels as an int.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.lorrelin.example/user?id=2")).setClass(deepLink, DeepLinkHandler.class));
        Intent user = nextStarted("the user page");
        assertStarted(user, UserInfoActivity.class);
        assertEquals(2L, user.getLongExtra("id", -1));
        Activity profile = open(user);
        // The profile text comes from the server, so the wait keeps running the main looper until
        // the response has been shown.
        waitUntil("Mei's profile", () -> shows(profile, "I make walking tours of old towns."));
    }

    // ---------------------------------------------------------------- guide lists and groups

    @Test
    public void homeFeedLeadsToCuratedGroupAndFilteredList() throws Exception {
        Activity home = startApp();
        // The feed is fetched from the server; waiting for a group title makes sure the rows exist
        // before one is clicked.
        waitUntil("the home feed", () -> shows(home, "Around Tainan"));

        // Tapping a group title starts GuideGroupActivity with that group's id, 3 in the server's
        // data.
        click(textView(home, "Around Tainan"));
        Intent groupIntent = nextStarted("the group screen");
        assertStarted(groupIntent, GuideGroupActivity.class);
        assertEquals(3, groupIntent.getIntExtra("id", -1));
        Activity group = open(groupIntent);
        waitUntil("the group's guides", () -> shows(group, "Anping Harbour Trail") && shows(group, "Temple Night Tour"));
        // A feed guide that is outside the group must be missing, which shows the screen lists
        // only the group's own guides.
        assertFalse(shows(group, "Old Town Lantern Walk"));
        // the group's own scanner opens a scanned user's page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A scanned user arrives as an int user_id in the bundle, and the app passes it on as the
        // long extra id.
        Bundle user = new Bundle();
        user.putInt("user_id", 2);
        Intent userPage = scan(group, user);
        assertStarted(userPage, UserInfoActivity.class);
        assertEquals(2L, userPage.getLongExtra("id", -1));

        // the "more" of the puzzle group opens the list filtered to puzzles
        View puzzleGroup = (View) textView(home, "Puzzle games").getParent();
        // groupMore is looked up inside the row that holds the title, so it is the more button of
        // that group, not of another group.
        click(puzzleGroup.findViewById(R.id.groupMore));
        Intent listIntent = nextStarted("the guide list");
        assertStarted(listIntent, HomeListActivity.class);
        assertEquals("puzzle", listIntent.getStringExtra("type"));
        Activity list = open(listIntent);
        waitUntil("the puzzle list", () -> shows(list, "The Lost Letter Hunt") && shows(list, "Library Cipher"));
        assertFalse(shows(list, "Old Town Lantern Walk"));

        // the drawer's filter screen: choose the region Tainan and apply
        ListView drawer = home.findViewById(R.id.drawerList);
        // Item 3 of the drawer list is the entry that starts the filter screen, as the next
        // assertion checks.
        shadowOf(drawer).performItemClick(3);
        Intent filterIntent = nextStarted("the filter screen");
        assertStarted(filterIntent, com.lorrelin.v2.guide.GuideListActivity.class);
        Activity filter = open(filterIntent);
        waitUntil("guides of all regions", () -> shows(filter, "City Museum Beacon Tour"));
        // filterOption2 shows the region list in recyclerFilter2; regions nest, so the country row
        // is expanded before its city row's frame is tapped to select it.
        click(filter.findViewById(R.id.filterOption2));
        View regions = filter.findViewById(R.id.recyclerFilter2);
        click(filterRow(regions, "Taiwan").findViewById(R.id.expand));
        click(filterRow(regions, "Tainan").findViewById(R.id.frame));
        click(filter.findViewById(R.id.filterApply));
        // Both conditions are awaited because the list is fetched again after apply: the chosen
        // region's guide appears and the other region's guide goes.
        waitUntil("the Tainan guides", () -> shows(filter, "Anping Harbour Trail") && !shows(filter, "City Museum Beacon Tour"));
    }

    // ---------------------------------------------------------------- search

    @Test
    public void searchByHotWordShowsResultsAndKeepsHistory() throws Exception {
        Activity home = startApp();
        // The search button starts SearchActivity, which loads its hot words from the server.
        click(home.findViewById(R.id.homeSearchBtn));
        Intent searchIntent = nextStarted("the search screen");
        assertStarted(searchIntent, SearchActivity.class);
        Activity search = open(searchIntent);
        waitUntil("the hot words", () -> shows(search, "museum"));

        // Tapping a hot word runs the search with it and also stores it in the history, as the
        // later search_query check shows.
        click(textView(search, "museum"));
        waitUntil("the search result", () -> shows(search, "City Museum Beacon Tour"));
        assertFalse(shows(search, "Old Town Lantern Walk"));

        // a typed query goes into the history as well
        EditText edit = search.findViewById(R.id.searchEdit);
        edit.setText("harbour");
        // IME_ACTION_SEARCH is what the keyboard's search key sends, so the typed query runs as if
        // the user had pressed it.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the typed search result", () -> shows(search, "Anping Harbour Trail"));
        // The history sits in the default shared preferences under search_query; the check needs
        // both queries to be present, but not their order or separator.
        String history = PreferenceManager.getDefaultSharedPreferences(search).getString("search_query", "");
        assertTrue(history, history.contains("museum") && history.contains("harbour"));

        // the scanner button leaves the history as it is
        click(search.findViewById(R.id.rtBtn));
        assertEquals(history, PreferenceManager.getDefaultSharedPreferences(search).getString("search_query", ""));
    }

    // ---------------------------------------------------------------- QR results

    @Test
    public void scannedCodesOpenGuideUserOrArItem() throws Exception {
        // Granted before the app starts, so that tapping the home screen's scanner button starts
        // the capture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity home = startApp();

        // the capture screen reads a guide link whose id is followed by its spot key query
        click(home.findViewById(R.id.rtBtn));
        // The capture start is read from the for-result requests, and the copy in the
        // application's started queue is dropped, so a later nextStarted does not return it.
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = open(capture.intent);
        // The capture screen hands decoded codes to its private callback field; calling it
        // directly feeds in a code as though the camera had read it.
        java.lang.reflect.Field read = CaptureActivity.class.getDeclaredField("callback");
        read.setAccessible(true);
        ((BarcodeCallback) read.get(screen)).barcodeResult(new BarcodeResult(new Result(
                "https://scanhost.example/guide/102?spot_key_id=4", null, null, BarcodeFormat.QR_CODE), null));
        // The screen finishes itself after it has handled the code, so isFinishing shows that the
        // result is set.
        waitUntil("the code read", screen::isFinishing);
        // The result is code 101 with the parsed code in a bundle under data; the guide link's
        // path gives guide_id 102 and its query gives the spot key that is checked below.
        assertEquals(101, shadowOf(screen).getResultCode());
        Bundle guide = shadowOf(screen).getResultIntent().getBundleExtra("data");
        assertEquals(102, guide.getInt("guide_id"));
        // The bundle the capture screen produced is fed back to home through scan, so the parsing
        // and the handling are checked with the same data.
        Intent opened = scan(home, guide);
        assertStarted(opened, GuideInfoActivity.class);
        assertEquals(102, opened.getIntExtra("id", -1));
        assertEquals(4, opened.getIntExtra("spot_key_id", -1));
        assertTrue("a guide not yet downloaded opens with its download", opened.getBooleanExtra("actions", false));

        Bundle user = new Bundle();
        user.putInt("user_id", 2);
        opened = scan(home, user);
        assertStarted(opened, UserInfoActivity.class);
        assertEquals(2L, opened.getLongExtra("id", -1));

        Bundle ar = new Bundle();
        ar.putString("code", "AR42");
        // A bundle that carries code starts the AR loader, passing the code on unchanged.
        opened = scan(home, ar);
        assertStarted(opened, ARLoader.class);
        assertEquals("AR42", opened.getStringExtra("code"));
    }

    /** Taps the scanner button, checks the capture screen is asked for, and answers it as it does (101, "data"). */
    static Intent scan(Activity from, Bundle data) {
        // Returns the activity the answered result leads to; callers that expect nothing to start
        // use answerScan alone.
        answerScan(from, data);
        return nextStarted("the screen for the scanned code");
    }

    /**
     * Taps rtBtn on the given screen, asserts that CaptureActivity was requested for a result, and
     * delivers the reply without building the capture screen.
     */
    static void answerScan(Activity from, Bundle data) {
        click(from.findViewById(R.id.rtBtn));
        ShadowActivity.IntentForResult capture = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("the scanner is opened", capture);
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // the capture screen is the host's camera: it is not run, only answered
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The capture start appears in the application's started queue as well; it is removed only
        // when it is next, so a following nextStarted sees the screen the result leads to.
        if (started != null && CaptureActivity.class.getName().equals(started.getComponent().getClassName()))
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Code 101 with the bundle under data is what CaptureActivity itself returns, so the
        // caller's result handling takes its normal path.
        shadowOf(from).receiveResult(capture.intent, 101, new Intent().putExtra("data", data));
    }

    // ---------------------------------------------------------------- profiles and follows

    @Test
    public void profileShowsUserFollowsAndGuides() throws Exception {
        startAppAsKen();
        // Opened directly with the long extra id, the form UserInfoActivity receives from links
        // and scans.
        Activity profile = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("id", 2L));
        waitUntil("Mei's profile", () -> shows(profile, "Mei"));
        TextView followBtn = profile.findViewById(R.id.userInfoFollowBtn);
        // On the server, user 3 already follows user 2, so the button first offers unfollow.
        assertEquals(profile.getString(R.string.screen_unfollow), followBtn.getText().toString());
        String followers = ((TextView) profile.findViewById(R.id.userInfoFollower)).getText().toString();

        // The follower text was read before the tap so the tap can be shown to change it; a second
        // tap below restores the follow, leaving it as it began.
        click(followBtn);
        waitUntil("the follow to be dropped", () -> profile.getString(R.string.screen_follow).equals(followBtn.getText().toString()));
        assertNotEquals(followers, ((TextView) profile.findViewById(R.id.userInfoFollower)).getText().toString());
        assertEquals("the server no longer has the follow", 1, new JSONObject(httpGet("/api/user/2/information?own_user_id=3")).getInt("follow_type"));
        click(followBtn);
        waitUntil("the follow again", () -> profile.getString(R.string.screen_unfollow).equals(followBtn.getText().toString()));
        // another user's guides entry is no door to the viewer's own download record
        click(profile.findViewById(R.id.userInfoGuides));
        // Null means the tap started nothing, so on another user's profile the guides entry does
        // not open anything.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        click(profile.findViewById(R.id.userInfoFollowing));
        Intent followingIntent = nextStarted("Mei's following list");
        assertStarted(followingIntent, FollowUserActivity.class);
        Activity following = open(followingIntent);
        waitUntil("the user Mei follows", () -> shows(following, "Lorrelin Team"));

        // on one's own profile, the guides entry opens one's download record
        Activity own = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("id", 3L));
        waitUntil("Ken's profile", () -> shows(own, "Weekend walker."));
        // On one's own profile the follow button is removed from the layout (GONE), not just
        // disabled.
        assertEquals(View.GONE, own.findViewById(R.id.userInfoFollowBtn).getVisibility());
        click(own.findViewById(R.id.userInfoGuides));
        Intent guidesIntent = nextStarted("Ken's guides");
        assertStarted(guidesIntent, UserGuideHistoryActivity.class);
        Activity guides = open(guidesIntent);
        waitUntil("the guide Ken downloaded", () -> shows(guides, "City Museum Beacon Tour"));
        // The download record holds only the guides user 3 downloaded, so a guide they did not
        // download is absent.
        assertFalse(shows(guides, "Anping Harbour Trail"));
    }

    // ---------------------------------------------------------------- chat

    @Test
    public void chatShowsTheConversationAndSendsAMessage() throws Exception {
        Activity home = startAppAsKen();
        // Signed in as user 3 with a token, the chat button opens the chat list directly; a guest
        // gets the register hint instead (see guestMustRegisterBeforeChatOrFollow).
        click(home.findViewById(R.id.homeChatBtn));
        Intent listIntent = nextStarted("the chat list");
        assertStarted(listIntent, ChatListActivity.class);
        Activity chats = open(listIntent);
        waitUntil("Mei's conversation in the chat list", () -> shows(chats, "Yes, the lanterns are lit until ten."));
        // The conversation is reached through the profile's chat button, so ChatActivity gets its
        // partner from the profile screen.
        Activity profile = open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("id", 2L));
        waitUntil("Mei's profile", () -> shows(profile, "Mei"));
        click(profile.findViewById(R.id.userInfoChatBtn));
        Intent chatIntent = nextStarted("the chat");
        assertStarted(chatIntent, ChatActivity.class);
        Activity chat = open(chatIntent);
        waitUntil("the conversation", () -> shows(chat, "Yes, the lanterns are lit until ten."));

        EditText edit = chat.findViewById(R.id.editTextView);
        edit.setText("See you at the gate at eight.");
        click(chat.findViewById(R.id.sendMessage));
        // The server's message endpoint is polled through httpGet; a failed request counts as not
        // yet, so the wait retries until waitUntil's 20-second limit.
        waitUntil("the message to reach the server", () -> {
            try {
                return httpGet("/api/user/message?user_id=2&target_user_id=3&batch=0").contains("See you at the gate at eight.");
            } catch (Exception e) {
                return false;
            }
        });
        // the newest message is the list's last row (the screen scrolls there only in touch mode)
        ListView messages = chat.findViewById(R.id.chatListView);
        // setSelection makes the list lay out its last row; only rows that are laid out are views
        // that visibleTexts can find.
        messages.setSelection(messages.getCount() - 1);
        waitUntil("the sent message in the conversation", () -> shows(chat, "See you at the gate at eight."));
        // one's own row carries one's own nickname
        View own = messages.getChildAt(messages.getChildCount() - 1);
        // After the selection the last child is the last laid-out row, which holds the message
        // just sent.
        assertEquals("Ken", ((TextView) own.findViewById(R.id.chatUserName)).getText().toString());
    }

    // ---------------------------------------------------------------- push notifications

    @Test
    public void pushNotificationIsPostedAndItsTapOpensTheTarget() throws Exception {
        Activity home = startAppAsKen();
        Bundle push = new Bundle();
        push.putString("action", "com.lorrelin.USER_NOTIFICATIONS");
        push.putString("data", new JSONObject().put("has_new", 1).put("new_count", 1).put("new_content_message", "Mei followed you")
                .put("new_content", new JSONObject().put("id", 9).put("user_id", 3).put("type", "follow").put("content", "Mei followed you")
                        .put("left_image", "").put("right_image", "").put("click_type", "to_user_info").put("target_guide_id", 0)
                        .put("target_user_id", 2).put("time", "2024-05-05 10:00:00").put("read_status", 0)).toString());
        // setupService creates the messaging service, and onMessageReceived is then called
        // directly with a RemoteMessage built from the data bundle.
        FireBaseMessageService service = Robolectric.setupService(FireBaseMessageService.class);
        service.onMessageReceived(new RemoteMessage(push));

        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The single-item news push is posted under notification id 4; the chat push in a later
        // test is posted under id 3.
        android.app.Notification posted = shadowOf(nm).getNotification(4);
        assertNotNull("the notification is posted", posted);
        assertEquals("Mei followed you", shadowOf(posted).getContentText().toString());

        // The PendingIntent's saved intent is what a tap on the notification would deliver.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // the home screen is on top (singleTop), so the tap arrives in onNewIntent
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, tap);
        // Idling the looper lets the home screen handle the new intent and start the profile
        // before nextStarted takes it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent user = nextStarted("the follower's profile");
        assertStarted(user, UserInfoActivity.class);
        assertEquals(2L, user.getLongExtra("id", -1));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void linksWithoutUserOrKnownTargetOpenTheLauncher() throws Exception {
        // With user_data empty, the link handler opens the launcher whatever the link is.
        Context app = RuntimeEnvironment.getApplication();
        CallDBSQLMethod.clearTableData(app, "user_data");
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.lorrelin.example/guide?id=101")).setClass(app, DeepLinkHandler.class));
        assertStarted(nextStarted("the launcher, no user stored"), LoginActivity.class);

        // With a guest stored, each link below still falls back to the launcher and finishes the
        // handler: a non-numeric id, no id, an empty id, and a path other than guide or user.
        startAppAsGuest();
        for (String link : new String[]{"https://share.lorrelin.example/guide?id=abc", "https://share.lorrelin.example/user",
                "https://share.lorrelin.example/guide?id=", "https://share.lorrelin.example/user?id=",
                "https://share.lorrelin.example/shop?id=3"}) {
            Activity handler = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, DeepLinkHandler.class));
            assertStarted(nextStarted("the launcher for " + link), LoginActivity.class);
            assertTrue(handler.isFinishing());
        }
    }

    @Test
    public void guestMustRegisterBeforeChatOrFollow() throws Exception {
        // The news dialog opens at start and must be closed first, so the dialog checked
        // afterwards is the register hint.
        Activity home = startAppAsGuest();
        // the news shows at start; the user closes it first
        waitUntil("the news", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.sysMsgNegative));
        click(home.findViewById(R.id.homeChatBtn));
        assertRegisterHint(home);
        assertNull("no chat list for a guest", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The profile as seen with own_user_id 1 is read before the taps, so follow_num can be
        // compared after them.
        String before = httpGet("/api/user/2/information?own_user_id=1");
        Activity profile = open(new Intent(home, UserInfoActivity.class).putExtra("id", 2L));
        waitUntil("Mei's profile", () -> shows(profile, "Mei"));
        click(profile.findViewById(R.id.userInfoChatBtn));
        click(profile.findViewById(R.id.userInfoFollowBtn));
        // A second of looper time gives any request the taps might send time to finish before the
        // checks run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull("no chat for a guest", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("no follow change for a guest", new JSONObject(before).getInt("follow_num"),
                new JSONObject(httpGet("/api/user/2/information?own_user_id=1")).getInt("follow_num"));
        assertRegisterHint(profile);
    }

    /**
     * Looks only at the latest dialog, so it must be called right after the tap that should show
     * the hint.
     */
    static void assertRegisterHint(Activity a) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        assertEquals(a.getString(R.string.register_hint), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void unreadableCodeOrUnknownUserFindsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity home = startApp();
        String noResult = home.getString(R.string.no_search_result);
        // An empty bundle carries none of the keys the handler reads, so home shows the no-result
        // toast and starts nothing.
        answerScan(home, new Bundle());
        assertEquals(noResult, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the guide list screen asks the server for a scanned user first
        ShadowToast.reset();
        // This screen asks the server about a scanned user before acting; user 99 is unknown
        // there, so the toast only follows the response, which is why the test waits.
        Activity list = open(new Intent(home, HomeListActivity.class));
        Bundle user = new Bundle();
        user.putInt("user_id", 99);
        answerScan(list, user);
        waitUntil("the no-result hint", () -> noResult.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pushesWithoutNewsOrFromSelfPostNothingAndChatPushOpensTheChat() throws Exception {
        Activity home = startAppAsKen();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        FireBaseMessageService service = Robolectric.setupService(FireBaseMessageService.class);

        // A push with has_new 0 posts nothing, and a chat push whose userId is the signed-in user
        // (3) posts nothing either; the size check covers both.
        service.onMessageReceived(push("com.lorrelin.USER_NOTIFICATIONS", "data",
                new JSONObject().put("has_new", 0).put("new_count", 0).put("new_content_message", "nothing").toString()));
        service.onMessageReceived(chatPush("3", "Ken", "note to self"));
        assertEquals(0, shadowOf(nm).size());

        // several news: the tap opens the notifications page of the home screen
        service.onMessageReceived(push("com.lorrelin.USER_NOTIFICATIONS", "data",
                new JSONObject().put("has_new", 1).put("new_count", 3).put("new_content_message", "3 new notifications").toString()));
        // With new_count above 1, the text is new_content_message and the tap leads to the home
        // screen's notifications page rather than to a profile.
        android.app.Notification news = shadowOf(nm).getNotification(4);
        assertEquals("3 new notifications", shadowOf(news).getContentText().toString());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(news.contentIntent).getSavedIntent());
        // The notifications page is loaded from the server; either of these entries showing means
        // it has loaded.
        waitUntil("the notifications page", () -> shows(home, "Ken commented on Old Town Lantern Walk") || shows(home, "Mei made a new guide: Tea House Stories"));

        // a chat message from Mei while the home screen is on top: its tap opens the chat with her
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        // Makes the activity manager report the home screen as both top and base activity of the
        // only running task.
        task.baseActivity = task.topActivity = home.getComponentName();
        shadowOf((android.app.ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.List.of(task));
        service.onMessageReceived(chatPush("2", "Mei", "Lanterns tonight?"));
        // The chat notification is posted under id 3, with the message text as its content and a
        // tap intent naming the sender as the long extra user_id.
        android.app.Notification chat = shadowOf(nm).getNotification(3);
        assertEquals("Lanterns tonight?", shadowOf(chat).getContentText().toString());
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        assertStarted(tap, ChatActivity.class);
        assertEquals(2L, tap.getLongExtra("user_id", -1));
        // The chat push also raises the stored message_unread_count from 0 to 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(home).getInt("message_unread_count", 0));
    }

    /**
     * Builds a push whose data bundle holds the action and a single payload entry.
     */
    static RemoteMessage push(String action, String key, String value) {
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putString(key, value);
        return new RemoteMessage(b);
    }

    /**
     * Builds a chat push whose sender id, name, text and time are separate string entries of the
     * data bundle; the sender image is left empty.
     */
    static RemoteMessage chatPush(String from, String name, String text) {
        Bundle b = new Bundle();
        b.putString("action", "com.lorrelin.MESSAGE_STATUS");
        b.putString("fcm", "1");
        b.putString("text", text);
        b.putString("userId", from);
        b.putString("userImage", "");
        b.putString("userName", name);
        b.putString("time", "2024-05-06 20:00:00");
        return new RemoteMessage(b);
    }
}
