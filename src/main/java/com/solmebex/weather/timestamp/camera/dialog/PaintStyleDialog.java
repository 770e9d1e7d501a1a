/*
 * show builds the dialog anew from the current PreferenceStore values and edits working copies:
 * parts holds one flag per part of every layout, colors the five colours, layout the chosen
 * layout. The three part checkboxes are shared by all layouts, so keepParts saves their ticks into
 * parts before the layout changes and showParts relabels and refills them after. Only OK writes
 * the copies back, saves them and redraws the overlay; Cancel just dismisses.
 */
package com.solmebex.weather.timestamp.camera.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.cache.PreferenceStore;

/**
 * Edits the paint-style values (stamp layout, its parts, colours, transparency, date/time) and
 * saves them; the preview and the next picture follow.
 */
public class PaintStyleDialog {
	// parts of each layout, in the order of PreferenceStore's pstlCbx<layout><part>
	static final int MAP = R.string.pstl_part_map, ADDRESS = R.string.pstl_part_address, LATLNG = R.string.pstl_part_latlng,
			BOTH = R.string.pstl_part_address_latlng, WEATHER = R.string.pstl_part_weather;
	/**
	 * Row i lists the label resources of layout i's parts; rows have one to three entries to fit
	 * the three checkboxes, and parts must have the same shape.
	 */
	static final int[][] PARTS = {
			{MAP, ADDRESS, WEATHER}, {MAP, LATLNG, WEATHER}, {MAP, BOTH, WEATHER},
			{MAP, ADDRESS}, {MAP, LATLNG}, {MAP, BOTH},
			{ADDRESS}, {LATLNG}, {ADDRESS, LATLNG}};
	/**
	 * The colour buttons step through this list in order and wrap from the last back to the first.
	 */
	static final int[] PALETTE = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

	MainActivity activity;
	Dialog dialog;
	/**
	 * Indexed [layout][part] like PARTS, e.g. parts[8][1] stands for pstlCbx81.
	 */
	boolean[][] parts;
	int[] colors;
	int layout;
	CheckBox[] partBoxes;

	public void init(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public void show() {
		final PreferenceStore s = activity.settings;
		parts = new boolean[][]{{s.pstlCbx00, s.pstlCbx01, s.pstlCbx02}, {s.pstlCbx10, s.pstlCbx11, s.pstlCbx12},
				{s.pstlCbx20, s.pstlCbx21, s.pstlCbx22}, {s.pstlCbx30, s.pstlCbx31}, {s.pstlCbx40, s.pstlCbx41},
				{s.pstlCbx50, s.pstlCbx51}, {s.pstlCbx60}, {s.pstlCbx70}, {s.pstlCbx80, s.pstlCbx81}};
		colors = new int[]{s.pstlColorBg, s.pstlColorAddr, s.pstlColorLatlng, s.pstlColorWeather, s.pstlColorDatetime};
		// Clamped to the nine layouts, so a stored 12 shows index 8 and -1 shows index 0.
		layout = Math.max(0, Math.min(PARTS.length - 1, s.paintFuncIndex));

		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_paint_style);
		partBoxes = new CheckBox[]{(CheckBox) dialog.findViewById(R.id.cb_pstl_part0),
				(CheckBox) dialog.findViewById(R.id.cb_pstl_part1), (CheckBox) dialog.findViewById(R.id.cb_pstl_part2)};
		final CheckBox dateBox = (CheckBox) dialog.findViewById(R.id.cb_pstl_datetime);
		final CheckBox weekBox = (CheckBox) dialog.findViewById(R.id.cb_pstl_week);
		final CheckBox hourBox = (CheckBox) dialog.findViewById(R.id.cb_pstl_hour24);
		final SeekBar bgBar = (SeekBar) dialog.findViewById(R.id.sb_pstl_tp_bg);
		final SeekBar fgBar = (SeekBar) dialog.findViewById(R.id.sb_pstl_tp_fg);
		dateBox.setChecked(s.addDatetime);
		weekBox.setChecked(s.pstlWeek);
		hourBox.setChecked(s.pstlHour24);
		bgBar.setProgress(s.paintTpBg);
		fgBar.setProgress(s.paintTpFg);

		int[] colorIds = {R.id.btn_pstl_color_bg, R.id.btn_pstl_color_addr, R.id.btn_pstl_color_latlng,
				R.id.btn_pstl_color_weather, R.id.btn_pstl_color_datetime};
		for (int i = 0; i < colorIds.length; i++) {
			final int index = i;
			final Button button = (Button) dialog.findViewById(colorIds[i]);
			button.setBackgroundColor(colors[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A colour not in the palette leaves next at 0, so the first click turns it
					// white; blue (index 7) goes to magenta, and magenta wraps to white.
					int next = 0; // the palette colour after the current one
					for (int k = 0; k < PALETTE.length; k++) {
						if (PALETTE[k] == colors[index]) {
							next = (k + 1) % PALETTE.length;
						}
					}
					colors[index] = PALETTE[next];
					button.setBackgroundColor(colors[index]);
				}
			});
		}

