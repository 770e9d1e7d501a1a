/*
 * Lets the user browse folders on primary storage and pick one. onCreate wires the list and the OK
 * and Cancel buttons, then opens the start folder. showFolder refills the entries list and the
 * adapter in step, so a clicked position picks the matching File from entries. OK returns
 * whichever folder is current at that moment.
 */
package com.solmebex.weather.timestamp.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gps.maps.weather.location.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Walks the folders of primary storage from the "folder_path" extra and returns the chosen one as
 * "folder_path" with RESULT_OK.
 */
public class FolderSelectActivity extends Activity {
	File root;
	File current;
	TextView pathText;
	ArrayAdapter<String> adapter;
	/**
	 * Parallel to the adapter's rows: index i in both is the same folder, with the parent first
	 * when there is one.
	 */
	List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_select);
		root = Environment.getExternalStorageDirectory();
		pathText = (TextView) findViewById(R.id.tv_folder_path);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.lv_folders);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFolder(entries.get(position));
			}
		});
		((Button) findViewById(R.id.btn_folder_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("folder_path", current.getAbsolutePath());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		((Button) findViewById(R.id.btn_folder_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		String start = getIntent().getStringExtra("folder_path");
		// A missing extra starts at the storage root; a given path is still checked on the next
		// line.
		File dir = (start == null) ? root : new File(start);
		// Only folders under primary storage can be chosen; anything else starts at its root.
		showFolder(dir.isDirectory() && dir.getAbsolutePath().startsWith(root.getAbsolutePath()) ? dir : root);
	}

	void showFolder(File dir) {
		current = dir;
		pathText.setText(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();
		// No ".." row at the root, so browsing up stops there; a folder without a parent also gets
		// none.
		if (!dir.equals(root) && dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add("..");
		}
		// listFiles gives null for an unreadable folder, which then shows only its ".." row;
		// folders are sorted by path name, and hidden folders and plain files are left out.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden()) {
					entries.add(f);
					adapter.add(f.getName());
				}
			}
		}
	}
}
