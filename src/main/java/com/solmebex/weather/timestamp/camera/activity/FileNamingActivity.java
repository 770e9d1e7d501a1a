/*
 * Lets the user build the file-name pattern for saved photos from seven segments, choose their
 * order, and see a live preview that ends in "[map].jpg". onCreate loads the location values and
 * wires the warning and reorder buttons. onResume loads the saved pattern, adds one panel per
 * order slot to contentLayout and builds the preview; onPause saves the pattern and detaches the
 * panels. Each checkbox change, editor Done/Enter or 512 message reaches updatePreview, which
 * copies the controls back into the fields and rebuilds the text through buildFilenamePreview and
 * buildItemText. The fields are the shared state that loading, saving, preview and the reorder
 * dialog all read and write.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.customcontrol.EditTextWithBackKeyInFileNamingActivity;
import com.solmebex.weather.timestamp.camera.filter.FileNameCharFilter;
import com.solmebex.weather.timestamp.camera.filter.NumberRangeFilter;
import com.solmebex.weather.timestamp.camera.util.GeoUtil;
import com.solmebex.weather.timestamp.camera.util.PreferenceUtils;
import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * The seven segment tags are "custom1", "custom2", "custom3", "cumulative", "datetime", "address"
 * and "latlng". The same strings serve as order-slot values, stored preference values, panel
 * selectors and list-row ids. addItemView ignores a tag that matches none of them, and
 * buildItemText returns "" for it.
 */
public class FileNamingActivity extends Activity {

    /**
     * Device API level, read once when the activity object is constructed.
     */
    final public int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Each panel is inflated on its first addItemView call and kept here for the life of the
     * activity. Removing panels from contentLayout on pause and adding them back on resume reuses
     * the same controls, listeners and checked states. A null entry means that panel has not been
     * created yet.
     */
    View custom1View = null,  custom2View = null, custom3View = null, cumulativeView = null, datetimeView = null,
            addressView = null, latlngView = null;

    /**
     * previewText shows the built prefix followed by "[map].jpg". contentLayout is the container
     * that receives the panels in slot order.
     */
    TextView previewText;
    Button cumulativeButton, warningButton, changeOrderButton;
    LinearLayout contentLayout;

    /**
     * Each *Content view is the collapsible part of a panel. Its checkbox listener shows it when
     * checked and sets it GONE otherwise, so the hidden options keep their values.
     */
    View custom1Content, custom2Content, custom3Content, cumulativeContent, datetimeContent, addressContent, latlngContent;
    CheckBox custom1CheckBox;
    EditTextWithBackKeyInFileNamingActivity custom1EditText;
    CheckBox custom2CheckBox;
    EditTextWithBackKeyInFileNamingActivity custom2EditText;
    CheckBox custom3CheckBox;
    EditTextWithBackKeyInFileNamingActivity custom3EditText;

    CheckBox cumulativeCheckBox;
    EditTextWithBackKeyInFileNamingActivity cumulativeEditText;

    /**
     * Date/time panel controls. addItemView disables the master, year-month-day and hour-minute
     * boxes, so the user can change only the week and 24-hour options.
     */
    CheckBox datetimeCheckBox;
    CheckBox datetimeYmdCheckBox;
    CheckBox datetimeWeekCheckBox;
    CheckBox datetimeHourMinuteCheckBox;
    CheckBox datetime24CheckBox;

    /**
     * Address panel controls. The line1 box is disabled in addItemView, so its state comes only
     * from the stored preference.
     */
    CheckBox addressCheckBox;
    CheckBox addressLine4CheckBox;
    CheckBox addressLine3CheckBox;
    CheckBox addressLine2CheckBox;
    CheckBox addressLine1CheckBox;

    /**
     * Coordinate panel controls: the master box and the two output formats that buildItemText can
     * write one after the other.
     */
    CheckBox latlngCheckBox;
    CheckBox latlngDecimalCheckBox;
    CheckBox latlngDmsCheckBox;

    //Map preference ---[

    public double poiLatitude = 0.0, poiLongitude = 0.0;
    /**
     * Used by the address and coordinate segments when epAutoPoi is true. loadPoiPrefs fills them.
     */
    public String poiLine1 = "", poiLine2 = "", poiLine3 = "", poiLine4 = "";

    /**
     * Reads the POI coordinates and four address lines from their own preference file. Missing
     * keys give the coordinates 40.726767 and -74.077549 and empty lines, which buildItemText
     * later prints as "line1" to "line4". Only onCreate calls it, so later changes to that file
     * reach this screen only when the activity is created again.
     */
    public void loadPoiPrefs() {
        SharedPreferences yPrefs = getSharedPreferences("JK.Fantasy_PoiMap_V1.2.2.ini", MODE_PRIVATE);
        // PreferenceUtils.getDouble is used because SharedPreferences has no getter for doubles.
        poiLatitude = PreferenceUtils.getDouble(yPrefs, "poi_saved_map_latitude", 40.726767);
        poiLongitude = PreferenceUtils.getDouble(yPrefs, "poi_saved_map_longitude", -74.077549);
        poiLine1 = yPrefs.getString("nm_line1", "");
        poiLine2 = yPrefs.getString("nm_line2", "");
        poiLine3 = yPrefs.getString("nm_line3", "");
        poiLine4 = yPrefs.getString("nm_line4", "");
    }
    //--------------------------------------------------]

    //address prefs ---[
    public boolean epAutoPoi = true;
    /**
     * Used instead of the poi* values when epAutoPoi is false.
     */
    public double epLatitude = 0.0;
    public double epLongitude = 0.0;
    public String epLine1 = "-", epLine2 = "-",
            epLine3 = "-", epLine4 = "-";

    /**
     * Reads the epAutoPoi switch and the alternate coordinates and lines. For both the address and
     * coordinate segments, epAutoPoi picks which of the two value sets buildItemText uses; its
     * default of true selects the POI set. Missing lines default to "-", which is not blank, so it
     * is printed as is rather than replaced by a "lineN" placeholder.
     */
    public void loadEpPrefs() {
        SharedPreferences yPrefs = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", MODE_PRIVATE);
        this.epAutoPoi = yPrefs.getBoolean("ep_autoPOI", true);
        this.epLatitude = PreferenceUtils.getDouble(yPrefs, "ep_latitude", 40.726767);
        this.epLongitude = PreferenceUtils.getDouble(yPrefs, "ep_longitude", -74.077549);
        this.epLine1 = yPrefs.getString("ep_line1", "-");
        this.epLine2 = yPrefs.getString("ep_line2", "-");
        this.epLine3 = yPrefs.getString("ep_line3", "-");
        this.epLine4 = yPrefs.getString("ep_line4", "-");
    }
    //--------------------------------------------------]

    //Filename preference------------------------[
    String orderItem0 = "custom1",
            orderItem1 = "cumulative",
            orderItem2 = "datetime",
            orderItem3 = "custom2",
            orderItem4 = "address",
            orderItem5 = "latlng",
            orderItem6 = "custom3";

