package com.lorrelin.map;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lorrelin.R;
import com.lorrelin.asynctask.ScreenShotFilesMkdirAsynctask;
import com.lorrelin.dialog.TourRatingDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.qozix.tileview.TileView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that can rate the guide on leaving or from the rating board, share a screenshot of
 * the map frame, and centre the tile view on a point.
 */
public class FreePuzzleMap extends BeaconActivity implements SensorEventListener {

	boolean otherActivity;
	boolean onDestroy;
	Dialog backDialog;
	Bitmap screenCapture;
	RelativeLayout cover;
	TileView tileView;
	FrameLayout basedFrame;
	AdView adBannerView;

	@Override
	public void onBackPressed() {
		backAction();
	}

	private void initialBannerAds() {
		// Ads show only when a game is loaded and its no-ad flag is not 1. Otherwise adBannerView
		// stays null, and that null is passed on to the rating dialogs.
		boolean showAd = (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getNoAd() != 1);
		if (showAd) {
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});
			// Ad requests from the listed device ids are treated as test requests.
			List<String> testDeviceIds = Arrays.asList("E2FF8DFF2EB1CD794C7D6DE97B935E13");
			RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
			MobileAds.setRequestConfiguration(configuration);

			adBannerView = new AdView(this);
			adBannerView.setAdUnitId(getString(R.string.admob_unit_id_map_exit_rating_banner));
			adBannerView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
					Log.e(Integer.toString(loadAdError.getCode()), loadAdError.getMessage());
				}
			});
			adBannerView.setAdSize(AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();
			adBannerView.loadAd(adRequest);
		}
	}

	private void leaveMapWithRating() {
		// A view can have only one parent. Clearing adFrame in the old dialog frees the shared
		// adBannerView so the new dialog can attach it.
		if (backDialog != null) {
			if (backDialog.isShowing()) {
				backDialog.dismiss();
			}
			RelativeLayout layout= backDialog.findViewById(R.id.adFrame);
			if (layout != null) {
				layout.removeAllViews();
			}
		}
		backDialog = TourRatingDialog.getTourRatingDialog(FreePuzzleMap.this, getString(R.string.leave_rate_hint_puzzle),
				null,
				null, new TourRatingDialog.RatingMethod() {
					@Override
					public void onRating(final int rank, final String msg) {
						hideSoftKeyboard();
						// A rank of 0 sends nothing and leaves the dialog open. Only ranks above 0
						// are uploaded.
						if (rank > 0) {
							showProgressDialog();
							// The request is built off the UI thread. Failures here must hop back
							// with runOnUiThread before touching the progress dialog or toasts.
							new Thread(() -> {
								try {
									JSONObject obj = new JSONObject();
									obj.put("guide_comment_rank", Integer.toString(rank));
									if (msg == null) {
										obj.put("guide_comment_content", "");
									} else {
										obj.put("guide_comment_content", msg);
									}
									obj.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
									long userId = -1;
									if (StaticVarRestore.userO != null) {
										userId = StaticVarRestore.userO.getUserId();
									} else {
										// If no user is in memory, the stored token data is loaded
										// first. If that also yields no user, -1 is sent as
										// user_id.
										CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
										if (StaticVarRestore.userO != null) {
											userId = StaticVarRestore.userO.getUserId();
										}
									}
									obj.put("user_id", (int) userId);
									JsonObjectRequest ajob = new JsonObjectRequest(Request.Method.POST,
											"https://api.example/api/guide/comment/upload", obj,
											new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													closeProgressDialog();
													try {
														String rtnCode = response.getString("RtnCode");
														if (rtnCode.equals("S")) {
															// These flags tell other screens that the guide info
															// and the user's comment have changed.
															StaticVarRestore.updateGuideInfoView = true;
															StaticVarRestore.hasGuideComment = true;
															customToast(getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
															finishActivity();
														} else {
															customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
														}
													} catch (JSONException e) {
														customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
													}
												}
											}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											closeProgressDialog();
											customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
										}
									});
									MySingleton.getInstance(FreePuzzleMap.this).addToRequestQueue(ajob);
								} catch (JSONException e) {
									runOnUiThread(() -> {
										closeProgressDialog();
										customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
									});
								}
							}).start();
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the leave dialog still leaves the map. This differs from the
						// rating board, whose cancel keeps the user here.
						finishActivity();
					}
				}, adBannerView);
		if (!backDialog.isShowing()) {
			backDialog.show();
		}
	}

	/**
	 * recordLeave runs before finish so the leave is recorded while the activity is still alive.
	 */
	private void finishActivity() {
		recordLeave();
		otherActivity = true;
		onDestroy = true;
		finish();
	}

	private void openRatingBoard() {
		downloadComment(new CommentListener() {
			@Override
			public void onComment(final int rank, final String msg) {
				if (backDialog != null) {
					if (backDialog.isShowing()) {
						backDialog.dismiss();
					}
					RelativeLayout layout= backDialog.findViewById(R.id.adFrame);
					if (layout != null) {
						layout.removeAllViews();
					}
				}
				// Here the dialog opens pre-filled with the user's current rank and comment from
				// downloadComment, and cancelling it does nothing.
				backDialog = TourRatingDialog.getTourRatingDialog(FreePuzzleMap.this, getString(R.string.menu_map_rate_hint_game),
						new TourRatingDialog.DialogButtonMethod() {
							@Override
							public void onClick() {

							}
						}, null, new TourRatingDialog.RatingMethod() {
							@Override
							public void onRating(final int rank, final String msg) {
								hideSoftKeyboard();
								if (rank > 0) {
									showProgressDialog();
									new Thread(() -> {
										try {
											JSONObject obj = new JSONObject();
											obj.put("guide_comment_rank", Integer.toString(rank));
											if (msg == null) {
												obj.put("guide_comment_content", "");
											} else {
												obj.put("guide_comment_content", msg);
											}
											obj.put("guide_id", StaticVarRestore.gamePlayO.getGameId());
											long userId = -1;
											if (StaticVarRestore.userO != null) {
												userId = StaticVarRestore.userO.getUserId();
											} else {
												CallDBSQLMethod.getUserTokenData(FreePuzzleMap.this);
												if (StaticVarRestore.userO != null) {
													userId = StaticVarRestore.userO.getUserId();
												}
											}
											obj.put("user_id", (int) userId);
											JsonObjectRequest ajob = new JsonObjectRequest(Request.Method.POST,
													"https://api.example/api/guide/comment/upload", obj,
													new Response.Listener<JSONObject>() {
														@Override
														public void onResponse(JSONObject response) {
															closeProgressDialog();
															try {
																String rtnCode = response.getString("RtnCode");
																if (rtnCode.equals("S")) {
																	StaticVarRestore.updateGuideInfoView = true;
																	StaticVarRestore.hasGuideComment = true;
																	customToast(getApplicationContext(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
																	finishActivity();
																} else {
																	customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
																}
															} catch (JSONException e) {
																customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
															}
														}
													}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													closeProgressDialog();
													customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
												}
											});
											MySingleton.getInstance(FreePuzzleMap.this).addToRequestQueue(ajob);
										} catch (JSONException e) {
											runOnUiThread(() -> {
												closeProgressDialog();
												customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_SHORT).show();
											});
										}
									}).start();
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {

							}
						}, adBannerView, rank, msg);
				if (backDialog != null) {
					if (!backDialog.isShowing()) {
						backDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Fetches the user's own comment for the current game before the rating board opens. gamePlayO
	 * must be non-null. A missing user is sent as user_id -1.
	 */
	public void downloadComment(final CommentListener commentListener) {
		showProgressDialog();
		UserObject userObject = getUserObject();
		long userId = -1;
		if (userObject != null) {
			userId = userObject.getUserId();
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("user_id", Long.toString(userId)));
		nameValuePairs.add(new BasicNameValuePair("guide_id", Long.toString(StaticVarRestore.gamePlayO.getGameId())));

		String path = "https://api.example/api/guide/comment/list";
		path = ApiConnection.addGetDataToUrl(path, nameValuePairs);

		JsonObjectRequest ajob = new JsonObjectRequest(Request.Method.GET, path, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				closeProgressDialog();
				// This starts as true so any path that never calls onComment, including the E and
				// F1 codes, ends with the network toast.
				boolean connectionError = true;
				try {
					String rtnCode = null;
					rtnCode = response.getString("RtnCode");
					if ("E".equals(rtnCode) || "F1".equals(rtnCode)) {

					} else if ("S".equals(rtnCode)) {
						JSONObject dataO = response.getJSONObject("RtnData");

						// org.json returns the text "null" for a JSON null. The server uses that
						// for "no comment yet", which opens an empty board with rank 0.
						if ("null".equals(dataO.getString("self"))) {
							commentListener.onComment(0, null);
							connectionError = false;
						} else {
							JSONObject commentO = dataO.getJSONObject("self");
							if (commentO != null) {
								int rank = commentO.getInt("guide_comment_rank");
								String content = commentO.getString("guide_comment_content");
								commentListener.onComment(rank, content);
								connectionError = false;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (connectionError) {
					customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				customToast(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
			}
		});
		MySingleton.getInstance(this).addToRequestQueue(ajob);
	}

	private void captureScreenShot() {
		showProgressDialog();
		cover = new RelativeLayout(FreePuzzleMap.this);
		cover.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		cover.setBackgroundColor(ContextCompat.getColor(FreePuzzleMap.this, R.color.zxing_transparent));
		// The transparent cover is added before capture so it is part of the frame that gets
		// drawn. It is removed only after the save task reports back.
		basedFrame.addView(cover);
		screenCapture = loadLargeBitmapFromView(basedFrame);

		// The timestamp has second resolution and is handed to the save task together with the
		// bitmap.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String date = sDateFormat.format(new Date());

		new ScreenShotFilesMkdirAsynctask(FreePuzzleMap.this, new ScreenShotFilesMkdirAsynctask.FilesMkdirMethod() {
			@Override
			public void afterFilesMkdir(String result) {
				closeProgressDialog();
				// The task reports failure as the literal "error". Any other value is treated as a
				// path or URI of the saved file.
				if (!result.equals("error")) {
					Log.d("FreePuzzleMap", "Picture saved");
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					if (Build.VERSION.SDK_INT < 24) {
						String source = "file://" + Constant.SCREENSHOT_FOLDER_PATH + getFileName(Uri.parse(result));
						shareIntent.setType("image/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(source));
						startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_game)));
					} else {
						String source = Constant.SCREENSHOT_FOLDER_PATH + getFileName(Uri.parse(result));
						Uri photoUri = FileProvider.getUriForFile(FreePuzzleMap.this, "com.lorrelin.provider", new File(source));
						shareIntent.setType("image/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_game)));
					}
				}

				// This clean-up runs whether or not the save succeeded, so the cover never stays
				// over the map.
				screenCapture = null;
				cover.setVisibility(View.GONE);
				basedFrame.removeView(cover);
				cover = null;
            }
        }, screenCapture, date, false);
    }

	/**
	 * This must be called after layout. Bitmap.createBitmap throws if the view's width or height
	 * is 0.
	 */
	public Bitmap loadLargeBitmapFromView(View v) {
		Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
		v.draw(canvas);
		return returnedBitmap;
	}

	/**
	 * Returns only the last name part. A content URI is asked for its display name first.
	 * Otherwise the path is cut after its last '/', so "/pics/shot.png" gives "shot.png".
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	public void frameTo(final double x, final double y) {
		// Only positive coordinates move the view. Posting defers the slide until the tile view
		// has run its pending layout.
		if (x > 0 && y > 0 && tileView != null) {
			tileView.post(new Runnable() {
				@Override
				public void run() {
					// This is checked again because tileView may have been cleared between posting
					// and running.
					if (tileView != null) {
						tileView.slideToAndCenter(x, y);
					}
				}
			});
		}
	}

	interface CommentListener {
		void onComment(int rank, String msg);
	}

}
