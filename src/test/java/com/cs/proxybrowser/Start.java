/*
 * Loads a real proxy list once and prints what the app would show: the first URL the WebView loads
 * and the names offered by the proxy menu, or the toast text when nothing loads. The fetch is held
 * in a paused executor, like in ProxyBrowserTest, so it runs at a known point before anything is
 * read.
 */
package com.cs.proxybrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the start: Android's launcher starts MainActivity, here Robolectric does, with
 * the list's URL from -Dproxybrowser.list. Run by name only: mvn test -Dtest=Start -Dproxybrowser.list=URL
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ProxyParser.url = System.getProperty("proxybrowser.list");
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the queued list fetch, then idles the main looper so its result is applied before
		// the WebView is read.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(activity.wv).getLastLoadedUrl();
		// Null means nothing was loaded, as when the list is missing or empty, so the toast
		// explains why.
		if (url == null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		System.out.println("WebView loads: " + url);
		// Builds a menu item with only the list id instead of reading the activity's own menu.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.list));
		for (CharSequence name : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
			System.out.println("Proxy: " + name);
		}
	}
}
