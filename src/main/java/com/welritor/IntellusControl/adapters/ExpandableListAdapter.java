/*
 * Serves fixed group and child label arrays to an ExpandableListView, inflating a parent or child
 * row layout whose root is a TextView.
 */
package com.welritor.IntellusControl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.welritor.IntellusControl.R;

/**
 * The navigation drawer's groups and their children; every row is a TextView holding the plain
 * label that NavDrawerListClickListener maps to a screen.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final String[] groups;
	/**
	 * Indexed by group position. It needs an entry, possibly empty, for every group, or
	 * getChildrenCount goes out of bounds.
	 */
	private final String[][] children;

	public ExpandableListAdapter(Context context, String[] groups, String[][] children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions. Child ids repeat from group to group, and the combined ids of
		// BaseExpandableListAdapter keep them apart.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Stable because the arrays are never changed after construction.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return row(R.layout.nav_list_parent_item, groups[groupPosition], convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return row(R.layout.nav_list_child_item, children[groupPosition][childPosition], convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, so the child click listener receives every tap.
		return true;
	}

	/**
	 * Both row layouts must have a TextView as their root, or the cast fails.
	 */
	private View row(int layout, String label, View convertView, ViewGroup parent) {
		// ExpandableListView recycles group rows and child rows apart, so a given row has the right layout.
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
		row.setText(label);
		return row;
	}
}
