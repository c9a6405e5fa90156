/*
 * Shows one purchased guide ticket. onCreate reads an id and a name from the "data" bundle of the
 * launching intent. Only for a positive id does it bind the views, load the purchased items for
 * that id from the local database, and fill in the count, dates, share code and image. The forward
 * button stores the ticket's guide id in a shared static field before finishing, and destroying
 * the activity starts a ticket data download for the logged-in or temporary user.
 */
package com.lorrelin.payment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.object.PurchasedItem;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.thread.DownloadTicketDataThread;
import com.lorrelin.utility.StaticVarRestore;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GuideCheckActivity extends ImmersiveActivity {
    Toolbar mToolbar;
    TextView toolbarTitle;

    /**
     * Stays 0 when the intent or its "data" bundle is absent. onCreate treats that as an error,
     * and onDestroy treats it as nothing to refresh.
     */
    long id;
    String name;
    long ticketCheckId;
    ArrayList<PurchasedItem> itemList;

    RelativeLayout basedFrame;
    TextView usageText, purchaseDate, dateText;
    TextView forwardBtn;
    ImageView image;
    ImageView useHint;
    View shareCode, shareCodeHint;

    final String TAG = "GuideCheckActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_check);
        Intent intent = getIntent();
        if (intent!=null){
            Bundle bundleData = intent.getBundleExtra("data");
            if (bundleData!=null){
                // Long.valueOf throws on a missing or non-numeric "id" string, so such input fails
                // here rather than reaching the id check below.
                id = Long.valueOf(bundleData.getString("id"));
                name = bundleData.getString("name");
                ticketCheckId = 0;
            }
        }

        // Order matters: setBackground binds the views, initialTicketList fills itemList, and
        // displayTicketContent needs both.
        if (id > 0) {
            setBackground();
            initialTicketList();
            displayTicketContent();
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private void setBackground() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(name);

        basedFrame = findViewById(R.id.basedFrame);

        usageText = findViewById(R.id.ticketCheckUsage);
        purchaseDate = findViewById(R.id.ticketPurchaseDate);
        dateText = findViewById(R.id.ticketCheckDate);

        forwardBtn = findViewById(R.id.forwardBtn);
        image = (ImageView) findViewById(R.id.ticketCheckQrImage);
        useHint = (ImageView) findViewById(R.id.useHint);
        // A locale setting equal to "0" picks the zhtw tutorial drawable, and any other value
        // picks the English one.
        if (LocationUtils.getLocaleSetting().equals(Integer.toString(0))) {
            useHint.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_code_redemption_tutorial_zhtw));
        } else {
            useHint.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.image_code_redemption_tutorial_en));
        }
        shareCode = findViewById(R.id.shareCode);
        shareCodeHint = findViewById(R.id.shareCodeHint);
    }

    private void initialTicketList() {
        // A null result makes displayTicketContent show a toast and finish.
        itemList = CallDBSQLMethod.getPurchasedItemDataById(this, id, "guide");

    }

    private void displayTicketContent() {
        if (itemList != null) {
            // The redeemable total sums the counts over every item, so counts 2 and 3 show the
            // redeemable label with 5. Every other field comes from the first item only.
            int countTotal = 0;
            for (PurchasedItem purchase : itemList) {
                countTotal += purchase.getCount();
            }
            try {
                // The share views are hidden and unwired before get(0). An empty list then throws
                // an IndexOutOfBoundsException, which lands in the catch below and leaves those
                // views hidden.
                shareCode.setOnClickListener(null);
                shareCode.setVisibility(View.INVISIBLE);
                shareCodeHint.setVisibility(View.INVISIBLE);
                final PurchasedItem ticket = itemList.get(0);
                forwardBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guide id is written to the shared static field before finish, so it
                        // is already set when this screen closes.
                        StaticVarRestore.guideDirectId = ticket.getGuideId();
                        finish();
                    }
                });

                // Tapping the image reruns loadImage with the same image URL.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadImage(ticket.getImage());
                    }
                });

                boolean startDateExist = false;
                if (ticket.getStartTime() != null && ticket.getStartTime().length() > 0) {
                    purchaseDate.setText(ticket.getStartTime() + " " + getString(R.string.start));
                    startDateExist = true;
                }
                usageText.setText(getString(R.string.redeemable)+": "+countTotal);

                shareCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = SystemDialog.getDefaultDialogForm1(GuideCheckActivity.this,
                                getString(R.string.share_code), ticket.getShareCode(), getString(R.string.share), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                    @Override
                                    public void systemDialogOnClick() {
                                        try {
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, ticket.getShareCode());
                                            // The chooser offers any app that accepts plain text,
                                            // and a failure to start it is only printed.
                                            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_code)));
                                        } catch (Exception error) {
                                            error.printStackTrace();
                                        }
                                    }
                                }, getString(R.string.close), null);
                        if(!dialog.isShowing()) dialog.show();
                    }
                });
                // The share views become visible only after the share listener is attached, so a
                // failure earlier in this block leaves them hidden.
                shareCode.setVisibility(View.VISIBLE);
                shareCodeHint.setVisibility(View.VISIBLE);
                boolean endDateExist = false;
                String endDateText = "";
                if (ticket.getExpireTime() != null && ticket.getExpireTime().length() > 0) {
                    endDateText = ticket.getExpireTime() + " " + getString(R.string.end);
                    endDateExist = true;
                }
                // There are two text slots. With a start time, purchaseDate holds the start and
                // dateText holds the expiry or the no_expire text. Without one, purchaseDate takes
                // the expiry or no_expire text, and dateText keeps its layout text.
                if (startDateExist) {
                    if (endDateExist) {
                        dateText.setText(endDateText);
                    }else{
                        dateText.setText(R.string.no_expire);
                    }
                } else {
                    if (endDateExist) {
                        purchaseDate.setText(endDateText);
                    }else{
                        purchaseDate.setText(R.string.no_expire);
                    }
                }
                loadImage(ticket.getImage());
            } catch (Exception error) {
                Log.e(TAG, "Display ticket content error");
            }

        } else {
            Toast.makeText(getApplicationContext(), R.string.share_code_duplicate, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void loadImage(final String ticketImage) {
        // A null or empty URL falls back to the default item drawable. Both paths scale the image
        // to 500 px wide with height 0, which Picasso treats as keeping the aspect ratio, and both
        // skip the fade-in.
        if (ticketImage != null && ticketImage.length() > 0) {
            Picasso.with(this)
                    .load(ticketImage)
                    .placeholder(R.drawable.guidance_loading_icon_with_bg)
                    .resize(500,0)
                    .noFade()
                    .into(image);
        } else {
            Picasso.with(this)
                    .load(R.drawable.image_item_default)
                    .resize(500,0)
                    .noFade()
                    .into(image);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a screen that opened with a valid id triggers the refresh.
        if (id>0) {
            // The logged-in user's id wins, and a negative result, including the -1 left when
            // userO is null, falls back to tempUserId. Only a positive id downloads. For example,
            // userO null with tempUserId 42 downloads for 42, while a logged-in id of 0 downloads
            // nothing.
            long userId = -1;
            if (StaticVarRestore.userO != null) userId = StaticVarRestore.userO.getUserId();
            if (userId < 0) userId = StaticVarRestore.tempUserId;
            if (userId > 0) {
                DownloadTicketDataThread.downloadTicketData(GuideCheckActivity.this, null, userId, -1, false);
            }
        }
    }

    /**
     * A blank or unparseable string returns false. Otherwise the expiry and the current time are
     * both cut to minute precision with the same pattern. The result is true when the current
     * minute equals or follows the expiry, and false when it comes earlier.
     */
    private boolean isExpire(String expire) {
        if (!expire.isEmpty() && !expire.trim().equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            String today = getToday("yyyy-MM-dd hh:mm");

            try {
                Date date = sdf.parse(expire);
                Date todayDate = sdf.parse(today);
                if (todayDate.compareTo(date) < 0) {
                    return false;
                } else if (date.compareTo(todayDate) == 0) {
                    if (date.getTime() < todayDate.getTime()) {
                        return false;
                    } else if (date.getTime() > todayDate.getTime()) {
                        return true;
                    }
                }
                return true;
            } catch (ParseException error) {
                error.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Formats the current moment with the given pattern in the default locale and time zone.
     */
    public static String getToday(String format) {
        Date date = new Date();
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

}
