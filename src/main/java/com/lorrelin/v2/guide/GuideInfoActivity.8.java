package com.lorrelin.v2.guide;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import com.google.android.material.button.MaterialButton;
import com.lorrelin.R;
import com.lorrelin.asynctask.DBCheckGameDataStatus;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GameDownloadObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.thread.DownloadAllGameStageDataThread;
import com.lorrelin.utility.PermissionUtils;
import com.lorrelin.utility.StaticVarRestore;
import java.util.HashMap;

/**
 * Shows one guide and drives its download, purchase, play and update buttons.
 */
public class GuideInfoActivity extends ImmersiveActivity {
	HashMap<Integer, PermissionUtils.PermissionListener> permissionListenerHashMap;
	Handler handler;
	boolean hasGuide, isOnPause;
	MaterialButton downloadBtn;
	View downloadCancelBtn;
	ArGame guideInfo;
	int directSpot;

	/**
	 * Puzzle guides need a valid user before download. Storage permission is requested, and the
	 * download starts only once it is granted.
	 */
	private void executeGuideDownload(final boolean update) {
		ArGame game = guideInfo;
		if (game == null)
			return;

		if ("puzzle".equals(game.mode)) {
			if (!checkUserValidWithHint())
				return;
		}

		PermissionUtils.PermissionListener mPermissionListener = new PermissionUtils.PermissionListener() {
			@Override
			public void onPermissionGranted() {
				// Disabled while downloading. handleDownloadFinish re-enables it on success,
				// failure or cancel.
				downloadBtn.setEnabled(false);
				downloadCancelBtn.setVisibility(View.VISIBLE);
				downloadBtn.setText(R.string.download_status);
				setDownloadBtnColor(R.color.light_orange2);
				getGuideInfoById(game.id, hasGuide, new DataListener() {
					@Override
					public void onLoaded(boolean getErrorFromAcquiringData, boolean isLoading) {
						// Reads guideInfo as it stands when loading finishes, not the game
						// captured before the request.
						ArGame gameObject = guideInfo;
						final ArGame gameInfo = gameObject;

						// 通知
						StaticVarRestore.downloadNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						StaticVarRestore.downloadNotificationBuilder = new Notification.Builder(GuideInfoActivity.this);

						StaticVarRestore.downloadNotificationBuilder
								.setContentTitle(gameInfo.name)
								.setContentText(getString(R.string.download_status))
								.setSmallIcon(R.drawable.app_icon_white)
								.setLargeIcon(GetRecyclableBitmap.img_catch(GuideInfoActivity.this, R.drawable.p_logo_rgb_color_tylpe01));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							String channelId = "my_channel_01";
							String channelName = getString(R.string.notification);
							int importance = NotificationManager.IMPORTANCE_DEFAULT;
							NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
							// A null sound keeps repeated progress updates silent. Once a channel
							// with this id exists, later changes to its sound or importance here
							// have no effect.
							mChannel.setSound(null, null);
							StaticVarRestore.downloadNotificationManager.createNotificationChannel(mChannel);
							StaticVarRestore.downloadNotificationBuilder.setChannelId(channelId);
						}

						Intent downloadActivityIntent = new Intent(GuideInfoActivity.this, HomePageActivity.class);
						// Reuses an existing HomePageActivity on top of the task and clears
						// anything above it, instead of stacking a new copy.
						downloadActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						downloadActivityIntent.putExtra("notification_pending_id", 0);
						downloadActivityIntent.putExtra("game_id", gameInfo.id);
						downloadActivityIntent.putExtra("game_name", gameInfo.name);
						downloadActivityIntent.putExtra("game_intro", gameInfo.description);
						downloadActivityIntent.putExtra("game_medium_img", gameInfo.url);
						downloadActivityIntent.putExtra("guide_user_name", gameInfo.author);
						downloadActivityIntent.putExtra("game_avg_rank", gameInfo.stars);
						downloadActivityIntent.putExtra("game_update_time", gameInfo.date);
						downloadActivityIntent.putExtra("game_type", gameInfo.type);
						downloadActivityIntent.putExtra("game_stage_image", gameInfo.displayImgUrl);
						downloadActivityIntent.putExtra("game_region", gameInfo.city);
						downloadActivityIntent.putExtra("game_region_eng", gameInfo.cityEng);
						downloadActivityIntent.putExtra("guide_user_id", gameInfo.userObj.getUserId());
						downloadActivityIntent.putExtra("game_version", gameInfo.version);
						downloadActivityIntent.putExtra("guide_zip_version", gameInfo.zipVersion);
						downloadActivityIntent.putExtra("guide_pop_version", gameInfo.popVersion);
						downloadActivityIntent.putExtra("game_download_num", gameInfo.viewTimes);
						downloadActivityIntent.putExtra("game_rank_count", gameInfo.gradeTimes);
						downloadActivityIntent.putExtra("publicity", gameInfo.privacy);
						downloadActivityIntent.putExtra("game_small_img", gameInfo.url);
						downloadActivityIntent.putExtra("guide_user_image_url", gameInfo.userObj.getUserImage());
						downloadActivityIntent.putExtra("guide_user_auth", gameInfo.userObj.getUserIdentity());
						downloadActivityIntent.putExtra("guide_game_create_num", gameInfo.userObj.getGuideNum());
						downloadActivityIntent.putExtra("guide_game_recommend_num", gameInfo.userObj.getFavoriteNum());
						downloadActivityIntent.putExtra("game_stage_voice_check", gameInfo.hasSound);
						downloadActivityIntent.putExtra("game_relation_array", gameInfo.relationGuideArray);
						downloadActivityIntent.putExtra("game_indoor_or_outdoor", gameInfo.isIndoor);
						downloadActivityIntent.putExtra("ad_preview", gameInfo.parsePreviewAdListToJson());
						downloadActivityIntent.putExtra("ad_cover", gameInfo.parseCoverAdListToJson());
						downloadActivityIntent.putExtra("guide_zip", gameInfo.guideZipUrl);
						downloadActivityIntent.putExtra("guide_pop_url", gameInfo.guidePopUrl);

						if (update) {
							downloadActivityIntent.putExtra("notification_pending_id", 0);
						}
						// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending
						// intent with the same code, so tapping the notification opens the extras
						// of the latest download only.
						PendingIntent resultPendingIntent = PendingIntent.getActivity(GuideInfoActivity.this, 0, downloadActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						StaticVarRestore.downloadNotificationBuilder.setContentIntent(resultPendingIntent);

						//通知不會被滑掉
						StaticVarRestore.downloadNotificationBuilder.setOngoing(true);

						// The download thread is shared through a static field. It is created once
						// and reused by later downloads.
						if (StaticVarRestore.downloadService == null)
							StaticVarRestore.downloadService = new DownloadAllGameStageDataThread(GuideInfoActivity.this);
						StaticVarRestore.downloadService.createNewThread(StaticVarRestore.downloadNotificationBuilder, GuideInfoActivity.this, gameObject, null, 0, update);
					}
				});
			}
		};

		if (permissionListenerHashMap == null)
			permissionListenerHashMap = new HashMap<>();

		// The listener is stored under request code 2, the same code passed to requestPermission
		// below, so the permission result can be routed back to it. Both must stay in step.
		permissionListenerHashMap.put(2, mPermissionListener);
		PermissionUtils.requestPermission(GuideInfoActivity.this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,},
				getString(R.string.permission_request_download), 2, mPermissionListener);
	}

	public interface doAfterUpdateButtonBg {
		void afterUpdate();
	}

	public interface DataListener {
		void onLoaded(boolean getErrorFromAcquiringData, boolean isLoading);
	}

	private void updateButtonBackground(final boolean update_from_download, final ArGame game, final doAfterUpdateButtonBg afterUpdate) {
		// Results for a guide other than the one shown are ignored.
		if (game.id != guideInfo.id) {
			return;
		}

		final UserObject userObj = getUserObject();
		boolean owned = false;
		if (userObj != null) {
			owned = userObj.isGuideOwned(game.id);
		}

		boolean finalOwned = owned;
		new DBCheckGameDataStatus(GuideInfoActivity.this, new DBCheckGameDataStatus.DBCheckGameDataStatusMethod() {
			@Override
			public void afterDBCheckGameDataStatus(Integer gameDataStatus) {
				// 0 offers purchase or download, 1 play, 2 update. Any other status just clears
				// hasGuide.
				switch (gameDataStatus) {
					case 0:
						hasGuide = false;
						// A paid guide that is neither owned nor purchased gets the ticket button.
						// When called after a download, the button is left as it is.
						if ((game.price > 0L) && !finalOwned && (game.hasPurchased == 0)) {
							if (!update_from_download) {
								setTicketPurchaseOnClickListener(game.id, game, downloadBtn, false);
								// 尚未售票
								downloadBtn.setText(game.priceDisplay);
								setDownloadBtnColor(R.color.light_orange2);
							}
						} else {
							setDownloadButtonOnClickListener(game);
						}
						break;
					case 1:
						hasGuide = true;
						setPlayGameButtonOnClickListener(game);
						break;
					case 2:
						hasGuide = true;
						setUpdateGameButtonOnClickListener(game);
						break;
					default:
						hasGuide = false;
						break;
				}
				// Rebuilds the options menu after hasGuide may have changed.
				invalidateOptionsMenu();

				if (afterUpdate != null) {
					afterUpdate.afterUpdate();
				}
			}
		}, game.id, game.version);
	}

	public void setDownloadButtonOnClickListener(ArGame gameObject) {
		downloadBtn.setText(R.string.download_game);
		setDownloadBtnColor(R.color.light_orange2);
		setDownloadBtnOnClickListener(gameObject);
	}

	private void handleDownloadFinish(final GameDownloadObject resultObject) {
		final ArGame game = guideInfo;
		if (isFinishing() || game == null) {
			return;
		}
		if (resultObject == null) {
			return;
		}
		// Posted so the button changes run on the handler's looper, not on the caller's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 2 is success, 3 failure, 4 cancel.
				if (resultObject.getDownloadStatus() == 2) {
					if (guideInfo.id == game.id) {
						updateButtonBackground(false, game, null);
						downloadBtn.setEnabled(true);
						downloadCancelBtn.setVisibility(View.GONE);
						// -1 means no spot to open. The spot is cleared even while paused, so it
						// is used at most once.
						if (directSpot != -1) {
							if (!isOnPause) {
								//進入頁面後直接進入那個點位的內容
								startProceed(game.id, directSpot);
							}
							directSpot = -1;
						}
					}

					if (game.id == guideInfo.id) {
						loadGuideInfo();
					}
				} else if (resultObject.getDownloadStatus() == 3) {
					if (guideInfo.id == game.id) {
						downloadBtn.setText(R.string.download_fail_status);
						updateButtonBackground(false, game, null);
						downloadBtn.setEnabled(true);
						downloadCancelBtn.setVisibility(View.GONE);
					}
				} else if (resultObject.getDownloadStatus() == 4) {
					if (guideInfo.id == game.id) {
						downloadBtn.setText(R.string.download_cancel_status);

						// The cancel text stays visible for 500 ms before the button resets. The
						// id is checked again because the shown guide may change during the delay.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (guideInfo.id == game.id) {
									downloadBtn.setEnabled(true);
									downloadCancelBtn.setVisibility(View.GONE);
									updateButtonBackground(false, guideInfo, null);
								}
							}
						}, 500L);
					}
				}
			}
		});
	}
}