    /**
     * The seven orderItem slots above each hold one tag, and addAllItemViews, buildFilenamePreview
     * and the reorder dialog all walk them from 0 to 6. Each tag must appear exactly once.
     * readControlsState dereferences every panel's controls, and adding the same cached panel to
     * contentLayout a second time fails because it already has a parent. With nothing saved, these
     * defaults leave only date/time switched on.
     */
    boolean custom1Enabled = false,
            cumulativeEnabled = false,
            datetimeEnabled = true,
            custom2Enabled = false,
            addressEnabled = false,
            latlngEnabled = false,
            custom3Enabled = false;

    /**
     * datetimeYmdEnabled and datetimeHmsEnabled are loaded, saved and read from their checkboxes,
     * but buildItemText writes both the date and the time whatever their values.
     */
    boolean	datetimeYmdEnabled = true,
            datetimeWeekEnabled = false,
            datetimeHmsEnabled = true,
            datetime24Enabled = false,
            addressLine4Enabled = true,
            addressLine3Enabled = true,
            addressLine2Enabled = true,
            addressLine1Enabled = true,
            latlngDecimalEnabled = true,
            latlngDmsEnabled = true;

    /**
     * The counter is kept as text and is parsed only when the preview is built, so an empty or bad
     * value is repaired at that point.
     */
    String	custom1Text = "[DemoStudio]",
            cumulativeText = "1",
            custom2Text = "[Tourism]",
            custom3Text = "[WithSomebody]";

    /**
     * Created in onCreate and set back to null in onDestroy.
     */
    public Handler handler = null;

    /**
     * A Handler built with no Looper binds to the thread that calls initHandler, here the main
     * thread from onCreate, so handleMessage may touch views. A message whose what is 512
     * refreshes the preview; every message is then passed on to super.
     */
    void initHandler() {
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                // 512: delayed preview refresh request
                if (msg.what == 512) {
                    onDelayedRefresh();
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Removes every pending message and callback (a null token matches all of them) before
     * clearing the field, so a queued refresh cannot run updatePreview after destruction. A second
     * call does nothing because of the null check.
     */
    void releaseHandler() {
        if (this.handler !=  null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    /**
     * The reorder dialog currently open. A new one replaces it on each press of the reorder
     * button, and its Change or Cancel button dismisses it.
     */
    Dialog orderDialog = null;

    /**
     * Target of the 512 message. It runs the full updatePreview, including the read-back of every
     * control.
     */
    public void onDelayedRefresh() {
        updatePreview();
    }

    /**
     * Key names and defaults must match saveFilenamePrefs and the field initialisers. onResume
     * calls this before addAllItemViews, because a panel inflated for the first time copies these
     * fields into its controls. Panels that are already cached keep their own control state, and
     * the next readControlsState overwrites these fields from them.
     */
    public void loadFilenamePrefs() {
        SharedPreferences yPrefs = getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", MODE_PRIVATE);
        this.orderItem0 = yPrefs.getString("ffn_order0", "custom1");
        this.orderItem1 = yPrefs.getString("ffn_order1", "cumulative");
        this.orderItem2 = yPrefs.getString("ffn_order2", "datetime");
        this.orderItem3 = yPrefs.getString("ffn_order3", "custom2");
        this.orderItem4 = yPrefs.getString("ffn_order4", "address");
        this.orderItem5 = yPrefs.getString("ffn_order5", "latlng");
        this.orderItem6 = yPrefs.getString("ffn_order6", "custom3");
        this.custom1Enabled = yPrefs.getBoolean("ffn_custom1_cb", false);
        this.cumulativeEnabled = yPrefs.getBoolean("ffn_cumulative_cb", false);
        this.datetimeEnabled = yPrefs.getBoolean("ffn_datetime_cb", true);
        this.custom2Enabled = yPrefs.getBoolean("ffn_custom2_cb", false);
        this.addressEnabled = yPrefs.getBoolean("ffn_address_cb", false);
        this.latlngEnabled = yPrefs.getBoolean("ffn_latlng_cb", false);
        this.custom3Enabled = yPrefs.getBoolean("ffn_custom3_cb", false);
        this.datetimeYmdEnabled = yPrefs.getBoolean("ffn_datetime_ymd_cb", true);
        this.datetimeWeekEnabled = yPrefs.getBoolean("ffn_datetime_week_cb", false);
        this.datetimeHmsEnabled = yPrefs.getBoolean("ffn_datetime_hms_cb", true);
        this.datetime24Enabled = yPrefs.getBoolean("ffn_datetime_24_cb", false);
        this.addressLine4Enabled = yPrefs.getBoolean("ffn_address_line4_cb", true);
        this.addressLine3Enabled = yPrefs.getBoolean("ffn_address_line3_cb", true);
        this.addressLine2Enabled = yPrefs.getBoolean("ffn_address_line2_cb", true);
        this.addressLine1Enabled = yPrefs.getBoolean("ffn_address_line1_cb", true);
        this.latlngDecimalEnabled = yPrefs.getBoolean("ffn_latlng_decimal_cb", true);
        this.latlngDmsEnabled = yPrefs.getBoolean("ffn_latlng_dms_cb", true);
        this.custom1Text = yPrefs.getString("ffn_custom1_et", "[DemoStudio]");
        this.cumulativeText = yPrefs.getString("ffn_cumulative_et", "1");
        this.custom2Text = yPrefs.getString("ffn_custom2_et", "[Tourism]");
        this.custom3Text = yPrefs.getString("ffn_custom3_et", "[WithSomebody]");
    }

    /**
     * Writes every pattern field under the keys that loadFilenamePrefs reads. It stores the fields
     * as they stand and does not read the controls, so the saved values are those set by the last
     * readControlsState or checkbox listener.
     */
    public void saveFilenamePrefs() {

        SharedPreferences yPrefs = getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", MODE_PRIVATE);
        SharedPreferences.Editor yPrefsEditor = yPrefs.edit();
        yPrefsEditor.putString("ffn_order0", this.orderItem0);
        yPrefsEditor.putString("ffn_order1", this.orderItem1);
        yPrefsEditor.putString("ffn_order2", this.orderItem2);
        yPrefsEditor.putString("ffn_order3", this.orderItem3);
        yPrefsEditor.putString("ffn_order4", this.orderItem4);
        yPrefsEditor.putString("ffn_order5", this.orderItem5);
        yPrefsEditor.putString("ffn_order6", this.orderItem6);
        yPrefsEditor.putBoolean("ffn_custom1_cb", this.custom1Enabled);
        yPrefsEditor.putBoolean("ffn_cumulative_cb", this.cumulativeEnabled);
        yPrefsEditor.putBoolean("ffn_datetime_cb", this.datetimeEnabled);
        yPrefsEditor.putBoolean("ffn_custom2_cb", this.custom2Enabled);
        yPrefsEditor.putBoolean("ffn_address_cb", this.addressEnabled);
        yPrefsEditor.putBoolean("ffn_latlng_cb", this.latlngEnabled);
        yPrefsEditor.putBoolean("ffn_custom3_cb", this.custom3Enabled);
        yPrefsEditor.putBoolean("ffn_datetime_ymd_cb", this.datetimeYmdEnabled);
        yPrefsEditor.putBoolean("ffn_datetime_week_cb", this.datetimeWeekEnabled);
        yPrefsEditor.putBoolean("ffn_datetime_hms_cb", this.datetimeHmsEnabled);
        yPrefsEditor.putBoolean("ffn_datetime_24_cb", this.datetime24Enabled);
        yPrefsEditor.putBoolean("ffn_address_line4_cb", this.addressLine4Enabled);
        yPrefsEditor.putBoolean("ffn_address_line3_cb", this.addressLine3Enabled);
        yPrefsEditor.putBoolean("ffn_address_line2_cb", this.addressLine2Enabled);
        yPrefsEditor.putBoolean("ffn_address_line1_cb", this.addressLine1Enabled);
        yPrefsEditor.putBoolean("ffn_latlng_decimal_cb", this.latlngDecimalEnabled);
        yPrefsEditor.putBoolean("ffn_latlng_dms_cb", this.latlngDmsEnabled);
        yPrefsEditor.putString("ffn_custom1_et", this.custom1Text);
        yPrefsEditor.putString("ffn_cumulative_et", this.cumulativeText);
        yPrefsEditor.putString("ffn_custom2_et", this.custom2Text);
        yPrefsEditor.putString("ffn_custom3_et", this.custom3Text);
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        yPrefsEditor.commit();
    }
    //------------------------------------------------]


    EditorDoneListener editorListener = new EditorDoneListener();

    /**
     * Shared editor handler. On a Search or Done IME action, or a hardware Enter key-down, it
     * clears focus, rebuilds the preview, hides the keyboard and returns true to consume the
     * event. The preview rebuild reads the typed text back through readControlsState. Any other
     * action returns false, so the editor's default handling runs.
     */
    class EditorDoneListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView yTextView, int actionId, KeyEvent keyEvent) {

            boolean retVal = false;
            // IME actions are identified by actionId and may arrive with a null keyEvent. They are
            // checked first, and the else branch null-checks the event before reading it.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                //reset focus!
                yTextView.clearFocus();
                //forcedly update the preview
                updatePreview();
                //hide keyboard!
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(yTextView.getWindowToken(), 0);
                retVal = true;
            } else if (keyEvent != null) {
                // Only ACTION_DOWN is acted on, so one Enter press triggers one refresh and not a
                // second one on key-up.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    //reset focus!
                    yTextView.clearFocus();
                    //forcedly update the preview
                    updatePreview();
                    //hide keyboard!
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(yTextView.getWindowToken(), 0);
                    retVal = true;
                }
            }

            // false lets the framework continue with its own handling of the action.
            return retVal;
        }
    }

