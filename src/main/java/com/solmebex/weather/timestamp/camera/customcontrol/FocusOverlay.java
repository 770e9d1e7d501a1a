/*
 * Lays out three views over the camera preview inside one centered FrameLayout sized to the
 * preview: a square focus image, a zoom readout and a full-size overlay that draws location
 * results. show builds them on the first call and, on later calls, only restores the focus image
 * and resets zoom to 1. updateLayout resizes all three from the current preview size, and moveTo
 * repositions the focus square around a point. Sizes follow the shorter preview side: the focus
 * square is one sixth of it and the zoom view four sixths. The inner views read strokePaint,
 * textPaint and MainActivity state when drawing, so those must be ready before they are drawn.
 */
package com.solmebex.weather.timestamp.camera.customcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.data.OverlayParams;
import com.solmebex.weather.timestamp.camera.util.OverlayRenderer;

/**
 * Builds and sizes the focus rectangle, zoom indicator and text overlay on top of the camera
 * preview. init must be called before show, and show before updateLayout or moveTo, since those
 * read views that show creates.
 */
public class FocusOverlay {
    MainActivity mainActivity;
    Context context;

    /**
     * Pixel sizes last computed by show or updateLayout; moveTo reads the focus size to center and
     * clamp the square.
     */
    int focusWidth;
    int focusHeight;
    int zoomWidth;
    int zoomHeight;
    int overlayWidth;
    int overlayHeight;

    /**
     * Parent of all three views, added to mainLayout once; because it matches the preview size,
     * child margins are in preview coordinates.
     */
    FrameLayout container = null;

    public ImageView focusRect = null;
    public ZoomIndicatorView zoomIndicator = null;
    public OverlayDrawView overlayView = null;

    /**
     * Guards show so the views are built and added to mainLayout only once; later calls take the
     * reset branch.
     */
    boolean initialized = false;

    public void init(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.context = mainActivity;
    }

    public void show() {
        // Shorter preview side; for a 1080x1920 preview this is 1080, giving a 180 px focus square
        // and a 720 px zoom view.
        int minDimen;
        if (mainActivity.cameraController.previewWidth > mainActivity.cameraController.previewHeight)
            minDimen = mainActivity.cameraController.previewHeight;
        else
            minDimen = mainActivity.cameraController.previewWidth;

        if (this.initialized == false) {

            container = new FrameLayout(this.context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    this.mainActivity.cameraController.previewWidth, this.mainActivity.cameraController.previewHeight);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            container.setLayoutParams(lp);

            this.focusRect = new ImageView(this.context);
            this.focusWidth = minDimen / 6;
            this.focusHeight = minDimen / 6;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(focusWidth, focusHeight);
            // With TOP gravity the margins alone place the square, centered: (1080 - 180) / 2 =
            // 450 from the left.
            layoutParams.leftMargin = (this.mainActivity.cameraController.previewWidth - this.focusWidth) / 2;
            layoutParams.topMargin = (this.mainActivity.cameraController.previewHeight - this.focusHeight) / 2;
            layoutParams.gravity = Gravity.TOP;
            this.focusRect.setLayoutParams(layoutParams);

            this.focusRect.setImageDrawable(this.context.getResources().getDrawable(R.drawable.focus_rect_white));

            // The square is visible only if a camera object exists when the views are built.
            if (this.mainActivity.cameraController.camera == null) {
                this.focusRect.setVisibility(View.INVISIBLE);
            } else {
                this.focusRect.setVisibility(View.VISIBLE);
            }

            this.zoomIndicator = new ZoomIndicatorView(this.context);
            this.zoomWidth = minDimen * 4 / 6;
            this.zoomHeight = minDimen * 4 / 6;
            FrameLayout.LayoutParams layoutParamsZoomIndicator = new FrameLayout.LayoutParams(zoomWidth, zoomHeight);
            layoutParamsZoomIndicator.leftMargin = (this.mainActivity.cameraController.previewWidth - this.zoomWidth) / 2;
            layoutParamsZoomIndicator.topMargin = (this.mainActivity.cameraController.previewHeight - this.zoomHeight) / 2;
            layoutParamsZoomIndicator.gravity = Gravity.TOP;
            this.zoomIndicator.setLayoutParams(layoutParamsZoomIndicator);
            zoomIndicator.setVisibility(View.INVISIBLE);

            overlayView = new OverlayDrawView(this.context);

            overlayWidth = this.mainActivity.cameraController.previewWidth;
            overlayHeight = this.mainActivity.cameraController.previewHeight;

            overlayView.setSize(overlayWidth, overlayHeight);

            FrameLayout.LayoutParams layoutParamsOverlay = new FrameLayout.LayoutParams(overlayWidth, overlayHeight);
            layoutParamsOverlay.leftMargin = 0;
            layoutParamsOverlay.bottomMargin = 0;
            // The overlay has the container's exact size, so bottom gravity with zero margins
            // makes it cover the whole preview.
            layoutParamsOverlay.gravity = Gravity.BOTTOM;
            overlayView.setLayoutParams(layoutParamsOverlay);

            this.container.addView(this.focusRect);
            this.container.addView(this.zoomIndicator);
            this.container.addView(overlayView);
            mainActivity.mainLayout.addView(this.container);

            // Adding the container puts it above earlier children of mainLayout; these calls lift
            // the bars and progress layout back so they are drawn over the preview views.
            this.mainActivity.topBar.bringToFront();
            this.mainActivity.collapsedBottomBar.bringToFront();
            this.mainActivity.bottomBar.bringToFront();
            this.mainActivity.progressLayout.bringToFront();


            this.initialized = true;
        } else {
            // Later calls keep the existing views and sizes, and only restore the focus image and
            // reset both the activity's zoom and the indicator scale to 1.
            this.focusRect.setImageDrawable(this.context.getResources().getDrawable(R.drawable.focus_rect_white));
            this.mainActivity.currentZoom = 1;
            this.zoomIndicator.scale = 1;
        }

    }

