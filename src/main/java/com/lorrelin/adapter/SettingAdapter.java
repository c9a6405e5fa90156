/*
 * Lists settings rows, each pairing a name and a description from two arrays at the same index.
 * The row count follows names, so descriptions must be at least as long. A holder caches the two
 * text views for recycled rows.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrelin.R;

public class SettingAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private String names[];
	private String[] descriptions;

	public SettingAdapter(Context context, String names[], String[] desc) {
		this.names = names;
		descriptions = desc;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return names.length;
	}

	/**
	 * Returns the name string at this position.
	 */
	public Object getItem(int i) {
		return names[i];
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.setting_list_item, null);
			// The holder constructor sets the texts, and updateView sets them again right after.
			holder = new ViewHolder(convertView, names[position], descriptions[position]);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder != null)
			holder.updateView(names[position], descriptions[position]);

		return convertView;
	}

	private class ViewHolder {
		TextView nameTv, descriptionTv;

		public ViewHolder(View v, String name, String description) {
			nameTv = (TextView) v.findViewById(R.id.text1);
			descriptionTv = (TextView) v.findViewById(R.id.text2);

			nameTv.setText(name);
			descriptionTv.setText(description);
		}

		/**
		 * Uses the cached views, so a recycled row only changes its text.
		 */
		public void updateView(String name, String description) {
			nameTv.setText(name);
			descriptionTv.setText(description);
		}
	}
}
