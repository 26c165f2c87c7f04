/*
 * Binds AppEntry items to rows of the list_item_icon_text layout: each row shows the application's
 * icon, fetched from the package manager, and the label its AppEntry holds. setData swaps in a
 * whole new list.
 */
package com.lansatec.lwwp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/** AppListAdapter
 * Rows of icon and label for the widget's app picker.
 */
public class AppListAdapter extends ArrayAdapter<AppEntry> {
	private final LayoutInflater inflater;
	private final PackageManager packageManager;

	public AppListAdapter(Context context, PackageManager packageManager) {
		super(context, R.layout.list_item_icon_text);
		this.inflater = LayoutInflater.from(context);
		this.packageManager = packageManager;
	}

	/**
	 * Clears first, so a null list leaves the picker empty rather than keeping the previous rows.
	 */
	public void setData(List<AppEntry> data) {
		clear();
		if (data != null)
			addAll(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; both the icon and the text are set on every call, so
		// nothing from the row's previous app stays visible.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_icon_text, parent, false);
		AppEntry item = getItem(position);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getApplicationInfo().loadIcon(packageManager));
		((TextView) view.findViewById(R.id.text)).setText(item.getLabel());
		return view;
	}
}
