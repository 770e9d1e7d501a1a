/*
 * Lets the user set a point's latitude, longitude and four address lines, saves them to shared
 * preferences and finishes with RESULT_OK. In pin-on-POI mode the manual edit panel and map
 * container are shifted off the visible root. In cross mode the map is centred and the panel
 * shown, and a background GeocodeThread reverse-geocodes the newest point queued in
 * pendingLocations and hands the result to UiUpdater on the UI thread, which fills the coordinate
 * fields and every address line not set for hand editing. Focusing any field starts an edit
 * session that commitInput ends by parsing the coordinates, moving the map and copying the line
 * texts. onCreate loads preferences and blocks behind a progress dialog until the location client
 * reports success or failure; onResume starts the geocoder and applies the saved mode through
 * uiHandler; onPause stops the geocoder; the back key, back button and confirm button each save
 * before finishing.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.gps.maps.weather.location.camera.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.solmebex.weather.timestamp.camera.customcontrol.EditTextWithBackKey;
import com.solmebex.weather.timestamp.camera.util.AddressUtil;
import com.solmebex.weather.timestamp.camera.util.ImageUtils;
import com.solmebex.weather.timestamp.camera.util.PreferenceUtils;
import com.solmebex.weather.timestamp.camera.data.MapController;
import com.solmebex.weather.timestamp.camera.data.GeoPoint;
import com.solmebex.weather.timestamp.camera.data.GeocoderFallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements both Google API client callbacks itself so buildApiClient can register this activity;
 * onConnected and onConnectionFailed both set connected, which the loading task in onCreate waits
 * for.
 */
