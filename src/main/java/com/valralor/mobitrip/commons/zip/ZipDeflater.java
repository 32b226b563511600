package com.valralor.mobitrip.commons.zip;

import com.valralor.mobitrip.commons.utils.Args;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

/**
 * Compresses and restores text with the zlib deflate format; output of encode() is meant to be
 * read back by inflate().
 */
public class ZipDeflater {

    static Logger log = Logger.getLogger(ZipDeflater.class);

    /**
     * Stores the packed data in the OutputStream
     * 
     * @param out
     *            The OutputStream to store the packed data
     * @param dataToZip
     *            The data that needs to be packed
     * @throws Exception
     */
    public static void encode(OutputStream out, String dataToZip) throws Exception {
        Args.checkNotNull(out);
        Args.checkNotNull(dataToZip);
        if (log.isDebugEnabled()) {
            log.debug("entering encode()..");
        }

        DeflaterOutputStream zOut = null;
        try {
            zOut = new DeflaterOutputStream(out);
            // getBytes() uses the platform default charset while inflate() always decodes as
            // UTF-8, so the round trip keeps non-ASCII text only where the default charset is
            // UTF-8.
            zOut.write(dataToZip.getBytes());
            zOut.flush();
            // Closing writes the final deflate block; without it the output is truncated. close()
            // in finally repeats the close, which the stream ignores.
            zOut.close();
        }
        catch (Exception e) {
            log.error("exception caught while packing data", e);
            throw e;
        }
        finally {
            // Also runs on failure so the stream is still released; closing zOut closes the
            // caller's OutputStream too.
            close(zOut);

            if (log.isDebugEnabled()) {
                log.debug("leaving encode()");
            }
        }
    }

    /**
     * Returns the string which contains the restored data
     * 
     * @param bytes
     *            The previously packed data
     * @return The restored data
     * @throws Exception
     */
    public static String inflate(byte[] bytes) throws Exception {

        // A null array fails inside the try and surfaces as an IOException, like corrupt input.
        ByteArrayOutputStream osDecompressed = null;
        try {
            InflaterInputStream isInflater = new InflaterInputStream(new ByteArrayInputStream(
                    bytes), new Inflater());

            osDecompressed = new ByteArrayOutputStream(bytes.length);
            // Scratch buffer the size of the packed input, but never shorter than one byte so
            // that read() always makes progress or reports the end.
            byte[] bufInput = new byte[Math.max(bytes.length, 1)];
            int iDecompressed = 0;
            while ((iDecompressed = isInflater.read(bufInput, 0, bufInput.length)) != -1) {
                osDecompressed.write(bufInput, 0, iDecompressed);
            }
            // The parameter is reused for the restored bytes, which the final return decodes.
            bytes = osDecompressed.toByteArray();
            osDecompressed.close();

            isInflater.close();

        }
        catch (Exception ex) {
            throw new IOException("Error when unzipping the contents", ex);
        }
        finally {
            close(osDecompressed);

            if (log.isDebugEnabled()) {
                log.debug("leaving decode()");
            }
        }

        return new String(bytes, "UTF-8");
    }

    private static void close(final OutputStream out) {
        if (out != null) {
            try {
                out.close();
            }
            catch (Exception ex) {
                log.warn("could not close output stream", ex);
            }
        }
    }

}
