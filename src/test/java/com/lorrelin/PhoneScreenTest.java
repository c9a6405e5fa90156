package com.lorrelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens within three touches of the start, on a phone of 360 by 740 dp: the walk goes by touch from the
 * launcher (home, its tabs, its feed, the drawer and each entry, and what each of those screens opens), and every
 * control and text shown must have a size, lie on the screen (or in something that scrolls), keep a word or a
 * picture, and take a touch at its middle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreenTest extends AppTestSupport {
    private final List<String> faults = new ArrayList<>();

    @Test
    public void everyControlWithinThreeTouchesOfTheStartShowsAndTakesATouch() throws Exception {
        Activity home = startApp();
        Dialog news = nextDialog(null);
        check(news.getWindow().getDecorView(), "news");
        tap(news.findViewById(R.id.sysMsgNegative), "news");
        for (int tab : new int[]{R.id.homeTabDownload, R.id.homeTabNotification, R.id.homeTabFeed}) {
            tap(home.findViewById(tab), "home");
            check(home.getWindow().getDecorView(), "home tab " + name(home.findViewById(tab)));
        }
        // the feed's first guide, a group's "more" and the toolbar's buttons
        View row = firstShown(home.getWindow().getDecorView(), R.id.itemFrame);
        for (View control : new View[]{row, home.findViewById(R.id.groupMore), home.findViewById(R.id.homeSearchBtn),
                home.findViewById(R.id.homeChatBtn), home.findViewById(R.id.rtBtn)})
            follow(home, control, "home", 3);
        ListView drawer = home.findViewById(R.id.drawerList);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            tap(home.findViewById(R.id.homeMenuBtn), "home");
            drawer.setSelection(i);
            idle(100);
            if (i == 0) check(home.getWindow().getDecorView(), (View) drawer.getParent(), "drawer", true);
            follow(home, drawer.getChildAt(i - drawer.getFirstVisiblePosition()), "drawer", 2);
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Taps a control and checks the screen or dialog it opens; with touches left, follows that screen's controls. */
    private void follow(Activity from, View control, String where, int touchesLeft) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        String what = where + " > " + name(control);
        tap(control, where);
        Intent next = null;
        Dialog dialog = null;
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && next == null && dialog == null) {
            idle(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != before && latest.isShowing()) dialog = latest;
        }
        if (dialog != null) {
            View root = dialog.getWindow().getDecorView();
            check(root, what);
            List<View> controls = new ArrayList<>();
            walk(root, v -> { if (v.isShown() && v.hasOnClickListeners()) controls.add(v); });
            // its controls from the last (the dialogs put their action last), while it stays open
            for (int i = controls.size() - 1; touchesLeft > 1 && i >= 0 && dialog.isShowing(); i--)
                if (controls.get(i).isShown()) follow(from, controls.get(i), what, touchesLeft - 1);
            dialog.dismiss();
        } else if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("com.lorrelin")) {
            Activity screen = open(next);
            View root = screen.getWindow().getDecorView();
            settle(root);
            check(root, what);
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) {
                check(shown.getWindow().getDecorView(), what + " (its dialog)");
                shown.dismiss();
            }
            if (touchesLeft > 1) {
                List<View> controls = new ArrayList<>();
                // all but the rows of lists and the toolbar's Up, which closes the screen
                walk(root, v -> { if (v.isShown() && v.hasOnClickListeners() && !(v.getParent() instanceof AbsListView)
                        && !(v.getParent() instanceof androidx.appcompat.widget.Toolbar && v instanceof android.widget.ImageButton)) controls.add(v); });
                // (the screen was checked as it opened: what an earlier touch has covered or scrolled away is left)
                Rect r = new Rect();
                for (View c : controls)
                    if (!screen.isFinishing() && c.isShown() && c.getGlobalVisibleRect(r) && reached(root, c, r))
                        follow(screen, c, what, touchesLeft - 1);
            }
            screen.finish();
            idle(100);
        } else if (!from.isFinishing()) {
            // what the touch shows on the same screen (a board, a panel), which may cover the rest
            View root = from.getWindow().getDecorView();
            check(root, root, what, false);
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private int pictures;

    /** Checks the shown controls and texts of a screen, and writes its picture to target/walk/. */
    private void check(View root, String screen) throws Exception {
        check(root, root, screen, true);
    }

    /** Checks the part of the screen that is in front (all of it, or an open drawer). */
    private void check(View root, View part, String screen, boolean reach) throws Exception {
        File picture = new File("target/walk", String.format("%02d %s.png", ++pictures, screen.replaceAll("[^\\w> ]+", "").replace(">", "-")));
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            frame(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("checked: " + screen + " (" + picture + ")");
        Rect window = new Rect(0, 0, root.getWidth(), root.getHeight());
        walk(part, v -> {
            boolean control = v.hasOnClickListeners() || v instanceof EditText;
            boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
            if (!v.isShown() || !(control || text)) return;
            String fault = null;
            Rect r = new Rect();
            boolean onScreen = v.getGlobalVisibleRect(r) && Rect.intersects(r, window);
            if (v.getWidth() == 0 || v.getHeight() == 0)
                fault = "is 0 px (" + v.getWidth() + "x" + v.getHeight() + ")";
            else if (!onScreen && !scrolls(v))
                fault = "is off the screen";
            else if (reach && control && onScreen && !reached(root, v, r))
                fault = "is not reached by a touch at its middle (it goes to " + name(touched(root, r.centerX(), r.centerY())) + ")";
            else if (control && !text && !(v instanceof ViewGroup) && v.getBackground() == null
                    && !(v instanceof ImageView && ((ImageView) v).getDrawable() != null)
                    && !(v instanceof TextView && hasIcon((TextView) v)))
                fault = "has no word or picture";
            else if (text && background(v) != 0 && contrast(((TextView) v).getCurrentTextColor(), background(v)) < 1.5)
                fault = "is in the colour of its background";
            if (fault != null) faults.add(screen + ": " + name(v) + " " + fault);
        });
    }

    private static boolean hasIcon(TextView v) {
        for (android.graphics.drawable.Drawable d : v.getCompoundDrawables()) if (d != null) return true;
        return false;
    }

    /** The contrast of two colours (1 the same, 21 black on white); a text's own alpha blends it into the background. */
    private static double contrast(int text, int background) {
        float a = android.graphics.Color.alpha(text) / 255f;
        double l1 = luminance(text, background, a), l2 = luminance(background, background, 1);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    private static double luminance(int c, int under, float a) {
        double l = 0;
        int[] shift = {16, 8, 0};
        double[] weight = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double v = (a * ((c >> shift[i]) & 255) + (1 - a) * ((under >> shift[i]) & 255)) / 255;
            l += weight[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** The plain colour behind a view, or 0 where a picture or shape lies behind it first. */
    private static int background(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getBackground() instanceof ColorDrawable && ((ColorDrawable) p.getBackground()).getAlpha() == 255)
                return ((ColorDrawable) p.getBackground()).getColor();
            if (p.getBackground() != null && !(p.getBackground() instanceof ColorDrawable)) return 0;
        }
        return 0xFFFFFFFF;
    }

    private static boolean scrolls(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AbsListView
                    || p instanceof androidx.core.widget.NestedScrollView || p instanceof androidx.recyclerview.widget.RecyclerView
                    || p instanceof androidx.viewpager.widget.ViewPager)
                return true;
        return false;
    }

    /** Whether a touch at the middle of the control's shown part goes to it, as the views hand a touch down. */
    private static boolean reached(View root, View control, Rect shown) {
        View target = touched(root, shown.centerX(), shown.centerY());
        // a list takes the touch for its rows
        if (target instanceof AbsListView && control.getParent() == target) return true;
        for (View p = target; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p == control) return true;
        return false;
    }

    private static View touched(View v, int x, int y) {
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            List<View> children = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++) children.add(g.getChildAt(i));
            children.sort((a, b) -> Float.compare(a.getZ(), b.getZ()));
            for (int i = children.size() - 1; i >= 0; i--) {
                View hit = touched(children.get(i), x, y);
                if (hit != null) return hit;
            }
        }
        return v.isClickable() || v.hasOnClickListeners() || v instanceof AbsListView ? v : null;
    }

    /** A touch at the middle of the view, as the screen hands it in; a control that isn't reached is a fault. */
    private void tap(View v, String screen) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r) || !reached(v.getRootView(), v, r)) {
            faults.add(screen + ": " + name(v) + " is not reached by a touch (it goes to "
                    + name(r.isEmpty() ? null : touched(v.getRootView(), r.centerX(), r.centerY())) + ")");
            v.performClick();
        } else {
            long t = SystemClock.uptimeMillis();
            View root = v.getRootView();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        }
        // the frames that follow the touch (a drawer slides in as they are drawn)
        for (int i = 0; i < 8; i++) {
            frame(v.getRootView());
            idle(50);
        }
    }

    /** Lets the screen load what it asks the server for: until its shown texts stay the same for a while. */
    private static void settle(View root) throws InterruptedException {
        String last = "";
        long end = System.currentTimeMillis() + 4000;
        for (int same = 0; same < 5 && System.currentTimeMillis() < end; ) {
            idle(100);
            Thread.sleep(40);
            String now = String.join("|", visibleTexts(root));
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    private static Dialog nextDialog(Dialog before) {
        Dialog[] d = new Dialog[1];
        waitUntil("a dialog", () -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0] != before && d[0].isShowing());
        return d[0];
    }

    private static View firstShown(View root, int id) {
        View[] found = new View[1];
        walk(root, v -> { if (found[0] == null && v.getId() == id && v.isShown()) found[0] = v; });
        return found[0];
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static String name(View v) {
        if (v == null) return "nothing";
        String id = v.getId() == View.NO_ID ? v.getClass().getSimpleName() : idName(v);
        return v instanceof TextView && ((TextView) v).getText().length() > 0 ? id + " \"" + ((TextView) v).getText() + "\"" : id;
    }
}
