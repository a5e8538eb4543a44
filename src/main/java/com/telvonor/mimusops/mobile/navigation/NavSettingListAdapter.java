/*
 * Supplies the rows of a list of navigation setting entries, each row showing one entry's title.
 * The row layout is picked by whether the device counts as a tablet, but only when a row is first
 * inflated, because recycled rows are reused as they are.
 */
package com.telvonor.mimusops.mobile.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import java.util.ArrayList;

public class NavSettingListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NavSettingItem> navSettingItems;

	public NavSettingListAdapter(Context context,
	                             ArrayList<NavSettingItem> navSettingItems) {
		this.context = context;
		this.navSettingItems = navSettingItems;
	}

	@Override
	public int getCount() {
		// The count follows the live list that was passed in, so changes to that list show once
		// the list view refreshes.
		return navSettingItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navSettingItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an entry's id changes if the list is reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate only when the list view offers no row to recycle. A recycled row keeps the
		// layout it was built with.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (ImsToolKit.isTablet(context)) {
				convertView = mInflater.inflate(R.layout.list_setting_item, null);
			} else {
				convertView = mInflater.inflate(R.layout.list_setting_item_mobile, null);
			}
		}

		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

		txtTitle.setText(navSettingItems.get(position).getTitle());

		return convertView;
	}
}
