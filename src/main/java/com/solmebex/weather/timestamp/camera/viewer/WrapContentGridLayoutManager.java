package com.solmebex.weather.timestamp.camera.viewer;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

/**
 * Staggered grid manager that sizes itself to its content instead of filling the parent when a
 * dimension is not EXACTLY constrained.
 */
public class WrapContentGridLayoutManager extends StaggeredGridLayoutManager {

    /**
     * Scratch buffer reused by measureChild: index 0 holds the last measured child width, index 1
     * its height, both including margins.
     */
    private int[] childSize = new int[2];

    public WrapContentGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    /**
     * Measure the attributes of this RecyclerView.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        int scrollLength = 0;
        int scrollWidth = 0;
        // Each child is measured with an UNSPECIFIED spec so it reports its natural size; a
        // position with no view leaves childSize holding the previous child's values. The recycler
        // serves only positions both the last layout step and the adapter still know.
        int items = Math.min(state.getItemCount(), getItemCount());
        for (int i = 0; i < items; i++) {
            measureChild(recycler, i, MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED), childSize);

            // we should know the sum of all scrolling length and the width
            if(getOrientation() == HORIZONTAL) {
                // Horizontal: widths add up along the scroll axis and the first child's height is
                // kept as the cross size.
                scrollLength += childSize[0];
                // we will take width from 1st
                if (i == 0) scrollWidth = childSize[1];

            } else {
                scrollWidth += childSize[1];
                // we will take width from 1st
                if (i == 0) scrollLength = childSize[0];

            }
        }

        int width, height;
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                // check if the last child will fit a column without scrolling over
                int column = getSpanCount();
                if(getOrientation() == HORIZONTAL) {
                    // Rounds the children up to whole columns, each as wide as the last child.
                    // Example: 7 children, column 3 gives 7/3+1 = 3 columns, times width 100 =
                    // 300.
                    if(items % column > 0) scrollLength = (items / column + 1) * childSize[0];
                    else scrollLength = (items / column) * childSize[0];
                    width = scrollLength;
                } else {
                    width = scrollLength;
                }
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                int column = getSpanCount();
                if(getOrientation() == HORIZONTAL) {
                    // Horizontal height is one child height per span, taken from the last measured
                    // child.
                    height = column * childSize[1];
                } else {
                    // Vertical height rounds the children up to whole rows, each as high as the
                    // last child.
                    if(items % column > 0) scrollWidth = (items / column + 1) * childSize[1];
                    else scrollWidth = (items / column) * childSize[1];
                    height = scrollWidth;
                }
        }

        // setMeasuredDimension records the measured size of the RecyclerView.
        setMeasuredDimension(width, height);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] childDimensions){

        // The view comes from the recycler and is handed back after measuring, so measuring does
        // not keep views attached.
        View child = recycler.getViewForPosition(position);
        if (child!= null)  {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The left+right and top+bottom padding are passed as the horizontal and vertical padding
            // taken off the parent spec.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            child.measure(childWidthSpec, childHeightSpec);
            // Margins are added so the summed sizes include the spacing between children.
            childDimensions[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            childDimensions[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(child);
        }
    }

}
