/*
 * Binds a list of ticket items to list rows showing name, description and a price cell whose form
 * depends on the item's price. Only rows with a positive price get a quantity picker. Its plus and
 * minus buttons write a new amount and total price into the shared item list, then call
 * notifyDataSetChanged so every row is bound again. The constructor keeps the caller's list
 * itself, so the caller sees these changes directly. Rows are recycled through a holder stored as
 * each view's tag.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.object.TicketItemObj;

import java.util.ArrayList;

public class PaymentItemChooserAdapter extends BaseAdapter {
	private LayoutInflater inflator;
	/**
	 * The caller's list, held by reference; the picker listeners change amount and total price on
	 * its elements in place.
	 */
	final ArrayList<TicketItemObj> itemList;
	private Context mContext;

	public PaymentItemChooserAdapter(Context context, ArrayList<TicketItemObj> items) {
		mContext = context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = items;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public TicketItemObj getItem(int position) {
		if (itemList != null) {
			return itemList.get(position);
		} else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MainListHolder holder;
		// A null convertView means a new row: inflate it, look up its child views once and keep
		// them in a holder tagged on the view.
		if (convertView == null) {
			holder = new MainListHolder();
			v = inflator.inflate(R.layout.view_payment_item_choose, null);
			holder.name = (TextView) v.findViewById(R.id.itemName);
			holder.price = (TextView) v.findViewById(R.id.itemPrice);
			holder.description = (TextView) v.findViewById(R.id.itemDescription);
			holder.pickerFrame = v.findViewById(R.id.amountFrame);
			holder.pickerPlus = (TextView) v.findViewById(R.id.pickerPlus);
			holder.pickerValue = (TextView) v.findViewById(R.id.pickerValues);
			holder.pickerMinus = (TextView) v.findViewById(R.id.pickerMinus);

			v.setTag(holder);
		} else {
			holder = (MainListHolder) convertView.getTag();
		}

		final TicketItemObj currentItem = itemList.get(position);
		// Hidden first because a recycled row may come from a positive-price item; only the
		// positive branch shows it again.
		holder.pickerFrame.setVisibility(View.GONE);
		holder.name.setText(currentItem.getName());
		// Price decides the row: positive shows the total and shows and wires the picker, negative leaves
		// the price blank, zero shows the free label.
		if (currentItem.getPrice() > 0) {
			holder.price.setTextColor(mContext.getResources().getColor(R.color.light_red_2));
			// Shows the stored total, not the unit price: an item priced 150 with amount 2 shows
			// NT$300 once plus or minus has set the total.
			holder.price.setText("NT$" + currentItem.getTotalPrice());
			holder.pickerValue.setText(Integer.toString(currentItem.getAmount()));
			holder.pickerFrame.setVisibility(View.VISIBLE);
			// Listeners are set again on each bind so a recycled row's buttons act on the item at
			// this position, not on the one it showed before.
			holder.pickerPlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A max count of -1 means no upper limit
					if (currentItem.getAmount() < currentItem.getMaxCount() || currentItem.getMaxCount() == -1) {
						// Example: amount 3 with max count 5 becomes 4, and the total becomes 4
						// times the unit price.
						int amount = currentItem.getAmount() + 1;
						itemList.get(position).setAmount(amount);
						itemList.get(position).setTotalPrice(amount * currentItem.getPrice());
						// Rebinding makes the new amount and total appear in this row.
						notifyDataSetChanged();
					}
				}

			});
			holder.pickerMinus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The amount never drops below 1 through the minus button; at 1 a click does
					// nothing.
					if (currentItem.getAmount() > 1) {
						int amount = currentItem.getAmount() - 1;
						itemList.get(position).setAmount(amount);
						itemList.get(position).setTotalPrice(amount * currentItem.getPrice());
						notifyDataSetChanged();
					}
				}

			});
		} else if (currentItem.getPrice() < 0) {
			holder.price.setText("");
		} else {
			holder.price.setTextColor(mContext.getResources().getColor(R.color.gray8));
			holder.price.setText(mContext.getString(R.string.price_free));
		}
		holder.description.setText(currentItem.getDescription());
		return v;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class MainListHolder {
		private TextView price;
		private TextView name;
		private TextView description;
		private View pickerFrame;

		private TextView pickerPlus;
		private TextView pickerValue;
		private TextView pickerMinus;
	}
}
