/*
 * Shows a review screen for a game being built. Each stage in the shared StaticVarRestore.gameO
 * becomes a numbered tile in a scroll layout, followed by an add-stage tile, and the edit, change,
 * delete and sequence buttons act on the tile the user selected. The selection lives in
 * onTopViewId, while isChanging and tempChangeStageObj carry a pending swap from one tap to the
 * next. The screen can also start from a share intent and build a new game from the shared images.
 * Upload proceeds only when every stage is complete, the cover is filled in and the network is up,
 * and the game is saved to the local database on every pause.
 */
package com.lorrelin.creategame;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelin.R;
import com.lorrelin.asynctask.DBDeleteStageTempDataAsyntask;
import com.lorrelin.asynctask.DBGetTempDataAsyntask;
import com.lorrelin.asynctask.DBSaveTempDataAsyntask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.TwoChooseDialog;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.GameObject;
import com.lorrelin.object.StageObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.thread.CheckStaticUserDataExistThread;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.guide.HomePageActivity;

import java.util.ArrayList;

/**
 * 1.編輯封面 2.遊戲資訊
 * 
 */
public class GameReviewActivity extends ImmersiveActivity {
	/**
	 * Log tag for the debug and info messages in this class.
	 */
	private static String TAG = "GameReviewActivity";
	/** 建立儲存回顧的ScrollVIew **/
	LinearLayout mScroll;
	/** 建立GameReviewAdapter物件 **/
	GameReviewAdapter mAdapter;
	/** 文字說明 **/
	TextView instructionText;
	/** 編輯封面文字 **/
	TextView onEditCoverButtonText;
	/** 編輯封面Button **/
	ImageView onEditCoverButtonImage;
	/**
	 * Tick beside the cover button. checkCoverComplete shows it only when the cover name, intro
	 * and image are all set.
	 */
	ImageView editCoverCompleteImage;
	/** 建立stageEdittButton物件 **/
	Button stageEditButton;
	/** 上傳按鈕 **/
	TextView uploadTextView;
	/** 建立stageChangeButton物件 **/
	Button stageChangeButton;
	/** 建立stageDeleteButton物件 **/
	Button stageDeleteButton;
	/** 建立stageSequenceButton物件 **/
	Button stageSequenceButton;
	/** 建立stageEdittButtonView物件 **/
	View stageEditButtonView;
	/** 建立stageChangeButtonView物件 **/
	View stageChangeButtonView;
	/** 建立stageDeleteButtonView物件 **/
	View stageDeleteButtonView;
	/** 建立stageSequenceButtonView物件 **/
	View stageSequenceButtonView;
	/** 標題列的LinearLayout **/
	LinearLayout mHeaderBar;
	/** 紀錄要被移動的View的Id **/
	int onTopViewId = -1;
	/** 紀錄要被交換的View的Id **/
	int onChangeViewId = -1;

	/**
	 * True when the activity was started by an ACTION_SEND or ACTION_SEND_MULTIPLE intent that has
	 * a type. onBackPressed uses it to decide whether to open HomePageActivity before finishing.
	 */
	boolean isFromOutsideTheApp = false;
	/** 判斷是否在交換中 **/
	boolean isChanging = false;
	/** 判斷是否目前點到新增關卡 **/
	boolean isCreateNew = false;
	/** 發生交換時,被傳入的值不會實例化,只是稱類別 **/
	StageObject tempChangeStageObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Marks this screen as step 5 in CreateFrame's shared currentView; onNextClick advances it
		// to 6.
		CreateFrame.currentView = 5;
		super.onCreate(savedInstanceState);
		// Runs before the null check below, so a shared image can fill StaticVarRestore.gameO and
		// skip loading the saved temporary data.
		checkIntentExtra();
		// 如果靜態物件不存在就重叫資料
		CheckStaticUserDataExistThread
				.checkDataThread(
						this,
						new CheckStaticUserDataExistThread.CheckStaticUserDataExistMethod() {
							@Override
							public void doAfterCheckStaticUserDataExistFinish(
									String result) {

							}
						});
		setContentView(R.layout.activity_game_reviewactivity);

