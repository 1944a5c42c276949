/*
 * Bridges Unity to the MobileCore SDK. init stores its settings on the UI thread. On the first
 * run, or any run after a failed one, it copies preloader.zip from assets into internal storage
 * and unzips it in a background task before finishInit; otherwise it calls finishInit at once.
 * Every SDK call except isOfferwallReady blocks its caller on this object's monitor until
 * mIsInited is set, then posts the SDK work to the UI thread. isOfferwallReady instead runs on the
 * UI thread and waits for the result through BlockingOnUIRunnable. SDK callbacks are forwarded to
 * the Unity object named by setGameObjectForCallback.
 */
package com.lanvatia.plugin.unity.light;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.IOnOfferwallReadyListener;
import com.ironsource.mobilcore.MobileCore;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LanvatiaLight implements CallbackResponse, IOnOfferwallReadyListener{

	/**
	 * The flag under this key stays true until one extraction succeeds.
	 */
	private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
	private static final String SHARED_PREFS_KEY_FALLBACK_FILES = "com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES";

	private String mDevHash;
	private int mLogType;

	private Activity mActivity;
	private String mGameObjectName;

	/**
	 * It is read and written only while holding this object's monitor, and finishInit sets it.
	 */
	private boolean mIsInited = false;

	private static final String LOG_TAG = "LanvatiaLight";
	private static final boolean DEBUG = false;

	private static final int LOG_TYPE_DEBUG = 0;

	/**
	 * The UI-thread runnable in isOfferwallReady writes this value, and the waiting caller reads
	 * it after the runnable has finished.
	 */
	public boolean isOfferwallReady;

	public void init(final String devHash, final int logType) {
		// Unity's current activity must exist here, and every later call uses this activity.
		mActivity = UnityPlayer.currentActivity;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LanvatiaLight.this.mDevHash = devHash;
				LanvatiaLight.this.mLogType = logType;

				// The default of true means a missing key counts as needing a copy.
				boolean needToCopyFallbackFiles = mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(SHARED_PREFS_KEY_FALLBACK_FILES, true);

				if (needToCopyFallbackFiles) {
					CopyFileTask copyFileTask = new CopyFileTask();
					copyFileTask.execute();
				}
				else {
					finishInit();
				}
			}
		});
	}

	private void finishInit() {
		// The flag is set and notifyAll is called while holding the monitor the waiters use, so no
		// waiter can miss the change.
		synchronized (this) {
			// A logType of 0 selects debug logging, and any other value selects production.
			if(mLogType == LOG_TYPE_DEBUG)
				MobileCore.init(mActivity, mDevHash, MobileCore.LOG_TYPE.DEBUG);
			else
				MobileCore.init(mActivity, mDevHash, MobileCore.LOG_TYPE.PRODUCTION);
			mIsInited = true;
			// Wake up callers blocked until initialization is done
			notifyAll();
		}
	}

	public void openUrl(final String url, final boolean internal){

		synchronized (this) {
			// The loop checks the flag again after every wakeup, and an interrupt drops the call.
			// These methods must not run on the UI thread before init completes, because
			// finishInit is reached from onPostExecute on that thread.
			while (!mIsInited) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

		// The method returns as soon as the call is posted and does not wait for MobileCore.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MobileCore.openUrl(mActivity, url, internal);
			}
		});
	}
	public void showOfferwall(){

		synchronized (this) {
			while (!mIsInited) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MobileCore.showOfferWall(mActivity, LanvatiaLight.this);
			}
		});
	}

	public void showOfferwall(final boolean forceShow){

		synchronized (this) {
			while (!mIsInited) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// forceShow is passed unchanged to the SDK.
				MobileCore.showOfferWall(mActivity, LanvatiaLight.this, forceShow);
			}
		});
	}

	public void runOneOffer(){
		synchronized (this) {
			while (!mIsInited) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MobileCore.runOneOffer(mActivity);
			}
		});
	}

	/**
	 * Unlike the other calls, this one does not wait for initialization.
	 */
	public boolean isOfferwallReady(){

		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isOfferwallReady = MobileCore.isOfferwallReady();
			}
		});

		// This blocks until the UI thread has run the listener, so the field holds the new value.
		actionRunnable.startOnUiAndWait();

		return isOfferwallReady;
	}

	public void addOnOfferwallReadyListener(){
		synchronized (this) {
			while (!mIsInited) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MobileCore.addOfferWallReadyListener(LanvatiaLight.this, true);
			}
		});
	}

	@Override
	public void onOfferWallReady() {
		// Callbacks are dropped until a GameObject name has been set.
		if (mGameObjectName != null) {
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnOfferWallReady", "");
		}
	}

	public void setGameObjectForCallback(String gameObjectName) {
		mGameObjectName = gameObjectName;
	}

	@Override
	public void onConfirmation(TYPE responseType) {

		if (mGameObjectName != null) {
			// Any other response type sends nothing.
			switch (responseType) {
			case OFFERWALL_BACK:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_BACK");
				break;
			case OFFERWALL_QUIT:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_QUIT");
				break;
			case OFFERWALL_NO_CONNECTION:
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NO_CONNECTION");
				break;
			}
		}
	}

	/**
	 * Copies the asset to filesDir/<name> in 1 KB chunks and then extracts it. It returns true
	 * only if the extraction succeeds, and any exception gives false.
	 */
	private boolean loadAndStorePreloaderZip(String preloaderZipFileName) {
		boolean isSuccessful = false;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			is = mActivity.getAssets().open(preloaderZipFileName);
			File f = new File(mActivity.getFilesDir().getPath() + "/", preloaderZipFileName);
			fos = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int length;

			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}

			fos.flush();
			fos.close();
			is.close();

			isSuccessful = zipFileToInternalMemory(mActivity.getFilesDir().getPath() + "/", f);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isSuccessful;
	}

	/**
	 * The copy and extraction run on a background thread, and onPostExecute runs on the UI thread.
	 */
	class CopyFileTask extends AsyncTask<Void, Void, Void> {

		boolean isSuccessful = false;

		@Override
		protected Void doInBackground(Void... params) {

			boolean isOpenFOS = false;
			boolean isOpenFIS1 = false;
			boolean isOpenFIS2 = false;
			boolean isOpenFR = false;
			boolean isOpenFW = false;

			FileOutputStream fos = null;
			BufferedReader fis = null;
			BufferedWriter fw = null;

			try {
				isSuccessful = loadAndStorePreloaderZip("preloader.zip");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (isOpenFW)
						fw.close();

					if (isOpenFOS)
						fos.close();

					if (isOpenFIS2)
						fis.close();

					if (isOpenFIS1)
						fis.close();

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The flag is cleared only on success, so a failed copy is retried on the next init;
			// finishInit runs either way, so callers are never left waiting.
			if (isSuccessful) {
				mActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
						.edit()
						.putBoolean(SHARED_PREFS_KEY_FALLBACK_FILES, false)
						.commit();
			}

			finishInit();
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Returns false on any IOException and true otherwise.
	 */
	public static boolean zipFileToInternalMemory(String fileDir, File file) {
		ZipInputStream zis = null;
		FileOutputStream fout = null;

		try {
			File destinationDir = null;
			boolean eof = false;
			InputStream inputStream = new FileInputStream(file);

			zis = new ZipInputStream(new BufferedInputStream(inputStream));
			ZipEntry ze;

			// Extract into a directory named after the zip file without its extension
			String dirName = file.getName().substring(0, file.getName().length() - 4);
			String subFileDir = fileDir + "/" + dirName;
			destinationDir = new File(fileDir + "/" + dirName);

			if (!destinationDir.exists()) {
				destinationDir.mkdirs();
			}

			// The loop ends when getNextEntry returns null.
			while (!eof) {

				ze = zis.getNextEntry();
				if (ze == null) {
					eof = true;
					break;
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;

				// Directory entries are skipped, and their folders are created as the parents of
				// the files inside them.
				if (ze.isDirectory()) {
					continue;
				}

				File currFile = new File(fileDir + "/" + dirName + "/" + ze.getName());

				if (!currFile.getParentFile().exists())
					currFile.getParentFile().mkdirs();

				String fileName = ze.getName();
				// This is the same path as currFile above, built from the parent directory and the
				// entry name.
				currFile = new File(subFileDir, fileName);
				currFile.getParentFile().mkdirs();

				fout = new FileOutputStream(currFile);

				// baos is reset after each chunk, so each write is exactly the bytes read, at most
				// 1024.
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);

					baos.reset();
				}

				fout.close();
				baos.close();
				zis.closeEntry();
			}

			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fout != null)
					fout.close();
				if (zis != null)
					zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Posts a runnable to the UI thread and blocks the caller until that runnable has run.
	 */
	public class BlockingOnUIRunnable {
		private Activity activity;
		private Runnable uiRunnable;
		private BlockingOnUIRunnableListener listener;

		public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
			this.activity = activity;
			this.listener = listener;
			this.uiRunnable = new Runnable() {
				public void run() {
					if (BlockingOnUIRunnable.this.listener != null) {
						BlockingOnUIRunnable.this.listener.onRunOnUIThread();
					}
					// Here this is the anonymous Runnable, the same object as uiRunnable that
					// startOnUiAndWait waits on.
					synchronized (this) {
						this.notify();
					}
				}
			};
		}

		public void startOnUiAndWait() {
			// Holding the lock before posting means notify cannot fire before wait begins, because
			// the runnable needs this lock, which wait() is the only thing to release.
			synchronized (uiRunnable) {
				activity.runOnUiThread(uiRunnable);
				try {
					uiRunnable.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * The callback that BlockingOnUIRunnable runs on the UI thread.
	 */
	public interface BlockingOnUIRunnableListener {
		void onRunOnUIThread();
	}

}
