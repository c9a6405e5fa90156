/*
 * Shows a multi-choice dialog of related games and starts downloads for the checked ones. The
 * constructor builds the dialog at once, and showDownloadDialog displays it. The checkbox listener
 * keeps selectedList parallel to downloadItemList, with null for unchecked rows, and row 0 stays
 * checked. On confirm, the downloaded list is fetched through DBGetMyDownloadList, each selected
 * game missing from it goes to DownloadFunction.executeDownload, and a toast reports what started
 * and what was already owned.
 */
package com.lorrelin.object;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrelin.R;
import com.lorrelin.asynctask.DBGetMyDownloadList;

import java.util.ArrayList;

public class RelatedDownloadManager {

	Context mContext;
	AlertDialog downloadDialog;
	ArrayList<ArGame> downloadItemList;
	ListView downloadListView;
	ListAdapter itemAdapter;
	ArGame[] selectedList;
	String[] itemNameList;

	/**
	 * gameList is kept by reference, and its first element is treated as the main game.
	 */
	public RelatedDownloadManager(Context c, ArrayList<ArGame> gameList,
			DownloadFunction function) {
		mContext = c;
		downloadItemList = gameList;

		AlertDialog.Builder builder = initialDialog(function);
		setupDownloadItemViews(builder);
	}

	private AlertDialog.Builder initialDialog(final DownloadFunction function) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.related_guide_download);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DBGetMyDownloadList(mContext,
								new DBGetMyDownloadList.GetMyDownloadListMethod() {

									@Override
									public void afterGetMyDownloadList(
											ArrayList<ArGame> downloadedList) {
										ArrayList<String> ownedNameList = new ArrayList<String>();
										int count = 0;
										// Games are matched by id only, so a selected game whose
										// id is in downloadedList is reported by name instead of
										// downloaded. A null downloadedList counts as nothing
										// downloaded.
										for (ArGame index : selectedList) {
											if (index != null) {
												boolean existed = false;
												if (downloadedList != null) {
													for (ArGame localIndex : downloadedList) {
														if (index.id == localIndex.id) {
															existed = true;
															break;
														}
													}
												}
												if (existed == false) {
													function.executeDownload(index);
													count++;
												} else {
													ownedNameList
															.add(index.name);
												}
											}
										}
										// The toast depends on both tallies: several new downloads
										// with none owned, exactly one new download with some
										// owned, or several new downloads with some owned. Other
										// combinations show no toast.
										if (ownedNameList.size() == 0
												&& count > 1) {
											Toast.makeText(
													mContext,
													mContext.getString(R.string.related_guide_download_starting)
															+ "\n"
															+ mContext
																	.getString(R.string.related_guide_download_complete_inform),
													Toast.LENGTH_LONG).show();
										} else if (ownedNameList.size() > 0
												&& count == 1) {
											// Joins owned names with newlines and no trailing one,
											// so [A, B] gives "A\nB".
											int i = 0;
											String ownedString = "";
											for (String str : ownedNameList) {
												ownedString += str;
												if (i != ownedNameList.size() - 1) {
													ownedString += "\n";
												}
												i++;
											}
											Toast.makeText(
													mContext,
													mContext.getString(R.string.related_guide_owned)
															+ "\n" + ownedString,
													Toast.LENGTH_LONG).show();
										} else if (ownedNameList.size() > 0
												&& count > 1) {
											int i = 0;
											String ownedString = "";
											for (String str : ownedNameList) {
												ownedString += str;
												if (i != ownedNameList.size() - 1) {
													ownedString += "\n";
												}
												i++;
											}
											Toast.makeText(
													mContext,
													mContext.getString(R.string.related_guide_download_starting)
															+ "\n"
															+ mContext
																	.getString(R.string.related_guide_owned)
															+ "\n"
															+ ownedString
															+ "\n"
															+ mContext
																	.getString(R.string.related_guide_download_complete_inform),
													Toast.LENGTH_LONG).show();
										}
									}
								}, -1);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder;
	}

	private void setupDownloadItemViews(AlertDialog.Builder builder) {

		// One flag per game. Only index 0 starts checked, and selectedList starts with only that
		// game, matching the flags.
		boolean[] checkedItems = new boolean[downloadItemList.size()];

		if (checkedItems.length > 0) {
			selectedList = new ArGame[checkedItems.length];
			itemNameList = new String[checkedItems.length];

			selectedList[0] = downloadItemList.get(0);
			int i = 0;
			for (ArGame index : downloadItemList) {
				itemNameList[i] = index.name;
				checkedItems[i] = i == 0 ? true : false;
				i++;
			}
		}

		builder.setMultiChoiceItems(itemNameList, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {

						int index = which;
						// Row 0 is set back to checked with a warning, so selectedList[0] is never
						// changed here.
						if (index == 0) {
							// make sure the main guide is checked
							downloadDialog.getListView().setItemChecked(0, true);
							Toast.makeText(mContext,
									R.string.related_main_guide_warning,
									Toast.LENGTH_SHORT).show();
						} else {
							if (isChecked) {
								selectedList[index] = downloadItemList.get(index);
							} else {
								selectedList[index] = null;
							}
						}
					}
				});

		// The listener above reads downloadDialog, which is assigned here. It only fires once the
		// dialog is shown, so the field is set by then.
		downloadDialog = builder.create();
	}

	/**
	 * Skips a dialog that was never built or is already showing.
	 */
	public void showDownloadDialog() {
		if (downloadDialog != null && !downloadDialog.isShowing()) {
			downloadDialog.show();
		}
	}

	public void dismissDownloadDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
	}

	public boolean isDownloadDialogShowing() {
		if (downloadDialog != null) {
			return downloadDialog.isShowing();
		}
		return false;
	}

	/**
	 * Supplied by the caller and invoked once per selected game that is not yet downloaded.
	 */
	public interface DownloadFunction {

		public void executeDownload(ArGame mSelectedGame);
	}

}
