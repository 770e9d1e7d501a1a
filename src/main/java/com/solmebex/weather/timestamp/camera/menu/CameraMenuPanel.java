/*
 * Builds a floating settings panel over the camera preview that lists each camera option beside
 * its current value, and removes it again. show() builds a vertical layout with a title and a
 * ListView, sizes it with createLayoutParams from the activity's thumbnail size and screen
 * metrics, adds it to the activity's main layout and attaches MenuItemAdapter. The adapter makes
 * one row per entry of the controller's options list, and bindMenuItem fills each row from the
 * live Camera.Parameters or from the saved camera settings. A value is drawn white when it equals
 * that option's default and in the option's color otherwise. Tapping a row stores the selection,
 * reopens paramMenu for that option id and redraws the rows. bindActivity must run before any
 * other method, since they all read activity.
 */
package com.solmebex.weather.timestamp.camera.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;

public class CameraMenuPanel {
	/**
	 * Null until bindActivity runs; every method reaches the camera, settings and layouts through
	 * it.
	 */
	MainActivity activity;
	Context context;

	public MenuItemAdapter adapter;

	public LinearLayout view = null;
	/**
	 * Row position of the last tap; getView uses it to pick which row to highlight.
	 */
	public int selectedIndex = 0;
	/**
	 * Label text of the last tapped row, read from the row's holder in the click listener.
	 */
	public String selectedText = "";

	/**
	 * Default size until createLayoutParams first runs and replaces both values with the computed
	 * size.
	 */
	public int viewWidth = 320;
	public int viewHeight = 240;

	/**
	 * Both fields end up pointing at the same MainActivity, which bindMenuItem uses for getString.
	 */
	public void bindActivity(MainActivity main) {
		activity = main;
		context = main;
	}

	/**
	 * The panel keeps half a thumbnail of margin on the left and right, and 1.5 thumbnails of
	 * space above and below. For example, with thumbnailSize 160 on a 1080x1920 display the margin
	 * is 80 and the container height is 240. That gives a width of 1080 - 160 = 920 and a height
	 * of 1920 - 480 = 1440. The height multiplies before dividing, so 101 * 6 / 4 gives 151.
	 */
	public FrameLayout.LayoutParams createLayoutParams() {
		int margin = activity.thumbnailSize / 2;
		int portraitContainerHeight = activity.thumbnailSize * 6 / 4;

		int m_width = activity.displayMetrics.widthPixels - margin * 2;
		int m_height = activity.displayMetrics.heightPixels
				- portraitContainerHeight * 2;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(m_width, m_height);
		params.gravity = Gravity.CENTER;

		// This getter also overwrites viewWidth and viewHeight as a side effect, so every
		// call changes those fields.
		viewWidth = m_width;
		viewHeight = m_height;
		return params;
	}

