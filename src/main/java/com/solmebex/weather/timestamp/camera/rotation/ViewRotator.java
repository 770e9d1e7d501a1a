/*
 * Each method maps the orientation code to one angle: 1 to 90, 8 to 180, 3 to 270, and 6 to 0
 * degrees. Any other code changes nothing. Below HONEYCOMB every method except rotateOverlay does
 * nothing, since it is gated on activity.sdkVersion. rotatePanels also swaps the panels' layout
 * width and height so that their shape follows the turn. rotateOverlay ignores the code and only
 * asks the overlay to redraw.
 */
package com.solmebex.weather.timestamp.camera.rotation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;

/**
 * Turns the settings panels, focus ring, control icons and indicator to match the device
 * orientation code. Every method reads fields of the activity, so init must run first or
 * each call throws a NullPointerException.
 */
public class ViewRotator {

    /**
     * Set only by init. Every method reaches its views through this reference.
     */
    MainActivity		activity;
    Context				context;

    public void init(MainActivity mainActivity) {
        activity = mainActivity;
        context = mainActivity;
    }

    @SuppressLint("NewApi")
    public void rotatePanels(int deviceOrientation) {

        // .. rotates the settings panel views
        // .. this is only used for HONEYCOMB and above

        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {

            // settings views

            if (deviceOrientation == 1) {
                // Each panel's view is checked for null on its own, so a missing one does not stop
                // the other from turning.
                if (activity.cameraMenuPanel.view != null)
                    activity.cameraMenuPanel.view.setRotation(90f);
                if (activity.paramMenu.view != null)
                    activity.paramMenu.view.setRotation(90f);
            }
            else if (deviceOrientation == 8) {
                if (activity.cameraMenuPanel.view != null)
                    activity.cameraMenuPanel.view.setRotation(180f);
                if (activity.paramMenu.view != null)
                    activity.paramMenu.view.setRotation(180f);
            }
            else if (deviceOrientation == 3) {
                if (activity.cameraMenuPanel.view != null)
                    activity.cameraMenuPanel.view.setRotation(270f);
                if (activity.paramMenu.view != null)
                    activity.paramMenu.view.setRotation(270f);
            }
            else if (deviceOrientation == 6) {
                if (activity.cameraMenuPanel.view != null)
                    activity.cameraMenuPanel.view.setRotation(0f);
                if (activity.paramMenu.view != null)
                    activity.paramMenu.view.setRotation(0f);
            }

            // switch layout width/height for settings

            if (deviceOrientation == 1 || deviceOrientation == 3) {

                // switch to width > height

                if (activity.cameraMenuPanel.view != null) {
                    // The cast assumes the panel sits in a FrameLayout. Any other parent's params
                    // would throw ClassCastException here.
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) activity.cameraMenuPanel.view.getLayoutParams();
                    // The swap happens only when the panel is not already wider than tall, so
                    // repeated calls stay stable. For example, 400x600 becomes 600x400, and a
                    // later call with code 3 leaves it as it is. A square panel is swapped with no
                    // visible effect.
                    if (p.width <= p.height) {
                        int temp = p.width;
                        p.width = p.height;
                        p.height = temp;
                        // The panel's cached size is kept in step with the new params, so later
                        // reads of viewWidth and viewHeight match the layout.
                        activity.cameraMenuPanel.viewWidth = p.width;
                        activity.cameraMenuPanel.viewHeight = p.height;
                        // Editing the params object alone does not relayout the view.
                        // setLayoutParams applies the new size.
                        activity.cameraMenuPanel.view.setLayoutParams(p);
                    }
                }

                if (activity.paramMenu.view != null) {
                    // Same swap as above, for the parameter menu.
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) activity.paramMenu.view.getLayoutParams();
                    if (p.width <= p.height) {
                        int temp = p.width;
                        p.width = p.height;
                        p.height = temp;
                        activity.paramMenu.viewWidth = p.width;
                        activity.paramMenu.viewHeight = p.height;
                        activity.paramMenu.view.setLayoutParams(p);
                    }
                }

            }
            else if (deviceOrientation == 8 || deviceOrientation == 6) {

                // switch to width < height

                if (activity.cameraMenuPanel.view != null) {
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) activity.cameraMenuPanel.view.getLayoutParams();
                    // A strict greater-than leaves a square panel untouched. For example, 600x400
                    // becomes 400x600.
                    if (p.width > p.height) {
                        int temp = p.width;
                        p.width = p.height;
                        p.height = temp;
                        activity.cameraMenuPanel.viewWidth = p.width;
                        activity.cameraMenuPanel.viewHeight = p.height;
                        activity.cameraMenuPanel.view.setLayoutParams(p);
                    }
                }
                if (activity.paramMenu.view != null) {
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) activity.paramMenu.view.getLayoutParams();
                    if (p.width > p.height) {
                        int temp = p.width;
                        p.width = p.height;
                        p.height = temp;
                        activity.paramMenu.viewWidth = p.width;
                        activity.paramMenu.viewHeight = p.height;
                        activity.paramMenu.view.setLayoutParams(p);
                    }
                }

            }

        }

    }

    /**
     * deviceOrientation is unused, and there is no SDK check. The overlay is only invalidated so
     * that it redraws on its next pass.
     */
    @SuppressLint("NewApi")
    public void rotateOverlay(int deviceOrientation) {

        // redraws the overlay view
        activity.focusOverlay.overlayView.invalidate();

    }

    /**
     * Only the zoom indicator on the focus overlay is turned, using the same code-to-angle map as
     * the other methods. Unlike the panels, it is not checked for null.
     */
    @SuppressLint("NewApi")
    public void rotateToolBar(int deviceOrientation) {

        // rotate the focus ring view

        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // HONEYCOMB +
            if (deviceOrientation == 1) {
                activity.focusOverlay.zoomIndicator.setRotation(90f);
            }
            else if (deviceOrientation == 8) {
                activity.focusOverlay.zoomIndicator.setRotation(180f);
            }
            else if (deviceOrientation == 3) {
                activity.focusOverlay.zoomIndicator.setRotation(270f);
            }
            else if (deviceOrientation == 6) {
                activity.focusOverlay.zoomIndicator.setRotation(0f);
            }
        }

    }

    /**
     * The capture, settings and thumbnail views always turn together to the same angle. None is
     * null-checked, so all three must exist before this runs.
     */
    @SuppressLint("NewApi")
    public void rotateBottomBar(int deviceOrientation) {

        // .. rotates the capture, settings and photo buttons

        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // HONEYCOMB +
            if (deviceOrientation == 1) {
                activity.captureIcon.setRotation(90f);
                activity.settingsIcon.setRotation(90f);
                activity.photoThumbnailView.setRotation(90f);
            }
            else if (deviceOrientation == 8) {
                activity.captureIcon.setRotation(180f);
                activity.settingsIcon.setRotation(180f);
                activity.photoThumbnailView.setRotation(180f);
            }
            else if (deviceOrientation == 3) {
                activity.captureIcon.setRotation(270f);
                activity.settingsIcon.setRotation(270f);
                activity.photoThumbnailView.setRotation(270f);
            }
            else if (deviceOrientation == 6) {
                activity.captureIcon.setRotation(0f);
                activity.settingsIcon.setRotation(0f);
                activity.photoThumbnailView.setRotation(0f);
            }
        }

    }

    /**
     * When indicatorView is null the method returns before it is touched.
     */
    @SuppressLint("NewApi")
    public void rotateTopBar(int deviceOrientation) {

        // .. rotates aux indicator views

        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // HONEYCOMB +

            if (activity.interactionTracker.indicatorView == null) return;

            // Same code-to-angle map as the other rotate methods. Any other code leaves the
            // indicator at its current angle.
            if (deviceOrientation == 1) {
                activity.interactionTracker.indicatorView.setRotation(90f);
            }
            else if (deviceOrientation == 8) {
                activity.interactionTracker.indicatorView.setRotation(180f);
            }
            else if (deviceOrientation == 3) {
                activity.interactionTracker.indicatorView.setRotation(270f);
            }
            else if (deviceOrientation == 6) {
                activity.interactionTracker.indicatorView.setRotation(0f);
            }

        }

    }

}
