/*
 * Computes the SHA-1 checksum of a local file for the Cordova action "getSha1Checksum" and returns
 * it as a lowercase hex string. execute checks the single URI argument on the calling thread, then
 * hands the work to Cordova's thread pool, where getSha1Checksum opens the file and sha1Hex
 * streams it through a MessageDigest. Argument errors and access errors are both reported through
 * callbackContext.error, and only an unknown action makes execute return false.
 */
package de.talletra.cordova.filechecksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FilechecksumSha1 extends CordovaPlugin {

    private static final String HASH_ALGORITHM_SHA_1 = "SHA-1";

    private static final int STREAM_BUFFER_LENGTH = 1024;

    /**
     * Lookup table indexed by a 4-bit value (0..15), giving the lowercase hex digit for each
     * nibble.
     */
    private static final char[] DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        URI uri;
        if (!"getSha1Checksum".equals(action)) {
            return false;
        }
        // Exactly one argument, the file URI string, is accepted; both zero and extra arguments
        // are rejected.
        if (data.length() != 1) {
            callbackContext.error("Invalid argument count");
            return true;
        }
        try {
            uri = new URI(data.getString(0));
        } catch (JSONException e) {
            callbackContext.error("Invalid argument, argument must be an string");
            return true;
        } catch (URISyntaxException e) {
            callbackContext.error("Invalid argument, argument must be a valid uri string");
            return true;
        }
        // The scheme test ignores case, so "FILE:" is accepted as well as "file:".
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            callbackContext.error("Invalid argument, argument must be a valid file url string");
            return true;
        }
        scheduleSha1Checksum(uri, callbackContext);
        return true;
    }

    private void scheduleSha1Checksum(final URI uri, final CallbackContext callbackContext) {
        // Hashing runs on a pool thread, so reading a large file does not block the thread that
        // called execute; the callback is answered later from that thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                getSha1Checksum(uri, callbackContext);
            }
        });
    }

    private void getSha1Checksum(URI uri, CallbackContext callbackContext) {
        try {
            File file = new File(uri);
            // These checks let a missing file, a directory or an unreadable file get a clear error
            // before any stream is opened.
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                callbackContext.error("Can not access file");
                return;
            }
            InputStream inputStream = new FileInputStream(file);
            try {
                String sha1Checksum = sha1Hex(inputStream);
                callbackContext.success(sha1Checksum);
            } finally {
                inputStream.close();
            }

        } catch (IllegalArgumentException e) {
            // new File(URI) throws this for file URIs it cannot map to a path, such as those with
            // an authority, query, fragment or relative path.
            callbackContext.error("Invalid argument, argument must be a valid file url string");
        } catch (SecurityException e) {
            callbackContext.error("Can not access file, access forbidden");
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            callbackContext.error("Can not access file, file not found");
        } catch (IOException e) {
           callbackContext.error("Can not create checksum");
        } catch (NoSuchAlgorithmException e) {
            callbackContext.error("Can not create checksum, checksum not supported");
        }
    }

    /**
     * Provides a SHA-1 hash for the supplied stream data. The caller is responsible for closing the
     * stream
     *
     * @param stream The {@link InputStream} containing the data
     * @return A SHA-1 hash
     */
    private static String sha1Hex(InputStream stream) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(HASH_ALGORITHM_SHA_1);
        messageDigest.reset();
        byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
        int read;
        // read returns -1 only at end of stream; a read of 0 bytes just loops again.
        while ((read = stream.read(buffer, 0, STREAM_BUFFER_LENGTH)) > -1) {
            messageDigest.update(buffer, 0, read);
        }

        return new String(encodeHex(messageDigest.digest()));
    }

    /**
     * Encode hex for generating the checksum string value.
     */
    private static char[] encodeHex(byte[] data) {
        final int l = data.length;
        // Each byte becomes two hex characters, so a 20-byte SHA-1 digest gives a 40-character
        // string.
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }
}