	/**
	 * The typeface is reset to normal first because ids 15 and 16 switch the label to bold, and a
	 * recycled row would otherwise keep it. Parameters are read once for every id, even ids that
	 * only use saved settings, so cameraController.camera must already be open. An id with no
	 * branch here, such as 10 or 12, sets neither text.
	 */
	private void bindMenuItem(CameraOption co, TextView label_tv, TextView value_tv) {
		label_tv.setTypeface(null, Typeface.NORMAL);

		Camera.Parameters parameters = activity.cameraController.camera.getParameters();
		int id = co.id;

		if (id == 0) {
			label_tv.setText(context.getString(R.string.L1_Menu_CameraFace));

			// Only 0 (back) and 1 (front) have a label. Any other value leaves the text empty and
			// draws it in the option color.
			int index = Integer.valueOf(activity.settings.cameraSettings.cameraFace);
			String item = "";
			if (index == 0) {
				item = context.getString(R.string.CameraFace_Back);
			} else if (index == 1) {
				item = context.getString(R.string.CameraFace_Front);
			}
			value_tv.setText(item);

			if (index == 0) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 1) {
			label_tv.setText(context.getString(R.string.L1_Menu_Flash));

			// Camera.Parameters returns null for an unsupported setting. The value then stays as
			// the empty white text that getView set before this call.
			String currentFlashMode = parameters.getFlashMode();
			if (currentFlashMode != null) {
				String modeLabel = MenuLabels.flashModeLabel(activity, currentFlashMode);
				value_tv.setText(modeLabel);

				if (currentFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 2) {
			label_tv.setText(context.getString(R.string.L1_Menu_Scene));

			String currentSceneMode = parameters.getSceneMode();
			if (currentSceneMode != null) {
				String modeLabel = MenuLabels.sceneModeLabel(activity, currentSceneMode);
				value_tv.setText(modeLabel);

				if (currentSceneMode.equalsIgnoreCase(Camera.Parameters.SCENE_MODE_AUTO))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 3) {
			label_tv.setText(context.getString(R.string.L1_Menu_Exposure));

			// EV is the compensation index times the step. For example, index 2 with a step of 0.5
			// gives 1.0.
			int expCurrent = parameters.getExposureCompensation();
			float expStep = parameters.getExposureCompensationStep();
			float mEv = (float) expCurrent * expStep;

			String currentExposure = activity.formatSignedFloat(mEv);
			if (currentExposure != null) {
				value_tv.setText(currentExposure);

				// The white check compares the formatted text, so it depends on formatSignedFloat
				// producing exactly "0.0" for zero.
				if (currentExposure.equalsIgnoreCase("0.0"))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 4) {
			label_tv.setText(context.getString(R.string.L1_Menu_WhiteBalance));

			String currentWhiteBalance = parameters.getWhiteBalance();
			if (currentWhiteBalance != null) {
				String modeLabel = MenuLabels.whiteBalanceLabel(activity, currentWhiteBalance);
				value_tv.setText(modeLabel);

				if (currentWhiteBalance.equalsIgnoreCase(Camera.Parameters.WHITE_BALANCE_AUTO))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 5) {
			label_tv.setText(context.getString(R.string.L1_Menu_ISO));

			String currentIso = activity.cameraController.getIso(parameters);
			// When getIso gives nothing, the placeholder depends on the selected
			// camera face. Face 1 uses frontCameraIso, and face 0 or any unknown value uses
			// backCameraIso.
			if (currentIso == null) {
				int camera_face = Integer.valueOf(activity.settings.cameraSettings.cameraFace);
				if (camera_face == 0) {
					currentIso = activity.cameraController.backCameraIso;
				} else if (camera_face == 1) {
					currentIso = activity.cameraController.frontCameraIso;
				} else {
					currentIso = activity.cameraController.backCameraIso;
				}
			}

			// The value can still be null here if the chosen fallback field is null. The value
			// text then stays empty.
			if (currentIso != null) {
				value_tv.setText(currentIso);

				if (currentIso.equalsIgnoreCase("auto"))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 6) {
			label_tv.setText(context.getString(R.string.L1_Menu_ColorEffect));

			String currentColorEffect = parameters.getColorEffect();
			if (currentColorEffect != null) {
				String modeLabel = MenuLabels.colorEffectLabel(activity, currentColorEffect);
				value_tv.setText(modeLabel);

				if (currentColorEffect.equalsIgnoreCase(Camera.Parameters.EFFECT_NONE))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 7) {
			label_tv.setText(context.getString(R.string.L1_Menu_FocusMode));

			String currentFM = parameters.getFocusMode();
			if (currentFM != null) {
				String modeLabel = MenuLabels.focusModeLabel(activity, currentFM);
				value_tv.setText(modeLabel);

				if (currentFM.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 8) {
			label_tv.setText(context.getString(R.string.L1_Menu_Antibanding));

			String currentAntibanding = parameters.getAntibanding();
			if (currentAntibanding != null) {
				String modeLabel = MenuLabels.antibandingLabel(activity, currentAntibanding);
				value_tv.setText(modeLabel);

				if (currentAntibanding.equalsIgnoreCase(Camera.Parameters.ANTIBANDING_AUTO))
					value_tv.setTextColor(Color.WHITE);
				else
					value_tv.setTextColor(co.color);
			}
		} else if (id == 9) {
			label_tv.setText(context.getString(R.string.L1_Menu_PictureSize));

			Camera.Size pSize = parameters.getPictureSize();
			if (pSize != null) {
				// The text is built height first, then width. For example, a 4000 by 3000 picture
				// shows as "3000x4000".
				String currentSize = new StringBuilder().append(pSize.height).append("x")
						.append(pSize.width).toString();

				if (currentSize != null) {
					value_tv.setText(currentSize);

					if (currentSize.equalsIgnoreCase("auto"))
						value_tv.setTextColor(Color.WHITE);
					else
						value_tv.setTextColor(co.color);
				}
			}
		} else if (id == 11) {
			label_tv.setText(context.getString(R.string.L1_Menu_PictureQuality));

			// Indexes 0 to 2 map to low, middle and high. Unlike most rows, only low counts as the
			// default.
			int index = Integer.valueOf(activity.settings.cameraSettings.pictureQuality);
			String item = "";
			if (index == 0) {
				item = context.getString(R.string.PictureQuality_Low);
			} else if (index == 1) {
				item = context.getString(R.string.PictureQuality_Middle);
			} else if (index == 2) {
				item = context.getString(R.string.PictureQuality_High);
			}
			value_tv.setText(item);

			if (index == 0) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 13) {
			label_tv.setText(context.getString(R.string.L1_Menu_GpsUse));

			int index = Integer.valueOf(activity.settings.cameraSettings.gpsUse);
			String item = "";
			if (index == 0) {
				item = context.getString(R.string.GpsUse_No);
			} else if (index == 1) {
				item = context.getString(R.string.GpsUse_Fine);
			} else if (index == 2) {
				item = context.getString(R.string.GpsUse_Coarse);
			}
			value_tv.setText(item);

			// For this row the default, drawn in white, is index 1 (fine), not index 0.
			if (index == 1) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 14) {
			label_tv.setText(context.getString(R.string.L1_Menu_GpsPictureSave));

			int index = Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave);
			String item = "";
			if (index == 0) {
				item = context.getString(R.string.GpsPictureSave_Both);
			} else if (index == 1) {
				item = context.getString(R.string.GpsPictureSave_OneGps);
			} else if (index == 2) {
				item = context.getString(R.string.GpsPictureSave_OneOrg);
			}
			value_tv.setText(item);

			if (index == 0) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 16) {

			// The label is bold here, which the reset at the top of bindMenuItem undoes for other
			// rows.
			label_tv.setText(context.getString(R.string.L1_Menu_MapType));
			label_tv.setTypeface(null, Typeface.BOLD);

			int index = Integer.valueOf(activity.settings.cameraSettings.mapType);
			String item = "";
			Resources resource = activity.getResources();
			String[] menuList;
			// Only the element at the current index is read, so index 3 needs the map_type array
			// to hold at least four entries. Indexes outside 0 to 3 show empty text.
			menuList = resource.getStringArray(R.array.map_type);

			if (index == 0) {
				item = menuList[0];
			} else if (index == 1) {
				item = menuList[1];
			} else if (index == 2) {
				item = menuList[2];
			} else if (index == 3) {
				item = menuList[3];
			}

			value_tv.setText(item);

			if (index == 0) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 15) {
			label_tv.setText(context.getString(R.string.L1_Menu_MapResolution));
			label_tv.setTypeface(null, Typeface.BOLD);

			int index = Integer.valueOf(activity.settings.cameraSettings.mapResolution);
			String item = "";
			// The two resolutions are fixed text rather than string resources.
			if (index == 0) {
				item = "1X";
			} else if (index == 1) {
				item = "4X";
			}
			value_tv.setText(item);

			if (index == 0) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}

		} else if (id == 17) {
			label_tv.setText(context.getString(R.string.L1_Menu_MapZoomScale));

			int index = Integer.valueOf(activity.settings.cameraSettings.mapZoomScale);

			value_tv.setText(String.valueOf(index));

			// The zoom scale is shown as its number, and 15 counts as the default.
			if (index == 15) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 18) {
			label_tv.setText(context.getString(R.string.L1_Menu_MapSize));

			int index = Integer.valueOf(activity.settings.cameraSettings.mapSize);
			String item = "";
			if (index == 0) {
				item = context.getString(R.string.MapSize_Small);
			} else if (index == 1) {
				item = context.getString(R.string.MapSize_Middle);
			} else if (index == 2) {
				item = context.getString(R.string.MapSize_Large);
			}
			value_tv.setText(item);

			if (index == 0) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 19) {
			label_tv.setText(context.getString(R.string.L1_Menu_PhotoViewer));

			int index = Integer.valueOf(activity.settings.cameraSettings.photoViewer);
			String item = "";
			// Indexes 0 to 3 choose the viewer label. Any other value shows empty text in the
			// option color.
			if (index == 0) {
				item = context.getString(R.string.PhotoViewer_Internal);
			} else if (index == 1) {
				item = context.getString(R.string.PhotoViewer_ExternalViewer);
			} else if (index == 2) {
				item = context.getString(R.string.PhotoViewer_ExternalEditor);
			} else if (index == 3) {
				item = context.getString(R.string.PhotoViewer_ALL);
			}
			value_tv.setText(item);

			if (index == 0) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 20) {
			label_tv.setText(context.getString(R.string.L1_Menu_SoundEnable));

			int index = Integer.valueOf(activity.settings.cameraSettings.soundEnable);
			String item = "";
			if (index == 0) {
				item = context.getString(R.string.SoundEnable_Disable);
			} else if (index == 1) {
				item = context.getString(R.string.SoundEnable_Enable);
			}
			value_tv.setText(item);

			// For both this row and the warning dialog row below, index 1 (enabled) is the value
			// drawn in white.
			if (index == 1) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		} else if (id == 21) {
			label_tv.setText(context.getString(R.string.L1_Menu_WarningDialogEnable));

			int index = Integer.valueOf(activity.settings.cameraSettings.warningDialogEnable);
			String item = "";
			if (index == 0) {
				item = context.getString(R.string.WarningDialogEnable_Disable);
			} else if (index == 1) {
				item = context.getString(R.string.WarningDialogEnable_Enable);
			}
			value_tv.setText(item);

			if (index == 1) {
				value_tv.setTextColor(Color.WHITE);
			} else {
				value_tv.setTextColor(co.color);
			}
		}
	}

	/**
	 * Each call makes a new layout and a new adapter. Calling it twice without hide adds a second
	 * panel, and the view field then refers only to the newest one.
	 */
	public void show() {
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		{
			// create layout params for the container
			view.setLayoutParams(createLayoutParams());
			// The panel's border drawable and size are fixed before any child is added.
			view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l1_menu));
		}

		// 1. Title
		LinearLayout title = new LinearLayout(activity);
		title.setOrientation(LinearLayout.VERTICAL);
		{
			title.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			title.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l1_title));
		}

		TextView tvTitle = new TextView(activity);
		{
			tvTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			tvTitle.setPadding(10, 5, 10, 5);
			tvTitle.setTextColor(Color.YELLOW);
			tvTitle.setText(context.getString(R.string.L1_Title_Brackets));
		}

		// 2. Content - ListView
		ListView listview = new ListView(activity);
		{
			listview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			listview.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.border_l1_listview));
		}

		title.addView(tvTitle);
		view.addView(title);
		view.addView(listview);

		// Panels are rotated to the current orientation before this panel is attached to
		// mainLayout.
		activity.viewRotator.rotatePanels(activity.currentOrientation);
		activity.mainLayout.addView(view);

		// [ListView setup (I)]
		listview.setDivider(new ColorDrawable(0xc0888888));
		// A one-pixel divider separates the option rows.
		listview.setDividerHeight(1);

		// [ListView setup (II)]
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The holder comes from the tag that getView sets on every row it returns.
				ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
				selectedText = viewHolder.label.getText().toString();
				selectedIndex = position;
				// The parameter menu is dismissed before showOption, so it is reopened for the new
				// option instead of stacking. The list position indexes the options list directly
				// because getCount is that list's size.
				activity.paramMenu.dismiss();
				activity.paramMenu.showOption(activity.cameraController.options.get(position).id);
				// Redraws the rows so the highlight follows the new selectedIndex. getView applies
				// the highlight only while paramMenu.view is non-null.
				adapter.notifyDataSetChanged();
			}
		});
		// The activity is passed as both the context and the parent activity. The inflater comes
		// from that context.
		adapter = new MenuItemAdapter(activity, activity);
		listview.setAdapter(adapter);
	}

	@SuppressLint("NewApi")
	public void hide() {
		if (view != null) {
			activity.mainLayout.removeView(view);
			view = null;
		}

		// View.setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable for the same drawable.
		if (activity.sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			activity.settingsButtonLayout.setBackground(activity.getResources().getDrawable(R.drawable.selector_btn_camera_settings_disabled));
		} else {
			activity.settingsButtonLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.selector_btn_camera_settings_disabled));
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ItemViewHolder {
		LinearLayout layout;
		ImageView colorView;
		TextView label;
		TextView value;
	}

	/**
	 * Its own context and activity fields hide the outer ones. Option data is therefore read
	 * explicitly through CameraMenuPanel.this.activity, which is the MainActivity.
	 */
	public class MenuItemAdapter extends BaseAdapter {
		private Context context;
		private Activity activity;

		private LayoutInflater inflater;

		public MenuItemAdapter(Context ctx, Activity parent) {
			context = ctx;
			activity = parent;
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return CameraMenuPanel.this.activity.cameraController.options.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is just the boxed position. Callers go to the options list by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ItemViewHolder viewHolder;

			if (view == null) {
				// The row is inflated with no parent, so its root is not attached to the ListView
				// here.
				view = inflater.inflate(R.layout.l1_general_listview_item, null);
				viewHolder = new ItemViewHolder();
				viewHolder.layout = (LinearLayout) view.findViewById(R.id.layout_item);
				viewHolder.colorView = (ImageView) view.findViewById(R.id.iv_color);
				viewHolder.label = (TextView) view.findViewById(R.id.tv_0);
				viewHolder.value = (TextView) view.findViewById(R.id.tv_1);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) view.getTag();
			}

			// highlight the selected row only while the detail panel is open
			if (CameraMenuPanel.this.activity.paramMenu.view != null) {
				if (selectedIndex == position) {
					// The selected row gets a lighter grey than the other rows.
					viewHolder.layout.setBackgroundColor(0xf0666666);
				} else {
					viewHolder.layout.setBackgroundColor(0xf0333333);
				}
			} else {
				viewHolder.layout.setBackgroundColor(0xf0333333);
			}

			// The value text is cleared and both texts are reset to white before binding. A
			// recycled row may still carry another option's value and color, and some branches
			// set neither when a parameter is null.
			viewHolder.label.setTextColor(Color.WHITE);
			viewHolder.value.setTextColor(Color.WHITE);
			viewHolder.value.setText("");
			bindMenuItem(CameraMenuPanel.this.activity.cameraController.options.get(position), viewHolder.label, viewHolder.value);

			// The color strip is set from the same option's color after binding. This lets it
			// match the non-default value color.
			viewHolder.colorView.setBackgroundColor(CameraMenuPanel.this.activity.cameraController.options.get(position).color);

			return view;
		}
	}

}
