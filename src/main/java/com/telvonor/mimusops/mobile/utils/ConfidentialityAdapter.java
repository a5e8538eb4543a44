package com.telvonor.mimusops.mobile.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Single-choice list of values; the row whose flag is 1 is shown checked (the current choice).
 */
public class ConfidentialityAdapter extends ArrayAdapter<String> {

	private int[] flags;

	public ConfidentialityAdapter(Context context, String[] values, int[] flags) {
		super(context, android.R.layout.simple_list_item_single_choice, values);
		this.flags = flags;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
		row.setChecked(flags[position] == 1);
		return row;
	}
}
