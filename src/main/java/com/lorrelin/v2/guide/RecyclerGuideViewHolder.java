/*
 * Shows one game record in a reusable RecyclerView cell, either as a full-width row or as a
 * fixed-width tile. The constructor looks up every child view, dims the five stars and sizes the
 * item frame through setItemLayout. For each position, updateViews copies the values of an ArGame
 * into fields and redraws the difficulty icons, location line, rating count, cover image, star
 * alphas, price and recommend badge. bind then sends clicks to the listener. Because a cell is
 * reused for other rows, most widgets are set in every branch of updateViews; the cover image is
 * replaced only when a bitmap or URL is present.
 */
package com.lorrelin.v2.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Holds the child views of one grid item along with a per-row copy of the ArGame values last
 * passed to updateViews.
 */
class RecyclerGuideViewHolder extends RecyclerView.ViewHolder{
    final String TAG="RecyclerGuideViewHolder";
    View view;
    RelativeLayout itemFrame;
    TextView nameTextView, typeText, regionText, rateTimeText, priceText;
    ImageView imageView, regionIcon, star1, star2, star3, star4, star5, recommendIcon;
    ImageView difficultyIcon1, difficultyIcon2, difficultyIcon3, difficultyIcon4, difficultyIcon5;
    RelativeLayout difficultyFrame;
    LinearLayout gridImageLinear;
    Bitmap image;
    /**
     * listType is fixed for the holder's lifetime: 2 gives a 195dp-wide frame, and 1 shows the
     * in-memory bitmap before the network load, with no placeholder.
     */
    int id, gradeTime, difficulty, distance, recommend, type, listType;
    int isIndoor;
    double stars;
    String description, name, url, author, city, priceDisplay, mode;
    View starLinear;
    long price;
    boolean hasSound;

