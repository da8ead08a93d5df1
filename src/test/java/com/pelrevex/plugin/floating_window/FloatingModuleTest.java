/*
 * Exercises FloatingModule under Robolectric with the same harness as FloatingExample: setUp
 * grants the overlay permission and builds a fresh module over a HostActivity, and each test
 * drives openFloatingWindow, closeFloatingWindow or onActivityResult and compares the fastjson
 * text of the Result with a literal. The overlay is found through the window manager by overlay(),
 * and its position is read from what the window manager holds. Time passes only when a test idles
 * the main looper, so delayed posts and clock ticks run exactly when idled. Touch tests dispatch
 * events straight to the overlay view.
 */
package com.pelrevex.plugin.floating_window;

import static com.pelrevex.plugin.floating_window.FloatingExample.overlay;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import io.dcloud.PandoraEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FloatingModuleTest {
    /**
     * Replies are compared as whole strings, so a change to a message text or to the order in
     * which fastjson writes the keys breaks these literals.
     */
    private static final String OPENED = "{\"message\":\"开启悬浮窗成功！\",\"success\":true}";
    private static final String NOT_OPEN = "{\"message\":\"悬浮窗未开启！\",\"success\":false}";
    /**
     * A timestamp of "1" is used wherever the clock's value is not checked; posX and posY set
     * where the overlay appears.
     */
    private static final String AT_10_300 = "{\"timestamp\":\"1\",\"posX\":10,\"posY\":300}";

    private FloatingModule module;

    @Before
    public void setUp() {
        // Every test starts with permission granted; the denial tests switch it off before
        // opening.
        ShadowSettings.setCanDrawOverlays(true);
        module = FloatingExample.startModule();
    }

    private String open(String options) {
        return JSON.toJSONString(module.openFloatingWindow(JSON.parseObject(options)));
    }

    private String close() {
        return JSON.toJSONString(module.closeFloatingWindow());
    }

    /** Reads the position that the window manager was last given, not the service's own params. */
    private static void assertOverlayAt(String position) {
        // Fails with a NullPointerException when no overlay is shown, so call it only after an
        // open has succeeded.
        WindowManager.LayoutParams params = ReflectionHelpers.getField(overlay().getParent(), "mWindowAttributes");
        assertEquals(position, params.x + "," + params.y);
    }

    /** Raw x, y on screen; the overlay follows the finger, so within the view it stays at 1, 1. */
    private static void touch(View view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // This moves only the view-relative point; getRawX and getRawY still return x and y.
        event.setLocation(1, 1);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void opensOverlayAtGivenOrKeptPositionWithClockBehindByTimestamp() throws Exception {
        // No posX or posY is given here, so the overlay opens at its default of 50,500.
        assertEquals(OPENED, open("{\"timestamp\":\"" + (System.currentTimeMillis() - 5000) + "\"}"));
        assertOverlayAt("50,500");
        // Idling 100 ms lets the clock's first update run before its text is read.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:S", Locale.CHINA);
        // Formatting and parsing again drops the date, so expected and shown times are both times
        // of day on the same day and can be compared in milliseconds, within 500.
        long expected = format.parse(format.format(System.currentTimeMillis() - 5000)).getTime();
        TextView clock = overlay().findViewById(R.id.tv_content);
        assertEquals(expected, format.parse(clock.getText().toString()).getTime(), 500);

        module.closeFloatingWindow();
        assertEquals(OPENED, open(AT_10_300));
        assertOverlayAt("10,300");
        module.closeFloatingWindow();
        // An open without a position keeps the last one given, 10,300, rather than going back to
        // 50,500.
        open("{\"timestamp\":\"1\"}");
        assertOverlayAt("10,300");
    }

    @Test
    public void badInputAnswersFailureAndBindsNothing() {
        // A null and an empty object get the same reply; a missing timestamp gets its own.
        assertEquals("{\"message\":\"该方法请传入JSON参数\",\"success\":false}", open(null));
        assertEquals("{\"message\":\"该方法请传入JSON参数\",\"success\":false}", open("{}"));
        assertEquals("{\"message\":\"请传入timestamp\",\"success\":false}", open("{\"posX\":1}"));
        // A timestamp that is not a number puts the NumberFormatException message in data.
        assertEquals("{\"data\":\"For input string: \\\"x\\\"\",\"message\":\"timestamp不正确\",\"success\":false}",
                open("{\"timestamp\":\"x\"}"));
        assertNull(overlay());
        assertEquals(NOT_OPEN, close());
    }

    @Test
    public void withoutPermissionTheDialogButtonOpensOverlaySettings() {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("{\"message\":\"需要请求权限！\",\"success\":false}", open(AT_10_300));
        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("当前未获取悬浮窗权限", ((TextView) dialog.findViewById(R.id.gloual_dialog_message)).getText().toString());
        TextView button = dialog.findViewById(R.id.gloual_dialog_ok_but);
        assertEquals("去开启", button.getText().toString());

        // The click dismisses the dialog and starts the overlay-permission settings for the app's
        // own package with request code 0.
        button.performClick();
        assertFalse(dialog.isShowing());
        Activity activity = (Activity) module.mWXSDKInstance.getUIContext();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:com.pelrevex.plugin.floating_window", started.intent.getDataString());
        assertNull(overlay());
    }

    @Test
    public void backFromSettingsOpensOneSecondLaterOnlyWhenGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        open(AT_10_300);
        // With permission still denied, the toast reports failure and even a full second of idling
        // opens nothing.
        module.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertNull(overlay());

        ShadowSettings.setCanDrawOverlays(true);
        module.onActivityResult(0, Activity.RESULT_OK, null);
        // The open is posted exactly one second later: at 999 ms nothing is shown, at 1000 ms the
        // overlay appears at the 10,300 from the earlier failed open.
        ShadowLooper.idleMainLooper(999, MILLISECONDS);
        assertNull(overlay());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertOverlayAt("10,300");
    }

    @Test
    public void closeRemovesOverlayAndStopsClockOnce() {
        assertEquals(NOT_OPEN, close());
        open(AT_10_300);
        TextView clock = overlay().findViewById(R.id.tv_content);
        assertEquals("{\"message\":\"悬浮窗已关闭！\",\"success\":true}", close());
        assertNull(overlay());
        // Blanking the text and idling a second shows the clock's updates stopped at close; the
        // second close then answers NOT_OPEN.
        clock.setText("");
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals("", clock.getText().toString());
        assertEquals(NOT_OPEN, close());
    }

    @Test
    public void closeButtonClosesWindowThroughModule() {
        open(AT_10_300);
        // The close button goes through the module, so a later close answers NOT_OPEN.
        overlay().findViewById(R.id.tv_close).performClick();
        assertNull(overlay());
        assertEquals(NOT_OPEN, close());
    }

    @Test
    public void tapOpensAppInNewTask() {
        open(AT_10_300);
        // Down and up at the same point count as a tap; the flag check masks other flags, needing
        // only FLAG_ACTIVITY_NEW_TASK to be set.
        touch(overlay(), MotionEvent.ACTION_DOWN, 1, 1);
        touch(overlay(), MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PandoraEntryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void dragMovesOverlayStepByStepWithoutOpeningApp() {
        open(AT_10_300);
        View view = overlay();
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        // Each move shifts the overlay by the change since the last event: from 1,1 to 4,5 adds
        // 3,4, then to 6,7 adds 2,2, so 10,300 becomes 15,306.
        touch(view, MotionEvent.ACTION_MOVE, 4, 5);
        touch(view, MotionEvent.ACTION_MOVE, 6, 7);
        touch(view, MotionEvent.ACTION_UP, 6, 7);
        ShadowLooper.idleMainLooper();
        assertOverlayAt("15,306");
        // A release after moving is treated as a drag, so no activity starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
