package com.solmebex.weather.timestamp.camera.customcontrol;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solmebex.weather.timestamp.camera.activity.EditPoiActivity;

/**
 * EditText that tells its EditPoiActivity when the user presses back while the soft keyboard is
 * up. setEditPoiActivity must be called first, or a back press throws a NullPointerException.
 */
public class EditTextWithBackKey extends EditText {
    EditPoiActivity editPoiActivity = null;

    public EditTextWithBackKey(Context context) {
        super(context);
    }

    public EditTextWithBackKey(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public EditTextWithBackKey(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEditPoiActivity(EditPoiActivity editPoiActivity) {
        this.editPoiActivity = editPoiActivity;

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release triggers the message, so one back press posts it once and not for
        // both down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            final Message msg = editPoiActivity.uiHandler.obtainMessage();
            msg.what = 512;
            editPoiActivity.uiHandler.sendMessageDelayed(msg, 1);

            // Returning false lets the IME still handle back and hide the keyboard.
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
