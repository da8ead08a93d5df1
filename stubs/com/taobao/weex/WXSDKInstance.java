package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime's page instance: it gives modules the activity that shows the
 * page.
 */
public class WXSDKInstance {
    private final Context uiContext;

    public WXSDKInstance(Context uiContext) {
        this.uiContext = uiContext;
    }

    public Context getUIContext() {
        return uiContext;
    }
}
