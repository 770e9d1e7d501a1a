/*
 * Shows the second-level settings panel for one camera or overlay option: a titled list of choices
 * whose rows, row count and checked row come from the controller's lists, the live
 * Camera.Parameters or the stored settings strings. attach() supplies the MainActivity first;
 * showOption() builds the panel, marks the current choice through findCurrentIndex and adds it to
 * the main layout; dismiss() removes it. A tap records the row, passes the option id and row to
 * applySetting, which writes the camera parameter and/or the settings string, and then redraws
 * this list and the parent menu. Option ids are fixed integers handled by the same set of branches
 * in getItemCount, bindItemText, findCurrentIndex and applySetting, so a new option needs a branch
 * in each.
 */
package com.solmebex.weather.timestamp.camera.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;

public class ParamMenu {

	// dependencies
	MainActivity activity;
	/**
	 * After attach() this is the same object as activity; it is used only to load the toast
	 * message strings in applySetting.
	 */
	Context context;

	// state
	public OptionAdapter adapter;
	public LinearLayout view = null;
	/**
	 * Row of this panel that shows the checked radio icon; it is separate from
	 * cameraMenuPanel.selectedIndex, which picks the option whose choices are listed.
	 */
	public int selectedIndex = 0;
	public int viewWidth = 320;
	public int viewHeight = 240;

	/**
	 * Must run before any other method, since every path reads activity (and applySetting reads
	 * context), and both are null until then.
	 */
	public void attach(MainActivity activity) {
		this.activity = activity;
		this.context = activity;
	}

	// create the layout parameters for the panel.
	public FrameLayout.LayoutParams createLayoutParams() {

		// Margins are one thumbnail wide at the sides and three thumbnails high at top and bottom.
		// For example, thumbnailSize 100 on a 1080x1920 display gives offsetX 100 and offsetY 300,
		// so the panel is 880x1320.
		int offsetX = activity.thumbnailSize;
		int offsetY = activity.thumbnailSize * 3;
		int width = activity.displayMetrics.widthPixels - offsetX * 2;
		int height = activity.displayMetrics.heightPixels - offsetY * 2;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		// Centering with the size reduced by twice each offset leaves equal margins on opposite
		// sides.
		lp.gravity = Gravity.CENTER;
		// The computed panel size is also kept in viewWidth/viewHeight, overwriting the
		// 320x240 defaults.
		this.viewWidth = width;
		this.viewHeight = height;

		return lp;
	}

	/**
	 * Item Holder
	 */
	private class ItemHolder {
		LinearLayout layout;
		TextView label;
		ImageView icon;
	}

