/*
 * Displays the loaded ad as a transparent full-screen activity. The ad bitmap fills a centred area
 * that is the display size minus 100 px in each direction, and a 100x100 close button sits in its
 * top-right corner, with everything sliding down from above over one second. Tapping the ad opens
 * Ad.adClickLink; tapping outside it, tapping the close button or pressing back finishes the
 * activity, and each of these logs a message to Unity. All data comes from Ad's static fields, so
 * Ad.parseData must have finished before this activity starts.
 */
package com.jalvalio.jalvalio_ads2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

public class AdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both bitmaps are needed; without them the failure is reported and the activity is asked
		// to close.
		if(Ad.adBitmap == null || Ad.closeBitmap == null){
			Ad.SendUnityMessage("AdFailToLoad", Ad.packageName);
			this.finish();
		}
		View view = createAdView();
		this.setContentView(view);
	}

	@SuppressLint("NewApi") private View createAdView(){
		// The y offset goes from -1500 px to 0, so the layout starts 1500 px above its place, and
		// setFillAfter keeps it at its final position.
		TranslateAnimation slideIn = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -1500, Animation.ABSOLUTE, 0 );
		slideIn.setStartOffset(0);
		slideIn.setDuration(1000);
		slideIn.setFillAfter(true);

		RelativeLayout mainLayout=new RelativeLayout(this);
		RelativeLayout.LayoutParams paramsMainLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.setLayoutParams(paramsMainLayout);
		// Only taps that miss adLayout and the close button reach this listener, because those
		// views handle their own clicks.
		mainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Ad.SendUnityMessage("Log", "Close ad from background");
				AdActivity.this.finish();
			}
		});




		RelativeLayout adLayout=new RelativeLayout(this);
		// The id lets the close button's ALIGN_RIGHT and ALIGN_TOP rules refer to this layout.
		adLayout.setId(111);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// On a 1080x1920 display this gives a 980x1820 ad area.
		int w = display.getWidth()-100;
		int h = display.getHeight()-100;

		RelativeLayout.LayoutParams paramsAdLayout = new RelativeLayout.LayoutParams(w,h);
		paramsAdLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		paramsAdLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);


		// The ad image is a background, so it stretches to the w by h area and keeps none of its
		// own aspect ratio.
		BitmapDrawable draw = new BitmapDrawable(Ad.adBitmap);
		adLayout.setBackgroundDrawable(draw);
		adLayout.setLayoutParams(paramsAdLayout);
		adLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Ad.SendUnityMessage("Log", "Click On Ad "+Ad.packageName);
				// The click URL comes from the second field of the descriptor.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(Ad.adClickLink));
				startActivity(i); 
			}
		});



		Button closeButton=new Button(this);
		closeButton.setId(257);
		BitmapDrawable drawClose = new BitmapDrawable(Ad.closeBitmap);
		closeButton.setBackgroundDrawable(drawClose);

		// The size is 100x100 px; together with the two align rules, the button's right and top
		// edges line up with adLayout's, so it sits inside the ad's top-right corner.
		RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(100,100);
		bparams.addRule(RelativeLayout.ALIGN_RIGHT,adLayout.getId());
		bparams.addRule(RelativeLayout.ALIGN_TOP,adLayout.getId());
		closeButton.setLayoutParams(bparams); 

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Ad.SendUnityMessage("Log", "Close ad from exit");
				AdActivity.this.finish();
			}
		});


		mainLayout.addView(adLayout);
		// The button is added after adLayout, so it draws on top of the ad.
		mainLayout.addView(closeButton);

		mainLayout.startAnimation(slideIn);
		View decorView =getWindow().getDecorView();
		// Low-profile mode dims the system bars and is requested only on API 11 or later.
		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB){
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		return mainLayout;  
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The close is logged after the default back handling has run.
		Ad.SendUnityMessage("Log", "Close ad from back");
		this.finish();
	}

}
