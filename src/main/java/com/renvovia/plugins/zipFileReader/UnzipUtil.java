/*
 * Extracts every entry of a zip file into a destination folder and records the first extracted
 * file whose name contains "index" in the static htmlFile. The constructor stores both paths,
 * makes the destination folder with _dirChecker and then calls unzip, so creating an instance does
 * the whole extraction. Each entry is checked with isInsideLocation against the canonical
 * destination before anything is written.
 */
package com.renvovia.plugins.zipFileReader;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil
{
    private String _zipFile;
    private String _location;
    /**
     * Static, so it holds the outcome of the latest extraction across all instances: either an
     * entry name or the text "html file does not exists".
     */
    static String htmlFile;
   

    public static String getHtmlFile() {
		return htmlFile;
	}

	public static void setHtmlFile(String htmlFile) {
		UnzipUtil.htmlFile = htmlFile;
	}

	/**
	 * location should end with a separator, since _dirChecker joins it to entry names without
	 * adding one.
	 */
	public UnzipUtil(String zipFile, String location) throws IOException
    {
        _zipFile = zipFile;
        _location = location;

        _dirChecker("");
        unzip();
    }

    public void unzip() throws IOException
    {
        try (ZipFile zip =new ZipFile(new File(_zipFile), ZipFile.OPEN_READ))
        {
            
            ZipEntry ze = null;
            String indexName = null;
           
            Enumeration<? extends ZipEntry> zipFileEntry=zip.entries();
            while (zipFileEntry.hasMoreElements()) {
                ze=zipFileEntry.nextElement();                
                Log.v("UnzipFile", "Unzipping " + ze.getName()); 
                
                if(ze.isDirectory()) {
                    // Directory entries that resolve outside the destination are skipped without
                    // error.
                    if (isInsideLocation(new File(_location + ze.getName()))) {
                        _dirChecker(ze.getName());
                    }
                    
                } else {
                	InputStream is=zip.getInputStream(ze);
					BufferedInputStream buffInnerInputStream=new BufferedInputStream(is);
					
					Log.d("UnzipUtil", "location:: "+_location);
					
					// 1024*10*1024 is 10,485,760 bytes, a 10 MiB buffer allocated afresh for each
					// file entry; the same size is used for the output buffer.
					byte buffer[] = new byte[1024*10*1024];       
      				BufferedOutputStream bufferoutputstream; 
       				FileOutputStream innerfileoutputstream;
       			
                       
                    String str = ze.getName();                   
                    // With location "/sdcard/course/" and entry "lessons/index.html" this is
                    // "/sdcard/course/lessons/index.html". An entry such as "../a.txt" resolves to
                    // "/sdcard/a.txt", fails the check below and is skipped.
                    File f = new File(_location +File.separator + str);
                    if (!isInsideLocation(f)) {
                        buffInnerInputStream.close();
                        continue;
                    }
                    // Parent folders are made here because an archive need not list directory
                    // entries before the files inside them.
                    new File(f.getParent()).mkdirs();
                    // The recorded name is the entry path relative to the destination, for example
                    // "lessons/index.html".
                    if (indexName == null && str.contains("index")) {
                        indexName = str;
                    }
                    
                    innerfileoutputstream = new FileOutputStream(f); 
                	bufferoutputstream = new BufferedOutputStream(innerfileoutputstream,1024*10*1024); 
                    
                    int n=-1;      
                    try {
                    while ((n = buffInnerInputStream.read(buffer, 0,1024*10*1024)) != -1) 
     	            { 
     	             bufferoutputstream.write(buffer, 0, n); 
     	            } 
                    
                    bufferoutputstream.flush();
                    } finally {
                    bufferoutputstream.close();
                    buffInnerInputStream.close();
                    }
                   
                }
            }   
            // The first extracted file whose name contains "index" becomes htmlFile. Without one,
            // including for an empty archive, it gets "html file does not exists".
            if (indexName != null) {
                Log.v("file names",indexName);
                if(indexName.contains("index")){
                	Log.v("UnzipFile", "file present");
                	this.setHtmlFile(indexName);
                }
                else
                	this.setHtmlFile("html file does not exists");
            } else {
                this.setHtmlFile("html file does not exists");
            }
        } catch(IOException e) {
            // IO errors are logged, clear htmlFile and reach the caller.
            Log.d("UnzipFile", "IOException", e); 
            e.printStackTrace();
            this.setHtmlFile("html file does not exists");
            throw e;
        }
    }

    // true when the file resolves to a path inside the extraction folder
    private boolean isInsideLocation(File f) throws IOException
    {
        // The trailing separator stops a sibling such as "/sdcard/course2" from passing as inside
        // "/sdcard/course"; canonical paths resolve ".." and symbolic links first.
        String base = new File(_location).getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }

    private void _dirChecker(String dir)
    {
    	String path=_location + dir;
        File f = new File(path);

        // A plain file sitting at the path is deleted so that the folder can be made; an existing
        // folder is left untouched.
        if(!f.isDirectory()) {
        	if (f.exists())
        	{
                Log.d("UnzipUtil", "deleting existing folder");
                f.delete();
            } 	
            f.mkdirs();
        }
    }
}
