// Small working replacement for com.terlici.dragndroplist.DragNDropListView: a ListView whose rows move by dragging their handle.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropSimpleAdapter adapter;
    private OnItemDragNDropListener listener;
    private View dragView;
    private int startPosition;
    private float downY;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropSimpleAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            dragView.setTranslationY(ev.getY() - downY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            View view = dragView;
            dragView = null;
            view.setTranslationY(0);
            int end = startPosition;
            if (action == MotionEvent.ACTION_UP) {
                // the row whose top is the last one above the finger
                end = getFirstVisiblePosition();
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getTop() <= ev.getY()) {
                        end = getFirstVisiblePosition() + i;
                    }
                }
            }
            long id = adapter.getItemId(startPosition);
            if (end != startPosition) {
                adapter.move(startPosition, end);
            }
            if (listener != null) {
                listener.onItemDrop(this, view, startPosition, end, id);
            }
        }
        return true;
    }

    private boolean startDrag(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (adapter == null || position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(adapter.handler);
        if (handle == null) {
            return false;
        }
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(handle, rect);
        if (!rect.contains(x, y)) {
            return false;
        }
        dragView = row;
        startPosition = position;
        downY = ev.getY();
        if (listener != null) {
            listener.onItemDrag(this, row, position, adapter.getItemId(position));
        }
        return true;
    }
}
