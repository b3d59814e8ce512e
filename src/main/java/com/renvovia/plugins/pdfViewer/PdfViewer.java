/*
 * Cordova plugin that opens a local file in an external viewer app. execute passes a path and a
 * MIME type to showPdf, which returns an empty string on success or an error message. execute then
 * maps that to an OK or ERROR result carrying the message.
 */
package com.renvovia.plugins.pdfViewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public  class PdfViewer extends CordovaPlugin {

    @Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
    	PluginResult.Status status = PluginResult.Status.OK;
        try {
            if (action.equals("showPdf")) {
                String msg = this.showPdf(args.getString(0),args.getString(1));

                // An empty message means the viewer launched; a missing path, for example, yields
                // "file not found" and an ERROR result.
                if (msg.length() > 0) {
                    status = PluginResult.Status.ERROR;
                }

                callbackContext.sendPluginResult(new PluginResult(status, msg));
                return true;
            } else {
                // Unknown actions get INVALID_ACTION and fall through to return false.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return false;
	}
    
    public boolean isSynch(String action) {
        return false;
    }
    
    public  String showPdf(String location, String mimeType) {
    	String errorMessage = "";
        Log.d("PdfViewer", "Showing the PDF from location " + location + "Content Type [" + mimeType +"]");

        File file = new File(location);
        Log.d("PdfViewer", " file [" + file.getAbsolutePath() + "]");

        // Checked before the URI is built, so a missing file never reaches FileProvider or the
        // viewer.
        if (file.exists()) {
            try {
            	// The viewer gets a content URI from the app's file provider, with permission to read it
            	Uri path = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".fileprovider", file);
            	
                // getUriForFile needs the package name plus ".fileprovider" to match a
                // FileProvider declared in the manifest, with a configured path that covers the
                // file.
                Log.d("uri path",path.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, mimeType); 
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles this MIME type; the exception text becomes
                // the error message.
                System.out.println("PdfViewer: Error loading url "+location+":"+ e.toString());
                errorMessage = e.toString();
            }
        } else {
        	Log.d("PdfViewer", "File not found at location " + location);
			errorMessage = "file not found";
        }
        
        return errorMessage;
    }

	@Override
	public void onDestroy() {
	}

}
