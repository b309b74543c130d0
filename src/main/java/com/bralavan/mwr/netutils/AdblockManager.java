/*
 * Keeps one process-wide set of ad-block rules, loaded from the database or on first run from a
 * bundled resource, and refreshed in the background from a remote list. Instance builds the
 * manager and starts an AdblockFilterUpdater thread. When a download succeeds, the updater's
 * Handler re-reads the rules and pushes them into the AdblockFilters object returned by
 * getAdblockFilter. Rule type 0 holds the bundled rules and type 1 the downloaded ones.
 * AdblockFilters also forwards link strings through its own Handler to WebBookManager.
 */
package com.bralavan.mwr.netutils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bralavan.mwr.databaseutils.DbAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class AdblockManager {
	static final int MSG_GETLINKS = 0;
	protected AdblockManager(Context ctx) {
		mContext = ctx;
	}

	private static volatile AdblockManager ourInstance = null;

	private static Object initLock = new Object();
	
	/**
	 * Double-checked locking: ourInstance is assigned only after initAdblockFilters returns, so no
	 * thread sees a manager without rules. The context passed on later calls is ignored.
	 */
	public static AdblockManager Instance(Context ctx) {
		if (ourInstance == null) {
			synchronized (initLock) {
				if (ourInstance == null) {
					AdblockManager manager = new AdblockManager(ctx);
					manager.initAdblockFilters();
					ourInstance = manager;
				}
			}
		}
		return ourInstance;
	}

	private final Context mContext;

	
	private String mRules;
	private AdblockFilters mAdblockFilters = null;
	public static class AdblockFilters {
		private String mFilters;
		private boolean mEnabled;
		/**
		 * Bound to the thread that constructs AdblockFilters, so getLinks may be called from any
		 * thread while DownloadWebPages runs on that thread's looper. Null or empty link strings
		 * are dropped.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_GETLINKS:
					String links = (String) msg.obj;
					if (links != null && links.length() > 0) {
						WebBookManager.GetInstance().DownloadWebPages(links);
					}
					break;
				}
			}
		};
		public AdblockFilters(String filters) {
			mFilters = filters;
			mEnabled = mFilters != null && mFilters.length() > 0;
		}

		public synchronized String getAdblockFilters() {
			return mFilters;
		}

		/**
		 * Enabled is recomputed from the stored text, so an empty rule string also turns filtering
		 * off.
		 */
		public synchronized void setAdblockFilters(String filters) {
			if (!mFilters.equalsIgnoreCase(filters))
				mFilters = filters;
			mEnabled = mFilters.length() > 0;
		}

		public synchronized boolean getEnabled() {
			return mEnabled;
		}

		public synchronized void setEnabled(boolean flag) {
			mEnabled = flag;
		}

		public synchronized void getLinks(String links) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_GETLINKS,links));

		}
	}

	/**
	 * If the database has no rules, the bundled resource text is stored as type 0 so later starts
	 * read it from the database. The updater is created here, so its Handler binds to the calling
	 * thread's looper.
	 */
	private void initAdblockFilters() {

		mRules = DbAdapter.Instance(mContext).getRules();
		if (mRules.length() == 0) {
			mRules = ApplicationUtils.getAdBlockFilters(mContext);
			DbAdapter.Instance(mContext).addAdBlockRules(mRules,0);
		}
		
		Thread thread = new Thread(
				new AdblockFilterUpdater(mContext, -5));
		thread.start();
	}

	/**
	 * Built lazily from whatever mRules holds at the first call. Later downloads reach it through
	 * adblockFiltersUpdated.
	 */
	public AdblockFilters getAdblockFilter() {
		if (mAdblockFilters != null)
			return mAdblockFilters;
		mAdblockFilters = new AdblockFilters(mRules);
		return mAdblockFilters;
	}
	private void adblockFiltersUpdated()
	{
		if(mAdblockFilters!= null)
		{
			mAdblockFilters.setAdblockFilters(mRules);
		}
		
	}
	
	public class  AdblockFilterUpdater implements Runnable {
		private int mDays;
		private Context mContext;
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Runs on the Handler's thread after the worker has stored the new list, so the
				// rules are read back from the database rather than carried in the message.
				case MSG_ADBLOCKUPDATED:

					mRules = DbAdapter.Instance(mContext).getRules();
					adblockFiltersUpdated();		
					
					break;
				}

			}
		};
		public AdblockFilterUpdater(Context context, int day) {
			mContext = context;
			mDays = day;
		}

		static final int MSG_ADBLOCKUPDATED = 0;
		@Override
		public void run() {
			DbAdapter dbAdapter = DbAdapter.Instance(mContext);
			// rule type 1 holds the downloaded list
			Date lastupdateDate = dbAdapter
					.getRulesLastUpdateDate(1);
			Date curDate = ApplicationUtils.getDateAtMidnight(mDays);
			String url = "https://adblock-chinalist.googlecode.com/svn/trunk/adblock.txt";
			boolean hasChinaList = dbAdapter
					.hasRulesofType(1);
			if (!hasChinaList || lastupdateDate.before(curDate)) {
				if (url != null && url.length() > 1)
					updateFiltersFromUrl(url);
			}
		}

		private void updateFiltersFromUrl(String u) {
			InputStream is = null;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			URLConnection conn = null;
			int response = -1;
			int retryCounter = 0;
			try {
				// retry only HTTP connections without a valid response code
				while (retryCounter < 3 && response == -1) {
					URL url = new URL(u);
					conn = url.openConnection();
					if (conn instanceof HttpURLConnection) {

						HttpURLConnection httpConnection = (HttpURLConnection) conn;
						conn.connect();
						response = httpConnection.getResponseCode();
						retryCounter++;
					} else
						break;
				}

				is = conn.getInputStream();

				int size = conn.getContentLength();
				bis = new BufferedInputStream(is);
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				bos = new BufferedOutputStream(dataStream, 1024);
				byte[] buffer;
				boolean downLoading = true;
				int downloaded = 0;
				int stepRead = 0;
				int read = 0;
				while (downLoading) {

					// When the length is known, the last buffer is cut to the remaining bytes.
					// Once downloaded equals size, the buffer is empty, read returns 0 and the
					// loop ends. For size 2500 with full reads, the chunks are 1024, 1024, 452,
					// then 0. With an unknown length (-1), it reads 1024-byte chunks until end of
					// stream.
					if (size >= 0 && (size - downloaded) <= 1024) {
						buffer = new byte[size - downloaded];
					} else
						buffer = new byte[1024];
					read = bis.read(buffer);
					if (read > 0) {
						bos.write(buffer, 0, read);
						downloaded += read;
						stepRead++;
					} else
						downLoading = false;
				}
				bos.flush();
				byte[] data = dataStream.toByteArray();
				System.gc();
				String rules = new String(data);

				// Old downloaded rules are cleared only after the whole body has been read. Any
				// earlier failure leaves them in place and sends no update message.
				DbAdapter.Instance(mContext).clearRules(1);
				DbAdapter.Instance(mContext).addAdBlockRules(rules, 1);
				mHandler.sendMessage(mHandler
						.obtainMessage(MSG_ADBLOCKUPDATED));

			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			} finally {
				try {
					if (is != null)
						is.close();
					if (bis != null)
						bis.close();
					if (bos != null)
						bos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