	/**
	 * Sets the row text for one choice, picking the source list by option id; ids with no branch
	 * leave the label unchanged, but getItemCount returns 0 for those ids, so no rows are built
	 * for them.
	 */
	private void bindItemText(int optionIndex, int itemIndex, TextView label) {

		String v = null;
		Camera.Size s = null;

		if (optionIndex == 0) {
			v = activity.cameraController.faceLabels.get(itemIndex);
			label.setText(v); // no need to translate.
		} else if (optionIndex == 1) {
			v = activity.cameraController.flashModes.get(itemIndex);
			// Raw camera strings for flash, scene, white balance, effect, focus and antibanding go
			// through MenuLabels for display, while face, exposure and ISO entries are shown as
			// stored.
			v = MenuLabels.flashModeLabel(activity, v);
			label.setText(v);
		} else if (optionIndex == 2) {
			v = activity.cameraController.sceneModes.get(itemIndex);
			v = MenuLabels.sceneModeLabel(activity, v);
			label.setText(v);
		} else if (optionIndex == 3) {
			label.setText(activity.cameraController.exposureValues.get(itemIndex)); // no need
																		// to
																		// translate.
		} else if (optionIndex == 4) {
			v = activity.cameraController.whiteBalances.get(itemIndex);
			v = MenuLabels.whiteBalanceLabel(activity, v);
			label.setText(v);
		} else if (optionIndex == 5) {
			label.setText(activity.cameraController.isoValues.get(itemIndex)); // no
																		// need
																		// to
																		// translate
		} else if (optionIndex == 6) {
			v = activity.cameraController.colorEffects.get(itemIndex);
			v = MenuLabels.colorEffectLabel(activity, v);
			label.setText(v);
		} else if (optionIndex == 7) {
			v = activity.cameraController.focusModes.get(itemIndex);
			v = MenuLabels.focusModeLabel(activity, v);
			label.setText(v);
		} else if (optionIndex == 8) {
			v = activity.cameraController.antibandings.get(itemIndex);
			v = MenuLabels.antibandingLabel(activity, v);
			label.setText(v);
		} else if (optionIndex == 9) {
			// A 4000x3000 size therefore shows as "3000x4000"; findCurrentIndex still matches on
			// the unswapped width and height.
			s = activity.cameraController.pictureSizes.get(itemIndex); // swap
																// x/y
			label.setText(String.valueOf(s.height) + "x"
					+ String.valueOf(s.width));
		} else if (optionIndex == 11) {
			// Options 11 and 13 to 21 are app settings, not camera parameters, and show the
			// controller's prepared label lists directly.
			label.setText(activity.cameraController.qualityLabels.get(itemIndex));
		} else if (optionIndex == 13) {
			label.setText(activity.cameraController.gpsUseLabels.get(itemIndex));
		} else if (optionIndex == 14) {
			label.setText(activity.cameraController.gpsSaveLabels.get(itemIndex));
		} else if (optionIndex == 16) {
			label.setText(activity.cameraController.fileOptionLabels.get(itemIndex));
		} else if (optionIndex == 15) {
			label.setText(activity.cameraController.zoomLabels.get(itemIndex));
		} else if (optionIndex == 17) {
			label.setText(activity.cameraController.numberChoices.get(itemIndex));
		} else if (optionIndex == 18) {
			label.setText(activity.cameraController.mapSizeLabels.get(itemIndex));
		} else if (optionIndex == 19) {
			label.setText(activity.cameraController.photoViewerLabels.get(itemIndex));
		} else if (optionIndex == 20) {
			label.setText(activity.cameraController.soundLabels.get(itemIndex));
		} else if (optionIndex == 21) {
			label.setText(activity.cameraController.warningLabels.get(itemIndex));
		}
	}

	/**
	 * Get the number of item for the sub menu.
	 */
	private int getItemCount(int optionIndex) {
		// Returns the size of the same list bindItemText reads for this id, so row positions and
		// labels line up; unknown ids give 0 and an empty list.
		int count = 0;
		if (optionIndex == 0) {
			count = activity.cameraController.faceLabels.size();
		} else if (optionIndex == 1) {
			count = activity.cameraController.flashModes.size();
		} else if (optionIndex == 2) {
			count = activity.cameraController.sceneModes.size();
		} else if (optionIndex == 3) {
			count = activity.cameraController.exposureValues.size();
		} else if (optionIndex == 4) {
			count = activity.cameraController.whiteBalances.size();
		} else if (optionIndex == 5) {
			count = activity.cameraController.isoValues.size();
		} else if (optionIndex == 6) {
			count = activity.cameraController.colorEffects.size();
		} else if (optionIndex == 7) {
			count = activity.cameraController.focusModes.size();
		} else if (optionIndex == 8) {
			count = activity.cameraController.antibandings.size();
		} else if (optionIndex == 9) {
			count = activity.cameraController.pictureSizes.size();
		} else if (optionIndex == 11) {
			count = activity.cameraController.qualityLabels.size();
		} else if (optionIndex == 13) {
			count = activity.cameraController.gpsUseLabels.size();
		} else if (optionIndex == 14) {
			count = activity.cameraController.gpsSaveLabels.size();
		} else if (optionIndex == 16) {
			count = activity.cameraController.fileOptionLabels.size();
		} else if (optionIndex == 15) {
			count = activity.cameraController.zoomLabels.size();
		} else if (optionIndex == 17) {
			count = activity.cameraController.numberChoices.size();
		} else if (optionIndex == 18) {
			count = activity.cameraController.mapSizeLabels.size();
		} else if (optionIndex == 19) {
			count = activity.cameraController.photoViewerLabels.size();
		} else if (optionIndex == 20) {
			count = activity.cameraController.soundLabels.size();
		} else if (optionIndex == 21) {
			count = activity.cameraController.warningLabels.size();
		}
		return count;
	}

