/*
 * Drives both plug-ins end to end, as the game would. A local house-ads server answers the ad's
 * fixed addresses through the HTTP proxy settings. The house ad is then loaded and shown, and its
 * screen is built from the intent that was recorded. Last, the offer wall plug-in is driven from a
 * second thread until MobileCore logs runOneOffer.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jalvalio.jalvalio_ads2.Ad;
import com.jalvalio.jalvalio_ads2.AdActivity;
import com.lanvatia.plugin.unity.light.LanvatiaLight;
import com.lanvatia.plugin.unity.light.LanvatiaLightTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import houseads.HouseAdsServer;

/** Plays the Unity game's part for both plug-ins and prints the log: mvn test -Dtest=GameExample */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		// Port 0 lets the system choose a free port, which is read back from the server's bound
		// address.
		int port = HouseAdsServer.start(0, new File("stubs/houseads")).getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// This activity is handed to Ad below and is later asked for the intent it started.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		Ad.InitAndShow(UnityPlayer.currentActivity, "http://files.houseads.example/ad.txt");
		// Robolectric only records started intents, so the ad screen is built from that intent
		// here to run its setup.
		Robolectric.buildActivity(AdActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup();

		final LanvatiaLight light = new LanvatiaLight();
		// Waiting for runOneOffer, the last call, keeps the test alive until every call has
		// reached MobileCore.
		LanvatiaLightTest.asUnity(new Runnable() {
			@Override
			public void run() {
				light.setGameObjectForCallback("OfferWallManager");
				light.init("dev-hash", 0);
				light.addOnOfferwallReadyListener();
				System.out.println("isOfferwallReady: " + light.isOfferwallReady());
				light.showOfferwall();
				light.runOneOffer();
			}
		}, "MobileCore", "runOneOffer");
	}
}
