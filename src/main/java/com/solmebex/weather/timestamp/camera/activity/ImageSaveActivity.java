/*
 * Confirmation screen for a captured photo: onCreate first records a retake answer, then shows a
 * downsampled, upright preview, and each of the two buttons overwrites the answer before
 * finishing.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.gps.maps.weather.location.camera.R;

import java.io.IOException;

/**
 * Capture-intent confirmation: shows the picture at extra "photo_path" and answers RESULT_OK with
 * boolean "bPhotoSaved" (true = keep, false = retake; back counts as retake).
 */
public class ImageSaveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_save);
		// Set before any button is pressed, so finishing by back already carries bPhotoSaved
		// false.
		answer(false);
		String path = getIntent().getStringExtra("photo_path");
		if (path != null) {
			((ImageView) findViewById(R.id.iv_save_photo)).setImageBitmap(loadPreview(path));
		}
		findViewById(R.id.btn_save_keep).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(true);
				finish();
			}
		});
		findViewById(R.id.btn_save_retake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(false);
				finish();
			}
		});
	}

	/**
	 * Each call replaces the pending result; the last one before finish is what the caller
	 * receives.
	 */
	void answer(boolean saved) {
		Intent result = new Intent();
		result.putExtra("bPhotoSaved", saved);
		setResult(RESULT_OK, result);
	}

	// decoded at most about 1280 px on the long side, turned upright by its EXIF orientation
	static Bitmap loadPreview(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size; inSampleSize then doubles until the long side
		// divided by it is at most 1280, e.g. 4000x3000 goes 1, 2, 4 and decodes at 1000x750.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			// Only the three plain rotations are handled; unreadable EXIF or any other
			// orientation, mirrored ones included, leaves the bitmap as decoded.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
