// Small working replacement for com.terlici.dragndroplist.DragNDropSimpleAdapter: a SimpleAdapter that moves a dropped row in its list.
package com.terlici.dragndroplist;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class DragNDropSimpleAdapter extends SimpleAdapter {
    private final List<Map<String, Object>> data;
    final int handler;

    public DragNDropSimpleAdapter(Context context, List<Map<String, Object>> data, int resource,
                                  String[] from, int[] to, int handler) {
        super(context, data, resource, from, to);
        this.data = data;
        this.handler = handler;
    }

    void move(int from, int to) {
        data.add(to, data.remove(from));
        notifyDataSetChanged();
    }
}
