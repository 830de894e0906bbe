/*
 * Hosts a full-screen WebView browser that opens pages through entries of a remotely fetched proxy
 * list. ParseProxysTask calls ProxyParser.getProxys off the UI thread, then loads the entry at
 * position. The menu either reloads the page or lets the user pick another entry. The list and
 * position are stored in the instance-state bundle. The WebView object is kept and re-attached
 * whenever initUI rebuilds the layout, and a new banner ad is created each time.
 */
package com.cs.proxybrowser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class MainActivity extends Activity {
	static String LOG_TAG = "DBG";
	protected FrameLayout webViewPlaceholder;
	protected WebView wv;
	Activity activity;
	/**
	 * Replaced as a whole on each fetch; it is still null until the first fetch finishes or the
	 * list is restored from a bundle.
	 */
	ArrayList<Proxys> proxys;
	Random rand;
	/**
	 * Index into proxys of the entry being shown; it is set by the picker dialog and saved under
	 * the "position" key.
	 */
	int position=0;
	AdView adView;
	String UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_main);
		activity = this;

		// A fresh start triggers a fetch; on recreation, onRestoreInstanceState runs after
		// onCreate and supplies the list and position instead.
		if (savedInstanceState == null) {
			buildProxyList();
			position = 0;
		}
		
		initUI();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// initUI has already run in onCreate, so wv exists here and receives the saved history.
		position = savedInstanceState.getInt("position", 0);
		proxys = savedInstanceState.getParcelableArrayList("proxys");
		wv.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
		// This requires Proxys to be Parcelable; a null list comes back as null, which reloadPage
		// treats as needing a new fetch.
		outState.putParcelableArrayList("proxys", proxys);
		wv.saveState(outState);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only reload and list are consumed here; any other item goes to the framework.
		boolean val = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.reload:
			reloadPage();
			break;
		case R.id.list:
			changeProxy();
			break;
		default:
			val = super.onOptionsItemSelected(item);
			break;

		}
		return val;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back walks the WebView history first and closes the activity only when no
				// earlier page exists.
				if (wv.canGoBack()) {
					wv.goBack();
				} else {
					finish();
				}
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	private void reloadPage() {
		// With no list yet, reload retries the fetch, which then loads the entry at position
		// rather than reloading the current page.
		if (proxys == null || proxys.size() == 0) {
			new ParseProxysTask().execute();
		} else {
			wv.reload();
		}
	}

	private void changeProxy() {
		// Does nothing before a list exists; names are built in list order, so the tapped index
		// maps straight into proxys.
		if (proxys != null) {
			String[] names = new String[proxys.size()];
			for (int i = 0; i < proxys.size(); i++) {
				names[i] = proxys.get(i).getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Pick Proxy").setItems(names,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							position = which;
							wv.loadUrl(proxys.get(position).getUrl());
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// A view can have only one parent, so the kept WebView is detached from the old
		// placeholder before the layout is reinflated and initUI re-attaches it.
		if (wv != null) {
			webViewPlaceholder.removeView(wv);
		}

		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_main);

		initUI();
	}
	
	@SuppressLint("SetJavaScriptEnabled") private void initUI() {
		activity = this;
		rand = new Random();
		webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
		// The WebView is created once per activity instance; later calls reuse it with its page
		// and history.
		if (wv == null) {
			wv = new WebView(this);
			wv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT)); 
			wv.getSettings().setSupportZoom(true);
			wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			wv.setScrollbarFadingEnabled(true);

			// webview settings
			wv.getSettings().setLoadsImagesAutomatically(true);
			wv.getSettings().setDomStorageEnabled(true);
			wv.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setSaveFormData(true);
			wv.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				wv.getSettings().setBuiltInZoomControls(true);
				wv.getSettings().setDisplayZoomControls(false);
			}

			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// URLs to another app.
			wv.setWebViewClient(new WebViewClient());
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// The chrome client reports 0 to 100 while the window progress bar spans 0 to
					// 10000, so 50 becomes 5000.
					activity.setProgress(progress * 100);
				}
			});
		}
		webViewPlaceholder.addView(wv);
		
		// Every call, including after a configuration change, destroys the previous banner and
		// creates a new one inside the freshly inflated layout.
		addAds();
	}
	
	private void addAds(){
		// Releases the banner from the discarded layout; the first call finds null.
		if (adView != null) {
			adView.destroy();
		}
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(UNIT_ID);
		RelativeLayout layout = findViewById(R.id.Layout);
		// Pins the banner to the bottom centre of R.id.Layout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);  
		adView.setLayoutParams(lp);
		
		layout.addView(adView);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	private void buildProxyList() {
        new ParseProxysTask().execute();
}
	
	private class ParseProxysTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the download starts and dismissed in onPostExecute.
			dialog = ProgressDialog.show(activity, "Loading",
					"Loading the proxy list");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs in the background because ProxyParser opens a network stream.
			proxys = ProxyParser.getProxys();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// An empty or missing list only shows a hint to refresh; otherwise the entry at
			// position is loaded, which is 0 on first launch.
			if (proxys == null || proxys.size() == 0) {
				Toast.makeText(
						activity,
						"No proxy list available. Click refresh button when internet is available.",
						Toast.LENGTH_LONG).show();
			} else {
				wv.loadUrl(proxys.get(position).getUrl());
			}
		}

	}
}
