package de.syritia.blaetterkatalog.android.bkapp.util;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and folder helpers. close and flush accept null and only log an IOException, so they can
 * be called from finally blocks.
 */
public class IOUtil {

    private static final String LOG_TAG = "IOUtil";

    public static void close(Closeable pCloseable) {
        if (pCloseable != null) {
            try {
                pCloseable.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not close stream.", e);
            }
        }
    }

    public static void flush(Flushable pFlushable) {
        if (pFlushable != null) {
            try {
                pFlushable.flush();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not flush stream.", e);
            }
        }
    }

    /**
     * Deletes a file or a folder with everything below it. A missing file is no error.
     *
     * @return true when nothing is left at that path.
     */
    public static boolean deleteDir(File pDir) {
        if (pDir == null || !pDir.exists()) {
            return true;
        }
        final File[] myChildren = pDir.listFiles();
        if (myChildren != null) {
            for (File myChild : myChildren) {
                deleteDir(myChild);
            }
        }
        return pDir.delete();
    }

    /**
     * Copies a file or a folder tree into pDst, creating the folders it needs.
     */
    public static void copy(File pSrc, File pDst) throws IOException {
        if (pSrc.isDirectory()) {
            if (!pDst.isDirectory() && !pDst.mkdirs()) {
                throw new IOException("Could not create folder: " + pDst);
            }
            final String[] myNames = pSrc.list();
            if (myNames != null) {
                for (String myName : myNames) {
                    copy(new File(pSrc, myName), new File(pDst, myName));
                }
            }
        } else {
            InputStream myIn = null;
            OutputStream myOut = null;
            try {
                myIn = new FileInputStream(pSrc);
                myOut = new FileOutputStream(pDst);
                final byte[] myBuffer = new byte[8192];
                int myRead;
                while ((myRead = myIn.read(myBuffer)) != -1) {
                    myOut.write(myBuffer, 0, myRead);
                }
            } finally {
                close(myIn);
                close(myOut);
            }
        }
    }
}