public class EditPoiActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Sizes measured once by the pre-draw listener in bindViews: the root frame, the
     * contentLayout1 placeholder, and the placeholder's offset from the root's top-left; every
     * step that restores the normal map box reapplies these to contentContainer, and all are 0
     * until that first pass.
     */
    int rootWidth;
    int rootHeight;
    int contentWidth;
    int contentHeight;
    int contentTopMargin;
    int contentLeftMargin;
    /**
     * True from the moment any coordinate or address field gains focus until commitInput runs;
     * onBackPressed checks it so the first back press commits instead of leaving.
     */
    boolean editing = false;

    /**
     * Owns the map; this activity only feeds it positions, type, marker and visibility settings.
     */
    MapController mapController = new MapController();

    FrameLayout rootLayout;
    LinearLayout titleBar;
    Button backButton;
    Button confirmButton;

    LinearLayout poiCrossSelectLayout;
    RadioButton poiRadio;
    RadioButton crossRadio;

    LinearLayout mapLatLongLayout;

    LinearLayout manualEditLayout;

    LinearLayout blackScreenLayout;

    LinearLayout contentLayout1;
    FrameLayout contentContainer;

    final int sdkVersion = Build.VERSION.SDK_INT;

    public Button fullScreenButton;
    /**
     * Mirrors whether contentContainer covers the whole root; toggleFullScreen sets it,
     * onBackPressed clears it, and onFullScreenTouch picks the pressed icon from it.
     */
    Boolean fullScreen = false;

    FrameLayout crossCenterLayout;

    public Spinner mapTypeSpinner;
    /**
     * Spinner position of the chosen map type, passed unchanged to mapController.setMapType as the
     * type value.
     */
    public int mapType = 0;

    /**
     * Loaded from and saved to preferences under ep_mapZoomLevel.
     */
    public float mapZoomLevel = 15.0f;

    /**
     * True for pin-on-POI mode, false for cross mode; UiUpdater only writes geocode results into
     * the fields while this is false, and onResume picks the mode message from it.
     */
    boolean autoPoi = true;
    /**
     * Single edit flag that, while enableEditUpdated is false, supplies the defaults for the four
     * per-line flags in loadPreferences.
     */
    boolean enableEdit = false;
    boolean enableEditUpdated = false;

    /**
     * Per address line: true means the user edits that line by hand and UiUpdater leaves it alone;
     * false means it follows reverse-geocode results.
     */
    boolean edit1Enabled = false;
    boolean edit2Enabled = false;
    boolean edit3Enabled = false;
    boolean edit4Enabled = false;

    TextView latLngAfterText;

    EditTextWithBackKey latitudeEdit;
    EditTextWithBackKey longitudeEdit;
    TextView altitudeText;

    EditTextWithBackKey line1Edit;
    EditTextWithBackKey line2Edit;
    EditTextWithBackKey line3Edit;
    EditTextWithBackKey line4Edit;

    Button enableButton1;
    Button enableButton2;
    Button enableButton3;
    Button enableButton4;

    TextView line1to4InfoText;

    /**
     * Committed coordinates, saved to preferences and shown by setCrossMode; after loading only
     * commitInput, UiUpdater and centerOnLocation change them.
     */
    double latitude = 0;
    double longitude = 0;

    /**
     * Committed address lines; "-" is the unset marker that centerOnLocation checks to choose
     * between stored coordinates and the device position.
     */
    String line1Text = "-";
    String line2Text = "-";
    String line3Text = "-";
    String line4Text = "-";

    /**
     * Coordinate texts snapshotted when any field gains focus, so commitInput can put them back if
     * the typed values do not parse.
     */
    String savedLatitude;
    String savedLongitude;

    /**
     * Guards the pre-draw listener so measurement and placement happen on the first pass only.
     */
    Boolean layoutDone = false;

    /**
     * Created on the UI thread in onCreate, so its messages run there; cleared in onDestroy.
     */
    public Handler uiHandler = null;
    ProgressDialog loadingDialog;

    LocationManager locationManager;
    String bestProvider;

    /**
     * Message codes: 512 commits the current input, 768 switches to cross mode, 769 switches to
     * pin-on-POI mode; any other code only reaches the base handler.
     */
    void initHandler() {
        // Setup UI handler
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 512) {
                    commitInput();
                }

                if (msg.what == 768) {
                    setCrossMode(true);
                }

                if (msg.what == 769) {
                    setCrossMode(false);
                }

                super.handleMessage(msg);
            }
        };
    }

    /**
     * Dropping every queued message keeps a delayed 768 or 769 posted by onResume from touching
     * views after the activity is destroyed.
     */
    void releaseHandler() {
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    /**
     * Order matters here: the title feature must be requested before setContentView, views must be
     * bound before anything uses them, and the geocode thread is only constructed here while
     * onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the map controller its host before any other map call is made.
        mapController.setActivity(this);

        // Android accepts window features only when requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_edit_poi);

        initHandler();
        bindViews();
        // Load preference
        loadPreferences();
        initLocation();

        // Setup geocoder thread
        geocodeThread = new GeocodeThread(this);

        // The client is only built here; onStart performs the connect.
        buildApiClient();

        // Show Loading Progress
        new AsyncTask<Void, Void, Void>() {
            // This runs on background thread
            @Override
            protected Void doInBackground(Void... params) {
                // Wait for connection first
                while (!connected) {
                    // Polls every 200 ms on the background thread until onConnected or
                    // onConnectionFailed sets connected; because failure sets it too, a failed
                    // connection still ends the wait.
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A further 500 ms pause after the connection settles before the dialog closes.
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            // Dismisses the dialog made in onPreExecute; both run on the UI thread, so
            // loadingDialog is already set when this reads it.
            @Override
            protected void onPostExecute(Void result) {
                // This runs on UI thread
                loadingDialog.dismiss();
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                // This runs on UI thread
                loadingDialog = ProgressDialog.show(
                        EditPoiActivity.this,
                        getString(R.string.ProgressDlg_Title_Loading),
                        getString(R.string.ProgressDlg_Message_Loading)
                );
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * Connects on each start; onStop disconnects the client again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        apiClient.connect();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Gives both coordinate fields the same handling: the keyboard action or Enter commits,
     * gaining focus starts an edit session, and each text change is clamped to the valid range.
     */
    void setupLatLngListeners() {
        // Handle enter key
        latitudeEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;
                // Accepts both the soft keyboard's done or search action and a hardware Enter
                // key-down; commitInput runs first, then the keyboard is hidden with this field's
                // window token, and returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            latitudeEdit.getWindowToken(),
                            0
                    );
                    handled = true;
                } else if (event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            latitudeEdit.getWindowToken(),
                            0
                    );
                    handled=true;
                }
                return handled;
            }
        });

        latitudeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus puts contentContainer back into the measured normal box, so
                    // editing always starts from the non-full-screen layout.
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                    contentParams.width = contentWidth;
                    contentParams.height = contentHeight;
                    contentParams.topMargin = contentTopMargin;
                    contentParams.leftMargin = contentLeftMargin;
                    contentContainer.setLayoutParams(contentParams);

                    // Save lat/lng for cancelability
                    savedLatitude = latitudeEdit.getText().toString();
                    // Both coordinates are captured even when only one field is edited, because
                    // commitInput parses and may restore both.
                    savedLongitude = longitudeEdit.getText().toString();

                    editing = true;
                }
            }
        });

        latitudeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    String newStr = s.toString();
                    if (newStr!= null && newStr.length() > 0) {
                        try {
                            // Clamps latitude to the range -90 to 90 once the text parses; typing
                            // "95" is replaced by "90", and that setText fires this watcher again
                            // with "90", which is in range, so it stops. Text that does not parse
                            // yet, such as "-" or ".", is left alone so partial input can be
                            // typed.
                            Double tmp = Double.valueOf(newStr);
                            if (tmp > 90) {
                                latitudeEdit.setText("90");
                            }
                            if (tmp < -90) {
                                latitudeEdit.setText("-90");
                            }
                        } catch (NumberFormatException e) {

                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Handle enter key
        longitudeEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            longitudeEdit.getWindowToken(),
                            0
                    );
                    handled = true;
                } else if (event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            longitudeEdit.getWindowToken(),
                            0
                    );
                    handled=true;
                }
                return handled;
            }
        });

        longitudeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                    contentParams.width = contentWidth;
                    contentParams.height = contentHeight;
                    contentParams.topMargin = contentTopMargin;
                    contentParams.leftMargin = contentLeftMargin;
                    contentContainer.setLayoutParams(contentParams);

                    // Save lat/lng for cancelability
                    savedLatitude = latitudeEdit.getText().toString();
                    savedLongitude = longitudeEdit.getText().toString();

                    editing = true;
                }
            }
        });

        longitudeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    String newStr = s.toString();
                    if (newStr!= null && newStr.length() > 0) {
                        try {
                            Double tmp = Double.valueOf(newStr);
                            // Same clamp as latitude but to -180 to 180; for example "-200"
                            // becomes "-180".
                            if (tmp > 180) {
                                longitudeEdit.setText("180");
                            }
                            if (tmp < -180) {
                                longitudeEdit.setText("-180");
                            }
                        } catch (NumberFormatException e) {

                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * The four address fields get the same Enter handling and focus behaviour as the coordinate
     * fields but no range watcher; commitInput copies their texts into line1Text to line4Text.
     */
    void setupLine1to4Listeners() {
        // Handle enter key
        line1Edit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line1Edit.getWindowToken(),
                            0
                    );
                    handled = true;
                } else if (event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line1Edit.getWindowToken(),
                            0
                    );
                    handled=true;
                }
                return handled;
            }
        });

        line1Edit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                    contentParams.width = contentWidth;
                    contentParams.height = contentHeight;
                    contentParams.topMargin = contentTopMargin;
                    contentParams.leftMargin = contentLeftMargin;
                    contentContainer.setLayoutParams(contentParams);

                    // Save lat/lng for cancelability
                    savedLatitude = latitudeEdit.getText().toString();
                    // Even an address field snapshots the coordinate texts, since every commit
                    // parses the coordinate fields too.
                    savedLongitude = longitudeEdit.getText().toString();

                    editing = true;
                }
            }
        });

        line2Edit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line2Edit.getWindowToken(),
                            0
                    );
                    handled = true;
                } else if (event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line2Edit.getWindowToken(),
                            0
                    );
                    handled=true;
                }
                return handled;
            }
        });

        line2Edit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                    contentParams.width = contentWidth;
                    contentParams.height = contentHeight;
                    contentParams.topMargin = contentTopMargin;
                    contentParams.leftMargin = contentLeftMargin;
                    contentContainer.setLayoutParams(contentParams);

                    // Save lat/lng for cancelability
                    savedLatitude = latitudeEdit.getText().toString();
                    savedLongitude = longitudeEdit.getText().toString();

                    editing = true;
                }
            }
        });

        line3Edit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line3Edit.getWindowToken(),
                            0
                    );
                    handled = true;
                } else if (event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line3Edit.getWindowToken(),
                            0
                    );
                    handled=true;
                }
                return handled;
            }
        });

        line3Edit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                    contentParams.width = contentWidth;
                    contentParams.height = contentHeight;
                    contentParams.topMargin = contentTopMargin;
                    contentParams.leftMargin = contentLeftMargin;
                    contentContainer.setLayoutParams(contentParams);

                    // Save lat/lng for cancelability
                    savedLatitude = latitudeEdit.getText().toString();
                    savedLongitude = longitudeEdit.getText().toString();

                    editing = true;
                }
            }
        });

        line4Edit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line4Edit.getWindowToken(),
                            0
                    );
                    handled = true;
                } else if (event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    commitInput();
                    // Close soft keyboard
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                            );
                    inputManager.hideSoftInputFromWindow(
                            line4Edit.getWindowToken(),
                            0
                    );
                    handled=true;
                }
                return handled;
            }
        });

        line4Edit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                    contentParams.width = contentWidth;
                    contentParams.height = contentHeight;
                    contentParams.topMargin = contentTopMargin;
                    contentParams.leftMargin = contentLeftMargin;
                    contentContainer.setLayoutParams(contentParams);

                    // Save lat/lng for cancelability
                    savedLatitude = latitudeEdit.getText().toString();
                    savedLongitude = longitudeEdit.getText().toString();

                    editing = true;
                }
            }
        });
    }

    /**
     * Runs on each return to the foreground: restarts the geocoder, reattaches the field
     * listeners, reapplies the saved pin mode and per-line edit states, and shows the movable map
     * container.
     */
    @Override
    protected void onResume() {
        super.onResume(); // Always call the superclass method first

        // Start geocoder
        startGeocodeThread();

        // Parks focus on a non-edit text view so no input field starts focused, which would fire
        // its focus listener and set editing.
        latLngAfterText.setFocusableInTouchMode(true);
        latLngAfterText.requestFocus();

        setupLatLngListeners();
        setupLine1to4Listeners();

        // Pin / cross select
        if (autoPoi) {
            // The mode is applied through uiHandler with a 10 ms delay, so setCrossMode runs on a
            // later pass of the message loop rather than inside onResume; autoPoi true sends 769
            // for pin-on-POI, false sends 768 for cross mode.
            Message uiMsg = uiHandler.obtainMessage();
            uiMsg.what = 769;
            uiHandler.sendMessageDelayed(uiMsg, 10);
        } else {
            Message uiMsg = uiHandler.obtainMessage();
            uiMsg.what = 768;
            uiHandler.sendMessageDelayed(uiMsg, 10);
        }

        fullScreenButton.setVisibility(View.VISIBLE);
        // applyEditable only styles the views from the loaded flags without flipping them or
        // touching the info text, so updateInfoText is called separately just after.
        applyEditable(1, edit1Enabled);
        applyEditable(2, edit2Enabled);
        applyEditable(3, edit3Enabled);
        applyEditable(4, edit4Enabled);
        updateInfoText();

        // contentLayout1 only serves as the measured placeholder; the visible map lives in
        // contentContainer, which margins place over it.
        contentLayout1.setVisibility(View.INVISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Interrupts the geocoder before the base pause; its loop ends at the next interruption check,
     * and the next resume creates a fresh thread.
     */
    @Override
    protected void onPause() {
        // Stop geocoder
        stopGeocodeThread();

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a connected client is disconnected.
        if(apiClient.isConnected()){
            apiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseHandler();
    }

    /**
     * Back unwinds one state per press: an open edit is committed first, then full screen is left,
     * and only then are preferences saved and the activity finished with RESULT_OK and an empty
     * intent.
     */
    @Override
    public void onBackPressed() {
        if (editing) {
            commitInput();
        } else {
            if (fullScreen) {
                fullScreen = false;

                FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                contentParams.width = contentWidth;
                contentParams.height = contentHeight;
                contentParams.topMargin = contentTopMargin;
                contentParams.leftMargin = contentLeftMargin;
                contentContainer.setLayoutParams(contentParams);

                fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_full_screen_normal));
            } else {
                savePreferences();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Looks up every view, wires the touch and click handlers and registers the one-time layout
     * measurement; onCreate calls it before anything else reads these fields.
     */
    private void bindViews() {
        // Root layout
        rootLayout = (FrameLayout) findViewById(R.id.layout_root);
        // Title bar
        titleBar = (LinearLayout) findViewById(R.id.ll_title_bar);
        backButton = (Button) findViewById(R.id.btn_title_back);
        confirmButton = (Button) findViewById(R.id.btn_title_confirm);
        // Confirm stays disabled until UiUpdater applies the first geocode result.
        confirmButton.setEnabled(false);

        poiCrossSelectLayout = (LinearLayout) findViewById(R.id.ll_poi_cross_select);
        poiRadio = (RadioButton) findViewById(R.id.rb_select_pin_poi);
        crossRadio = (RadioButton) findViewById(R.id.rb_select_pin_cross);

        mapLatLongLayout = (LinearLayout) findViewById(R.id.ll_map_latlong);

        manualEditLayout = (LinearLayout) findViewById(R.id.ll_manual_edit_content);

        blackScreenLayout = (LinearLayout) findViewById(R.id.ll_black_screen);

        // Content background layout
        contentLayout1 = (LinearLayout) findViewById(R.id.layout_content1);
        // Content layout
        contentContainer = (FrameLayout) findViewById(R.id.content1_container);

        // Map full screen button
        fullScreenButton = (Button) findViewById(R.id.btn_content1_normal_full_screen);
        // Alpha 0xAA is 170 of 255, leaving the button partly see-through over the map.
        fullScreenButton.getBackground().setAlpha(0xAA);

        crossCenterLayout = (FrameLayout) findViewById(R.id.fl_cross_center);

        mapTypeSpinner = (Spinner) findViewById(R.id.content1_sp_map_type);
        mapTypeSpinner.getBackground().setAlpha(0xAA);
        // The selected position is both stored in mapType and passed to the map controller as the
        // map type.
        mapTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mapType = position;
                mapController.setMapType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        latLngAfterText = (TextView) findViewById(R.id.tv_editLatLngAfter);

        latitudeEdit = (EditTextWithBackKey) findViewById(R.id.et_info_Latitude);
        longitudeEdit = (EditTextWithBackKey) findViewById(R.id.et_info_Longitude);
        altitudeText = (TextView) findViewById(R.id.et_info_Altitude);

        line1Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line1);
        line2Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line2);
        line3Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line3);
        line4Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line4);

        enableButton1 = (Button) findViewById(R.id.btn_edit_enable1);
        enableButton2 = (Button) findViewById(R.id.btn_edit_enable2);
        enableButton3 = (Button) findViewById(R.id.btn_edit_enable3);
        enableButton4 = (Button) findViewById(R.id.btn_edit_enable4);

        line1to4InfoText = (TextView) findViewById(R.id.tv_line1to4_info);

        // Set the owning activity for the line edits
        latitudeEdit.setEditPoiActivity(this);
        longitudeEdit.setEditPoiActivity(this);
        line1Edit.setEditPoiActivity(this);
        line2Edit.setEditPoiActivity(this);
        line3Edit.setEditPoiActivity(this);
        line4Edit.setEditPoiActivity(this);

        // On the first draw pass the sizes are read and contentContainer is placed exactly over
        // contentLayout1 with top-left gravity.
        rootLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (!layoutDone) {
                            rootWidth = rootLayout.getWidth();
                            rootHeight = rootLayout.getHeight();
                            contentWidth = contentLayout1.getWidth();
                            contentHeight = contentLayout1.getHeight();

                            int topHeight = titleBar.getHeight() + poiCrossSelectLayout.getHeight();

                            // The top offset adds the title bar and mode selector heights to
                            // mapLatLongLayout's own top margin and top padding; for example
                            // heights 96 and 72 with margin 8 and padding 4 give 180 px. The left
                            // offset uses only the margin and padding.
                            contentTopMargin = topHeight + ((LinearLayout.LayoutParams)mapLatLongLayout.getLayoutParams()).topMargin + mapLatLongLayout.getPaddingTop();
                            contentLeftMargin = ((LinearLayout.LayoutParams)mapLatLongLayout.getLayoutParams()).leftMargin + mapLatLongLayout.getPaddingLeft();

                            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
                            contentParams.width = contentWidth;
                            contentParams.height = contentHeight;
                            contentParams.topMargin = contentTopMargin;
                            contentParams.leftMargin = contentLeftMargin;
                            contentParams.bottomMargin = 0;
                            contentParams.gravity = Gravity.LEFT | Gravity.TOP;
                            contentContainer.setLayoutParams(contentParams);

                            layoutDone = true;
                        }
                        // Returning true lets the frame draw; once layoutDone is set the listener
                        // stays registered but does nothing.
                        return true;
                    }
                }
        );

        // Each touch handler returns false, so the button keeps its normal touch processing after
        // the custom press visuals.
        backButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onBackTouch(v, event);
            }
        });

        confirmButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onConfirmTouch(v, event);
            }
        });

        fullScreenButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onFullScreenTouch(v, event);
            }
        });

        // One listener serves both radio buttons, told apart by view id; it records the mode in
        // autoPoi, which is saved and reapplied on resume, and switches the layout at once.
        OnClickListener pinOnclickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rb_select_pin_poi:
                        // Pin on POI
                        autoPoi = true;
                        setCrossMode(false);
                        break;
                    case R.id.rb_select_pin_cross:
                        // Pin on map
                        autoPoi = false;
                        setCrossMode(true);
                        break;
                    default:
                        break;
                }
            }
        };
        poiRadio.setOnClickListener(pinOnclickListener);
        crossRadio.setOnClickListener(pinOnclickListener);

        // Each enable button toggles its own address line by index 1 to 4.
        enableButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditable(1);
            }
        });
        enableButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditable(2);
            }
        });
        enableButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditable(3);
            }
        });
        enableButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditable(4);
            }
        });
    }

    /**
     * Switches modes through margins rather than visibility. Cross mode checks the cross radio,
     * brings the manual edit panel and map container into view, centres the map and fills every
     * field from the committed values; pin-on-POI mode checks the POI radio and shifts both panels
     * right by rootWidth, past the visible root.
     */
    void setCrossMode(boolean enable) {
        if (enable) {
            poiRadio.setChecked(false);
            crossRadio.setChecked(true);

            FrameLayout.LayoutParams manualEditParams = (FrameLayout.LayoutParams)manualEditLayout.getLayoutParams();
            manualEditParams.leftMargin = 0;
            manualEditLayout.setLayoutParams(manualEditParams);
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
            contentParams.leftMargin = contentLeftMargin;
            contentContainer.setLayoutParams(contentParams);

            // Centring comes before filling the fields because centerOnLocation may replace
            // latitude and longitude with the device position.
            centerOnLocation();

            // Concatenation gives Double's decimal string, for example "40.726767"; setting it
            // also runs the range watcher.
            latitudeEdit.setText(""+latitude);
            longitudeEdit.setText(""+longitude);

            line1Edit.setText(line1Text);
            line2Edit.setText(line2Text);
            line3Edit.setText(line3Text);
            line4Edit.setText(line4Text);
        } else {
            poiRadio.setChecked(true);
            crossRadio.setChecked(false);

            FrameLayout.LayoutParams manualEditParams = (FrameLayout.LayoutParams)manualEditLayout.getLayoutParams();
            // rootWidth comes from the pre-draw measurement.
            manualEditParams.leftMargin = rootWidth;
            manualEditLayout.setLayoutParams(manualEditParams);
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
            contentParams.leftMargin = rootWidth;
            contentContainer.setLayoutParams(contentParams);
        }
    }

    void updateInfoText() {
        // Get enable text
        String enabledText = "";
        int enabledEditCount = 0;
        if (edit1Enabled) {
            enabledText += getString(R.string.map_info_line1) + " ";
            ++enabledEditCount;
        }
        if (edit2Enabled) {
            enabledText += getString(R.string.map_info_line2) + " ";
            ++enabledEditCount;
        }
        if (edit3Enabled) {
            enabledText += getString(R.string.map_info_line3) + " ";
            ++enabledEditCount;
        }
        if (edit4Enabled) {
            enabledText += getString(R.string.map_info_line4) + " ";
            ++enabledEditCount;
        }
        // A group with no lines is left out entirely, so with all four enabled only the first
        // group appears, ending in its newline.
        if (enabledEditCount > 0) {
            enabledText += ": ";
            enabledText += getString(R.string.EnableEdit_StopUpdateAddressWhenMapMove);
            enabledText += "\n";
        }

        // Get disable text
        String disabledText = "";
        int disabledEditCount = 0;
        if (!edit1Enabled) {
            disabledText += getString(R.string.map_info_line1) + " ";
            ++disabledEditCount;
        }
        if (!edit2Enabled) {
            disabledText += getString(R.string.map_info_line2) + " ";
            ++disabledEditCount;
        }
        if (!edit3Enabled) {
            disabledText += getString(R.string.map_info_line3) + " ";
            ++disabledEditCount;
        }
        if (!edit4Enabled) {
            disabledText += getString(R.string.map_info_line4) + " ";
            ++disabledEditCount;
        }
        if (disabledEditCount > 0) {
            disabledText += ": ";
            disabledText += getString(R.string.DisableEdit_StartUpdateAddressWhenMapMove);
        }

        line1to4InfoText.setText(enabledText+disabledText);
    }

    /**
     * Flips one line's flag and restyles it: an editable line is enabled on white and its button
     * shows the disable selector, a locked line is disabled on grey 0xFFAAAAAA and its button
     * shows the enable selector. An index outside 1 to 4 changes nothing but still refreshes the
     * info text.
     */
    void toggleEditable(int index) {
        if (index == 1) {
            edit1Enabled = !edit1Enabled;

            if (edit1Enabled) {
                line1Edit.setEnabled(true);
                line1Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                         enableButton1,
                         getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line1Edit.setEnabled(false);
                line1Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton1,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }
        if (index == 2) {
            edit2Enabled = !edit2Enabled;

            if (edit2Enabled) {
                line2Edit.setEnabled(true);
                line2Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                        enableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line2Edit.setEnabled(false);
                line2Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }
        if (index == 3) {
            edit3Enabled = !edit3Enabled;

            if (edit3Enabled) {
                line3Edit.setEnabled(true);
                line3Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                        enableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line3Edit.setEnabled(false);
                line3Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }
        if (index == 4) {
            edit4Enabled = !edit4Enabled;

            if (edit4Enabled) {
                line4Edit.setEnabled(true);
                line4Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                        enableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line4Edit.setEnabled(false);
                line4Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }

        // The info text lists all four flags, so it is rebuilt after any toggle.
        updateInfoText();
    }

    /**
     * Same styling as toggleEditable but from a given value, without changing the flag or the info
     * text; onResume uses it to show the loaded flags.
     */
    void applyEditable(int index, boolean enable) {
        if (index == 1) {
            if (enable) {
                line1Edit.setEnabled(true);
                line1Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                        enableButton1,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line1Edit.setEnabled(false);
                line1Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton1,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }
        if (index == 2) {
            if (enable) {
                line2Edit.setEnabled(true);
                line2Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                        enableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line2Edit.setEnabled(false);
                line2Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton2,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }
        if (index == 3) {
            if (enable) {
                line3Edit.setEnabled(true);
                line3Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                        enableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line3Edit.setEnabled(false);
                line3Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton3,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }
        if (index == 4) {
            if (enable) {
                line4Edit.setEnabled(true);
                line4Edit.setBackgroundColor(Color.WHITE);
                ImageUtils.setButtonBackground(
                        enableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_disable)
                );
            } else {
                line4Edit.setEnabled(false);
                line4Edit.setBackgroundColor(0xFFAAAAAA);
                ImageUtils.setButtonBackground(
                        enableButton4,
                        getResources().getDrawable(R.drawable.selector_btn_edit_enable)
                );
            }
        }
    }

    /**
     * Press shows the pressed drawable; release restores it, saves the committed values and
     * finishes with RESULT_OK. No commitInput runs here, so text still being edited is not copied
     * into the committed values first.
     */
    public boolean onBackTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_press));
                break;
            case MotionEvent.ACTION_UP:
                backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_normal));

                savePreferences();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return false;
    }

    /**
     * Same press, save and finish sequence as onBackTouch, on the confirm button.
     */
    public boolean onConfirmTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                confirmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_press));
                break;
            case MotionEvent.ACTION_UP:
                confirmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_blue_btn_normal));

                savePreferences();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return false;
    }

    /**
     * Picks the direction from the container's current height rather than from the flag: a height
     * equal to the measured contentHeight means normal, so it grows to rootWidth by rootHeight at
     * the origin; any other height restores the measured box. The icon then follows the new flag.
     */
    public void toggleFullScreen() {
        if (contentContainer.getHeight() == contentHeight) {
            fullScreen = true;

            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
            contentParams.width = rootWidth;
            contentParams.height = rootHeight;
            contentParams.topMargin = 0;
            contentParams.leftMargin = 0;
            contentContainer.setLayoutParams(contentParams);
        } else {
            fullScreen = false;

            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
            contentParams.width = contentWidth;
            contentParams.height = contentHeight;
            contentParams.topMargin = contentTopMargin;
            contentParams.leftMargin = contentLeftMargin;
            contentContainer.setLayoutParams(contentParams);
        }

        if (fullScreen) {
            fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_normal_screen_normal));
        } else {
            fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_full_screen_normal));
        }

        // Alpha 0xC8 is 200 of 255, slightly more opaque than the 0xAA set when binding.
        fullScreenButton.getBackground().setAlpha(0xC8);
    }

    /**
     * Press shows the pressed icon for the current state; release performs the toggle, which swaps
     * in the matching normal icon.
     */
    public boolean onFullScreenTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (fullScreen) {
                    fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_normal_screen_press));
                } else {
                    fullScreenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.to_full_screen_press));
                }
                fullScreenButton.getBackground().setAlpha(0xC8);
                break;
            case MotionEvent.ACTION_UP:
                toggleFullScreen();
                break;
        }
        return false;
    }

    /**
     * Ends an edit session: restores the normal map box, takes focus away from the fields, applies
     * the coordinates if both parse, and copies all four address texts into the committed values.
     * Enter in any field, the back key while editing and message 512 all reach it.
     */
    public void commitInput() {
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
        contentParams.width = contentWidth;
        contentParams.height = contentHeight;
        contentParams.topMargin = contentTopMargin;
        contentParams.leftMargin = contentLeftMargin;
        contentContainer.setLayoutParams(contentParams);

        // Moving focus to the non-edit view takes it from the field, so a later tap on a field
        // fires its focus listener and starts a new session.
        latLngAfterText.setFocusableInTouchMode(true);
        latLngAfterText.requestFocus();

        editing = false;

        String newLatStr = latitudeEdit.getText().toString();
        String newLngStr = longitudeEdit.getText().toString();

        // Empty text in either coordinate field skips both the update and the restore, so the
        // previous latitude and longitude stay in force while the field remains empty.
        if (newLatStr != null && newLngStr != null) {
            if (newLatStr.length() > 0 && newLngStr.length() > 0) {
                try {
                    Double newLatD = Double.valueOf(newLatStr);
                    // Both values are parsed before either is assigned, so "12.5" with "abc"
                    // changes nothing and both fields are reverted to their snapshots.
                    Double newLngD = Double.valueOf(newLngStr);

                    latitude = newLatD;
                    longitude = newLngD;

                    mapController.setPosition(newLatD, newLngD);
                    // Refresh map
                    mapController.refreshMap();
                    mapController.redraw();
                } catch (NumberFormatException e) {
                    latitudeEdit.setText(savedLatitude);
                    longitudeEdit.setText(savedLongitude);
                }
            }
        }

        // Address texts are taken as typed, empty ones included, whether or not the coordinates
        // were accepted.
        line1Text = line1Edit.getText().toString();
        line2Text = line2Edit.getText().toString();
        line3Text = line3Edit.getText().toString();
        line4Text = line4Edit.getText().toString();
    }

    /**
     * Chooses the point to show: the stored coordinates when any address line is set, otherwise
     * the best last known provider fix, then the fused location, then the stored coordinates. With
     * all lines still "-" and a device fix available, that fix also replaces latitude and
     * longitude.
     */
    void centerOnLocation() {
        GeoPoint loc = null;
        if (line1Text.compareTo("-") != 0 ||
                line2Text.compareTo("-") != 0 ||
                line3Text.compareTo("-") != 0 ||
                line4Text.compareTo("-") != 0) {
            loc = new GeoPoint(latitude, longitude);
        } else {
            Location deviceLoc = getBestLastLocation();
            if (deviceLoc == null) {
                deviceLoc = getFusedLocation();
            }
            if (deviceLoc == null) {
                loc = new GeoPoint(latitude, longitude);
            } else {
                loc = new GeoPoint(deviceLoc.getLatitude(), deviceLoc.getLongitude());
                latitude = deviceLoc.getLatitude();
                longitude = deviceLoc.getLongitude();
            }
        }

        // Each branch above sets loc, so the camera is told to follow it with the marker hidden.
        if (loc != null) {
            mapController.setFollowCamera(true);
            mapController.setShowMarker(false);
            mapController.setPosition(loc.latitude, loc.longitude);
        }

        mapController.refreshMap();
        mapController.redraw();

        // The map and the centre cross become visible only when loadMap reports success.
        if (mapController.loadMap()) {
            mapController.showMap(true);
            crossCenterLayout.setVisibility(View.VISIBLE);
        }
    }

    // Load preferences
    SharedPreferences prefs;
    /**
     * Reads every persisted setting, with first-run defaults of all four lines "-" and coordinates
     * 40.726767, -74.077549.
     */
    void loadPreferences() {
        // The file name and every key must match savePreferences exactly, or saved values are
        // silently replaced by the defaults.
        prefs = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Context.MODE_PRIVATE);
        mapZoomLevel = prefs.getFloat("ep_mapZoomLevel", 15.0f);
        autoPoi = prefs.getBoolean("ep_autoPOI", true);
        enableEdit = prefs.getBoolean("ep_enableEdit", false);
        enableEditUpdated = prefs.getBoolean("ep_enableEditUpdated", false);

        // While enableEditUpdated is false, a missing per-line key defaults to the single
        // enableEdit flag, so enableEdit true with no per-line keys enables all four lines.
        // Setting enableEditUpdated here makes the next save store true, after which missing
        // per-line keys default to false.
        if (!enableEditUpdated) {
            if (enableEdit) {
                edit1Enabled = prefs.getBoolean("ep_enableEdit1", true);
                edit2Enabled = prefs.getBoolean("ep_enableEdit2", true);
                edit3Enabled = prefs.getBoolean("ep_enableEdit3", true);
                edit4Enabled = prefs.getBoolean("ep_enableEdit4", true);
            } else {
                edit1Enabled = prefs.getBoolean("ep_enableEdit1", false);
                edit2Enabled = prefs.getBoolean("ep_enableEdit2", false);
                edit3Enabled = prefs.getBoolean("ep_enableEdit3", false);
                edit4Enabled = prefs.getBoolean("ep_enableEdit4", false);
            }
            enableEditUpdated = true;
        } else {
            edit1Enabled = prefs.getBoolean("ep_enableEdit1", false);
            edit2Enabled = prefs.getBoolean("ep_enableEdit2", false);
            edit3Enabled = prefs.getBoolean("ep_enableEdit3", false);
            edit4Enabled = prefs.getBoolean("ep_enableEdit4", false);
        }

        // Doubles go through PreferenceUtils with the same keys that savePreferences writes.
        latitude = PreferenceUtils.getDouble(prefs, "ep_latitude", 40.726767);
        longitude = PreferenceUtils.getDouble(prefs, "ep_longitude", -74.077549);

        line1Text = prefs.getString("ep_line1", "-");
        line2Text = prefs.getString("ep_line2", "-");
        line3Text = prefs.getString("ep_line3", "-");
        line4Text = prefs.getString("ep_line4", "-");
    }

    // Save preferences
    void savePreferences() {
        // Writes every value loadPreferences reads, under the same keys; enableEditUpdated is true
        // by now, so the saved per-line flags take over on the next load.
        prefs = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("ep_mapZoomLevel", mapZoomLevel);
        editor.putBoolean("ep_autoPOI", autoPoi);
        editor.putBoolean("ep_enableEdit", enableEdit);
        editor.putBoolean("ep_enableEditUpdated", enableEditUpdated);

        editor.putBoolean("ep_enableEdit1", edit1Enabled);
        editor.putBoolean("ep_enableEdit2", edit2Enabled);
        editor.putBoolean("ep_enableEdit3", edit3Enabled);
        editor.putBoolean("ep_enableEdit4", edit4Enabled);

        PreferenceUtils.putDouble(editor, "ep_latitude", latitude);
        PreferenceUtils.putDouble(editor, "ep_longitude", longitude);

        editor.putString("ep_line1", line1Text);
        editor.putString("ep_line2", line2Text);
        editor.putString("ep_line3", line3Text);
        editor.putString("ep_line4", line4Text);

        // commit writes synchronously, so the values are stored before the finish that follows in
        // each caller.
        editor.commit();
    }

    // Location API
    private void initLocation() {
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Init location provider
        initLocationProvider();
    }

    /**
     * Asks the system for the best currently enabled provider matching coarse accuracy and keeps
     * its name in bestProvider.
     */
    public void initLocationProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        bestProvider = locationManager.getBestProvider(criteria, true);
    }

    // Google Play Service
    protected GoogleApiClient apiClient;
    /**
     * Registers this activity for both connection callbacks and adds the location services API
     * that getFusedLocation queries.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Releases the loading wait in onCreate and lets getFusedLocation query.
     */
    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
    }

    /**
     * Reconnects after a suspension; connected keeps its value.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    /**
     * Failure also sets connected, so the loading dialog closes even when the client cannot
     * connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = true;
    }

    /**
     * Returns the fused last location, also kept in fusedLoc, or null while connected is false;
     * centerOnLocation tries it only when getBestLastLocation found nothing.
     */
    public Location getFusedLocation() {
        Location lastLoc = null;

        if (connected) {
            fusedLoc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            lastLoc = fusedLoc;
        }

        return lastLoc;
    }

    /**
     * Checks the last known fix of every enabled provider and keeps the one with the smallest
     * accuracy radius; a 12 m fix beats a 40 m one. Providers without a fix are skipped, and null
     * means none had one.
     */
    public Location getBestLastLocation() {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    // Geocode related code
    Location lastLocation = null;
    protected Location fusedLoc = null;
    /**
     * Written by the connection callbacks on the UI thread and polled by the loading task's
     * background thread.
     */
    protected boolean connected = false;
    /**
     * Replaced by startGeocodeThread whenever the current thread is no longer NEW.
     */
    GeocodeThread geocodeThread = null;
    /**
     * Hand-over slot between the geocode thread and UiUpdater; both synchronize on this object.
     */
    GeocodeResult geocodeResult = new GeocodeResult();
    /**
     * Points waiting to be reverse-geocoded; access is synchronized on the list itself, and the
     * geocode thread keeps only the newest entry.
     */
    public List<GeoPoint> pendingLocations = new ArrayList<GeoPoint>();
    /**
     * Created on the geocode thread at first use, with the default locale.
     */
    Geocoder geocoder = null;
    /**
     * True between startGeocodeThread and stopGeocodeThread, so a stop without a prior start
     * interrupts nothing.
     */
    boolean geocodeRunning = false;

    /**
     * Runs on the UI thread after each geocode, only in cross mode: writes the point into the
     * coordinate fields, the altitude when the point is marked, and each line whose hand-edit flag
     * is off, then reads the fields back into the committed values and enables confirm.
     */
    class UiUpdater implements Runnable {

        @Override
        public void run() {
            // Update location related info
            if (!autoPoi) {
                // Holding the geocodeResult lock while reading keeps the thread from swapping
                // location and address halfway through.
                synchronized (geocodeResult) {
                    if (geocodeResult.location != null) {
                        double lat = geocodeResult.location.latitude;
                        double lng = geocodeResult.location.longitude;
                        double alt = geocodeResult.location.altitude;

                        latitudeEdit.setText(String.valueOf(lat));
                        longitudeEdit.setText(String.valueOf(lng));
                        // Altitude text is replaced only for a marked point; otherwise the
                        // previous value stays.
                        if (geocodeResult.location.marked) {
                            altitudeText.setText(String.valueOf(alt));
                        }
                        if (geocodeResult.address != null) {
                            // Line 1
                            if (!edit1Enabled) {
                                String line1 = geocodeResult.address.getAddressLine(0);
                                if (line1 != null) {
                                    line1Edit.setText(line1);
                                } else {
                                    line1Edit.setText("");
                                }
                            }
                            // Line 2
                            if (!edit2Enabled) {
                                String line2 = AddressUtil.getLocalityName(geocodeResult.address);
                                if (line2 != null) {
                                    line2Edit.setText(line2);
                                } else {
                                    line2Edit.setText("");
                                }
                            }
                            // Line 3
                            if (!edit3Enabled) {
                                String line3 = AddressUtil.getAdminRegion(geocodeResult.address);
                                if (line3 != null) {
                                    line3Edit.setText(line3);
                                } else {
                                    line3Edit.setText("");
                                }
                            }
                            // Line4 - Country
                            if (!edit4Enabled) {
                                String line4 = geocodeResult.address.getCountryName();
                                if (line4 != null) {
                                    line4Edit.setText(line4);
                                } else {
                                    line4Edit.setText("");
                                }
                            }
                        } else {
                            // With no address at all, every map-following line is cleared.
                            if (!edit1Enabled) {
                                line1Edit.setText("");
                            }
                            if (!edit2Enabled) {
                                line2Edit.setText("");
                            }
                            if (!edit3Enabled) {
                                line3Edit.setText("");
                            }
                            if (!edit4Enabled) {
                                line4Edit.setText("");
                            }
                        }

                        // Get lat/lng text
                        String newLat = latitudeEdit.getText().toString();
                        // The coordinates are read back from the fields rather than from the
                        // result, so they pass through the range watchers first; an out-of-range
                        // value is stored clamped.
                        String newLng = longitudeEdit.getText().toString();

                        if (newLat != null && newLng != null) {
                            if (newLat.length() > 0 && newLng.length() > 0) {
                                try {
                                    Double newLatD = Double.valueOf(newLat);
                                    Double newLngD = Double.valueOf(newLng);

                                    latitude = newLatD;
                                    longitude = newLngD;
                                } catch (NumberFormatException e) {

                                }
                            }
                        }

                        // Commit the lines that are not manually editable
                        if (!edit1Enabled) {
                            // Hand-edited lines keep their committed text; only map-following
                            // lines are committed here.
                            line1Text = line1Edit.getText().toString();
                        }
                        if (!edit2Enabled) {
                            line2Text = line2Edit.getText().toString();
                        }
                        if (!edit3Enabled) {
                            line3Text = line3Edit.getText().toString();
                        }
                        if (!edit4Enabled) {
                            line4Text = line4Edit.getText().toString();
                        }

                        // The first delivered result enables confirm, and it stays enabled
                        // afterwards.
                        if (!confirmButton.isEnabled()) {
                            confirmButton.setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background loop that about once a second takes the newest pending point, reverse-geocodes it
     * to at most one address, falls back to a second lookup when the platform geocoder gives none,
     * stores the pair in geocodeResult and posts a UiUpdater. It ends when interrupted.
     */
    class GeocodeThread extends Thread {
        /**
         * Guards paused; while paused is true the sleep counter waits on this lock instead of
         * advancing.
         */
        private Object lock = new Object();
        private boolean paused = false;
        Activity activity;
        GeocodeThread(Activity parent) {
            activity = parent;
        }
        @Override
        public void run()
        {
            while(!Thread.interrupted())
            {
                Boolean newLocation = false;
                GeoPoint loc = null;
                synchronized (pendingLocations) {
                    // Drains the whole queue but keeps only the last point, so with three queued
                    // points only the third is geocoded.
                    while (!pendingLocations.isEmpty()) {
                        loc = pendingLocations.remove(0);
                        newLocation = true;
                    }
                }
                if (newLocation) {
                    Address addr = null;
                    if (loc != null) {
                        // reverse geocode, creating the geocoder lazily
                        if (geocoder == null) {
                            geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                        }
                        try {
                            // Asks for at most one result; an IllegalArgumentException for invalid
                            // coordinates or an IOException from the lookup leaves addr null,
                            // which leads to the fallback.
                            List<Address> addrList
                                    = geocoder.getFromLocation(loc.latitude, loc.longitude, 1);
                            if (addrList != null && addrList.size() > 0) {
                                addr = addrList.get(0);
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (addr == null) {
                            // fall back to the secondary geocoder
                            List<Address> addrList = GeocoderFallback.getFromLocation(loc.latitude, loc.longitude, 1);
                            if (addrList != null && addrList.size() > 0) {
                                addr = addrList.get(0);
                            }
                        }
                    }
                    // A null address is still delivered so UiUpdater clears the map-following
                    // lines; runOnUiThread from this thread only queues the runnable, so the lock
                    // is released before UiUpdater takes it.
                    synchronized (geocodeResult) {
                        geocodeResult.location = loc;
                        geocodeResult.address = addr;

                        UiUpdater uiUpdater = new UiUpdater();
                        activity.runOnUiThread(uiUpdater);
                    }
                }
                // Ten 100 ms sleeps give about one second between polls while still checking for
                // interruption every 100 ms.
                int i = 0;
                while (i < 10) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // A stop during the sleep keeps the thread interrupted, so both loops end.
                        interrupt();
                    }
                    // isInterrupted reads the flag without clearing it, so the outer
                    // Thread.interrupted check also sees it and the loop ends.
                    if(isInterrupted())
                    {
                        break;
                    }
                    synchronized(lock)
                    {
                        while(paused)
                        {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {}
                        }
                        ++i;
                    }
                }
            }
        }
    }

    public void startGeocodeThread() {
        // A Thread can be started only once; a second start() throws IllegalThreadStateException.
        // So a thread that a pause has stopped is replaced, and the thread is started only while
        // it is still NEW.
        if (geocodeThread.getState() != Thread.State.NEW) {
            geocodeThread = new GeocodeThread(this);
        }
        // One step below normal priority keeps geocoding from competing with the UI thread.
        geocodeThread.setPriority(Thread.NORM_PRIORITY-1);
        if (geocodeThread.getState() == Thread.State.NEW) {
            geocodeThread.start();
        }
        // Marks the thread as started so stopGeocodeThread will interrupt it.
        geocodeRunning = true;
    }

    /**
     * The interrupt wakes the thread from its sleep and ends its loop; a finished thread cannot
     * run again, so the next start builds a new one.
     */
    public void stopGeocodeThread() {
        if (geocodeRunning) {
            geocodeThread.interrupt();
            geocodeRunning = false;
        }
    }

    /**
     * Mutable pair passed through geocodeResult; UiUpdater does nothing while location is null.
     */
    public class GeocodeResult {
        GeoPoint location;
        Address address;
    }
}
