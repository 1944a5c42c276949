package com.lanvatia.plugin.unity.light;

import static com.jalvalio.jalvalio_ads2.AdTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ironsource.mobilcore.CallbackResponse;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LanvatiaLightTest {
	private Activity activity;
	private LanvatiaLight light;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		ShadowLog.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Mode 0 is Context.MODE_PRIVATE; the fallback-files flag in these preferences tells
		// whether the preloader still needs unpacking.
		prefs = activity.getSharedPreferences("com.lanvatia.plugin.unity", 0);
		light = new LanvatiaLight();
		// Without a game object, onConfirmation sends nothing, as the test below shows.
		light.setGameObjectForCallback("Game");
	}

	/** Makes the calls from a thread standing for Unity's while this one idles the main looper, until the expected line is logged. */
	public static List<String> asUnity(Runnable calls, String tag, String expected) throws InterruptedException {
		Thread unity = new Thread(calls);
		unity.start();
		// Loops until the thread has ended and the line has been logged, giving up after 1000
		// rounds of 10 ms, about ten seconds; the assert then fails with the logged lines as its
		// message.
		for (int i = 0; i < 1000 && (unity.isAlive() || !logs(tag).contains(expected)); i++) {
			// Runs whatever the Unity thread's calls have queued on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(logs(tag).toString(), logs(tag).contains(expected));
		// Returns every line for the tag, so that callers can check their order.
		return logs(tag);
	}

	@Test
	public void firstInitUnpacksThePreloaderAndStartsMobileCoreInDebug() throws Exception {
		// The flag's default of true means nothing has been unpacked; init with 0 unpacks
		// preloader/index.html, starts MobileCore in DEBUG and stores false.
		asUnity(new Runnable() {
			@Override
			public void run() {
				light.init("hash", 0);
			}
		}, "MobileCore", "init hash DEBUG");
		assertTrue(new File(activity.getFilesDir(), "preloader/index.html").isFile());
		assertFalse(prefs.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES", true));
	}

	@Test
	public void laterInitCopiesNothingAndStartsMobileCoreInProduction() throws Exception {
		// Marks the files as already unpacked, so init with 1 starts in PRODUCTION and leaves no
		// preloader.zip in the files folder.
		prefs.edit().putBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES", false).commit();
		asUnity(new Runnable() {
			@Override
			public void run() {
				light.init("hash", 1);
			}
		}, "MobileCore", "init hash PRODUCTION");
		assertFalse(new File(activity.getFilesDir(), "preloader.zip").exists());
	}

	@Test
	public void waitingCallsReachMobileCoreAfterInit() throws Exception {
		// Calls made right after init reach MobileCore in call order, after the init line. Each
		// offer wall show answers OFFERWALL_NO_CONNECTION, which is passed on to Game.
		List<String> calls = asUnity(new Runnable() {
			@Override
			public void run() {
				light.init("hash", 1);
				light.openUrl("http://offers.example/", true);
				light.showOfferwall();
				light.showOfferwall(true);
				light.runOneOffer();
			}
		}, "MobileCore", "runOneOffer");
		assertEquals(List.of("init hash PRODUCTION", "openUrl http://offers.example/ true", "showOfferWall",
				"showOfferWall true", "runOneOffer"), calls);
		assertEquals(List.of("Game OnConfirmation OFFERWALL_NO_CONNECTION", "Game OnConfirmation OFFERWALL_NO_CONNECTION"),
				logs("Unity"));
	}

	@Test
	public void onConfirmationSendsEachTypeOnlyToASetGameObject() {
		// Each TYPE goes once to the plug-in aimed at Game and once to a plug-in with no game
		// object; only the first logs, one line per type in enum order.
		for (CallbackResponse.TYPE type : CallbackResponse.TYPE.values()) {
			light.onConfirmation(type);
			new LanvatiaLight().onConfirmation(type);
		}
		assertEquals(List.of("Game OnConfirmation OFFERWALL_BACK", "Game OnConfirmation OFFERWALL_QUIT",
				"Game OnConfirmation OFFERWALL_NO_CONNECTION"), logs("Unity"));
	}

	@Test
	public void isOfferwallReadyHandsMobileCoresAnswerToUnity() throws Exception {
		final boolean[] ready = new boolean[1];
		asUnity(new Runnable() {
			@Override
			public void run() {
				light.init("hash", 1);
				ready[0] = light.isOfferwallReady();
			}
		}, "MobileCore", "isOfferwallReady true");
		assertTrue(ready[0]);
	}

	@Test
	public void offerwallReadyListenerTellsTheGameObject() throws Exception {
		asUnity(new Runnable() {
			@Override
			public void run() {
				light.init("hash", 1);
				light.addOnOfferwallReadyListener();
			}
		}, "Unity", "Game OnOfferWallReady ");
	}

	@Test
	public void zipIsUnpackedWithItsSubFoldersAndAnUnreadableOneFails() throws Exception {
		// The zip holds one top-level entry and one in a subfolder. zipFileToInternalMemory
		// unpacks it under the given path, into a folder named for the zip without .zip, creating
		// sub as well, and returns false for a zip that does not exist.
		File dir = Files.createTempDirectory("zip").toFile();
		File zip = new File(dir, "pack.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("a.txt"));
		out.write('a');
		out.putNextEntry(new ZipEntry("sub/b.txt"));
		out.write('b');
		out.close();

		assertTrue(LanvatiaLight.zipFileToInternalMemory(dir.getPath(), zip));
		assertEquals("a", Files.readString(new File(dir, "pack/a.txt").toPath()));
		assertEquals("b", Files.readString(new File(dir, "pack/sub/b.txt").toPath()));
		assertFalse(LanvatiaLight.zipFileToInternalMemory(dir.getPath(), new File(dir, "missing.zip")));
	}
}
