package com.lorrelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrelin.network.MySingleton;
import com.lorrelin.stubserver.GameServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the game server stand-in for a test class and points the app's network layer at it. */
public abstract class AppTestSupport {
    protected static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer();
        System.setProperty(MySingleton.SERVER_PROPERTY, server.start());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(MySingleton.SERVER_PROPERTY);
        server.stop();
    }

    /** The host device has no Play Store, so ARCore's install service can't be bound (AR then counts as unsupported). */
    @Before
    public void hostWithoutPlayStore() {
        if (Boolean.getBoolean("lorrelin.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
    }

    /**
     * Each test starts as a fresh install: nobody signed in, no guide loaded, and the app's database helpers (statics
     * that would keep an earlier test's database file) built anew.
     */
    private static String screenshotFolder;

    @Before
    public void freshInstallOfTheApp() throws Exception {
        com.lorrelin.utility.StaticVarRestore.userO = null;
        com.lorrelin.utility.StaticVarRestore.initialGamePlayObj();
        // the one folder the application does not set at its start: a new process names it under this test's storage
        String root = android.os.Environment.getExternalStorageDirectory().toString();
        if (screenshotFolder == null) screenshotFolder = com.lorrelin.utility.Constant.SCREENSHOT_FOLDER_PATH.substring(root.length());
        com.lorrelin.utility.Constant.SCREENSHOT_FOLDER_PATH = root + screenshotFolder;
        for (String[] f : new String[][]{{"com.lorrelin.sqlite.SQLiteDBHelper", "mInstance"},
                {"com.lorrelin.sqlite.CallDBSQLMethod", "mDbHelper"}, {"com.lorrelin.sqlite.CallDBSQLMethod", "db"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static final List<ServiceController<?>> services = new ArrayList<>();

    /** Runs a service the app has started, as the system does; it ends with the test. */
    public static <T extends android.app.Service> ServiceController<T> runService(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /**
     * What a test started ends with it: its services (whose timers would go on broadcasting) and
     * the broadcast receivers its screens registered (the local broadcast manager is a static).
     */
    @After
    public void endWhatTheTestStarted() throws Exception {
        for (ServiceController<?> controller : services) controller.destroy();
        services.clear();
        java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The device's media store (the host here): image rows kept in memory, their bytes in files. Pictures written
     * straight into shared storage's DCIM folders are indexed as a device indexes them.
     */
    public static class MediaStandIn extends android.content.ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();
        static final java.util.Map<Long, File> files = new java.util.HashMap<>();
        static final String[] COLUMNS = {"_id", "_display_name", "relative_path", "mime_type", "date_added"};

        @Override public boolean onCreate() { return true; }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            File[] folders = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM").listFiles();
            for (File folder : folders == null ? new File[0] : folders)
                for (File f : folder.listFiles())
                    if (!files.containsValue(f)) files.put(add(f.getName(), "DCIM/" + folder.getName() + "/", "image/jpeg"), f);
            android.database.MatrixCursor c = new android.database.MatrixCursor(COLUMNS);
            for (int i = rows.size() - 1; i >= 0; i--) c.addRow(rows.get(i));
            return c;
        }

        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
            long id = add(v.getAsString("_display_name"), v.getAsString("relative_path"), v.getAsString("mime_type"));
            return android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        private static long add(String name, String relativePath, String mimeType) {
            long id = rows.size() + 1;
            rows.add(new Object[]{id, name, relativePath, mimeType, id});
            return id;
        }

        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            long id = android.content.ContentUris.parseId(uri);
            File f = files.getOrDefault(id, new File(getContext().getCacheDir(), "media_" + id));
            try { f.createNewFile(); } catch (java.io.IOException e) { throw new java.io.FileNotFoundException(e.toString()); }
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's media store, empty. */
    public static void mediaStore() {
        MediaStandIn.rows.clear();
        MediaStandIn.files.clear();
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
    }

    /** What the server stand-in answers to a GET of this path. */
    public static String httpGet(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (and so the app's network and task callbacks) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // the app's own delays (postDelayed) pass with the time the test waits
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the next activity the app starts. */
    public static Intent nextStarted(String what) {
        Intent[] next = new Intent[1];
        waitUntil(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Starts the app as a user does: the launcher from the manifest, whose own flow signs in (a new
     * guest, or the stored token) and opens the home screen; returns the home screen, set up.
     */
    public static android.app.Activity startApp() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lorrelin");
        String launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        org.robolectric.Robolectric.buildActivity(Class.forName(launcher).asSubclass(android.app.Activity.class), main).setup();
        return open(nextStarted("the launcher to open the home screen"));
    }

    /** Builds and shows the activity an intent the app started names (as the system would). */
    public static android.app.Activity open(Intent intent) throws Exception {
        Class<? extends android.app.Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        return org.robolectric.Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Clicks a view as the user does and runs the app's callbacks. */
    public static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews (and subclasses) under a view. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        walk(root, v -> { if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString()); });
        return out;
    }

    public static void walk(View v, java.util.function.Consumer<View> each) {
        each.accept(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), each);
        }
    }

    /** Prints each visible view (id, class, text) of the screen and writes target/screens/NAME.png. */
    public static void showScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name + " (" + activity.getClass().getName() + ")");
        walk(root, v -> {
            if (!v.isShown()) return;
            String id = v.getId() == View.NO_ID ? "-" : idName(v);
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println("  " + id + " " + v.getClass().getName() + text);
        });
        Bitmap bitmap = frame(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen as it is drawn now (drawing also moves on what animates, such as a sliding drawer). */
    public static Bitmap frame(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A view's id as its resource name, or as a number where it has none. */
    public static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toString(v.getId());
        }
    }
}
