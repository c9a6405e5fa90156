/*
 * Shows a horizontal strip of quick-AR records read from the database and, in the main container,
 * one ARInfoFragment per record, switching between them by hiding and showing rather than
 * replacing. initialARList builds the strip with blurred covers, wires each tile to
 * openARInfoFragment and then opens the previously selected index or the first one.
 * openARInfoFragment reuses the cached fragment for the record's id or adds a new one carrying the
 * record's code, and updateARViewSelect dims the other tiles. The toolbar text button toggles the
 * strip, a tap on its frame hides it, and back presses go first to the current fragment if it
 * implements IOnBackPressed.
 */
package com.lorrelin.test.fragment;

import android.animation.LayoutTransition;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.commit451.nativestackblur.NativeStackBlur;
import com.lorrelin.R;
import com.lorrelin.bitmap.BitmapUtils;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;
import com.lorrelin.v2.ar.ARObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentActivity extends AppCompatActivity {
	public static final String AR_INFO = "AR_INFO";
	Toolbar mToolbar;
	TextView toolbarTitle;
	TextView toolbarTextBtn;
	private FragmentManager mFragmentManager;
	private ARInfoFragment mARInfoFragment;
	@Retention(RetentionPolicy.SOURCE)
	public @interface FragmentType {
	}

	// Index of the AR item being shown
	int fragmentIndex = -1;

	/**
	 * Cache of fragments keyed by ARObject.id. initialARList keeps it; fragmentIndex -1 means
	 * nothing has been selected yet.
	 */
	private HashMap<Integer, ARInfoFragment> fragmentHashMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		
		// Turns on animation of size changes in the list frame, which LayoutTransition leaves off
		// by default for the CHANGING type; enableTransitionType needs API level 16.
		if(Build.VERSION.SDK_INT >= 16){
			LayoutTransition mTransitioner = ((ViewGroup)findViewById(R.id.listFrame)).getLayoutTransition();
			mTransitioner.enableTransitionType(LayoutTransition.CHANGING);
		}

		mFragmentManager = getSupportFragmentManager();

		mToolbar = findViewById(R.id.toolbar);
		mToolbar.setTitle("");
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
		toolbarTitle.setText("快速AR");

		toolbarTextBtn = mToolbar.findViewById(R.id.textBtn);
		toolbarTextBtn.setText("紀錄");
		toolbarTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listFrame != null){
					// listFrame is assigned a few lines below, but this only runs on a tap, after
					// onCreate has finished.
					listFrame.setVisibility(listFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			}
		});
		toolbarTextBtn.setVisibility(View.VISIBLE);

		listFrame = findViewById(R.id.listFrame);
		listFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tiles consume their own clicks, so only a tap on the frame outside them hides
				// the strip.
				listFrame.setVisibility(View.GONE);
			}
		});
		scrollLinear = (LinearLayout) findViewById(R.id.scrollLinear);

		progress = findViewById(R.id.progress);
		initialARList();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onBackPressed() {
		// The fragment in container_main gets the first chance at back; if it returns true the
		// activity does not handle the press.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container_main);

		if (f instanceof IOnBackPressed) {
			if (((IOnBackPressed) f).onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * Can be called from a worker thread: the visibility change is posted to the UI thread, with
	 * check copied into a final for the Runnable.
	 */
	public void showProgress(boolean check) {
		final boolean _check = check;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (_check) {
					progress.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
				}
			}
		});

	}

	public interface IOnBackPressed {
		/**
		 * If you return true the back press will not be taken into account, otherwise the activity will act naturally
		 *
		 * @return true if your processing has priority if not false
		 */
		boolean onBackPressed();
	}

	public void openARInfoFragment(final ARObject arObject, final int index){
		if(arObject == null) return;

		// Selecting the index already shown skips the transaction and only refreshes the tile
		// highlight.
		if(fragmentIndex != index){
			fragmentIndex = index;

			FragmentTransaction ft = mFragmentManager.beginTransaction();
			boolean hasFragment = false;
			// For a cached id, every cached fragment is hidden and that one shown in a single
			// transaction; for example taps on ids 7, 9, 7 add two fragments, and the third tap
			// only shows the first again.
			if(fragmentHashMap.containsKey(arObject.id)){
				if(fragmentHashMap.get(arObject.id) != null){
					hasFragment = true;
					for (Map.Entry<Integer, ARInfoFragment> entry : fragmentHashMap.entrySet()) {
						ft.hide(entry.getValue());
					}
					ARInfoFragment currentFragment = fragmentHashMap.get(arObject.id);
					ft.show(currentFragment);
				}
				ft.commit();
			}

			if(!hasFragment){
				// A new fragment gets the record's code as its argument, the cached ones are
				// hidden, and it is stored under the id before it is added, so the map and the
				// container hold the same fragments.
				ARInfoFragment mNewARInfoFragment = new ARInfoFragment();
				Bundle arg = new Bundle();
				arg.putString("code", arObject.code);
				mNewARInfoFragment.setArguments(arg);
				for (Map.Entry<Integer, ARInfoFragment> entry : fragmentHashMap.entrySet()) {
					ft.hide(entry.getValue());
				}
				fragmentHashMap.put(arObject.id, mNewARInfoFragment);
				ft.add(R.id.container_main, mNewARInfoFragment, AR_INFO).commit();
			}
		}
		updateARViewSelect(index);
	}

	/**
	 * Tiles are matched by their position in arViewList, which follows the database list order, so
	 * index 2 puts the third tile at full opacity and the others at 0.55.
	 */
	private void updateARViewSelect(final int index){
		if(arViewList != null){
			for(View v : arViewList){
				if(arViewList.indexOf(v) == index){
					v.setAlpha(1f);
				}else {
					v.setAlpha(0.55f);
				}
			}
		}
	}


	ArrayList<View> arViewList;
	LinearLayout scrollLinear;
	public void initialARList(){
		// Rebuilding keeps the fragment cache, so fragments already added are still hidden and
		// shown by id. It clears the strip and the bitmap cache before the list is read from the
		// database.
		if(fragmentHashMap == null) fragmentHashMap = new HashMap<>();
		scrollLinear.removeAllViews();
		GetRecyclableBitmap.cleanAllImage();

		final ArrayList<ARObject> list = CallDBSQLMethod.getFastARListData(this);
		// Before any AR item was fetched the list is null and the record strip stays empty.
		if(list == null){
			return;
		}
		arViewList = new ArrayList<>();
		int margin = (int) BitmapUtils.convertDpToPixel(this, 5);
		int width = (int) BitmapUtils.convertDpToPixel(this, 144);
		int height = (int) BitmapUtils.convertDpToPixel(this, 96);

		LayoutInflater inflator = getLayoutInflater();
		for(final ARObject arObject : list) {
			View child = inflator.inflate(R.layout.view_ar_list_item, null);
			ImageView image = (ImageView) child.findViewById(R.id.image);
			TextView name = (TextView) child.findViewById(R.id.name);
			// Loads the cover by file name from the AR folder; when that returns null, the bundled
			// default image is used instead.
			Bitmap bitmap = GetRecyclableBitmap.img_catch(this, Uri.parse("file://" + Constant.AR_FOLDER_PATH +  arObject.getCoverFileName()));
			if(bitmap == null){
				bitmap = GetRecyclableBitmap.img_catch(this, R.drawable.image_quickar_default);
			}
			NativeStackBlur.process(bitmap, 15);

			image.setImageBitmap(bitmap);
			name.setText(arObject.name);

			// Adds the tile with an explicit pixel size, then sets margins on the
			// LinearLayout.LayoutParams that addView created for it.
			scrollLinear.addView(child, width, height);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
			params.setMargins(margin, margin, margin, margin);

			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is looked up at click time in the list captured by this build, so
					// it matches the tile's position in arViewList.
					openARInfoFragment(arObject, list.indexOf(arObject));
				}
			});

			arViewList.add(child);
		}

		if(list != null && list.size() > 0){
			// Keeps the earlier selection across rebuilds when that index still exists, otherwise
			// opens the first record; an unchanged index skips the transaction and only re-applies
			// the tile opacity.
			if(fragmentIndex != -1 && fragmentIndex < list.size()){
				openARInfoFragment(list.get(fragmentIndex), fragmentIndex);
			}else{
				openARInfoFragment(list.get(0), 0);
			}

		}
	}

	View progress;

	View listFrame;
}