    /**
     * Mutates the layout params created in show, so it fails with a NullPointerException if show
     * has not run; call it after the preview size changes.
     */
    public void updateLayout() {

        int minDimen;
        if (mainActivity.cameraController.previewWidth > mainActivity.cameraController.previewHeight)
            minDimen = mainActivity.cameraController.previewHeight;
        else
            minDimen = mainActivity.cameraController.previewWidth;

        FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams)
                this.container.getLayoutParams();

        containerLayoutParams.width = this.mainActivity.cameraController.previewWidth;
        containerLayoutParams.height = this.mainActivity.cameraController.previewHeight;
        containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        container.setLayoutParams(containerLayoutParams);


        this.focusWidth = minDimen / 6;
        this.focusHeight = minDimen / 6;
        FrameLayout.LayoutParams focusRectLayoutParams = (FrameLayout.LayoutParams)
                this.focusRect.getLayoutParams();

        focusRectLayoutParams.width = focusWidth;
        focusRectLayoutParams.height = focusHeight;
        focusRectLayoutParams.leftMargin = (this.mainActivity.cameraController.previewWidth - this.focusWidth) / 2;
        focusRectLayoutParams.topMargin = (this.mainActivity.cameraController.previewHeight - this.focusHeight) / 2;
        this.focusRect.setLayoutParams(focusRectLayoutParams);


        this.zoomWidth = minDimen * 4 / 6;
        this.zoomHeight = minDimen * 4 / 6;
        FrameLayout.LayoutParams zoomIndicatorLayoutParams = (FrameLayout.LayoutParams)
                this.zoomIndicator.getLayoutParams();

        zoomIndicatorLayoutParams.width = zoomWidth;
        zoomIndicatorLayoutParams.height = zoomHeight;

        zoomIndicatorLayoutParams.leftMargin = (this.mainActivity.cameraController.previewWidth - this.zoomWidth) / 2;
        zoomIndicatorLayoutParams.topMargin = (this.mainActivity.cameraController.previewHeight - this.zoomHeight) / 2;

        this.zoomIndicator.setLayoutParams(zoomIndicatorLayoutParams);

