/*
 * Robolectric tests for the house-ad flow of Ad and AdActivity. They check what each path reports
 * to the game under the Unity log tag and which activity it starts. A local HouseAdsServer serving
 * stubs/houseads is reached through the HTTP proxy settings, so the fixed files.houseads.example
 * addresses resolve on this machine. Ad keeps its images, links, package and init flag in static
 * fields, so every test first resets them so that state cannot leak between tests.
 */
package com.jalvalio.jalvalio_ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import houseads.HouseAdsServer;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
	/**
	 * This reply file is expected to name com.example.ad, with an ad image 400 pixels wide and a
	 * close image 100 pixels wide.
	 */
	static final String AD_LINK = "http://files.houseads.example/ad.txt";
	private static int sPort;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Zero means no server has been started yet; once it is set, later setUps reuse the same
		// server's port.
		if (sPort == 0) {
			sPort = HouseAdsServer.start(0, new File("stubs/houseads")).getAddress().getPort();
		}
		// Plain http requests then go to the local server, which answers by path alone, whatever
		// the host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sPort));
		Ad.adBitmap = null;
		Ad.closeBitmap = null;
		Ad.isInit = false;
		Ad.AdLink = null;
		Ad.packageName = null;
		// Clears the captured lines so that logs() sees only what this test produces.
		ShadowLog.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	/**
	 * Returns only the message text logged under tag, oldest first; LanvatiaLightTest uses it too.
	 */
	public static List<String> logs(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	private Intent startedAdScreen() {
		// Each call takes the next recorded intent, and it throws when nothing was started.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.jalvalio.jalvalio_ads2", started.getComponent().getPackageName());
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void initAndShowAnswersShowAdAndOpensTheAdScreen() {
		// InitAndShow loads and shows in one call, reporting ShowAd with the ad's package.
		Ad.InitAndShow(UnityPlayer.currentActivity, AD_LINK);
		assertEquals(List.of("DeeAdsManager ShowAd com.example.ad"), logs("Unity"));
		startedAdScreen();
	}

	@Test
	public void initLoadsBothImagesAndShowAdOpensTheAdScreen() {
		// Init completes before it returns: both images are loaded, yet nothing is shown or
		// reported until showAd.
		Ad.Init(activity, AD_LINK);
		assertTrue(Ad.isInit);
		assertEquals(400, Ad.adBitmap.getWidth());
		assertEquals(100, Ad.closeBitmap.getWidth());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(logs("Unity").isEmpty());

		Ad.showAd();
		assertEquals(List.of("DeeAdsManager ShowAd com.example.ad"), logs("Unity"));
		startedAdScreen();
	}

	@Test
	public void showAdWithNothingLoadedAnswersShowDefaultAd() {
		// With nothing loaded, showAd reports ShowDefaultAd with UnKnown as the package and starts
		// no screen.
		Ad.showAd();
		assertEquals(List.of("DeeAdsManager ShowDefaultAd UnKnown"), logs("Unity"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noAdsAndUnreadableLinksLeaveTheAdNotReady() throws Exception {
		// The no_ads link, a missing reply file and a string that is no URL all leave Ad
		// uninitialized and report nothing; no_ads also leaves AdLink unset.
		Ad.Init(activity, "no_ads");
		assertNull(Ad.AdLink);
		Ad.Init(activity, "http://files.houseads.example/missing.txt");
		Ad.InitAndShow(activity, "not a link");
		assertFalse(Ad.isInit);
		assertTrue(logs("Unity").isEmpty());

		// A readable reply holding only an image address and a click link is too short, and that
		// is the only case here reported as AdFailToLoad.
		File shortReply = File.createTempFile("reply", ".txt");
		Files.write(shortReply.toPath(), "http://files.houseads.example/ad.png*market://details?id=com.example.ad".getBytes());
		// A file: URL is read directly, without passing through the proxy.
		Ad.Init(activity, shortReply.toURI().toString());
		assertFalse(Ad.isInit);
		assertEquals(List.of("DeeAdsManager AdFailToLoad UnKnown"), logs("Unity"));
	}

	@Test
	public void installedPackageAnswersAdAlreadyInstalledAndFetchesNoImage() {
		// A first Init succeeds, so the later report comes from the installed check and not from
		// an empty state.
		Ad.Init(activity, AD_LINK);
		assertTrue(Ad.isInit);
		// Registers a launcher activity for com.example.ad, so the package manager lists it as
		// installed.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo installed = new ResolveInfo();
		installed.activityInfo = new ActivityInfo();
		installed.activityInfo.packageName = "com.example.ad";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, installed);

		Ad.Init(activity, AD_LINK);
		assertEquals(List.of("DeeAdsManager AdAlreadyInstalled com.example.ad"), logs("Unity"));
		// After AdAlreadyInstalled, no image is fetched and the init flag ends false.
		assertNull(Ad.adBitmap);
		assertFalse(Ad.isInit);
	}

	/**
	 * Shows the ad, then drops the ShowAd line so the tests see only what the screen reports, and
	 * builds the started AdActivity.
	 */
	private AdActivity openAdScreen() {
		Ad.InitAndShow(activity, AD_LINK);
		ShadowLog.clear();
		return Robolectric.buildActivity(AdActivity.class, startedAdScreen()).setup().get();
	}

	@Test
	public void tapOnTheAdOpensTheClickLink() {
		AdActivity screen = openAdScreen();
		// A click on the view with id 111 opens the market link and logs the click.
		screen.findViewById(111).performClick();
		Intent click = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals("market://details?id=com.example.ad", click.getDataString());
		assertEquals(List.of("DeeAdsManager Log Click On Ad com.example.ad"), logs("Unity"));
	}

	/**
	 * Each way of closing must finish the screen and log exactly one line naming its cause.
	 */
	private void assertClosed(AdActivity screen, String answer) {
		assertTrue(screen.isFinishing());
		assertEquals(List.of("DeeAdsManager Log " + answer), logs("Unity"));
	}

	@Test
	public void closeButtonTapBesideAndBackEachCloseTheAdScreen() {
		// The view with id 257 closes with exit, a tap on the content root's first child closes
		// with background, and Back closes with back.
		AdActivity screen = openAdScreen();
		screen.findViewById(257).performClick();
		assertClosed(screen, "Close ad from exit");
		screen = openAdScreen();
		((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertClosed(screen, "Close ad from background");
		screen = openAdScreen();
		screen.onBackPressed();
		assertClosed(screen, "Close ad from back");
	}

	@Test
	public void adScreenWithoutImagesAnswersAdFailToLoadAndCloses() {
		// Built without Init, the screen has no images, so it reports AdFailToLoad and finishes
		// during setup.
		AdActivity screen = Robolectric.buildActivity(AdActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals(List.of("DeeAdsManager AdFailToLoad UnKnown"), logs("Unity"));
	}
}
