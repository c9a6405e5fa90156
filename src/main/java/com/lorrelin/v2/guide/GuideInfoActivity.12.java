package com.lorrelin.v2.guide;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.ExtendedViewPager;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.ImagePagerActivity;
import com.lorrelin.object.AdObject;
import com.lorrelin.object.ArGame;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.web.WebViewActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class GuideInfoActivity extends ImmersiveActivity {
    boolean sbPressed, isPrepared;
    MediaPlayer mp;
    int Duration;

    private View.OnClickListener playlis;

    Runnable start;

    Handler handler;

    private View.OnClickListener pauselis;

    RelativeLayout basedFrame;
    View voicePlayer, voiceFrame, introScroll;
    Button play, pause, close;
    ExtendedViewPager spImagePager;
    ScrollingPagerIndicator spIndicator;
    SeekBar sb;
    TextView totalTime, mediaName, currentTime, introName, introText;
    ScrollingPagerIndicator indicator;

    /**
     * Shows the guide player for one item. The player view is inflated once and reused, so later
     * calls only rebind its content. Does nothing once the activity is finishing.
     */
    private void startMediaPlay(final String name, final String intro, final String[] images, final String video, final String video_icon, final Uri mp3, final boolean autoPlay) {
        if (!GuideInfoActivity.this.isFinishing()) {
            // Cleared before any new player exists, so nothing treats a previous player as ready
            // for this item.
            isPrepared = false;
            if (voicePlayer == null) {
                voicePlayer = getLayoutInflater().inflate(R.layout.view_player_frame, null);
                basedFrame.addView(voicePlayer);

                close = voicePlayer.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pauses rather than releases, so the player and its position stay for the
                        // next time the view is shown.
                        if (null != mp) mp.pause();
                        voicePlayer.setVisibility(View.GONE);
                    }
                });

                // Changing the params in place works because the view was just added and has not
                // been laid out yet.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voicePlayer.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            }

            introName = voicePlayer.findViewById(R.id.nameText);
            introName.setText(name);

            introScroll = voicePlayer.findViewById(R.id.introScroll);
            introText = voicePlayer.findViewById(R.id.introText);
            if (null != intro && intro.length() > 0) {
                introText.setText(intro);
                // The view is reused, so a new intro starts at the top instead of at the last
                // scroll position.
                introScroll.scrollTo(0, 0);
                introScroll.setVisibility(View.VISIBLE);
            } else {
                introScroll.setVisibility(View.GONE);
            }
            spImagePager = voicePlayer.findViewById(R.id.playerImage);
            if (null != video && video.length() > 0) {
                // the video preview goes first, followed by the images
                String[] images_video = new String[images.length + 1];
                images_video[0] = video_icon;
                for (int i = 0; i < images.length; i++) {
                    images_video[i + 1] = images[i];
                }
                spImagePager.setAdapter(new ImagePagerAdapter(GuideInfoActivity.this, images_video, true, video));
            } else {
                spImagePager.setAdapter(new ImagePagerAdapter(GuideInfoActivity.this, images, true));
            }

            spIndicator = voicePlayer.findViewById(R.id.indicator);
            // Attached after the adapter is set, so the indicator follows the new pager content.
            spIndicator.attachToPager(spImagePager);

            voiceFrame = voicePlayer.findViewById(R.id.voiceFrame);

            // Without audio the intro gets 250dp and the voice controls are hidden. With audio it
            // shrinks to 175dp.
            if (null == mp3) {
                int allSpace = (int) BitmapUtils.convertDpToPixel(GuideInfoActivity.this, 250);
                RelativeLayout.LayoutParams scrollParam = (RelativeLayout.LayoutParams) introScroll.getLayoutParams();
                scrollParam.height = allSpace;
                voiceFrame.setVisibility(View.GONE);
            } else {
                int allSpace = (int) BitmapUtils.convertDpToPixel(GuideInfoActivity.this, 175);
                RelativeLayout.LayoutParams scrollParam = (RelativeLayout.LayoutParams) introScroll.getLayoutParams();
                scrollParam.height = allSpace;

                play = (Button) voicePlayer.findViewById(R.id.play);
                pause = (Button) voicePlayer.findViewById(R.id.pause);

                sb = (SeekBar) voicePlayer.findViewById(R.id.sb);
                // Tracks whether a finger is on the seek bar. Returning false lets the SeekBar
                // still handle the touch.
                sb.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            sbPressed = true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            sbPressed = false;
                        }
                        return false;
                    }
                });
                currentTime = (TextView) voicePlayer.findViewById(R.id.currentTime);
                totalTime = (TextView) voicePlayer.findViewById(R.id.totalTime);
                mediaName = (TextView) voicePlayer.findViewById(R.id.mediaName);
                mediaName.setText(R.string.voice_guide);

                // prepare() blocks until the source is ready, so it runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mp = new MediaPlayer();
                        // The listener is set before prepare() so it is in place when preparation
                        // completes.
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mediaPlayer) {
                                isPrepared = true;
                                if ((!GuideInfoActivity.this.isFinishing()) && isPrepared) {
                                    // Play, pause and seek listeners are attached only here, so
                                    // the controls do nothing until the duration is known.
                                    play.setOnClickListener(playlis);
                                    pause.setOnClickListener(pauselis);
                                    sb.setOnSeekBarChangeListener(sbLis);

                                    Duration = mp.getDuration(); // 獲取歌曲總時間
                                    sb.setMax(Duration);
                                    mp.setOnCompletionListener(compLis);
                                    // Example: 125000 ms gives 2 minutes and 125 - 120 = 5
                                    // seconds, shown as "02:05".
                                    final String total = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(Duration), TimeUnit.MILLISECONDS
                                            .toSeconds(Duration)
                                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                            .toMinutes(Duration)));
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            totalTime.setText(total);
                                            voiceFrame.setVisibility(View.VISIBLE);
                                            if (autoPlay) {
                                                // Autoplay posts the start runnable and swaps the
                                                // buttons so pause is the one showing.
                                                handler.post(start);
                                                play.setVisibility(View.GONE);
                                                pause.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // If the source cannot be set or prepared, the exception is only printed.
                        // onPrepared never runs and the controls stay without listeners.
                        try {
                            mp.setDataSource(GuideInfoActivity.this, mp3);
                            mp.prepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
            voicePlayer.setVisibility(View.VISIBLE);
        }
    }

    private void setDownloadBtnColor(int color) {
    }

    /**
     * Pages for a list of image strings. With the video constructor, position 0 is the video
     * preview tile.
     */
    class ImagePagerAdapter extends PagerAdapter {
        Context mContext;
        boolean isUrl;
        boolean hasVideo = false;
        private String[] images;
        private String videoUrl;
        int iconSize;

        /**
         * No video here, so hasVideo stays false and iconSize is never needed.
         */
        public ImagePagerAdapter(Context con, String[] pics, boolean url) {
            this.images = pics;
            mContext = con;
            isUrl = url;
        }


        public ImagePagerAdapter(Context con, String[] pics, boolean url, String video) {
            this.images = pics;
            videoUrl = video;
            hasVideo = true;
            mContext = con;
            isUrl = url;
            iconSize = (int) BitmapUtils.convertDpToPixel(con, 60);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.black));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The video tile uses a plain black placeholder instead of the loading icon.
            int placeholderResource = (hasVideo && position == 0) ? R.color.black : R.drawable.loading_icon02;
            if (null != images[position] && images[position].length() > 0) {
                if (isUrl) {

                    // A height of 0 lets Picasso keep the aspect ratio at a width of 400dp.
                    Picasso.with(mContext).load(images[position]).resize((int) BitmapUtils.convertDpToPixel(mContext, 400), 0).placeholder(placeholderResource).noFade().into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked again at click time because the adapter holds a reference to
                            // the array, not a copy.
                            if (null != images[position] && images[position].length() > 0) {
                                Intent intent = new Intent(mContext, ImagePagerActivity.class);
                                // Type 1 is sent with the URL array. The local path below sends 3,
                                // and the ad pager sends 2 with its list.
                                intent.putExtra("type", 1);
                                intent.putExtra("img", images);
                                intent.putExtra("selected", position);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // Local URIs are neither read from nor written to Picasso's memory cache.
                    Picasso.with(mContext).load(Uri.parse(images[position])).resize((int) BitmapUtils.convertDpToPixel(mContext, 400), 0).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(placeholderResource).noFade().into(imageView);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != images[position] && images[position].length() > 0) {
                                Intent intent = new Intent(mContext, ImagePagerActivity.class);
                                intent.putExtra("type", 3);
                                intent.putExtra("img", images);
                                intent.putExtra("selected", position);
                                startActivity(intent);
                            }
                        }
                    });
                }
            } else {
                // A null or empty entry shows only the placeholder and cannot be clicked.
                Picasso.with(mContext).load(placeholderResource).noFade().into(imageView);
                imageView.setOnClickListener(null);
            }

            if (hasVideo && position == 0) {

                // video preview: dimmed image with a centered play icon
                RelativeLayout frame = new RelativeLayout(mContext);
                frame.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                View view = new View(mContext);
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.p10_black_transparent));
                frame.addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                ImageView iconView = new ImageView(mContext);
                iconView.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.image_videoplay));
                frame.addView(iconView, iconSize, iconSize);
                ((RelativeLayout.LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                // Replaces the gallery listener set above, so the preview tile opens the video
                // instead.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(GuideInfoActivity.this, WebViewActivity.class);
                            intent.putExtra("spot_video_id", videoUrl);
                            intent.putExtra("type", "video");
                            intent.putExtra("back_handle", false);
                            intent.putExtra("title", getString(R.string.play_video));
                            startActivity(intent);

                            // mp is only created on the audio path, where play and pause are also
                            // bound. The guide audio is paused while the video opens.
                            if (null != mp && mp.isPlaying()) {
                                mp.pause();
                                pause.setVisibility(View.GONE);
                                play.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Returns the wrapper, so isViewFromObject matches the view actually added to the
                // container.
                container.addView(frame, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                return frame;
            } else {
                container.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                return imageView;
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned from instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private SeekBar.OnSeekBarChangeListener sbLis;

    private MediaPlayer.OnCompletionListener compLis;

    /**
     * The callback is kept in a field and read when the task ends. A later call replaces it, so
     * overlapping downloads all report to the newest callback.
     */
    private void executeFileDownload(DataMatchingMethod onAudioDownload, String url, String filePath, String dir) {
        this.onAudioDownload = onAudioDownload;
        new DownloadFile().execute(url, filePath, dir);
    }

    ImmersiveActivity.DataMatchingMethod onAudioDownload;

    private class DownloadFile extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            String src;
            try {

                File dir = new File(sUrl[2]);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                // Each limit is 5 seconds, one for connecting and one for each read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();

                File dataPath = new File(sUrl[1]);
                FileOutputStream outputStream = new FileOutputStream(dataPath);
                InputStream inputStream = connection.getInputStream();
                byte[] bytes = new byte[4096];
                int byteCount;
                // read() returns -1 at end of stream. It never returns 0 with this non-empty
                // buffer, so > 0 ends the loop only at the end.
                while ((byteCount = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, byteCount);
                }
                outputStream.close();
                inputStream.close();
                connection.disconnect();
                src = "success";
            } catch (Exception e) {
                e.printStackTrace();
                // drop the partially written file
                File temp = new File(sUrl[1]);
                // A "fail" result never leaves a truncated file at the target path.
                if (temp.exists()) temp.delete();
                src = "fail";
            }

            return src;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. A null callback means the result is dropped.
            if (null != onAudioDownload) {
                onAudioDownload.onDataResponse(result);
            }
            super.onPostExecute(result);
        }
    }

    interface FavoriteHandler {
        void onUpdate(int data);
    }

    interface ResetListener {
        void onReset(String result);
    }

    interface ApiCallBack {
        void onCallBack(String data);
    }

    interface RecordListener {
        void onRecordLoaded(boolean sensor);
    }

    public interface doAfterUpdateButtonBg {
        void afterUpdate();
    }

    public interface DataListener {
        void onLoaded(boolean successful, boolean fetchByApi);
    }

    /**
     * Pages for ads. A null entry gets the default image and cannot be clicked.
     */
    class AdImagePagerAdapter extends PagerAdapter {
        private ArrayList<AdObject> list;
        Context mContext;

        public AdImagePagerAdapter(Context con, ArrayList<AdObject> list) {
            this.list = list;
            mContext = con;
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.black));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            final AdObject mAd = list.get(position);
            if (null != mAd) {
                String pic_url = mAd.getImageUri();
                // Tries the local URI first without caching. Height is 500 raw pixels, and width
                // keeps the aspect ratio.
                Picasso.with(mContext).load(Uri.parse(pic_url)).resize(0, 500).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.drawable.loading_icon02).noFade().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // fall back to the remote image when the local one fails
                        Picasso.with(mContext).load(mAd.getImageUrl()).resize(0, 500).placeholder(R.drawable.loading_icon02).noFade().into(imageView);
                    }
                });

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ImagePagerActivity.class);
                        intent.putExtra("type", 2);
                        // An ArrayList goes through the Serializable overload, so AdObject must be
                        // serializable when the intent is sent.
                        intent.putExtra("img", list);
                        intent.putExtra("selected", position);
                        startActivity(intent);
                    }
                });
            } else {
                Picasso.with(mContext).load(R.drawable.image_default).noFade().into(imageView);
                imageView.setOnClickListener(null);
            }
            container.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            return imageView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    public interface GuideInfoListener {
        void onDownloaded(int resultCode, ArGame sgGroup);
    }
}
