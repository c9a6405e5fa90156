/*
 * Tests the play flows of downloaded guides and puzzles under Robolectric by acting as the user on
 * real screens. Static helpers sign in, download a guide through its details screen, open the play
 * screen it starts, and then feed in what the device would sense: beacon scan results handed to
 * the map's scan callback, position fixes on both location providers, and scanner results returned
 * to the map as activity results. Checks read the app's SQLite tables, the server's JSON API,
 * shown texts, toasts and started intents. The helpers share the application shadow's queues of
 * started activities and services and ShadowDialog's latest dialog, so each step takes the intent
 * or dialog the previous step produced before the next step runs.
 */
package com.lorrelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import com.lorrelin.gps.GPSService;
import com.lorrelin.map.GpsMapActivity;
import com.lorrelin.map.TreasureMixMap;
import com.lorrelin.playgame.ARActivity;
import com.lorrelin.playgame.ConversationActivity;
import com.lorrelin.playgame.CouponInfoActivity;
import com.lorrelin.playgame.CouponListActivity;
import com.lorrelin.playgame.GameContentImageTextActivity;
import com.lorrelin.playgame.GameContentPlaceActivity;
import com.lorrelin.sqlite.SQLiteDBHelper;
import com.lorrelin.v2.guide.GuideInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Playing a downloaded guide or puzzle. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppTestSupport {

    /**
     * Signs in, downloads the guide as a user does on its details screen (GuideInfoActivity's
     * download through DownloadAllGameStageDataThread into SQLite and files), taps play and
     * returns the intent of the play screen GuideInfoActivity starts.
     */
    static Intent downloadAndPlay(int guideId) throws Exception {
        // The launch comes first so the app is running before the details screen opens; the
        // activity it returns is not needed here.
        startApp();
        Context app = RuntimeEnvironment.getApplication();
        // Granted on the application shadow before any screen opens, so the download and play
        // screens find storage, location, camera and audio permission already held and show no
        // system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The guide is chosen by its "id" extra; for example 102 leads to a play screen the tests
        // expect to be TreasureMixMap.
        Activity info = open(new Intent(app, GuideInfoActivity.class).putExtra("id", guideId));
        TextView btn = info.findViewById(R.id.downloadBtn);
        // Both labels come from resources, so the comparisons below follow the strings the app
        // itself shows.
        String download = app.getString(R.string.download_game), play = app.getString(R.string.play_game);
        // (the app's database outlives a test in this JVM: a guide an earlier test downloaded stays downloaded)
        waitUntil("the download button", () -> btn.hasOnClickListeners() && (download.contentEquals(btn.getText()) || play.contentEquals(btn.getText())));
        // Only a guide not yet downloaded shows the download label; after the download the same
        // button shows the play label, which the next wait checks.
        if (download.contentEquals(btn.getText())) {
            // This click starts the download that fills SQLite and files.
            click(btn);
            waitUntil("the guide to be downloaded", () -> play.contentEquals(btn.getText()));
        }
        // The same button is clicked again, now as play, whether or not a download just ran.
        click(btn);
        // Only the intent is returned; callers check its component class before opening it, since
        // a puzzle and a guide start different screens.
        return nextStarted("the play screen");
    }

    /** Clicks the shown view with this text in the dialog on top, as the user does. */
    static void clickInDialog(String text) {
        // The most recently created dialog is taken as the one on top.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog showing " + text, d);
        View[] hit = {null};
        // The hit[0] == null guard keeps the first shown TextView whose text equals the label
        // exactly; contentEquals compares the CharSequence, so styled text still matches.
        walk(d.getWindow().getDecorView(), v -> { if (hit[0] == null && v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) hit[0] = v; });
        // On failure the message lists every shown text of the dialog, which shows what the dialog
        // offered instead.
        assertNotNull(text + " in " + visibleTexts(d.getWindow().getDecorView()), hit[0]);
        // The label view itself may carry no listener, so the loop below climbs to the nearest
        // ancestor that does, stopping at the top of the view tree.
        View button = hit[0];
        while (!button.hasOnClickListeners() && button.getParent() instanceof View) button = (View) button.getParent();
        // Clicked as a user would, so the dialog's own handler runs.
        click(button);
    }

    /** Opens a TreasureMixMap guide (type 2: beacons and GPS) and the coupon the user taps in its coupon list. */
    static Activity openCoupon(String name) throws Exception {
        // 103 is the guide that mixes beacons and GPS.
        Activity map = open(downloadAndPlay(103));
        // The map's opening dialog is answered with its confirm label before the side tag is
        // touched.
        clickInDialog(map.getString(R.string.confirm));
        // The first side tag is the one that starts the coupon list.
        click(map.findViewById(R.id.tileFirstSideTag));
        // nextStarted takes the started intent, so the queue holds nothing stale for the following
        // step.
        Intent listIntent = nextStarted("the coupon list");
        assertEquals(CouponListActivity.class.getName(), listIntent.getComponent().getClassName());
        Activity list = open(listIntent);
        View[] row = {null};
        // The walk runs inside the wait, so rows the list adds once the coupons arrive are found
        // on a later poll.
        waitUntil("the guide's coupons", () -> {
            // A redeem view matches when its parent's shown texts include the coupon's name; with
            // no guard, the last matching row wins.
            walk(list.findViewById(R.id.couponListView), v -> { if (v.getId() == R.id.redeem && visibleTexts((View) v.getParent()).contains(name)) row[0] = v; });
            return row[0] != null;
        });
        // Clicking the row's redeem view opens the coupon's details screen, not the redeem dialog.
        click(row[0]);
        Intent info = nextStarted("the coupon");
        assertEquals(CouponInfoActivity.class.getName(), info.getComponent().getClassName());
        Activity coupon = open(info);
        // The details are loaded once the coupon's name is among the screen's shown texts.
        waitUntil("the coupon's details", () -> visibleTexts(coupon.getWindow().getDecorView()).contains(name));
        return coupon;
    }

    /** Types the staff's code into the redeem dialog and returns the texts of the result dialog. */
    static java.util.List<String> redeem(Activity coupon, String code) {
        // The click must open the input dialog at once, since it is taken as the latest dialog on
        // the next line.
        click(coupon.findViewById(R.id.redeemBtn));
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.inputEdit)).setText(code);
        // The positive button sends the typed code.
        click(input.findViewById(R.id.positiveBtn));
        // Three conditions pick out the result dialog: it differs from the input dialog, it is
        // showing, and it holds an R.id.content view.
        waitUntil("the redeem result", () -> ShadowDialog.getLatestDialog() != input
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        // The caller compares these texts with the success or failure strings.
        return visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Reads the signed-in user's token from the first row of user_data.
     */
    static String userToken() {
        try (Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT user_token FROM user_data", null)) {
            // With no row, moveToFirst returns false and getString throws, so a call before
            // signing in fails the test.
            c.moveToFirst();
            // Column 0 is the only selected column, user_token.
            return c.getString(0);
        }
    }

    /** The coupon as the server now gives it to this user. */
    static org.json.JSONObject coupon(String token) throws Exception {
        // Both tokens go into the query string as they are; RtnData is the object the tests read
        // remain_count and can_redeem from, for example for "cp-103-cake".
        return new org.json.JSONObject(httpGet("/api/guide/coupon/info?token=" + token + "&user_token=" + userToken())).getJSONObject("RtnData");
    }

    /**
     * The museum guide's beacon with this minor (its stage's marker) is seen by the scan the map
     * runs: the scan results reach the scanner's callback until the map has taken the stage.
     */
    static void standAtBeacon(Activity map, int minor) {
        // The adapter is taken from the map's own Bluetooth service, the one its scanner was
        // registered on.
        BluetoothAdapter adapter = ((BluetoothManager) map.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The list of scan callbacks stays empty until the map starts its LE scan.
        waitUntil("the beacon scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The first registered callback is taken as the map's.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Visits are counted by guide 102 and a spot key of 10200 plus the minor, so minor 1 gives
        // 10201.
        String visits = "SELECT count(*) FROM spot_visit_record WHERE guide_id = ? AND spot_key_id = ?";
        // The count before the scan is the baseline, so a visit recorded for this stage by an
        // earlier test does not end the wait.
        int before = count(visits, 102, 10200 + minor);
        waitUntil("the stage to be reached", () -> {
            // A fresh result is fed on every poll, so the map sees the beacon over several of its
            // detection rounds, here at an rssi of -60.
            scan.onScanResult(1, beacon("00000000-0000-4000-8000-000000000102", 102, minor, -60));
            // The wait ends only when a new visit row appears for this stage.
            return count(visits, 102, 10200 + minor) > before;
        });
    }

    /**
     * Signs in (puzzles are for registered users), downloads the library puzzle and starts it
     * solo, then scans a cipher's code: returns the puzzle map with that stage open.
     */
    static Activity openPuzzleStage(int spotKeyId) throws Exception {
        // 107 is the library puzzle, played on FreePuzzleMap.
        Activity map = openPuzzle(107, com.lorrelin.map.FreePuzzleMap.class);
        // Scanning the stage's code opens that stage on the map.
        scan(map, spotKeyId);
        return map;
    }

    /** The user scans a stage's code; the scanner answers with its stage. */
    static void scan(Activity map, int spotKeyId) {
        // The scan frame starts the scanner screen.
        click(map.findViewById(R.id.qrScanFrame));
        Intent scanner = nextStarted("the scanner");
        // Only the scanner's class is checked; the scanner itself never runs.
        assertEquals(com.lorrelin.zxing.ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The result goes straight back to the map with RESULT_OK and the stage's spot_key_id, as
        // the scanner would return it.
        shadowOf(map).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("spot_key_id", spotKeyId));
    }

    /** Signs in, downloads the puzzle guide and starts it solo from its team page: returns its map. */
    static Activity openPuzzle(int guideId, Class<?> mapClass) throws Exception {
        // sign in with e-mail as the register screen offers
        Activity home = startApp();
        // The register screen is opened with the home activity as its context.
        Activity register = open(new Intent(home, com.lorrelin.settings.RegisterActivity.class));
        // The account button is pressed before the e-mail fields are filled, following the
        // screen's own order of steps.
        click(register.findViewById(R.id.accRegisterBtn));
        ((TextView) register.findViewById(R.id.loginEmailEditText)).setText("mei@mail.example");
        ((TextView) register.findViewById(R.id.loginPasswordEditText)).setText("mei12345");
        // The login button sends the e-mail and password.
        click(register.findViewById(R.id.loginButton));
        // Signing in counts as done when exactly one valid user_data row carries this e-mail.
        waitUntil("the sign-in", () -> count("SELECT count(*) FROM user_data WHERE email = ? AND is_valid = 1", "mei@mail.example") == 1);
        // downloadAndPlay launches the app again, then downloads and plays the puzzle.
        Intent match = downloadAndPlay(guideId);
        // A puzzle's play button first opens the team match screen, not the map.
        assertEquals(com.lorrelin.web.OnlineGroupMatch.class.getName(), match.getComponent().getClassName());
        Activity team = open(match);
        // The skip view is the solo choice.
        View solo = team.findViewById(R.id.skip);
        android.webkit.WebView page = team.findViewById(R.id.webview);
        // The team page is ready when its WebView is shown and has the "myhandler" bridge added.
        java.util.function.BooleanSupplier teamPage = () -> shadowOf(page).getJavascriptInterface("myhandler") != null && page.isShown();
        // (a team formed before on this test class's server opens its team page, a puzzle played before its map)
        Intent[] mapIntent = {null};
        // Three outcomes end the wait; by short-circuiting, the started activity queue is read
        // only when neither the solo choice nor the team page is ready, and an intent read there
        // is kept in mapIntent.
        waitUntil("the team choice", () -> (solo.isShown() && solo.hasOnClickListeners()) || teamPage.getAsBoolean()
                || (mapIntent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Without a map intent yet, the team page has to start the game.
        if (mapIntent[0] == null) {
            // Solo is clicked only when the team page is not already open.
            if (!teamPage.getAsBoolean()) click(solo);
            waitUntil("the team page", teamPage);
            // the team page's start button calls the app's bridge (no page runs here)
            Object bridge = shadowOf(page).getJavascriptInterface("myhandler");
            // startGame is called by reflection on the bridge object, since its class is known
            // only at run time.
            bridge.getClass().getMethod("startGame").invoke(bridge);
            // The bridge's call starts the puzzle map.
            mapIntent[0] = nextStarted("the puzzle map");
        }
        // The map class differs by puzzle kind, so each test names the one it expects.
        assertEquals(mapClass.getName(), mapIntent[0].getComponent().getClassName());
        return open(mapIntent[0]);
    }

    /** Answers the open stage's question as the user types it: returns the texts of the reply. */
    static List<String> answer(Activity map, String text) {
        // One slot holds the found button, so the lambda below can set it.
        View[] openAnswer = {null};
        waitUntil("the stage's question", () -> {
            // The last matching openAnswer view wins; it must be shown and clickable.
            walk(map.getWindow().getDecorView(), v -> { if (v.getId() == R.id.openAnswer && v.isShown() && v.hasOnClickListeners()) openAnswer[0] = v; });
            return openAnswer[0] != null;
        });
        // The click opens the answer dialog, taken as the latest one on the next line.
        click(openAnswer[0]);
        Dialog answer = ShadowDialog.getLatestDialog();
        ((TextView) answer.findViewById(R.id.answerEdit)).setText(text);
        // Sending must show the reply dialog at once, since its texts are read right after.
        click(answer.findViewById(R.id.answerSend));
        // The reply is read before it is closed, so the caller can check what it said.
        List<String> reply = visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The i_got_it button closes the reply dialog.
        clickInDialog(map.getString(R.string.i_got_it));
        return reply;
    }

    /** Answers the open stage's question right and closes the stage, as the user does. */
    static void solve(Activity map, String text) {
        // The reply must carry the exact right-answer text.
        List<String> reply = answer(map, text);
        assertTrue(reply.toString(), reply.contains("Well done, on to the next clue."));
        // Back is pressed once per poll until no open-answer button is shown, so layers of the
        // stage close one by one.
        waitUntil("the stage to close", () -> { map.onBackPressed(); return !stageOpen(map); });
    }

    /** The puzzle is done: the map opens the team's finish page. */
    static void assertFinish(int guideId) {
        // The map starts the finish screen after the last stage is solved.
        Intent finish = nextStarted("the puzzle's finish");
        assertEquals(com.lorrelin.web.TeamWaitingView.class.getName(), finish.getComponent().getClassName());
        // The finish page's address travels in the spot_video_id extra; the check needs its path
        // and the guide's id, for example "guide_id=106".
        assertTrue(finish.getStringExtra("spot_video_id"), finish.getStringExtra("spot_video_id").contains("/puzzle/team/finish/view?") && finish.getStringExtra("spot_video_id").contains("guide_id=" + guideId));
    }

    static int count(String sql, Object... args) {
        // rawQuery binds only strings, so each argument is turned into one; count(visits, 102,
        // 10201) binds "102" and "10201".
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, a)) {
            // Every query here is a count, so the first row always exists.
            c.moveToFirst();
            // The first column of that row is the count.
            return c.getInt(0);
        }
    }

    /** An iBeacon frame as the Bluetooth LE scanner hands it over. */
    static ScanResult beacon(String uuid, int major, int minor, int rssi) {
        // 30 bytes in all: 9 header bytes, 16 for the UUID, 2 for major, 2 for minor and 1 last
        // byte.
        byte[] f = new byte[30];
        int i = 0;
        // The fixed header bytes come first, in the order the scan record parser reads them.
        f[i++] = 2; f[i++] = 1; f[i++] = 6;
        f[i++] = 26; f[i++] = (byte) 0xFF; f[i++] = 0x4C; f[i++] = 0; f[i++] = 2; f[i++] = 0x15;
        // The dashes are removed, leaving 32 hex digits.
        String hex = uuid.replace("-", "");
        // Each pair of hex digits gives one byte; for example "9F" is 159, stored as the byte -97.
        for (int k = 0; k < 16; k++) f[i++] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        // Major and minor are written high byte first, so minor 3 gives 0 then 3; f[i] without
        // increment fills the last byte, index 29.
        f[i++] = (byte) (major >> 8); f[i++] = (byte) major; f[i++] = (byte) (minor >> 8); f[i++] = (byte) minor; f[i] = (byte) -59;
        ScanRecord record;
        try {
            // parseFromBytes is hidden from the public SDK, so it is called by reflection.
            record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, f);
        } catch (ReflectiveOperationException e) {
            // A reflection failure stops the test as an unchecked exception.
            throw new RuntimeException(e);
        }
        // No device is attached; the timestamp is the current nanoTime.
        return new ScanResult(null, record, rssi, System.nanoTime());
    }

    @Test
    public void beaconNearAStageOfATileMapGuideOpensItAndRecordsTheVisit() throws Exception {
        // Guide 102 is the tile-map guide with beacon stages.
        Intent play = downloadAndPlay(102);
        assertEquals(TreasureMixMap.class.getName(), play.getComponent().getClassName());
        Activity map = open(play);
        // The map's opening dialog is confirmed before scanning.
        clickInDialog(map.getString(R.string.confirm));
        standAtBeacon(map, 1);
        // Exactly one guide_spot_record row shows the stage was taken once, while standAtBeacon
        // has already seen the visit row.
        assertEquals(1, count("SELECT count(*) FROM guide_spot_record WHERE guide_id = ? AND spot_key_id = ?", 102, 10201));
        // The stage's title is among the map's shown texts once it opens.
        assertTrue(visibleTexts(map.getWindow().getDecorView()).toString(), visibleTexts(map.getWindow().getDecorView()).contains("Entrance hall"));
    }

    /** The device's position fix (the host's, on both providers) is here until the condition holds. */
    static void standAt(double lat, double lng, String what, java.util.function.BooleanSupplier until) {
        // Location comes from the application's manager, the one the app's service listens on.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        waitUntil(what, () -> {
            // Both providers get the fix on every poll, so a listener on either one receives it.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location here = new Location(provider);
                here.setLatitude(lat); here.setLongitude(lng);
                // Time and elapsed realtime are set to now each round, so the fix stays fresh
                // however long the wait lasts.
                here.setTime(System.currentTimeMillis()); here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(here);
            }
            // The caller's condition decides when the position has done its work.
            return until.getAsBoolean();
        });
    }

    /** Runs the location service the app has just started, as the system does. */
    static ServiceController<GPSService> runGpsService() {
        // One slot keeps the intent found inside the lambda.
        Intent[] service = {null};
        // getNextStartedService takes intents off the queue, so other services started before
        // GPSService are passed over and dropped.
        waitUntil("the location service", () -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && GPSService.class.getName().equals(service[0].getComponent().getClassName()));
        // runService is handed the found intent, so the service starts with what the app sent it.
        return runService(GPSService.class, service[0]);
    }

    /** Taps through the conversation screen this intent opens; returns its lines and the screen it starts next. */
    static Intent readConversation(Intent conversationIntent, java.util.Set<String> lines) throws Exception {
        // The conversation screen may start its next screen at once, so the queue is checked
        // before the first tap.
        Activity conversation = open(conversationIntent);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next == null) {
            // Each round collects the shown lines before tapping, so every line shown along the
            // way ends in the set.
            lines.addAll(visibleTexts(conversation.getWindow().getDecorView()));
            // Each tap on the text frame moves the conversation on.
            click(conversation.findViewById(R.id.textDialogFrame));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void placeStageOnTheGpsMapSeesTheArrivalAndTheMapOpensTheNextStage() throws Exception {
        // Guide 101 is the GPS walk with three stages.
        Intent play = downloadAndPlay(101);
        assertEquals(GpsMapActivity.class.getName(), play.getComponent().getClassName());
        // A controller is built so the test can drive the map's lifecycle with pause, stop,
        // restart and resume.
        ActivityController<GpsMapActivity> map = Robolectric.buildActivity(GpsMapActivity.class, play).setup();
        TextView progress = map.get().findViewById(R.id.gpsMapProgress);
        // The progress text starts at 0 of 3 stages.
        assertEquals(map.get().getString(R.string.gps_map_progress, 0, 3), progress.getText().toString());
        // The map has started the location service; the test now runs it.
        ServiceController<GPSService> gps = runGpsService();
        // some 100 m north of the North Gate, and the service has reported that position: no stage opens
        double[] reported = {0};
        // The receiver records the latitude of every stage broadcast, to tell when the service has
        // passed on a fix.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(map.get()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The latitude sits in the "data" bundle under "Lat".
                reported[0] = intent.getBundleExtra("data").getDouble("Lat");
            }
        }, new android.content.IntentFilter(com.lorrelin.utility.Constant.STAGE_FILTER));
        // The same literal is compared, so equality holds once the service has passed on this fix.
        standAt(25.0487, 121.5115, "the position reported", () -> reported[0] == 25.0487);
        // Nothing is started while the player stands 100 m away.
        assertNull("no stage 100 m away", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Intent[] next = {null};
        // Standing at the gate starts its conversation.
        standAt(25.0478, 121.5115, "the North Gate's conversation", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), next[0].getComponent().getClassName());
        // left unfinished, the stage opens again once the player walks off and comes back
        map.pause().stop();
        // Brought back, it listens for positions again.
        map.restart().start().resume();
        // The player walks off first, so the return to the gate is a new arrival.
        standAt(25.0487, 121.5115, "the position reported", () -> reported[0] == 25.0487);
        standAt(25.0478, 121.5115, "the North Gate's conversation again", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), next[0].getComponent().getClassName());
        // The map is stopped, as it would be behind the conversation screen.
        map.pause().stop();
        java.util.Set<String> lines = new java.util.HashSet<>();
        // The conversation's own next screen is the place game.
        Intent game = readConversation(next[0], lines);
        assertTrue(lines.toString(), lines.contains("Welcome to the old town! Our walk starts at the North Gate.")
                && lines.contains("Walk through the gate and turn left into the lanes."));
        assertEquals(GameContentPlaceActivity.class.getName(), game.getComponent().getClassName());
        // The place game is built with its own controller, to end it by hand later.
        ActivityController<GameContentPlaceActivity> place = Robolectric.buildActivity(GameContentPlaceActivity.class, game).setup();
        View enter = place.get().findViewById(R.id.placeButton);
        // The enter button is hidden until the player arrives.
        assertFalse("no way in before getting there", enter.isShown());
        android.widget.ImageView placeMap = place.get().findViewById(R.id.placeImage);
        // The top-left pixel of the place map is kept to tell later whether the map image changed.
        int before = ((android.graphics.drawable.BitmapDrawable) placeMap.getDrawable()).getBitmap().getPixel(0, 0);
        // the place game starts the service again, turned to its own type (3)
        assertEquals(GPSService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // service_type is static, so the place game's value is seen from here.
        assertEquals(3, GPSService.service_type);
        // The wait ends when the enter button shows.
        standAt(25.0480, 121.5108, "the arrival at the old well", enter::isShown);
        // The arrival is announced by a toast.
        assertEquals(place.get().getString(R.string.place_arrive), ShadowToast.getTextOfLatestToast());
        assertTrue(visibleTexts(place.get().getWindow().getDecorView()).contains("This is the old well: the gate's guards drew their water here."));
        // The place map image changes on arrival.
        assertNotEquals("the map after", before, ((android.graphics.drawable.BitmapDrawable) placeMap.getDrawable()).getBitmap().getPixel(0, 0));
        click(enter);
        // Entering finishes the place game.
        assertTrue(place.get().isFinishing());
        // Pausing the place game stops the location service, which the stopped-service queue
        // records.
        place.pause();
        assertEquals("the place game stops the service", GPSService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The old service is destroyed, as the system would after the stop.
        gps.destroy();
        // The map comes back before the place game is destroyed, as when returning to it.
        map.restart().start().resume();
        place.stop().destroy();
        // Progress now reads 1 of 3.
        assertEquals(map.get().getString(R.string.gps_map_progress, 1, 3), progress.getText().toString());
        // The visit to stage 10101 is written once.
        waitUntil("the visit to be recorded", () -> count("SELECT count(*) FROM guide_spot_record WHERE guide_id = ? AND spot_key_id = ?", 101, 10101) == 1);
        // the map runs the service again and opens the next stage where the player goes
        runGpsService();
        // The next stage opens at the lane's position.
        standAt(25.0485, 121.509, "the Tea Merchant Lane stage", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Stopped again before its conversation is read.
        map.pause().stop();
        // The same set keeps gathering lines; only the returned intent is checked.
        game = readConversation(next[0], lines);
        assertEquals(GameContentImageTextActivity.class.getName(), game.getComponent().getClassName());
        // The image-and-text stage shows its text when opened.
        assertTrue(visibleTexts(open(game).getWindow().getDecorView()).contains("Smell the roasting oolong from the last shop."));
    }

    @Test
    public void gpsStageOfAGuideMixingBeaconsAndGpsOpensByLocation() throws Exception {
        // Guide 103 mixes beacons and GPS.
        Activity map = open(downloadAndPlay(103));
        clickInDialog(map.getString(R.string.confirm));
        // The map's service must run for positions to reach it.
        runGpsService();
        // Stage 10302 is recorded once the player stands at its position.
        standAt(23.0031, 120.1573, "the harbour wall stage", () -> count("SELECT count(*) FROM guide_spot_record WHERE guide_id = ? AND spot_key_id = ?", 103, 10302) > 0);
    }

    @Test
    public void guideCouponIsRedeemedWithTheStaffCode() throws Exception {
        // The coupon is picked by its name in guide 103's list.
        Activity coupon = openCoupon("Mooncake with your tea");
        // The server's remaining count before redeeming.
        int before = coupon("cp-103-cake").getInt("remain_count");
        // 8103 is this guide's staff code.
        java.util.List<String> result = redeem(coupon, "8103");
        // Both the app's success string and the coupon's own message must show.
        assertTrue(result.toString(), result.contains(coupon.getString(R.string.redeem_success)) && result.contains("Enjoy your mooncake!"));
        // One redemption lowers the remaining count by exactly one.
        assertEquals(before - 1, coupon("cp-103-cake").getInt("remain_count"));
        // After one use the server reports can_redeem 0 for this user.
        assertEquals("used by this user", 0, coupon("cp-103-cake").getInt("can_redeem"));
    }

    @Test
    public void couponRules_wrongCodeRefusedAndExpiredCouponCannotBeRedeemed() throws Exception {
        Activity coupon = openCoupon("Mooncake with your tea");
        int before = coupon("cp-103-cake").getInt("remain_count");
        // A code that is not the staff's is refused.
        java.util.List<String> wrong = redeem(coupon, "1234");
        assertTrue(wrong.toString(), wrong.contains(coupon.getString(R.string.redeem_fail)));
        // A refused code leaves the remaining count and the user's right to redeem as they were.
        assertEquals(before, coupon("cp-103-cake").getInt("remain_count"));
        assertEquals(1, coupon("cp-103-cake").getInt("can_redeem"));
        // an expired coupon (end_time passed) arrives with can_redeem 0: its button does nothing
        Intent expired = new Intent(coupon, CouponInfoActivity.class).putExtra("coupon",
                new com.lorrelin.object.CouponObject("cp-103-old", 103, "Spring tea tasting", "", 5, "2023-05-31 23:59:59", 1));
        // The details screen is opened straight from a built coupon object, without the list.
        Activity old = open(expired);
        // The screen disables its button for this coupon.
        waitUntil("the expired coupon", () -> !old.findViewById(R.id.redeemBtn).isEnabled());
        click(old.findViewById(R.id.redeemBtn));
        // Clicking the disabled button starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void stampFromAStageUnlocksThePrizeDraw() throws Exception {
        // Guide 102's first stage carries a stamp.
        Activity map = open(downloadAndPlay(102));
        clickInDialog(map.getString(R.string.confirm));
        // Reaching stage 10201 collects its stamp.
        standAtBeacon(map, 1);
        // The second side tag shows the prize draw.
        click(map.findViewById(R.id.tileSecondSideTag));
        View[] draw = {null};
        // The walk runs once, outside the wait, so the draw button must already be shown.
        walk(map.getWindow().getDecorView(), v -> { if (v.getId() == R.id.event_prize_button && v.isShown()) draw[0] = v; });
        // The button turns enabled once the stamps are counted.
        waitUntil("the draw to open once the stamps are collected", () -> draw[0].isEnabled());
        click(draw[0]);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice dialog's positive button runs the draw.
        click(notice.findViewById(R.id.btnPositive));
        // The prize text shows in the latest dialog.
        waitUntil("the prize", () -> visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("A museum postcard: show this at the ticket desk."));
        // The draw button then reads as used.
        waitUntil("the draw to be used", () -> map.getString(R.string.prize_exchanged).contentEquals(((TextView) draw[0]).getText()));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void arAtAStageOpensThePlainArCameraWhereArCoreIsMissing() throws Exception {
        // The media store is prepared before the photos are taken.
        mediaStore();
        Activity map = open(downloadAndPlay(102));
        clickInDialog(map.getString(R.string.confirm));
        // Minor 2 reaches stage 10202, the one the AR intent must name.
        standAtBeacon(map, 2);
        View[] arButton = {null};
        waitUntil("the stage's AR button", () -> {
            // The last shown, clickable arButton view is taken.
            walk(map.getWindow().getDecorView(), v -> { if (v.getId() == R.id.arButton && v.isShown() && v.hasOnClickListeners()) arButton[0] = v; });
            return arButton[0] != null;
        });
        click(arButton[0]);
        // The AR button asks for a confirmation first.
        clickInDialog(map.getString(R.string.confirm));
        Intent ar = nextStarted("the AR camera");
        // Where ARCore is missing, the plain camera screen is started.
        assertEquals("AR is unsupported here, so the plain AR camera opens", ARActivity.class.getName(), ar.getComponent().getClassName());
        assertEquals(10202, ar.getIntExtra("spot_key_id", -1));
        // the device's back camera, and the preview surface the system creates (the host's)
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        // A back-facing camera is registered under id 0 before the screen opens, so the screen
        // finds one.
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        Activity camera = open(ar);
        android.view.SurfaceView preview = camera.findViewById(R.id.arCameraSurface);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The surface callbacks are called by hand: created first, then changed to 480 by 800, as
        // the system orders them.
        for (android.view.SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        for (android.view.SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceChanged(holder, 0, 480, 800);
        // The screen stays open once the preview is set up.
        assertFalse(camera.isFinishing());
        // No switch to advanced AR is offered.
        assertFalse("no switch to the advanced AR", camera.findViewById(R.id.arCoreSwitchFrame).isShown());
        assertTrue(camera.findViewById(R.id.arCameraShotBtn).isShown());
        // The stage's AR figure shows over the camera view.
        waitUntil("the stage's AR figure over the camera view", () -> camera.findViewById(R.id.arResultFrame).isShown());
        // the first shot on a fresh install lands in the photo folder, made for it
        java.io.File folder = new java.io.File(com.lorrelin.utility.Constant.SCREENSHOT_FOLDER_PATH);
        click(camera.findViewById(R.id.arCameraShotBtn));
        // Photo names start with the stage's spot key and an underscore.
        waitUntil("the photo", () -> folder.list() != null && java.util.Arrays.stream(folder.list()).anyMatch(n -> n.startsWith("10202_")));
        // a second shot a moment later: both show in the album thumb and in the stage's gallery
        Thread.sleep(1000);
        waitUntil("the shutter back", () -> camera.findViewById(R.id.arCameraShotBtn).isShown());
        click(camera.findViewById(R.id.arCameraShotBtn));
        // The folder then holds exactly two photos.
        waitUntil("the second photo", () -> folder.list().length == 2);
        android.widget.ImageView album = camera.findViewById(R.id.arCameraAlbumBtn);
        // The album thumb must hold a bitmap, the newest shot.
        waitUntil("the album thumb", () -> album.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) album.getDrawable()).getBitmap() != null);
        click(album);
        // The thumb opens the stage's gallery.
        Activity gallery = open(nextStarted("the stage's gallery"));
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // The gallery lists both photos.
        waitUntil("both photos in the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
    }

    @Test
    public void beaconRules_aFarOrForeignBeaconDoesNotReachTheStage() throws Exception {
        Activity map = open(downloadAndPlay(102));
        clickInDialog(map.getString(R.string.confirm));
        // The same scanner lookup as standAtBeacon, repeated here to feed other results.
        BluetoothAdapter adapter = ((BluetoothManager) map.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        waitUntil("the beacon scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        String visits = "SELECT count(*) FROM spot_visit_record WHERE guide_id = ? AND spot_key_id = ?";
        // 10203 is stage 3 of guide 102, the stage whose minor the results below carry.
        int before = count(visits, 102, 10203);
        // Five seconds of real time cover several of the map's detection rounds.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {  // several detection rounds
            scan.onScanResult(1, beacon("00000000-0000-4000-8000-000000000102", 102, 3, -90));  // beyond the stage's range (75)
            scan.onScanResult(1, beacon("00000000-0000-4000-8000-0000000009FF", 102, 3, -50));  // another place's beacon
            // The main looper runs 50 ms between rounds, so the map handles each round's results.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Neither the weak nor the foreign beacon added a visit.
        assertEquals(before, count(visits, 102, 10203));
        // The same scan still reaches the stage when its own beacon is near.
        standAtBeacon(map, 3);  // the stage's own beacon, near
    }

    /** The open stage dialog's question button is shown. */
    static boolean stageOpen(Activity map) {
        boolean[] open = {false};
        // The OR keeps the flag true once any shown openAnswer view is found.
        walk(map.getWindow().getDecorView(), v -> open[0] |= v.getId() == R.id.openAnswer && v.isShown());
        return open[0];
    }

    @Test
    public void gpsLinearPuzzlePlaysStageByStageThroughTheRouteChoice() throws Exception {
        // Puzzle 106 plays on GpsPuzzleMap.
        Activity map = openPuzzle(106, com.lorrelin.map.GpsPuzzleMap.class);
        runGpsService();
        // The tutorial is closed before the first position.
        click(map.findViewById(R.id.tutorialClose));
        // The clue opens when the player stands at the post office.
        standAt(25.0465, 121.509, "the post office's clue", () -> stageOpen(map));
        // A wrong answer gets the try-again reply and leaves the stage open.
        assertTrue(answer(map, "red").contains("Look again and try once more."));
        solve(map, "green");
        // After the first stage the route choice opens.
        chooseRoute(map, "Through the lanes");
        // The chosen route leads to the market gate's clue.
        standAt(25.0466, 121.5072, "the market gate's clue", () -> stageOpen(map));
        solve(map, "lantern");
        // Finishing the route finishes the puzzle.
        assertFinish(106);
    }

    @Test
    public void gpsFreePuzzleOpensEachStageReachedInAnyOrder() throws Exception {
        // Puzzle 109 plays on GpsFreePuzzleMap.
        Activity map = openPuzzle(109, com.lorrelin.map.GpsFreePuzzleMap.class);
        runGpsService();
        click(map.findViewById(R.id.tutorialClose));
        // The bridge is reached first, before the post office.
        standAt(25.047, 121.51, "the bridge's riddle", () -> stageOpen(map));
        solve(map, "four");
        standAt(25.0465, 121.509, "the post office's riddle", () -> stageOpen(map));
        solve(map, "green");
        // Solving both stages finishes the puzzle.
        assertFinish(109);
    }

    @Test
    public void linearTileMapPuzzleGoesOnAfterTheRouteChoice() throws Exception {
        // Puzzle 108 plays on OnlinePuzzleMap.
        Activity map = openPuzzle(108, com.lorrelin.map.OnlinePuzzleMap.class);
        // Stage 10801 opens by its code.
        scan(map, 10801);
        solve(map, "owl");
        chooseRoute(map, "Straight to the lamp");
        // Route row 1081 is stored with status 1 and the chosen route "10812".
        assertEquals("the choice is stored", 1, count("SELECT count(*) FROM guide_multiple_route WHERE id = ? AND status = 1 AND multiple_route_id = ?", 1081, "10812"));
        // Stage 10803 is the one on the chosen route.
        scan(map, 10803);
        solve(map, "lamp");
        assertFinish(108);
    }

    /** After the route spot the map opens the route choice; the user picks this route and goes on. */
    static void chooseRoute(Activity map, String name) throws Exception {
        // The route choice starts after the route spot is solved.
        Intent choice = nextStarted("the route choice");
        assertEquals(com.lorrelin.playgame.MultiRouteActivity.class.getName(), choice.getComponent().getClassName());
        Activity routes = open(choice);
        android.widget.ListView list = routes.findViewById(R.id.listView);
        // The list is ready once it has both its adapter and its click listener.
        waitUntil("the routes", () -> list.getOnItemClickListener() != null && list.getAdapter() != null);
        // The selection view opens the list of routes.
        click(routes.findViewById(R.id.selectionView));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with no view to reuse, only to read its route name.
            View row = list.getAdapter().getView(i, null, list);
            // The click is performed with the row's position as both position and id; every row
            // with that name gets one.
            if (((TextView) row.findViewById(R.id.routeName)).getText().toString().equals(name)) list.performItemClick(row, i, i);
        }
        // The action button asks for a confirmation.
        click(routes.findViewById(R.id.actionBtn));
        // The confirmation's positive button stores the choice.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        View go = routes.findViewById(R.id.resultContinueBtn);
        // The continue button shows once the choice is taken.
        waitUntil("the chosen route", () -> go.isShown());
        click(go);
        // The route screen's result code and intent are handed back to the map by hand, as the
        // system would on its return.
        shadowOf(map).receiveResult(choice, shadowOf(routes).getResultCode(), shadowOf(routes).getResultIntent());
    }

    @Test
    public void freeTileMapPuzzleRecordsEachAnswerThroughToItsFinish() throws Exception {
        // Stage 10701 opens on the library puzzle's map.
        Activity map = openPuzzleStage(10701);
        solve(map, "owl");
        // the answer reaches the team's record on the server
        String progress = "/api/puzzle/user/progress/record?guide_id=107&user_token=" + userToken();
        waitUntil("the answer in the team's record", () -> {
            try {
                // Spaces are stripped, so the fragment must match the server's field order and
                // values exactly.
                return httpGet(progress).replace(" ", "").contains("\"puzzle_item_id\":711,\"spot_key_id\":10701,\"answer_hint_click\":0,\"is_finish\":1");
            } catch (Exception e) {
                // A failed request fails the test through an unchecked exception.
                throw new RuntimeException(e);
            }
        });
        // the backpack counts the new solution beside its label; its Solutions screen shows the note
        click(map.findViewById(R.id.gameBackpackBtn));
        // The looper runs so the backpack sheet's fragment is added before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The sheet is found by its fragment tag.
        View sheet = ((androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) map)
                .getSupportFragmentManager().findFragmentByTag("backpack_dialog_fragment")).getView();
        TextView count = sheet.findViewById(R.id.count3);
        // One solved stage gives a count of 1.
        assertEquals("1", count.getText().toString());
        // The count starts to the right of its parent's second child, the label.
        assertTrue("the count stands apart from its label", count.getLeft() > ((android.view.ViewGroup) count.getParent()).getChildAt(1).getRight());
        // The third item opens the Solutions screen.
        click(sheet.findViewById(R.id.item3));
        Activity solutions = open(nextStarted("the Solutions screen"));
        List<String> notes = visibleTexts(solutions.getWindow().getDecorView());
        assertTrue(notes.toString(), notes.contains("Reading room"));
        // The stage's note is shown, not the no-note text.
        assertFalse(notes.contains("No note"));
        // the other ciphers, in any order
        String[] answers = {"calendar", "book", "lamp"};
        // Stages and answers pair by index: 10704 with calendar, 10702 with book, 10703 with lamp.
        int[] stages = {10704, 10702, 10703};
        for (int i = 0; i < stages.length; i++) {
            scan(map, stages[i]);
            solve(map, answers[i]);
        }
        // The fourth solved cipher finishes the puzzle.
        assertFinish(107);
    }

    @Test
    public void spotAudioPlaysFromTheStage() throws Exception {
        // Stage 10702 carries a recording.
        Activity map = openPuzzleStage(10702);
        // the device's media player knows the stage's downloaded recording (the host's decoder)
        android.net.Uri voice = android.net.Uri.parse(com.lorrelin.utility.StaticVarRestore.gamePlayO.getStageByKeyId(10702).getStageVoiceUri());
        // The media player is told a duration of 65000 ms, which shows as 01:05, 1 minute and 5
        // seconds.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(map, voice),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(65000, 0));
        View[] voiceClue = {null};
        // The voice clue is found by its label, read from resources.
        String label = map.getString(R.string.voice_clue);
        waitUntil("the stage's voice clue", () -> {
            walk(map.getWindow().getDecorView(), v -> { if (v instanceof TextView && v.isShown() && label.contentEquals(((TextView) v).getText())) voiceClue[0] = v; });
            return voiceClue[0] != null;
        });
        // The label's nearest ancestor with a click listener is clicked.
        View button = voiceClue[0];
        while (!button.hasOnClickListeners()) button = (View) button.getParent();
        click(button);
        // The sound sheet is found by its fragment tag.
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) ((androidx.appcompat.app.AppCompatActivity) map)
                .getSupportFragmentManager().findFragmentByTag("sound_play_dialog_fragment");
        assertTrue(sheet instanceof com.lorrelin.v2.game.SoundPlayDialogFragment);
        View player = sheet.getDialog().getWindow().getDecorView();
        // The sheet shows the stage's title and the recording's length.
        assertTrue(visibleTexts(player).toString(), visibleTexts(player).contains("History shelves") && visibleTexts(player).contains("01:05"));
        click(player.findViewById(R.id.play));
        // Playing swaps the play button for the pause button.
        assertTrue("playing", player.findViewById(R.id.pause).isShown());
        // the system rebuilds the map, as after a rotation: the sheet comes back without its stage and closes
        map.recreate();
        // The looper runs so the rebuilt map and the sheet go through their restore.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