    /**
     * A second instance of the same class, used for the counter editor; it behaves exactly like
     * editorListener.
     */
    EditorDoneListener numberEditorListener = new EditorDoneListener();

    //View creation  ---[

    void addItemView(String yItemTag) {

        // Every branch follows the same sequence: inflate once, add to contentLayout, look up the
        // controls, push the stored fields into them, then attach the listeners. Listeners go on
        // last so the initial setChecked calls do not fire updatePreview, whose readControlsState
        // would reach panels that are not inflated yet. A tag that matches no branch adds nothing.
        if (yItemTag.equals("custom1")) {
            //if view is not yet created
            if (this.custom1View == null) {
                // Inflating with a null root drops the layout params of the panel's root element,
                // so addView gives the panel the container's default params.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //create
                this.custom1View = inflater.inflate(R.layout.ffn_ll_custom1, null);
                //add into content
                this.contentLayout.addView(this.custom1View);
                //get ui
                this.custom1CheckBox = (CheckBox)this.custom1View.findViewById(R.id.ffn_custom1_cb);
                this.custom1Content = (LinearLayout)this.custom1View.findViewById(R.id.ffn_custom1_ll_content);
                this.custom1EditText = (EditTextWithBackKeyInFileNamingActivity)this.custom1View.findViewById(R.id.ffn_custom1_et);
                // Gives the custom editor a reference to this activity.
                this.custom1EditText.setFileNamingActivity(this);
                //show/hide by status
                if (this.custom1Enabled) {
                    this.custom1CheckBox.setChecked(true);
                    this.custom1Content.setVisibility(View.VISIBLE);
                } else {
                    this.custom1CheckBox.setChecked(false);
                    this.custom1Content.setVisibility(View.GONE);
                }
                //set text by status change
                this.custom1EditText.setText(this.custom1Text);
                //set controls-event-handler
                this.custom1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener sets the flag and the visibility before refreshing.
                        // updatePreview then re-reads the checkbox anyway through
                        // readControlsState.
                        if (isChecked) {
                            custom1Enabled = true;
                            custom1Content.setVisibility(View.VISIBLE);
                        } else {
                            custom1Enabled = false;
                            custom1Content.setVisibility(View.GONE);
                        }
                        //update the preview
                        updatePreview();
                    }
                });
                // Done or Enter in this editor sends its text to the preview through
                // EditorDoneListener.
                this.custom1EditText.setOnEditorActionListener(this.editorListener);
                // The filter is installed after setText, so the saved text is shown unchanged and
                // the filter governs later edits.
                this.custom1EditText.setFilters(new InputFilter[]{new FileNameCharFilter()});
            } else {
                //add into content
                this.contentLayout.addView(this.custom1View);
            }
        } else if (yItemTag.equals("custom2")) {
            // custom2 and custom3 repeat the custom1 sequence, each with its own layout, ids and
            // fields.
            if (this.custom2View == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //create
                this.custom2View = inflater.inflate(R.layout.ffn_ll_custom2, null);
                //add into content
                this.contentLayout.addView(this.custom2View);
                //get ui
                this.custom2CheckBox = (CheckBox)this.custom2View.findViewById(R.id.ffn_custom2_cb);
                this.custom2Content = (LinearLayout)this.custom2View.findViewById(R.id.ffn_custom2_ll_content);
                this.custom2EditText = (EditTextWithBackKeyInFileNamingActivity)this.custom2View.findViewById(R.id.ffn_custom2_et);
                this.custom2EditText.setFileNamingActivity(this);
                //show/hide by status
                if (this.custom2Enabled) {
                    this.custom2CheckBox.setChecked(true);
                    this.custom2Content.setVisibility(View.VISIBLE);
                } else {
                    this.custom2CheckBox.setChecked(false);
                    this.custom2Content.setVisibility(View.GONE);
                }
                //set text by status change
                this.custom2EditText.setText(this.custom2Text);
                //set controls-event-handler
                this.custom2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            custom2Enabled = true;
                            custom2Content.setVisibility(View.VISIBLE);
                        } else {
                            custom2Enabled = false;
                            custom2Content.setVisibility(View.GONE);
                        }
                        //update the preview
                        updatePreview();
                    }
                });
                this.custom2EditText.setOnEditorActionListener(this.editorListener);
                this.custom2EditText.setFilters(new InputFilter[]{new FileNameCharFilter()});
            } else {
                //add into content
                this.contentLayout.addView(this.custom2View);
            }
        } else if (yItemTag.equals("custom3")) {
            if (this.custom3View == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //create
                this.custom3View = inflater.inflate(R.layout.ffn_ll_custom3, null);
                //add into content
                this.contentLayout.addView(this.custom3View);
                //get ui
                this.custom3CheckBox = (CheckBox)this.custom3View.findViewById(R.id.ffn_custom3_cb);
                this.custom3Content = (LinearLayout)this.custom3View.findViewById(R.id.ffn_custom3_ll_content);
                this.custom3EditText = (EditTextWithBackKeyInFileNamingActivity)this.custom3View.findViewById(R.id.ffn_custom3_et);
                this.custom3EditText.setFileNamingActivity(this);
                //show/hide by status
                if (this.custom3Enabled) {
                    this.custom3CheckBox.setChecked(true);
                    this.custom3Content.setVisibility(View.VISIBLE);
                } else {
                    this.custom3CheckBox.setChecked(false);
                    this.custom3Content.setVisibility(View.GONE);
                }
                //set text by status change
                this.custom3EditText.setText(this.custom3Text);
                //set controls-event-handler
                this.custom3CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            custom3Enabled = true;
                            custom3Content.setVisibility(View.VISIBLE);
                        } else {
                            custom3Enabled = false;
                            custom3Content.setVisibility(View.GONE);
                        }
                        //update the preview
                        updatePreview();
                    }
                });
                this.custom3EditText.setOnEditorActionListener(this.editorListener);
                this.custom3EditText.setFilters(new InputFilter[]{new FileNameCharFilter()});
            } else {
                //add into content
                this.contentLayout.addView(this.custom3View);
            }
        } else if (yItemTag.equals("cumulative")) {
            if (this.cumulativeView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //create
                this.cumulativeView = inflater.inflate(R.layout.ffn_ll_cumulative, null);
                //add into content
                this.contentLayout.addView(this.cumulativeView);
                //get ui
                this.cumulativeCheckBox = (CheckBox)this.cumulativeView.findViewById(R.id.ffn_cumulative_cb);
                this.cumulativeContent = (LinearLayout)this.cumulativeView.findViewById(R.id.ffn_cumulative_ll_content);
                this.cumulativeEditText = (EditTextWithBackKeyInFileNamingActivity)this.cumulativeView.findViewById(R.id.ffn_cumulative_et);
                this.cumulativeEditText.setFileNamingActivity(this);
                // The reset button exists only in the counter panel.
                this.cumulativeButton = (Button)this.cumulativeView.findViewById(R.id.ffn_cumulative_btn);
                //show/hide by status
                if (this.cumulativeEnabled) {
                    this.cumulativeCheckBox.setChecked(true);
                    this.cumulativeContent.setVisibility(View.VISIBLE);
                } else {
                    this.cumulativeCheckBox.setChecked(false);
                    this.cumulativeContent.setVisibility(View.GONE);
                }
                //set text by status change
                this.cumulativeEditText.setText(this.cumulativeText);
                //set controls-event-handler
                this.cumulativeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Hiding the counter content does not clear cumulativeText; the value
                        // comes back when the box is checked again.
                        if (isChecked) {
                            cumulativeEnabled = true;
                            cumulativeContent.setVisibility(View.VISIBLE);
                        } else {
                            cumulativeEnabled = false;
                            cumulativeContent.setVisibility(View.GONE);
                        }
                        //update the preview
                        updatePreview();
                    }
                });
                this.cumulativeEditText.setOnEditorActionListener(this.numberEditorListener);
                // The counter editor gets the numeric range filter instead of the file-name
                // character filter.
                this.cumulativeEditText.setFilters(new InputFilter[]{new NumberRangeFilter("1", "99999")});
                //for the button of cumulative
                this.cumulativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The reset writes "1" to both the field and the editor. updatePreview
                        // reads it back, so the counter segment becomes "00001".
                        cumulativeText = "1";
                        cumulativeEditText.setText(cumulativeText);
                        //update the preview
                        updatePreview();
                    }
                });
            } else {
                //add into content
                this.contentLayout.addView(this.cumulativeView);
            }
        } else if (yItemTag.equals("datetime")) {
            // The date/time panel has no listener on its master box; its visible state comes only
            // from the stored datetimeEnabled value.
            if (this.datetimeView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //create
                this.datetimeView = inflater.inflate(R.layout.ffn_ll_datetime, null);
                //add into content
                this.contentLayout.addView(this.datetimeView);
                //get ui
                this.datetimeCheckBox = (CheckBox)this.datetimeView.findViewById(R.id.ffn_datetime_cb);
                this.datetimeContent = (LinearLayout)this.datetimeView.findViewById(R.id.ffn_datetime_ll_content);
                this.datetimeYmdCheckBox = (CheckBox)this.datetimeView.findViewById(R.id.ffn_datetime_year_month_day_cb);
                this.datetimeWeekCheckBox = (CheckBox)this.datetimeView.findViewById(R.id.ffn_datetime_week_cb);
                this.datetimeHourMinuteCheckBox = (CheckBox)this.datetimeView.findViewById(R.id.ffn_datetime_hour_minute_cb);
                this.datetime24CheckBox = (CheckBox)this.datetimeView.findViewById(R.id.ffn_datetime_24_cb);
                //show/hide by status
                if (this.datetimeEnabled) {
                    this.datetimeCheckBox.setChecked(true);
                    this.datetimeContent.setVisibility(View.VISIBLE);
                } else {
                    this.datetimeCheckBox.setChecked(false);
                    this.datetimeContent.setVisibility(View.GONE);
                }

                //set check-boxes
                if (this.datetimeYmdEnabled) {
                    this.datetimeYmdCheckBox.setChecked(true);
                } else {
                    this.datetimeYmdCheckBox.setChecked(false);
                }

                if (this.datetimeWeekEnabled) {
                    this.datetimeWeekCheckBox.setChecked(true);
                } else {
                    this.datetimeWeekCheckBox.setChecked(false);
                }

                if (this.datetimeHmsEnabled) {
                    this.datetimeHourMinuteCheckBox.setChecked(true);
                } else {
                    this.datetimeHourMinuteCheckBox.setChecked(false);
                }

                if (this.datetime24Enabled) {
                    this.datetime24CheckBox.setChecked(true);
                } else {
                    this.datetime24CheckBox.setChecked(false);
                }

                //attach control events
                this.datetimeCheckBox.setEnabled(false);
                // These three boxes are disabled and get no listener, so they stay as loaded. Only
                // the week and 24-hour boxes below react to the user.
                this.datetimeYmdCheckBox.setEnabled(false);
                this.datetimeHourMinuteCheckBox.setEnabled(false);

                // Adds or removes the "(E)" day-name suffix on the date part.
                this.datetimeWeekCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            datetimeWeekEnabled = true;
                        } else {
                            datetimeWeekEnabled = false;
                        }
                        //update the preview
                        updatePreview();
                    }
                });

                // Switches the time part between the "kkmmss" and "hhmmss(aa)" patterns.
                this.datetime24CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            datetime24Enabled = true;
                        } else {
                            datetime24Enabled = false;
                        }
                        //update the preview
                        updatePreview();
                    }
                });
            } else {
                //add into content
                this.contentLayout.addView(this.datetimeView);
            }
        } else if (yItemTag.equals("address")) {
            // The address panel's four line boxes choose which address lines buildItemText writes.
            // The same boxes apply to both the POI and the ep line sets.
            if (this.addressView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //create
                this.addressView = inflater.inflate(R.layout.ffn_ll_address, null);
                //add into content
                this.contentLayout.addView(this.addressView);
                //get ui
                this.addressCheckBox = (CheckBox)this.addressView.findViewById(R.id.ffn_address_cb);
                this.addressContent = (LinearLayout)this.addressView.findViewById(R.id.ffn_address_ll_content);
                this.addressLine4CheckBox = (CheckBox)this.addressView.findViewById(R.id.ffn_address_line4_cb);
                this.addressLine3CheckBox = (CheckBox)this.addressView.findViewById(R.id.ffn_address_line3_cb);
                this.addressLine2CheckBox = (CheckBox)this.addressView.findViewById(R.id.ffn_address_line2_cb);
                this.addressLine1CheckBox = (CheckBox)this.addressView.findViewById(R.id.ffn_address_line1_cb);
                //show/hide by status
                if (this.addressEnabled) {
                    this.addressCheckBox.setChecked(true);
                    this.addressContent.setVisibility(View.VISIBLE);
                } else {
                    this.addressCheckBox.setChecked(false);
                    this.addressContent.setVisibility(View.GONE);
                }
                if (this.addressLine4Enabled) {
                    this.addressLine4CheckBox.setChecked(true);
                } else {
                    this.addressLine4CheckBox.setChecked(false);
                }

                if (this.addressLine3Enabled) {
                    this.addressLine3CheckBox.setChecked(true);
                } else {
                    this.addressLine3CheckBox.setChecked(false);
                }

                if (this.addressLine2Enabled) {
                    this.addressLine2CheckBox.setChecked(true);
                } else {
                    this.addressLine2CheckBox.setChecked(false);
                }

                if (this.addressLine1Enabled) {
                    this.addressLine1CheckBox.setChecked(true);
                } else {
                    this.addressLine1CheckBox.setChecked(false);
                }
                //line1 cannot be toggled
                this.addressLine1CheckBox.setEnabled(false);
                //attach controls change event
                this.addressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking the master box empties the address segment, so
                        // buildFilenamePreview drops it together with its "___" separator.
                        if (isChecked) {
                            addressEnabled = true;
                            addressContent.setVisibility(View.VISIBLE);
                        } else {
                            addressEnabled = false;
                            addressContent.setVisibility(View.GONE);
                        }
                        //update the preview
                        updatePreview();
                    }
                });
                this.addressLine4CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            addressLine4Enabled = true;
                        } else {
                            addressLine4Enabled = false;
                        }
                        //update the preview
                        updatePreview();
                    }
                });

                this.addressLine3CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            addressLine3Enabled = true;
                        } else {
                            addressLine3Enabled = false;
                        }
                        //update the preview
                        updatePreview();
                    }
                });

                this.addressLine2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            addressLine2Enabled = true;
                        } else {
                            addressLine2Enabled = false;
                        }
                        //update the preview
                        updatePreview();
                    }
                });
            } else {
                //add into content
                this.contentLayout.addView(this.addressView);
            }
        } else if (yItemTag.equals("latlng")) {
            // The coordinate panel works like the address panel: a master box plus two independent
            // format boxes.
            if (this.latlngView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                //create
                this.latlngView = inflater.inflate(R.layout.ffn_ll_latlng, null);
                //add into content
                this.contentLayout.addView(this.latlngView);
                //get ui
                this.latlngCheckBox = (CheckBox)this.latlngView.findViewById(R.id.ffn_latlng_cb);
                this.latlngContent = (LinearLayout)this.latlngView.findViewById(R.id.ffn_latlng_ll_content);
                this.latlngDecimalCheckBox = (CheckBox)this.latlngView.findViewById(R.id.ffn_latlng_decimal_cb);
                this.latlngDmsCheckBox = (CheckBox)this.latlngView.findViewById(R.id.ffn_latlng_dms_cb);
                //show/hide by status
                if (this.latlngEnabled) {
                    this.latlngCheckBox.setChecked(true);
                    this.latlngContent.setVisibility(View.VISIBLE);
                } else {
                    this.latlngCheckBox.setChecked(false);
                    this.latlngContent.setVisibility(View.GONE);
                }
                //set latlng line
                if (this.latlngDecimalEnabled) {
                    this.latlngDecimalCheckBox.setChecked(true);
                } else {
                    this.latlngDecimalCheckBox.setChecked(false);
                }

                if (this.latlngDmsEnabled) {
                    this.latlngDmsCheckBox.setChecked(true);
                } else {
                    this.latlngDmsCheckBox.setChecked(false);
                }
                //set control event
                this.latlngCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    // While the master box is checked the segment still needs at least one format
                    // box checked to produce text.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            latlngEnabled = true;
                            latlngContent.setVisibility(View.VISIBLE);
                        } else {
                            latlngEnabled = false;
                            latlngContent.setVisibility(View.GONE);
                        }
                        //update the preview
                        updatePreview();
                    }
                });

                // Both format boxes can be cleared together. The segment is then empty and
                // buildFilenamePreview skips it even though the master box stays checked.
                this.latlngDecimalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            latlngDecimalEnabled = true;
                        } else {
                            latlngDecimalEnabled = false;
                        }
                        //update the preview
                        updatePreview();
                    }
                });

                this.latlngDmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            latlngDmsEnabled = true;
                        } else {
                            latlngDmsEnabled = false;
                        }
                        //update the preview
                        updatePreview();
                    }
                });
            } else {
                //add into content
                this.contentLayout.addView(this.latlngView);
            }
        }
    }

    /**
     * Adds the panels in slot order 0 to 6, which fixes their order on screen. Each call either
     * inflates a panel or re-adds the cached one.
     */
    void addAllItemViews() {
        addItemView(this.orderItem0);
        addItemView(this.orderItem1);
        addItemView(this.orderItem2);
        addItemView(this.orderItem3);
        addItemView(this.orderItem4);
        addItemView(this.orderItem5);
        addItemView(this.orderItem6);
    }

    /**
     * Detaches every panel while the view fields keep them, so the next addAllItemViews reuses
     * them with their current control state. The panels must be detached before being added again.
     */
    void removeItemViews() {
        this.contentLayout.removeAllViews();
    }
    //----------------------------------------]

    //build the preview text ---[

    String buildItemText(String yItemTag) {

        // A disabled segment or an unknown tag returns "", and buildFilenamePreview then drops the
        // segment completely.
        String retVal = "";

        //fetch string by tag ...
        if (yItemTag.equals("custom1")) {
            if (this.custom1Enabled) {
                retVal = this.custom1Text;
            }
        } else if (yItemTag.equals("custom2")) {
            if (this.custom2Enabled) {
                retVal = this.custom2Text;
            }
        } else if (yItemTag.equals("custom3")) {
            if (this.custom3Enabled) {
                retVal = this.custom3Text;
            }
        } else if (yItemTag.equals("cumulative")) {
            if (this.cumulativeEnabled) {
                try {
                    // The counter is zero-padded to five digits, so 42 becomes "00042".
                    // NumberRangeFilter limits input to 1 to 99999, so a valid value never exceeds
                    // five digits. An empty or non-numeric text makes Integer.valueOf throw
                    // NumberFormatException, caught below.
                    retVal = String.format(Locale.US, "%05d", Integer.valueOf(this.cumulativeText));
                } catch (NullPointerException | IllegalFormatException | NumberFormatException e){
                    // On any parse or format failure the counter is reset to 1 in both the field
                    // and the editor, which repairs the stored text as well as the preview. For
                    // example, an emptied editor yields "00001".
                    retVal = "00001";
                    this.cumulativeText = "1";
                    this.cumulativeEditText.setText(this.cumulativeText);
                }
            }
        } else if (yItemTag.equals("datetime")) {
            if (this.datetimeEnabled) {
                // The date and time parts come from one instant, so they always agree. The preview
                // shows the time at which it was built and does not update on its own.
                long nowMs = System.currentTimeMillis();
                Date now = new Date(nowMs);
                CharSequence cs1, cs2;
                //1st.) date format
                if (this.datetimeWeekEnabled) {
                    // DateFormat.format uses the device's default locale, so the day name inside
                    // the parentheses follows the device language.
                    cs1 = android.text.format.DateFormat.format("yyyyMMdd(E)", now.getTime());
                } else {
                    cs1 = android.text.format.DateFormat.format("yyyyMMdd", now.getTime());
                }

                //2nd.) time format
                if (this.datetime24Enabled) {
                    // This DateFormat reads "kk" as hours 00 to 23, so midnight shows as 00. The
                    // 12-hour branch uses "hh" with an "(aa)" AM/PM marker instead.
                    cs2 = android.text.format.DateFormat.format("kkmmss", now.getTime());
                } else {
                    // "hh" gives hours 01 to 12 and "aa" the AM/PM marker. The parentheses are not
                    // among the characters stripped later, so they stay in the name.
                    cs2 = android.text.format.DateFormat.format("hhmmss(aa)", now.getTime());
                }
                // One underscore joins the two parts, so with the default options the segment has
                // the shape yyyyMMdd_hhmmss(aa).
                retVal = cs1.toString() + "_" + cs2.toString();
                cs1 = null;
                cs2 = null;
                now = null;
            }
        } else if (yItemTag.equals("address")) {
            if (this.addressEnabled) {
                boolean toPrepareSeperator = false;
                // true reads the poi lines and false the ep lines. The two branches are otherwise
                // identical.
                if (this.epAutoPoi) {
                    if (this.addressLine4Enabled) {
                        String partTxt = this.poiLine4;
                        // trim() means a whitespace-only line counts as empty and gets the
                        // placeholder too.
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line4";
                        }
                        retVal = retVal + partTxt;
                        partTxt = null;
                        toPrepareSeperator = true;
                    }

                    if (this.addressLine3Enabled) {
                        String partTxt = this.poiLine3;
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line3";
                        }
                        if (toPrepareSeperator) {
                            retVal += "__";
                        }
                        retVal += partTxt;
                        partTxt = null;
                        toPrepareSeperator = true;
                    }

                    if (this.addressLine2Enabled) {
                        String partTxt = this.poiLine2;
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line2";
                        }
                        if (toPrepareSeperator) {
                            retVal = retVal + "__";
                        }
                        retVal = retVal + partTxt;
                        partTxt = null;
                        toPrepareSeperator = true;
                    }

                    if (this.addressLine1Enabled) {
                        String partTxt = this.poiLine1;
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line1";
                        }
                        if (toPrepareSeperator) {
                            retVal = retVal + "__";
                        }
                        retVal = retVal + partTxt;
                        partTxt = null;
                    }
                } else {
                    if (this.addressLine4Enabled) {
                        String partTxt = this.epLine4;
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line4";
                        }
                        retVal = retVal + partTxt;
                        partTxt = null;
                        toPrepareSeperator = true;
                    }

                    if (this.addressLine3Enabled) {
                        String partTxt = this.epLine3;
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line3";
                        }
                        if (toPrepareSeperator) {
                            retVal = retVal + "__";
                        }
                        retVal = retVal + partTxt;
                        partTxt = null;
                        toPrepareSeperator = true;
                    }
                    if (this.addressLine2Enabled) {
                        String partTxt = this.epLine2;
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line2";
                        }
                        if (toPrepareSeperator) {
                            retVal = retVal + "__";
                        }
                        retVal = retVal + partTxt;
                        partTxt = null;
                        toPrepareSeperator = true;
                    }
                    if (this.addressLine1Enabled) {
                        String partTxt = this.epLine1;
                        if (partTxt.trim().length() == 0) {
                            partTxt = "line1";
                        }
                        if (toPrepareSeperator) {
                            retVal = retVal + "__";
                        }
                        retVal = retVal + partTxt;
                        partTxt = null;
                    }
                }

            }
        } else if (yItemTag.equals("latlng")) {
            if (this.latlngEnabled) {
                double lat, lon;
                // The decimal format writes "<lat>_<lon>" rounded by GeoUtil.roundTo to 6 places.
                // The other format appends GeoUtil's formatted latitude and longitude joined by
                // "_", preceded by "__" only if the decimal part was written. A minus sign
                // survives, because "-" is not among the characters removed later.
                boolean toPrepareSeperator = false;

                // As with the address, epAutoPoi chooses between the poi and the ep coordinates.
                if (this.epAutoPoi) {
                    lat = this.poiLatitude;
                    lon = this.poiLongitude;

                    if (this.latlngDecimalEnabled) {
                        retVal = retVal + String.valueOf(GeoUtil.roundTo(lat, 6));
                        retVal = retVal + "_" + String.valueOf(GeoUtil.roundTo(lon, 6));
                        toPrepareSeperator = true;
                    }

                    if (this.latlngDmsEnabled) {
                        String p1 = GeoUtil.formatLatitude(Double.valueOf(lat));
                        String p2 = GeoUtil.formatLongitude(lon);
                        if (toPrepareSeperator) {
                            retVal = retVal + "__";
                        }
                        retVal =  retVal + p1 + "_" + p2;
                    }
                } else {
                    lat = this.epLatitude;
                    lon = this.epLongitude;

                    if (this.latlngDecimalEnabled) {
                        retVal = retVal + String.valueOf(GeoUtil.roundTo(lat, 6));
                        retVal = retVal + "_" + String.valueOf(GeoUtil.roundTo(lon, 6));
                        toPrepareSeperator = true;
                    }

                    if (this.latlngDmsEnabled) {
                        String p1 = GeoUtil.formatLatitude(Double.valueOf(lat));
                        String p2 = GeoUtil.formatLongitude(lon);
                        if (toPrepareSeperator) {
                            retVal = retVal + "__";
                        }
                        retVal = retVal + p1 + "_" + p2;
                    }
                }
            }
        }

        return retVal;

    }

    /**
     * Appends each non-blank segment in slot order followed by "___", so a non-empty result always
     * ends in three underscores and the caller adds "[map].jpg" straight after. The blank test
     * trims, but the segment is appended untrimmed. Example: custom1 "[DemoStudio]", counter "42"
     * and date/time enabled in the default order give
     * "[DemoStudio]___00042___yyyyMMdd_hhmmss(aa)___". With every segment disabled the result is
     * "", and the preview is just "[map].jpg".
     */
    String buildFilenamePreview() {

        String prefix = "";
        //NO.1 item...
        String itemText = buildItemText(this.orderItem0);
        if (itemText.trim().length() > 0) {
            prefix += itemText;
            prefix += "___";
        }

        //NO.2 item...
        itemText = buildItemText(this.orderItem1);
        if (itemText.trim().length() > 0) {
            prefix += itemText;
            prefix += "___";
        }

        //NO.3 item...
        itemText = buildItemText(this.orderItem2);
        if (itemText.trim().length() > 0) {
            prefix += itemText;
            prefix += "___";
        }

        //NO.4 item...
        itemText = buildItemText(this.orderItem3);
        if (itemText.trim().length() > 0) {
            prefix += itemText;
            prefix += "___";
        }

        //NO.5 item...
        itemText = buildItemText(this.orderItem4);
        if (itemText.trim().length() > 0) {
            prefix += itemText;
            prefix += "___";
        }

        //NO.6 item...
        itemText = buildItemText(this.orderItem5);
        if (itemText.trim().length() > 0) {
            prefix += itemText;
            prefix += "___";
        }

        //NO.7 item...
        itemText = buildItemText(this.orderItem6);
        if (itemText.trim().length() > 0) {
            prefix += itemText;
            prefix += "___";
        }

        // Deletes the nine characters \ / : * ? " < > | from the whole prefix, including user
        // text, address lines and coordinate text. These are the same characters the warning
        // dialog lists. They are deleted, not replaced, so "a:b" becomes "ab"; brackets,
        // parentheses, dots, hyphens and spaces are kept.
        prefix = prefix.replace("\\", "");
        prefix = prefix.replace("/", "");
        prefix = prefix.replace(":", "");
        prefix = prefix.replace("*", "");
        prefix = prefix.replace("?", "");
        prefix = prefix.replace("\"", "");
        prefix = prefix.replace("<", "");
        prefix = prefix.replace(">", "");
        prefix = prefix.replace("|", "");
        return prefix;
    }

    //update preview
    void readControlsState () {
        // Copies every control back into its field: 17 checkboxes and 4 editors. All seven panels
        // must be inflated first, which holds once addAllItemViews has run with each tag present
        // in the slots.
        this.custom1Enabled = this.custom1CheckBox.isChecked();
        this.custom2Enabled = this.custom2CheckBox.isChecked();
        this.custom3Enabled = this.custom3CheckBox.isChecked();
        this.cumulativeEnabled = this.cumulativeCheckBox.isChecked();
        this.datetimeEnabled = this.datetimeCheckBox.isChecked();
        this.addressEnabled = this.addressCheckBox.isChecked();
        this.latlngEnabled = this.latlngCheckBox.isChecked();
        this.datetimeYmdEnabled = this.datetimeYmdCheckBox.isChecked();
        this.datetimeWeekEnabled = this.datetimeWeekCheckBox.isChecked();
        this.datetimeHmsEnabled = this.datetimeHourMinuteCheckBox.isChecked();
        this.datetime24Enabled = this.datetime24CheckBox.isChecked();
        this.addressLine4Enabled = this.addressLine4CheckBox.isChecked();
        this.addressLine3Enabled = this.addressLine3CheckBox.isChecked();
        this.addressLine2Enabled = this.addressLine2CheckBox.isChecked();
        this.addressLine1Enabled = this.addressLine1CheckBox.isChecked();
        this.latlngDecimalEnabled = this.latlngDecimalCheckBox.isChecked();
        this.latlngDmsEnabled = this.latlngDmsCheckBox.isChecked();
        // Text typed without pressing Done reaches the fields here, on the next refresh triggered
        // by any control.
        this.custom1Text = this.custom1EditText.getText().toString();
        this.custom2Text = this.custom2EditText.getText().toString();
        this.custom3Text = this.custom3EditText.getText().toString();
        this.cumulativeText = this.cumulativeEditText.getText().toString();
    }

    /**
     * Every checkbox listener, editor action and 512 message ends here. onResume and the reorder
     * Change button instead build the text straight from the fields, without readControlsState.
     */
    void updatePreview() {
        //read states from controls...
        readControlsState();

        String prefix = buildFilenamePreview();
        this.previewText.setText(prefix + "[map].jpg");
    }

    /**
     * Making the preview focusable in touch mode lets requestFocus move focus onto it, away from
     * any editor, after the panels are added in onResume.
     */
    void focusPreview() {
        this.previewText.setFocusableInTouchMode(true);
        this.previewText.requestFocus();
    }

    //order arrangement dialog

    ArrayList<Map<String, Object>> orderEntries = new ArrayList<Map<String, Object>>();
    /**
     * orderEntries backs the list adapter. pendingOrderEntries holds the same map objects in the
     * order left by the drops, and Change reads it. The dialog clears and refills both each time
     * it opens, so Cancel leaves the order slots as they were.
     */
    ArrayList<Map<String, Object>> pendingOrderEntries = new ArrayList<Map<String, Object>>();

    /**
     * build the list-item entry by tag
     * @param wItemTag item tag
     */
    void addOrderEntry(String wItemTag) {

        // Builds one list row: "name" holds the localized label shown in the row, and "_id" holds
        // the tag that Change reads back. A tag that matches no branch gives an empty name and id,
        // and an empty id copied into a slot matches no panel or segment.
        String name = "";
        String tag = "";

        if (wItemTag.equals("custom1")) {
            name = getString(R.string.FFA_custom1);
            tag = "custom1";
        } else if (wItemTag.equals("custom2")) {
            name = getString(R.string.FFA_custom2);
            tag = "custom2";
        } else if (wItemTag.equals("custom3")) {
            name = getString(R.string.FFA_custom3);
            tag = "custom3";
        } else if (wItemTag.equals("cumulative")) {
            name = getString(R.string.FFA_cumulative_number);
            tag = "cumulative";
        } else if (wItemTag.equals("datetime")) {
            name = getString(R.string.FFA_datetime);
            tag = "datetime";
        } else if (wItemTag.equals("address")) {
            name = getString(R.string.FFA_address);
            tag = "address";
        } else if (wItemTag.equals("latlng")) {
            name = getString(R.string.FFA_latlng);
            tag = "latlng";
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("_id", tag);
        this.orderEntries.add(map);
        // The same map object goes into both lists. Drops rearrange only the pending list, so the
        // map at each pending index decides the new order.
        this.pendingOrderEntries.add(map);

        map = null;
    }


    // call back events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the handler, layout, location values and button wiring. The pattern prefs and
        // the panels come later in onResume, which follows onCreate.
        super.onCreate(savedInstanceState);

        initHandler();

        setContentView(R.layout.activity_file_naming);

        //load the location
        loadEpPrefs();
        // The location values are loaded only here and are not reloaded on resume.
        loadPoiPrefs();

        //fetch ui first...
        this.previewText = (TextView)findViewById(R.id.tv_filename_preview);
        this.warningButton = (Button)findViewById(R.id.btn_warning_message);
        this.changeOrderButton = (Button)findViewById(R.id.btn_change_order);
        this.contentLayout = (LinearLayout)findViewById(R.id.ll_content);

        //set control listener here ...
        this.warningButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the nine characters that buildFilenamePreview removes, between two
                // localized messages. Clearing the local reference after show does not close the
                // dialog; it stays until the user cancels it.
                Dialog dialog = new Dialog(FileNamingActivity.this);
                dialog.setContentView(R.layout.warning_filename_naming_dialog);

                dialog.setTitle(getString(R.string.FFA_filename_naming_limitation_message_0));
                TextView tv = (TextView)dialog.findViewById(R.id.tv_message);
                String message= "";
                message += getString(R.string.FFA_filename_naming_limitation_message_1);
                message += "\n";
                // The leading spaces indent the character list under the first message.
                message += "      \\ / : * ? \" < > |";
                message += "\n\n";
                message += getString(R.string.FFA_filename_naming_limitation_message_2);
                tv.setText(message);
                dialog.setCancelable(true);
                dialog.show();
                dialog = null;
            }
        });

        this.changeOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //build the view
                FileNamingActivity.this.orderDialog = new Dialog(FileNamingActivity.this);
                // A fresh dialog and list are built on every press, so nothing from an earlier
                // opening carries over.
                FileNamingActivity.this.orderDialog.setContentView(R.layout.ffn_change_order_dialog);
                FileNamingActivity.this.orderDialog.setCancelable(true);
                FileNamingActivity.this.orderDialog.setTitle(getString(R.string.FFA_dlg_title));
                TextView tv = (TextView)FileNamingActivity.this.orderDialog.findViewById(R.id.tv_message);
                tv.setText(getString(R.string.FFA_dlg_message));

                DragNDropListView dndlv = (DragNDropListView)FileNamingActivity.this.orderDialog.findViewById(R.id.lv_change_order);
                //clear the entries first
                FileNamingActivity.this.orderEntries.clear();
                // Both lists are refilled from the current slots, so the dialog starts from the
                // order in effect and not from an earlier unconfirmed drag.
                FileNamingActivity.this.pendingOrderEntries.clear();

                //re-populate the list by order...
                addOrderEntry(FileNamingActivity.this.orderItem0);
                addOrderEntry(FileNamingActivity.this.orderItem1);
                addOrderEntry(FileNamingActivity.this.orderItem2);
                addOrderEntry(FileNamingActivity.this.orderItem3);
                addOrderEntry(FileNamingActivity.this.orderItem4);
                addOrderEntry(FileNamingActivity.this.orderItem5);
                addOrderEntry(FileNamingActivity.this.orderItem6);

                // The adapter shows each entry's "name" in R.id.text of ffn_lv_item and passes
                // R.id.handler as the drag handle id.
                DragNDropSimpleAdapter ddna = new DragNDropSimpleAdapter(FileNamingActivity.this,
                        FileNamingActivity.this.orderEntries,
                        R.layout.ffn_lv_item,
                        new String[] { "name" },  new int[] { R.id.text },  R.id.handler);
                dndlv.setDragNDropAdapter(ddna);

                DragNDropListView.OnItemDragNDropListener listener = new DragNDropListView.OnItemDragNDropListener() {

                    @Override
                    public void onItemDrag(DragNDropListView parent, View view,
                                  int position, long id) {

                    }

                    @Override
                    public void onItemDrop(DragNDropListView parent, View view, int startPosition,
                                  int endPosition, long id) {
                        // Mirrors the drop on the pending list: remove at the start index, then
                        // insert at the end index. Example with the default order: dragging row 0
                        // to row 2 removes custom1, leaving cumulative, datetime, custom2,
                        // address, latlng, custom3. Inserting at 2 then gives cumulative,
                        // datetime, custom1, custom2, address, latlng, custom3. Each drop removes
                        // one entry and adds one, so the list keeps seven.
                        Map<String, Object> map = FileNamingActivity.this.pendingOrderEntries.remove(startPosition);
                        FileNamingActivity.this.pendingOrderEntries.add(endPosition, map);
                    }
                };
                dndlv.setOnItemDragNDropListener(listener);

                Button changeButton = (Button)FileNamingActivity.this.orderDialog.findViewById(R.id.btn_change);
                Button cancelButton = (Button)FileNamingActivity.this.orderDialog.findViewById(R.id.btn_cancel);

                changeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Copies the ids at pending positions 0 to 6 into the slots. The list
                        // holds seven entries here because the dialog filled it with one per slot
                        // and drops keep that count.
                        FileNamingActivity.this.orderItem0 = (String)FileNamingActivity.this.pendingOrderEntries.get(0).get("_id");
                        FileNamingActivity.this.orderItem1 = (String)FileNamingActivity.this.pendingOrderEntries.get(1).get("_id");
                        FileNamingActivity.this.orderItem2 = (String)FileNamingActivity.this.pendingOrderEntries.get(2).get("_id");
                        FileNamingActivity.this.orderItem3 = (String)FileNamingActivity.this.pendingOrderEntries.get(3).get("_id");
                        FileNamingActivity.this.orderItem4 = (String)FileNamingActivity.this.pendingOrderEntries.get(4).get("_id");
                        FileNamingActivity.this.orderItem5 = (String)FileNamingActivity.this.pendingOrderEntries.get(5).get("_id");
                        FileNamingActivity.this.orderItem6 = (String)FileNamingActivity.this.pendingOrderEntries.get(6).get("_id");
                        //when the change button is pressed, then ...

                        //persistent the order-change modification ...
                        saveFilenamePrefs();

                        //re-arrange the existing panels ...
                        removeItemViews();
                        // Panels are cleared and added again in the new slot order. Cached panels
                        // keep their control state, so only their position changes.
                        addAllItemViews();

                        //update preview the text again ...
                        String prefix = buildFilenamePreview();
                        // This preview is built from the fields without readControlsState, so it
                        // reflects the values from the last refresh.
                        FileNamingActivity.this.previewText.setText(prefix + "[map].jpg");

                        FileNamingActivity.this.orderDialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel only dismisses the dialog; the slots and saved prefs are
                        // unchanged.
                        FileNamingActivity.this.orderDialog.dismiss();
                    }
                });

                // The dialog is cancelable, so Back closes it with the same effect as Cancel.
                FileNamingActivity.this.orderDialog.show();
            }
        });

        // afterCreate runs as the final step, after every listener is set.
        afterCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Loads the saved pattern before adding the panels, so a panel inflated for the first time
        // copies it into its controls. Focus then moves to the preview, and the text is built from
        // the fields.
        super.onResume();
        //populate the states
        loadFilenamePrefs();
        //add views(attach with event listeners)
        addAllItemViews();
        //focus the preview textview
        focusPreview();
        //preview refresh
        String prefix = buildFilenamePreview();
        // The same "[map].jpg" suffix as updatePreview, so both paths show identical text for
        // identical fields.
        this.previewText.setText(prefix + "[map].jpg");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        // Saves the fields and then detaches the panels. The panels stay cached in their view
        // fields, and detaching them lets onResume add them again without the "already has a
        // parent" failure.
        super.onPause();
        //persistent the preference
        saveFilenamePrefs();
        //clear/remove view content
        removeItemViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are cleared before super.onDestroy, so no queued 512 refresh reaches a
        // destroyed activity.
        releaseHandler();
        super.onDestroy();
    }

    /**
     * Called as the final step of onCreate; its body is empty.
     */
    private void afterCreate() {}
}
