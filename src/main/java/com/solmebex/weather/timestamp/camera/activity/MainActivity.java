/*
 * Runs a full-screen camera screen that captures JPEG photos, stamps location, address and map
 * overlays onto a copy, and manages where and under which names the files are saved. onCreate
 * wires the helper components to this activity, builds the views and loads settings; onResume
 * restarts the camera, sensors, location updates and a folder watcher, and onPause stops them
 * again. A shot flows from takePicture through pictureCallback, which writes the raw bytes under
 * names from preparePhotoPaths, then processPicture on a background task adds EXIF data and the
 * overlay, and the UI thread scans the files and refreshes the thumbnail. The capturing, focusing
 * and cameraController.ready flags gate new shots and touches, and code that reads or writes
 * locationManager.results locks on that object. Results from sub-screens and external apps return
 * through onActivityResult, and when the activity is launched for ACTION_IMAGE_CAPTURE the chosen
 * image is handed back to the caller and the activity finishes.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blur.FBAdUtil;
import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppPaths;
import com.solmebex.weather.timestamp.camera.MyApplication;
import com.solmebex.weather.timestamp.camera.ads.AdsHelper;
import com.solmebex.weather.timestamp.camera.ads.BillingManager;
import com.solmebex.weather.timestamp.camera.ads.Preferences;
import com.solmebex.weather.timestamp.camera.cache.CacheManager;
import com.solmebex.weather.timestamp.camera.cache.PreferenceStore;
import com.solmebex.weather.timestamp.camera.config.DisplayConfig;
import com.solmebex.weather.timestamp.camera.customcontrol.FocusOverlay;
import com.solmebex.weather.timestamp.camera.data.Constants;
import com.solmebex.weather.timestamp.camera.data.MapTileCache;
import com.solmebex.weather.timestamp.camera.data.OverlayParams;
import com.solmebex.weather.timestamp.camera.dialog.CategoryListDialog;
import com.solmebex.weather.timestamp.camera.dialog.ItemListDialog;
import com.solmebex.weather.timestamp.camera.dialog.PaintStyleDialog;
import com.solmebex.weather.timestamp.camera.fetch.LocationProcessor;
import com.solmebex.weather.timestamp.camera.interaction.InteractionTracker;
import com.solmebex.weather.timestamp.camera.menu.CameraMenuPanel;
import com.solmebex.weather.timestamp.camera.menu.CameraPreview;
import com.solmebex.weather.timestamp.camera.menu.ParamMenu;
import com.solmebex.weather.timestamp.camera.adapter.CategoryItem;
import com.solmebex.weather.timestamp.camera.orientation.OrientationProcessor;
import com.solmebex.weather.timestamp.camera.prefs.PrefsHelper;
import com.solmebex.weather.timestamp.camera.rotation.ViewRotator;
import com.solmebex.weather.timestamp.camera.util.AddressUtil;
import com.solmebex.weather.timestamp.camera.util.DensityUtil;
import com.solmebex.weather.timestamp.camera.util.GeoUtil;
import com.solmebex.weather.timestamp.camera.util.LatestImage;
import com.solmebex.weather.timestamp.camera.util.MediaQuery;
import com.solmebex.weather.timestamp.camera.util.MemoryUtil;
import com.solmebex.weather.timestamp.camera.util.NetworkUtils;
import com.solmebex.weather.timestamp.camera.util.OverlayRenderer;
import com.solmebex.weather.timestamp.camera.util.PackageUtils;
import com.solmebex.weather.timestamp.camera.util.PaintSet;
import com.solmebex.weather.timestamp.camera.util.PathUtils;
import com.solmebex.weather.timestamp.camera.util.TextBounds;
import com.solmebex.weather.timestamp.camera.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * Builds a content URI for handing a file to another app. The authority is the package name
	 * plus ".provider", so a provider with exactly that authority must be declared, and
	 * FileProvider throws IllegalArgumentException for a file outside the paths configured for it.
	 */
	public Uri getFileUri(File file) {
		return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
	}

	final boolean defaultFlag = true;

	/**
	 * Set to this activity in onCreate; the folder observer's callback uses it to get back onto
	 * the UI thread, and does nothing while it is still null.
	 */
	MainActivity instance;

	String deviceModel = Build.MODEL;
	String deviceManufacturer = Build.MANUFACTURER;

	public final int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * Both are set by the request-105 branch of onActivityResult; onResume clears
	 * returnedFromEditor and calls handleEditorReturn, which reads editorSaved to decide whether
	 * to copy the edited file.
	 */
	Boolean returnedFromEditor = false;
	Boolean editorSaved = false;

	/**
	 * Set by markLeaving when a sub-screen is opened and cleared again at the start of onResume.
	 */
	Boolean leftToSubActivity = false;
	/**
	 * Filled in onCreate when the launching intent is ACTION_IMAGE_CAPTURE; hasOutputUri,
	 * outputPath and outputUri are set together, only when the caller supplied an EXTRA_OUTPUT URI
	 * with a non-null path.
	 */
	Boolean captureIntentMode = false;
	Boolean hasOutputUri = false;
	String outputPath = null;
	Uri outputUri = null;

	public Preferences settingsA = new Preferences();
	public BillingManager settingsB = new BillingManager();

	public AdsHelper adsHelper = new AdsHelper();

	public FrameLayout mainLayout;
	public LinearLayout adLayout;
	boolean initFlag = false;
	public boolean readyFlag = false;

	public FrameLayout progressLayout;

	public CameraMenuPanel cameraMenuPanel = new CameraMenuPanel();
	public ParamMenu paramMenu = new ParamMenu();

	Button pinPoiButton;

	Button paintStyleButton;
	Button signatureStampButton;
	Button fileNamingButton;
	Button folderSelectButton;

	public LinearLayout collapsedBottomBar;
	Button expandButton;

	public LinearLayout bottomBar;
	public LinearLayout topBar;

	Button optionMenuButton;
	Button collapseButton;

	public DisplayMetrics displayMetrics;

	ImageView progressImage;

	/**
	 * Tracks whether the full bottom bar and top bar are shown; the expand and collapse buttons
	 * set it after starting their animations.
	 */
	boolean barsExpanded = true;

	/**
	 * Lets the pre-draw listener in initViews size thumbnailSize once; after that it stays true
	 * for the life of the activity.
	 */
	Boolean barHeightMeasured = false;

	/**
	 * Edge length in pixels of the square thumbnail; 64 is only the value before the bottom bar
	 * has been measured.
	 */
	public int thumbnailSize = 64;

	public CameraPreview cameraController = new CameraPreview();
	LinearLayout debugLayout;
	public TextView debugText;

	boolean photoPoiInstalled = false;
	boolean googlePlayInstalled = false;
	Boolean orientationInitialized = false;
	/**
	 * Both hold EXIF orientation codes (1, 3, 6 or 8), starting at 6; animateRotation compares the
	 * two to choose a transition animation.
	 */
	int previousOrientation = 6;
	public int currentOrientation = 6;

	public CacheManager cacheManager = new CacheManager();
	public ScaleGestureDetector scaleDetector = null;

	/**
	 * Bounds and current value of the pinch zoom; ScaleListener multiplies currentZoom by the
	 * gesture factor and clamps it into minZoom..maxZoom.
	 */
	public float minZoom = 1.0f;
	public float maxZoom = 1.0f;

	public float currentZoom = 1.0f;

	public FocusOverlay focusOverlay = new FocusOverlay();

	public PaintSet paintSet = new PaintSet();

	public OrientationProcessor orientationProcessor = new OrientationProcessor();

	public ViewRotator viewRotator = new ViewRotator();

	// rotation animations between EXIF orientations (from -> to)
	Animation anim1To3;
	Animation anim1To6;
	Animation anim1To8;

	Animation anim3To1;
	Animation anim3To6;
	Animation anim3To8;

	Animation anim6To1;
	Animation anim6To3;
	Animation anim6To8;

	Animation anim8To1;
	Animation anim8To3;
	Animation anim8To6;

	/**
	 * Snapshot of currentOrientation taken when the picture data arrives, so later rotation events
	 * cannot change the orientation used for EXIF, the overlay and the thumbnail of that shot.
	 */
	int captureOrientation;

	/**
	 * Display rotation in degrees (0, 90, 180 or 270), read once in initResources and used by
	 * updateOrientation.
	 */
	int displayRotation = 0;
	Boolean windowFocused = false;

	public InteractionTracker interactionTracker = new InteractionTracker();

	public MapTileCache mapTileCache = new MapTileCache();

	public LocationProcessor locationManager = new LocationProcessor();

	LinearLayout captureButtonLayout;
	FrameLayout photoButtonLayout;

	public PrefsHelper prefsHelper = new PrefsHelper();

	/**
	 * Placeholders only; initResources replaces both from the real maximum heap size.
	 */
	public long maxMemory = 8 * 1024 * 1024;
	public long memoryBudget = 1 * 1024 * 1024;

	public LinearLayout settingsButtonLayout;
	public ImageView photoThumbnailView;
	public ImageView captureIcon;
	public ImageView settingsIcon;

	/**
	 * Maps the keys "take_picture", "focus_success" and "focus_fail" to sound ids loaded into
	 * soundPool in onCreate.
	 */
	private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	private SoundPool soundPool;

	boolean showRateDialog = false;
	boolean showPromoDialog = false;

	public PreferenceStore settings = new PreferenceStore();

	public PaintStyleDialog paintStyleDialog = new PaintStyleDialog();
	public ItemListDialog itemListDialog = new ItemListDialog();
	public CategoryListDialog categoryListDialog = new CategoryListDialog();

	/**
	 * touchFocusPending marks a touch that started a focus gesture and is cleared on release or
	 * when a pinch starts; focusing stays true from the autoFocus call until its callback, and
	 * blocks new focus requests and captures.
	 */
	public boolean touchFocusPending = false;
	boolean focusing = false;

	Handler progressHandler = new Handler();

	Bitmap waitBitmap = null;
	/**
	 * The spinner turns in progressSteps steps per full circle, so each step is 360 / 12 = 30
	 * degrees.
	 */
	int progressSteps = 12;
	int progressStep = 0;

	/**
	 * Re-posts itself every 200 ms while capturing is true; once capturing turns false the next
	 * run does nothing and the loop ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (capturing) {
				advanceProgressIndicator();
				progressHandler.postDelayed(MainActivity.this.progressRunnable, 200);
			}
		}
	};

	Boolean paused = false;
	/**
	 * Created in onCreate and set back to null in onDestroy; it delivers the delayed message that
	 * ends the capture state.
	 */
	Handler messageHandler = null;

	public boolean simulationMode = false;

	int systemVolume = 0;

	public List<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
	public List<CategoryItem> selectedItems = new ArrayList<CategoryItem>();
	public List<CategoryItem> recentItems = new ArrayList<CategoryItem>();

	/**
	 * fileNameTruncated is set by preparePhotoPaths when it had to shorten the name, and is read
	 * after processing to show a warning.
	 */
	boolean fileNameTruncated = false;
	String originalPhotoPath = "";
	String mapPhotoPath = "";
	/**
	 * Raw JPEG bytes of the current shot, kept from pictureCallback until the background
	 * processing has finished, then set back to null.
	 */
	byte[] pictureData = null;

	public String lastPhotoPath = "";
	Bitmap thumbnail = null;

	/**
	 * capturing is true from takePicture until the capture has been fully handled; takePicture
	 * ignores presses while it is set.
	 */
	boolean capturing = false;
	/**
	 * Copied from the picture-save setting in processPicture; 1 keeps only the overlaid map photo,
	 * other values keep the original as well.
	 */
	int mapOutputMode = 0;
	/**
	 * Decides whether an overlaid copy is produced; processPicture recomputes it only in one style
	 * mode, otherwise the previous value (initially true) is used.
	 */
	boolean createMapPhoto = true;

	/**
	 * Path of the file handed to the external editor, kept so handleEditorReturn can copy it back
	 * into the save folder.
	 */
	String editedPhotoPath;

	/**
	 * Watches the save folder for its own deletion; every assignment goes through
	 * createFolderObserver, which stops the previous watcher first.
	 */
	private FileObserver folderObserver;

	/**
	 * Receives the JPEG bytes from the camera, writes them to disk and starts the background
	 * processing, restoring the preview and clearing the capture state on every failure path.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			captureOrientation = currentOrientation;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// The shutter sound is played here from the app's own sound pool, separately from
				// setShutterSilent, which mutes the system stream.
				if (Integer.valueOf(settings.cameraSettings.soundEnable) == 1 && soundPool != null) {
					soundPool.play(soundIds.get("take_picture"), 1, 1, 0, 0, 1);
				}
				// The target names must be worked out before the bytes are written, since
				// writeBytes stores the raw data directly at originalPhotoPath.
				preparePhotoPaths();
				// If the raw bytes cannot be written there is nothing to process, so the preview
				// is restarted and the progress spinner hidden straight away.
				if (!writeBytes(data, originalPhotoPath)) {
					ToastUtil.show(MainActivity.this, getString(R.string.status_save_image_failed));
					cameraController.startPreview();
					cameraController.ready = true;
					capturing = false;
					progressLayout.setVisibility(View.INVISIBLE);
				} else {
					// Kept in the field because processPicture decodes the overlay copy and the
					// thumbnail from these bytes on the background thread.
					pictureData = data;
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							// Location updates stay suspended while the photo is processed and are
							// resumed in onPostExecute on both of its paths.
							locationManager.suspendUpdates();
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Runs off the UI thread because decoding, drawing the overlay and
							// compressing a full-size photo can take a long time.
							processPicture();
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// A capture request from another app does not restart the preview: the
							// shot is scanned, ImageSaveActivity asks whether to keep it, and the
							// answer arrives in onActivityResult with request code 101.
							if (captureIntentMode) {
								scanSavedFiles();
								showImageSaveActivity();
								pictureData = null;
								cameraController.ready = false;
								thumbnail = null;
								capturing = false;
								locationManager.resumeUpdates();
								progressLayout.setVisibility(View.INVISIBLE);
								if (fileNameTruncated) {
									Toast.makeText(getApplicationContext(),
											getString(R.string.FFA_filename_too_long_auto_trucated),
											Toast.LENGTH_LONG).show();
								}
							} else {
								// The running number for file names is raised only after a shot
								// has been processed; "41" becomes "42", and a value that does not
								// parse is reset to "1".
								if (settings.cumulativeEnabled) {
									try {
										settings.cumulativeNumber = String.valueOf(Integer.valueOf(settings.cumulativeNumber) + 1);
									} catch (NumberFormatException e) {
										settings.cumulativeNumber = "1";
									}
									settings.saveCumulative();
								}
								scanSavedFiles();
								pictureData = null;
								cameraController.startPreview();
								cameraController.ready = true;
								showThumbnail();
								locationManager.resumeUpdates();
								// hide the progress indicator a second later
								Message message = messageHandler.obtainMessage();
								message.what = 771;
								message.arg1 = 0;
								message.arg2 = 0;
								messageHandler.sendMessageDelayed(message, 1000);
								if (fileNameTruncated) {
									ToastUtil.show(MainActivity.this,
											getString(R.string.FFA_filename_too_long_auto_trucated));
								}
							}
							super.onPostExecute(result);
						}
					}.execute();
				}
			} else {
				// Without mounted external storage nothing can be saved, so the shot is dropped
				// and the preview restarted.
				interactionTracker.showMessage(1);
				cameraController.startPreview();
				cameraController.ready = true;
				capturing = false;
				progressLayout.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * The audio manager is held by the application object and may be null, which every caller
	 * below checks.
	 */
	private AudioManager getAudioManager() {
		return ((MyApplication) getApplication()).audioManager;
	}

	/**
	 * Called in onResume so that onPause can put the system stream back to the level it had before
	 * this screen changed it.
	 */
	void saveSystemVolume() {
		AudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		}
	}

	void restoreSystemVolume() {
		AudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume,
					0);
		}
	}

	/**
	 * Silencing sets the system stream to 0; restoring uses systemVolume, so saveSystemVolume must
	 * have run first or the stream is set to 0 as well.
	 */
	public void setShutterSilent(Boolean silent) { // true: silent; false: restore sound
		AudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			if (silent) {
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0,
						0);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume,
						0);
			}
		}
	}

	/**
	 * Returns null when the asset cannot be opened or decoded; the stream is closed by the
	 * try-with-resources block in both cases.
	 */
	public Bitmap loadAssetBitmap(String filePath) {
		Bitmap aBitmap = null;
		try (InputStream in = getAssets().open(filePath)) {
			aBitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
		}
		return aBitmap;
	}

	/**
	 * The sound setting is a numeric string; "1" restores the system stream volume and any other
	 * value mutes it.
	 */
	public void applyShutterSound() {
		if (Integer.valueOf(settings.cameraSettings.soundEnable) == 1) {
			setShutterSilent(false);
		} else {
			setShutterSilent(true);
		}
	}

	/**
	 * Looks up every view of the layout and attaches its listeners; it needs the content view to
	 * be set and the helper components to be initialised, which onCreate does beforehand.
	 */
	private void initViews() {

		adLayout = (LinearLayout) findViewById(R.id.layout_ad);
		// The banner is loaded only for the two store channels tested here.
		if ((AppPaths.storeChannel == DisplayConfig.PLAY_STORE) ||
				(AppPaths.storeChannel == DisplayConfig.PLAY_STORE_ALT)) {
			adsHelper.loadBanner();
		}
		mainLayout = (FrameLayout) findViewById(R.id.layout_main);

		topBar = (LinearLayout) findViewById(R.id.layout_top_bar);

		pinPoiButton = (Button) findViewById(R.id.btn_pin_poi_or_cross);

		paintStyleButton = (Button) findViewById(R.id.btn_paint_style);

		signatureStampButton = (Button) findViewById(R.id.btn_signature_stamp);
		fileNamingButton = (Button) findViewById(R.id.btn_file_naming);
		folderSelectButton = (Button) findViewById(R.id.btn_folder_select);

		collapsedBottomBar = (LinearLayout) findViewById(R.id.layout_bot_bar2);
		expandButton = (Button) findViewById(R.id.btn_showhide2);
		bottomBar = (LinearLayout) findViewById(R.id.layout_bot_bar);
		photoButtonLayout = (FrameLayout) findViewById(R.id.layout_botbar_camera_photo);
		captureButtonLayout = (LinearLayout) findViewById(R.id.layout_botbar_camera_capture);
		settingsButtonLayout = (LinearLayout) findViewById(R.id.layout_botbar_camera_settings);

		optionMenuButton = (Button) findViewById(R.id.btn_toolbar_option_menu);

		collapseButton = (Button) findViewById(R.id.btn_showhide);

		photoThumbnailView = (ImageView) findViewById(R.id.iv_bot_bar_camera_photo);
		captureIcon = (ImageView) findViewById(R.id.iv_bot_bar_camera_capture);
		settingsIcon = (ImageView) findViewById(R.id.iv_bot_bar_camera_settings);

		cameraController.surfaceView = (SurfaceView) findViewById(R.id.previewSV);

		progressLayout = (FrameLayout) findViewById(R.id.layout_progress_circle);
		progressImage = (ImageView) findViewById(R.id.iv_progress_circle);

		debugLayout = (LinearLayout) findViewById(R.id.ll_dbg);
		debugText = (TextView) findViewById(R.id.tv_dbg);

		// zoom
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		// Every touch on the preview counts as user interaction; the pinch detector sees the event
		// only when zoom is supported, and handlePreviewTouch then handles focus and menu
		// dismissal.
		cameraController.surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				interactionTracker.onUserInteraction();

				if ((cameraController.isZoomSupported)) {
					scaleDetector.onTouchEvent(e);
				}

				handlePreviewTouch(view, e);

				return true;
			}
		});

		optionMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				showOptionMenu();
			}
		});

		// Acts only when the last photo still exists; the viewer setting is a numeric string
		// picking one of four actions, and any other value does nothing.
		photoButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				// 0: internal viewer, 1: external viewer, 2: external editor, 3: ask
				if ((lastPhotoPath != "") && (new File(lastPhotoPath).exists())) {
					int mode = Integer.valueOf(settings.cameraSettings.photoViewer);
					if (mode == 0) {
						openPhotoViewer();
					} else if (mode == 1) {
						openExternalViewer();
					} else if (mode == 2) {
						openExternalEditor();
					} else if (mode == 3) {
						showPhotoOptionsDialog();
					}
				}
			}
		});

		// The on-screen shutter, the camera key and the volume keys all end in takePicture.
		captureButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				takePicture();
			}
		});

		settingsButtonLayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				toggleSettingsPanel();
			}
		});

		// Request code 106 makes onActivityResult reload the POI, address and map when the editor
		// returns.
		pinPoiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				Intent intent = new Intent();
				intent.setClass(MainActivity.this, EditPoiActivity.class);
				startActivityForResult(intent, 106);
				markLeaving();
			}
		});

		paintStyleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				paintStyleDialog.show();
			}
		});

		signatureStampButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SignatureStampActivity.class);
				startActivityForResult(intent, 108);
				markLeaving();
			}
		});

		fileNamingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, FileNamingActivity.class);
				startActivityForResult(intent, 107);
				markLeaving();
			}
		});

		// The current save folder is passed in, and the chosen folder comes back with request code
		// 104.
		folderSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, FolderSelectActivity.class);
				Bundle data = new Bundle();
				data.putString("folder_path", cacheManager.getSaveFolderPath());
				intent.putExtras(data);
				startActivityForResult(intent, 104);
			}
		});

		// show the full bottom bar and the top bar
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				// The bottom bar is made visible when its slide-in starts, so it is drawn while
				// moving in; the collapsed bar and top bar switch visibility when their animations
				// end.
				Animation ac = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_show);
				ac.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						bottomBar.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationEnd(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				bottomBar.startAnimation(ac);

				// The collapsed bar stays visible while it slides away and is removed only at the
				// end of the animation.
				Animation ac2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_hide);
				ac2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						collapsedBottomBar.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				collapsedBottomBar.startAnimation(ac2);

				Animation ac3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_show);

				ac3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						topBar.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				topBar.startAnimation(ac3);

				barsExpanded = true;
			}
		});

		// collapse to the small bottom bar and hide the top bar
		collapseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionTracker.onUserInteraction();

				// Mirrors the expand handler: views sliding out become GONE at the end of their
				// animation, and the collapsed bar becomes visible when its slide-in starts.
				Animation ac = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_hide);
				ac.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						bottomBar.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				bottomBar.startAnimation(ac);

				Animation ac2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_show);
				ac2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						collapsedBottomBar.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationEnd(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				collapsedBottomBar.startAnimation(ac2);

				Animation ac3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_hide);
				ac3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						topBar.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				topBar.startAnimation(ac3);

				barsExpanded = false;
			}
		});

		// measure the bottom bar once to size the thumbnail
		mainLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@SuppressLint("NewApi")
					@Override
					public boolean onPreDraw() {
						// The bottom bar's height is known only once layout has run, so it is read
						// in the first pre-draw pass; a height of 0 or less falls back to 48 dp
						// converted to pixels.
						if (barHeightMeasured == false) {
							thumbnailSize = bottomBar.getHeight();
							if (thumbnailSize <= 0) thumbnailSize = DensityUtil.dpToPx(MainActivity.this, 48);
							barHeightMeasured = true;
						}
						return true;
					}
				});

	}

	/**
	 * Handles a touch on the preview: the first tap closes an open menu, otherwise touch-to-focus
	 * moves the focus frame with the finger and starts autofocus at the release point. The return
	 * value is ignored, since the touch listener always reports the event as consumed.
	 */
	public boolean handlePreviewTouch(View view, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// An open parameter menu is dismissed before the settings panel, so a tap closes only
			// the top-most menu and does not also start focusing.
			if (paramMenu.view != null) {
				paramMenu.dismiss();
			} else if (cameraMenuPanel.view != null) {
				cameraMenuPanel.hide();
			} else {
				// Touch focus starts only when the camera supports at least one focus area and no
				// autofocus is running; the frame is reset to white until a result arrives.
				if ((cameraController.maxFocusAreas > 0) && (!focusing)) {
					focusOverlay.focusRect.setImageDrawable(getResources().getDrawable(R.drawable.focus_rect_white));
					focusOverlay.moveTo((int) e.getX(), (int) e.getY());

					this.touchFocusPending = true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// While the finger moves, the focus frame follows it unless an autofocus is already
			// running.
			if (this.touchFocusPending) {
				if (!focusing) {
					focusOverlay.moveTo((int) e.getX(), (int) e.getY());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Autofocus is requested only if the camera is open and no capture or focus is in
			// progress; the pending flag is cleared in every case so the next touch starts fresh.
			if (this.touchFocusPending) {
				if (!capturing) {
					if (!focusing) {
						if (cameraController.camera != null) {
							// Set before autoFocus so that taps and takePicture are ignored until
							// the callback clears it.
							focusing = true;
							cameraController.setFocusArea((int) e.getX(), (int) e.getY());
							cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean success, Camera aCamera) {
									// The callback clears focusing first, then tints the frame
									// green on success or red on failure and plays the matching
									// sound if sounds are enabled.
									focusing = false;

									if (success) {
										focusOverlay.focusRect.setImageDrawable(getResources().getDrawable(R.drawable.focus_rect_green));

										if (Integer.valueOf(settings.cameraSettings.soundEnable) == 1) {
											if (soundPool != null) {
												soundPool.play(soundIds.get("focus_success"), 1, 1, 0, 0, 1);
											}
										}

									} else {
										focusOverlay.focusRect.setImageDrawable(getResources().getDrawable(R.drawable.focus_rect_red));

										if (Integer.valueOf(settings.cameraSettings.soundEnable) == 1) {
											if (soundPool != null) {
												soundPool.play(soundIds.get("focus_fail"), 1, 1, 0, 0, 1);
											}
										}

									}
								}
							});
						}
					}
				}

				this.touchFocusPending = false;

			}
			break;
		}
		return false;
	}

	/**
	 * Delegates to the overridden openOptionsMenu, which also opens the menu on extra-large
	 * screens.
	 */
	void showOptionMenu() {
		openOptionsMenu();
	}

	/**
	 * Opens the in-app viewer on the save folder with request code 109, and marks the activity as
	 * left.
	 */
	public void openPhotoViewer() {
		MemoryUtil.usedMemoryPercent();

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, PhotoViewerActivity.class);
		Bundle data = new Bundle();
		data.putString("folder_path", cacheManager.getSaveFolderPath());
		intent.putExtras(data);
		startActivityForResult(intent, 109);

		markLeaving();

	}

	/**
	 * Opens the last photo in an outside viewer. Until the recommended viewer app is detected or
	 * the user ticks the checkbox, a dialog is shown first; once it is detected, the skip flag is
	 * set so the dialog no longer appears.
	 */
	void openExternalViewer() {
		if (lastPhotoPath != "") {
			if (settings.skipPhotoPoiPrompt == false) {
				photoPoiInstalled = PackageUtils.isPhotoPoiAppInstalled(this);
				if (photoPoiInstalled) {
					settings.skipPhotoPoiPrompt = true;
				}
			}

			if (settings.skipPhotoPoiPrompt) {
				if (new File(lastPhotoPath).exists()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					File file = new File(lastPhotoPath);
					intent.setDataAndType(getFileUri(file), "image/jpeg");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The viewer is started only when some app can handle the intent; otherwise
					// the tap does nothing.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(intent, 102);
						markLeaving();
					}
				}
			} else {

				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.recommended_dialog);

				Button buttonYes = (Button)dialog.findViewById(R.id.bt_alert_yes);
				Button buttonNo = (Button)dialog.findViewById(R.id.bt_alert_no);

				final CheckBox dontShowAgain = (CheckBox) dialog.findViewById(R.id.cb_dont_show_again);

				buttonYes.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						// The checkbox decides whether the prompt is skipped next time; the store
						// app is used when it is installed, otherwise the web page.
						settings.skipPhotoPoiPrompt = dontShowAgain.isChecked();
						if (googlePlayInstalled) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.samplestudio.photopoi"));
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
							}
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samplestudio.photopoi"));
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
							}
						}

					}
				});

				buttonNo.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// Declining still opens the photo, with the read permission granted for
						// the provider URI.
						settings.skipPhotoPoiPrompt = dontShowAgain.isChecked();
						dialog.dismiss();
						if (new File(lastPhotoPath).exists()) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							File file = new File(lastPhotoPath);
							intent.setDataAndType(getFileUri(file), "image/jpeg");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
							}
						}
					}
				});

				dialog.setCancelable(false);
				dialog.show();
			}

		}
	}

	/**
	 * Hands the last photo to an external editor with read and write permission. The start time in
	 * seconds is saved only when an editor exists, and handleEditorReturn compares it with the
	 * newest image's modification time.
	 */
	void openExternalEditor() {
		editedPhotoPath = lastPhotoPath;

		Uri uri = getFileUri(new File(lastPhotoPath));

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_EDIT);
		intent.setDataAndType(uri, "image/jpeg");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (intent.resolveActivity(getPackageManager()) != null) {
			settings.externalEditTime = System.currentTimeMillis()/1000;
			settings.saveEditTime();
			startActivityForResult(intent, 105);
		}

	}

	/**
	 * Lets the user pick among the in-app viewer, an outside viewer and an outside editor from a
	 * cancelable dialog.
	 */
	void showPhotoOptionsDialog() {

		final Dialog optionDialog = new Dialog(this);
		optionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		optionDialog.setContentView(R.layout.photoviewer_all_3btn_dialog);
		optionDialog.setCancelable(true);
		WindowManager.LayoutParams wmlp = optionDialog.getWindow().getAttributes();

		// The dialog window is anchored to the bottom centre of the screen, near the thumbnail
		// button.
		wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		optionDialog.getWindow().setAttributes(wmlp);

		Button btnInternalViewer = (Button) optionDialog.findViewById(R.id.btn_photoview_internal_viewer);
		Button btnExternalViewer = (Button) optionDialog.findViewById(R.id.btn_photoview_external_viewer);
		Button btnExternalEditor = (Button) optionDialog.findViewById(R.id.btn_photoview_external_editor);

		btnInternalViewer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				openPhotoViewer();
				optionDialog.dismiss();
			}
		});

		btnExternalViewer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				openExternalViewer();
				optionDialog.dismiss();
			}
		});

		btnExternalEditor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				openExternalEditor();
				optionDialog.dismiss();
			}
		});

		optionDialog.show();


	}

	/**
	 * Runs from onResume after an external editor returns. It looks up the newest image in the
	 * media store and decides whether to only refresh the thumbnail, copy the edited file back, or
	 * ask the user to copy or move the new file into the save folder.
	 */
	void handleEditorReturn() {

		final LatestImage latestImage = new LatestImage();
		// loadLatestImage fills latestImage in place; found tells whether any image was returned.
		MediaQuery.loadLatestImage(this, latestImage);

		if (latestImage.found) {
			String latestImageFolderPath = PathUtils.getParentDir(latestImage.path);
			String saveFolderPath = cacheManager.getSaveFolderPath();

			// An edited image that is already in the save folder is only re-shown, unless the
			// editor reported a save. In that case the edited source is copied next to it and the
			// source file is deleted once the copy is made.
			if (latestImageFolderPath.equals(saveFolderPath)) { // new image is in the save folder
				if (editorSaved == false) {
					loadLatestThumbnail();
					showThumbnail();
				} else {
					// The copy keeps the edited file's name in the save folder, passed through
					// uniqueFilePath before use.
					String copyTo = PathUtils.uniqueFilePath(saveFolderPath + "/"
							+ PathUtils.getFileName(this.editedPhotoPath));

					File src = new File(this.editedPhotoPath);
					File dst = new File(copyTo);

					boolean copied = true;
					try {
						PathUtils.copyFile(src, dst);
					} catch (IOException e) {
						e.printStackTrace();
						copied = false;
					}

					String copyFrom = this.editedPhotoPath;
					// The source is deleted only when the copy succeeded, and the scanner
					// broadcast for its old path is sent only when that delete succeeded.
					if (copied && new File(copyFrom).delete()) {
						sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", getFileUri(new File(this.editedPhotoPath))));
					}

					String[] lastEditedFile = new String[1];
					lastEditedFile[0] = copyTo;
					scanMedia(lastEditedFile);

					loadLatestThumbnail();
					showThumbnail();
				}

			} else {

				// externalEditTime is stored in seconds (openExternalEditor). If the newest image is no
				// newer than the edit start, the editor produced nothing new and only the
				// thumbnail is refreshed.
				if (settings.externalEditTime >= latestImage.dateModified) {
					loadLatestThumbnail();
					showThumbnail();
				} else {

					// The dialog cannot be cancelled, so one of its three buttons must be pressed;
					// each of them refreshes the thumbnail before closing.
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.photo_external_edit_return_dialog);
					dialog.setCancelable(false);

					TextView desciption = (TextView)dialog.findViewById(R.id.tv_desciption);
					Button btnCopy = (Button)dialog.findViewById(R.id.btn_copy);
					Button btnMove = (Button)dialog.findViewById(R.id.btn_move);
					Button btnCancel = (Button)dialog.findViewById(R.id.btn_cancel);

					// Moving is offered only when the new file is on primary storage; otherwise
					// the move button is hidden and only copying is suggested.
					if (PathUtils.isOnPrimaryStorage(latestImageFolderPath)) {
						desciption.setText(getString(R.string.photo_editor_save_file_to) +
								" " +
								latestImage.path
								+ ".\n\n"
								+ getString(R.string.do_you_want_to_copy_move));
					} else {
						desciption.setText(getString(R.string.photo_editor_save_file_to) +
								" " +
								latestImage.path
								+ ".\n\n"
								+ getString(R.string.do_you_want_to_copy));
						btnMove.setVisibility(View.GONE);
					}

					btnCopy.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							String fileName = PathUtils.getFileName(latestImage.path);
							// The copy keeps the file name, passed through uniqueFilePath, and on
							// failure only a toast is shown before the target path is scanned.
							String copyTo = PathUtils.uniqueFilePath(saveFolderPath + "/" + fileName);

							File src = new File(latestImage.path);
							File dst = new File(copyTo);

							try {
								PathUtils.copyFile(src, dst);
							} catch (IOException e) {
								e.printStackTrace();
								ToastUtil.show(MainActivity.this, getString(R.string.status_save_image_failed));
							}

							String[] lastEditedFile = new String[1];
							lastEditedFile[0] = copyTo;
							scanMedia(lastEditedFile);

							// The folder is re-read only after a fixed 300 ms pause, which blocks
							// the UI thread for that time.
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							loadLatestThumbnail();
							showThumbnail();

							dialog.dismiss();
						}
					});

					btnMove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							String fileName = PathUtils.getFileName(latestImage.path);
							String copyTo = PathUtils.uniqueFilePath(saveFolderPath + "/" + fileName);

							boolean moved = PathUtils.moveFile(new File(latestImage.path), new File(copyTo));

							// After a move the old MediaStore row is removed by its id, so the
							// gallery does not list a missing file. A failed move keeps the row,
							// since removing it would remove the file as well.
							if (moved) {
								getContentResolver().delete(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										MediaStore.Images.Media._ID+"="+latestImage.id, null);
							}

							String[] lastEditedFile = new String[1];
							lastEditedFile[0] = copyTo;
							scanMedia(lastEditedFile);

							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							loadLatestThumbnail();
							showThumbnail();

							dialog.dismiss();
						}
					});

					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							loadLatestThumbnail();
							showThumbnail();
							dialog.dismiss();
						}
					});

					dialog.show();

				}
			}
		} else {
			loadLatestThumbnail();
			showThumbnail();
		}

	}

	/**
	 * Starts a capture only when no focus or capture is running and the camera is ready. It
	 * re-checks the save folder, marks the capture as running, shows the spinner and hands
	 * pictureCallback to the camera.
	 */
	void takePicture() {

		if ((focusing) || (capturing)) {

		} else {
			if (cameraController.ready) {

				// checkSaveFolder returns true only when it switched to a default folder, and only
				// then is the watcher moved to the new folder here.
				if (checkSaveFolder()) {
					folderObserver = createFolderObserver(cacheManager.getSaveFolderPath());
					folderObserver.startWatching();
				}
				// ready is cleared before takePicture, so a second press during the capture is
				// rejected even before capturing is checked.
				cameraController.releasePreviewRef();

				cameraController.ready = false;

				capturing = true;
				progressLayout.bringToFront();

				// The spinner loop starts 200 ms later and keeps going while capturing stays true;
				// resetProgressIndicator draws step 0 straight away.
				progressHandler.postDelayed(progressRunnable, 200);

				resetProgressIndicator();

				progressLayout.setVisibility(View.VISIBLE);
				// Only the JPEG callback is passed; shutter and raw callbacks are null.
				cameraController.camera.takePicture(null, null, pictureCallback);
			}
		}
	}

	/**
	 * Draws the wait image unrotated and resets the step count; waitBitmap must already have been
	 * loaded by initResources.
	 */
	void resetProgressIndicator() {
		progressStep = 0;
		Matrix mat = new Matrix();
		mat.postRotate(0);
		Bitmap rotatedBitmap = Bitmap.createBitmap(waitBitmap, 0, 0, waitBitmap.getWidth(), waitBitmap.getHeight(), mat, true);

		BitmapDrawable tempDrawable = new BitmapDrawable(rotatedBitmap);
		progressImage.setBackgroundDrawable(tempDrawable);
	}

	/**
	 * Each call advances the spinner one step and redraws it rotated. With 12 steps, step 5 gives
	 * 5 * 360 / 12 = 150 degrees in integer arithmetic; after step 12 (360 degrees) the count goes
	 * back to 0.
	 */
	void advanceProgressIndicator() {
		progressStep++;
		Matrix mat = new Matrix();
		float indicatorUpdateAngle = progressStep * 360 / progressSteps;
		mat.postRotate(indicatorUpdateAngle);
		Bitmap rotatedBitmap = Bitmap.createBitmap(waitBitmap, 0, 0, waitBitmap.getWidth(), waitBitmap.getHeight(), mat, true);

		BitmapDrawable tempDrawable = new BitmapDrawable(rotatedBitmap);
		progressImage.setBackgroundDrawable(tempDrawable);

		if (progressStep >= progressSteps) {
			progressStep = 0;
		}
	}

	/**
	 * Opens the settings panel and highlights its button when closed; when open, closes the
	 * parameter menu first and then the panel.
	 */
	@SuppressLint("NewApi")
	void toggleSettingsPanel() {
		if (cameraMenuPanel.view == null) {
			cameraMenuPanel.show();

			if (sdkVersion>=Build.VERSION_CODES.JELLY_BEAN) {
				settingsButtonLayout.setBackground(getResources().getDrawable(R.drawable.selector_btn_camera_settings_enabled));
			} else {
				settingsButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_camera_settings_enabled));
			}
		} else {
			paramMenu.dismiss();
			cameraMenuPanel.hide();
		}
	}

	/**
	 * Dispatches results from the screens this activity starts. Codes 104 to 106 and 103 update
	 * settings or state; code 101 finishes a capture request from another app, returning the kept
	 * image or deleting the unwanted files.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			// The chosen folder is saved before checkSaveFolder runs, so a folder that is not on
			// primary storage is replaced by a default at once.
			case 104: // folder selection
				if(resultCode == RESULT_OK){
					Bundle extras = intent.getExtras();
					if (extras != null) {

						settings.folderPath = extras.getString("folder_path");

						settings.saveFolderPath();

						// Both branches re-create the watcher on the resulting folder; only the
						// branch where no fallback happened shows a toast with the chosen path.
						if(checkSaveFolder()){
							folderObserver = createFolderObserver(cacheManager.getSaveFolderPath());
							folderObserver.startWatching();
						}else{
							ToastUtil.show(MainActivity.this, getString(R.string.save_folder_path_equal) + settings.folderPath);

							folderObserver = createFolderObserver(cacheManager.getSaveFolderPath());
							folderObserver.startWatching();
						}

					}
				}
				break;
			// Only the flags are set here; the actual handling runs in onResume, which follows
			// this callback.
			case 105: // external editor
				if(resultCode == RESULT_OK){
					returnedFromEditor = true;
					editorSaved = true;
				} else {
					returnedFromEditor = true;
					editorSaved = false;
				}
				break;
			// The POI editor may have changed the pinned location, so the POI, address and map are
			// reloaded in that order.
			case 106: // pin style
				settings.loadPoi();
				locationManager.reloadPoi();
				locationManager.reloadAddress();
				locationManager.refreshMap();
				break;
			// Marks a pending purchase as confirmed before the helper processes the result.
			case 103: // purchase
				if(adsHelper.purchasePending){
					adsHelper.purchaseConfirmed = true;
				}
				adsHelper.onPurchaseResult();
				break;
			// The save screen reports in "bPhotoSaved" whether the user kept the shot; yes returns
			// it to the calling app, no deletes the files of this capture.
			case 101: // image save check
				if (resultCode == RESULT_OK && intent.getExtras() != null) {
					boolean yes = intent.getExtras().getBoolean("bPhotoSaved");

					if (yes) {

						Intent intentEdit = new Intent();

						// Held so that createMapPhoto and the photo paths are read under the same
						// lock processPicture uses.
						synchronized (locationManager.results) {
							if (createMapPhoto) {

								// When the caller gave an output URI, the chosen file is copied
								// there first; a failed copy is only printed and the result is
								// still sent with that URI.
								if (hasOutputUri == true) {
									File sourceFile = new File(mapPhotoPath);
									try {
										copyToOutputUri(sourceFile);
									} catch (IOException ex) {
										ex.printStackTrace();
									}

									intentEdit.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
									Bundle result = new Bundle();
									// A small preview is put in the "data" extra, decoded with
									// calcSampleSize and rotated by its EXIF orientation; the 100
									// by 100 arguments do not change the sample size.
									intentEdit.putExtra("data", loadSampledBitmap(mapPhotoPath, 100, 100));
									intentEdit.putExtras(result);

								} else {
									intentEdit.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(new File(mapPhotoPath)));
									Bundle result = new Bundle();
									intentEdit.putExtra("data", loadSampledBitmap(mapPhotoPath, 100, 100));
									intentEdit.putExtras(result);
								}

							} else {

								if (hasOutputUri == true) {
									File sourceFile = new File(originalPhotoPath);
									try {
										copyToOutputUri(sourceFile);
									} catch (IOException ex) {
										ex.printStackTrace();
									}

									intentEdit.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
									Bundle result = new Bundle();
									intentEdit.putExtra("data", loadSampledBitmap(originalPhotoPath, 100, 100));
									intentEdit.putExtras(result);

								} else {
									intentEdit.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(new File(originalPhotoPath)));
									Bundle result = new Bundle();
									intentEdit.putExtra("data", loadSampledBitmap(originalPhotoPath, 100, 100));
									intentEdit.putExtras(result);
								}

							}

						}
						// The activity returns RESULT_OK to the caller and closes.
						setResult(RESULT_OK,intentEdit);
						finish();
					} else {
						// Removes the files of this capture and their media store rows.
						deleteSavedFiles();
					}

				}
				break;

			default:
				break;
		}
	}

	/**
	 * Streams a saved photo into the caller's output URI. For a file-scheme URI the canonical
	 * target path is checked first: if it equals the app's data directory or lies beneath it, an
	 * IOException is thrown and nothing is written.
	 */
	private void copyToOutputUri(File source) throws IOException {
		// Canonical paths resolve symbolic links and ".." segments, so the prefix test compares
		// real locations; the separator is appended so that a sibling directory whose name merely
		// starts with the same text is not matched.
		if (ContentResolver.SCHEME_FILE.equals(outputUri.getScheme())) {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(outputPath).getCanonicalPath();
			if (target.equals(dataDir) || target.startsWith(dataDir + File.separator)) {
				throw new IOException("Cannot write to " + outputPath);
			}
		}
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = getContentResolver().openOutputStream(outputUri);
			if (out == null) {
				throw new IOException("Cannot open " + outputUri);
			}
			try {
				// Copies in 8 KB chunks until read returns -1; both streams are closed in finally
				// blocks, and a null stream from the resolver is reported as an IOException.
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Called whenever a sub-screen is opened; besides setting the flag it increments two counters
	 * kept in settings.
	 */
	void markLeaving() {
		leftToSubActivity = true;

		settings.adRsmBtnClickTotCnt++;
		settings.adRsmBtnClickCnt++;
	}

	/**
	 * Formats one decimal with an explicit plus sign for positive values, so 2.34 gives "+2.3", 0
	 * gives "0.0" and -1.24 gives "-1.2". The decimal separator follows the default locale.
	 */
	public String formatSignedFloat(float a) {
		if (a>0) {
			return String.format("+%.1f",a);
		} else {
			return String.format("%.1f",a);
		}
	}

	/**
	 * Asks ImageSaveActivity whether to keep the shot, passing the overlaid photo when one was
	 * created and the original otherwise; the answer comes back with request code 101.
	 */
	public void showImageSaveActivity() {
		synchronized (locationManager.results) {

			if (createMapPhoto) {
				if (mapOutputMode == 1) {

					Intent intent = new Intent();
					intent.setClass(MainActivity.this, ImageSaveActivity.class);
					Bundle data = new Bundle();
					data.putString("photo_path", mapPhotoPath);
					intent.putExtras(data);
					startActivityForResult(intent, 101);

				} else {

					Intent intent = new Intent();
					intent.setClass(MainActivity.this, ImageSaveActivity.class);
					Bundle data = new Bundle();
					data.putString("photo_path", mapPhotoPath);
					intent.putExtras(data);
					startActivityForResult(intent, 101);

				}
			} else {

				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ImageSaveActivity.class);
				Bundle data = new Bundle();
				data.putString("photo_path", originalPhotoPath);
				intent.putExtras(data);
				startActivityForResult(intent, 101);

			}
		}
	}

	/**
	 * Runs inside doInBackground after pictureCallback has written the raw file. It writes EXIF to
	 * the original, decides whether an overlaid copy is made, draws and saves it, copies the EXIF
	 * tags across and sets lastPhotoPath and thumbnail for the UI thread to show.
	 */
	@SuppressLint("NewApi")
	public void processPicture() {
		// Photo processing holds the locationManager.results lock so the location, address and map
		// cannot change while being written into EXIF and the overlay.
		synchronized (locationManager.results) {

			// A GPS setting of 0 writes only the orientation; any other value also writes the
			// current location.
			int gpsUse = Integer.valueOf(settings.cameraSettings.gpsUse);

			if (gpsUse == 0) {
				writeExif(originalPhotoPath, true, false);
			} else {
				writeExif(originalPhotoPath, true, true);
			}

			// Example: GPS use 1 with picture save 0 creates a map copy and keeps both files; GPS
			// use 0 creates no copy and keeps only the original.
			mapOutputMode = Integer.valueOf(settings.cameraSettings.gpsPictureSave);

			if (AppPaths.defaultStyleIndex == Constants.mode) {
				createMapPhoto = ((gpsUse == 1) || (gpsUse == 2)) && ((mapOutputMode == 0) || (mapOutputMode == 1));
			}

			if (createMapPhoto) {

				Bitmap temp = null;

				// Drawing on a Canvas needs a mutable bitmap; from Honeycomb on the decoder can
				// return one directly, before that an immutable result is copied through a
				// temporary file.
				if(sdkVersion>=Build.VERSION_CODES.HONEYCOMB){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					temp = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					temp = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
					if (!temp.isMutable()) {
						temp = copyBitmapThroughFile(temp);
					}
				}

				Canvas canvas = new Canvas(temp);

				int alignmentMode = Integer.valueOf(settings.cameraSettings.alignmentMode);

				// Alignment mode 1 swaps the two landscape codes 6 and 8 before the overlay is
				// drawn; the same swap is applied for EXIF and the thumbnail so all three agree.
				int pictureRotation = captureOrientation;
				if (alignmentMode == 1) {
					if (pictureRotation == 8)
						pictureRotation = 6;
					else if (pictureRotation == 6)
						pictureRotation = 8;
				}

				OverlayParams params = OverlayParams.from(settings);

				// The overlay text, address and map are drawn into the photo pixels from
				// locationManager.results, which the surrounding lock keeps unchanged during the
				// draw.
				OverlayRenderer.drawOverlay(true, canvas, paintSet, locationManager.results, pictureRotation, params);

				// The thumbnail is made from the overlaid bitmap before it is compressed and
				// recycled.
				createThumbnail(temp);

				if (!saveJpeg(temp, mapPhotoPath)) {
					ToastUtil.show(this, getString(R.string.status_save_image_failed));
				} else {

					// The full-size bitmap is freed only after a successful save; on failure it is
					// not recycled and lastPhotoPath keeps its previous value.
					if (!temp.isRecycled()) {
						temp.recycle(); // only after the result has been saved
					}
					System.gc();

					// Compressing a bitmap writes a JPEG without the camera's metadata, so the
					// tags of the original are copied to the new file afterwards.
					copyExif(originalPhotoPath, mapPhotoPath);

					// Mode 1 keeps only the overlaid file and deletes the original; in both cases
					// the overlaid file becomes the last photo.
					if (mapOutputMode == 1) {
						new File(originalPhotoPath).delete();
						lastPhotoPath = mapPhotoPath;
					} else { // 2 results
						lastPhotoPath = mapPhotoPath;
					}

				}
			} else { // only one result

				// Without an overlay the thumbnail is decoded at reduced size straight from the
				// raw bytes.
				createThumbnailFromBytes(pictureData);
				lastPhotoPath = originalPhotoPath;

			}
		}
	}

	/**
	 * Tells the media scanner about exactly the files this capture left on disk: the overlaid file
	 * alone in mode 1, both files otherwise, or the original when no copy was made.
	 */
	public void scanSavedFiles() {

		synchronized (locationManager.results) {
			if (createMapPhoto) {
				if (mapOutputMode == 1) {
					scanFiles(mapPhotoPath, null);
				} else {
					scanFiles(originalPhotoPath, mapPhotoPath);
				}
			} else {
				scanFiles(originalPhotoPath, null);
			}
		}
	}

	/**
	 * Mirrors scanSavedFiles for a shot the user rejected; each media store row is removed by its
	 * data path, and only after the file itself was deleted.
	 */
	public void deleteSavedFiles() { // image not saved
		synchronized (locationManager.results) {
			if (createMapPhoto) {
				if (mapOutputMode == 1) {
					if (new File(mapPhotoPath).delete()) {
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"_data=?", new String[] { mapPhotoPath });
					}
				} else {
					if (new File(originalPhotoPath).delete()) {
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"_data=?", new String[] { originalPhotoPath });
					}
					if (new File(mapPhotoPath).delete()) {
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"_data=?", new String[] { mapPhotoPath });
					}
				}
			} else {
				if (new File(originalPhotoPath).delete()) {
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"_data=?", new String[] { originalPhotoPath });
				}
			}
		}
	}

	/**
	 * Squashes the full image to a thumbnailSize square and then rotates it to match the capture
	 * orientation.
	 */
	public void createThumbnail(Bitmap temp) {

		thumbnail = Bitmap.createScaledBitmap(temp, thumbnailSize, thumbnailSize, false);

		Matrix matrix = new Matrix();

		int alignmentMode = Integer.valueOf(settings.cameraSettings.alignmentMode);
		int pictureRotation = captureOrientation;

		if (alignmentMode == 1) {
			if (pictureRotation==8)
				pictureRotation=6;
			else if (pictureRotation==6)
				pictureRotation=8;
		}

		// EXIF code 1 needs no turn, 6 turns 90 degrees, 3 turns 180 and 8 turns 270; any other
		// code leaves the matrix as identity.
		if (pictureRotation==1)
			matrix.postRotate(0);
		else if (pictureRotation==8)
			matrix.postRotate(270);
		else if (pictureRotation==3)
			matrix.postRotate(180);
		else if (pictureRotation==6)
			matrix.postRotate(90);

		thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);

	}

	/**
	 * Picks a decoder sample size from the pixel count alone. A 4000 by 3000 image has 12,000,000
	 * pixels, above 4096*2048 = 8,388,608, so it gets 32; a 1920 by 1080 image has 2,073,600
	 * pixels, above 1024*512 but not above 2048*1024, so it gets 8. Anything up to 524,288 pixels
	 * gets 4.
	 */
	public static int calcSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize;
		if (options.outWidth*options.outHeight > 8192*4096) {
			sampleSize = 64;
		} else if (options.outWidth*options.outHeight > 4096*2048) {
			sampleSize = 32;
		} else if (options.outWidth*options.outHeight > 2048*1024) {
			sampleSize = 16;
		} else if (options.outWidth*options.outHeight > 1024*512) {
			sampleSize = 8;
		} else {
			sampleSize = 4;
		}
		return sampleSize;
	}

	/**
	 * Decodes the raw JPEG bytes at reduced size, then rotates the result with the same
	 * orientation rules as createThumbnail.
	 */
	public void createThumbnailFromBytes(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// With inJustDecodeBounds the first decode only fills outWidth and outHeight; for example
		// 4000 by 3000 yields sample size 32 and a decoded bitmap of about 125 by 94.
		options.inJustDecodeBounds = true;
		thumbnail = BitmapFactory.decodeByteArray(data, 0, pictureData.length, options);
		options.inSampleSize = calcSampleSize(options, thumbnailSize, thumbnailSize);
		options.inJustDecodeBounds = false;
		thumbnail = BitmapFactory.decodeByteArray(data, 0, pictureData.length, options);

		Matrix matrix = new Matrix();

		int alignmentMode = Integer.valueOf(settings.cameraSettings.alignmentMode);
		int pictureRotation = captureOrientation;

		if (alignmentMode == 1) {
			if (pictureRotation==8)
				pictureRotation=6;
			else if (pictureRotation==6)
				pictureRotation=8;
		}

		if (pictureRotation==1)
			matrix.postRotate(0);
		else if (pictureRotation==8)
			matrix.postRotate(270);
		else if (pictureRotation==3)
			matrix.postRotate(180);
		else if (pictureRotation==6)
			matrix.postRotate(90);

		thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
	}

	/**
	 * Scans the save folder for the most recently modified image with an accepted extension, sets
	 * lastPhotoPath to it and decodes a reduced, EXIF-rotated thumbnail; an unreadable or empty
	 * folder, or one with no accepted file, clears both.
	 */
	public void loadLatestThumbnail() { // update thumbnail from the newest image in the save folder

		File myPath = new File(cacheManager.getSaveFolderPath());
		File[] files = myPath.listFiles();

		// listFiles returns null when the path is not a readable directory, which is handled like
		// an empty folder.
		if (files == null) {
			lastPhotoPath = "";
			thumbnail = null;

		} else if (files.length == 0) {
			lastPhotoPath = "";
			thumbnail = null;

		} else {

			File latestFile = null;

			// Directories are skipped. The first accepted file becomes the candidate, and a later
			// file replaces it only if it is newer and also accepted, so the result is the newest
			// accepted file, with the earlier one kept on a tie.
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					if(latestFile == null){
						String fileName = files[i].getName();
						// The extension is the text after the last dot, so "a.JPG" gives "JPG",
						// matched without regard to case; a name without a dot yields the whole
						// name, which never matches.
						String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

						// The image filter limits the accepted extensions. webp is accepted only
						// on API 14 and up.
						if (AppPaths.imageFilter == ActivityConfig.ALL_IMAGES) {
							if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("gif"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("png"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("bmp"))
								latestFile = files[i];
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								if (fileExt.equalsIgnoreCase("webp"))
									latestFile = files[i];
							}
						} else if (AppPaths.imageFilter == ActivityConfig.JPEG_PNG) {
							if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("png"))
								latestFile = files[i];

						} else {
							if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg"))
								latestFile = files[i];
						}
					} else if (latestFile.lastModified() < files[i].lastModified()){
						// Same acceptance test as for the first candidate, applied to a newer
						// file.
						String fileName = files[i].getName();
						String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

						if (AppPaths.imageFilter == ActivityConfig.ALL_IMAGES) {
							if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("gif"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("png"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("bmp"))
								latestFile = files[i];
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								if (fileExt.equalsIgnoreCase("webp"))
									latestFile = files[i];
							}
						} else if (AppPaths.imageFilter == ActivityConfig.JPEG_PNG) {
							if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg"))
								latestFile = files[i];
							if (fileExt.equalsIgnoreCase("png"))
								latestFile = files[i];

						} else {
							if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg"))
								latestFile = files[i];
						}
					}
				}
			}


			// Nothing accepted was found, so the thumbnail button is cleared.
			if (latestFile == null) {
				lastPhotoPath = "";
				thumbnail = null;
			} else {
				lastPhotoPath = latestFile.getAbsolutePath();

				// Decodes in two passes: bounds first, then the pixels with the sample size from
				// calcSampleSize.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(latestFile.getAbsolutePath(), options);
				options.inSampleSize = calcSampleSize(options, thumbnailSize, thumbnailSize);
				options.inJustDecodeBounds = false;
				thumbnail = BitmapFactory.decodeFile(latestFile.getAbsolutePath(), options);

				// A missing or unreadable orientation tag leaves the image unrotated;
				// ORIENTATION_ROTATE_90 turns it 90 degrees, and so on.
				if (thumbnail != null) {

					ExifInterface aExifInterface = null;
					int orientation = ExifInterface.ORIENTATION_NORMAL;
					try {
						aExifInterface = new ExifInterface(latestFile.getAbsolutePath());
						if (aExifInterface != null) {
							String orientString = aExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
							if (orientString != null) orientation = Integer.valueOf(orientString);
						} else orientation = ExifInterface.ORIENTATION_NORMAL;
					} catch (IOException e) {
						e.printStackTrace();
					}

					Matrix aMatrix = new Matrix();

					if (orientation==ExifInterface.ORIENTATION_NORMAL)
						aMatrix.postRotate(0);
					else if (orientation==ExifInterface.ORIENTATION_ROTATE_270)
						aMatrix.postRotate(270);
					else if (orientation==ExifInterface.ORIENTATION_ROTATE_180)
						aMatrix.postRotate(180);
					else if (orientation==ExifInterface.ORIENTATION_ROTATE_90)
						aMatrix.postRotate(90);

					thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), aMatrix, true);

				} else {
					// When the file cannot be decoded, a placeholder drawable is shown, while
					// lastPhotoPath still points to the file.
					thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo);
				}

			}

		}

	}

	public void showThumbnail() {

		if (thumbnail == null) {
			photoThumbnailView.setImageBitmap(null);
		} else {
			photoThumbnailView.setImageBitmap(thumbnail);
		}
	}

	/**
	 * Writes the capture orientation and, if asked, the current GPS fix into the file's EXIF block
	 * and saves it; if opening or saving throws an IOException, nothing is written.
	 */
	public void writeExif(String filePath, Boolean bCameraRotation, Boolean bWithLocation) {
		try {
			final ExifInterface exif = new ExifInterface(filePath);

			// The orientation is the captureOrientation snapshot, with codes 6 and 8 swapped in
			// alignment mode 1.
			if (bCameraRotation) {
				int alignmentMode = Integer.valueOf(settings.cameraSettings.alignmentMode);
				int pictureRotation = captureOrientation;
				if (alignmentMode == 1) {
					if (pictureRotation == 8)
						pictureRotation = 6;
					else if (pictureRotation == 6)
						pictureRotation = 8;
				}
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(pictureRotation));

			}

			// Nothing is written when there is no fix yet; the coordinates are stored as unsigned
			// degree, minute and second rationals with the sign moved to the reference tags.
			if (bWithLocation) {
				Location aLocation = locationManager.results.location;
				if (aLocation != null)
				{
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatDmsRational(aLocation.getLatitude()));
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatDmsRational(aLocation.getLongitude()));

					// A value of exactly 0 counts as south or west, since only strictly positive
					// values get N or E.
					if (aLocation.getLatitude() > 0) {
						exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
					} else {
						exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
					}

					if (aLocation.getLongitude() > 0) {
						exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
					} else {
						exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
					}

					if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
						if (aLocation.hasAltitude()) {
							double altitude = aLocation.getAltitude();
							// The altitude is kept to two decimals as hundredths: 123.456 m
							// becomes "12345/100" with reference "0"; a negative altitude gets
							// reference "1".
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.valueOf((int) (altitude * 100)) + "/100");
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, String.valueOf(altitude >= 0 ? 0 : 1)); // 0: above sea level, 1: below sea level
						}
					}

					if (aLocation.getProvider() != null) {
						exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, aLocation.getProvider().toUpperCase());
					}

					// A fix without a time falls back to the current time; date and time are
					// formatted in UTC with the US locale so the digits and separators follow the
					// EXIF layout.
					long when = aLocation.getTime(); // UTC time

					if (when == 0) {
						when = System.currentTimeMillis();
					}

					Date aDate = new Date(when);
					java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
					utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
					CharSequence dateString = utc.format(aDate);
					utc.applyPattern("HH:mm:ss"); // 00-23, in UTC as EXIF wants
					CharSequence timeString = utc.format(aDate);
					exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateString.toString());
					exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, timeString.toString());
				}
			}

			// saveAttributes rewrites the file with the collected tags; nothing reaches the file
			// until this call.
			exif.saveAttributes();
		}
		catch (IOException aIOException) {
		}
	}

	// degrees/minutes/seconds rational string for EXIF
	String formatDmsRational(double dataIn) {
		// Works on the absolute value, because the hemisphere is written separately.
		double data = 0;
		if (dataIn > 0) {
			data = dataIn;
		} else {
			data = -dataIn;
		}

		// Example: 12.75 gives degree 12, then 0.75 * 60 = 45 minutes and 0 left for seconds, so
		// "12/1,45/1,0/1000"; seconds are kept in thousandths by multiplying the remaining
		// fraction of a minute by 60000.
		StringBuilder sb = new StringBuilder();
		int degree = (int) data;
		sb.append(Integer.toString(degree));
		sb.append("/1,");
		data = (data - degree) * 60.0;
		int minute = (int) data;
		sb.append(Integer.toString(minute));
		sb.append("/1,");
		data = (data - minute) * 60000.0;
		int second = (int) data;
		sb.append(Integer.toString(second));
		sb.append("/1000");

		return sb.toString();

	}

	/**
	 * Resizes the preview surface to the size chosen by the camera controller, keeping its other
	 * layout parameters.
	 */
	public void updatePreviewLayout() { // refit the surface to the preview size
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cameraController.surfaceView.getLayoutParams();
		params.width = cameraController.previewWidth;
		params.height = cameraController.previewHeight;
		cameraController.surfaceView.setLayoutParams(params);
	}

	/**
	 * Returns the text of one file-name component, or "" when the key is unknown or its checkbox
	 * is off; buildFileName skips empty components.
	 */
	String buildNamePart(String part) {
		if (part.equals("custom1")) {
			if (settings.ffnCustom1Cb) {
				return settings.ffnCustom1Et;
			}
		} else if (part.equals("custom2")) {
			if (settings.ffnCustom2Cb) {
				return settings.ffnCustom2Et;
			}
		} else if (part.equals("custom3")) {
			if (settings.ffnCustom3Cb) {
				return settings.ffnCustom3Et;
			}
		} else if (part.equals("cumulative")) {
			if (settings.cumulativeEnabled) {

				String cumulative = "";
				try {
					// The running number is padded to five digits, so "7" becomes "00007"; a value
					// that cannot be parsed or formatted yields "00001" and resets the stored
					// number to "1".
					cumulative = String.format(Locale.US, "%05d", Integer.valueOf(settings.cumulativeNumber));
				} catch (NullPointerException | NumberFormatException e) {
					cumulative = "00001";
					settings.cumulativeNumber = "1";
				} catch (IllegalFormatException e) {
					cumulative = "00001";
					settings.cumulativeNumber = "1";
				}

				return cumulative;
			}
		} else if (part.equals("datetime")) {
			if (settings.ffnDatetimeCb) {

				String date = "";
				String time = "";
				String result = "";

				Date now = new Date(System.currentTimeMillis());
				CharSequence dateString;
				// The date part optionally carries the weekday in brackets, and the time uses
				// either a 24-hour "kkmmss" form or a 12-hour form with the AM/PM marker, joined
				// with "_".
				if (settings.ffnDatetimeWeekCb == true) {
					dateString = DateFormat.format("yyyyMMdd(E)", now.getTime());
				} else {
					dateString = DateFormat.format("yyyyMMdd", now.getTime());
				}

				CharSequence timeString;
				if (settings.ffnDatetime24Cb == true) {
					timeString = DateFormat.format("kkmmss", now.getTime());
				} else {
					timeString = DateFormat.format("hhmmss(aa)", now.getTime());
				}

				date = dateString.toString();
				time = timeString.toString();

				result = date + "_" + time;

				return result;
			}
		} else if (part.equals("address")) {
			if (settings.ffnAddressCb) {

				String line1 = "";
				String line2 = "";
				String line3 = "";
				String line4 = "";

				// Selected address lines are joined with "__", from country (line4) down to street
				// (line1); a blank selected line is replaced by its placeholder name, so country
				// "X" with an empty locality gives "X__line2".
				boolean concatedFormer = false;
				String concateChar = "__";
				// With device location the lines come from the reverse-geocoded address under the
				// results lock, each null turned into ""; otherwise the manually entered address
				// is used.
				if (settings.useDeviceLocation == true) {
					synchronized (locationManager.results) {
						if (locationManager.results.address != null) {

							line4 = locationManager.results.address.getCountryName(); // country
							line3 = AddressUtil.getAdminRegion(locationManager.results.address);
							line2 = AddressUtil.getLocalityName(locationManager.results.address);
							line1 = locationManager.results.address.getAddressLine(0); // road and number

							if (line4 == null) {
								line4 = "";
							}

							if (line3 == null) {
								line3 = "";
							}

							if (line2 == null) {
								line2 = "";
							}

							if (line1 == null) {
								line1 = "";
							}

						} else {
							line4 = "";
							line3 = "";
							line2 = "";
							line1 = "";
						}

					}
				} else {
					line4 = settings.manualCountry;
					line3 = settings.manualAdminArea;
					line2 = settings.manualLocality;
					line1 = settings.manualStreet;

				}

				String result = "";

				if (settings.ffnAddressLine4Cb == true) {
					if (line4.trim().length() == 0) {
						line4 = "line4";
					}
					result = result + line4;
					concatedFormer = true;
				}

				if (settings.ffnAddressLine3Cb == true) {
					if (line3.trim().length() == 0) {
						line3 = "line3";
					}
					if (concatedFormer) {
						result = result + concateChar;
					} else {
						concatedFormer = true;
					}
					result = result + line3;
				}

				if (settings.ffnAddressLine2Cb == true) {
					if (line2.trim().length() == 0) {
						line2 = "line2";
					}
					if (concatedFormer) {
						result = result + concateChar;
					} else {
						concatedFormer = true;
					}
					result = result + line2;
				}

				if (settings.ffnAddressLine1Cb == true) {
					if (line1.trim().length() == 0) {
						line1 = "line1";
					}
					if (concatedFormer) {
						result = result + concateChar;
					} else {
						concatedFormer = true;
					}
					result = result + line1;
				}

				return result;
			}
		} else if (part.equals("latlng")) {
			if (settings.ffnLatlngCb) {

				boolean concatedFormer = false;
				String concateChar = "__";

				String decimalText = "";
				String dmsText = "";

				double lat = 0;
				double lng = 0;

				if (settings.useDeviceLocation == true) {
					synchronized (locationManager.results) {
						if (locationManager.results.location != null) {
							lat = locationManager.results.location.getLatitude();
							lng = locationManager.results.location.getLongitude();
						}
					}
				} else {
					lat = settings.manualLatitude;
					lng = settings.manualLongitude;

				}

				String result = "";

				if (settings.ffnLatlngDecimalCb == true) {
					// The decimal form joins latitude and longitude, each rounded to 6 decimals,
					// with "_"; without a location, 0 is used for both.
					decimalText = String.valueOf(GeoUtil.roundTo(lat, 6)) + "_" + String.valueOf(GeoUtil.roundTo(lng, 6));
					result = result + decimalText;
					concatedFormer = true;
				}

				// The degree-minute-second form is appended after a "__" separator when the
				// decimal form is also present.
				if (settings.ffnLatlngDmsCb == true) {
					dmsText = GeoUtil.formatLatitude(Double.valueOf(lat)) + "_" + GeoUtil.formatLongitude(lng);

					if (concatedFormer) {
						result = result + concateChar;
					} else {
						concatedFormer = true;
					}
					result = result + dmsText;
				}

				return result;
			}
		}

		return "";
	}

	/**
	 * Builds the core file name from up to seven components in the order the settings give, each
	 * followed by "___", then strips characters that are not allowed in file names. For example
	 * custom text "trip" and running number 7 give "trip___00007___".
	 */
	String buildFileName() {
		String result = "";
		String component = "";

		component = buildNamePart(settings.filenameOrder0);
		if (component.trim().length() > 0) {
			result = result + component;
			result = result + "___";
		}

		component = buildNamePart(settings.filenameOrder1);

		if (component.trim().length() > 0) {
			result = result + component;
			result = result + "___";
		}

		component = buildNamePart(settings.filenameOrder2);

		if (component.trim().length() > 0) {
			result = result + component;
			result = result + "___";
		}

		component = buildNamePart(settings.filenameOrder3);

		if (component.trim().length() > 0) {
			result = result + component;
			result = result + "___";
		}

		component = buildNamePart(settings.filenameOrder4);

		if (component.trim().length() > 0) {
			result = result + component;
			result = result + "___";
		}

		component = buildNamePart(settings.filenameOrder5);

		if (component.trim().length() > 0) {
			result = result + component;
			result = result + "___";
		}

		component = buildNamePart(settings.filenameOrder6);

		if (component.trim().length() > 0) {
			result = result + component;
			result = result + "___";
		}

		// Removes \ / : * ? " < > and |, so an address such as "A/B" becomes "AB" in the name.
		result = result.replace("\\", "");
		result = result.replace("/", "");
		result = result.replace(":", "");
		result = result.replace("*", "");
		result = result.replace("?", "");
		result = result.replace("\"", "");
		result = result.replace("<", "");
		result = result.replace(">", "");
		result = result.replace("|", "");

		return result;
	}

	// probes both target paths with a small write and shortens the name until it can be created
	void preparePhotoPaths() {

		// Both loops probe a candidate path by writing three bytes and deleting the file again; if
		// the probe fails, the name is shortened and tried again, and a shortened name also
		// becomes the base of the map file.
		fileNameTruncated = false;
		String coreName = buildFileName();

		byte[] buffer = { (byte) 0x0, (byte) 0x1, (byte) 0x2 };

		boolean nameFinal = false;
		boolean validFilePath = true;

		do {

			// On a failed probe a name over 300 characters is cut to 240 plus "[...]", and one of
			// 41 to 300 loses 15 characters plus gets "[...]", so 100 becomes 90. A name of 40 or
			// fewer is tried once more and then accepted even if it still fails.
			if (!validFilePath) {
				int currentNameLength = coreName.length();
				if (currentNameLength > 40) {
					if (currentNameLength > 300) {
						coreName = coreName.substring(0, 240) + "[...]";
					} else {
						currentNameLength -= 15;
						coreName = coreName.substring(0, currentNameLength) + "[...]";
					}
				} else {
					nameFinal = true;
				}
				fileNameTruncated = true;
			} else if (coreName.length() <= 40) {
				nameFinal = true;
			}

			// The original photo gets the "[org].jpg" suffix, and the path is passed through
			// uniqueFilePath before probing.
			originalPhotoPath = cacheManager.getSaveFolderPath() + "/" + coreName + "[org].jpg";

			originalPhotoPath = PathUtils.uniqueFilePath(originalPhotoPath);

			// Opening or writing failures both mark the path invalid, which starts another round
			// of the loop.
			try{
				FileOutputStream fos = new FileOutputStream(originalPhotoPath);

				try {
					fos.write(buffer);
					fos.close();
					validFilePath = true;
				} catch (IOException e) {
					e.printStackTrace();
					validFilePath = false;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				validFilePath = false;
			}

			// The probe file is removed so the final path does not exist when the real bytes are
			// written.
			new File(originalPhotoPath).delete();
		} while (!validFilePath && !nameFinal);

		// The second loop restarts with a valid state but keeps the possibly shortened name from
		// the first loop.
		nameFinal = false;
		validFilePath = true;

		do {

			if (!validFilePath) {
				int currentNameLength = coreName.length();
				if (currentNameLength > 40) {
					if (currentNameLength > 300) {
						coreName = coreName.substring(0, 240) + "[...]";
					} else {
						currentNameLength -= 15;
						coreName = coreName.substring(0, currentNameLength) + "[...]";
					}
				} else {
					nameFinal = true;
				}
				fileNameTruncated = true;
			} else if (coreName.length() <= 40) {
				nameFinal = true;
			}

			// The overlaid copy uses the same core name with the "[map].jpg" suffix.
			mapPhotoPath = cacheManager.getSaveFolderPath() + "/" + coreName + "[map].jpg";

			mapPhotoPath = PathUtils.uniqueFilePath(mapPhotoPath);

			try{
				FileOutputStream fos = new FileOutputStream(mapPhotoPath);

				try {
					fos.write(buffer);
					fos.close();
					validFilePath = true;
				} catch (IOException e) {
					e.printStackTrace();
					validFilePath = false;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				validFilePath = false;
			}

			new File(mapPhotoPath).delete();

		} while (!validFilePath && !nameFinal);

	}

	/**
	 * Copies a fixed set of camera and GPS tags from the original to the overlaid copy, each only
	 * when present and when the platform version knows the tag; any exception is printed and the
	 * copy is abandoned.
	 */
	private void copyExif(String oldPath, String newPath) {
		try {
			final ExifInterface oldExif = new ExifInterface(oldPath);
			final ExifInterface newExif = new ExifInterface(newPath);

			String localAttrib;
			// Some tag constants exist only from a given API level, so each group is read only on
			// devices that have it.
			if (sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_F_NUMBER);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_F_NUMBER, localAttrib);
				}

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, localAttrib);
				}

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, localAttrib);
				}

			}

			if (sdkVersion>=Build.VERSION_CODES.GINGERBREAD) {

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, localAttrib);
				}

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, localAttrib);
				}
			}

			if (sdkVersion>=Build.VERSION_CODES.FROYO) {
				localAttrib= oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, localAttrib);
				}

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, localAttrib);
				}

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, localAttrib);
				}

				localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
				if (localAttrib != null) {
					newExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, localAttrib);
				}
			}
			localAttrib= oldExif.getAttribute(ExifInterface.TAG_DATETIME);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_DATETIME, localAttrib);
			}
			localAttrib= oldExif.getAttribute(ExifInterface.TAG_FLASH);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_FLASH, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_MAKE);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_MAKE, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_MODEL);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_MODEL, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_ORIENTATION, localAttrib);
			}

			localAttrib= oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
			if (localAttrib != null) {
				newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, localAttrib);
			}

			// Writes the collected tags back into the overlaid file in one rewrite.
			newExif.saveAttributes();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// makes a mutable copy of the bitmap by passing its pixels through a memory-mapped temp file
	public Bitmap copyBitmapThroughFile(Bitmap bitmap) {
		Bitmap copy;
		// Moves the pixels into a memory-mapped temporary file so the source can be recycled
		// before the copy is allocated; the two full-size bitmaps are not in memory at the same
		// time. Without mounted external storage it returns null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			RandomAccessFile file;
			FileChannel channel;
			MappedByteBuffer buffer;
			try {
				File tempFile = new File(cacheManager.getTempFilePath());
				tempFile.getParentFile().mkdirs();
				file = new RandomAccessFile(tempFile, "rw");
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				channel = file.getChannel();
				// The mapping is width * height * 4 bytes long.
				buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
				bitmap.copyPixelsToBuffer(buffer);
				// The source is recycled and the collector asked to run before the mutable copy is
				// created.
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				System.gc();
				copy = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} catch (FileNotFoundException e) {
				// On file errors before the recycle, the source bitmap is returned unchanged.
				return bitmap;
			} catch (IOException e) {
				return bitmap;
			}
			try {
				buffer.position(0);
				copy.copyPixelsFromBuffer(buffer);
				channel.close();
				file.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		} else {
			// Without mounted storage there is no temp file, so no copy can be made.
			copy = null;
		}
		return copy;
	}

	/**
	 * Writes the raw bytes to the path and returns false when the file cannot be opened or the
	 * write fails; the stream is closed on both paths.
	 */
	private boolean writeBytes(byte[] bytes, String imagePath) {

		boolean imageSaved = true;

		try {
			FileOutputStream aFileOutputStream = new FileOutputStream(imagePath);
			try {
				aFileOutputStream.write(bytes);
				aFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				imageSaved = false;
				try { aFileOutputStream.close(); } catch (IOException e2) {}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			imageSaved = false;
		}

		return imageSaved;

	}

	/**
	 * Compresses the bitmap to JPEG at the path and returns false when the file cannot be opened
	 * or writing fails.
	 */
	private boolean saveJpeg(Bitmap bitmap, String imagePath) {
		boolean imageSaved = true;

		File aFile = new File(imagePath);
		FileOutputStream obos;
		try {
			obos = new FileOutputStream(aFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(obos);

			// Quality setting 0 maps to 80, 1 to 90 and 2 to 100; any other value falls back to
			// 90.
			int jpgQuality = Integer.valueOf(settings.cameraSettings.pictureQuality);
			int jpgQualityValue = 90;
			if (jpgQuality == 0) { // lowest
				jpgQualityValue = 80;
			} else if (jpgQuality == 1) { // middle
				jpgQualityValue = 90;
			} else if (jpgQuality == 2) { // highest
				jpgQualityValue = 100;
			}

			bitmap.compress(Bitmap.CompressFormat.JPEG, jpgQualityValue, bos);

			bos.flush();
			bos.close();

		} catch (IOException e) {
			imageSaved = false;
			try { obos.close(); } catch (IOException e2) {}
		}

		return imageSaved;

	}

	/**
	 * Sends one path to the scanner when the second is null, and both otherwise.
	 */
	private void scanFiles(String firstPath, String secondPath) {
		String[] onePath = new String[1];
		onePath[0] = firstPath;

		String[] twoPaths = new String[2];
		twoPaths[0] = firstPath;
		twoPaths[1] = secondPath;

		if (secondPath == null) {
			scanMedia(onePath);
		} else {
			scanMedia(twoPaths);
		}
	}

	/**
	 * The completion listener does nothing; the scan runs asynchronously after this call returns.
	 */
	private void scanMedia(String[] mediaFileList) {
		MediaScannerConnection.scanFile(this, mediaFileList, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}

	/**
	 * Decodes a file at reduced size and turns it upright by its EXIF orientation; returns null
	 * when the file cannot be decoded.
	 */
	public Bitmap loadSampledBitmap(String photoPath, int width, int height) {
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, bmOptions);

		// calcSampleSize uses only the image size, so width and height do not change the result.
		bmOptions.inSampleSize = calcSampleSize(bmOptions, width, height);

		// rotation in degrees from the EXIF orientation
		int aOrientation;
		try {
			ExifInterface aExifInterface = new ExifInterface(photoPath);
			// Orientation 6 maps to 90 degrees, 3 to 180 and 8 to 270; code 1 and any other value
			// leave the image unturned.
			aOrientation = Integer.valueOf(aExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));

			if (aOrientation == ExifInterface.ORIENTATION_NORMAL)
				aOrientation = 0;
			else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_90)
				aOrientation = 90;
			else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_180)
				aOrientation = 180;
			else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_270)
				aOrientation = 270;
			else
				aOrientation = 0;

		} catch (IOException e) {
			e.printStackTrace();
			aOrientation = 0;
		}

		// Decode bitmap with inSampleSize set
		bmOptions.inJustDecodeBounds = false;
		Bitmap aBitmap = BitmapFactory.decodeFile(photoPath, bmOptions);

		// A rotation is applied only for a positive angle, so upright images are returned as
		// decoded.
		if (aBitmap != null) {
			if (aOrientation > 0) {
				Matrix mat = new Matrix();
				mat.postRotate(aOrientation);
				aBitmap = Bitmap.createBitmap(aBitmap, 0, 0, aBitmap.getWidth(), aBitmap.getHeight(), mat, true);
				return aBitmap;
			} else {
				return aBitmap;
			}
		} else {
			return null;
		}
	}

	// falls back to a default folder when the chosen one is gone; returns true if it switched
	boolean checkSaveFolder() {
		// Returns true only when the chosen folder was replaced by a default, after saving the new
		// setting, refreshing the thumbnail and telling the user the old path.
		boolean folderLost = false;
		// The two default values are never checked; only a custom path is tested for being on
		// primary storage.
		if(settings.folderPath.equals("default_new") ||
				settings.folderPath.equals("default_old")
				){

		} else {

			// Which default is used depends on whether the cache directory is empty: empty gives
			// "default_new", otherwise "default_old".
			if (!PathUtils.isOnPrimaryStorage(settings.folderPath)) {
				folderLost = true;
				String aPrevious = settings.folderPath;

				if(cacheManager.isCacheDirEmpty()){
					settings.folderPath = "default_new";
				}else{
					settings.folderPath = "default_old";
				}

				settings.saveFolderPath();

				loadLatestThumbnail();
				showThumbnail();

				String message = getString(R.string.save_folder_notfound) + " (" + aPrevious + ")\n"
						+ getString(R.string.save_folder_switch_to_default);

				ToastUtil.show(MainActivity.this, message);
			}

		}
		return folderLost;
	}

	/**
	 * Creates a watcher for the deletion of the folder itself. The previous watcher is stopped
	 * first, so at most one created here keeps watching; the caller must still call startWatching.
	 */
	private FileObserver createFolderObserver(String path) {
		if (folderObserver != null) folderObserver.stopWatching(); // every caller replaces folderObserver

		// Only DELETE_SELF is requested, so files added or removed inside the folder do not
		// trigger it.
		return new FileObserver(path,
				FileObserver.DELETE_SELF) {

			@Override
			public void onEvent(int event, String message) {
				// FileObserver calls onEvent on its own thread, so the folder check and the new
				// watcher are run on the UI thread; the watcher is replaced only when
				// checkSaveFolder switched folders.
				if (instance != null) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (checkSaveFolder()) {
								folderObserver = createFolderObserver(cacheManager.getSaveFolderPath());
								folderObserver.startWatching();
							}

						}
					});
				}

			}
		};

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Turns pinch gestures into camera zoom steps: the gesture scales currentZoom, which is then
	 * matched to an index in the camera's zoom ratio list.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * Hiding the focus frame and clearing touchFocusPending stops the lifted finger of a pinch
		 * from starting autofocus.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			focusOverlay.focusRect.setVisibility(View.INVISIBLE);
			focusOverlay.zoomIndicator.setVisibility(View.VISIBLE);
			touchFocusPending = false;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale_multiplier = detector.getScaleFactor();
			float zoom_before = currentZoom;
			float zoom_after;

			// When the product overshoots a bound the multiplier is recomputed from the clamped
			// value; pinching further at maxZoom gives maxZoom / maxZoom = 1, which skips the
			// camera update below.
			currentZoom *= scale_multiplier;
			if (currentZoom > maxZoom){
				currentZoom = maxZoom;
				scale_multiplier = maxZoom / zoom_before;
			} else if (currentZoom < minZoom){
				currentZoom = minZoom;
				scale_multiplier = minZoom / zoom_before;
			}
			zoom_after = currentZoom;

			// Zooming in picks the first index whose ratio is at least the new zoom. Zooming out
			// picks the last index whose ratio is at most the new zoom. zoomRatios is read at
			// indices 0..cameraController.maxZoom inclusive.
			if (scale_multiplier > 1) { // zoom in
				// Example: with ratios 1.0, 1.25, 1.6, 2.0 and a new zoom of 1.5, zooming in picks
				// index 2 (1.6) and zooming out picks index 1 (1.25).
				for(int i = 0; i <= cameraController.maxZoom; i++) {
					if(zoom_after <= cameraController.zoomRatios.get(i)) {
						cameraController.zoomIndex = i;
						break;
					}
				}
			} else if (scale_multiplier < 1) { // zoom out
				for(int i = cameraController.maxZoom; i >= 0 ; i--) {
					if(zoom_after >= cameraController.zoomRatios.get(i)) {
						cameraController.zoomIndex = i;
						break;
					}
				}
			}

			// The camera parameters are changed only when the zoom actually moved, and the
			// indicator shows the ratio the camera reports back.
			if (scale_multiplier != 1){
				Camera.Parameters param = cameraController.camera.getParameters();
				param.setZoom(cameraController.zoomIndex);
				cameraController.camera.setParameters(param);

				focusOverlay.zoomIndicator.scale = cameraController.zoomRatios.get(param.getZoom());
				focusOverlay.zoomIndicator.invalidate();
			}

			return true;
		}

		/**
		 * After a pinch the focus frame returns, white, to the centre of the preview.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector){
			focusOverlay.zoomIndicator.setVisibility(View.INVISIBLE);
			focusOverlay.moveTo(cameraController.previewWidth/2, cameraController.previewHeight/2);
			focusOverlay.focusRect.setImageDrawable(getResources().getDrawable(R.drawable.focus_rect_white));
			focusOverlay.focusRect.setVisibility(View.VISIBLE);
			super.onScaleEnd(detector);
		}

	}

	/**
	 * Decides which menu items are visible. The first block sets the purchase item by store
	 * channel, but every branch of the second block hides it again together with the other items,
	 * so all five items looked up here end up hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		MenuItem purchaseItem = menu.findItem(R.id.menu_purchase);
		MenuItem rewardVideoItem = menu.findItem(R.id.menu_reward_video);
		MenuItem myAppCategoryItem = menu.findItem(R.id.menu_my_app_category);
		MenuItem myAppsWebItem = menu.findItem(R.id.menu_goto_my_apps_web);
		MenuItem aboutItem = menu.findItem(R.id.menu_about);

		if ((AppPaths.storeChannel == DisplayConfig.PLAY_STORE) ||
				(AppPaths.storeChannel == DisplayConfig.PLAY_STORE_ALT)) {
			if (adsHelper.purchaseState == 4) {
				purchaseItem.setVisible(false);
			} else {
				purchaseItem.setVisible(true);
			}
		} else if (AppPaths.storeChannel == DisplayConfig.SAMSUNG_STORE) {
			purchaseItem.setVisible(false);
		} else if (AppPaths.storeChannel == DisplayConfig.AMAZON_STORE) {
			purchaseItem.setVisible(false);
		}

		if (AppPaths.storeChannel == DisplayConfig.SAMSUNG_STORE) {
			myAppCategoryItem.setVisible(false);
			myAppsWebItem.setVisible(false);
			aboutItem.setVisible(false);
			purchaseItem.setVisible(false);
		} else if (!googlePlayInstalled) {
			myAppCategoryItem.setVisible(false);
			myAppsWebItem.setVisible(false);
			aboutItem.setVisible(false);
			purchaseItem.setVisible(false);
		} else {
			myAppCategoryItem.setVisible(false);
			myAppsWebItem.setVisible(false);
			aboutItem.setVisible(false);
			purchaseItem.setVisible(false);
		}

		rewardVideoItem.setVisible(false);

		return true;
	}

	@Override
	public void openOptionsMenu() {
		// large screens do not show the legacy options menu, so report a large layout temporarily
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				> Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			// The real configuration value is put back right after the menu opens, so the rest of
			// the app sees the actual screen size.
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_main_menu, menu);
		return true;
	}

	/**
	 * Handles menu choices: opens the promotion screen, store pages for the channel in use, or the
	 * about dialog; unknown items go to the superclass, and handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {

		case R.id.menu_my_app_category : {
			Intent promote = new Intent();
			promote.setClass(MainActivity.this, PromoteActivity.class);
			startActivity(promote);
			break;
		}
		case R.id.menu_goto_my_apps_web : {
			// Outside the two store channels tested here, links go to the channel's own store, and
			// the method leaves the case after it.
			if ((AppPaths.storeChannel != DisplayConfig.PLAY_STORE) &&
					(AppPaths.storeChannel != DisplayConfig.PLAY_STORE_ALT)) {
				if (AppPaths.storeChannel == DisplayConfig.SAMSUNG_STORE) {
					Intent goToMarket = new Intent();
					goToMarket.setData(Uri.parse("samsungapps://SellerDetail/sampleseller"));
					if (sdkVersion>Build.VERSION_CODES.HONEYCOMB) {
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					} else {
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					if(goToMarket.resolveActivity(getPackageManager()) != null){
						startActivity(goToMarket);
					}
					break;
				}
				if (AppPaths.storeChannel == DisplayConfig.AMAZON_STORE) {
					if (AppPaths.defaultStyleIndex == Constants.mode) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.gps.maps.weather.location.camera&showAll=1"));
					}
					if(intent.resolveActivity(getPackageManager()) != null){
						startActivity(intent);
					}
				}
				break;
			}
			// On the main channel the store app is used when installed, and the web page
			// otherwise.
			if (googlePlayInstalled) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample.Studio"));
				if(goToMarket.resolveActivity(getPackageManager()) != null){
					startActivity(goToMarket);
				}
				break;
			}
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample.Studio"));
			if(goToMarket.resolveActivity(getPackageManager()) != null){
				startActivity(goToMarket);
			}
			break;
		}
		case R.id.menu_goto_this_app_web : {
			if ((AppPaths.storeChannel != DisplayConfig.PLAY_STORE) &&
					(AppPaths.storeChannel != DisplayConfig.PLAY_STORE_ALT)) {
				if (AppPaths.storeChannel == DisplayConfig.SAMSUNG_STORE) {
					Intent goToMarket = new Intent();
					if (AppPaths.defaultStyleIndex == Constants.mode) {
						goToMarket.setData(Uri.parse("samsungapps://ProductDetail/com.gps.maps.weather.location.camera"));
					}
					if (sdkVersion>Build.VERSION_CODES.HONEYCOMB) {
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					} else {
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					if(goToMarket.resolveActivity(getPackageManager()) != null){
						startActivity(goToMarket);
					}
					break;
				}
				if (AppPaths.storeChannel == DisplayConfig.AMAZON_STORE) {
					if (AppPaths.defaultStyleIndex == Constants.mode) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.gps.maps.weather.location.camera"));
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(intent.resolveActivity(getPackageManager()) != null){
						startActivity(intent);
					}
				}
				break;
			}
			if (googlePlayInstalled) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gps.maps.weather.location.camera"));
				if(goToMarket.resolveActivity(getPackageManager()) != null){
					startActivity(goToMarket);
				}
				break;
			}
			if (AppPaths.defaultStyleIndex == Constants.mode) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gps.maps.weather.location.camera"));
			}
			if(intent.resolveActivity(getPackageManager()) != null){
				startActivity(intent);
			}
			break;
		}
		case R.id.menu_reward_video :
			break;

		case R.id.menu_about : {
			final Dialog dialog = new Dialog(MainActivity.this);
			dialog.setContentView(R.layout.about_dialog);
			dialog.setCancelable(true);
			dialog.show();
			break;
		}
		default :
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * windowFocused turns true on the first focus change and is never cleared here.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!windowFocused) {
			windowFocused = true;
		}
	}

	// maps a device orientation to the EXIF orientation for the current display rotation
	public void updateOrientation(int eventOrientation) {
		// Converts the sensor's EXIF code into the code for the current display rotation. Each 90
		// degrees of display rotation advances one step in the cycle 1, 6, 3, 8, so event 1 at 90
		// gives 6 and event 6 at 270 gives 1; unknown values leave currentOrientation unchanged.
		if (eventOrientation == 1) {
			if (displayRotation == 0) {
				currentOrientation = 1;
			} else if (displayRotation == 90) {
				currentOrientation = 6;
			} else if (displayRotation == 180) {
				currentOrientation = 3;
			} else if (displayRotation == 270) {
				currentOrientation = 8;
			}
		} else if (eventOrientation == 8) {
			if (displayRotation == 0) {
				currentOrientation = 8;
			} else if (displayRotation == 90) {
				currentOrientation = 1;
			} else if (displayRotation == 180) {
				currentOrientation = 6;
			} else if (displayRotation == 270) {
				currentOrientation = 3;
			}
		} else if (eventOrientation == 3) {
			if (displayRotation == 0) {
				currentOrientation = 3;
			} else if (displayRotation == 90) {
				currentOrientation = 8;
			} else if (displayRotation == 180) {
				currentOrientation = 1;
			} else if (displayRotation == 270) {
				currentOrientation = 6;
			}
		} else if (eventOrientation == 6) {
			if (displayRotation == 0) {
				currentOrientation = 6;
			} else if (displayRotation == 90) {
				currentOrientation = 3;
			} else if (displayRotation == 180) {
				currentOrientation = 8;
			} else if (displayRotation == 270) {
				currentOrientation = 1;
			}
		}
	}

	/**
	 * Updates currentOrientation and rotates the overlay, bars and panels when the orientation
	 * changed. The matched animation only decides whether the rotator runs; an unchanged
	 * orientation has no match and nothing is turned.
	 */
	public void animateRotation(int eventOrientation) {
		// On the first event after onResume, previousOrientation is not updated first, so only
		// transitions starting from 1 are matched here.
		if (orientationInitialized == false) {
			updateOrientation(eventOrientation);
			Animation animation = null;

			if (previousOrientation == 1 && currentOrientation == 3) {
				animation = anim1To3;
			} else if (previousOrientation == 1 && currentOrientation == 6) {
				animation = anim1To6;
			} else if (previousOrientation == 1 && currentOrientation == 8) {
				animation = anim1To8;
			}

			if (animation != null) {
				animation.setFillEnabled(false);
				animation.setFillBefore(true);
				animation.setFillAfter(true);

				viewRotator.rotateOverlay(currentOrientation);
				viewRotator.rotateTopBar(currentOrientation);
				viewRotator.rotateToolBar(currentOrientation);
				viewRotator.rotateBottomBar(currentOrientation);
				viewRotator.rotatePanels(currentOrientation);

			}
			orientationInitialized = true;
		} else {
			// The old value is kept before updating, so the transition from the previous code to
			// the new one can be looked up.
			previousOrientation = currentOrientation;
			updateOrientation(eventOrientation);

			Animation animation = null;

			if (previousOrientation == 1 && currentOrientation == 3) {
				animation = anim1To3;
			} else if (previousOrientation == 1 && currentOrientation == 6) {
				animation = anim1To6;
			} else if (previousOrientation == 1 && currentOrientation == 8) {
				animation = anim1To8;
			} else if (previousOrientation == 3 && currentOrientation == 1) {
				animation = anim3To1;
			} else if (previousOrientation == 3 && currentOrientation == 6) {
				animation = anim3To6;
			} else if (previousOrientation == 3 && currentOrientation == 8) {
				animation = anim3To8;
			} else if (previousOrientation == 6 && currentOrientation == 1) {
				animation = anim6To1;
			} else if (previousOrientation == 6 && currentOrientation == 3) {
				animation = anim6To3;
			} else if (previousOrientation == 6 && currentOrientation == 8) {
				animation = anim6To8;
			} else if (previousOrientation == 8 && currentOrientation == 1) {
				animation = anim8To1;
			} else if (previousOrientation == 8 && currentOrientation == 3) {
				animation = anim8To3;
			} else if (previousOrientation == 8 && currentOrientation == 6) {
				animation = anim8To6;
			}

			if (animation != null) {
				animation.setFillEnabled(false);
				animation.setFillBefore(true);
				animation.setFillAfter(true);

				viewRotator.rotateOverlay(currentOrientation);
				viewRotator.rotateTopBar(currentOrientation);
				viewRotator.rotateToolBar(currentOrientation);
				viewRotator.rotateBottomBar(currentOrientation);
				viewRotator.rotatePanels(currentOrientation);

			}
		}
	}

	/**
	 * onStart, onRestart, onStop, onResume and onPause each forward the matching lifecycle step to
	 * the interaction tracker.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		interactionTracker.start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		interactionTracker.restart();
	}

	/**
	 * Re-reads settings, resets all capture and focus state, re-checks the save folder and
	 * restarts its watcher, refreshes the thumbnail, then opens the camera; the sensors and
	 * location start only if the camera opened, otherwise the activity finishes.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);

		settings.loadCameraOptions();
		settings.loadFileNaming(); // back from file naming (request 107): the next picture follows

		if (leftToSubActivity) {
			leftToSubActivity = false;
		}

		// The location update state is reset while holding the tracker's lock.
		synchronized (interactionTracker.lock) {
			locationManager.updateState = 0;
		}

		// The volume is saved here so onPause can restore it after the shutter may have been
		// muted.
		saveSystemVolume();

		paramMenu.dismiss();
		cameraMenuPanel.hide();
		// Clearing the flag makes the next rotation event treat the screen as freshly started.
		orientationInitialized = false;

		// Starting from code 6 resets currentOrientation before any sensor event arrives.
		updateOrientation(6);
		updateOrientation(6);

		touchFocusPending = false;

		focusing = false;

		pictureData = null;
		cameraController.ready = false;
		thumbnail = null;
		capturing = false;

		progressLayout.setVisibility(View.INVISIBLE);

		// The folder check runs before the thumbnail is loaded, so a missing folder has already
		// been replaced by a default.
		checkSaveFolder();
		folderObserver = createFolderObserver(cacheManager.getSaveFolderPath());
		folderObserver.startWatching();

		// After an external editor the thumbnail is handled by handleEditorReturn, which may copy
		// or move files first.
		if (returnedFromEditor == true) {
			returnedFromEditor = false;
			settings.loadEditState();
			handleEditorReturn();
		} else {
			loadLatestThumbnail();
			showThumbnail();
		}

		settings.loadCameraOptions();
		settings.loadAppPrefs();
		settings.loadSignatureStamp();

		if (settings.useDeviceLocation == true) {
			if (sdkVersion>=Build.VERSION_CODES.JELLY_BEAN) {
				pinPoiButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_pin_poi));
			} else {
				pinPoiButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_pin_poi));
			}
		} else {
			if (sdkVersion>=Build.VERSION_CODES.JELLY_BEAN) {
				pinPoiButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_pin_cross));
			} else {
				pinPoiButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_pin_cross));
			}
		}

		// The camera is opened after everything else is reset; cameraState -1 or a null camera
		// means it could not be opened.
		cameraController.startCamera();

		if ((cameraController.cameraState != -1) && (cameraController.camera != null)) {

			orientationProcessor.start();
			interactionTracker.resume();
			locationManager.start();
			paused = false;

		} else {
			Toast.makeText(MainActivity.this, getString(R.string.CAMERA_NOT_FOUND), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Enables simulation mode when a marker folder exists in the app directory; the flag is never
	 * cleared here.
	 */
	void checkSimulationMode() {
		File simulatorFolder = new File(PathUtils.getAppDir() + "/samplestudio.simulation");
		if (simulatorFolder.exists()) {
			simulationMode = true;
		}
	}

	/**
	 * Sets the memory budget from the heap limit, clears the shared location results, creates the
	 * paints and rotation animations and reads the display rotation; it must run before initViews,
	 * since the spinner and overlays use these.
	 */
	@SuppressWarnings("deprecation")
	void initResources() {

		// memory budget by the maximum heap size
		maxMemory = Runtime.getRuntime().maxMemory();
		// Example: a 192 MB heap is below 256 MB but at least 128 MB, so the budget is 17 MB;
		// heaps below 32 MB get 3 MB.
		if (maxMemory >= 256*1024*1024) {
			memoryBudget = 33L*1024*1024;
		} else if (maxMemory >= 128*1024*1024) {
			memoryBudget = 17L*1024*1024;
		} else if (maxMemory >= 64*1024*1024) {
			memoryBudget = 9L*1024*1024;
		} else if (maxMemory >= 32*1024*1024) {
			memoryBudget = 5L*1024*1024;
		} else if (maxMemory >= 16*1024*1024) {
			memoryBudget = 3L*1024*1024;
		} else {
			memoryBudget = 3L*1024*1024;
		}

		// The shared results start empty so no stale location, map, address or weather is drawn.
		locationManager.results.location = null;
		locationManager.results.bitmap = null;
		locationManager.results.address = null;
		locationManager.results.weather = null;

		// The spinner frames are made by rotating this one bitmap.
		waitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wait);

		paintSet.textPaint = new Paint();
		paintSet.textPaint.setColor(Color.WHITE);
		paintSet.textPaint.setTextAlign(Paint.Align.LEFT);
		int size = getResources().getDimensionPixelSize(R.dimen.font_size);
		paintSet.textPaint.setTextSize(size);
		paintSet.textPaint.setAntiAlias(true);

		paintSet.mapBackgroundPaint = new Paint();
		paintSet.mapBackgroundPaint.setAlpha(128);
		paintSet.textBounds = new TextBounds();

		focusOverlay.strokePaint = new Paint();
		focusOverlay.strokePaint.setAntiAlias(true);
		focusOverlay.strokePaint.setStrokeWidth(3);
		focusOverlay.strokePaint.setColor(Color.WHITE);
		focusOverlay.strokePaint.setStyle(Paint.Style.STROKE);

		focusOverlay.textPaint = new Paint();
		focusOverlay.textPaint.setColor(Color.WHITE);
		focusOverlay.textPaint.setTextAlign(Paint.Align.LEFT);
		focusOverlay.textPaint.setTextSize(size);
		focusOverlay.textPaint.setAntiAlias(true);

		anim1To3 = AnimationUtils.loadAnimation(this, R.anim.rotate_1_to_3);
		anim1To6 = AnimationUtils.loadAnimation(this, R.anim.rotate_1_to_6);
		anim1To8 = AnimationUtils.loadAnimation(this, R.anim.rotate_1_to_8);

		anim3To1 = AnimationUtils.loadAnimation(this, R.anim.rotate_3_to_1);
		anim3To6 = AnimationUtils.loadAnimation(this, R.anim.rotate_3_to_6);
		anim3To8 = AnimationUtils.loadAnimation(this, R.anim.rotate_3_to_8);

		anim6To1 = AnimationUtils.loadAnimation(this, R.anim.rotate_6_to_1);
		anim6To3 = AnimationUtils.loadAnimation(this, R.anim.rotate_6_to_3);
		anim6To8 = AnimationUtils.loadAnimation(this, R.anim.rotate_6_to_8);

		anim8To1 = AnimationUtils.loadAnimation(this, R.anim.rotate_8_to_1);
		anim8To3 = AnimationUtils.loadAnimation(this, R.anim.rotate_8_to_3);
		anim8To6 = AnimationUtils.loadAnimation(this, R.anim.rotate_8_to_6);

		// current display rotation
		Display display = getWindowManager().getDefaultDisplay();
		// Only the four Surface constants are mapped; any other value leaves displayRotation at 0.
		switch(display.getRotation())
		{
		case Surface.ROTATION_0:
			displayRotation = 0;
			break;
		case Surface.ROTATION_90:
			displayRotation = 90;
			break;
		case Surface.ROTATION_180:
			displayRotation = 180;
			break;
		case Surface.ROTATION_270:
			displayRotation = 270;
			break;
		}

	}

	/**
	 * The hardware camera key takes a picture and is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA){
			interactionTracker.onUserInteraction();

			takePicture();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both volume keys act as a shutter: a picture is taken on key-down, and both down and up
	 * events are consumed so the volume does not change.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				interactionTracker.onUserInteraction();

				takePicture();
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Stops location updates, tracking, orientation sensing, the folder watcher and the camera,
	 * restores the system volume and then stores the last location before the superclass call.
	 */
	@Override
	public void onPause() {
		MobclickAgent.onPause(this);

		paused = true;

		locationManager.stop();

		interactionTracker.pause();

		orientationProcessor.stop();

		if (folderObserver != null) {
			folderObserver.stopWatching();
		}

		cameraController.stopCamera();
		restoreSystemVolume();

		storeLastLocation();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		interactionTracker.stop();
	}

	// keeps the last known location and address for the next start
	void storeLastLocation() {
		// Saved only when using device location and when both a fix and an unrecycled map bitmap
		// exist; missing address parts are stored as "".
		if (settings.useDeviceLocation) {
			synchronized (locationManager.results) {
				if (locationManager.results.location != null && locationManager.results.bitmap != null) {
					if (!locationManager.results.bitmap.isRecycled()) {

						settings.poiSavedMapSaved = true;
						settings.poiSavedMapLatitude = locationManager.results.location.getLatitude();
						settings.poiSavedMapLongitude = locationManager.results.location.getLongitude();

						settings.poiSavedLanguage = Locale.getDefault().getLanguage();
						if (locationManager.results.address != null) {

							String country = locationManager.results.address.getCountryName();
							String adminRegion = AddressUtil.getAdminRegion(locationManager.results.address);
							String locality = AddressUtil.getLocalityName(locationManager.results.address);
							String street = locationManager.results.address.getAddressLine(0);

							if (country != null) {
								settings.nmLine4 = country;
							} else { settings.nmLine4 = ""; }

							if (adminRegion != null) {
								settings.nmLine3 = adminRegion;
							} else { settings.nmLine3 = ""; }

							if (locality != null) {
								settings.nmLine2 = locality;
							} else { settings.nmLine2 = ""; }

							if (street != null) {
								settings.nmLine1 = street;
							} else { settings.nmLine1 = ""; }

						} else {
							settings.nmLine4 = "";
							settings.nmLine3 = "";
							settings.nmLine2 = "";
							settings.nmLine1 = "";
						}
						settings.savePoiMapPrefs();
					}
				}
			}
		}
	}

	/**
	 * Frees the banner ad and the sound pool and saves the folder and app settings.
	 */
	@Override
	protected void onDestroy() {
		if(adsHelper.adHolder != null)
		{
			adsHelper.adHolder.destroy();
			adsHelper.adHolder = null;
		}
		settings.saveFolderPath();
		settings.saveAppPrefs();

		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		// Removing pending messages stops the delayed capture-end message from touching views
		// after the activity is gone.
		clearMessageHandler();
		super.onDestroy();
	}

	/**
	 * removeCallbacksAndMessages(null) drops every pending message and runnable of this handler.
	 */
	void clearMessageHandler() {

		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
			messageHandler = null;
		}

	}

	/**
	 * Handles the delayed message posted after a normal capture: it ends the capture state and
	 * hides the spinner; other messages only go to the superclass.
	 */
	void createMessageHandler() {
		messageHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 771) {
					capturing = false;
					progressLayout.setVisibility(View.INVISIBLE);
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Initialises every helper with this activity, then, if external storage is mounted, reads a
	 * capture request from the intent, sets up the window and layout, loads resources and
	 * settings, loads sounds and builds the views; without storage it shows a message and
	 * finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		FBAdUtil.loadFbInterstitialAd(this);

		// Set first so the folder watcher's callback can reach the activity from then on.
		instance = this;
		createMessageHandler();

		googlePlayInstalled = PackageUtils.isGooglePlayInstalled(this);

		// Every helper gets this activity before views are built, since later steps call into
		// them.
		adsHelper.init(this);
		settingsA.init(this, savedInstanceState);
		settingsB.setActivity(this);
		prefsHelper.init(this);
		cameraMenuPanel.bindActivity(this);
		paramMenu.attach(this);
		cameraController.attachActivity(this);
		settings.attach(this);
		mapTileCache.init(this);
		locationManager.init(this);
		orientationProcessor.init(this);
		viewRotator.init(this);
		focusOverlay.init(this);
		paintStyleDialog.init(this);
		itemListDialog.init(this);
		categoryListDialog.init(this);
		interactionTracker.init(this);
		cacheManager.init(this);

		checkSimulationMode();
		// External storage must be mounted because all photos are written there.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			// handle ACTION_IMAGE_CAPTURE requests from other apps
			Intent intent = getIntent();
			String action = intent.getAction();

			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
				captureIntentMode = true;

				// Only a non-null output URI with a non-null path is kept; otherwise the photo is
				// returned from the save folder path.
				Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if(output != null) {
					String path = output.getPath();
					if(path != null) {
						outputPath = path;
						hasOutputUri = true;
						outputUri = output;
					}
				}

			}

			// The title feature must be requested before setContentView, or the window rejects it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			final Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.activity_main);

			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Resources are loaded before settings and views, since initViews relies on the
			// spinner bitmap and paints.
			initResources();

			settings.loadAppPrefs();
			settings.loadCameraOptions();
			settings.loadEditState();
			settings.loadFileNaming();
			settings.loadSaveFolderPrefs();
			settings.loadPoi();
			cacheManager.setupFolders();

			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			if (soundPool == null) {
				// Three streams are allowed at once, played on the music stream, so these sounds
				// are not muted by the system-stream change of setShutterSilent.
				soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
				soundIds.put("take_picture", soundPool.load(this, R.raw.take_picture, 0));
				soundIds.put("focus_success", soundPool.load(this, R.raw.focus_success, 0));
				soundIds.put("focus_fail", soundPool.load(this, R.raw.focus_fail, 0));
			}

			settings.loadPlayRatingPrefs();
			// saveAppPrefs stores the count one up, so the loaded count is this launch's number, 1 at first.

			boolean networkAvailable = NetworkUtils.isConnected(this);
			// The rating prompt is flagged every 10th launch and the promotion every 45th, both
			// only with the store app installed, a network connection and the prompt not yet done;
			// on the 90th launch both are flagged.
			if (googlePlayInstalled && networkAvailable && settings.appUsedCount % 10 == 0 && settings.playRatingFlag == 0) {
				showRateDialog = true;
			}
			if (googlePlayInstalled && networkAvailable && settings.appUsedCount % 45 == 0 && settings.shareAppFlag == 0) {
				showPromoDialog = true;
			}

			// Views are built after settings are loaded, and the billing query and preference
			// helpers run afterwards.
			initViews();
			settingsB.queryBillingService();

			prefsHelper.load();
			orientationProcessor.setup();
			interactionTracker.setup();

		} else {
			// Without mounted storage nothing can be saved, so the activity shows a message and
			// closes.
			Toast.makeText(MainActivity.this, getString(R.string.AlertMessageNoSD_ForCapture), Toast.LENGTH_LONG).show();

			finish();
		}

	}

}
