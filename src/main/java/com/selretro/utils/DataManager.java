package com.selretro.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Utility methods for storing and reading named variables.
 */
public class DataManager {
    
    /**
     * 24*60*60*1000 = 86,400,000 ms, computed in int arithmetic, which it fits, then widened to
     * long.
     */
    public static final long MILLISECONDS_PER_DAY = 24*60*60*1000;
    public static final long MILLISECONDS_PER_WEEK = 7 * MILLISECONDS_PER_DAY;
    
    // variable names
    public static final String VAR_ASSETS_UNZIPPED = GwhizApplication.APP_ID + "AssetsUnzipped";
    
    
    /**
     * Public and not final, so reassigning it changes how saveVar encodes text. readVar decodes
     * with the platform default charset instead.
     */
    public static String UTF8_ENCODING = "UTF-8";
   
    
    /**
     * Saves the new value of the named variable into storage.
     * If the variable does not already exist it will be created.
     * If something goes wrong with the save operation an exception
     * will get thrown.
     */
    public static void saveVar(String name, String value) throws IOException {
        // Overwrites any existing value; the file is created if missing.
        OutputStream out = new FileOutputStream(getFilename(name));
        out.write(value.getBytes(UTF8_ENCODING));
        out.close();
   }
    
    /**
     * Returns the filename to store this variable in.
     */
    private static String getFilename(String varName) {
        // The name is appended directly after "datafiles" with no separator, e.g. "x" gives
        // ".../datafilesx". It relies on GwhizApplication.onCreate having already set the
        // instance.
        return "/data/data/" + GwhizApplication.getContext().getPackageName() + "/datafiles" + varName;
    }
    
    /**
     * A missing variable is a no-op, and the result of delete is ignored.
     */
    public static void deleteVar(String name) {
        File f = new File(getFilename(name));
        f.delete();
    }
    
    /**
     * Returns the current value of the named variable, or null if it doesn't exist
     * or there is some other error.
     */
    public static String readVar(String name) {
        String retVal = null;
        try {
            File file = new File(getFilename(name));
            // The buffer is sized from the file length, which is 0 for a missing file; the open
            // below then throws FileNotFoundException.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(getFilename(name));
            in.read(buffer);
            in.close();
            // Decoded with the platform default charset.
            retVal = new String(buffer);            
        }
        catch (FileNotFoundException ex) {
            // ignore this
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Null for a missing file or any I/O error.
        return retVal;
    }
    
    /**
     * Read the named variable, using the specified default value and return that if the
     * variable does not exist.
     */
    public static String readVar(String name, String defaultValue) {
        // A stored empty string is returned as is, not replaced by the default.
        String retVal = readVar(name);
        if (retVal != null) {
            return retVal;
        }
        else {
            return defaultValue;
        }
    }
    
    /**
     * Returns the value of the named variable as an integer.
     * If it is null or not an integer, return the default value.
     */
    public static int readInt(String varName, int defaultValue) {
        String s = readVar(varName);
        int retVal = defaultValue;
        try {
            // parseInt(null) throws and is caught, so a missing variable gives the default; so
            // does text such as " 12".
            retVal = Integer.parseInt(s);
        } catch (Exception e) {
            // Use the default value
        }
        return retVal;
    }
    
    public static void saveInt(String varName, int value) throws IOException {
         // Stored as decimal text, e.g. -5 becomes "-5", which readInt parses back.
         saveVar(varName, "" + value);
    }
    
    /**
     * Returns the value of the named variable as a boolean.
     * If it is null or empty, return the default value.
     */
    public static boolean readBoolean(String varName, boolean defaultValue) {
        String s = readVar(varName);
        boolean retVal = defaultValue;
        // parseBoolean is true only for "true" in any case, so other non-empty text gives false
        // rather than the default.
        if (s != null && !"".equals(s)) {
            retVal = Boolean.parseBoolean(s);
        }
        return retVal;
    }
    
    public static void saveBoolean(String varName, boolean value) throws UnsupportedEncodingException, IOException {
         saveVar(varName, "" + value);
    }
    
    /**
     * A missing or unreadable file gives a new empty list, never null. The cast does not check the
     * element type.
     */
    public static ArrayList<Integer> readIntList(String varName) {
        ArrayList<Integer> retVal = null;
        Serializable o = readSerializable(varName);
        if (o == null) {
            retVal = new ArrayList<Integer>();
        } else {
            retVal = (ArrayList<Integer>) o;
        }
        return retVal;
    }
    
    public static void saveIntList(String varName, ArrayList<Integer> intList) throws UnsupportedEncodingException, IOException {
        saveSerializable(varName, intList);
    }

    public static ArrayList<Float> readFloatList(String varName) {
        ArrayList<Float> retVal = null;
        Serializable o = readSerializable(varName);
        if (o == null) {
            retVal = new ArrayList<Float>();
        } else {
            retVal = (ArrayList<Float>) o;
        }
        return retVal;
    }
    
    public static void saveFloatList(String varName, ArrayList<Float> floatList) throws UnsupportedEncodingException, IOException {
        saveSerializable(varName, floatList);
    }

    public static ArrayList<Boolean> readBooleanList(String varName) {
        ArrayList<Boolean> retVal = null;
        Serializable o = readSerializable(varName);
        if (o == null) {
            retVal = new ArrayList<Boolean>();
        } else {
            retVal = (ArrayList<Boolean>) o;
        }
        return retVal;
    }
    
    public static void saveBooleanList(String varName, ArrayList<Boolean> booleanList) throws UnsupportedEncodingException, IOException {
        saveSerializable(varName, booleanList);
    }

    /**
     * Written in Java serialization format, not as text, so these variables must be read with
     * readSerializable and not readVar.
     */
    public static void saveSerializable(String name, Serializable value) throws FileNotFoundException, IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFilename(name)));
        out.writeObject(value);
        out.close();
   }

    public static Serializable readSerializable(String name) {
        Serializable retVal = null;
        try (FileInputStream file = new FileInputStream(getFilename(name))) {
            // Any failure, including a missing file or a class that can't be loaded, is printed
            // and gives null; the file is closed either way.
            ObjectInputStream in = new ObjectInputStream(file);
            Object deserialized = in.readObject();
            in.close();
            retVal = (Serializable) deserialized;
        }
        catch (Exception ex) {
            System.out.println("readSerializable caught " + ex + " for " + name);
        }
        return retVal;
    }
    
    
    /**
     * Every line gets "\n", so "\r\n" endings become "\n" and the last line always ends with a
     * newline.
     */
    public static StringBuffer readAssetFile(Context context, String filePath) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath)));
        StringBuffer results = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null) {
            results.append(line + "\n");
        }
        in.close();
        return results;
    }

}
