package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link IoUtils} is a holder for I/O oriented methods
 */
public class IoUtils {

    private static final String TAG = IoUtils.class.getSimpleName() + " - ";

    /**
     * Copy the content of the input stream into the output stream, using a temporary byte array buffer of 1500
     * bytes.
     * 
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     * @return The count of bytes transfered
     * @throws IOException If any error occurs during the copy.
     */
    public static long copy(final InputStream in, final OutputStream out)
            throws IOException {
        // Neither stream is closed; the caller owns both. Each chunk is flushed at once, so out
        // sees the data as it arrives. An empty input returns 0.
        long res = 0;
        final byte[] buffer = new byte[1500];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            out.flush();
            res += read;
            if (AppConfig.VERBOSE)
                Log.v("MOBILEBACKUP", TAG + "copied " + res + " bytes");
        }
        return res;
    }

    /**
     * @param in
     *            : inputStream
     * @return: byte array containing input stream datas
     * @throws IOException Thrown if transfert has failed
     */
    public static byte[] inputStreamToByteArray(final InputStream in) throws IOException {
        // 1500 is only the starting capacity, and the buffer grows as needed. An empty stream
        // yields an empty array, and in is left open.
        final ByteArrayOutputStream res = new ByteArrayOutputStream(1500);
        copy(in, res);
        return res.toByteArray();
    }

}