		String[] names = new String[PARTS.length];
		for (int i = 0; i < names.length; i++) {
			// Names are numbered from 1 through the pstl_layout format, so spinner position 0
			// reads as layout 1.
			names[i] = activity.getString(R.string.pstl_layout, i + 1);
		}
		Spinner spinner = (Spinner) dialog.findViewById(R.id.sp_pstl_layout);
		spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names));
		spinner.setSelection(layout);
		// Filled before the listener is attached; if the spinner then reports the initial
		// position, keepParts stores the same ticks back unchanged.
		showParts();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The old layout's ticks must be saved before layout changes, or showParts would
				// overwrite them when it refills the boxes.
				keepParts();
				layout = position;
				showParts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		dialog.findViewById(R.id.btn_pstl_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Catches ticks made on the visible layout since the last switch.
				keepParts();
				boolean[][] p = parts;
				s.pstlCbx00 = p[0][0]; s.pstlCbx01 = p[0][1]; s.pstlCbx02 = p[0][2];
				s.pstlCbx10 = p[1][0]; s.pstlCbx11 = p[1][1]; s.pstlCbx12 = p[1][2];
				s.pstlCbx20 = p[2][0]; s.pstlCbx21 = p[2][1]; s.pstlCbx22 = p[2][2];
				s.pstlCbx30 = p[3][0]; s.pstlCbx31 = p[3][1];
				s.pstlCbx40 = p[4][0]; s.pstlCbx41 = p[4][1];
				s.pstlCbx50 = p[5][0]; s.pstlCbx51 = p[5][1];
				s.pstlCbx60 = p[6][0]; s.pstlCbx70 = p[7][0];
				s.pstlCbx80 = p[8][0]; s.pstlCbx81 = p[8][1];
				s.pstlColorBg = colors[0];
				s.pstlColorAddr = colors[1];
				s.pstlColorLatlng = colors[2];
				s.pstlColorWeather = colors[3];
				s.pstlColorDatetime = colors[4];
				s.paintFuncIndex = layout;
				s.addDatetime = dateBox.isChecked();
				s.pstlWeek = weekBox.isChecked();
				s.pstlHour24 = hourBox.isChecked();
				s.paintTpBg = bgBar.getProgress();
				s.paintTpFg = fgBar.getProgress();
				// Saved first, then the overlay view, if present, is invalidated so the preview
				// redraws with the new values.
				s.saveAppPrefs();
				if (activity.focusOverlay.overlayView != null) {
					activity.focusOverlay.overlayView.invalidate();
				}
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_pstl_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store stays untouched because every edit was made on the working copies.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	void keepParts() {
		// Only as many boxes as the layout has parts are read; hidden boxes are ignored.
		for (int i = 0; i < parts[layout].length; i++) {
			parts[layout][i] = partBoxes[i].isChecked();
		}
	}

	void showParts() {
		for (int i = 0; i < partBoxes.length; i++) {
			boolean used = i < PARTS[layout].length;
			// Unused boxes are hidden with GONE so they take no space; used ones get the part's
			// label resource and its saved tick.
			partBoxes[i].setVisibility(used ? View.VISIBLE : View.GONE);
			if (used) {
				partBoxes[i].setText(PARTS[layout][i]);
				partBoxes[i].setChecked(parts[layout][i]);
			}
		}
	}
}
