/*
 * Screen for the signature stamp: onCreate fills a checkbox and a text field from a private
 * preferences file, and onPause writes both back, so leaving by OK or by back saves alike.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gps.maps.weather.location.camera.R;

/**
 * Edits the signature text and whether it is stamped; saved on leaving, read back by
 * PreferenceStore.loadSignatureStamp when the camera screen resumes.
 */
public class SignatureStampActivity extends Activity {
	CheckBox stampCheck;
	EditText signatureEdit;

	/**
	 * Both reads and the write go through this one file name; changing it loses the saved values.
	 */
	SharedPreferences prefs() {
		return getSharedPreferences("JK.Fantasy" + "_ForSignatureStamp" + ".ini", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature_stamp);
		stampCheck = (CheckBox) findViewById(R.id.cb_signature_stamp);
		signatureEdit = (EditText) findViewById(R.id.et_signature_text);
		stampCheck.setChecked(prefs().getBoolean("signature_stamp", false));
		signatureEdit.setText(prefs().getString("signature_text", ""));
		findViewById(R.id.btn_signature_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// commit writes synchronously, so the values are stored before this pause returns.
		prefs().edit().putBoolean("signature_stamp", stampCheck.isChecked())
				.putString("signature_text", signatureEdit.getText().toString()).commit();
	}
}
