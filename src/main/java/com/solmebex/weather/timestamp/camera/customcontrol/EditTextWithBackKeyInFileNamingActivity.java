/*
 * Lets the file-naming screen react when the user presses back to close the soft keyboard. When
 * the key is released, the field drops focus, posts message 512 to the activity's handler, and
 * leaves the event unconsumed.
 */
package com.solmebex.weather.timestamp.camera.customcontrol;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solmebex.weather.timestamp.camera.activity.FileNamingActivity;

/**
 * EditText for FileNamingActivity that reports back presses made while the keyboard is up.
 * setFileNamingActivity must be called first, or a back press throws a NullPointerException.
 */
public class EditTextWithBackKeyInFileNamingActivity extends EditText {
    FileNamingActivity fileNamingActivity = null;

    public EditTextWithBackKeyInFileNamingActivity(Context context) {
        super(context);
    }

    public EditTextWithBackKeyInFileNamingActivity(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public EditTextWithBackKeyInFileNamingActivity(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFileNamingActivity(FileNamingActivity fileNamingActivity) {
        this.fileNamingActivity = fileNamingActivity;

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Focus is cleared before the message is queued, so the field is already unfocused by
            // the time the handler runs.
            clearFocus();
            final Message msg = fileNamingActivity.handler.obtainMessage();
            msg.what = 512;
            fileNamingActivity.handler.sendMessageDelayed(msg, 1);

            // Returning false leaves the back key to the input method, so the keyboard still
            // closes as usual; only the release is acted on here, and the press goes to the
            // superclass.
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
