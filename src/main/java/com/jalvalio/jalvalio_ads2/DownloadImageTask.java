/*
 * Downloads and decodes an image from the first given URL on a background thread, returning null
 * when the connection or read fails.
 */
package com.jalvalio.jalvalio_ads2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			// BitmapFactory also gives null when the bytes are not a decodable image, so a caller
			// gets null in both cases.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
