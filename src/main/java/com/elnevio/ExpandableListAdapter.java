/*
 * Serves an expandable list from a list of headers and a map from each header to its children;
 * children() is the one lookup that getChild and getChildrenCount share. Rows are inflated once
 * and reused through convertView, and each child row shows only the name part of its string. Ids
 * are positions, so hasStableIds reports false.
 */
package com.elnevio;

import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * Folder list of the side drawer: one group per top folder (Inbox, Sent, Trash), one child per
 * folder. A child string has the form "parent___id___name"; the row shows the name and keeps the
 * whole string as the tag of lblListItem for the click handler.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<String> _listDataHeader;
	private HashMap<String, List<String>> _listDataChild;

	public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	/**
	 * Looks a group up by its header text, so two equal headers share one child list, and a header
	 * missing from the map yields null.
	 */
	private List<String> children(int groupPosition) {
		return _listDataChild.get(_listDataHeader.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final String childText = (String) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the list does not apply the row root's layout
			// parameters.
			convertView = inflater.inflate(R.layout.list_item, null);
		}

		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

		// "0___17___Work" shows "Work"; a name may itself hold "___", so only the first two parts are cut.
		String[] parts = childText.split("___", 3);
		// A string without two "___" separators, e.g. "Inbox", is shown whole.
		String name = parts.length == 3 ? parts[2] : childText;

		txtListChild.setText(name);
		// The tag keeps the full "parent___id___name", so a click handler can recover the id that
		// the shown text drops.
		txtListChild.setTag(childText);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<String> list = children(groupPosition);
		// A header with no map entry counts as an empty group.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_group, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		// Set on every bind, so a recycled header view always ends up bold.
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which change whenever the lists change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