	/**
	 * Get the current selected item index of the sub menu.
	 */
	private int findCurrentIndex(int optionIndex) {
		// Finds the row to check when the panel opens. Camera options compare the live parameter
		// value with the controller's list, and app options read the row number stored as a string
		// in the settings.
		Boolean found = false;
		int index = 0;
		Camera.Parameters p = activity.cameraController.camera.getParameters();
		if (optionIndex == 0) {
			// The stored face string is used directly as the row number, so face list rows must
			// follow the stored face indices.
			index = Integer.valueOf(activity.settings.cameraSettings.cameraFace);
			found = true;
		} else if (optionIndex == 1) {
			// The match ignores case, and the first equal entry wins.
			String v = p.getFlashMode();
			for (int i = 0; i < activity.cameraController.flashModes.size(); i++) {
				String t = activity.cameraController.flashModes.get(i);
				if (v.equalsIgnoreCase(t)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 2) {
			String v = p.getSceneMode();
			for (int i = 0; i < activity.cameraController.sceneModes.size(); i++) {
				String t = activity.cameraController.sceneModes.get(i);
				if (v.equalsIgnoreCase(t)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 3) {
			int step = p.getExposureCompensation();
			float stepSize = p.getExposureCompensationStep();
			
			// Compensation is kept in steps, so it is turned into EV for comparison: step 2 with a
			// step size of 0.5 gives 1.0. formatSignedFloat renders that as text, and a row
			// matches only if its exposureValues string is identical, ignoring case.
			float val = (step * stepSize);
			String t = activity.formatSignedFloat(val);
			
			for (int i = 0; i < activity.cameraController.exposureValues.size(); i++) {
				String v = activity.cameraController.exposureValues.get(i);
				if (t.equalsIgnoreCase(v)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 4) {
			String v = p.getWhiteBalance();
			for (int i = 0; i < activity.cameraController.whiteBalances.size(); i++) {
				String t = activity.cameraController.whiteBalances.get(i);
				if (v.equalsIgnoreCase(t)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 5) {
			String v = activity.cameraController.getIso(p);
			int cameraFace = 0;
			// When the parameters give no ISO value, fall back to the last ISO kept for the active
			// camera. Camera index 1 uses frontCameraIso and every other index uses backCameraIso.
			if (v == null) {
				cameraFace = Integer.valueOf(activity.settings.cameraSettings.cameraFace);
				if (cameraFace == 0)
					v = activity.cameraController.backCameraIso;
				else if (cameraFace == 1)
					v = activity.cameraController.frontCameraIso;
				else
					v = activity.cameraController.backCameraIso;
			}
			for (int i = 0; i < activity.cameraController.isoValues.size(); i++) {
				String t = activity.cameraController.isoValues.get(i);
				if (v.equalsIgnoreCase(t)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 6) {
			String v = p.getColorEffect();
			for (int i = 0; i < activity.cameraController.colorEffects.size(); i++) {
				String t = activity.cameraController.colorEffects.get(i);
				if (v.equalsIgnoreCase(t)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 7) {
			String v = p.getFocusMode();
			for (int i = 0; i < activity.cameraController.focusModes.size(); i++) {
				String t = activity.cameraController.focusModes.get(i);
				if (v.equalsIgnoreCase(t)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 8) {
			String v = p.getAntibanding();
			for (int i = 0; i < activity.cameraController.antibandings.size(); i++) {
				String t = activity.cameraController.antibandings.get(i);
				if (v.equalsIgnoreCase(t)) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 9) {
			// Matches on exact width and height; a size missing from pictureSizes falls through to
			// row 0.
			Camera.Size ps = p.getPictureSize();
			for (int i = 0; i < activity.cameraController.pictureSizes.size(); i++) {
				Camera.Size s = activity.cameraController.pictureSizes.get(i);
				if (ps.width == s.width && ps.height == s.height) {
					index = i;
					found = true;
					break;
				}
			}
		} else if (optionIndex == 11) {
			index = Integer.valueOf(activity.settings.cameraSettings.pictureQuality);
			found = true;
		} else if (optionIndex == 13) {
			index = Integer.valueOf(activity.settings.cameraSettings.gpsUse);
			found = true;
		} else if (optionIndex == 14) {
			index = Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave);
			found = true;
		} else if (optionIndex == 16) {
			index = Integer.valueOf(activity.settings.cameraSettings.mapType);
			found = true;
		} else if (optionIndex == 15) {
			index = Integer.valueOf(activity.settings.cameraSettings.mapResolution);
			found = true;
		} else if (optionIndex == 17) {
			// Zoom scales are stored from 11 upward, so row 0 is scale 11; a stored "14" gives row
			// 3, and applySetting adds the 11 back.
			index = Integer.valueOf(activity.settings.cameraSettings.mapZoomScale) - 11;
			found = true;
		} else if (optionIndex == 18) {
			index = Integer.valueOf(activity.settings.cameraSettings.mapSize);
			found = true;
		} else if (optionIndex == 19) {
			index = Integer.valueOf(activity.settings.cameraSettings.photoViewer);
			found = true;
		} else if (optionIndex == 20) {
			index = Integer.valueOf(activity.settings.cameraSettings.soundEnable);
			found = true;
		} else if (optionIndex == 21) {
			index = Integer.valueOf(activity.settings.cameraSettings.warningDialogEnable);
			found = true;
		}
		// No match, or an id with no branch such as 10 or 12, leaves row 0 checked.
		if (!found)
			index = 0;
		return index;
	}

	/**
	 * Apply the setting to the camera parameter.
	 */
	private void applySetting(int optionIndex, int itemIndex) {
		// Applies the choice in row itemIndex for option optionIndex. Camera face needs a camera
		// restart, so it is handled apart from the options that only change the current
		// parameters.
		if (optionIndex == 0) {
			// The camera is stopped before cameraFace changes, so startCamera() opens the camera
			// for the new face.
			activity.cameraController.stopCamera();
			activity.settings.cameraSettings.cameraFace = String.valueOf(itemIndex);
			activity.cameraController.startCamera();
			// A failed restart leaves no usable camera, so the user is told and the activity
			// closes.
			if (activity.cameraController.cameraState == -1
					|| activity.cameraController.camera == null) {
				Toast.makeText(activity, context
						.getString(R.string.CAMERA_NOT_FOUND),
						Toast.LENGTH_LONG).show();
				activity.finish();
			} else {
				activity.focusOverlay.focusRect.setImageDrawable(activity
						.getResources().getDrawable(
								R.drawable.focus_rect_white));
				// The white focus rectangle is shown only for face 0; any other face hides it.
				if (itemIndex == 0)
					activity.focusOverlay.focusRect
							.setVisibility(View.VISIBLE);
				else
					activity.focusOverlay.focusRect
							.setVisibility(View.INVISIBLE);
			}
		} else {
			// Parameters are read once and changed in place. In each camera branch the settings
			// field is written after setParameters, so a RuntimeException shows a toast and leaves
			// the stored setting as it was.
			Camera.Parameters p = activity.cameraController.camera
					.getParameters();

			String v;
			if (optionIndex == 1) {
				try {
					v = activity.cameraController.flashModes
							.get(itemIndex);
					p.setFlashMode(v);
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.flash = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 2) {
				try {
					v = activity.cameraController.sceneModes
							.get(itemIndex);
					p.setSceneMode(v);
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.scene = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 3) {
				try {
					// Rows count up from the minimum compensation step: with a minimum of -6, row
					// 6 applies step 0 and row 8 applies step 2. The stored exposure is this step
					// number, not the EV text shown in the row.
					int step = p.getMinExposureCompensation();
					
					v = String.valueOf(step + itemIndex);
					p.setExposureCompensation(step + itemIndex);
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.exposure = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 4) {
				try {
					v = activity.cameraController.whiteBalances
							.get(itemIndex);
					p.setWhiteBalance(v);
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.whiteBalance = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 5) {
				try {
					v = activity.cameraController.isoValues
							.get(itemIndex);
					// Camera.Parameters has no ISO setter, so the value goes in under the raw
					// "iso" key.
					p.set("iso", v);
					activity.cameraController.camera.setParameters(p);
					// The chosen ISO is also copied to the active camera's fallback (frontCameraIso for
					// camera 1, else backCameraIso) that findCurrentIndex uses when the parameters
					// report no ISO.
					if (Integer.valueOf(activity.settings.cameraSettings.cameraFace) == 1)
						activity.cameraController.frontCameraIso = v;
					else
						activity.cameraController.backCameraIso = v;
					activity.settings.cameraSettings.iso = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 6) {
				try {
					v = activity.cameraController.colorEffects
							.get(itemIndex);
					p.setColorEffect(v);
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.effect = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 7) {
				try {
					v = activity.cameraController.focusModes
							.get(itemIndex);
					p.setFocusMode(v);
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.focus = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 8) {
				try {
					v = activity.cameraController.antibandings
							.get(itemIndex);
					p.setAntibanding(v);
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.antibanding = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 9) {
				// backups
				String bkPtWidth = activity.settings.cameraSettings.pictureWidth;
				String bkPtHeight = activity.settings.cameraSettings.pictureHeight;
				String bkPrevWidth = activity.settings.cameraSettings.previewWidth;
				String bkPrevHeight = activity.settings.cameraSettings.previewHeight;
				// The chosen size's width and height go straight into setPictureSize, while the
				// list row shows them swapped.
				Camera.Size s = activity.cameraController.pictureSizes.get(itemIndex);
				// change static settings to new size
				activity.settings.cameraSettings.pictureWidth = String.valueOf(s.width);
				activity.settings.cameraSettings.pictureHeight = String.valueOf(s.height);
				// set picture size and compute the preview size
				p.setPictureSize(s.width, s.height);
				activity.cameraController.computePreviewSize();
				activity.settings.cameraSettings.previewWidth = String
						.valueOf(activity.cameraController.previewWidth);
				activity.settings.cameraSettings.previewHeight = String
						.valueOf(activity.cameraController.previewHeight);
				// set preview size in params
				p.setPreviewSize(
						activity.cameraController.previewWidth,
						activity.cameraController.previewHeight);
				try {
					// restore the old settings before applying the params
					activity.settings.cameraSettings.pictureWidth = bkPtWidth;
					activity.settings.cameraSettings.pictureHeight = bkPtHeight;
					activity.settings.cameraSettings.previewWidth = bkPrevWidth;
					activity.settings.cameraSettings.previewHeight = bkPrevHeight;
					// setParameters, updatePreviewLayout and focusOverlay.updateLayout share one
					// try block, so a RuntimeException from any of them skips storing the new size
					// and reaches the restore in the catch.
					activity.cameraController.camera.setParameters(p);
					activity.updatePreviewLayout(); // update surface using
											// new preview size/ratio
					activity.focusOverlay.updateLayout(); // update focus view surface
											// size
					// store the new setting
					activity.settings.cameraSettings.pictureWidth = String.valueOf(s.width);
					activity.settings.cameraSettings.pictureHeight = String.valueOf(s.height);
					activity.settings.cameraSettings.previewWidth = String
							.valueOf(activity.cameraController.previewWidth);
					activity.settings.cameraSettings.previewHeight = String
							.valueOf(activity.cameraController.previewHeight);
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
					// restore
					activity.settings.cameraSettings.pictureWidth = bkPtWidth;
					activity.settings.cameraSettings.pictureHeight = bkPtHeight;
					activity.settings.cameraSettings.previewWidth = bkPrevWidth;
					activity.settings.cameraSettings.previewHeight = bkPrevHeight;
				}
			} else if (optionIndex == 11) {
				try {
					v = String.valueOf(itemIndex);
					// Quality rows map to JPEG quality 0 to 80, 1 to 90 and 2 to 100; any other
					// row uses 90. The stored value is the row number.
					if (itemIndex == 0) {
						p.setJpegQuality(80);
					} else if (itemIndex == 1) {
						p.setJpegQuality(90);
					} else if (itemIndex == 2) {
						p.setJpegQuality(100);
					} else {
						p.setJpegQuality(90);
					}
					activity.cameraController.camera.setParameters(p);
					activity.settings.cameraSettings.pictureQuality = v;
				} catch (RuntimeException e) {
					Toast.makeText(activity, context
							.getString(R.string.CAMERA_SET_PARAMETER_FAIL),
							Toast.LENGTH_SHORT).show();
				}
			} else if (optionIndex == 13) {
				// clear the cached data
				synchronized (activity.locationManager.results) {
					activity.locationManager.results.location = null;
					activity.locationManager.results.address = null;
					activity.locationManager.results.weather = null;
					activity.locationManager.results.bitmap = null;
				}
				// The overlay is redrawn without the cleared data, and the capture button goes
				// back to its normal image.
				activity.focusOverlay.overlayView.invalidate();
				activity.captureIcon
						.setImageDrawable(activity.getResources()
								.getDrawable(
										R.drawable.btn_capture_inside_normal));
				// updateState is reset under the tracker's lock before the tracker is stopped.
				synchronized (activity.interactionTracker.lock) {
					activity.locationManager.updateState = 0;
				}
				// The tracker is stopped while gpsUse changes under settingsLock, and restarted
				// afterwards with the new value.
				activity.interactionTracker.stop();
				synchronized (activity.locationManager.settingsLock) {
					activity.settings.cameraSettings.gpsUse = String
							.valueOf(itemIndex);
					// Turning GPS use off (row 0) also forces picture save to 2.
					if (itemIndex == 0) {
						activity.settings.cameraSettings.gpsPictureSave = String
								.valueOf(2);
					}
				}
				activity.interactionTracker.start();
			} else if (optionIndex == 14) {
				synchronized (activity.locationManager.settingsLock) {
					// While GPS use is 0 the tapped row is ignored and picture save stays 2;
					// otherwise the row number is stored.
					if (Integer
							.valueOf(activity.settings.cameraSettings.gpsUse) == 0) {
						activity.settings.cameraSettings.gpsPictureSave = String
								.valueOf(2);
					} else {
						activity.settings.cameraSettings.gpsPictureSave = String
								.valueOf(itemIndex);
					}
				}
				// When picture save ends at 2, address, weather and bitmap are cleared, but unlike
				// option 13 the cached location is kept.
				if (Integer
						.valueOf(activity.settings.cameraSettings.gpsPictureSave) == 2) {
					// clear the cached data
					synchronized (activity.locationManager.results) {
						activity.locationManager.results.address = null;
						activity.locationManager.results.weather = null;
						activity.locationManager.results.bitmap = null;
					}
					activity.focusOverlay.overlayView
							.invalidate();
					activity.captureIcon
							.setImageDrawable(activity.getResources()
									.getDrawable(
											R.drawable.btn_capture_inside_normal));
				}
				synchronized (activity.interactionTracker.lock) {
					activity.locationManager.updateState = 0;
				}
				activity.interactionTracker.stop();
				// ignoreTap is true only while start() runs, then cleared.
				activity.interactionTracker.ignoreTap = true;
				activity.interactionTracker.start();
				activity.interactionTracker.ignoreTap = false;
			} else if (optionIndex == 16) {
				// Map type, resolution, zoom scale and size (ids 16, 15, 17, 18) share one
				// sequence: store the row under settingsLock, reset updateState, stop the tracker,
				// reload the map settings, and restart.
				synchronized (activity.locationManager.settingsLock) {
					activity.settings.cameraSettings.mapType = String
							.valueOf(itemIndex);
				}
				synchronized (activity.interactionTracker.lock) {
					activity.locationManager.updateState = 0;
				}
				activity.interactionTracker.stop();
				activity.interactionTracker.ignoreTap = true;
				// Overlay options call settings.resetPoiMap() while the tracker is stopped, so it
				// restarts with the reloaded values.
				activity.settings.resetPoiMap();
				activity.interactionTracker.start();
				activity.interactionTracker.ignoreTap = false;
			} else if (optionIndex == 15) {
				synchronized (activity.locationManager.settingsLock) {
					activity.settings.cameraSettings.mapResolution = String
							.valueOf(itemIndex);
				}
				synchronized (activity.interactionTracker.lock) {
					activity.locationManager.updateState = 0;
				}
				activity.interactionTracker.stop();
				activity.interactionTracker.ignoreTap = true;
				activity.settings.resetPoiMap();
				activity.interactionTracker.start();
				activity.interactionTracker.ignoreTap = false;
			} else if (optionIndex == 17) {
				synchronized (activity.locationManager.settingsLock) {
					// Zoom scales start at 11, so row 0 stores "11" and row 3 stores "14".
					activity.settings.cameraSettings.mapZoomScale = String
							.valueOf(itemIndex + 11);
				}
				synchronized (activity.interactionTracker.lock) {
					activity.locationManager.updateState = 0;
				}
				activity.interactionTracker.stop();
				activity.interactionTracker.ignoreTap = true;
				activity.settings.resetPoiMap();
				activity.interactionTracker.start();
				activity.interactionTracker.ignoreTap = false;
			} else if (optionIndex == 18) {
				synchronized (activity.locationManager.settingsLock) {
					activity.settings.cameraSettings.mapSize = String
							.valueOf(itemIndex);
				}
				synchronized (activity.interactionTracker.lock) {
					activity.locationManager.updateState = 0;
				}
				activity.interactionTracker.stop();
				activity.interactionTracker.ignoreTap = true;
				activity.settings.resetPoiMap();
				activity.interactionTracker.start();
				activity.interactionTracker.ignoreTap = false;
			} else if (optionIndex == 19) {
				// Photo viewer and warning dialog choices (ids 19 and 21) are only stored, with no
				// camera or tracker change.
				activity.settings.cameraSettings.photoViewer = String
						.valueOf(itemIndex);
			} else if (optionIndex == 20) {
				activity.settings.cameraSettings.soundEnable = String
						.valueOf(itemIndex);
				// A stored "1" turns the shutter sound on; any other value makes it silent.
				if (Integer
						.valueOf(activity.settings.cameraSettings.soundEnable) == 1) {
					activity.setShutterSilent(false);
				} else {
					activity.setShutterSilent(true);
				}
			} else if (optionIndex == 21) {
				activity.settings.cameraSettings.warningDialogEnable = String
						.valueOf(itemIndex);
			}
		}
	}

	/**
	 * Builds a fresh panel for the option currently selected in cameraMenuPanel and adds it to
	 * mainLayout. Calling it again without dismiss() adds a second panel and loses the reference
	 * to the first.
	 */
	public void showOption(int optionIndex) {

		// The panel is a vertical LinearLayout holding a title bar and the choice list, sized and
		// centered by createLayoutParams.
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(createLayoutParams());
		view.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.border_l2_menu));

		LinearLayout titlebar = new LinearLayout(activity);
		titlebar.setOrientation(LinearLayout.VERTICAL);
		titlebar.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		titlebar.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.border_l2_title));

		TextView title = new TextView(activity);
		title.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		title.setPadding(10, 5, 10, 5);
		title.setTextColor(Color.YELLOW);
		// The title shows the parent menu's selected text in brackets, for example "[ Flash ]".
		title.setText("[ " + activity.cameraMenuPanel.selectedText + " ]");

		ListView listview = new ListView(activity);
		listview.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		listview.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.border_l2_listview));

		titlebar.addView(title);

		view.addView(titlebar);
		view.addView(listview);

		// Panels are rotated to the current orientation before this one is added to mainLayout.
		activity.viewRotator.rotatePanels(activity.currentOrientation);
		activity.mainLayout.addView(view);

		listview.setDivider(new ColorDrawable(Color.GRAY));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The highlight moves to the tapped row even if applying the setting fails. Both
				// adapters are refreshed so the radio marks here and the summary in cameraMenuPanel
				// redraw.
				selectedIndex = position;
				// The parent menu position is turned into the option id through the controller's
				// options list; here and in the adapter that id, not the position, picks the
				// branch.
				applySetting(
						activity.cameraController.options
								.get(activity.cameraMenuPanel.selectedIndex).id,
						position);
				adapter.notifyDataSetChanged();
				activity.cameraMenuPanel.adapter.notifyDataSetChanged();
			}
		});

		// The checked row is set before the adapter exists, so the first getView calls already
		// mark the current choice.
		selectedIndex = findCurrentIndex(activity.cameraController.options
				.get(activity.cameraMenuPanel.selectedIndex).id);
		adapter = new OptionAdapter(activity, activity);
		listview.setAdapter(adapter);
		// Scrolls the list so the current choice is in view when the panel opens.
		listview.setSelection(selectedIndex);
	}

	public void dismiss() {
		// A second call does nothing, because view is null after the first.
		if (view != null) {
			activity.mainLayout.removeView(view);
			view = null;
		}
	}

	/**
	 * Option list adapter
	 */
	private class OptionAdapter extends BaseAdapter {
		/**
		 * Its activity field is a plain Activity, so the option lookups go through
		 * ParamMenu.this.activity to reach cameraController and cameraMenuPanel.
		 */
		private LayoutInflater inflater;
		private Context context;
		private Activity activity;

		/**
		 * showOption passes the same MainActivity as both arguments.
		 */
		public OptionAdapter(Context context, Activity activity) {
			this.context = context;
			this.activity = activity;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The option is looked up again on each call, so the row count follows
			// cameraMenuPanel.selectedIndex at the time the list asks.
			return getItemCount(ParamMenu.this.activity.cameraController.options
					.get(ParamMenu.this.activity.cameraMenuPanel.selectedIndex).id);
		}

		@Override
		public Object getItem(int position) {
			// Items are just their positions; labels come from bindItemText, not from getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A new row is inflated only when the list has none to reuse; its three child views
			// are cached in an ItemHolder on the row's tag so reused rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.l2_general_listview_item, null);
				holder = new ItemHolder();
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout_item);
				holder.label = (TextView) convertView.findViewById(R.id.tv_0);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_1);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// Text color and radio icon are set again on every bind, because a reused row keeps
			// whatever its last position set.
			holder.label.setTextColor(Color.WHITE);
			bindItemText(
					ParamMenu.this.activity.cameraController.options
							.get(ParamMenu.this.activity.cameraMenuPanel.selectedIndex).id,
					position, holder.label);

			// Only the row equal to selectedIndex gets the checked radio; after a tap,
			// notifyDataSetChanged rebinds rows so the mark moves.
			if (selectedIndex == position) {
				holder.icon.setImageDrawable(ParamMenu.this.activity.getResources()
						.getDrawable(R.drawable.btn_radio_checked));
			} else {
				holder.icon.setImageDrawable(ParamMenu.this.activity.getResources()
						.getDrawable(R.drawable.btn_radio_normal));
			}

			return convertView;
		}
	}

}