		// Must be found before setTitleText, which looks up its children through mHeaderBar.
		mHeaderBar = (LinearLayout) findViewById(R.id.title_view);
		Toast.makeText(this,
				getString(R.string.review_data_saved),
				Toast.LENGTH_SHORT).show();
		setTitleText(R.string.title_review_places);
		// Binds every view and listener, including uploadTextView and the stage buttons. It must
		// run before loadingGameReviewObject and setUploadButtonAvailable touch them.
		setBackground();

		// With no game in memory, the saved temporary data is read from the database first and the
		// screen is built in the callback. Otherwise it is built at once from the existing object.
		if (StaticVarRestore.gameO == null) {
			new DBGetTempDataAsyntask(this, new DBGetTempDataAsyntask.GetGameTempDataMethod() {

				@Override
				public void afterGetTempData(String result) {
					// 關閉progress dialog.
					DBGetTempDataAsyntask.progressDialog.dismiss();
					loadingGameReviewObject();
					checkAllStageComplete();
					// The return value is discarded here; the call matters for the tick visibility
					// it sets. setUploadButtonAvailable then runs both checks again.
					checkCoverComplete();
					setUploadButtonAvailable();
				}
			});
		} else {
			loadingGameReviewObject();
			checkAllStageComplete();
			checkCoverComplete();
			setUploadButtonAvailable();
		}

	}

	/**
	 * 檢查extra，判斷是否從別的app來的
	 */
	public void checkIntentExtra() {
		// Reset first, so a plain launch from inside the app leaves the flag false.
		isFromOutsideTheApp = false;
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			String type = intent.getType();
			// For a single shared item, only image types build a game. Any other type still marks
			// the launch as external but leaves gameO untouched.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				Uri imageUri;
				isFromOutsideTheApp = true;
				if (type.startsWith("image/")) {
					// Replaces any game already held in the static slot with a fresh one that gets
					// one stage.
					StaticVarRestore.gameO = new GameObject();
					StageObject tempStage = new StageObject();

					imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (imageUri != null) {
						// The same URI serves as both the recognition scene and the stage picture.
						tempStage.setRecognitionSceneUri(imageUri);
						tempStage.setStageImageUri(imageUri);
						StaticVarRestore.gameO.addCompletedStage(tempStage);
					} else {
						// finish does not stop onCreate, which carries on with the new game that
						// has no stages.
						Toast.makeText(this, "Error receiving photo", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
				ArrayList<Uri> imageUris;
				isFromOutsideTheApp = true;
				if (type.startsWith("image/")) {
					StaticVarRestore.gameO = new GameObject();

					// Each URI in the list becomes its own completed stage, in the order received.
					// An empty list yields a game with no stages.
					imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (imageUris != null) {
						for (Uri uri : imageUris) {
							StageObject tempStage = new StageObject();
							tempStage.setRecognitionSceneUri(uri);
							tempStage.setStageImageUri(uri);
							StaticVarRestore.gameO.addCompletedStage(tempStage);
						}
					} else {
						Toast.makeText(this, "Error receiving photos", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}

	}

	/**
	 * 當封面跟所有關卡都達成之後才可以點選上傳按鈕
	 */
	private void setUploadButtonAvailable() {
		// The button is clickable and white only when both checks pass. Every other combination
		// leaves it grey and not clickable, for example all stages done but the cover intro still
		// unset.
		if (checkAllStageComplete()) {
			Log.d(TAG, "AllStageComplete()");
			// 若封面已編輯完成（true），上傳按鈕才可點選
			if (checkCoverComplete()) {
				uploadTextView.setClickable(true);
				uploadTextView.setTextColor(Color.WHITE);

			} else {
				uploadTextView.setClickable(false);
				uploadTextView.setTextColor(Color.GRAY);
			}
		} else {
			uploadTextView.setClickable(false);
			uploadTextView.setTextColor(Color.GRAY);
		}

	}

	/**
	 * 設置標題
	 * 
	 * @param res
	 *            : 資源檔的標題文字
	 */
	void setTitleText(int res) {
		// Shows the title text, hides the menu icon and removes the title icon's background,
		// leaving the margin beside the text visible.
		TextView titleTextView = (TextView) mHeaderBar.findViewById(R.id.title_text);
		titleTextView.setText(res);
		mHeaderBar.findViewById(R.id.menu_lorrelin_icon).setVisibility(View.GONE);
		mHeaderBar.findViewById(R.id.title_lorrelin_icon).setBackgroundDrawable(null);
		mHeaderBar.findViewById(R.id.titleTextMargin).setVisibility(View.VISIBLE);
	}

	/**
	 * 設置按鈕
	 */
	public void setBackground() {
		/** 取得ScrollVIew，塞入關卡資訊 */
		mScroll = (LinearLayout) findViewById(R.id.game_review_scroll_linear);

		// ---------------------編輯封面區塊-------------------------------
		/** 編輯封面的文字 */
		onEditCoverButtonText = (TextView) findViewById(R.id.createNextButtonText);
		/** 編輯封面的ImageView */
		onEditCoverButtonImage = (ImageView) findViewById(R.id.createNextButton);
		/** 封面狀態打勾 */
		editCoverCompleteImage = (ImageView) findViewById(R.id.editCoverCompleteImage);
		// 設置文字
		onEditCoverButtonText.setText(R.string.review_edit_cover);
		// Made visible here, but whether it is clickable is decided later by
		// setUploadButtonAvailable.
		uploadTextView = (TextView) findViewById(R.id.uploadTextView);
		uploadTextView.setVisibility(View.VISIBLE);

		// 點擊上傳按鈕
		uploadTextView.setOnClickListener(new View.OnClickListener() {

			// The checks are repeated on each click and fail in order: incomplete stages first,
			// then the cover, then the network. Each failure shows its own long toast.
			@Override
			public void onClick(View v) {
				// 若所有關卡都已完成（true），才會上傳,反之則Toast警告訊息
				if (checkAllStageComplete()) {
					// 若封面已編輯完成（true），才會上傳,反之則Toast警告訊息
					if (checkCoverComplete()) {
						// With a connection, the static user data is checked again, and the upload
						// starts only in that check's callback.
						if (NetworkUtils.checkConnectivityStatus(getApplicationContext())) {
							CheckStaticUserDataExistThread
									.checkDataThread(
											GameReviewActivity.this,
											new CheckStaticUserDataExistThread.CheckStaticUserDataExistMethod() {

												@Override
												public void doAfterCheckStaticUserDataExistFinish(
														String result) {
													// Posts the ongoing upload notification and finishes
													// this activity.
													uploadDataToServer();
												}
											});
						} else {
							Toast.makeText(GameReviewActivity.this,
									getString(R.string.network_message), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(GameReviewActivity.this,
								getString(R.string.review_upload_fail_cover_uncomplete),
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(GameReviewActivity.this,
							getString(R.string.review_upload_fail_stage_uncomplete),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// ----------------------編輯(修改)關卡區塊--------------------------
		/** 建立關卡說明的文字 */
		instructionText = (TextView) findViewById(R.id.instructionText);

		/** 取得編輯按鈕套用的LinearLayout */
		stageEditButtonView = findViewById(R.id.stageEditButton);
		/** 取得變更按鈕套用的LinearLayout */
		stageChangeButtonView = findViewById(R.id.stageChnageButton);
		/** 取得刪除按鈕套用的LinearLayout */
		stageDeleteButtonView = findViewById(R.id.stageDeleteButton);
		/** 取得關卡順序按鈕套用的LinearLayout */
		stageSequenceButtonView = findViewById(R.id.stageSequenceButton);
		/** 取得編輯按鈕 */
		stageEditButton = (Button) stageEditButtonView.findViewById(R.id.createContentButton);
		/** 取得變更按鈕Button */
		stageChangeButton = (Button) stageChangeButtonView.findViewById(R.id.createContentButton);
		/** 取得刪除按鈕 */
		stageDeleteButton = (Button) stageDeleteButtonView.findViewById(R.id.createContentButton);
		/** 取得關卡順序按鈕 */
		stageSequenceButton = (Button) stageSequenceButtonView
				.findViewById(R.id.createContentButton);
		// 設置按鈕文字
		stageEditButton.setText(R.string.review_edit_stage);
		stageChangeButton.setText(R.string.review_change_stage);
		stageDeleteButton.setText(R.string.review_delete_stage);
		stageSequenceButton.setText(R.string.review_stage_squence_off);

		/**
		 * 呼叫編輯按鈕功能，點選編輯按鈕後到編輯關卡介面
		 */
		stageEditButton.setOnClickListener(new View.OnClickListener() {
			// Does nothing until a tile is selected. The selected index reaches CreateFrame
			// through its static field rather than the intent, and this screen finishes.
			public void onClick(View v) {
				// 判斷是否有選取到要編輯的stage
				if (onTopViewId != -1) {
					// 讓CreateFrame知道此時是編輯模式，不是新增模式
					CreateFrame.startType = 3;
					Intent in = new Intent(GameReviewActivity.this, CreateFrame.class);
					CreateFrame.currentStageListPosition = onTopViewId;
					startActivity(in);
					finish();
				}
			}
		});

		/**
		 * 呼叫變更按鈕功能，點選後開與關，但開表示進入變更，關表示取消變更
		 */
		stageChangeButton.setOnClickListener(new View.OnClickListener() {
			// A swap takes two taps. This button stores the selected stage and turns yellow, then
			// the next tile tap completes the swap in the tile listener. Pressing the button again
			// cancels and restores the blue state.
			public void onClick(View v) {
				// 判斷是否有選取到要編輯的stage
				if (onTopViewId != -1) {
					// 當未在變更模式中，按了變更按鈕會變成黃色
					if (isChanging == false) {
						// 黃色
						changeButtonText(2);
						isChanging = true;
						// 記錄需要被交換stage資料
						tempChangeStageObj = StaticVarRestore.gameO.getStageList().get(onTopViewId);
					}
					// 當交換中，按了取消，回到藍色的變更
					else {
						// 藍色
						changeButtonText(0);
						isChanging = false;
					}
				}
			}
		});

		/**
		 * 呼叫刪除按鈕功能，刪除後將mAdapter與StageList都移除，用SetAdapter重新載入Adapter
		 * 並改變按鈕的可視與不可視
		 */
		stageDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 判斷是否有選取到要編輯的stage
				if (onTopViewId != -1) {
					// 關卡大於一時才可執行刪除
					if (StaticVarRestore.gameO.getStageList().size() != 1) {
						TwoChooseDialog.callDialog(GameReviewActivity.this,
								getString(R.string.review_delete_stage_text),
								new TwoChooseDialog.TwoChooseDialogMethod() {

									@Override
									public void TwoChooseDialogOnPositiveClick() {
										// The database entry for index onTopViewId is deleted
										// first. The in-memory list changes only when the task
										// reports "success", and the tiles are then rebuilt, which
										// also clears the selection.
										new DBDeleteStageTempDataAsyntask(GameReviewActivity.this,
												new DBDeleteStageTempDataAsyntask.DeleteTempStageDataMethod() {

													@Override
													public void afterDeleteTempStageData(String result) {
														if (result.equals("success")) {
															// remove(int) shifts later stages down one place.
															// For example, removing index 1 of [A,B,C] leaves
															// [A,C], and the rebuild renumbers the tiles 1 and
															// 2.
															StaticVarRestore.gameO.getStageList()
																	.remove(onTopViewId);
															loadingGameReviewObject();
														} else {
															Toast.makeText(
																	GameReviewActivity.this,
																	getString(R.string.incomplete),
																	Toast.LENGTH_LONG).show();

														}

													}
												}, onTopViewId);
									}

									@Override
									public void TwoChooseDialogOnNegativeClick() {

									}
								}).show();
					} else {
						Toast.makeText(GameReviewActivity.this,
								getString(R.string.review_at_least_one_stage),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		/**
		 * 呼叫關卡順序按鈕功能，點選後開與關，但開表示按了是設定為「開」，關表示按了是設定為「關」
		 */
		stageSequenceButton.setOnClickListener(new View.OnClickListener() {
			// Flips the game's stage-sequence flag and sets the matching text, colour and
			// background. No tile needs to be selected.
			public void onClick(View v) {
				// 設定為「關」
				if (StaticVarRestore.gameO.getGameStageSquence() == true) {
					changeButtonText(5);
					stageSequenceButton.setBackgroundResource(R.drawable.button_sequence_off);
					StaticVarRestore.gameO.setGameStageSquence(false);
				}
				// 設定為「開」
				else {
					changeButtonText(4);
					stageSequenceButton.setBackgroundResource(R.drawable.button_sequence_open);
					StaticVarRestore.gameO.setGameStageSquence(true);
				}
			}
		});
		instructionText.setSelected(true);
		instructionText.setText(R.string.create_step4_tip1);
		// Starts with the edit, change and delete buttons grey and not clickable, because no tile
		// is selected yet.
		changeButtonText(1);
	}

	/**
	 * 更新GameReview頁面，再有新增關卡、交換關卡、與刪除關卡，會更新舊的GameReviewObject
	 */
	public void loadingGameReviewObject() {
		/** 暫存要儲存在scrollView的View的集合 **/
		ArrayList<View> groups = new ArrayList<View>();
		/** 做XML轉View用的,藉此取得每個需要View要的變數 **/
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 準備來做View的原元件 layout_game_review
		/**
		 * 將每個stage的顯示controller放到View的集合裡 只需新增已經建立好的關卡影像
		 **/
		// 判斷若只有新增的first段落留在頁面上，則不需做額外的顯示
		// 設定位置假設沒有的時候只剩下新增的view

		if (StaticVarRestore.gameO != null && StaticVarRestore.gameO.getStageList().size() > 0) {
			// Tile numbers start at 1 and follow list order, so the stage at list index 0 shows 1.
			int index = 1;
			for (StageObject obj : StaticVarRestore.gameO.getStageList()) {
				// 拿到XML轉View物件
				// inflate(xml檔的的Resource,將此View添在哪個parent上)
				View imageView = inflater.inflate(R.layout.layout_game_review, null);
				/** 建立layout_game_review內的文字物件 */
				TextView textView = (TextView) imageView.findViewById(R.id.text);
				/** 建立layout_game_review內的影像物件 */
				ImageView image = (ImageView) imageView.findViewById(R.id.image);
				/** 建立layout_game_review內的順序文字物件 */
				TextView orderTextView = (TextView) imageView.findViewById(R.id.orderText);
				orderTextView.setText(Integer.toString(index));
				// 將名稱塞入文字View的Object裡
				// 查看是否創建完整
				if (obj.getIsComplete()) {
					// Complete stages show their name in white. Incomplete ones show the
					// incomplete text in red, and while any remain, upload stays disabled.
					textView.setText(obj.getStageName());
					textView.setTextColor(Color.rgb(255, 255, 255));
				} else {
					textView.setText(R.string.incomplete);
					textView.setTextColor(Color.rgb(255, 0, 0));
				}
				// 將Stage的影像塞入影像View的Object裡

				image.setImageBitmap(GetRecyclableBitmap.img_catch(GameReviewActivity.this, obj.getStageImageUri()));

				// 設定點擊編輯按鈕
				imageView.setOnClickListener(new View.OnClickListener() {
					// Outside swap mode, a tap selects this tile, or clears the selection if the
					// tile was already selected. In swap mode, the tap picks the partner for the
					// stage stored by the change button. mAdapter.getViewId turns the tapped
					// view's id into its list index.
					public void onClick(View v) {
						// 判斷是否還在切換模式中
						if (isChanging == false) {
							// 選取新的編輯，且原本有點選其他view
							if (onTopViewId != mAdapter.getViewId(v.getId(), GameReviewActivity.this)) {
								mAdapter.setViewClickBackground(mAdapter.getViewId(v.getId(),
										GameReviewActivity.this));
								onTopViewId = mAdapter.getViewId(v.getId(), GameReviewActivity.this);
								// 按鈕變成藍色
								changeButtonText(0);
								Log.i(TAG, Integer.toString(onTopViewId));

							} else {
								onTopViewId = -1;
								mAdapter.setAllViewClickBackgroundClear();
								// 全部變成灰色
								changeButtonText(1);
							}

						} else {
							// Swap example: with [A,B,C], A selected (onTopViewId 0,
							// tempChangeStageObj A) and C tapped (onChangeViewId 2). Slot 0 gets C
							// and slot 2 gets the saved A, giving [C,B,A].
							onChangeViewId = mAdapter.getViewId(v.getId(), GameReviewActivity.this);
							if (onTopViewId != onChangeViewId) {
								// 將原值換為新值
								StaticVarRestore.gameO.getStageList().set(
										onTopViewId,
										StaticVarRestore.gameO.getStageList().get(onChangeViewId));
								// 將剛剛紀錄的原值換為要變更的值
								StaticVarRestore.gameO.getStageList().set(onChangeViewId,
										tempChangeStageObj);
								isChanging = false;
								// Rebuilding renumbers the tiles, resets onTopViewId to -1 and
								// turns the stage buttons grey.
								loadingGameReviewObject();

							} else {
								// Tapping the same tile in swap mode cancels both the swap and the
								// selection.
								mAdapter.setAllViewClickBackgroundClear();
								onTopViewId = -1;
								isChanging = false;
								// 全部變成灰色
								changeButtonText(1);
							}
						}
					}
				});
				groups.add(imageView);
				index++;
			}
		}
		// 新增關卡按鈕
		View addGridView = inflater.inflate(R.layout.layout_game_review, null);
		/** 文字 **/
		TextView text = (TextView) addGridView.findViewById(R.id.text);
		/** 新增關卡文字 **/
		TextView addText = (TextView) addGridView.findViewById(R.id.addText);
		/** 影像 **/
		ImageView addImage = (ImageView) addGridView.findViewById(R.id.addImage);
		/** 影像 **/
		ImageView orderImage = (ImageView) addGridView.findViewById(R.id.orderImage);
		// The add tile reuses the stage layout with its order badge and name hidden.
		orderImage.setVisibility(View.GONE);
		text.setVisibility(View.GONE);
		addImage.setImageResource(R.drawable.add_icon);
		addText.setText(getString(R.string.add_new_stage));
		addGridView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adding is refused only when the list already holds more than 20 stages, so a
				// list of exactly 20 still opens CreateFrame.
				if (StaticVarRestore.gameO.getStageList().size() > 20) {
					Toast.makeText(GameReviewActivity.this,
							getString(R.string.review_at_most_twenty_stage),
							Toast.LENGTH_LONG).show();
				} else {
					// isCreateNew stops a second tap from starting CreateFrame again before this
					// activity finishes. This path sets startType 2, while the edit button sets 3.
					if (isCreateNew == false) {
						isCreateNew = true;
						Intent in = new Intent(GameReviewActivity.this, CreateFrame.class);
						CreateFrame.startType = 2;
						startActivity(in);
						finish();
					}
				}
			}
		});
		groups.add(addGridView);
		// The adapter receives every tile, with the add tile last, and mScroll as the container.
		mAdapter = new GameReviewAdapter(this, groups, mScroll);
		// Any old selection index is dropped because the tiles, and possibly their order, have
		// just been rebuilt.
		onTopViewId = -1;
		// Restores the sequence button to match the game's flag after each rebuild.
		if (StaticVarRestore.gameO.getGameStageSquence() == true) {
			stageSequenceButton.setBackgroundResource(R.drawable.button_sequence_open);
			changeButtonText(4);
		} else {
			stageSequenceButton.setBackgroundResource(R.drawable.button_sequence_off);
			changeButtonText(5);
		}
		// Runs after the sequence case so the edit, change and delete buttons end grey. Case 1
		// does not touch the sequence button.
		changeButtonText(1);
	}

	/**
	 * 點擊Next按鈕進入到GameInformationActivity
	 * 
	 * @param v
	 */
	public void onNextClick(View v) {

		// Advances the shared step marker to 6 before opening the game information screen.
		CreateFrame.currentView = 6;
		Intent in = new Intent(this, GameInformationActivity.class);
		startActivity(in);
		finish();
	}

	/**
	 * 點擊返回鍵，會叫出提醒dialog，確認離開或停留
	 */
	@Override
	public void onBackPressed() {
		TwoChooseDialog.callDialog(this, getString(R.string.my_game_create_leave),
				new TwoChooseDialog.TwoChooseDialogMethod() {

					@Override
					public void TwoChooseDialogOnPositiveClick() {
						// For a launch from another app, the foreground task's base package is
						// compared with this app's. When they differ, HomePageActivity is started
						// before finishing, so the app's home page opens.
						if (isFromOutsideTheApp == true) {
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

							// The first in the list of RunningTasks is always
							// the foreground task.
							ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

							String foregroundTaskPackageName = foregroundTaskInfo.baseActivity
									.getPackageName();

							if (!foregroundTaskPackageName.equals(getComponentName()
									.getPackageName())) {
								Intent intent = new Intent(GameReviewActivity.this,
										HomePageActivity.class);
								startActivity(intent);
							}
							finish();
						} else
							finish();

					}

					@Override
					public void TwoChooseDialogOnNegativeClick() {

					}
				}).show();

	}

	/**
	 * 當程式暫停執行時，暫存資料在SQLite裡面
	 */
	@Override
	protected void onPause() {
		// Saves before super.onPause. The save runs on every pause, including the one that follows
		// each finish call in this class.
		putDataToDB();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 如果靜態物件不存在就重叫資料
		StaticVarRestore.checkStaticUserObject(GameReviewActivity.this, null);
		super.onResume();
	}

	/**
	 * 將資料存到SQLite，之後用來還原上次編輯到哪裡，type為2
	 */
	private void putDataToDB() {
		// The result is ignored, so a failed save is not reported on screen.
		new DBSaveTempDataAsyntask(GameReviewActivity.this, new DBSaveTempDataAsyntask.SaveGameTempDataMethod() {

			@Override
			public void afterSaveTempData(String result) {

			}
		}, -1, -1, 2);

	}

	/**
	 * 判斷所有的關卡是否有完成，在決定是否可以上傳
	 * 
	 * @return: 沒有關卡未完成回傳True，有關卡未完成回傳False
	 */
	public boolean checkAllStageComplete() {
		// Starts true, and any incomplete stage sets it false. The loop always visits every stage,
		// and an empty stage list returns true.
		boolean check = true;
		for (int i = 0; i < StaticVarRestore.gameO.getStageList().size(); i++) {
			if (StaticVarRestore.gameO.getStageList().get(i).getIsComplete() == false) {
				check = false;
			}
		}

		return check;
	}

	/**
	 * 判斷封面編輯是否完成，如果有未完成則會標示在封面上，在決定是否可以上傳
	 * 
	 * @return: 封面已完成回傳True，封面未完成回傳False
	 */
	public boolean checkCoverComplete() {
		boolean check = true;

		// The literal "null_string" marks an unset field. If any of name, intro or image URI still
		// holds it, the cover is incomplete and the tick is hidden. equals is called on each
		// getter's result, so each must be non-null.
		if (StaticVarRestore.gameO.getGameName().equals("null_string")
				|| StaticVarRestore.gameO.getGameIntro().equals("null_string")
				|| StaticVarRestore.gameO.getGameImgUri().equals("null_string")) {
			check = false;
			editCoverCompleteImage.setVisibility(View.GONE);
		} else {
			editCoverCompleteImage.setVisibility(View.VISIBLE);
		}

		return check;
	}

	/**
	 * 改變按鈕文字顏色<br>
	 * 參數0：全部顯示藍色 參數1： 全部顯示灰色 參數2 ： 變更顯示黃色 參數4：關卡順序開 參數5：關卡順序關
	 * 
	 * @param sel
	 */
	public void changeButtonText(int sel) {
		// Codes 0 and 1 restyle and enable or disable the edit, change and delete buttons
		// together. Code 2 recolours only the change button, codes 4 and 5 change only the
		// sequence button, and code 3 or any other value does nothing.
		switch (sel) {
		case 0:
			stageEditButton.setTextColor(Color.rgb(51, 153, 204));
			stageChangeButton.setTextColor(Color.rgb(51, 153, 204));
			stageDeleteButton.setTextColor(Color.rgb(51, 153, 204));
			stageEditButton.setClickable(true);
			stageChangeButton.setClickable(true);
			stageDeleteButton.setClickable(true);
			stageEditButton.setBackgroundResource(R.drawable.create_content_button_click);
			stageChangeButton.setBackgroundResource(R.drawable.create_content_button_click);
			stageDeleteButton.setBackgroundResource(R.drawable.create_content_button_click);
			break;
		case 1:
			stageEditButton.setTextColor(Color.rgb(128, 128, 128));
			stageChangeButton.setTextColor(Color.rgb(128, 128, 128));
			stageDeleteButton.setTextColor(Color.rgb(128, 128, 128));
			stageEditButton.setClickable(false);
			stageChangeButton.setClickable(false);
			stageDeleteButton.setClickable(false);
			stageEditButton.setBackgroundResource(R.drawable.button_rectangle_on);
			stageChangeButton.setBackgroundResource(R.drawable.button_rectangle_on);
			stageDeleteButton.setBackgroundResource(R.drawable.button_rectangle_on);
			break;
		case 2:
			stageChangeButton.setTextColor(Color.rgb(255, 204, 41));
			break;
		case 4:
			stageSequenceButton.setTextColor(Color.rgb(255, 204, 41));
			stageSequenceButton.setText(R.string.review_stage_squence_on);
			break;
		case 5:
			stageSequenceButton.setTextColor(Color.rgb(128, 128, 128));
			stageSequenceButton.setText(R.string.review_stage_squence_off);
			break;

		}
	}

	public void uploadDataToServer() {

		// A new builder is made on each upload and stored in the shared StaticVarRestore field,
		// not in a local. Its title is the game's name.
		StaticVarRestore.downloadNotificationBuilder = new Notification.Builder(
				getApplicationContext());
		StaticVarRestore.downloadNotificationBuilder
				.setContentTitle(
						StaticVarRestore.gameO.getGameName())
				.setContentText(getString(R.string.upload_status))
				.setSmallIcon(R.drawable.app_icon_white)
				.setLargeIcon(
						GetRecyclableBitmap.img_catch(this, R.drawable.p_logo_rgb_color_tylpe01));
		// The manager is fetched once and then reused from the static field on later uploads.
		if (StaticVarRestore.downloadNotificationManager == null) {
			StaticVarRestore.downloadNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		Intent intent = new Intent(this, HomePageActivity.class);

		/**
		 * This will open the activity if opened from recent task or using app
		 * history.
		 * 
		 * and doesn't create a new instance and add on top of the stack if the
		 * target activity is already in foreground
		 */
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// When the notification is tapped, HomePageActivity receives game_id -1, with the
		// clear-top and single-top flags set above.
		intent.putExtra("game_id", -1);

		// Request code 0 with flags 0 means an existing matching PendingIntent is returned
		// unchanged, extras included.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		StaticVarRestore.downloadNotificationBuilder.setContentIntent(pIntent);
		// Ongoing together with FLAG_NO_CLEAR below stops the user from swiping or clearing the
		// notification.
		StaticVarRestore.downloadNotificationBuilder.setOngoing(true);
		Notification iNotification = StaticVarRestore.downloadNotificationBuilder.build();

		iNotification.flags |= Notification.FLAG_NO_CLEAR;
		// The id is fixed, so each notify with this id replaces the same notification.
		StaticVarRestore.downloadNotificationManager.notify(Constant.NOTIFICATION_ID_UPLOAD, iNotification);

		/**
		 * Close GameReviewActivity
		 */
		finish();

	}
}
