/*
 * Drives MainActivity under Robolectric against a list file in a temporary folder, checking
 * loading, the menu actions, back navigation, rotation, state restore and ProxyParser itself.
 * Before each test, ProxyParser's static URL is pointed at list.txt and AsyncTask work is routed
 * into a paused executor, so background loading runs only when a test calls fetch(). Tests that
 * write nothing leave the file missing, which exercises the failure paths. The helpers depend on
 * order: write before start, start before fetch, and fetch before asserting on what the WebView
 * loaded.
 */
package com.cs.proxybrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class ProxyBrowserTest {
	/**
	 * Two entries, each a name and a URL separated by a semicolon, one per line; the tests expect
	 * A first and B second.
	 */
	static final String LIST = "A;http://a.example/\nB;http://b.example/\n";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds queued AsyncTask work until runAll, which lets tests see the loading dialog while the
	 * fetch is still pending.
	 */
	PausedExecutorService executor = new PausedExecutorService();
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void pointAtList() {
		// ProxyParser.url is static, so it is set again before every test; the file itself does
		// not exist until write is called.
		ProxyParser.url = new File(folder.getRoot(), "list.txt").toURI().toString();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	void write(String lines) throws IOException {
		// Replaces the whole file on each call; the bytes use the platform default charset.
		Files.write(new File(folder.getRoot(), "list.txt").toPath(), lines.getBytes());
	}

	void start() {
		// setup() takes the activity through create, start and resume and makes it visible; this
		// queues the list fetch but does not run it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	void startWithList() throws IOException {
		write(LIST);
		start();
		fetch();
	}

	void fetch() {
		// Runs the background read first, then idles the main looper so the posted result (hiding
		// the dialog, loading the URL) is applied; skipping the idle leaves the activity still
		// waiting.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void select(int id) {
		// findItem gives null for an id that the activity's menu lacks.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
	}

	String loaded() {
		// Null when loadUrl was never called.
		return shadowOf(activity.wv).getLastLoadedUrl();
	}

	@Test
	public void startShowsLoadingThenFirstProxyWithBanner() throws IOException {
		write(LIST);
		start();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		fetch();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("http://a.example/", loaded());
		assertSame(activity.findViewById(R.id.webViewPlaceholder), activity.wv.getParent());
		assertSame(activity.findViewById(R.id.Layout), activity.adView.getParent());
	}

	@Test
	public void noListShowsToastAndLoadsNothing() {
		start();
		fetch();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("No proxy list available. Click refresh button when internet is available.",
				ShadowToast.getTextOfLatestToast());
		assertNull(loaded());
	}

	@Test
	public void refreshFetchesMissingListThenReloadsPage() throws IOException {
		start();
		fetch();
		write(LIST);
		// With no list loaded yet, reload fetches the list again instead of reloading the page, so
		// fetch() is needed before the URL appears.
		select(R.id.reload);
		fetch();
		assertEquals("http://a.example/", loaded());
		// Now that a list exists, reload only calls the WebView's reload, which is counted once.
		select(R.id.reload);
		assertEquals(1, shadowOf(activity.wv).getReloadInvocations());
	}

	@Test
	public void pickProxyLoadsChosenUrl() throws IOException {
		startWithList();
		select(R.id.list);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Pick Proxy", dialog.getTitle());
		assertArrayEquals(new CharSequence[] { "A", "B" }, dialog.getItems());
		// Index 1 is B, the second line of LIST.
		dialog.clickOnItem(1);
		assertEquals("http://b.example/", loaded());
	}

	@Test
	public void backWalksHistoryThenFinishes() throws IOException {
		startWithList();
		// Two history entries give exactly one step back: the first Back goes back, and the second
		// finds no history left and finishes the activity.
		shadowOf(activity.wv).pushEntryToHistory("http://a.example/");
		shadowOf(activity.wv).pushEntryToHistory("http://a.example/next");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(activity.wv).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Records destroy() calls on the banner, so the rotation test can check that the old banner
	 * was released.
	 */
	@Implements(AdView.class)
	public static class ShadowAdView extends ShadowView {
		boolean destroyed;

		@Implementation
		protected void destroy() {
			destroyed = true;
		}
	}

	/**
	 * instrumentedPackages makes Robolectric instrument the ads classes, so ShadowAdView takes
	 * over AdView.destroy.
	 */
	@Test
	@Config(shadows = ShadowAdView.class, instrumentedPackages = "com.google.android.gms.ads")
	public void rotationMovesSameWebViewIntoNewLayout() throws IOException {
		startWithList();
		WebView wv = activity.wv;
		View banner = activity.adView;
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		// The same instance means the activity handled the change itself instead of being
		// recreated; the WebView keeps its page and moves into the new layout, while the banner is
		// replaced and the old one destroyed.
		assertSame(activity, controller.get());
		assertSame(wv, activity.wv);
		assertSame(activity.findViewById(R.id.webViewPlaceholder), wv.getParent());
		assertNotSame(banner, activity.adView);
		assertTrue(((ShadowAdView) Shadow.extract(banner)).destroyed);
		assertSame(activity.findViewById(R.id.Layout), activity.adView.getParent());
	}

	@Test
	public void recreationRestoresListAndChoiceWithoutFetch() throws IOException {
		startWithList();
		select(R.id.list);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity.wv).pushEntryToHistory("http://b.example/");
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Writing the Bundle to a Parcel and reading it back makes the saved list pass through
		// Proxys' Parcelable code, not just sit in an in-memory Bundle.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		controller = Robolectric.buildActivity(MainActivity.class).setup(Bundle.CREATOR.createFromParcel(parcel));
		activity = controller.get();
		// No queued task means the restored activity used the saved list and did not fetch again.
		assertFalse(executor.hasQueuedTasks());
		assertEquals(1, activity.position);
		assertEquals("B", activity.proxys.get(1).getName());
		assertEquals("http://b.example/", activity.proxys.get(1).getUrl());
		// Matches the history entry pushed before saving.
		assertEquals("http://b.example/", activity.wv.getUrl());
	}

	@Test
	public void parserSkipsLinesWithoutTwoFieldsAndKeepsOrder() throws IOException {
		// The line without a semicolon and the empty line are both dropped, and A and B keep their
		// file order.
		write("A;http://a.example/\nbroken\n\nB;http://b.example/\n");
		ArrayList<Proxys> proxys = ProxyParser.getProxys();
		assertEquals(2, proxys.size());
		assertEquals("A", proxys.get(0).getName());
		assertEquals("http://b.example/", proxys.get(1).getUrl());
	}

	@Test
	public void parserReadFailureGivesEmptyList() {
		// No file was written, so the read fails and the parser returns an empty list rather than
		// throwing.
		assertEquals(0, ProxyParser.getProxys().size());
	}
}
