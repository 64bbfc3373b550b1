/*
 * Handles the Cordova action "moveTaskToBack" by moving the Cordova activity's task to the
 * background, even when that activity is not the task's root. It reports success or error from
 * moveTaskToBack's boolean result, and returns false for any other action.
 */
package de.talletra.cordova.movetasktoback;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MoveTaskToBack extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("moveTaskToBack")) {
            Activity activity = this.cordova.getActivity();
            boolean result = activity.moveTaskToBack(true);
            if (result) {
                callbackContext.success();
            } else {
                callbackContext.error("failed to move activity");
            }
            return true;
        }
        return false;
    }
}
