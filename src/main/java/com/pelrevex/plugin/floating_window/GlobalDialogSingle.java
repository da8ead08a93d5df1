package com.pelrevex.plugin.floating_window;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A dialog with a message and one button, whose click hands the dialog to the listener.
 */
public class GlobalDialogSingle extends Dialog {

    public GlobalDialogSingle(Context context, String title, String message, String buttonText, final DialogInterface.OnClickListener listener) {
        super(context);
        // The layout has no title of its own.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gloual_dialog_one);
        TextView messageView = findViewById(R.id.gloual_dialog_message);
        messageView.setText(message);
        TextView okButton = findViewById(R.id.gloual_dialog_ok_but);
        okButton.setText(buttonText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(GlobalDialogSingle.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
