/*
 * Loads one house ad and can show it. It fetches a '*'-separated descriptor from a URL, skips the
 * ad if the advertised package already has a launcher activity installed, and downloads the ad
 * image and a close image into static fields that AdActivity reads. Each download runs as an
 * AsyncTask, but get() blocks the caller, so parseData returns only after every download has
 * finished. isInit becomes true only when both bitmaps arrive, and showAd depends on that flag and
 * on the context stored by Init or InitAndShow. Every outcome is reported to Unity through
 * SendUnityMessage.
 */
package com.jalvalio.jalvalio_ads2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class Ad {
	/**
	 * Both bitmaps are shared with AdActivity and are reset to null each time a descriptor is
	 * fetched.
	 */
	public static Bitmap adBitmap = null;
	public static Bitmap closeBitmap = null;
	public static String adClickLink;
	public static String AdLink;
	public static String packageName;
	public static Boolean isInit = false;
	private static Context context;

	public static void Init(Context activity, String AdLink) {
		// Any casing of "no_ads" skips loading, and context and AdLink keep their earlier values;
		// AdLink must not be null.
		if(!AdLink.equalsIgnoreCase("no_ads")){
			context = activity;
			Ad.AdLink = AdLink;

			parseData(Ad.AdLink,false);
		}
	}
	public static void InitAndShow(Context activity, String AdLink) {
		if(!AdLink.equalsIgnoreCase("no_ads")){
			context = activity;
			Ad.AdLink = AdLink;
			parseData(Ad.AdLink,true);
		}
	}

	public static void parseData(String location,Boolean show){
		String response = null;
		AsyncTask<String,Integer,String> task = new DownloadFileTask(); 
		try {
			// get() blocks until the download finishes, and any failure leaves response null.
			response = task.execute(location).get();
		} catch (InterruptedException | ExecutionException e) {
			isInit = false;
			// packageName may still hold the previous ad's value or be null, and SendUnityMessage
			// turns null into "UnKnown".
			SendUnityMessage("AdFailToLoad", packageName);
		}catch (Exception e) {
			isInit = false;
			SendUnityMessage("AdFailToLoad", packageName);
		}


		if (response != null) {
			adBitmap = null;
			closeBitmap = null;
			isInit = false;
			try {

				// Response fields are separated by '*': image url, click url, package name
				String[] pairs = response.split("\\*");

				packageName = pairs[2];
				// When the package is installed no bitmap is loaded, so isInit stays false and a
				// show request falls through to ShowDefaultAd.
				if(!isAlreadyInstalled(packageName)){
					adClickLink = pairs[1]; 

					AsyncTask<String, Integer, Bitmap> imageTask =  new DownloadImageTask();
					adBitmap = imageTask.execute(pairs[0]).get();
					
					AsyncTask<String, Integer, Bitmap> closeImageTask =  new DownloadImageTask();
					closeBitmap = closeImageTask.execute("http://files.houseads.example/HOUSE_ADS/IMAGES/close.png").get();
				}else{
					Debug.i("$$$$$$$$$$$$$$ packageinfo", "packageAlready Installed");
					SendUnityMessage("AdAlreadyInstalled", packageName);
				}
			} catch (InterruptedException | ExecutionException | ArrayIndexOutOfBoundsException e) {
				isInit = false;
				SendUnityMessage("AdFailToLoad", packageName);
			}
			// A download that returns null without throwing leaves isInit false and sends no
			// failure message.
			if(adBitmap!= null && closeBitmap!= null){
				isInit = true;
			}

			// Showing is attempted even after a failure, so the caller always gets either ShowAd
			// or ShowDefaultAd.
			if(show)
				showAd();

		} else {
			Debug.i("***********House Ads", "Ad is not init");
			isInit = false;
		}
	}
	public static void showAd(){
		if(isInit){
			SendUnityMessage("ShowAd", packageName);
			Intent i = new Intent(context, AdActivity.class);
			context.startActivity(i); 
		}
		else {
			isInit = false;
			SendUnityMessage("ShowDefaultAd", packageName);
		}

	}
	public static void SendUnityMessage( String methodID, String message){
		if(message == null)
			message = "UnKnown";
		// Every message goes to the same Unity GameObject, with methodID naming the method that is
		// called there.
		UnityPlayer.UnitySendMessage("DeeAdsManager", methodID , message);
		Debug.i("***********House Ads", "Unity message "+methodID+" "+message);
	}

	/**
	 * Only packages with a MAIN/LAUNCHER activity are found, and context must already be set by
	 * Init.
	 */
	private static boolean isAlreadyInstalled(String packageName) {
		boolean result = false;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList = context.getApplicationContext()
				.getPackageManager().queryIntentActivities(mainIntent, 0);
		for (int i = 0; i < pkgAppsList.size(); i++) {
			ResolveInfo resolveInfo = pkgAppsList.get(i);
			if (resolveInfo.activityInfo.packageName.equals(packageName)){
				result = true;
				break;
			}
		}
		return result;
	}

}
