/*
 * Callback the service uses to report a click on its close button.
 */
package com.pelrevex.plugin.floating_window;

public interface OnCloseFloatListener {
    void onCloseFloatClicked();
}
