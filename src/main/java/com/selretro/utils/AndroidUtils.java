/*
 * Static helpers for storage paths, assets, downloads, images and zip archives. downloadFile and
 * the stream form of unzip share the private copy loop, which writes in 8 KB blocks, closes the
 * output stream itself and can report progress in megabytes. loadImage keeps fetched images in the
 * cache directory and hands them to a view on the main thread.
 */
package com.selretro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.selretro.gflashplus.ProgressUpdater;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android helpers shared by the apps: storage paths, files, images and zips.
 */
public class AndroidUtils {

    public static final String LOG_ID = "gwhiz";

    /**
     * In-app purchases are not offered on a Nook build.
     */
    public static boolean supportsInAppPurchases(Context context) {
        // Reads a boolean resource, so the answer is fixed by the build's resources rather than
        // checked at run time.
        return !context.getResources().getBoolean(R.bool.isNook);
    }

    /**
     * A path in the app's own storage for a file that the app keeps for itself.
     */
    public static String getTempFilename(String name) {
        return GwhizApplication.getDataFilesPath(name);
    }

    /**
     * The decoded image, or null when the file is missing or not an image.
     */
    public static Bitmap loadBitmap(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * The asset's text; empty when it can't be read.
     */
    public static String readEntireAssetFile(Context context, String path) {
        try {
            // Any IOException is logged and turned into an empty string, so callers can't tell an
            // unreadable asset from an empty one.
            return DataManager.readAssetFile(context, path).toString();
        } catch (IOException e) {
            Log.e(LOG_ID, "cannot read asset " + path, e);
            return "";
        }
    }

    /**
     * Unzips the stream into the folder. Returns false when the zip can't be read.
     */
    public static boolean unzip(InputStream zipStream, String destDir) {
        try {
            ZipInputStream zip = new ZipInputStream(zipStream);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made for each file because an archive may list a file
                    // before, or without, its directory entry.
                    file.getParentFile().mkdirs();
                    // copy closes only the FileOutputStream, so the ZipInputStream stays open and
                    // getNextEntry can move on to the next entry.
                    copy(zip, new FileOutputStream(file), null, null);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_ID, "unzip failed", e);
            return false;
        }
    }

    /**
     * Unzips a password-protected zip file into the folder.
     */
    public static void unzip(String zipFile, String password, String destDir) throws ZipException {
        // zip4j extracts every entry, using the password for encrypted ones, and reports failures
        // as ZipException. A null password throws NullPointerException at toCharArray.
        new ZipFile(zipFile, password.toCharArray()).extractAll(destDir);
    }

    /**
     * Downloads the URL to the file. The updater, when given, is told the megabytes read so far,
     * filled into the format's %.1f.
     */
    public static void downloadFile(URL url, String file, ProgressUpdater updater, String format) throws IOException {
        // The target path must have a parent folder, because getParentFile is dereferenced before
        // anything is downloaded.
        new File(file).getParentFile().mkdirs();
        InputStream in = url.openStream();
        try {
            // copy closes the output stream and the finally here closes the input, so both are
            // closed even when the transfer throws.
            copy(in, new FileOutputStream(file), updater, format);
        } finally {
            in.close();
        }
    }

    /**
     * Fetches the image into the app's cache the first time, and shows it in the view when one is
     * given. The fetch runs in the background; the view is set on the main thread.
     */
    public static void loadImage(final URL url, final ImageView view) {
        // The cache name joins the host and the path, with slashes turned into underscores: host h
        // with path /a/b.png gives h_a_b.png. The query string is not part of the name, so URLs
        // that differ only in their query share one file.
        final File cached = new File(GwhizApplication.getContext().getCacheDir(),
                url.getHost() + url.getPath().replace('/', '_'));
        // A cached file is decoded on the calling thread and set on the view at once, so a caller
        // passing a view must be on the main thread.
        if (cached.exists()) {
            if (view != null) {
                view.setImageBitmap(loadBitmap(cached));
            }
            return;
        }
        Thread fetch = new Thread() {
            @Override
            public void run() {
                try {
                    // Downloading to a .part file and renaming only after success keeps a
                    // half-written file from ever passing the exists check above.
                    File part = new File(cached.getPath() + ".part");
                    downloadFile(url, part.getPath(), null, null);
                    part.renameTo(cached);
                } catch (IOException e) {
                    Log.e(LOG_ID, "cannot load " + url, e);
                    return;
                }
                if (view != null) {
                    // The fetch thread may not touch the view, so decoding and setting the bitmap
                    // are posted to a Handler on the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(loadBitmap(cached));
                        }
                    });
                }
            }
        };
        fetch.start();
    }

    private static void copy(InputStream in, OutputStream out, ProgressUpdater updater, String format) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            String lastMessage = null;
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                total += count;
                if (updater != null) {
                    // Example: with format "%.1f MB", 1,572,864 bytes read gives 1.5 MB. The
                    // message is sent only when its text changes, so the next 8 KB blocks that
                    // still round to 1.5 send nothing.
                    String message = String.format(format, total / (1024f * 1024f));
                    if (!message.equals(lastMessage)) {
                        updater.updateProgressMessage(message);
                        lastMessage = message;
                    }
                }
            }
        } finally {
            out.close();
        }
    }
}
