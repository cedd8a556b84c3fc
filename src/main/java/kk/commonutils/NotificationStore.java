/*
 * Supplies a list of suggestion items, from a server when the network is up and otherwise from a
 * local cache. loadNotifications picks the route. fetchNotifications POSTs a form, parses the JSON
 * reply into NotificationItem objects and, on success, overwrites the cache file notification_data
 * through Java serialization; loadCachedNotifications reads that file back. Callers must handle
 * three outcomes: a filled list, an empty list after a failed fetch, and null when the cache is
 * missing or unreadable.
 */
package kk.commonutils;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationStore {

    /**
     * Joins pairs as URL-encoded name=value with & between them, using each part's toString.
     * Example: the two pairs built in fetchNotifications give
     * Method=Suggestion&AppName=applications; an empty list gives an empty string.
     */
    private static String encodeForm(List<Pair> nameValuePairs) throws
            UnsupportedEncodingException {

        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for (Pair param : nameValuePairs) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append("&");
            }
            stringBuilder.append(URLEncoder.encode(param.first.toString(), "UTF-8"));
            stringBuilder.append("=");
            stringBuilder.append(URLEncoder.encode(param.second.toString(), "UTF-8"));
        }
        return stringBuilder.toString();
    }

    /**
     * When the network is up, a failed fetch returns an empty list and does not fall back to the
     * cache.
     */
    public static ArrayList<NotificationItem> loadNotifications(Activity activity) {
        if (DeviceInfo.isNetworkAvailable(activity)) {
            return fetchNotifications(activity);
        } else {
            return loadCachedNotifications(activity);
        }
    }

    /**
     * Overwrites the cache with the whole list. writeObject needs every item to be Serializable,
     * and any error is swallowed, leaving the old or a partial file.
     */
    private static void saveNotifications(ArrayList<NotificationItem> arrayList, Activity
            activity) {
        try {

            FileOutputStream fos = new FileOutputStream(activity.getFilesDir()
                    +
                    "/notification_data");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(arrayList);
            oos.close();
        } catch (Exception e) {

        }
    }

    private static ArrayList<NotificationItem> fetchNotifications(Activity activity) {
        ArrayList<NotificationItem> notificationItems = new ArrayList<>();

        try {
            // The system property "vault.suggestions.url" points this at another server (stubs/server).
            String httpURL = System.getProperty("vault.suggestions.url", "https://www.suggestions.example/mobileAPI/index.php");

            URL mURL = new URL(httpURL);

            HttpURLConnection httpURLConnection = (HttpURLConnection) mURL.openConnection();

            // Waits up to 15 s to connect and 10 s per read before throwing, and the catch turns
            // that into an empty result.
            httpURLConnection.setReadTimeout(1000 * 10);
            httpURLConnection.setConnectTimeout(1000 * 15);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            List<Pair> postDataParams = new ArrayList<>();

            postDataParams.add(new Pair("Method", "Suggestion"));
            postDataParams.add(new Pair("AppName", "applications"));

            // The request body is written here; the response code is read only after the writer is
            // closed.
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeForm(postDataParams));

            writer.flush();
            writer.close();
            os.close();
            int responseCode = httpURLConnection.getResponseCode();
            String serverResponse = "";
            // Any non-200 code leaves serverResponse empty, so the JSONObject constructor below
            // throws and an empty list is returned.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader
                        (httpURLConnection.getInputStream()));

                StringBuffer response = new StringBuffer("");
                // Only the first line of the body is read, so the JSON must arrive on a single
                // line to parse.
                String line = reader.readLine();
                if (line != null) {
                    response.append(line);
                }

                reader.close();

                serverResponse = response.toString();
            }

            JSONObject jsonResponse = new JSONObject(serverResponse);
            // Expected shape: output.Result.status and, on success, an output.Suggestion array.
            jsonResponse = jsonResponse.getJSONObject("output");
            JSONObject resultObj = jsonResponse.getJSONObject("Result");
            String status = resultObj.getString("status");

            Logger.json(serverResponse);

            // When status is anything other than "success", an empty list is returned and the
            // cached list is kept.
            if (status.equals("success")) {
                JSONArray results = jsonResponse.getJSONArray("Suggestion");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject jsonObject = results.getJSONObject(i);
                    NotificationItem notificationItem = new NotificationItem();
                    notificationItem.setTitle(jsonObject.getString("Title"));
                    notificationItem.setDescription(jsonObject.getString("Description"));
                    notificationItem.setLink(jsonObject.getString("Link"));
                    notificationItem.setImgPath(jsonObject.getString("ImgPath"));
                    // "0" means false; any other string, including an empty one, means true.
                    notificationItem.setNotification
                            (!jsonObject.getString("Notification").equals("0"));

                    notificationItems.add(notificationItem);
                }

                // Runs only when parsing succeeded; an exception thrown partway through a parse
                // leaves the old cache in place and returns the items added so far.
                saveNotifications(notificationItems, activity);
            }
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }

        return notificationItems;
    }

    /**
     * Returns null, not an empty list, when the file is absent or cannot be read or cast.
     */
    private static ArrayList<NotificationItem> loadCachedNotifications(Activity activity) {
        try {
            File file = new File(activity.getFilesDir() + "/notification_data");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(activity.getFilesDir()
                        +
                        "/notification_data");

                ObjectInputStream ois = new ObjectInputStream(fis);
                // The cast is unchecked, so element types are not verified here; only an object
                // that is not an ArrayList fails at this line.
                ArrayList<NotificationItem> notificationItems = (ArrayList<NotificationItem>) ois
                        .readObject();
                ois.close();
                return notificationItems;
            } else {
                return null;
            }

        } catch (Exception e) {
            return null;
        }
    }

}
