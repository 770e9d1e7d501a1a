// Stand-in for the "more apps" promotion screen: an empty list of promoted apps.
package com.solmebex.weather.timestamp.camera.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.solmebex.weather.timestamp.camera.adapter.ItemEntry;
import com.solmebex.weather.timestamp.camera.adapter.ItemGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromoteActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpandableListView list = new ExpandableListView(this);
		// The adapter gets no group names and an empty group-to-entries map, and the list view is
		// built in code rather than from a layout.
		list.setAdapter(new ItemGroup(this, new ArrayList<String>(), new HashMap<String, List<ItemEntry>>()));
		setContentView(list);
	}
}
