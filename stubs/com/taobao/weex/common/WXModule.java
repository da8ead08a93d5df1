package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class: the runtime sets mWXSDKInstance before any
 * JS call and hands the module its page's activity results.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
