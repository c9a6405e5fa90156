/*
 * Shows saved screenshots in a swipeable, zoomable pager, filtered by a tag from the launching
 * intent, and lets the user share, delete or edit the image on screen. onCreate reads the "data"
 * bundle, and loadImages builds the Uri list through scanImageFiles, which reads from one of three
 * sources: an inner folder in puzzle mode, MediaStore on API 29+, or the public screenshot folder
 * otherwise. The list is handed to TouchImageAdapter. showView wires the buttons, and the delete
 * and edit paths end by calling loadImages again to rebuild the list. imgUri, filter and the
 * puzzle-mode check are shared by every handler to pick the image and the folder it lives in.
 */
package com.lorrelin.playgame;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.ExtendedViewPager;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.bitmap.TouchImageView;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.file.FilesFolderDelete;
import com.lorrelin.file.FilesReader;
import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.v2.game.EditImageActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImagePreviewActivity extends GameContentParent {
	
	ExtendedViewPager mViewPager;
	ImageView resultPreviewShare;
	ImageView resultPreviewDelete;
	ImageView resultPreviewCancel;
	/**
	 * One of the FILTER_ constants. It chooses the name-matching rule, and together with puzzle
	 * mode it decides whether the inner screenshot folder is used.
	 */
	String filter;
	/**
	 * Key from the intent, or -1 when absent. It becomes a file-name prefix such as "7" for spots,
	 * "ar7" for AR or "P7" for puzzles.
	 */
	int id;
	boolean fromCamera = false;
	TouchImageAdapter touchImageAdapter;
	/**
	 * Uris in pager order, so each handler reads imgUri.get(mViewPager.getCurrentItem()). It stays
	 * null until loadImages runs.
	 */
	ArrayList<Uri> imgUri;
	final int REQUEST_EDIT = 0;
	public static final String FILTER_ALL = "filter_all";
	public static final String FILTER_AR = "filter_ar";
	public static final String FILTER_SPOT = "filter_spot";
	public static final String FILTER_PUZZLE = "filter_puzzle";
	/**
	 * Starts false in puzzle mode unless the intent's "share" flag is true. It decides whether the
	 * share button or the edit button is shown.
	 */
	boolean showShare = true;
	Dialog customDialog;
	View paintEditBtn;
	ViewPager.OnPageChangeListener pageChangeListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		setContentView(R.layout.activity_image_preview);
		if (StaticVarRestore.gamePlayO != null) {
			if (StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
				showShare=false;
			}
		}
		mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
		try{
			Intent intent = this.getIntent();
			if(intent != null){
		        Bundle data = intent.getBundleExtra("data");
		        if(data != null){
					filter = data.getString("dirFilter");
					id = data.getInt("id", -1);
			        fromCamera = data.getBoolean("from_camera", false);
			        // Only a non-empty filter builds the list. Otherwise imgUri stays null and the
			        // check after the try closes the activity.
			        if(filter != null && filter.length() > 0){
				        loadImages(data.getInt("selected", 0));
				        boolean temp = data.getBoolean("share");
				        if(temp){
				        	showShare = true;
				        }
				        showView();
			        }	        
		        }
			}
		}catch(Exception e){
			e.printStackTrace();
			// If the exception came after the list was assigned, close here. If it came before,
			// the null check below closes the activity.
			if(imgUri != null){
				finishActivity();
			}
		}		
		if(imgUri==null){
			finishActivity();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BitmapUtils.hideNavigationBar(this);
	}
	
	@Override
	public void onBackPressed() {
		finishActivity();
	}

	/**
	 * Closes with no exit animation, because both transition resources are 0.
	 */
	private void finishActivity() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds a new adapter from a fresh scan on every call. The old page listener is removed
	 * first, so repeated reloads after a delete or edit never stack listeners.
	 */
	private void loadImages(int selectPage){
		imgUri = scanImageFiles();
		
		touchImageAdapter = new TouchImageAdapter(imgUri, ImagePreviewActivity.this);
		mViewPager.setAdapter(touchImageAdapter);
		if(pageChangeListener != null){
			mViewPager.removeOnPageChangeListener(pageChangeListener);
		}
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				// Looks up the page by the "img_"+position tag set in instantiateItem and resets
				// its zoom, so a swiped-to page shows at normal scale.
				TouchImageView v = (TouchImageView) mViewPager.findViewWithTag("img_"+mViewPager.getCurrentItem());
				if(v != null){
					v.resetZoom();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		mViewPager.addOnPageChangeListener(pageChangeListener);
		// With a single image the pager stays at page 0, so selectPage is only applied when there
		// are several pages.
		if(imgUri.size() > 1){
			mViewPager.setCurrentItem(selectPage);
		}
	}
	
	private ArrayList<Uri> scanImageFiles(){
		ArrayList<Uri> arrayList = null;
		// In puzzle mode, FILTER_ALL and FILTER_SPOT read the app's inner screenshot folder on
		// every API level.
		if((filter.equals(FILTER_ALL) || filter.equals(FILTER_SPOT)) && StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
			List<File> fileList = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_INNER_PATH));
			if(fileList != null){
				// Sorts newest first by comparing the sign of the long difference. For example,
				// times 2000 and 1000 give a difference of 1000 > 0, so the method returns -1 and
				// the 2000 file comes first.
				Collections.sort(fileList, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
				    	long dio = o1.lastModified() - o2.lastModified();
				    	if(dio > 0)
				    		return -1;
				    	else if(dio==0)
				    		return 0;
				    	else 
				    		return 1;	    	
					}
				});
				arrayList = new ArrayList<Uri>();
				for (File afile : fileList) {
					switch (filter) {
					case FILTER_ALL:
						//---Lorrelin related file
						String[] productStr = afile.getName().split("_");
						if(productStr[0] != null){
							if(productStr[0].matches("-?\\d+")){	//number
								if(StaticVarRestore.gamePlayO.getStageByKeyId(Integer.valueOf(productStr[0])) != null){	//get spots from this game
									arrayList.add(Uri.parse("file://" + afile.getPath()));
								}
							}else{
								if(("G"+StaticVarRestore.gamePlayO.getGameId()).equals(productStr[0])){	//preview
									arrayList.add(Uri.parse("file://" + afile.getPath()));
								}
							}
						}
						break;
					case FILTER_SPOT:
						// Exact text match, so id 7 keeps "7_a.png" but not "17_a.png".
						String temp2 = Integer.toString(id);
						String[] temp2Str = afile.getName().split("_");
						if(temp2Str[0] != null){
							if(temp2Str[0].equals(temp2)){
								arrayList.add(Uri.parse("file://" + afile.getPath()));
							}
						}
						break;
					}
					
				}
			}
		} else{
			// On API 29+ images are found through MediaStore instead of file paths. Here
			// FILTER_ALL keeps any numeric tag without the stage check, and a filter with no
			// matching case leaves the result null.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {	//after API 29, do not use path to get image
				switch (filter) {
				case FILTER_ALL:
					arrayList = scanImagesUri(getContentResolver(), null, true);
		        	break;
		        default:
		        	break;
				case FILTER_AR:
					String arTag = "ar"+id;
					arrayList = scanImagesUri(getContentResolver(), arTag, false);
		        	break;
				case FILTER_SPOT:
					String temp2 = Integer.toString(id);
					arrayList = scanImagesUri(getContentResolver(), temp2, false);
					break;
				case FILTER_PUZZLE:
					String puzzleTag = "P"+id;
					arrayList = scanImagesUri(getContentResolver(), puzzleTag, false);
					break;
				}
			}else{
				// Same newest-first scan of the public screenshot folder for older API levels.
				// Here FILTER_ALL keeps only numeric tags that match a stage and has no "G"
				// preview branch.
				List<File> fileList = FilesReader.getListFiles(new File(Constant.SCREENSHOT_FOLDER_PATH));
				if(fileList != null){
					Collections.sort(fileList, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
					    	long dio = o1.lastModified() - o2.lastModified();
					    	if(dio > 0)
					    		return -1;
					    	else if(dio==0)
					    		return 0;
					    	else 
					    		return 1;	    	
						}
					});
					arrayList = new ArrayList<Uri>();
					for (File afile : fileList) {
						switch (filter) {
						case FILTER_ALL:
							//---Lorrelin related file
							String[] productStr = afile.getName().split("_");
							if(productStr[0] != null){
								if(productStr[0].matches("-?\\d+")){	//number
									if(StaticVarRestore.gamePlayO.getStageByKeyId(Integer.valueOf(productStr[0])) != null){	//get spots from this game
										arrayList.add(Uri.parse("file://" + afile.getPath()));
									}
								}
							}
							break;
						case FILTER_SPOT:
							String temp2 = Integer.toString(id);
							String[] temp2Str = afile.getName().split("_");
							if(temp2Str[0] != null){
								if(temp2Str[0].equals(temp2)){
									arrayList.add(Uri.parse("file://" + afile.getPath()));
								}
							}
							break;
						case FILTER_AR:
							String temp3 = "ar"+id;
							String[] temp3Str = afile.getName().split("_");
							if(temp3Str[0] != null){
								if(temp3Str[0].equals(temp3)){
									arrayList.add(Uri.parse("file://" + afile.getPath()));
								}
							}
							break;
						case FILTER_PUZZLE:
							String temp4 = "P"+id;
							String[] temp4Str = afile.getName().split("_");
							if(temp4Str[0] != null){
								if(temp4Str[0].equals(temp4)){
									arrayList.add(Uri.parse("file://" + afile.getPath()));
								}
							}
							break;
						}
						
					}
				}
			}
		}
		return arrayList;
	}
	
	/**
	 * Queries every external image, newest first by DATE_ADDED, and keeps rows whose relative path
	 * contains the app's folder marker. With ifAll set, any numeric tag such as "42" or "-3" is
	 * kept; otherwise the tag must equal folderTag. Each kept row becomes a content Uri with its
	 * _ID appended. The method returns null rather than an empty list when nothing matches.
	 * RELATIVE_PATH is only available from API 29, which matches the caller's version check.
	 */
	public static ArrayList<Uri> scanImagesUri(ContentResolver cr, String folderTag, boolean ifAll){
        ArrayList<Uri> toReturn = null;
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor imagecursor = cr.query(media,
                null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (imagecursor != null && imagecursor.getCount() > 0) {
            while (imagecursor.moveToNext()) {
            	long id = imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                String name = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                String path = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                // Only rows whose relative path contains "Lorrelin" are considered.
                if(path != null && path.contains("Lorrelin")){	//determine whether this is Lorrelin's photo
                	String[] productStr = name.split("_");
                	if(productStr[0] != null){
                		if(ifAll){	//all spots
                			if(productStr[0].matches("-?\\d+")){	//number
	                			if(toReturn == null){
	                				toReturn = new ArrayList<Uri>();
	                			}
								toReturn.add(ContentUris.withAppendedId(media, id));
                			}
                		}else{
							if(productStr[0].equals(folderTag)){
								if(toReturn == null){
				                	toReturn = new ArrayList<Uri>();
								}
		                        toReturn.add(ContentUris.withAppendedId(media, id));
							}
                		}
                	}
                }
            }
        }
        if (imagecursor != null) {
            imagecursor.close();
        }
        return toReturn;
   }
	
	private void showView(){
		resultPreviewCancel = (ImageView) findViewById(R.id.resultPreviewCancel);
		resultPreviewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			finishActivity();
			}
		});
		resultPreviewShare = (ImageView) findViewById(R.id.resultPreviewConfirm);
		// Shares the current image through a chooser, building the Uri differently for each API
		// range.
		resultPreviewShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(imgUri != null){
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    	int index = mViewPager.getCurrentItem();
			    	// MediaStore content Uris can be passed on directly with permission grant
			    	// flags.
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			    		Uri targetUri = imgUri.get(index);
				    	shareIntent.setType("image/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, targetUri);
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						ImagePreviewActivity.this.startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_game)));
			    	}				    	
			    	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			    		String targetStr = Constant.SCREENSHOT_FOLDER_PATH+getFileName(imgUri.get(index));
			    		if((filter.equals(FILTER_ALL) || filter.equals(FILTER_SPOT)) && StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
			    			targetStr = Constant.SCREENSHOT_FOLDER_INNER_PATH+getFileName(imgUri.get(index));
			    		}
					    File imageFileToShare = new File(targetStr);
					    Uri uri = FileProvider.getUriForFile(ImagePreviewActivity.this, "com.lorrelin.provider", imageFileToShare);
					    shareIntent.setType("image/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						ImagePreviewActivity.this.startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_game)));
					} else {
					    String targetStr = "file://"+Constant.SCREENSHOT_FOLDER_PATH+getFileName(imgUri.get(index));
						if((filter.equals(FILTER_ALL) || filter.equals(FILTER_SPOT)) && StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
			    			targetStr = "file://"+Constant.SCREENSHOT_FOLDER_INNER_PATH+getFileName(imgUri.get(index));
			    		}
						Uri imageUri = Uri.parse(targetStr);
					    shareIntent.setType("image/*");
					    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
					    ImagePreviewActivity.this.startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_game)));
					}
				
				}
			}
		});
		resultPreviewDelete = (ImageView) findViewById(R.id.resultPreviewDelete);
		resultPreviewDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index = mViewPager.getCurrentItem();
				final Uri previewUri = imgUri.get(index);
				if(previewUri != null){
					// Any earlier confirmation dialog is dismissed, so only one is shown at a
					// time.
					if (customDialog != null) 
						customDialog.dismiss();
					customDialog = SystemDialog.getDefaultDialogForm2(ImagePreviewActivity.this, null, getString(R.string.ar_photo_delete_hint), getString(R.string.no), null, getString(R.string.yes), R.color.default_dialog_red, new SystemDialog.SystemDialogMethod(){
						@Override
						public void systemDialogOnClick() {
							if(previewUri != null){
								try{
									// The deletion target follows the same source rules as the
									// scan. Puzzle files are deleted by inner-folder path, API 29+
									// images through the ContentResolver, and older ones by
									// public-folder path.
									if((filter.equals(FILTER_ALL) || filter.equals(FILTER_SPOT)) && StaticVarRestore.gamePlayO.getMode().equals("puzzle")){
										FilesFolderDelete.deleteFileDirectory(Constant.SCREENSHOT_FOLDER_INNER_PATH+getFileName(previewUri));
									}else{
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
											deleteImageByCR(previewUri);
								    	}
									    else {
											FilesFolderDelete.deleteFileDirectory(Constant.SCREENSHOT_FOLDER_PATH+getFileName(previewUri));
										}
									}
									// After the delete, the media scanner is notified so other
									// galleries drop the entry. Both bitmap caches are invalidated
									// so a stale image isn't drawn, and "update_gallery" is
									// broadcast locally.
									sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, previewUri));
									MediaScannerConnection.scanFile(ImagePreviewActivity.this, new String[] {previewUri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(String path, Uri uri) {
											if(path!=null){
												Log.d("scan complete", path);
											}
										}
									});
									GetRecyclableBitmap.cleanTempImage(previewUri);
									Picasso.with(ImagePreviewActivity.this).invalidate(previewUri);
									LocalBroadcastManager.getInstance(ImagePreviewActivity.this).sendBroadcast(new Intent("update_gallery"));
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							// When the view was opened from the camera, deleting the first image
							// closes it. Otherwise, deleting the last page moves one back; for
							// example, with 3 images and index 2 the count equals index+1, so
							// selectPage becomes 1. With one image, selectPage becomes -1 and the
							// activity closes. The reload is passed index, which ViewPager clamps
							// to the last page when it is past the end.
							if(fromCamera && index == 0){
								finishActivity();
							}else{
								int selectPage = index;
								if(touchImageAdapter.getCount() == (index+1)){
									selectPage -= 1;
								}
								if(selectPage < 0){
									finishActivity();
								}else{
						        	loadImages(index);
								}
							}								
						}});
						showFullScreenDialog(customDialog);
					}
			}
		});
		paintEditBtn = findViewById(R.id.paintEditBtn);
		paintEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current Uri as a string under "image" in a "data" bundle. The result
				// arrives in onActivityResult.
				Intent intent = new Intent(ImagePreviewActivity.this, EditImageActivity.class);
		    	int index = mViewPager.getCurrentItem();
		    	Bundle data = new Bundle();
		    	data.putString("image", imgUri.get(index).toString());
				intent.putExtra("data", data);					    	
		    	startActivityForResult(intent, REQUEST_EDIT);
			}
		});
		// Exactly one of the share and edit buttons is visible.
		if(showShare){
			resultPreviewShare.setVisibility(View.VISIBLE);
			paintEditBtn.setVisibility(View.GONE);
		}else{
			resultPreviewShare.setVisibility(View.GONE);
			paintEditBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Failures are printed and swallowed, so the scanner notification and the reload after it
	 * still run.
	 */
	private void deleteImageByCR(Uri deleteUri) {
		if(deleteUri != null){
			try {
				getContentResolver().delete(deleteUri, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public String getFileName(Uri uri) {
	    String result = null;
	    if (uri.getScheme().equals("content")) {
	        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	        if (cursor != null) {
	            try {
	                if (cursor.moveToFirst()) {
	                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	                }
	            } finally {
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_EDIT:
			// After a successful edit, the list is rescanned and shown from page 0, which holds
			// the newest file in the scan order.
			if(resultCode == RESULT_OK){
				loadImages(0);
			}
			break;
		}
	}
	/**
	 * Creates one TouchImageView per page on demand, and each page object is that view itself.
	 */
	class TouchImageAdapter extends PagerAdapter {
 
        private ArrayList<Uri> images ;
        Context mContext;
        public TouchImageAdapter(ArrayList<Uri> images, Context con) {
            this.images = images;
            mContext = con;
        }
 
        @Override
        public int getCount() {
            return images.size();
        }
 
        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            final TouchImageView img = new TouchImageView(container.getContext(), new TouchImageView.ScaleChangeListener(){
				@Override
				public void onScaleChanged(boolean isScaleChanged) {
				}
            });
            // This tag is the key onPageSelected uses to find the page and reset its zoom.
            img.setTag("img_"+position);
            // The bitmap for the page's Uri comes from GetRecyclableBitmap.img_catch. The same Uri
            // is later passed to cleanTempImage after a delete.
            img.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, images.get(position)));
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }
 
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	((TouchImageView) object).resetZoom();
            container.removeView((View) object);
        }
 
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
