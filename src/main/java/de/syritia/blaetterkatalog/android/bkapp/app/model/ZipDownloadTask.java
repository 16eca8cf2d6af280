/*
 * Downloads a ZIP archive from a URL and extracts its file entries beneath a target directory on a
 * background thread, reporting to an optional ITaskExecutor. doInBackground expects the URL as the
 * first parameter and the target directory as the second. Its failure returns go through
 * handleFailure and its normal end through handleSuccess, and each returned Boolean matches the
 * flag passed to onTaskFinish. Executor callbacks are posted to the main looper, so they arrive in
 * posting order: onTaskStart, progress values, then -1 or 100 followed by onTaskFinish.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDownloadTask extends AsyncTask<String, Integer, Boolean> {

    private static final String LOG_TAG = "ZipDownloadTask";

    /**
     * Bound to the main looper when the class loads, so posts from the worker thread run on the UI
     * thread in the order they were posted.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    /**
     * May be null, in which case no callbacks are posted.
     */
    private ITaskExecutor mExecutor;


    public ZipDownloadTask(ITaskExecutor pExecutor) {
        this.mExecutor = pExecutor;
    }

    @Override
    protected Boolean doInBackground(final String... pParams) {
        // Start is posted before the parameters are checked, so even an early failure reaches the
        // executor after onTaskStart.
        if (mExecutor != null) {
            MAIN_THREAD.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            mExecutor.onTaskStart(pParams);
                        }
                    }
            );
        }
        // Two parameters are needed to name both the source URL and the target directory.
        if (pParams == null || pParams.length < 2) {
            Log.e(LOG_TAG, "Insufficient number of parameters provided.");
            return handleFailure();
        } else {

            URL myUrl = null;
            try {
                myUrl = new URL(pParams[0]);
            } catch (MalformedURLException e1) {
                Log.e(LOG_TAG, "Error while loading / unzipping zip file. URL '" + pParams[0] + "' is invalid.");
                return handleFailure();
            }

            URLConnection myUrlConn = null;
            try {
                // This connection only supplies the content length; the archive bytes are read
                // from the second connection that openStream opens below.
                myUrlConn = myUrl.openConnection();
                myUrlConn.connect();
            } catch (IOException myException) {
                Log.e(LOG_TAG, "Error while loading / unzipping zip file. Unable to setup URLConnection: '" + myException.getMessage() + "'.");
                return handleFailure();
            }
            // getContentLength gives -1 when the length is unknown, and the check further down
            // then suppresses progress.
            final long contentLength = myUrlConn.getContentLength();

            long accumulatedUncompressedLength = 0;
            ZipInputStream myZis = null;
            try {
                myZis = new ZipInputStream(new BufferedInputStream(myUrl.openStream()));
            } catch (IOException myException) {
                Log.e(LOG_TAG, "Error while loading / unzipping zip file. Unable to setup ZipInputStream: '" + myException.getMessage() + "'.");
                return handleFailure();
            }

            try {
                ZipEntry myEntry = null;
                // getNextEntry positions the stream at the next entry's data, so read below
                // returns -1 at the end of that entry rather than of the archive.
                while ((myEntry = myZis.getNextEntry()) != null) {
                    // ignoriere Verzeichnisse (Verzeichnisse werden automatisch erzeugt)
                    if (!myEntry.isDirectory()) {
                        byte[] buffer = new byte[2048];
                        String myFileName = myEntry.getName();
                        Log.d(LOG_TAG, "Unzipping filename: \'" + myFileName + "\'.");
                        // Entry names are resolved relative to the target directory, so nested
                        // names create subfolders.
                        File myFile = new File(pParams[1], myFileName);
                        // Einträge, die aus dem Zielverzeichnis hinausführen, werden abgelehnt
                        if (!myFile.getCanonicalPath().startsWith(new File(pParams[1]).getCanonicalPath() + File.separator)) {
                            Log.e(LOG_TAG, "Zip entry outside of target dir: \'" + myFileName + "\'.");
                            return handleFailure();
                        }
                        // mkdirs returns false when the folder already exists, hence the
                        // isDirectory fallback; an existing file of the same name is overwritten
                        // by the FileOutputStream.
                        if (myFile.getParentFile().mkdirs() || myFile.getParentFile().isDirectory()) {
                            BufferedOutputStream myBos = null;
                            try {
                                // The output buffer matches the 2048-byte read buffer, so each
                                // chunk is handed on in one write.
                                myBos = new BufferedOutputStream(new FileOutputStream(myFile), buffer.length);
                                int mReadBytes = 0;
                                while ((mReadBytes = myZis.read(buffer, 0, buffer.length)) != -1) {
                                    myBos.write(buffer, 0, mReadBytes);
                                }
                                myBos.flush();
                            } catch (IOException myWriteException) {
                                // Es wird keine Exception geworfen, sondern lediglich
                                // ein falsches Ergebnis liefern
                                Log.e(LOG_TAG, "Error writing to output stream.", myWriteException);
                                return handleFailure();
                            } finally {
                                // A failing flush ends the task as a failure above; the file is
                                // closed on every exit.
                                IOUtil.close(myBos);
                            }
                            // The entry's compressed size is known once it is read, in the unit of
                            // the content length.
                            accumulatedUncompressedLength += myEntry.getCompressedSize();
                            // Progress is capped at 99 so that only handleSuccess reports 100. For
                            // example, 512 of 1024 counted bytes gives 50. Without a content length
                            // no progress is reported.
                            if (contentLength > 0) {
                                handleProgress(Math.min(99, (int) (((float) accumulatedUncompressedLength / (float) contentLength) * 100)));
                            }
                        } else {
                            Log.e(LOG_TAG, "Error creating dir: \'" + myFile.getParentFile() + "\'.");
                            return handleFailure();
                        }
                    }
                }
            } catch (IOException myLoadingException) {
                Log.e(LOG_TAG, "Error while loading / unzipping zip file: '" + myLoadingException.getMessage() + "'.");
                return handleFailure();
            } finally {
                // Runs on every return from the loop, including failure returns from inside it, so
                // the download stream is closed on each of those exits.
                IOUtil.close(myZis);
            }
        }
        Log.v(LOG_TAG, "Finished ZIP-Download.");
        return handleSuccess();
    }

    /**
     * Posts progress -1 before onTaskFinish(false) so the executor gets a failure marker in its
     * progress callback as well.
     */
    private Boolean handleFailure() {
        if (mExecutor != null) {
            MAIN_THREAD.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            mExecutor.onTaskProgress(-1);
                            mExecutor.onTaskFinish(false);
                        }
                    }
            );
        }
        return false;
    }

    /**
     * Posts progress 100 before onTaskFinish(true); the per-entry updates stop at 99, so only this
     * call reports completion.
     */
    private Boolean handleSuccess() {
        if (mExecutor != null) {
            MAIN_THREAD.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            mExecutor.onTaskProgress(100);
                            mExecutor.onTaskFinish(true);
                        }
                    }
            );
        }
        return true;
    }

    /**
     * Reports the value twice: to the executor through the main handler, and through
     * AsyncTask.publishProgress, which delivers onProgressUpdate on the UI thread.
     */
    private Integer handleProgress(final Integer pProgress) {
        if (mExecutor != null) {
            MAIN_THREAD.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            mExecutor.onTaskProgress(pProgress);
                        }
                    }
            );
        }
        publishProgress(pProgress);
        return pProgress;
    }


}
