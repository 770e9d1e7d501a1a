/*
 * Feeds an ExpandableListView with two levels: group headers come from an ordered list of names,
 * and each group's children are looked up in a map keyed by those same names. Each child is a
 * CategoryItem, shown as an icon that PackageUtils resolves from the item's file path plus the
 * item's display name, and each header is shown as bold text. Rows are inflated only when the list
 * passes no recycled view, and positions double as ids.
 */
package com.solmebex.weather.timestamp.camera.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.util.PackageUtils;

import java.util.HashMap;
import java.util.List;

public class CategoryGroup extends BaseExpandableListAdapter {
	private Context context;
	private List<String> groupNames;
	/**
	 * Every name in groupNames needs a key in this map, since getChild and getChildrenCount
	 * dereference the lookup result directly and a missing key throws a NullPointerException.
	 */
	private HashMap<String, List<CategoryItem>> childrenByGroup;

	public CategoryGroup(Context context, List<String> groupNames, HashMap<String, List<CategoryItem>> childrenByGroup) {
		this.context = context;
		this.groupNames = groupNames;
		this.childrenByGroup = childrenByGroup;
	}
 
	public Object getChild(int groupPosition, int childPosition) {
		return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
	} 

	/**
	 * The id is just the position within the group, so it changes when items move, which matches
	 * hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	} 

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		CategoryItem item = (CategoryItem)getChild(groupPosition, childPosition);

		// A null convertView means the list has no row to recycle; otherwise the recycled row's
		// icon and text are simply overwritten below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.explv_photoviewerall_list_item, null);
		} 

		ImageView icon = (ImageView)convertView.findViewById(R.id.iv_list_item);
		TextView text = (TextView) convertView.findViewById(R.id.tv_list_item);

		// The icon is looked up again from the file path on every bind, not cached on the item.
		icon.setImageDrawable(PackageUtils.getAppIcon(context, item.getFilePath()));
		text.setText(item.getDisplayName());

		return convertView;
	}
 
	public int getChildrenCount(int groupPosition) {
		return childrenByGroup.get(groupNames.get(groupPosition)).size();
	}
 
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	} 

	public int getGroupCount() {
		return groupNames.size();
	} 

	public long getGroupId(int groupPosition) {
		return groupPosition;
	} 

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String groupName = (String)getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.explv_photoviewerall_list_group, null);
		} 
 
		TextView text = (TextView) convertView.findViewById(R.id.tv_list_group);
		// Passing a null typeface keeps the default family and only applies the bold style.
		text.setTypeface(null, Typeface.BOLD);
		text.setText(groupName);
 
		return convertView;
	} 

	public boolean hasStableIds() {
		return false;
	} 

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
