package com.selretro.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extend the Application class, in order to access the files directory after apk install.
 */
public class GwhizApplication extends Application {

    public final static String APP_ID = "gwhiz";
    
    /**
     * Null until onCreate runs, so getContext and DataManager paths can't be used before then.
     */
    private static GwhizApplication instance;
    
    public static GwhizApplication getInstance() {
        return instance;
    }

    public static Context getContext(){
        return instance;
    }

    @Deprecated
    public  static String getDataFilepath(String fileName) {
        // Points at the package root, while getDataFilesPath uses the files directory.
        String retVal = "/data/data/" + instance.getApplicationContext().getPackageName() + "/" + fileName;
        Log.d(APP_ID, "*************************************");
        Log.d(APP_ID, "getDataFilepath returning " + retVal);
        Log.d(APP_ID, "filesDir = " + instance.getApplicationContext().getFilesDir().getPath());
        Log.d(APP_ID, "rsrcPath = " + instance.getApplicationContext().getPackageResourcePath());
        Log.d(APP_ID, "pkgCdPath= " + instance.getApplicationContext().getPackageCodePath());
        Log.d(APP_ID, "cacheDir = " + instance.getApplicationContext().getCacheDir());
        Log.d(APP_ID, "*************************************");

        return retVal;
    }
    
    /**
     * The path into the files directory where assets will be unzipped.
     */
    public static String getDataFilesPath(String fileName) {
        // With an empty name this gives the files directory plus "/", which is the unzip target.
        return instance.getApplicationContext().getFilesDir().getPath() + "/" + fileName;
    }
    
    /** (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        Log.d(APP_ID, "GwhizApplication.onCreate");
        // Must be set before processZipFile, because DataManager builds its paths through
        // getContext.
        instance = this;
        super.onCreate();
        
        processZipFile();
    }
    
    
    /**
     * All the data and html files are stored in a big zip file.
     * If the zip file does not exist, just carry on.
     * 
     * If the zip file does exist, it is unzipped into the files directory.
     */
    private void processZipFile() {
        // Once this flag is saved as true, the zip is never processed again.
        if (DataManager.readBoolean(DataManager.VAR_ASSETS_UNZIPPED, false)) {
            // don't do anything - the zip file has already been processed
            return;
        }
        
        String zipFilename = "gwhiz.zip";
        
        // see if there is a gwhiz.zip file to unzip
        Log.d(APP_ID, "looking for " + zipFilename);
        
        // Starts true so a missing asset, where open throws IOException, is still marked done.
        // Only a false result from unzip leaves it false, so the next launch retries.
        boolean markDone = true;
        InputStream zipStream = null;
        try {
            zipStream = getAssets().open(zipFilename);
            if (zipStream != null) {
                Log.d(APP_ID, "unzipping");
                markDone = AndroidUtils.unzip(zipStream, getDataFilesPath(""));
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (zipStream != null) {
                try {zipStream.close();} catch (Exception ex) {}
            }
        }   
        try {
            // A failed save is only printed, so the unzip runs again on the next launch.
            DataManager.saveBoolean(DataManager.VAR_ASSETS_UNZIPPED, markDone);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