    public RecyclerGuideViewHolder(View itemView, Context mContext, int listType) {
        super(itemView);

        view = itemView;
        imageView = itemView.findViewById(R.id.grid_image);
        nameTextView= itemView.findViewById(R.id.grid_name);
        typeText = itemView.findViewById(R.id.grid_type);
        // typeText is hidden once here, and nothing in this class makes it visible again.
        typeText.setVisibility(View.GONE);
        regionIcon = itemView.findViewById(R.id.grid_region_icon);
        regionText = itemView.findViewById(R.id.grid_region);
        rateTimeText = itemView.findViewById(R.id.grid_rate_time);
        priceText = itemView.findViewById(R.id.grid_price);
        recommendIcon = itemView.findViewById(R.id.recommendIcon);
        this.listType = listType;

        starLinear = itemView.findViewById(R.id.starLinear);
        star1 = itemView.findViewById(R.id.star1);
          // All five stars share the same blue bitmap and only their alpha shows the rating; 0.3
          // is the look before updateViews first runs.
          star1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
          star1.setAlpha(0.3f);
        star2 = itemView.findViewById(R.id.star2);
          star2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
          star2.setAlpha(0.3f);
        star3 = itemView.findViewById(R.id.star3);
          star3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
          star3.setAlpha(0.3f);
        star4 = itemView.findViewById(R.id.star4);
          star4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
          star4.setAlpha(0.3f);
        star5 = itemView.findViewById(R.id.star5);
          star5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue));
          star5.setAlpha(0.3f);

        difficultyFrame = itemView.findViewById(R.id.difficultyFrame);
        difficultyIcon1 = itemView.findViewById(R.id.diff1);
        difficultyIcon2 = itemView.findViewById(R.id.diff2);
        difficultyIcon3 = itemView.findViewById(R.id.diff3);
        difficultyIcon4 = itemView.findViewById(R.id.diff4);
        difficultyIcon5 = itemView.findViewById(R.id.diff5);

        itemFrame = itemView.findViewById(R.id.gridBase);
        gridImageLinear = itemView.findViewById(R.id.gridImageLinear);
        // setItemLayout reads itemFrame and listType, so this call has to come after both are
        // assigned.
        setItemLayout(mContext);
    }

    public void updateViews(ArGame data, final Context mContext) {
        id = data.id;
        image = data.image;
        description = data.description;
        name = data.name;
        hasSound = data.hasSound;
        url = data.urlMedium;
        author = data.author;
        gradeTime = data.gradeTimes;
        price = data.price;
        priceDisplay = data.priceDisplay;
        isIndoor = data.isIndoor;
        mode = data.mode;
        difficulty = data.puzzleDifficulty;
        distance = data.distance;
        recommend = data.recommendLabel;

        // Difficulty icons appear only for puzzle mode with a positive difficulty. All five are
        // reset to gray first so a reused cell does not keep red icons from an earlier row, then
        // the first N turn red; for example, difficulty 3 gives icons 1–3 red and 4–5 gray, and
        // anything above 5 shows five red.
        if("puzzle".equals(mode)) {
            if (data.puzzleDifficulty > 0) {
                difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_gray));
                difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_gray));
                difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_gray));
                difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_gray));
                difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_gray));

                if(data.puzzleDifficulty>=5){
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon5.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                }else if(data.puzzleDifficulty>=4){
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon4.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                }else if(data.puzzleDifficulty>=3){
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon3.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                }else if(data.puzzleDifficulty>=2){
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                    difficultyIcon2.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                }else if(data.puzzleDifficulty>=1){
                    difficultyIcon1.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_difficulty_red));
                }
                difficultyFrame.setVisibility(View.VISIBLE);
            } else {
                difficultyFrame.setVisibility(View.GONE);
            }
        }else{
            difficultyFrame.setVisibility(View.GONE);
        }

        // The location line has three levels of priority: a puzzle with isIndoor 4 shows the
        // anywhere label, a positive distance shows that distance, and anything else shows the
        // city name.
        if("puzzle".equals(mode)&&isIndoor== 4){
            regionIcon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_spot_anywhere));
            regionText.setText(R.string.anywhere_playing);
        }else if(distance > 0) {
            regionIcon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_spot_distance));

            // Distances from 1000 up are shown in kilometers with one decimal, so 1530 becomes
            // "1.5" plus the kilometer string and 850 becomes "850" plus the meter string.
            // String.format uses the default locale, so the decimal mark may be a comma.
            if (distance >= 1000) {
                String value = String.format("%.1f", distance / 1000.0);
                String distanceResult = value + " " + mContext.getString(R.string.kilometer);
                regionText.setText(distanceResult);
            }else{
                String distanceResult = distance + " " + mContext.getString(R.string.meter);
                regionText.setText(distanceResult);
            }
        }else{
            regionIcon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_spot_location));

            // Locale code 0 picks city, 3 picks cityJp, and every other value falls back to
            // cityEng.
            int locale = LocationUtils.getCurrentLocale();
            if(locale == 0){
                city = data.city;
            }else if(locale == 3){
                city = data.cityJp;
            }else{
                city = data.cityEng;
            }
            regionText.setText(city);
        }

        // A zero or negative rating count is shown as "0".
        if(gradeTime > 0)
            rateTimeText.setText(Integer.toString(gradeTime));
        else
            rateTimeText.setText("0");

        // For listType 1, the cached bitmap is shown at once and Picasso then replaces it when the
        // URL loads. resize(400, 0) scales the image to 400 px wide and keeps the aspect ratio.
        if(listType == 1) {
            if(image != null)
                imageView.setImageBitmap(image);

            if (url != null)
                Picasso.with(mContext).load(url).resize(400, 0).noFade().into(imageView);
        }else{
            if (url != null) //只有url不為空才跑網路
                Picasso.with(mContext).load(url).resize(400, 0).placeholder(R.drawable.guidance_loading_icon_with_bg).noFade().into(imageView);
        }

        nameTextView.setText(name);

        // The rating is counted in half-star units, and each loop pass uses up two of them. Two or
        // more left gives full alpha, one left gives half, none gives 0.1. For 3.7 stars, the
        // grade is 7 after truncation, so the alphas come out as 1, 1, 1, 0.5 and 0.1.
        int grade = (int) (data.stars / 0.5);

        for (int i = 0; i < 5; i++) {
            float alpha;
            if (grade >= 2)
                alpha = 1.0f;
            else if (grade > 0)
                alpha = 0.5f;
            else
                alpha = 0.1f;

            switch (i) {
                case 0:
                    star1.setAlpha(alpha);
                    break;
                case 1:
                    star2.setAlpha(alpha);
                    break;
                case 2:
                    star3.setAlpha(alpha);
                    break;
                case 3:
                    star4.setAlpha(alpha);
                    break;
                case 4:
                    star5.setAlpha(alpha);
                    break;
            }
            grade -= 2;
        }
        starLinear.setVisibility(View.VISIBLE);

        // A zero or negative price clears the text instead of showing priceDisplay.
        if(price > 0)
            priceText.setText(priceDisplay);
        else
            priceText.setText(null);

        // The badge bitmap is set only when it is shown, and it is cleared when hidden so a reused
        // cell does not keep it.
        if(recommend > 0) {
            recommendIcon.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_recommend_forphoto));
            recommendIcon.setVisibility(View.VISIBLE);
        }
        else {
            recommendIcon.setImageBitmap(null);
            recommendIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Searches typeList in order and returns the string of the first pair whose integer equals id.
     * It returns null when id is -1 or nothing matches; typeList is read only when id is not -1.
     */
    public String getTypeName(int id, ArrayList<IntegerStringPair> typeList) {
        String name = null;

        if(id != -1) {
            for (IntegerStringPair typePair : typeList) {
                if (typePair.getInteger() == id) {
                    name = typePair.getString();
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Calls BitmapUtils.getGridItemSize when StaticVarRestore.gridItemImgWidth still holds -1. It
     * then gives the frame either a fixed width (195dp converted to pixels, for listType 2) or the
     * parent's width, with the height always wrapping its content.
     */
    private void setItemLayout(Context mContext){
        int width = -1;

        if (StaticVarRestore.gridItemImgWidth == -1)
            BitmapUtils.getGridItemSize(mContext);

        if (listType == 2) {
            width = (int) BitmapUtils.convertDpToPixel(mContext,195);
            itemFrame.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            itemFrame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

    /**
     * Same result as calling the constructor directly.
     */
    public static RecyclerGuideViewHolder newInstance(View parent, final Context mContext, int listType) {
        RecyclerGuideViewHolder vh=new RecyclerGuideViewHolder(parent, mContext, listType);
        return vh;
    }

    /**
     * Called on each bind, so the new click listener replaces the old one and a click reports the
     * game now shown. A null listener makes clicks do nothing.
     */
    public void bind(final ArGame game, final RecyclerGuideAdapter.OnItemClickListener listener){
        itemFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onItemClick(game);
            }
        });
    }
}
