package com.renvovia.plugins.fileReader;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class LogUtil
{
    static PrintWriter outFile;
    static File logfile;
    static String vfileName ;
    static int vstartTime;

    
    private static void initialize()
    {
        try {
            // A log that was deleted or ended gets a new writer; the old one is closed first.
            shutdown();
            File root = Environment.getExternalStorageDirectory();
            if (root.canWrite()){

                CharSequence s = DateFormat.format("hh:mm:ss ", new Date().getTime());
                
                //get fileName
                String fileName=removeExtension(vfileName);

                File logDirectory = new File (root + "/base/log/");
                logDirectory.mkdirs();
                
                logfile = new File(logDirectory, fileName+ ".log");
                FileWriter logwriter = new FileWriter(logfile);
                outFile = new PrintWriter(logwriter);

                //print opening tag
                outFile.write("<root>"+"\n");
                outFile.write("<start>"+vstartTime +","+ s.toString().trim() +"</start>"+"\n");
            }
        } catch (IOException e) {
            Log.e("LogToSD", "Could not write to file: " + e.getMessage());
        }
    }

    public static String removeExtension(String filename) {
        String separator = System.getProperty("file.separator");
        String result;
        
        
        int lastSeparatorIndex = filename.lastIndexOf(separator);
        if (lastSeparatorIndex != -1){
            result = filename.substring(lastSeparatorIndex + 1);
        } else {
        	result = filename;
        }
    
        // Remove the extension.
        
        int extensionIndex = result.lastIndexOf(".");
        if (extensionIndex == -1){
            return result;
        }
        return result.substring(0, extensionIndex);
    }
    
    public static String setFileName(String filename) {
        vfileName=filename;
  	    return vfileName;
    }
    public static int setStartTime(int startTime) {
        vstartTime=startTime;
  	    return vstartTime;
    }
    public static void writeLog(String tag, String s){
        if(outFile == null)
            initialize();

        //check if file exists
        if(logfile != null && !logfile.exists())
        	initialize();

        // Storage that can't be written leaves no log to write to
        if(outFile == null)
            return;

        //print log
        outFile.write(tag + s + "\n");
        outFile.flush();
        Log.v("LogToSD", tag.trim() + s.trim());
    }


  
    //Pick a good place for calling the shutdown method
    //when all of your application do no more things that requires logging;
    //the next writeLog starts a new log
    public static void shutdown(){
        if(outFile != null) {
            outFile.close();
            outFile = null;
        }
    }
}
