/*
 * Shows one photo of the viewer's pager in a SubsamplingScaleImageView. The uri and orientation
 * are set before display and come back from saved state after recreation. showImage loads the
 * image and release frees it. A static counter shared by all pages lets onResume call showImage
 * only while the counter, including this page, is at most three; onPause always releases and
 * decrements it.
 */
package com.solmebex.weather.timestamp.camera.viewer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.PhotoViewerActivity;
import com.solmebex.weather.timestamp.camera.util.MemoryUtil;

public class PhotoPageFragment extends Fragment {
    /**
     * Shared by every instance: with three pages already resumed, a fourth onResume raises it to 4
     * and skips showImage.
     */
    static int resumedCount = 0;
    String TAG = "ViewPagerFragment";

    PhotoViewerActivity activity;
    int pageIndex = 0;

    private String uri;
    private int orientation;
    /**
     * The image event listener in showImage sets these load flags and release clears them;
     * released and imageSet record whether an image is attached.
     */
    public boolean imageReady = false;
    public boolean imageLoaded = false;
    public boolean previewFailed = false;
    public boolean imageFailed = false;
    public boolean tileFailed = false;
    public boolean released = false;
    public boolean imageSet = false;

    public RelativeLayout rootLayout;
    public TextView messageView;
    public SubsamplingScaleImageView imageView;

    public PhotoPageFragment() {
    }

    /**
     * When the framework recreates the page through the empty constructor, pageIndex stays 0 and
     * uri comes from the saved state.
     */
    @SuppressLint("ValidFragment")
    public PhotoPageFragment(int position) {
        this.pageIndex = position;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    View pageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = inflater.inflate(R.layout.view_pager_page, container, false);
        activity = (PhotoViewerActivity) getActivity();

        // Saved values are used only when no uri was set, so a uri given through setUri takes
        // priority over restored state.
        if (savedInstanceState != null && uri == null) {
            if (savedInstanceState.containsKey("uri")) {
                uri = savedInstanceState.getString("uri");
                orientation = savedInstanceState.getInt("orientation");
            }
        }

        // Views are looked up only when a uri is known; showImage and release use them, so a uri
        // must be set before the view is created.
        if (uri != null) {
            MemoryUtil.usedMemoryMb();

            rootLayout = (RelativeLayout) pageView.findViewById(R.id.root);
            imageView = (SubsamplingScaleImageView) pageView.findViewById(R.id.imageView);
            messageView = (TextView) pageView.findViewById(R.id.textView);
        }
        return pageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        resumedCount++;
        if (resumedCount <= 3) {
            showImage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        release();

        resumedCount--;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() != null) {
            outState.putString("uri", uri);
            outState.putInt("orientation", orientation);
        }
    }

    public void showImage() {
        // imageSet keeps a page that already has its image from attaching listeners and starting a
        // second load; release clears it so the next call loads again.
        if (!imageSet) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.controlsVisible) {
                        activity.hideControls();
                    } else {
                        activity.showControls();
                    }
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.controlsVisible) {
                        activity.hideControls();
                    } else {
                        activity.showControls();
                    }
                }
            });

            imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                @Override
                public void onReady() {
                    imageReady = true;
                }

                @Override
                public void onImageLoaded() {
                    imageLoaded = true;
                    messageView.setVisibility(View.GONE);
                }

                @Override
                public void onPreviewLoadError(Exception e) {
                    previewFailed = true;
                }

                @Override
                public void onImageLoadError(Exception e) {
                    imageFailed = true;
                    // A decode error replaces the image with the error text; release restores both
                    // views' visibility.
                    messageView.setText(getString(R.string.decode_error));
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onTileLoadError(Exception e) {
                    tileFailed = true;
                    messageView.setText(getString(R.string.decode_error));
                    imageView.setVisibility(View.GONE);
                }
            });

            imageView.setOrientation(orientation);
            imageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.uri(uri));
            released = false;
            imageSet = true;
        }
    }

    public void release() {
        // Returns the page to its loading state, resetting the message text, both views'
        // visibility and every load flag, then recycles the image view before marking the page
        // released.
        messageView.setText(getString(R.string.loading));
        messageView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);

        imageReady = false;
        imageLoaded = false;
        previewFailed = false;
        imageFailed = false;
        tileFailed = false;

        if (imageView != null) {
            imageView.recycle();
        }

        released = true;
        imageSet = false;
    }


}
