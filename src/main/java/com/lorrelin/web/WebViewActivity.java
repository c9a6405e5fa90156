/*
 * Shows a web page in a WebView whose address comes from the launching Intent's "spot_video_id"
 * extra; other extras choose a landscape fullscreen mode for video, a compact toolbar, the title
 * and whether back or up may leave. Back, up, the compact back button and the page's JavaScript
 * bridge all route through finishActivity, which may first run GetGamePlayDataAsyntask before
 * doFinish shows a leave-confirmation dialog. Only that dialog's leave button destroys the WebView
 * and finishes. The WebChromeClient swaps fullscreen video views into customViewContainer, while
 * WebClientClass toggles the progress view and keeps link navigation inside the WebView.
 */
package com.lorrelin.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrelin.R;
import com.lorrelin.asynctask.GetGamePlayDataAsyntask;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.playgame.SolvingContentActivity;
import com.lorrelin.utility.StaticVarRestore;

import java.net.URISyntaxException;

public class WebViewActivity extends ImmersiveActivity {
	Toolbar mToolbar;
	TextView toolbarTitle;
	View progressBar;
	View noVideo;
	View refresh;
	View videoFrame;
	WebView webView;
	/**
	 * url holds the page address from the "spot_video_id" extra; type starts empty and is only
	 * compared with "video" in onCreate.
	 */
	String url, type = "";
	GetGamePlayDataAsyntask gamePlayDataAsyntask;
	/**
	 * When cancel is false, back and up presses do nothing and the navigation icon is removed;
	 * backHandle decides whether leaving first fetches game play data.
	 */
	boolean cancel = true, backHandle = true;
	ImageView titleRefresh;
	Dialog customDialog;
	/**
	 * Set from the "short_toolbar" extra; when true the compact toolbar replaces the main one.
	 */
	boolean useShortToolbar = false;
	View toolbarShort;
	ImageView toolbarShortBack, toolbarShortRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		if (getIntent() != null) {
			if (getIntent().hasExtra("type")) {
				type = getIntent().getStringExtra("type");
				// Landscape and the fullscreen theme apply only when type is "video" and
				// use_landscape is true; any other type keeps the default orientation.
				if ("video".equals(type) && getIntent().hasExtra("use_landscape")
						&& getIntent().getBooleanExtra("use_landscape", false)) {
					setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
			if (getIntent().hasExtra("short_toolbar"))
				useShortToolbar = getIntent().getBooleanExtra("short_toolbar", false);
		}
		// initBackground looks up views from activity_webview, so it has to run after
		// setContentView.
		initBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The task exists only if finishActivity has already created it.
		if (gamePlayDataAsyntask != null) {
			gamePlayDataAsyntask.dismissDialog();
		}
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (cancel) {
			finishActivity();
		}
		return super.onSupportNavigateUp();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void finishActivity() {
		// Game data is fetched only when backHandle is true and StaticVarRestore.gamePlayO is
		// null; guide falls back to -1 if "currentGuide" was never stored. The callback continues
		// to doFinish only on the exact result "success", so any other result leaves the activity
		// open with no dialog.
		if (backHandle && StaticVarRestore.gamePlayO == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
			int guide = prefs.getInt("currentGuide", -1);
			gamePlayDataAsyntask = new GetGamePlayDataAsyntask(this, guide, new GetGamePlayDataAsyntask.GetGamePlayDataMethod() {

				@Override
				public void afterGetGamePlayData(String result) {
					if (result.equals("success")) {
						doFinish();
					}
				}
			});
		} else {
			doFinish();
		}
	}

	private void doFinish() {
		// Dismissing the previous dialog stops repeated back presses from stacking several
		// confirmation dialogs.
		if (customDialog != null) {
			customDialog.dismiss();
		}
		customDialog = SystemDialog.systemMessageDialog(WebViewActivity.this, getString(R.string.helpful_tips),
				getString(R.string.leave_web_warning), getString(R.string.leave), R.color.red2, new SystemDialog.SystemDialogMethod() {
					@Override
					public void systemDialogOnClick() {
						// The WebView is destroyed before finish, and overridePendingTransition(0,
						// 0) removes the exit animation; the cancel button gets a null listener.
						if (webView != null) {
							webView.destroy();
						}
						finish();
						overridePendingTransition(0, 0);
					}
				}, getString(R.string.cancel), R.color.gray14, null);
		if (customDialog != null) {
			customDialog.show();
		}
	}

	private void initBackground() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
		mToolbar.setVisibility(View.VISIBLE);
		mToolbar.setTitle("");
		titleRefresh = (ImageView) mToolbar.findViewById(R.id.rtBtn);
		titleRefresh.setImageBitmap(GetRecyclableBitmap.img_catch(WebViewActivity.this, R.drawable.icon_refresh_full));
		titleRefresh.setVisibility(View.VISIBLE);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		videoFrame = findViewById(R.id.videoFrame);
		progressBar = findViewById(R.id.progressBar);
		noVideo = findViewById(R.id.noVideo);
		refresh = findViewById(R.id.refresh);
		refresh.setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.webview);
		// customViewContainer is declared near the end of the class and shared with the
		// WebChromeClient below.
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("spot_video_id")) {
				url = getIntent().getStringExtra("spot_video_id");
			}
			if (intent.hasExtra("cancel")) {
				cancel = getIntent().getBooleanExtra("cancel", true);
			}
			if (intent.hasExtra("title")) {
				toolbarTitle.setText(intent.getStringExtra("title"));
			}
			if (intent.hasExtra("back_handle")) {
				backHandle = getIntent().getBooleanExtra("back_handle", true);
			}
		}

		if (!cancel)
			mToolbar.setNavigationIcon(null);
		// html captures the address once; both refresh buttons reload this value rather than the
		// page currently shown.
		final String html = url;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		WebClientClass webClient = new WebClientClass(progressBar, html);
		webView.setWebViewClient(webClient);
		WebChromeClient webChromeClient = new WebChromeClient() {

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) { // Full screen
				// Only one fullscreen view is allowed at a time; a second request is refused by
				// reporting it hidden straight away.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}
				mCustomView = view;
				webView.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
			}

			// 返回正常螢幕
			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				// Hiding is ignored when nothing is shown; otherwise the WebView returns, the view
				// is removed, the callback is told and mCustomView is cleared so a later show is
				// accepted.
				if (mCustomView == null)
					return;
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);
				customViewCallback.onCustomViewHidden();
				mCustomView = null;
			}
		};

		webView.setWebChromeClient(webChromeClient);
		try {
			// Page scripts reach the JavaScriptHandler methods marked @JavascriptInterface through
			// the name "myhandler".
			webView.addJavascriptInterface(new JavaScriptHandler(WebViewActivity.this), "myhandler");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing or malformed address shows the noVideo view instead of loading anything.
		if (URLUtil.isValidUrl(url)) {
			webView.loadUrl(html);
		} else {
			noVideo.setVisibility(View.VISIBLE);
		}
		titleRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (URLUtil.isValidUrl(url)) {
					noVideo.setVisibility(View.GONE);
					webView.loadUrl(html);
				} else {
					noVideo.setVisibility(View.VISIBLE);
				}
			}
		});

		// The compact back button calls finishActivity without checking cancel, unlike back and
		// up.
		if (useShortToolbar) {
			mToolbar.setVisibility(View.GONE);
			toolbarShort = findViewById(R.id.toolbar_short);
			toolbarShort.setVisibility(View.VISIBLE);
			toolbarShortBack = (ImageView) findViewById(R.id.toolbar_short_back);
			toolbarShortBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishActivity();
				}
			});
			toolbarShortRefresh = (ImageView) findViewById(R.id.toolbar_short_refresh);
			toolbarShortRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (URLUtil.isValidUrl(url)) {
						noVideo.setVisibility(View.GONE);
						webView.loadUrl(html);
					} else {
						noVideo.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Shows ProgressBar when each page starts and hides it when the page finishes.
	 */
	public class WebClientClass extends WebViewClient {
		View ProgressBar = null;
		String videoId;

		WebClientClass(View Progress, String video_id) {
			ProgressBar = Progress;
			videoId = video_id;
		}

		@Override // setting loading page
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			ProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		// removing loading image
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Once finishing has begun, the progress view is left untouched.
			if (WebViewActivity.this.isFinishing()) { // Activity is finishing
														// nothing needs to be
														// done here
				return;
			} else {
				ProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.startsWith("intent")) {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					String fallbackUrl = intent.getStringExtra("browser_fallback_url");
					if (fallbackUrl != null) {
						webView.loadUrl(fallbackUrl);
						return true;
					}
				} else {
					view.loadUrl(url);
				}
			} catch (URISyntaxException e) {
			}
			return true;
		}
	}

	/**
	 * WebView invokes these methods on a background thread, so calls that touch the activity's UI
	 * are posted with runOnUiThread.
	 */
	public class JavaScriptHandler {
		Context context;

		public JavaScriptHandler(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void finishActivity() {
			runOnUiThread(new Runnable() {
				public void run() {
					WebViewActivity.this.finishActivity();
				}
			});
		}
		@JavascriptInterface
		public void sendFail() {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

		@JavascriptInterface
		public void sendSuccess() {
			runOnUiThread(new Runnable() {
				public void run() {
					WebViewActivity.this.finishActivity();
				}
			});
		}

		/**
		 * The result Intent carries name, user_score and time with RESULT_OK. The caller receives
		 * it only if the user then confirms leaving in the dialog.
		 */
		@JavascriptInterface
		public void displayResult(String name, String user_score, String time) {
			Intent intent = new Intent();
			intent.putExtra("name", name);
			intent.putExtra("user_score", user_score);
			intent.putExtra("time", time);
			setResult(RESULT_OK, intent);
			runOnUiThread(new Runnable() {
				public void run() {
					WebViewActivity.this.finishActivity();
				}
			});
		}

		/**
		 * Opens SolvingContentActivity on top of this one without closing the page.
		 */
		@JavascriptInterface
		public void openPuzzleNote() {
			Intent intent = new Intent(context, SolvingContentActivity.class);
			startActivity(intent);
		}

		/**
		 * Packs the id, name, profile picture and email into a RESULT_OK result, then starts the
		 * same leave flow as displayResult.
		 */
		@JavascriptInterface
		public void getPixnetId(final String pixnetId, final String name, String profile_pic, String email) {
			Intent intent = new Intent();
			intent.putExtra("pixnet_id", pixnetId);
			intent.putExtra("user_name", name);
			intent.putExtra("profile_pic", profile_pic);
			intent.putExtra("email", email);
			setResult(RESULT_OK, intent);
			runOnUiThread(new Runnable() {
				public void run() {
					WebViewActivity.this.finishActivity();
				}
			});
		}
	}

	/**
	 * super is never called, so the default back behaviour never finishes the activity; when
	 * cancel is false, back does nothing at all.
	 */
	@Override
	public void onBackPressed() {
		if (cancel) {
			finishActivity();
		}
	}

	/**
	 * Fullscreen video state shared between onShowCustomView and onHideCustomView; mCustomView is
	 * non-null only while a video is fullscreen.
	 */
	private FrameLayout customViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * Builds an iframe that embeds the given video id at full width and height with autoplay on,
	 * and the player's own fullscreen button turned off through fs=0.
	 */
	public String getHTML(String videoId) {
		return "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 100%;"
				+ "padding:0px; margin:0px\" " + "id=\"ytplayer\" " + "type=\"text/html\" "
				+ "src=\"http://www.youtube.com/embed/" + videoId
				+ "?&theme=dark&autohide=2&modestbranding=1&showinfo=0&autoplay=1" + "&fs=0\" "
				+ "frameborder=\"0\" allowfullscreen=\"allowfullscreen\" autobuffer controls "
				+ "onclick=\"this.play()\">\n</iframe>\n";
	}
}
