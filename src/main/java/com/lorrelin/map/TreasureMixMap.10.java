package com.lorrelin.map;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import java.util.ArrayList;

// Map screen. The nested adapters build list rows and spot preview pages,
// and their click handlers open a stage dialog.
public class TreasureMixMap extends BeaconActivity implements SensorEventListener {

    interface CommentListener {
        void onComment(int position, String comment);
    }

    class MapListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater layoutInflater;
        final ArrayList<MapObject> items;

        public MapListAdapter(Context c, ArrayList<MapObject> items) {
            mContext = c;
            layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * Returns the position, not the MapObject, so callers must look the row up in items
         * themselves.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MainListHolder holder;
            // Rows are inflated once and recycled; the holder saves a findViewById on every later
            // bind.
            if (null == convertView) {
                holder = new MainListHolder();
                // With a null parent the root layout params in the row XML are ignored.
                convertView = layoutInflater.inflate(R.layout.view_map_list_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (MainListHolder) convertView.getTag();
            }

            // Guards against a row layout that has no name view.
            if (null != holder.name) {
                holder.name.setText(this.items.get(position).getMapName());
            }

            return convertView;
        }

        class MainListHolder {
            private TextView name;
        }
    }


    // Pager
    class PreviewPagerAdapter extends PagerAdapter {
        Context context;

        ArrayList<StagePlayObject> list;

        public PreviewPagerAdapter(Context context, ArrayList<StagePlayObject> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) TreasureMixMap.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_preview_pager_spot_v2, null);

            // PagerAdapter expects instantiateItem to attach the page to the container;
            // destroyItem is the matching removal.
            container.addView(view);

            View previewFrame = view.findViewById(R.id.previewFrame);
            TextView stageName = (TextView) view.findViewById(R.id.stageName);
            TextView stageLocation = (TextView) view.findViewById(R.id.stageLocation);
            ImageView previewImage = (ImageView) view.findViewById(R.id.previewImg);

            ChipGroup chipGroup = (ChipGroup) view.findViewById(R.id.chipGroup);

            // Final so both click listeners capture this page's stage.
            final StagePlayObject mStage = list.get(position);

            stageName.setText(mStage.getStageName());

            previewImage.setImageBitmap(GetRecyclableBitmap.img_catch(context, mStage.getStageImageUriByFileName("0")));

            previewFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callStageDialog(mStage.getSpotKeyId(), 0, false);
                }
            });

            // Sizes scale with screen density; at density 2.0, 20 dp becomes 40 px.
            float chipIconSize = BitmapUtils.convertDpToPixel(context, 20);
            int minWidth = (int)BitmapUtils.convertDpToPixel(context, 80);
            int height = (int)BitmapUtils.convertDpToPixel(context, 35);
            int iconPadding = (int)BitmapUtils.convertDpToPixel(context, 8);
            BitmapUtils.convertDpToPixel(context, 2);

            final Chip chip = (Chip) inflater.inflate(R.layout.view_keyword_button, null);
            chip.setMinWidth(minWidth);
            chip.setHeight(height);
            // Keeps the chip at the 35 dp height set above instead of padding it out to the larger
            // minimum touch target.
            chip.setEnsureMinTouchTargetSize(false);
            chip.setChipIconResource(R.drawable.icon_handclick_blue);
            chip.setIconStartPadding(iconPadding);
            chip.setChipIconSize(chipIconSize);
            chip.setChipStrokeColorResource(R.color.gray7);
            chip.setTextColor(
                    ContextCompat.getColor(TreasureMixMap.this, R.color.gray14)
            );

            chip.setText(R.string.enter);

            // Same action as tapping the preview frame, so either target opens the stage dialog.
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callStageDialog(mStage.getSpotKeyId(), 0, false);
                }
            });

            chipGroup.addView(chip);

            return (null == view) ? container : view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Assumes the key is the page view returned by instantiateItem; any other key type
            // fails this cast.
            container.removeView((View) object);
        }
    }

}
