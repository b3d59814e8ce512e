/*
 * Cordova plugin that opens a video or HTML URL in another activity. execute passes the first
 * argument to playVideo, which picks an intent by the URL's form and copies bundled assets into
 * app storage first. It then starts the activity and returns an OK result with the activity's
 * isFinishing state under "status".
 */
package com.renvovia.plugins.videoPlayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends CordovaPlugin {

    private static final String YOU_TUBE = "youtube.com";
    private static final String ASSETS = "file:///android_asset/";

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) {
        if (action.equals("playVideo")) {

            try {
                Log.v(" VideoPlayer", "In VideoPlayer plugin");
                try {
                    // An IOException from copying an asset becomes an IO_EXCEPTION result but
                    // still returns true; a missing argument or a JSON error reaches the outer
                    // catch and returns false.
                    callbackContext.sendPluginResult(playVideo(args.getString(0)));
                } catch (IOException e) {
                    Log.e("IOException", e.toString());
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
                }
                return true;
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            }

        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }
    }

    private PluginResult playVideo(String url) throws IOException, JSONException {

        Intent intent;
        Log.i("Video play url", url);
        Uri uri = Uri.parse(url);
        if (url.contains(YOU_TUBE)) {
            uri = Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
            intent = new Intent(Intent.ACTION_VIEW, uri);
            
        } else if (url.contains(ASSETS)) {
            url = url.replace(ASSETS, "");
            String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
            File f = new File(this.cordova.getActivity().getFilesDir() + "/" + filename);
            if ( ! f.exists() ) {
                this.copy(url, filename);
            }
            uri = Uri.parse("file://" + this.cordova.getActivity().getFilesDir() + "/" + filename);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");          
            
        } else if(url.contains(".html")){
            Log.d("VideoPlayerPlugin", "Reading HTML file");        
            // HTML URLs, and below them all other URLs, go to explicitly named activities in
            // another package, with the URI also passed as an extra.
            intent = new Intent("ibase.android.BaseE12");
            intent.setClassName("ibase.android.BaseE12.Metis","ibase.android.BaseE12.Metis.HtmlFileViewer");
            intent.putExtra("zipFileName", uri.toString());
            intent.setDataAndType(uri, "text/*"); 
            
        }else {
            Log.d("VideoPlayerPlugin", "Reading avi file");
            intent = new Intent("ibase.android.BaseE12.VideoPlayerActivity");
            intent.setClassName("ibase.android.BaseE12.Metis","ibase.android.BaseE12.Metis.VideoPlayerActivity");
            intent.putExtra("uripath", uri.toString());
            intent.setDataAndType(uri, "video/*");            
        }
        
        this.cordova.getActivity().startActivity(intent);        
        
        // isFinishing is read right after startActivity, so it reflects the calling activity at
        // that moment, not anything about playback.
        boolean finishing=this.cordova.getActivity().isFinishing();
        JSONObject obj=new JSONObject();
        obj.put("status",finishing);                
        PluginResult result=new PluginResult(PluginResult.Status.OK,obj);                
        return result;
    }

    /**
     * filename is the asset path and dest is the file name in the files dir. Data is copied in
     * 1024-byte chunks until read returns no more bytes, and try-with-resources closes both
     * streams even on error.
     */
    private void copy(String filename, String dest) throws IOException {

        try (InputStream in = this.cordova.getActivity().getAssets().open(filename);
                FileOutputStream out = this.cordova.getActivity().openFileOutput(dest, Context.MODE_WORLD_READABLE)) {

            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        }
    }
}
