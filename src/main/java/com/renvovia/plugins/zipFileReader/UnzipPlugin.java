/*
 * Cordova plugin that extracts a zip archive into a folder beside it. execute reads the archive
 * path, and readContents strips the extension to form the destination. It hands both to UnzipUtil,
 * whose constructor does the extraction, and then an OK result is sent.
 */
package com.renvovia.plugins.zipFileReader;

import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class UnzipPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) {

        if (action.equals("readContents")) {

            try {
                Log.v("Plugin State", "Ready to unzip");
                this.readContents(args.getString(0));
                // OK is sent even when the path lacks ".zip" and nothing was extracted; on a JSON
                // or IO error it returns false and sends no result.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }


        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }

    }

    private void readContents(String zipfileName) throws IOException {

        Log.d("UnzipPlugin", "Extracting zip files");
        Log.d("UnzipPlugin", zipfileName);

        // The test looks for ".zip" anywhere in the path; "/sdcard/course.zip", for example, gives
        // the destination "/sdcard/course/".
        if (zipfileName.contains(".zip")) {
            String dir = UnzipPlugin.removeExtension(zipfileName);//gives the folder name           
            String toPath = dir + "/";
            Log.d("Phonegap unzipping", "sdcardFilePath: " + zipfileName + " & destDir: " + toPath);


            new UnzipUtil(zipfileName, toPath);
        }
    }

    public static String removeExtension(String str) {

        // Cuts at the last dot, so "a.tar.zip" gives "a.tar"; a string with no dot comes back
        // unchanged.
        int dotIndex = str.lastIndexOf(".");
        if (dotIndex == -1) {
            return str;
        } else {
            return str.substring(0, dotIndex);

        }
    }

    private void showToast(final String message, final String type) {

        // Toasts must be created on the UI thread; type "long" selects LENGTH_LONG and anything
        // else LENGTH_SHORT.
        this.cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Toast toast = null;
                if (type.equals("long")) {
                    toast = Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });


    }
}
