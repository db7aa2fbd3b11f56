package com.selretro.gflashplus;

import android.util.Log;

import com.selretro.utils.GwhizApplication;
import com.selretro.utils.IAPActivityHelperInterface;

/**
 * The app's Application: owns the process-wide database adapter and creates the in-app purchase
 * helper named by R.string.iapActivityHelperClass.
 */
public class Application extends GwhizApplication {

    /** Held by the Application instance, so that it lives exactly as long as the application. */
    private GFlashDbAdapter db = null;

    /**
     * The one database adapter of the process, opened with the application context on first use.
     */
    public static synchronized GFlashDbAdapter getDB() {
        Application app = (Application) getInstance();
        if (app.db == null) {
            app.db = new GFlashDbAdapter(app.getApplicationContext());
        }
        return app.db;
    }

    public static String getLicenseKey() {
        return getContext().getString(R.string.licenseKey);
    }

    public static IAPActivityHelperInterface createIAPActivityHelper(IAPObserverClass observer) {
        String className = getContext().getString(R.string.iapActivityHelperClass);
        try {
            IAPActivityHelperInterface helper =
                    (IAPActivityHelperInterface) Class.forName(className).newInstance();
            helper.setObserver(observer);
            return helper;
        } catch (Exception e) {
            Log.e(Data.APP_ID, "cannot create " + className, e);
            throw new RuntimeException(e);
        }
    }
}
