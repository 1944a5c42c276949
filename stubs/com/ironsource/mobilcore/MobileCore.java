// Stand-in for the MobileCore ad SDK: only what LanvatiaLight calls. Each call is logged with its
// arguments under the log tag "MobileCore"; the wall is ready once init has run. There is no ad
// network here, so showing the wall answers OFFERWALL_NO_CONNECTION.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

public class MobileCore {
	public enum LOG_TYPE { DEBUG, PRODUCTION }

	private static boolean sReady;

	public static void init(Activity activity, String devHash, LOG_TYPE logType) {
		log("init " + devHash + " " + logType);
		sReady = true;
	}

	public static void openUrl(Activity activity, String url, boolean internal) {
		log("openUrl " + url + " " + internal);
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback) {
		log("showOfferWall");
		callback.onConfirmation(CallbackResponse.TYPE.OFFERWALL_NO_CONNECTION);
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback, boolean forceShow) {
		log("showOfferWall " + forceShow);
		callback.onConfirmation(CallbackResponse.TYPE.OFFERWALL_NO_CONNECTION);
	}

	public static void runOneOffer(Activity activity) {
		log("runOneOffer");
	}

	public static boolean isOfferwallReady() {
		log("isOfferwallReady " + sReady);
		return sReady;
	}

	public static void addOfferWallReadyListener(IOnOfferwallReadyListener listener, boolean value) {
		log("addOfferWallReadyListener " + value);
		if (sReady) {
			listener.onOfferWallReady();
		}
	}

	private static void log(String message) {
		Log.i("MobileCore", message);
	}
}
