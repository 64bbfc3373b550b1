/*
 * Drives both plugins end to end through Cordova's PluginManager under Robolectric, with a mocked
 * web view that receives every result. Each test goes through exec, which dispatches one action
 * under a fresh callback id, waits for the single-thread pool to drain, then captures the
 * PluginResult sent for that id. assertResult compares the status and the string message. The host
 * activity records the argument passed to moveTaskToBack and returns a settable answer, so tests
 * can steer both success and refusal.
 */
package de.talletra.cordova;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.apache.cordova.PluginResult.Status.INVALID_ACTION;
import static org.apache.cordova.PluginResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.objenesis.ObjenesisStd;
import org.robolectric.RobolectricTestRunner;

/** Runs both plugins through Cordova's own PluginManager, registered as plugin.xml does. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {

    /**
     * AppCompatActivity's constructor reaches androidx.appcompat.R, which only an app's build
     * generates, and Mockito can't mock it: Objenesis makes this one without running constructors.
     */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Defaults to false, which is why the refusal test gets an error without setting it.
         */
        boolean moveTaskToBackAnswer;
        /**
         * Boxed so it stays null until moveTaskToBack runs; unboxing it in an assertion then fails
         * if the plugin never made the call.
         */
        Boolean movedNonRoot;

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            movedNonRoot = nonRoot;
            return moveTaskToBackAnswer;
        }
    }

    private final HostActivity activity = new ObjenesisStd().newInstance(HostActivity.class);
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private final CordovaWebView webView = Mockito.mock(CordovaWebView.class);
    /**
     * Plugins are registered with onload false, so each is created from its class name when first
     * used, and these names must match the real plugin classes.
     */
    private final PluginManager pluginManager = new PluginManager(webView,
            new CordovaInterfaceImpl(activity, threadPool), Arrays.asList(
                    new PluginEntry("FilechecksumSha1", "de.talletra.cordova.filechecksum.FilechecksumSha1", false),
                    new PluginEntry("MoveTaskToBack", "de.talletra.cordova.movetasktoback.MoveTaskToBack", false)));
    private int calls;

    private PluginResult exec(String service, String action, String rawArgs) throws Exception {
        // A distinct id per call, such as callback2 for the second, keeps verify from matching
        // results sent by earlier calls in the same test.
        String callbackId = "callback" + (++calls);
        pluginManager.exec(service, action, callbackId, rawArgs);
        // The pool has one thread: this waits for the work the plugin scheduled there.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // verify expects exactly one send carrying this id, so a plugin that answers twice or not
        // at all fails here.
        Mockito.verify(webView).sendPluginResult(result.capture(), Mockito.eq(callbackId));
        return result.getValue();
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // getStatus returns an int, so it is matched against the enum constant's ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void answersSha1OfFile() throws Exception {
        // The standard vector of one million 'a': many reads, the last one partial.
        File file = File.createTempFile("sha1", null);
        byte[] content = new byte[1000000];
        Arrays.fill(content, (byte) 'a');
        Files.write(file.toPath(), content);

        // The argument is a JSON array holding the file's URI string in file: form.
        String args = "[\"" + file.toURI() + "\"]";

        assertResult(OK, "34aa973cd4c4daa4f61eeb2bdbad27316534016f", exec("FilechecksumSha1", "getSha1Checksum", args));
        file.delete();
        // The same arguments, now pointing at the deleted file, must yield the access error.
        assertResult(ERROR, "Can not access file", exec("FilechecksumSha1", "getSha1Checksum", args));
    }

    @Test
    public void rejectsBadChecksumArguments() throws Exception {
        assertResult(ERROR, "Invalid argument count", exec("FilechecksumSha1", "getSha1Checksum", "[]"));
        // The space keeps the string from parsing as a URI.
        assertResult(ERROR, "Invalid argument, argument must be a valid uri string",
                exec("FilechecksumSha1", "getSha1Checksum", "[\"file:///a b\"]"));
        assertResult(ERROR, "Invalid argument, argument must be a valid file url string",
                exec("FilechecksumSha1", "getSha1Checksum", "[\"http://localhost/a\"]"));
        // A file URL naming a host is rejected like a non-file scheme.
        assertResult(ERROR, "Invalid argument, argument must be a valid file url string",
                exec("FilechecksumSha1", "getSha1Checksum", "[\"file://host/a\"]"));
    }

    @Test
    public void movesWholeTaskToBack() throws Exception {
        activity.moveTaskToBackAnswer = true;

        assertResult(OK, "OK", exec("MoveTaskToBack", "moveTaskToBack", "[]"));
        // The plugin must pass true, moving the whole task and not only this activity.
        assertTrue(activity.movedNonRoot);
    }

    @Test
    public void reportsRefusalAndUnknownActions() throws Exception {
        assertResult(ERROR, "failed to move activity", exec("MoveTaskToBack", "moveTaskToBack", "[]"));
        // An unknown action name gives INVALID_ACTION from either plugin.
        assertResult(INVALID_ACTION, "Invalid action", exec("MoveTaskToBack", "moveToBack", "[]"));
        assertResult(INVALID_ACTION, "Invalid action", exec("FilechecksumSha1", "getMd5Checksum", "[]"));
    }
}