        overlayWidth = this.mainActivity.cameraController.previewWidth;
        overlayHeight = this.mainActivity.cameraController.previewHeight;

        // The new size is stored before setLayoutParams requests a relayout, so onMeasure sees it
        // on that pass.
        overlayView.setSize(overlayWidth, overlayHeight);

        FrameLayout.LayoutParams layoutParamsOverlay = (FrameLayout.LayoutParams)
                overlayView.getLayoutParams();
        layoutParamsOverlay.leftMargin = 0;
        layoutParamsOverlay.bottomMargin = 0;
        layoutParamsOverlay.gravity = Gravity.BOTTOM;
        overlayView.setLayoutParams(layoutParamsOverlay);
        // Toolbar rotation is reapplied last, after the preview views have new sizes.
        this.mainActivity.viewRotator.rotateToolBar(this.mainActivity.currentOrientation);
    }

    /**
     * Centers the square on (x, y) in container coordinates, then clamps it inside the preview.
     * With a 1080 wide preview and a 180 px square, x = 30 gives left -60, clamped to 0, and x =
     * 1070 gives 980, clamped to 900.
     */
    public void moveTo(int x, int y) {
        int left = x - focusWidth / 2;
        int top = y - focusHeight / 2;

        if (left < 0) {
            left = 0;
        } else if (left > this.mainActivity.cameraController.previewWidth - focusWidth) {
            left = this.mainActivity.cameraController.previewWidth - focusWidth;
        }

        if (top < 0) {
            top = 0;
        } else if (top > this.mainActivity.cameraController.previewHeight - focusHeight) {
            top = this.mainActivity.cameraController.previewHeight - focusHeight;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                this.focusRect.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.gravity = Gravity.TOP;
        this.focusRect.setLayoutParams(layoutParams);
    }

    /**
     * Read by ZoomIndicatorView.onDraw and not assigned in this class, so both must be set before
     * the indicator draws.
     */
    public Paint strokePaint = null;
    public Paint textPaint = null;

    public class ZoomIndicatorView extends View {

        /**
         * Zoom factor shown by the indicator; show resets it to 1.
         */
        public float scale = 1f;

        public ZoomIndicatorView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The integer division by 4 happens before scaling: at width 720 and scale 2 the
            // square is 720 / 4 * 2 = 360 px.
            int rectSize = (int) (getWidth() / 4 * scale);
            int px = (getWidth() - rectSize) / 2;
            int py = (getHeight() - rectSize) / 2;

            canvas.drawRect(px, py, px + rectSize, py + rectSize, strokePaint);

            // Float concatenation gives text such as "2.0X" for scale 2.
            String currentZoomString = scale + "X";
            float textWidth = textPaint.measureText(currentZoomString);

            // Text is centered horizontally with its baseline on the vertical middle, inside the
            // zoom square.
            canvas.drawText(currentZoomString, (getWidth() - textWidth) / 2f, getHeight() / 2, textPaint);
        }
    }

    public class OverlayDrawView extends View {
        void setSize(int w, int h) {
            viewWidth = w;
            viewHeight = h;
        }

        public OverlayDrawView(Context context) {
            super(context);
        }

        int viewWidth;
        int viewHeight;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The parent's specs are replaced by exact specs built from setSize, so the view
            // always measures at the stored preview size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(this.viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(this.viewHeight, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing holds the lock on the results object, so code that also synchronizes on it
            // waits until the overlay is drawn.
            synchronized (mainActivity.locationManager.results) {
                // Layout mode 2 draws no overlay on the preview
                if (Integer.valueOf(mainActivity.settings.cameraSettings.gpsPictureSave) == 2) {
                    return;
                } else {
                    // Params are rebuilt from the current settings on each draw, so changed
                    // settings appear on the next redraw.
                    OverlayParams overlayParams = OverlayParams.from(mainActivity.settings);
                    OverlayRenderer.drawOverlay(false, canvas, mainActivity.paintSet, mainActivity.locationManager.results,
                            mainActivity.currentOrientation, overlayParams);
                }
            }

        }
    }
}
