/*
 * Lists purchased tickets in a ListView, with a status label and icon on each row and a marker on
 * one selected row. The status comes from getIsUsed. For unused tickets it also depends on
 * comparing the expiry time with the current minute through isExpire and getToday. Row height is
 * derived from the screen height kept in StaticVarRestore.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.PurchasedItem;
import com.lorrelin.utility.StaticVarRestore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TicketListAdapter extends BaseAdapter {
    private LayoutInflater inflator;
    ArrayList<PurchasedItem> ticketList;

    private Context mContext;
    int selected = -1;

    public TicketListAdapter(Context context, ArrayList<PurchasedItem> ticketList) {
        mContext = context;
        inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ticketList = ticketList;
        // The first row starts out selected.
        selected = 0;
    }

    @Override
    public int getCount() {
        return ticketList.size();
    }

    public ArrayList<PurchasedItem> getList() {
        return ticketList;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the ticket; callers reach tickets through getList().
        return position;
    }

    @Override
    public long getItemId(int position) {
            return position;
    }

    public void setSelected(int index) {
        // index must lie inside the list, since get is called on it before anything is set.
        if (ticketList != null && ticketList.get(index) != null) {
            this.selected = index;
            notifyDataSetChanged();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainListHolder holder;
        if (convertView == null) {
            holder = new MainListHolder();
            convertView = inflator.inflate(R.layout.view_ticket_list, null);
            holder.name = (TextView) convertView.findViewById(R.id.ticketText);
            holder.image = (ImageView) convertView.findViewById(R.id.ticketIcon);
            holder.selected = convertView.findViewById(R.id.ticketSelected);
            holder.basedRelative = (RelativeLayout) convertView.findViewById(R.id.basedRelative);

            convertView.setTag(holder);
        } else {
            holder = (MainListHolder) convertView.getTag();
        }

        int isUsed = ticketList.get(position).getIsUsed();//0: unused, 1: used, 2: refund
        // Only unused tickets are checked for expiry. A value outside 0 to 2 leaves the recycled
        // row's label, icon and color as they were.
        if (isUsed == 0) {
            boolean isExpire = isExpire(ticketList.get(position).getExpireTime());
            if (!isExpire) {
                holder.name.setText(R.string.usable);
                holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_qrticket));
                holder.name.setTextColor(mContext.getResources().getColor(R.color.light_green4));
            } else {
                holder.name.setText(R.string.expired);
                holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.qr_ticket_expire));
                holder.name.setTextColor(mContext.getResources().getColor(R.color.gray10));
            }
        } else if (isUsed == 1) {
            holder.name.setText(R.string.used);
            holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_qrticket_done));
            holder.name.setTextColor(mContext.getResources().getColor(R.color.gray10));
        } else if (isUsed == 2) {
            holder.name.setText(R.string.refund);
            holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.qr_ticket_expire));
            holder.name.setTextColor(mContext.getResources().getColor(R.color.gray10));
        }

        // The marker is shown or hidden on every bind so that recycled rows do not keep it.
        if (selected == position) {
            holder.selected.setVisibility(View.VISIBLE);
        } else {
            holder.selected.setVisibility(View.GONE);
        }

        setItemLayout(holder.basedRelative);
        return convertView;
    }

    private void setItemLayout(View convertView) {
        // getGridItemSize is called first when either stored screen dimension is still -1.
        if (StaticVarRestore.screenWidth == -1 || StaticVarRestore.screenHeight == -1) {
            BitmapUtils.getGridItemSize(mContext);
        }

        int screenH = StaticVarRestore.screenHeight;
        // Integer math: a screen height of 1920 gives 1920 * 7 / 54 = 248 pixels per row.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, screenH * 7 / 54));
    }

    /*********expired process************/
    private boolean isExpire(String expireTime) {
        // A blank expiry time means the ticket never expires.
        if (expireTime.isEmpty() || expireTime.trim().equals("")) {
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Formatting now and parsing it back drops the seconds, so both dates fall on whole
        // minutes.
        String stringTodayTime = getToday("yyyy-MM-dd HH:mm");

        try {
            Date expireDate = sdf.parse(expireTime);
            Date nowDate = sdf.parse(stringTodayTime);

            // Only a current time strictly earlier than the expiry counts as valid: with expiry
            // 10:30, a current time of 10:29 gives false, while 10:30 and later give true.
            if (nowDate.compareTo(expireDate) < 0) {
                return false;
            } else if (expireDate.compareTo(nowDate) == 0) {
                if (expireDate.getTime() < nowDate.getTime()) {
                    return false;
                } else {
                    expireDate.getTime();
                    nowDate.getTime();
                }
            }
            //unused & expired
            return true;
        } catch (ParseException e) {
            // A time that does not parse as yyyy-MM-dd HH:mm is treated as not expired.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Formats the current time in the given SimpleDateFormat pattern, using the device's default
     * time zone.
     */
    public static String getToday(String DATE_FORMAT) {
        Date today = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        String todayDateStr = formatter.format(today);
        return todayDateStr;
    }

    class MainListHolder {
        private RelativeLayout basedRelative;
        private TextView name;
        private ImageView image;
        private View selected;
    }
}
