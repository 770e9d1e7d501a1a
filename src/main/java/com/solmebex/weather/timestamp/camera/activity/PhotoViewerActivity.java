/*
 * Shows every image of one folder from the media store, full screen in a swipeable pager with a
 * grid of thumbnails beside it. Each refresh looks up the folder's media-store bucket, reloads
 * photoList and selectedFlags, re-finds the current photo and redraws both views. The pager, the
 * grid fragment and the select, share and delete controls all read the same public state:
 * photoList, selectedFlags, currentIndex, currentPath and selectionMode. Editing hands the current
 * photo to an external app. When that app returns, onResume adopts the saved result, waits briefly
 * for the media scanner and then jumps back to the first photo.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppPaths;
import com.solmebex.weather.timestamp.camera.util.ImageUtils;
import com.solmebex.weather.timestamp.camera.util.LatestImage;
import com.solmebex.weather.timestamp.camera.util.MediaQuery;
import com.solmebex.weather.timestamp.camera.util.PathUtils;
import com.solmebex.weather.timestamp.camera.viewer.PhotoGridFragment;
import com.solmebex.weather.timestamp.camera.viewer.PhotoPageFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoViewerActivity extends FragmentActivity {

    /**
     * Id of the photo handed to the editor. It is set in editPhoto and used by handleEditorReturn
     * to delete that photo's media-store row and cached thumbnail.
     */
    String photoId;

    /**
     * Path of the photo handed to the editor. It is read again after the editor returns, when the
     * photo is copied within the folder.
     */
    String photoPath;

    ProgressDialog progressDialog;

    /**
     * Handler for delayed refresh
     */
    Handler delayHandler;

    /**
     * ViewPager
     */
    public ViewPager pager;

    /**
     * PagerAdapter for ViewPager
     */
    public PagerAdapter pagerAdapter;

    /**
     * Map to cache PhotoPageFragments
     */
    private Map<Integer, PhotoPageFragment> pageFragments;

    /**
     * Photo list fragment
     */
    PhotoGridFragment listFragment;

    /**
     * <p>
     * Top view that contains toolbar
     */
    RelativeLayout topBar;

    /**
     * <p>
     * Toggle number of column button
     */
    Button numberRowButton;

    /**
     * <p>
     * Toggle select all button
     */
    CheckBox selectAllBox;

    /**
     * <p>
     * Edit button
     */
    Button editButton;

    /**
     * <p>
     * Share button
     */
    Button shareButton;

    /**
     * <p>
     * Delete button
     */
    Button deleteButton;

    /**
     * View that contains recycler list
     */
    LinearLayout recyclerContainer;

    /**
     * ProgressBar on the center of screen.
     */
    RelativeLayout progressBar;

    /**
     * Returned from editor
     */
    Boolean editorReturned = false;

    /**
     * true - returned from editor with photo saved.
     */
    Boolean editorResultOk = false;

    /**
     * Photo folder path
     */
    String folderPath = "";

    /**
     * List of photo
     */
    public ArrayList<HashMap<String, String>> photoList = new ArrayList<HashMap<String, String>>();

    /**
     * <p>
     * Top bar & bottom recycler view are visible or not
     */
    public boolean controlsVisible = true;

    /**
     * Time the external editor was launched
     */
    long launchTime;

    /**
     * Photo index in photoList data set
     */
    public int currentIndex = 0;

    /**
     * File path of current photo
     */
    public String currentPath = "";

    /**
     * Current column number of recycler view
     */
    public int numberRow;

    /**
     * True - Check box is visible, photos in recycler
     * view can be selected & un-selected.
     * False otherwise.
     */
    public Boolean selectionMode = false;

    /**
     * Flag of photos
     */
    public List<String> selectedFlags = new ArrayList<String>();

    /**
     * Prevent refresh
     */
    Boolean suppressRefresh = false;

    /**
     * Status of activity
     */
    Boolean paused = false;

    /**
     * Handler on the UI thread
     */
    Handler uiHandler = new Handler();

    /**
     * Preferences
     */
    SharedPreferences prefs;

    /**
     * The page cache exists from construction. delayHandler stays null until onCreate calls
     * initHandler, so scheduleRefresh must not run before then.
     */
    public PhotoViewerActivity() {
        delayHandler = null;
        pageFragments = new HashMap<Integer, PhotoPageFragment>();
    }

    /**
     * Written from the media scanner's completion callback and polled by ScanWaitTask on a worker
     * thread. volatile makes each thread see the other's writes.
     */
    volatile boolean scanPending = false;

    /**
     * The authority is the package name plus ".provider". It must match a FileProvider declared
     * for that authority, or getUriForFile throws for the file.
     */
    public Uri getFileUri(File file) {
        return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
    }

    /**
     * Initialize handler
     */
    void initHandler() {
        // The handler is built in onCreate on the main thread, so every delayed refreshState it
        // triggers runs on the UI thread.
        delayHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 1536 is the only message id posted, by scheduleRefresh. Any other id is
                    // ignored.
                    case 1536:
                        refreshState();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Clean up handler
     */
    void releaseHandler() {
        if (delayHandler != null) {
            // Drops pending refresh messages so that no refreshState runs on a destroyed activity.
            // Nulling the field means any later scheduleRefresh would throw.
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
    }

    /**
     * <p>
     * Hide toolbar and recycler view
     */
    public void hideControls() {
        // The top bar slides up and the thumbnail strip slides down. Each becomes GONE only when
        // its animation ends, so it stays drawn while it moves.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up_hide);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                topBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }

        });

        topBar.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down_hide);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                recyclerContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }

        });
        recyclerContainer.startAnimation(animation);
        // The flag flips at once, before either animation finishes, so a second tap during the
        // slide already sees the new state.
        controlsVisible = false;
    }

    /**
     * <p>
     * Show toolbar and recycler view
     */
    public void showControls() {
        // This mirrors hideControls. The views become VISIBLE when their animations start, so they
        // are on screen while sliding in.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down_show);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                topBar.setVisibility(View.VISIBLE);
            }

        });

        topBar.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up_show);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                recyclerContainer.setVisibility(View.VISIBLE);
            }

        });

        recyclerContainer.startAnimation(animation);
        controlsVisible = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initHandler();

        // requestWindowFeature must run before setContentView. Android rejects window features
        // requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //enable full screen

        // The launching intent must carry a "folder_path" extra, because every media query below
        // is scoped to that folder. If the intent has no extras bundle at all, this line throws.
        folderPath = getIntent().getExtras().getString("folder_path");

        setContentView(R.layout.activity_photo_viewer);

        // numberRow must be loaded before bindViews, which picks the column button's icon from it.
        loadNumberRow();

        loadLaunchTime();

        // Views are bound before the pager and grid are created, because refreshes from them touch
        // progressBar and selectAllBox.
        bindViews();

        initPager();

        // The grid fragment is added through an asynchronous transaction. Its recyclerView and
        // adapter only exist once the fragment has built its view, which happens before the first
        // onResume refresh.
        initFragment();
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
        super.onResume();

        // The flag is cleared before any refresh below, so a refresh that finds the store not
        // ready keeps retrying instead of giving up.
        paused = false;

        // onActivityResult runs before onResume, so the editor flags are already set here.
        // launchTime is reloaded from preferences before the editor result is handled, because
        // handleEditorReturn compares against it.
        if (editorReturned) {
            editorReturned = false;
            loadLaunchTime();
            handleEditorReturn();
        } else if (suppressRefresh) {
            suppressRefresh = false;
        } else {
            // Every ordinary resume reloads the folder, so files changed while the activity was in
            // the background show up.
            refreshState();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        paused = true;
        // Selection mode is dropped on pause, except while a multi-delete is running, which still
        // needs the selection.
        if (!suppressRefresh) {
            selectionMode = false;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Persisted on destroy, so the next viewer opens with the same grid column count.
        saveNumberRow();

        releaseHandler();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and redraws the grid. Only a second press closes the
        // activity.
        if (!selectionMode) {
            super.onBackPressed();
        } else {
            selectionMode = false;
            updateSelectionUi();
            listFragment.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as handled, so none reaches the default handling.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 105 is the request code used by editPhoto. Both outcomes mark a return, and only
        // RESULT_OK marks the edit as saved. Either way the actual work waits for onResume.
        if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                // Returned from editing with file saved
                editorReturned = true;
                editorResultOk = true;
            } else {
                // Returned from editing without file saved
                editorReturned = true;
                editorResultOk = false;
            }
        }
    }

    /**
     * Bind views
     */
    private void bindViews() {
        topBar = (RelativeLayout) findViewById(R.id.layout_top_bar);

        recyclerContainer = (LinearLayout) findViewById(R.id.recycleview_container);

        numberRowButton = (Button) findViewById(R.id.btn_number_row);

        selectAllBox = (CheckBox) findViewById(R.id.cb_toggle_select_all);
        // 10 dp is turned into pixels with rounding. For example, density 2.0 gives 10 * 2 + 0.5 =
        // 20.5, which becomes 20 px added to the left padding.
        float scale = this.getResources().getDisplayMetrics().density;
        int padding = (int) (10 * scale + 0.5f);
        selectAllBox.setPadding(padding + selectAllBox.getPaddingLeft(),
                selectAllBox.getPaddingTop(),
                selectAllBox.getPaddingRight(),
                selectAllBox.getPaddingBottom());

        editButton = (Button) findViewById(R.id.btn_edit);
        shareButton = (Button) findViewById(R.id.btn_share);
        deleteButton = (Button) findViewById(R.id.btn_delete);

        progressBar = (RelativeLayout) findViewById(R.id.progressBar);

        // The icon shows the layout the next tap switches to: 3 columns shows the one-column icon,
        // 2 shows three, and anything else shows two.
        if (numberRow == 3)
            ImageUtils.setButtonBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
        else if (numberRow == 2)
            ImageUtils.setButtonBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
        else
            ImageUtils.setButtonBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_2row));

        numberRowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only switch columns while the list is idle
                if (listFragment.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    // Columns cycle 1 → 2 → 3 → 1. Any stored value other than 2 or 3 goes to 2.
                    if (numberRow == 3) {
                        numberRow = 1;
                    } else if (numberRow == 2) {
                        numberRow = 3;
                    } else {
                        numberRow = 2;
                    }

                    // The scroll is posted so it runs after the span-count change has been
                    // processed, keeping the current photo in view in the new layout.
                    listFragment.setSpanCount(numberRow);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listFragment.recyclerView.scrollToPosition(currentIndex);
                        }
                    });

                    if (numberRow == 3)
                        ImageUtils.setButtonBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
                    else if (numberRow == 2)
                        ImageUtils.setButtonBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
                    else
                        ImageUtils.setButtonBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_2row));
                }
            }

        });

        selectAllBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Select-all marks files whose extension is "jpg" (case-insensitive) with "1" and
                // every other file with "-2". Unchecking clears all flags to "0".
                if (selectAllBox.isChecked()) {
                    for (int i = 0; i < photoList.size(); i++) {
                        // flag photos of unsupported type
                        Boolean unsupported = true;
                        String name = photoList.get(i).get("display_name");
                        // With no dot in the name, lastIndexOf gives -1 and substring(0) returns
                        // the whole name. Such a file is therefore flagged "-2" unless its name is
                        // exactly "jpg".
                        String extension = name.substring(name.lastIndexOf('.') + 1);
                        if (extension.equalsIgnoreCase("jpg")) {
                            unsupported = false;
                        }

                        // updateSelectionUi, sharePhotos and confirmDelete only test whether a
                        // flag differs from "0". A "-2" entry therefore counts as selected there
                        // too.
                        if (unsupported) {
                            selectedFlags.set(i, "-2");
                        } else {
                            selectedFlags.set(i, "1");
                        }
                    }
                } else {
                    for (int i = 0; i < photoList.size(); i++) {
                        selectedFlags.set(i, "0");
                    }
                }
                // The counter and buttons are updated first, then the grid redraws its check boxes
                // from the new flags.
                updateSelectionUi();
                listFragment.adapter.notifyDataSetChanged();
            }

        });

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                editPhoto();
            }

        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sharePhotos();
            }

        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmDelete();
            }

        });
    }

    public void loadNumberRow() {
        // The column count lives in its own preferences file under "number_row". It defaults to 1
        // column on first run.
        prefs = getSharedPreferences(
                "JK.Fantasy_ForPhotoViewer.ini",
                MODE_PRIVATE);

        numberRow = prefs.getInt("number_row", 1);
    }

    public void saveNumberRow() {
        prefs = getSharedPreferences(
                "JK.Fantasy_ForPhotoViewer.ini",
                MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("number_row", numberRow);
        // commit writes synchronously. That is acceptable here because it runs once, at destroy.
        editor.commit();
    }

    public void loadLaunchTime() {
        prefs = getSharedPreferences(
                "JK.Fantasy_ForPhotoExEditor.ini",
                MODE_PRIVATE);

        // The editor launch time, in seconds since the epoch, lives in a separate preferences
        // file. It defaults to 0 when no editor has been launched. Because it is stored, the value
        // survives the activity being recreated while the editor is open.
        launchTime = prefs.getLong("time_for_launch_ex_editor", 0);
    }

    public void saveLaunchTime() {
        prefs = getSharedPreferences(
                "JK.Fantasy_ForPhotoExEditor.ini",
                MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Saved before the editor starts, so handleEditorReturn can read it back even if this
        // instance was destroyed in between.
        editor.putLong("time_for_launch_ex_editor", launchTime);
        editor.commit();
    }

    /**
     * Initialize fragment
     */
    void initFragment() {
        FragmentTransaction transaction = null;

        // The grid fragment replaces the placeholder container. The activity keeps a reference to
        // it, because refreshes and the pager listener drive its adapter and recyclerView
        // directly.
        listFragment = new PhotoGridFragment();

        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.recyclerview_fake, listFragment);
        transaction.commit();
    }

    /**
     * Initialize pager
     */
    void initPager() {
        // The adapter reads photoList live, so it stays empty until the first refresh fills the
        // list.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int index) {
                // The pager is the source of truth for the current photo. Swiping updates both the
                // index and the path that fixCurrentIndex later uses to find the photo again after
                // a reload.
                currentIndex = index;
                currentPath = photoList.get(index).get("data");

                // A cached page whose view exists but has no image yet is told to load it now that
                // it is in front. Pages not yet created load their image when they are built.
                PhotoPageFragment fragment = pageFragments.get(index);
                if (null != fragment) {
                    if (!fragment.imageSet) {
                        if (null != fragment.imageView) {
                            fragment.showImage();
                        }
                    }
                }

                // The thumbnail strip follows the pager and redraws so the current photo is
                // highlighted.
                listFragment.recyclerView.scrollToPosition(currentIndex);
                listFragment.adapter.notifyDataSetChanged();
            }

        });

        // One page on each side is kept alive, so at most three pages hold images at once.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Check storage state is ready or not
     *
     * @return 0 - storage is ready and there are photos
     * 1 - Storage is not ready
     * 2 - Photo query failed
     * 3 - No photos
     */
    int checkStorageState() {
        // The checks run in a fixed order: storage first, then the query, then the emptiness test.
        // currentIndex is only fixed once the list is known to be non-empty.
        if (PathUtils.isStorageReady(true)) {
            // Storage is ready
            if (!queryPhotos()) {
                // File system is not ready
                return 2;
            } else {
                // queryPhotos succeeds even when the cursor is empty, so an empty folder is
                // detected here from the list size.
                if (photoList.size() == 0) {
                    // No photo(s)
                    return 3;
                }

                // The reload may have shifted positions, so the current photo is searched for by
                // path before the views are redrawn.
                fixCurrentIndex();
            }
        } else {
            // Storage is not ready, Give up
            return 1;
        }

        return 0;
    }

    /**
     * Send message to delay handler
     *
     * @param delayTime delay in milliseconds
     */
    void scheduleRefresh(int delayTime) {
        Message msg;

        // The message is taken from the handler's pool. delayHandler must be non-null, meaning
        // after onCreate and before onDestroy.
        msg = delayHandler.obtainMessage();
        msg.what = 1536;
        delayHandler.sendMessageDelayed(msg,
                delayTime);
    }

    /**
     * Refresh state
     */
    void refreshState() {
        // Check storage
        int state = checkStorageState();

        // Storage not ready and an empty folder both close the viewer. The empty case first
        // redraws the views with the empty list, so no page points at a removed photo.
        if (state == 1) {
            // Storage not ready
            Toast.makeText(this,
                    getString(R.string.StorageIsNotReady),
                    Toast.LENGTH_LONG).show();
            finish();
        } else if (state == 3) {
            // No photo in path
            Toast.makeText(this,
                    getString(R.string.PhotoNotFound),
                    Toast.LENGTH_LONG).show();

            refreshAll();

            finish();
        } else if (state == 2) {
            // File system not ready

            if (paused) {
                // A failed query retries every 300 ms while the activity is in front. Once paused,
                // the retries stop and the next onResume starts them again.
                progressBar.setVisibility(View.GONE);
            } else {
                scheduleRefresh(300);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Show photo
            refreshAll();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Update top bar
     */
    public void updateSelectionUi() {
        // In selection mode the bar shows "checked/total" on the select-all box, and the box is
        // ticked only when every flag is set. For example, with 3 of 5 photos checked the text is
        // "3/5" and the box is unticked.
        if (selectionMode) {
            int numCheckedBox = 0;
            for (int i = 0; i < photoList.size(); i++) {
                if (selectedFlags.get(i) != "0") {
                    numCheckedBox++;
                }
            }

            selectAllBox.setVisibility(View.VISIBLE);
            selectAllBox.setText(String.valueOf(numCheckedBox) + "/" + String.valueOf(photoList.size()));
            if (numCheckedBox == selectedFlags.size()) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
            // The edit button is hidden in both modes.
            editButton.setVisibility(View.GONE);

            // Share is offered for 1 to 20 checked photos, the same limit sharePhotos enforces.
            // Delete is offered for any non-zero count.
            if (numCheckedBox == 0) {
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else if (numCheckedBox > 0 && numCheckedBox <= 20) {
                shareButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside selection mode, share and delete act on the current photo alone.
            selectAllBox.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reload pager
     */
    void refreshPager() {
        // With photos present, the jump to currentIndex is delayed by 100 ms. It therefore lands
        // after the notify calls below have rebuilt the pages.
        if (photoList.size() == 0) {
            pagerAdapter.notifyDataSetChanged();
            listFragment.adapter.notifyDataSetChanged();
        } else {
            pager.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (currentIndex >= 0) {
                                          pager.setCurrentItem(currentIndex);
                                      }
                                  }
                              }, 100L
            );

            // Because getItemPosition returns POSITION_NONE, this notify recreates every page from
            // the reloaded list.
            pagerAdapter.notifyDataSetChanged();
            listFragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refresh all views
     */
    void refreshAll() {
        // The bar is updated before the pager, so button state matches the new selection counts
        // before the pages are rebuilt.
        updateSelectionUi();
        refreshPager();
    }

    /**
     * Query all photos of the same category and cache
     * them into this.photoList variable.
     *
     * @return true if the query returned a cursor
     */
    Boolean queryPhotos() {
        Cursor cur;
        ContentResolver cr = getContentResolver();
        String selection;
        Boolean ret = false;
        String bucketId = null;
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.ORIENTATION
        };

        // The folder's bucket id is taken from the first entry, by index up to the folder's file
        // count, that the media store recognises. If none is found, bucketId stays null and is
        // written into the selection as the text "null".
        File folderDir = new File(this.folderPath);
        File allFiles[] = folderDir.listFiles();
        for (int i = 0; allFiles != null && i < allFiles.length; i++) {
            String filePath = PathUtils.getPathAt(this.folderPath, i);
            if (null != filePath) {
                bucketId = MediaQuery.getBucketId(this, filePath);
                if (null != bucketId) {
                    break;
                }
            }
        }

        selection = MediaStore.Images.ImageColumns.BUCKET_ID + "='" + bucketId + "'";
        // ALL_IMAGES leaves the bucket filter alone. JPEG_PNG adds a JPEG-or-PNG MIME test, and
        // any other setting restricts to JPEG only.
        if (AppPaths.imageFilter != ActivityConfig.ALL_IMAGES) {
            if (AppPaths.imageFilter == ActivityConfig.JPEG_PNG)
                selection = "( " + MediaStore.Images.ImageColumns.MIME_TYPE + "='image/jpeg'" + " OR " + MediaStore.Images.ImageColumns.MIME_TYPE + "='image/png'" + " ) AND " + selection;
            else
                selection = MediaStore.Images.ImageColumns.MIME_TYPE + "='image/jpeg' AND " + selection;
        }
        // Results are ordered newest modification first, so index 0 is the most recently changed
        // photo.
        cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        // Only a null cursor counts as failure. An empty cursor still returns true, and the list
        // is left empty.
        if (null != cur) {
            ret = true;
            loadPhotos(cur);
            cur.close();
        }

        return ret;
    }

    /**
     * Load photo record set as photo list to enable
     * view pager to slide to left or to right.
     *
     * @param cur cursor over the queried photos
     */
    private void loadPhotos(Cursor cur) {
        int count;
        long id;
        String path;
        String displayName;
        String dateModified;
        String latitude;
        int orientation;

        // photoList and selectedFlags are cleared together and grow together below, so index i
        // always refers to the same photo in both.
        if (photoList.size() > 0) {
            selectedFlags.clear();
            photoList.clear();
        }

        count = cur.getCount();

        // The lists were already cleared above, so an empty result leaves both lists empty.
        if (count <= 0) {
            return;
        }

        if (!cur.moveToFirst()) {
            return;
        }

        // Column indexes are looked up once, outside the row loop, using the same columns as the
        // projection in queryPhotos.
        int idColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        int dataColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        int displayNameColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
        int dateModifiedColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
        int latitudeColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        int orientationColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

        // Every value is stored as a String. The id and orientation are turned into text here and
        // parsed back where needed, for example the orientation in PhotoPagerAdapter.getItem.
        do {
            id = cur.getLong(idColumnIndex);
            path = cur.getString(dataColumnIndex);
            displayName = cur.getString(displayNameColumnIndex);
            dateModified = cur.getString(dateModifiedColumnIndex);
            latitude = cur.getString(latitudeColumnIndex);
            orientation = cur.getInt(orientationColumnIndex);

            HashMap<String, String> record = new HashMap<String, String>();
            record.put("id", id + "");
            record.put("data", path);
            record.put("display_name", displayName);
            record.put("date_modified", dateModified);
            record.put("latitude", latitude);
            record.put("orientation", orientation + "");

            // Each new photo starts unselected, so any earlier selection is lost on every reload.
            selectedFlags.add("0");

            photoList.add(record);
        } while (cur.moveToNext());
    }

    /**
     * Set photo index to the best choice.
     * This operation is needed because a photo can
     * be moved from current category to another category.
     * In that case, the photo can be inserted at
     * left or right of its original position so
     * setting the index is difficult without
     * finding the photo.
     */
    void fixCurrentIndex() {
        int numRecords;
        String photoPathToFind;
        Boolean done = false;

        numRecords = photoList.size();

        // -1 marks "no photo". With records present, it becomes 0 before the search below.
        if (numRecords > 0 && currentIndex == -1) {
            currentIndex = 0;
        }

        // Empty list: the index is -1 and the path is empty, so nothing downstream is shown.
        if (numRecords <= 0) {
            // No photo
            currentIndex = -1;
            currentPath = "";
        } else if (numRecords > currentIndex) {
            // If the photo at the old index still has the remembered path, nothing moves.
            // Otherwise the path is searched for before, then after, the old index.
            photoPathToFind = photoList.get(currentIndex)
                    .get("data");
            // Example: list [a, b, c, d], currentIndex 2, currentPath "b". Slot 2 holds "c", the
            // backward search finds "b" at 1, and currentIndex becomes 1. After resetToFirst,
            // currentPath is "", nothing matches, and the index falls back to 0 with path a.
            if (!currentPath.equals(photoPathToFind)) {
                int i;
                String path;
                if (!done) {
                    // Search backward
                    i = currentIndex - 1;
                    // The 10000-step cap bounds each scan. Lists longer than that are searched
                    // only up to 10000 entries in each direction.
                    for (int j = 0; j < 10000; j++) {
                        if (i < 0) {
                            break;
                        }
                        path = photoList.get(i)
                                .get("data");
                        if (currentPath.equals(path)) {
                            currentIndex = i;
                            done = true;
                            break;
                        }
                        i--;
                    }
                }

                if (!done) {
                    // Search forward
                    i = currentIndex + 1;
                    for (int j = 0; j < 10000; j++) {
                        if (i >= numRecords) {
                            break;
                        }
                        path = photoList.get(i)
                                .get("data");
                        if (currentPath.equals(path)) {
                            currentIndex = i;
                            done = true;
                            break;
                        }
                        i++;
                    }
                }

                // The remembered photo is gone, so the view falls back to the newest photo.
                if (!done) {
                    currentIndex = 0;
                    currentPath = photoList.get(0).get("data");
                }
            }
        } else if (numRecords <= currentIndex) {
            int i;
            String path;
            if (!done) {
                // Search backward
                i = numRecords - 1;
                // The list shrank below the old index, so the search starts from the last valid
                // slot and goes backward. For example, with 3 photos and currentIndex 5, it checks
                // 2, 1, then 0.
                for (int j = 0; j < 10000; j++) {
                    if (i < 0) {
                        break;
                    }
                    path = photoList.get(i)
                            .get("data");
                    if (currentPath.equals(path)) {
                        currentIndex = i;
                        done = true;
                        break;
                    }
                    i--;
                }
            }

            if (!done) {
                currentIndex = 0;
                currentPath = photoList.get(0).get("data");
            }
        } else {
            currentIndex = 0;
            currentPath = photoList.get(0).get("data");
        }
    }

    /**
     * <p>
     * Launch photo editor
     */
    void editPhoto() {
        Intent intent = null;

        // The id and path are captured here because the editor runs in another app.
        // handleEditorReturn reads them after onResume.
        photoId = photoList.get(currentIndex).get("id");

        this.photoPath = this.photoList.get(this.currentIndex).get("data");

        String filepath = this.photoPath;
        Log.e("PhotoViewerActivity", filepath);

        // The file is shared through a content URI, with read and write grants for the receiving
        // app, and is always typed as image/jpeg.
        Uri imageUri = getFileUri(new File(filepath));

        intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);
        intent.setDataAndType(imageUri, "image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Nothing happens when no app handles ACTION_EDIT. In that case launchTime and its stored
        // copy are left unchanged.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Stored in seconds so it can be compared with latestImage.dateModified on return.
            launchTime = System.currentTimeMillis() / 1000L;
            saveLaunchTime();
            startActivityForResult(intent,
                    105);
        }
    }


    /**
     * Handle editor return and returned photo
     */
    void handleEditorReturn() {
        // The newest image in the media store is taken to be the editor's output. Where it sits
        // decides the branch taken below.
        final LatestImage latestImage = new LatestImage();

        // Query latest saved photo
        MediaQuery.loadLatestImage(this,
                latestImage);

        if (latestImage.found) {
            // Got result
            String latestParentFolder = PathUtils.getParentDir(latestImage.path);

            final String folder = this.folderPath;

            // Output in the viewer's own folder: a discarded edit just resets the view. A saved
            // edit copies the original photo to a unique name in the folder, deletes the original,
            // and waits for the copy to be scanned.
            if (latestParentFolder.equals(folder)) {
                // Save edited photo in same folder
                if (!editorResultOk) {
                    // Edited photo discarded
                    // So reset view position
                    resetToFirst();
                } else {
                    String newFilePath;

                    // The target keeps the name of the edited file but sits in the viewer folder,
                    // after PathUtils.uniqueFilePath has adjusted the path.
                    newFilePath = this.folderPath + "/" + PathUtils.getFileName(this.photoPath);
                    newFilePath = PathUtils.uniqueFilePath(newFilePath);

                    File oFile = new File(photoPath);
                    File nFile = new File(newFilePath);
                    boolean copied = true;
                    try {
                        // An IOException here is only logged and keeps the original; the scan
                        // below still runs.
                        PathUtils.copyFile(oFile, nFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        copied = false;
                    }

                    // If the copy fails or the original cannot be deleted, the original file and
                    // its media-store row both stay.
                    if (copied && new File(this.photoPath).delete()) {
                        this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + "=" + photoId, null);
                    }

                    // The grid's cached thumbnail for the old id is removed whether or not the
                    // delete succeeded, so it is rebuilt on the next load.
                    this.listFragment.imageLoader.removeCachedThumbnail(photoId);

                    // scanPending is raised before the wait task starts and before the scan is
                    // requested. The poller therefore cannot see a stale false and reset too
                    // early.
                    scanPending = true;
                    waitForScan();

                    String[] path = {newFilePath};
                    scanFiles(path);
                }
            } else {
                // Save edited photo to another folder
                // Show Copy or Move dialog

                if (launchTime >= latestImage.dateModified) {
                    // The newest image was modified at or before the editor launch, so it is not
                    // the editor's output. For example, launchTime 1000 and dateModified 1005
                    // shows the dialog, while 1000 and 1000 lands here.
                    resetToFirst();
                } else {
                /* Show dialog */
                    final Dialog dialog = new Dialog(this);
                    // The dialog cannot be cancelled from outside, so one of its three buttons
                    // must be used to close it.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.photo_external_edit_return_dialog);
                    dialog.setCancelable(false);

                    // Get views
                    TextView description = (TextView) dialog.findViewById(R.id.tv_desciption);
                    Button btnCopy = (Button) dialog.findViewById(R.id.btn_copy);
                    Button btnMove = (Button) dialog.findViewById(R.id.btn_move);
                    Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

                    // Move is offered only when PathUtils.isOnPrimaryStorage accepts the folder the editor
                    // wrote to. Otherwise the button is hidden and the text asks about copying
                    // alone.
                    if (PathUtils.isOnPrimaryStorage(latestParentFolder)) {
                        description.setText(getString(R.string.photo_editor_save_file_to) +
                                " " + latestImage.path +
                                ".\n\n" +
                                getString(R.string.do_you_want_to_copy_move));
                    } else {
                        description.setText(getString(R.string.photo_editor_save_file_to) +
                                " " + latestImage.path +
                                ".\n\n" +
                                getString(R.string.do_you_want_to_copy));

                        btnMove.setVisibility(View.GONE);
                    }

                    btnCopy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String fileName;
                            String destFilePath;

                            // The copy keeps the editor's file name inside the viewer folder,
                            // renamed if needed by uniqueFilePath. The editor's own file is left
                            // in place.
                            fileName = PathUtils.getFileName(latestImage.path);
                            destFilePath = folder + "/" + fileName;
                            destFilePath = PathUtils.uniqueFilePath(destFilePath);

                            File src = new File(latestImage.path);
                            File dest = new File(destFilePath);

                        /* Copy file to current category */
                            try {
                                // A failed copy only shows a toast. The scan and the wait still
                                // run, and end in resetToFirst.
                                PathUtils.copyFile(src, dest);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(PhotoViewerActivity.this,
                                        getString(R.string.status_save_image_failed),
                                        Toast.LENGTH_LONG).show();
                            }

                            // The flag is raised before waiting, as in the same-folder branch.
                            PhotoViewerActivity.this.scanPending = true;
                            PhotoViewerActivity.this.waitForScan();

                            String[] path = {destFilePath};
                            scanFiles(path);

                            dialog.dismiss();
                        }

                    });

                    btnMove.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String fileName;
                            String destFilePath;

                        /* Move file to current category */
                            fileName = PathUtils.getFileName(latestImage.path);
                            destFilePath = folder + "/" + fileName;
                            destFilePath = PathUtils.uniqueFilePath(destFilePath);

                            File src = new File(latestImage.path);
                            File dest = new File(destFilePath);
                            boolean moved = PathUtils.moveFile(src, dest);
                            // After the move, the old row is removed by its id; the scan below
                            // creates the row for the new location. A failed move keeps the row,
                            // since removing it would remove the file as well.
                            if (moved) {
                                PhotoViewerActivity.this.getContentResolver().delete(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media._ID + "=" + latestImage.id,
                                        null);
                            }

                            // Move uses the same wait and scan steps as copy. The new row comes
                            // from the scan, whether or not the move succeeded.
                            PhotoViewerActivity.this.scanPending = true;
                            PhotoViewerActivity.this.waitForScan();

                            String[] path = {destFilePath};
                            scanFiles(path);

                            dialog.dismiss();
                        }

                    });

                    // Cancel leaves the editor's file where it is and only resets the view.
                    btnCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        /* Reset view position */
                            resetToFirst();

                            dialog.dismiss();
                        }

                    });

                    // The dialog replaces the reset done by the other branches. Every button ends
                    // in a reset, either directly or through ScanWaitTask.
                    dialog.show();
                }
            }
        } else {
            // Not saved
            // Return and reset view position
            resetToFirst();
        }
    }

    /**
     * Reset scroll position of UI
     */
    void resetToFirst() {
        // The empty path matches no record, so fixCurrentIndex in the refresh lands on index 0 and
        // takes that photo's path.
        currentIndex = 0;
        currentPath = "";
        refreshState();

        // Hides the spinner shown by waitForScan once the reload has been requested.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * <p>
     * Wait for Android OS scan storage until
     * photo can be found. If Android OS cannot
     * finish the scanning within a pre-defined
     * period then resetToFirst() function will
     * still be called.
     */
    void waitForScan() {
        // The spinner stays up until ScanWaitTask calls resetToFirst.
        progressBar.setVisibility(View.VISIBLE);
        final ScanWaitTask scanWaitTask = new ScanWaitTask();
        // On Honeycomb and later the task runs on the thread pool, so it does not queue behind
        // other AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            scanWaitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            scanWaitTask.execute();
        }

    }

    private void scanFiles(String[] paths) {
        // The listener clears scanPending when the scanner reports the file. That wakes
        // ScanWaitTask early instead of it waiting the full timeout.
        MediaScannerConnection.scanFile(this, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                PhotoViewerActivity.this.scanPending = false;
            }
        });
    }


    public void sharePhotos() {
        Intent intent;
        intent = new Intent();
        // The share uses ACTION_SEND_MULTIPLE even for a single photo, with every URI put in
        // EXTRA_STREAM and typed image/jpeg.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
        intent.setType("image/jpeg");

        ArrayList<Uri> uris = new ArrayList<Uri>();

        // Outside selection mode, only the photo at currentIndex is shared.
        if (!selectionMode) {
            uris.add(getFileUri(new File(this.photoList.get(this.currentIndex).get("data"))));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(intent);
        } else {
            int numCheckedBox = 0;
            for (int i = 0; i < this.photoList.size(); i++) {
                if (selectedFlags.get(i) != "0") {
                    numCheckedBox++;
                }
            }

            // More than 20 selected photos blocks the share with an OK-only alert, matching the
            // limit where updateSelectionUi hides the share button.
            if (numCheckedBox > 20) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.SharePhotoExceedMaxFilesNuma))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // URIs follow list order, so the newest selected photo comes first.
                for (int i = 0; i < this.photoList.size(); i++) {
                    if (selectedFlags.get(i) != "0") {
                        uris.add(getFileUri(new File(this.photoList.get(i).get("data"))));
                    }
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(intent);
            }
        }

    }

    public void confirmDelete() {
        int selectionCounter;
        // The count is 1 outside selection mode. Otherwise it counts the flags other than "0",
        // which picks the singular or plural message ending.
        if (!selectionMode) {
            selectionCounter = 1;
        } else {
            selectionCounter = 0;
            for (int i = 0; i < this.photoList.size(); i++) {
                if (selectedFlags.get(i) != "0") {
                    selectionCounter++;
                }
            }
        }
        String dialogString = "";

        if (selectionCounter == 1) {
            dialogString = getString(R.string.deletefile_prefix) + " " + String.valueOf(selectionCounter) + " " + getString(R.string.deletefile_end1);
        } else {
            dialogString = getString(R.string.deletefile_prefix) + " " + String.valueOf(selectionCounter) + " " + getString(R.string.deletefile_endN);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogString)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A single delete removes the file, then its media-store row only if the
                        // file was deleted. The reload goes through the delay handler 10 ms later.
                        if (!selectionMode) {
                            String path = PhotoViewerActivity.this.photoList.get(currentIndex).get("data");

                            if (new File(path).delete()) {

                                getContentResolver()
                                        .delete(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                MediaStore.Images.Media._ID + "=" + PhotoViewerActivity.this.photoList.get(currentIndex).get("id"),
                                                null);
                            }
                            selectionMode = false;
                            // The reload re-finds the position by currentPath. The deleted photo
                            // is gone, so fixCurrentIndex searches and falls back to index 0 if
                            // nothing matches.
                            scheduleRefresh(10);
                        } else
                            deleteSelected();
                    }
                })
                .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressLint("NewApi")
    public void deleteSelected() {

        suppressRefresh = true; // Skip the refresh in onResume; the task updates the view itself.

        // The task receives this activity and mode 0. Multi-delete work is done by DeleteTask off
        // the UI thread.
        DeleteTask task = new DeleteTask();
        task.setActivity(this);
        task.setMode(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    /**
     * Waits for the scan of a copied or moved file before reloading, and gives up after a fixed
     * time.
     */
    private class ScanWaitTask extends AsyncTask<Void, Void, Void> {
        int total;

        public ScanWaitTask() {
            total = 0;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Each pass increments the counter before testing it, so the loop sleeps at most 9
            // times, about 1.8 s, before giving up. If the scan already finished, it exits at
            // once.
            while (PhotoViewerActivity.this.scanPending) {
                this.total++;
                if (this.total >= 10) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread and reloads whether the scan completed or the wait timed out.
            PhotoViewerActivity.this.resetToFirst();
        }
    }

    /**
     * PagerAdapter to switch Fragment
     */
    class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Constructor of PhotoPagerAdapter
         *
         * @param fm fragment manager
         */
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows photoList live, so a reload followed by notifyDataSetChanged
            // resizes the pager.
            return photoList.size();
        }

        @Override
        public Fragment getItem(int position) {
            PhotoPageFragment page = new PhotoPageFragment(position);

            page.setUri("file://" + photoList.get(position)
                    .get("data"));

            page.setOrientation(Integer.valueOf(photoList.get(position)
                    .get("orientation")));

            // Pages are cached by position so onPageSelected can tell the front page to load its
            // image. destroyItem removes the entry again.
            pageFragments.put(position, page);

            return page;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is treated as stale, so any data change rebuilds all pages
            // rather than reusing ones whose position may have shifted.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The cache entry is removed together with the page. Its image is released only if its
            // view was created, and a collection is then requested.
            PhotoPageFragment page = pageFragments.remove(position);
            if (null != page) {
                if (null != page.imageView) {
                    page.release();
                    System.gc();
                }
            }
        }

    }
}
