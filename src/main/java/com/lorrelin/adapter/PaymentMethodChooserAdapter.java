/*
 * Shows payment-method rows, pairing each label in items with the drawable resource at the same
 * index in images. The row count comes from items alone, so images must be at least as long. Rows
 * are recycled through a tagged holder, and each bind loads the icon bitmap again.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;

public class PaymentMethodChooserAdapter extends BaseAdapter {
	private LayoutInflater inflator;
	final String[] items;
	final int[] images;
	private Context mContext;

	public PaymentMethodChooserAdapter(Context context, int[] images, String[] items) {
		mContext = context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.images = images;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the label or the image.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MainListHolder holder;
		if (convertView == null) {
			holder = new MainListHolder();
			v = inflator.inflate(R.layout.view_payment_method_choose, null);
			holder.name = (TextView) v.findViewById(R.id.itemName);
			holder.image = (ImageView) v.findViewById(R.id.itemIcon);
			v.setTag(holder);
		} else {
			holder = (MainListHolder) convertView.getTag();
		}

		holder.name.setText(items[position]);
		// images is read at the same index as items, so the two arrays must stay in the same
		// order.
		holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, images[position]));
		return v;
	}

	class MainListHolder {
		private TextView name;
		private ImageView image;
	}
}
