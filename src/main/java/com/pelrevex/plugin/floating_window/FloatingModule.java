/*
 * Gives JavaScript methods that open and close the floating window by binding to and unbinding
 * from FloatWinfowServices. openFloatingWindow checks the options and stores the position and
 * clock offset. It binds right away if overlay permission is granted; otherwise it shows a dialog
 * that leads to the permission settings. onActivityResult binds once the user comes back with
 * permission, and the connection then hands rangeTime and this module, as close listener, to the
 * service. closeWindow unbinds only while hasBind is true.
 */
package com.pelrevex.plugin.floating_window;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.common.WXModule;
import com.pelrevex.plugin.floating_window.model.Result;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

public class FloatingModule extends WXModule implements OnCloseFloatListener {

    private boolean hasBind = false;
    private long rangeTime = 0;
    /**
     * Defaults used when the options omit posX or posY; a value once given stays for later calls.
     */
    private int posX = 50;
    private int posY = 500;

    @UniJSMethod(uiThread = true)
    public Result openFloatingWindow(JSONObject options) {
        if (options == null || options.isEmpty()) {
            return new Result<>(false, "该方法请传入JSON参数");
        }
        String timestamp = options.getString("timestamp");
        if (TextUtils.isEmpty(timestamp)) {
            return new Result<>(false, "请传入timestamp");
        }
        if (options.containsKey("posX")) {
            posX = options.getIntValue("posX");
        }
        if (options.containsKey("posY")) {
            posY = options.getIntValue("posY");
        }
        try {
            // Gap between now and the timestamp in ms; a value that is not a whole number, such as
            // "12.5", makes parseLong throw and the call returns an error.
            rangeTime = System.currentTimeMillis() - Long.parseLong(timestamp);
        } catch (Exception e) {
            return new Result<>(false, "timestamp不正确", e.getMessage());
        }

        // Below Android 6.0 (M) the call fails without binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mWXSDKInstance.getUIContext())) {
                //没有悬浮窗权限，尝试获取
                Toast.makeText(mWXSDKInstance.getUIContext().getApplicationContext(), "当前无权限，请授权", Toast.LENGTH_SHORT).show();
                // The settings screen is opened with request code 0, the code onActivityResult
                // checks for.
                new GlobalDialogSingle(mWXSDKInstance.getUIContext(), "", "当前未获取悬浮窗权限", "去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((Activity) mWXSDKInstance.getUIContext()).startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mWXSDKInstance.getUIContext().getPackageName())), 0);
                    }
                }).show();
                return new Result<>(false, "需要请求权限！");
            } else {
                //权限已获得，开启服务
                // hasBind holds bindService's result, and closeWindow unbinds only when it is
                // true.
                hasBind = mWXSDKInstance.getUIContext().bindService(getFloatingIntent(), mFloatingServiceConnection, Context.BIND_AUTO_CREATE);

                return new Result<>(true, "开启悬浮窗成功！");
            }
        } else {
            return new Result<>(false, "版本低于Android6.0，不支持悬浮窗！");
        }
    }

    @UniJSMethod(uiThread = false)
    public Result closeFloatingWindow() {
        // Without a successful bind there is nothing to close, so the call reports failure.
        if (!hasBind) {
            return new Result<>(false, "悬浮窗未开启！");
        }
        closeWindow();
        return new Result<>(true, "悬浮窗已关闭！");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission is checked again because coming back from settings does not prove it was
        // granted; on success the bind waits 1000 ms on a Handler of the current thread.
        if (requestCode == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mWXSDKInstance.getUIContext())) {
                Toast.makeText(mWXSDKInstance.getUIContext().getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
            } else {
                //延迟1秒后绑定服务
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hasBind = mWXSDKInstance.getUIContext().bindService(getFloatingIntent(), mFloatingServiceConnection, Context.BIND_AUTO_CREATE);

                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onCloseFloatClicked() {
        //用户点击关闭按钮
        closeWindow();
    }

    private void closeWindow() {
        if (hasBind) {
            // Clearing hasBind stops a second unbindService for the same connection and lets
            // closeFloatingWindow report the window as closed.
            mWXSDKInstance.getUIContext().unbindService(mFloatingServiceConnection);
            hasBind = false;
        }
    }

    protected Intent getFloatingIntent() {
        Intent it = new Intent(mWXSDKInstance.getUIContext(), FloatWinfowServices.class);
        // Sent as extras under the service's keys, which onBind reads back.
        it.putExtra(FloatWinfowServices.POS_X, posX);
        it.putExtra(FloatWinfowServices.POS_Y, posY);
        return it;
    }

    ServiceConnection mFloatingServiceConnection = new ServiceConnection() {
        FloatWinfowServices service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because onBind returns a MyBinder; registering this module lets the
            // close button reach closeWindow.
            service = ((FloatWinfowServices.MyBinder) binder).getService();
            service.setOnCloseListener(FloatingModule.this);
            service.setRangeTime(rangeTime);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service.setOnCloseListener(null);
            service = null;
        }
    };

}
