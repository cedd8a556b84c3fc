/*
 * Keeps a list of intruder captures in a private file named intruder_data under the app's files
 * directory, each entry pairing a photo file path with a package name. The list is a JSON array
 * string, written and read with Java object serialization. Every change reads the whole string,
 * rebuilds the array and rewrites the file. loadIntruderMap turns the list into a path-to-package
 * map for display, and getAppLabel resolves a package to its visible app name.
 */
package app.settings;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntruderDataStore {
    /**
     * Returns the label of an installed package, or an empty string when the package is not found.
     */
    public static String getAppLabel(Activity activity, String pkg) {
        final PackageManager pm = activity.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "");
    }

    /**
     * On a duplicate filepath the later entry wins, because put overwrites. A missing or
     * unreadable file gives an empty map, and malformed JSON stops the loop, keeping only the
     * entries read so far.
     */
    public static HashMap<String, String> loadIntruderMap(Activity activity) {
        HashMap<String, String> map = new HashMap<>();
        try {
            String content_read = readIntruderData(activity);
            if (content_read != null) {
                JSONArray ja = new JSONArray(content_read);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject obj = ja.getJSONObject(i);
                    String filepath = obj.getString("filepath");
                    String pkg = obj.getString("pkg");
                    map.put(filepath, pkg);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Replaces the whole file with data; any exception is swallowed, so callers get no signal of
     * success.
     */
    private static void saveIntruderData(String data, Activity activity) {

        FileOutputStream fout;
        ObjectOutputStream oos;
        try {
            fout = new FileOutputStream(activity.getFilesDir() + "/intruder_data");
            oos = new ObjectOutputStream(fout);
            oos.writeObject(data);
            oos.close();
        } catch (Exception ignored) {

        }

    }

    /**
     * Appends one entry without checking for an existing entry with the same path. Both branches
     * build the same object and differ only in starting from the stored array or from an empty
     * one.
     */
    public static void addIntruder(String filepath, String pkg, Activity activity) {
        try {
            JSONArray ja;
            String content_read = readIntruderData(activity);
            if (content_read != null) {

                ja = new JSONArray(content_read);
                JSONObject obj = new JSONObject();
                obj.put("filepath", filepath);
                obj.put("pkg", pkg);
                ja.put(obj);
                Logger.json(ja.toString());
                saveIntruderData(ja.toString(), activity);
            } else {
                ja = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("filepath", filepath);
                obj.put("pkg", pkg);
                ja.put(obj);
                Logger.json(ja.toString());
                saveIntruderData(ja.toString(), activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the file does not exist and when reading or casting fails, so callers
     * treat the two cases alike.
     */
    private static String readIntruderData(Activity activity) {
        if (new File(activity.getFilesDir() + "/intruder_data").exists()) {
            ObjectInputStream ois = null;
            String s_data = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(activity.getFilesDir() + "/intruder_data"));
                s_data = (String) ois.readObject();

                ois.close();
            } catch (Exception ignored) {

            }
            return s_data;
        }
        return null;
    }

    /**
     * Drops every entry whose filepath equals the argument, copies the others into a new array,
     * and rewrites the file even when nothing matched. Returns true only if at least one entry was
     * removed: with three stored and one match, kept has two, and 2 < 3 gives true. Returns false
     * when there is no stored data or on any error.
     */
    public static boolean removeIntruder(Activity activity, String filepath) {
        try {
            String content_read = readIntruderData(activity);
            if (content_read != null) {
                JSONArray kept = new JSONArray();
                JSONArray stored = new JSONArray(content_read);
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject obj = stored.getJSONObject(i);
                    String path = obj.getString("filepath");
                    if (!path.equals(filepath)) {
                        JSONObject objs = new JSONObject();
                        objs.put("filepath", obj.getString("filepath"));
                        objs.put("pkg", obj.getString("pkg"));
                        kept.put(objs);
                        Logger.i(obj.getString("filepath"));
                    }

                }
                Logger.json(kept.toString());
                saveIntruderData(kept.toString(), activity);
                return kept.length() < stored.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
