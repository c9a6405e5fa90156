/*
 * Shows the tickets bought for one merchandise item as a list, with the selected ticket's QR
 * image, purchase date, usage state and validity window in a detail panel. onCreate reads the item
 * id and title from the "data" bundle, binds the views, loads the tickets from the database,
 * builds the list adapter and selects index 0. displayTicketContent resets and refills the shared
 * panel each time a row is chosen. QR bitmaps come from a cached file or are produced on
 * background threads. Those threads post their results only while currentIndex still matches the
 * index they were started for, so a slow load from an earlier selection never overwrites the
 * current one. Screen brightness is changed on create and changed back on destroy.
 */
package com.lorrelin.payment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorrelin.R;
import com.lorrelin.adapter.TicketListAdapter;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesMkdir;
import com.lorrelin.object.PurchasedItem;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TicketCheckActivity extends ImmersiveActivity {

    /**
     * Log tag used by the catch block in displayTicketContent.
     */
    final String TAG = "TicketCheckActivity";
    Toolbar mToolbar;

    /**
     * These detail views are reused for every ticket, so each selection must reset what the
     * previous ticket switched on.
     */
    View shareCode, shareCodeHint, usageFrame;
    RelativeLayout basedFrame;
    TextView usageText, purchaseDate, dateText, usageDateText, toolbarTitle;
    ImageView qrImage;
    String name;
    long ticketCheckId;

    long merchandiseItemId;
    ListView ticketListView;
    ArrayList<PurchasedItem> itemList;
    TicketListAdapter ticketAdapter;

    /**
     * Index of the ticket shown in the panel, or -1 before the first selection; background threads
     * compare it with their own index to drop stale results.
     */
    int currentIndex = -1;
    /**
     * Set when a tap-to-reload thread starts and cleared when it ends, so taps while a reload is
     * running start no second thread.
     */
    boolean imageReload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_check);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("data");
            if (bundle != null) {
                // The merchandise id arrives in the bundle as a string and is parsed to a long
                // here; it keys the database query in initialTicketList.
                merchandiseItemId = Long.valueOf(bundle.getString("merchandise_item_id")).longValue();
                name = bundle.getString("name");
                ticketCheckId = 0;
            }
        }

        // setBackground must run first, because the list setup and displayTicketContent use the
        // views it binds. The toolbar title uses name, which was read just above.
        setBackground();
        initialTicketList();
        initialTicketListView();
        changeBrightness(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Closes the screen when the toolbar up arrow is pressed, instead of navigating to a
        // parent activity.
        return super.onSupportNavigateUp();
    }

    private void setBackground() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // Shows the up arrow that triggers onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle    = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(name);

        basedFrame   = (RelativeLayout) findViewById(R.id.basedFrame);

        usageText   = (TextView)findViewById(R.id.ticketCheckUsage);
        purchaseDate= (TextView)findViewById(R.id.ticketPurchaseDate);

        dateText    = (TextView)findViewById(R.id.ticketCheckDate);
        usageDateText= (TextView)findViewById(R.id.ticketUsageDate);
        qrImage = (ImageView)findViewById(R.id.ticketCheckQrImage);
        ticketListView = (ListView)findViewById(R.id.ticketCheckList);
        usageFrame = findViewById(R.id.usageFrame);
        shareCode = findViewById(R.id.shareCode);
        shareCodeHint = findViewById(R.id.shareCodeHint);
    }

    private void initialTicketList() {
        // Loads only the purchased rows of type "ticket" for merchandiseItemId; the result may be
        // null, which displayTicketContent retries.
        itemList = CallDBSQLMethod.getPurchasedItemDataByMerchandise(this, merchandiseItemId, "ticket");
    }

    private void initialTicketListView() {
        ticketAdapter = new TicketListAdapter(this, itemList);
        ticketListView.setAdapter(ticketAdapter);
        ticketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlighting the row after filling the panel keeps the adapter's selection in
                // step with currentIndex.
                if (position >= 0) {
                    displayTicketContent(position);
                    if(ticketAdapter != null)
                        ticketAdapter.setSelected(position);
                }

            }
        });

        // The first ticket is shown by default. If the list is empty, itemList.get(0) throws
        // inside displayTicketContent's try block; the error is logged, and the panel keeps the
        // loading icon and reset fields.
        displayTicketContent(0);
        if(ticketAdapter != null)
            ticketAdapter.setSelected(0);
        ticketListView.smoothScrollToPosition(0);
    }

    private void displayTicketContent(final int index) {
        // currentIndex is updated before anything else, so threads still running for the previous
        // ticket see a mismatch and discard their bitmap.
        currentIndex =index;
        // The loading placeholder stays visible until a real QR bitmap is set, either directly
        // below or by a background thread.
        qrImage.setImageBitmap(GetRecyclableBitmap.img_catch(TicketCheckActivity.this, R.drawable.guidance_loading_icon_with_bg_large));
        if(itemList == null)
            initialTicketList();
        if(itemList != null) {
            try {
                usageDateText.setVisibility(View.GONE);
                // Clears the usage fields and hides sharing before the state branches run. Without
                // this, a usable ticket's share button and date line would remain visible after
                // selecting a used one.
                usageFrame.setBackgroundDrawable(null);

                shareCode.setOnClickListener(null);
                shareCode.setVisibility(View.INVISIBLE);
                shareCodeHint.setVisibility(View.INVISIBLE);

                final PurchasedItem ticket = itemList.get(index);
                // Tapping the QR image rebuilds the file through mkdirsQrTicketImageFile, called
                // with an extra true argument. The ImageView is blanked, the image for that URI is
                // cleared with cleanTempImage, and the file is decoded again.
                qrImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(!imageReload) {
                            imageReload = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final String qrUri = "file://" + Constant.QR_TICKET_FOLDER_PATH + String.valueOf(ticket.getGuideId()) + "/qr_ticket_" + String.valueOf(ticket.getPurchasedItemId()) + ".jpg";
                                    String result = FilesMkdir.mkdirsQrTicketImageFile(TicketCheckActivity.this, ticket.getQrcodeImage(), ticket.getGuideId(), ticket.getId(), true);

                                    if(result != null ) {
                                        // A result containing "null_string" is treated as failure
                                        // and shows the network message. A null result does
                                        // nothing except clear the reload flag.
                                        if(!result.contains("null_string")) {
                                            // The index check happens on the worker thread before
                                            // posting, so a user who moved to another ticket keeps
                                            // that ticket's image.
                                            if(currentIndex == index)
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        qrImage.setImageBitmap(null);
                                                    }
                                                });

                                            GetRecyclableBitmap.cleanTempImage(Uri.parse(qrUri));
                                            final Bitmap qrBmp = GetRecyclableBitmap.img_catch(TicketCheckActivity.this, Uri.parse(qrUri));
                                            if(currentIndex == index)
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        qrImage.setImageBitmap(qrBmp);
                                                    }
                                                });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (currentIndex == index)
                                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                    // Reached on every non-throwing path, so a later tap can start
                                    // a new reload.
                                    imageReload = false;
                                }
                            }).start();
                        }
                    }
                });

                purchaseDate.setText(ticket.getCreatedTime());

                // isUsed 1 means used and 2 means refunded; both grey the frame and show the check
                // time. Any other value falls through to the expiry test.
                if (ticket.getIsUsed() == 1) {
                    usageText.setText(getString(R.string.used));
                    usageText.setTextColor(getResources().getColor(R.color.gray8));
                    usageDateText.setText(ticket.getCheckTime());
                    usageDateText.setTextColor(getResources().getColor(R.color.gray8));
                    usageDateText.setVisibility(View.VISIBLE);
                    usageFrame.setBackgroundResource(R.drawable.image_bg_gray_edge);

                } else if (ticket.getIsUsed() == 2) {
                    usageText.setText(getString(R.string.refund));
                    usageText.setTextColor(getResources().getColor(R.color.gray8));
                    usageDateText.setText(ticket.getCheckTime());
                    usageDateText.setTextColor(getResources().getColor(R.color.gray8));
                    usageDateText.setVisibility(View.VISIBLE);
                    usageFrame.setBackgroundResource(R.drawable.image_bg_gray_edge);

                } else {
                    // Only tickets that are neither used nor refunded are checked against the
                    // expire time. Only the unexpired ones get the green frame and the share
                    // button.
                    if (isExpire(ticket.getExpireTime())) {
                        usageText.setText(getString(R.string.expired));
                        usageText.setTextColor(getResources().getColor(R.color.gray8));
                        usageFrame.setBackgroundResource(R.drawable.image_bg_gray_edge);
                    } else {
                        usageText.setText(getString(R.string.usable));
                        usageText.setTextColor(getResources().getColor(R.color.light_green4));
                        usageFrame.setBackgroundResource(R.drawable.image_bg_green_edge);
                        shareCode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog shows the share code with a share button and a close
                                // button. Share opens a chooser for a text/plain ACTION_SEND
                                // carrying the same code; a failure to start it is printed and
                                // ignored.
                                Dialog dialog = SystemDialog.getDefaultDialogForm1(TicketCheckActivity.this,
                                        getString(R.string.share_code), ticket.getShareCode(), getString(R.string.share), R.color.blue,
                                        new SystemDialog.SystemDialogMethod() {
                                            @Override
                                            public void systemDialogOnClick() {
                                                try {
                                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                    shareIntent.setType("text/plain");
                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, ticket.getShareCode()); //這裡是放ShareCode
                                                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_code)));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, getString(R.string.close), null);
                                // Guards against calling show on a dialog that is already on
                                // screen.
                                if (dialog.isShowing() == false)
                                    dialog.show();
                            }
                        });

                        shareCode.setVisibility(View.VISIBLE);
                        shareCodeHint.setVisibility(View.VISIBLE);
                    }
                }

                // The validity text depends on which times exist. Start and end give "S start" and
                // "E end" on two lines. Only a start gives "S start". Only an end gives "E end".
                // Neither gives the no_expire string.
                String date = "";
                boolean startExist = false;
                boolean endExist = false;
                if(ticket.getStartTime() != null && ticket.getStartTime().length() > 0){
                    startExist = true;
                    date += "" + ticket.getStartTime() + " " + getString(R.string.start);
                }
                String expireDate = "";
                if(ticket.getExpireTime() != null && ticket.getExpireTime().length() > 0){
                    endExist = true;
                    expireDate += "" + ticket.getExpireTime() + " "  + getString(R.string.end);
                }
                if(startExist && endExist){
                    date+="\n" + expireDate;
                } else if(!startExist) {
                    if(endExist){
                        date = expireDate;
                    } else {
                        date=getString(R.string.no_expire);
                    }
                }

                dateText.setText(date);

                // The cached QR file path is the ticket folder, then the guide id, then
                // "/qr_ticket_" plus the ticket id and ".jpg". If it decodes, the bitmap is shown
                // at once.
                final String qrUri = "file://" + Constant.QR_TICKET_FOLDER_PATH + String.valueOf(ticket.getGuideId()) + "/qr_ticket_" + String.valueOf(ticket.getId()) + ".jpg";
                final Bitmap bmp = GetRecyclableBitmap.img_catch(TicketCheckActivity.this, Uri.parse(qrUri));
                // A missing or undecodable file is rebuilt off the UI thread, and the bitmap is
                // then posted back if this ticket is still selected.
                if(bmp == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String result = FilesMkdir.mkdirsQrTicketImageFile(TicketCheckActivity.this, ticket.getQrcodeImage(), ticket.getGuideId(), ticket.getId());

                            if(result != null ) {
                                // The "null_string" marker means the image could not be produced;
                                // a toast is shown only if the user has not moved on.
                                if(result.contains("null_string")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentIndex == index)
                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    final Bitmap bmp = GetRecyclableBitmap.img_catch(TicketCheckActivity.this, Uri.parse(qrUri));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentIndex == index)
                                                qrImage.setImageBitmap(bmp);
                                        }
                                    });
                                }
                            } else {
                                // With a null result, the file is still read in case it exists.
                                // Only a non-null bitmap replaces the placeholder.
                                final Bitmap bmp = GetRecyclableBitmap.img_catch(TicketCheckActivity.this, Uri.parse(qrUri));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentIndex == index && bmp != null)
                                            qrImage.setImageBitmap(bmp);
                                    }
                                });
                            }
                        }
                    }).start();
                }
                else
                    qrImage.setImageBitmap(bmp);


            }
            catch(Exception e){
                // Any exception while filling the panel, such as an out-of-range index, is logged.
                // The fields set before the failure stay as they are.
                Log.e(TAG, "Display ticket content error");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try{
            // Detaching the adapter on destroy releases the list and its items; any exception from
            // these views is ignored so the brightness restore still runs.
            ticketListView.setAdapter(null);
            ticketAdapter = null;
            ticketListView = null;
        }
        catch (Exception e){}

        // Pairs with changeBrightness(true) in onCreate.
        changeBrightness(false);
    }

    /**
     * Returns true when the current minute is at or after compareDate's minute. For example, with
     * expiry 18:30, a time of 18:29 gives false, while 18:30 or later gives true. A blank string
     * or one that does not parse as yyyy-MM-dd HH:mm counts as not expired.
     */
    private boolean isExpire(String compareDate) {
        if(compareDate.isEmpty() || compareDate.trim().equals(""))
            return false;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The current time is formatted and parsed back with the same pattern, which drops seconds
        // so both dates compare at minute precision.
        String today = getToday("yyyy-MM-dd HH:mm");

        try {
            Date itemDate = dateFormat.parse(compareDate);
            Date todayDate = dateFormat.parse(today);

            // A negative result means now is before the expiry minute, so the ticket is still
            // valid.
            if (todayDate.compareTo(itemDate) < 0 ) {
                return false;

            } else if(itemDate.compareTo(todayDate)  == 0 ) {
                // Inside this branch the two dates are equal, so the inner checks always end in
                // true: the expiry minute itself already counts as expired.
                if(itemDate.getTime() < todayDate.getTime()) {
                    return false;
                }  else {
                    if(itemDate.getTime() >= todayDate.getTime()) {
                        return true;
                    }
                }
                return true;
            } else {//todayDate.compareTo(itemDate) > 0
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable expire time is treated as not expired, so the ticket stays usable.
            return false;
        }
    }

    /**
     * Formats the current time with the given SimpleDateFormat pattern in the default time zone.
     * isExpire parses with that same zone, so both sides stay consistent.
     */
    public static String getToday(String dateFormat) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String today = sdf.format(date);
        return today;
    }
}
