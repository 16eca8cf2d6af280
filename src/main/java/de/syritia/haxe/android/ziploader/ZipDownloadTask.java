package de.syritia.haxe.android.ziploader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Downloads the zip at strings[0] and extracts it below the directory strings[1]. The result and
 * the published progress are 0 to 100, or -1 on error; cancelDownload publishes -2.
 */
public class ZipDownloadTask extends AsyncTask< String, Integer, Integer >
{
	private static final String  LOG_TAG         = "ZipDownloadTask";
	private static final int 	 MAX_REDIRECTS = 10;

	private String               identifier      = "";
	private double               currentProgress = 0.0;
	private volatile boolean     isCancelled     = false;

	/**
	 * The flag is checked only before each next entry, so the entry being written when this is
	 * called is still finished.
	 */
	public void cancelDownload() {
		Log.i(LOG_TAG, "Cancelling Task.");
		isCancelled = true;
		currentProgress = -2;
		this.publishProgress(-2);
		this.cancel(true);
	}

	public double getProgress() {
		return currentProgress;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// This runs on the UI thread, so currentProgress is written here as well as from the other
		// threads. Negative status values pass through unchanged.
		if(values[0] > 100) {
			currentProgress = 100;
		} else {
			currentProgress = values[0];
		}
	}

	@Override
	protected Integer doInBackground(String... strings) {
		ZipInputStream zipLoader = null;
		try {
			this.identifier = strings[0];

			long	totalSize;
			long	loaded = 0;

			// Create Connection and read ZipFile.
			URLConnection con = this.openURLConnection(this.identifier, false);
			con.connect();
			totalSize = con.getContentLength();
			zipLoader = new ZipInputStream( new BufferedInputStream(con.getInputStream()) );

			// download every entry from our zip file.
			ZipEntry z;
			while( (z = zipLoader.getNextEntry()) != null && !isCancelled ) {
				if( z.isDirectory() )
					continue;

				byte	data[] = new byte[2048];
				String  curPath;

				// For an identifier containing "journal.zip", backslashes in entry names become
				// slashes. Otherwise the first 32 characters of the name are dropped, and a
				// shorter name throws and ends the task with -1.
				if(!identifier.contains("journal.zip"))
					curPath = z.getName().substring(32);
				else
					curPath = z.getName().replace("\\","/");

				File curFile = new File(strings[1], curPath);

				// reject entries that would be written outside the target directory.
				String targetDir = new File(strings[1]).getCanonicalPath() + File.separator;
				if( !curFile.getCanonicalPath().startsWith(targetDir) ) {
					throw new Exception("Zip entry is outside of the target directory.");
				}

				// try to create parent directories as they might not exist in the ZipFile.
				if( !curFile.getParentFile().isDirectory() && !curFile.getParentFile().mkdirs()) {
					throw new Exception("Parent-Directory could not be created.");
				}

				BufferedOutputStream bos = null;
				try {
					FileOutputStream fos = new FileOutputStream(curFile);
					bos = new BufferedOutputStream(fos, data.length);

					int len;
					// The zip stream returns -1 at the end of the current entry, not at the end of
					// the whole download.
					while((len = zipLoader.read(data, 0, data.length)) != -1) {
						bos.write(data, 0, len);
					}
					// a failing flush is a write error: the file is incomplete.
					bos.flush();
				} catch(IOException e) {
					Log.e(LOG_TAG, "Error writing to output stream.", e);
					this.publishProgress(-1);
					return -1;
				} finally {
					if (bos != null) {
						try {
							bos.flush();
							bos.close();
						} catch (IOException e) {
							// errors while closing the output file are ignored.
						}
					}
				}

				// The entry's compressed size is known once it is read, in the unit of the total size.
				loaded += z.getCompressedSize();
				// Example: 512 of 2048 bytes gives 25. The value is capped at 99 so that 100 is
				// only published after the loop ends. Without a total size no percentage is published.
				int percentage = (int)(((float)loaded / (float)totalSize) * 100);
				percentage = Math.min(99, percentage);
				// Skips a value equal to the last one the UI thread applied.
				if(totalSize > 0 && currentProgress != percentage)
					this.publishProgress(percentage);
			}
			this.publishProgress(100);
			return 100;
		} catch(Exception e) {
			Log.e(LOG_TAG, "Error while loading / unzipping zip file", e);
			this.currentProgress = -1;
			this.publishProgress(-1);
			return -1;
		} finally {
			if(zipLoader != null) {
				try {
					zipLoader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error cleaning up ZipLoader.", e);
				}
			}
			Log.v(LOG_TAG, "Finished ZIP-Download.");
		}
	}

	/**
	 * Creates a URL connection, given an URL string. It optionally allows self-signed certificates,
	 * this should be enabled on development environments only!
	 * @param urlString The URL for which to reserve the connection
	 * @param allowSelfSigned Whether to allow self-signed certificates or not. Should disable this on production!
	 * @return The URLConnection object
	 * @throws Exception
	 */
	private URLConnection openURLConnection(String urlString, boolean allowSelfSigned) throws Exception {
		return openURLConnection(urlString, allowSelfSigned, 0);
	}

	/**
	 * Creates a URL connection, given an URL string. It optionally allows self-signed certificates,
	 * this should be enabled on development environments only!
	 * @param urlString The URL for which to reserve the connection
	 * @param allowSelfSigned Whether to allow self-signed certificates or not. Should disable this on production!
	 * @param numRedirects The number of redirects for internal use
	 * @return The URLConnection object
	 * @throws Exception
	 */
	private URLConnection openURLConnection(String urlString, boolean allowSelfSigned, int numRedirects)
			throws Exception {
		if(allowSelfSigned) {
			// Create a trust manager that does not validate certificate chains.
			TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			}
			};

			// Install the all-trusting trust manager.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			// Create all-trusting host name verifier.
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};

			// Install the all-trusting host verifier.
			HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
		}

		// Manually redirect
		URL url = new URL(urlString);
		HttpURLConnection connection =  (HttpURLConnection) url.openConnection();
		URLConnection result = connection;
		// Redirects the connection follows itself never reach the check below. A 301 or 302 still
		// seen here is followed by recursion, and the call throws after MAX_REDIRECTS levels.
		connection.setInstanceFollowRedirects(true);
		connection.connect();

		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			String newurl = connection.getHeaderField("Location");
			connection.disconnect();
			if (numRedirects >= MAX_REDIRECTS)
				throw new Exception("too many redirects for " + urlString);
			result = openURLConnection(newurl, allowSelfSigned, numRedirects + 1);
		}

		return result;
	}
}
