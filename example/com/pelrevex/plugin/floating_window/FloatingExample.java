package com.pelrevex.plugin.floating_window;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the plug-in as the uni-app runtime does, with Robolectric playing Android. Its input is the
 * system properties options (the JSON for openFloatingWindow) and permission; README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingExample {

    /**
     * The app's activity. It also plays Android's part in binding a service, which Robolectric
     * leaves out: it creates the service, hands onBind's binder to the connection, and calls
     * onUnbind on unbind.
     */
    public static class HostActivity extends PandoraEntryActivity {
        private final Map<ServiceConnection, ServiceController<FloatWinfowServices>> bound = new HashMap<>();

        @Override
        public boolean bindService(Intent service, ServiceConnection conn, int flags) {
            ServiceController<FloatWinfowServices> controller = Robolectric.buildService(FloatWinfowServices.class, service).create();
            bound.put(conn, controller);
            conn.onServiceConnected(service.getComponent(), controller.get().onBind(service));
            return true;
        }

        @Override
        public void unbindService(ServiceConnection conn) {
            bound.remove(conn).unbind().destroy();
        }
    }

    /** Builds the app's activity and hands the module a WXSDKInstance over it, as the runtime does. */
    public static FloatingModule startModule() {
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FloatingModule module = new FloatingModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    /** The overlay that the service shows, or null; the activity's and the dialog's windows are left out. */
    public static View overlay() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == R.id.line1) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void run() {
        boolean permission = Boolean.getBoolean("permission");
        ShadowSettings.setCanDrawOverlays(permission);
        FloatingModule module = startModule();
        System.out.println("openFloatingWindow: " + JSON.toJSONString(module.openFloatingWindow(JSON.parseObject(System.getProperty("options")))));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View overlay = overlay();
        if (overlay != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
            TextView clock = overlay.findViewById(R.id.tv_content);
            System.out.println("overlay at " + params.x + "," + params.y + ", clock " + clock.getText()
                    + " (now " + new SimpleDateFormat("HH:mm:ss:S", Locale.CHINA).format(System.currentTimeMillis()) + ")");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            TextView message = dialog.findViewById(R.id.gloual_dialog_message);
            TextView button = dialog.findViewById(R.id.gloual_dialog_ok_but);
            System.out.println("dialog: " + message.getText() + " [" + button.getText() + "]");
            module.onActivityResult(0, Activity.RESULT_CANCELED, null);
            System.out.println("back from the settings, toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("closeFloatingWindow: " + JSON.toJSONString(module.closeFloatingWindow()));
        System.out.println("overlay gone: " + (overlay() == null));
    }
}
