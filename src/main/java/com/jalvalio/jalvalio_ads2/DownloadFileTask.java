/*
 * Reads the text at a URL on a background thread and returns it, or null when opening or reading
 * fails.
 */
package com.jalvalio.jalvalio_ads2;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {
	@Override
	protected String doInBackground(String... urls) {
		try {
			// Only the first URL is read; any others passed in are ignored.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream()));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so the lines are joined with nothing between
				// them.
				text.append(line);
			}
			reader.close();
			return text.toString();
		} catch (IOException e) {
			return null;
		}
	}
}
