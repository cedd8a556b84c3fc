/*
 * Shows intruder photos from a hidden folder on external storage as a list, newest first. Each row
 * shows the capture time and, when one was recorded, the app that was in use, looked up through
 * IntruderDataStore. refreshList reloads intruderItems from disk and either attaches the adapter
 * or notifies it; the adapter reads that list directly, so the list must be reloaded before
 * notifying. Tapping a photo swaps the list for a full-size view and sets fullImageShown, and
 * showList reverses this. isShowing tracks whether the view lies between creation and onStop.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import inno.calculator.vault.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import kk.commonutils.AdUtils;
import kk.gallerylock.MyApplication;

public class IntruderSelfieFragment extends Fragment {
    /**
     * Rows in display order, rebuilt by loadIntruderItems and read by the adapter.
     */
    private ArrayList<IntruderItem> intruderItems = new ArrayList<>();

    private SimpleDateFormat dateFormat;

    private ListView listView;
    private IndividualSettingActivity activity;
    private LinearLayout hintsContainer;
    private TextView newIntruderCountText;
    private ImageView fullImage;
    public AdView adView;
    private IntruderAdapter intruderAdapter;
    /**
     * Set true in onCreateView and false in onStop.
     */
    public boolean isShowing = false;
    /**
     * True while the full image covers the list; cleared by showList.
     */
    public boolean fullImageShown = false;

    /**
     * One row: photo path, formatted modification time, and a package name that is empty when none
     * was stored for that path.
     */
    private class IntruderItem {
        String path;
        String date;
        String pkg;

        public String getFilePath() {
            return path;
        }

        public void setFilePath(String filePath) {
            this.path = filePath;
        }

        public String getTime() {
            return date;
        }

        public void setTime(String time) {
            this.date = time;
        }

        public String getPackageName() {
            return pkg;
        }

        public void setPackageName(String packageName) {
            this.pkg = packageName;
        }


    }

    /**
     * Returns from the full-image view to the list; the hints container stays hidden.
     */
    public void showList() {
        fullImageShown = false;
        fullImage.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        isShowing = true;
        View v = inflater.inflate(R.layout.settings_intruder_selfi_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.listview1);
        fullImage = (ImageView) v.findViewById(R.id.fullimage1);

        activity = (IndividualSettingActivity) getActivity();
        hintsContainer = (LinearLayout) v.findViewById(R.id.hints_container);
        newIntruderCountText = (TextView) v.findViewById(R.id.new_intruder_count_text);
        // The count of unseen captures is shown once and then reset to zero with commit, so the
        // hint appears only on the first visit after new captures.
        if (activity.preferences.getInt("new_intruder_count", 0) >= 1) {
            hintsContainer.setVisibility(View.VISIBLE);
            newIntruderCountText.setText(String.format(getString(R.string.new_intruder_selfies_captured),
                    activity.preferences.getInt("new_intruder_count", 0)));
            activity.preferences.edit().putInt("new_intruder_count", 0).
                    commit();
        } else {
            hintsContainer.setVisibility(View.GONE);
        }
        adView = (AdView) v.findViewById(R.id.adView);
        AdUtils.loadBannerAd(adView, activity);
        // Must be set before refreshList, because loadIntruderItems formats each file time with
        // it; the pattern gives abbreviated month, day, year and 12-hour time with an AM/PM
        // marker.
        dateFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a");
        refreshList();
        return v;
    }

    /**
     * Binds intruderItems to recycled row views; each row keeps a ViewHolder in its tag, so the
     * view lookups happen only when a row is first inflated.
     */
    private class IntruderAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public IntruderAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        private class ViewHolder {
            ImageView photo;
            TextView date;
            ImageView app_icon;
            ImageView remove;
        }

        @Override
        public int getCount() {
            return intruderItems.size();
        }

        @Override
        public Object getItem(int position) {
            return intruderItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * Rows never take list clicks; the photo and delete views carry their own listeners
         * instead.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.settings_intruder_selfi_fragment_items, null);
                holder.app_icon = (ImageView) convertView.findViewById(R.id.intruder_icon);
                holder.photo = (ImageView) convertView.findViewById(R.id.imagechild1);
                holder.date = (TextView) convertView.findViewById(R.id.time_text);
                holder.remove = (ImageView) convertView.findViewById(R.id.intruder_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final IntruderItem item = intruderItems.get(position);
            Glide.with(IntruderSelfieFragment.this).load(intruderItems.get(position).getFilePath())
                    .centerCrop()
                    .placeholder(R.drawable.album_placeholder_images)
                    .into(holder.photo);
            // A non-empty package shows that app's icon and its name in red before the time; an
            // empty package falls back to the default icon and the plain time.
            if (item.getPackageName().length() > 0) {
                MyApplication.picasso.load("app-icon:" + item.getPackageName())
                        .placeholder(R.drawable.intruder_icon)
                        .error(R.drawable.intruder_icon).into(holder.app_icon);
                // The app name is HTML-encoded before being wrapped in markup, so characters such
                // as < or & in it are shown as they are and not parsed.
                String label = "<font color=\"red\">" + TextUtils.htmlEncode(IntruderDataStore.getAppLabel(activity, item.getPackageName())) + "</font>" + " at " + item.getTime();
                // The fromHtml overload that takes flags exists only from API 24; older versions
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Display it using `fromHtml(String, int)`.
                    holder.date.setText(Html.fromHtml(label, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    // Display it using `fromHtml(String)`.
                    holder.date.setText(Html.fromHtml(label));
                }
            } else {
                holder.app_icon.setImageResource(R.drawable.intruder_icon);
                holder.date.setText(item.getTime());
            }
            // Listeners are attached again on every bind and capture this position's item, so a
            // recycled view acts on the row it currently shows.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fullImageShown = true;
                    listView.setVisibility(View.GONE);
                    hintsContainer.setVisibility(View.GONE);
                    fullImage.setVisibility(View.VISIBLE);
                    Glide.with(IntruderSelfieFragment.this).load(item.getFilePath()).into(fullImage);
                }
            });
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the photo, drops its record from the store, then reloads and
                    // notifies the list.
                    new File(item.getFilePath()).delete();
                    IntruderDataStore.removeIntruder(activity, item.getFilePath());
                    refreshList();
                }
            });
            return convertView;
        }


    }

    /**
     * Rebuilds intruderItems from the folder contents, not from the store, so a photo with no
     * record still appears with an empty package, and a record whose file is gone is not shown. An
     * empty folder, or a null result from listFiles, leaves the list empty.
     */
    private void loadIntruderItems() {
        intruderItems.clear();
        HashMap<String, String> intruderMap = IntruderDataStore.loadIntruderMap(activity);
        File intruderFolder = new File(Environment.getExternalStorageDirectory().toString() + "//.innocalvault/intruder");
        if (intruderFolder.exists()) {
            File[] files = intruderFolder.listFiles();
            if (files != null && files.length > 0) {
                // Sorts by modification time, newest first: a file modified at 2000 ms comes
                // before one modified at 1000 ms, because f2 is compared to f1.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });
                for (File file : files) {
                    IntruderItem item = new IntruderItem();
                    item.setFilePath(file.toString());
                    item.setTime(dateFormat.format(new Date(file.lastModified())));
                    // The package lookup needs an exact match between File.toString() and the
                    // filepath stored in IntruderDataStore.
                    item.setPackageName((intruderMap.containsKey(file.toString()) ? intruderMap.get(file.toString()) : ""));
                    intruderItems.add(item);

                }
            }
        }
    }

    /**
     * The first call creates and attaches the adapter; later calls only notify it, since it reads
     * the same list that loadIntruderItems has just refilled.
     */
    private void refreshList() {
        loadIntruderItems();
        if (intruderAdapter == null) {
            intruderAdapter = new IntruderAdapter(activity);
            listView.setAdapter(intruderAdapter);
        } else {
            intruderAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;
    }

}
