/*
 * Shows ticket and guide entries, each a map of string fields, and narrows them by type and by
 * guide id. allList keeps every entry and displayList holds the shown ones. Both filter methods
 * rebuild displayList from allList using the stored type and guideId, so the last value passed to
 * each stays in force. getView picks the name, image and count text by the entry's type field,
 * either ticket or guide.
 */
package com.lorrelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TicketGroupAdapter extends BaseAdapter {
    private Context context;
    List<Map<String, String>> allList;
    List<Map<String, String>> displayList;//filtered items shown in the list

    String type;//filter for type
    /**
     * Set by filterId and reused by later filterShowingList calls; null means no guide filter.
     */
    String guideId;

    public TicketGroupAdapter(Context context, List<Map<String, String>> ticketAndGuide) {
        this.context = context;
        this.allList = ticketAndGuide;
        this.displayList = new ArrayList<>();
        // Until a filter method runs, every entry is shown.
        displayList.addAll(allList);//copy for filling

    }

    @Override
    public int getCount() {
        return displayList.size();
    }

    @Override
    public Object getItem(int position) {
        return displayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int groupPosition, View convertView, ViewGroup parent) {
        MainListHolder holder;

        if (convertView == null) {
            holder = new MainListHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_ticket_group_list, null);

            //NAME
            holder.name = (TextView) convertView.findViewById(R.id.order_item_name);
            //COUNT
            holder.count = (TextView) convertView.findViewById(R.id.order_item_count);
            //DATE
            holder.date = (TextView) convertView.findViewById(R.id.order_item_date);
            //IMAGE
            holder.image = (ImageView) convertView.findViewById(R.id.order_item_image);

            convertView.setTag(holder);
        } else {
            holder = (MainListHolder) convertView.getTag();
        }

        String name = displayList.get(groupPosition).get("name");
        String guideName = displayList.get(groupPosition).get("guide_name");

        String imageGuide = displayList.get(groupPosition).get("image");
        String imageMerchant = displayList.get(groupPosition).get("imageMerchant");
        String usableCount = displayList.get(groupPosition).get("usable_count");
        String count = displayList.get(groupPosition).get("count");
        String guideCount = displayList.get(groupPosition).get("guide_count");
        String date = displayList.get(groupPosition).get("date");
        // Rows whose type is neither ticket nor guide get no new name or count text, and keep
        // whatever the recycled view held.
        String type = displayList.get(groupPosition).get("type");
        String isExpired = displayList.get(groupPosition).get("expired");

        /*****set value*****/
        //NAME
        if ("ticket".equals(type)) {
            holder.name.setText(name);
        } else if ("guide".equals(type)) {
            holder.name.setText(guideName);
        }

        //IMAGE
        if ("ticket".equals(type)) {
            // Tickets show the merchant image in place of the guide image.
            imageGuide = imageMerchant;
        }

        if (imageGuide != null && imageGuide.length() > 0) {
            // Width is 100 dp, and height 0 lets Picasso keep the aspect ratio.
            Picasso.with(context).load(imageGuide).resize((int) BitmapUtils.convertDpToPixel(context, 100), 0).placeholder(R.drawable.image_item_default).into(holder.image);
        } else {
            // Cancelling matters on a recycled view: a load still pending from its previous entry
            // would otherwise replace the default image.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageBitmap(GetRecyclableBitmap.img_catch(context, R.drawable.image_item_default));
        }

        //COUNT
        int countInteger = Integer.valueOf(count).intValue();
        // count must be a whole-number string since it is parsed just above. The text turns green
        // when the count is above zero and gray otherwise; an expired ticket is grayed again
        // below.
        if (countInteger > 0) {
            holder.count.setTextColor(ContextCompat.getColor(context, R.color.light_green));
        } else {
            holder.count.setTextColor(ContextCompat.getColor(context, R.color.gray11));
        }
        if ("ticket".equals(type)) {
            // Reads like "Usable: 2/5", the usable count over the total count; an expired ticket
            // swaps the label but keeps both numbers.
            holder.count.setText(context.getString(R.string.usable) + ": " + usableCount + "/" + count);

            if ("true".equals(isExpired)) {
                holder.count.setText(context.getString(R.string.expired) + ": " + usableCount + "/" + count);
                holder.count.setTextColor(ContextCompat.getColor(context, R.color.gray11));
            }
        } else if ("guide".equals(type)) {
            holder.count.setText(context.getString(R.string.redeemable) + ": " + guideCount);
        }
        //DATE
        holder.date.setText(null);

        String expireDateString = context.getString(R.string.no_expire);

        // Only the text before the first space is shown, which drops any time part; with no date,
        // the no-expire string is used instead.
        if (date != null && !date.isEmpty()) {
            String[] temp = date.split(" ");
            expireDateString = temp[0];
        }

        holder.date.setText(context.getString(R.string.expire_title) + ": " + expireDateString);
        return convertView;
    }

    //returns true if no items match the filter
    public boolean filterShowingList(String type) {
        // An entry is kept only if its type equals the argument and, once filterId has set a guide
        // id, its guide_id matches as well.
        this.type = type;
        this.displayList.clear();

        for (Map<String, String> map : allList) {
            boolean isShow = true;

            if (guideId != null && !guideId.equals(map.get("guide_id"))) {
                isShow = false;
            }

            if (!map.get("type").equals(type)) {
                isShow = false;
            }

            if (isShow) {
                displayList.add(map);
            }
        }

        notifyDataSetChanged();
        return displayList.size() == 0;
    }

    public boolean filterId(String guideId) {
        // Uses the type from the last filterShowingList call. Before one has run, type is null,
        // equals(null) is false for every entry, and the list comes back empty.
        this.guideId = guideId;
        this.displayList.clear();

        //no guide id: filter by type only
        if (guideId == null) {
            for (Map<String, String> map : allList) {
                if (map.get("type").equals(type)) {
                    displayList.add(map);
                }
            }

        } else {
            for (Map<String, String> map : allList) {
                if (map.get("guide_id").equals(guideId)) {
                    if (map.get("type").equals(type)) {
                        displayList.add(map);
                    }
                }
            }
        }
        notifyDataSetChanged();
        // Returns true when no entry is left to show.
        return displayList.size() == 0;
    }

    class MainListHolder {
        private TextView name;
        private TextView count;
        private ImageView image;
        private TextView date;
    }
}
