/*
 * Shows the device's launchable apps with a lock toggle on each row and stores the chosen package
 * names in AppLockStore. Opening runs refreshView: without usage access it shows a prompt that
 * opens system settings; otherwise LoadAppsTask reads launcher activities off the main thread.
 * rebuildDisplayList then turns allApps into displayApps, with protected apps first and section
 * headers, and AppListAdapter draws it. Search swaps the adapter to searchResults, which share
 * AppInfo objects with displayApps, so toggles made while filtering still reach saveLockedApps.
 * lockOnResume and wasAdShown together decide whether leaving the screen finishes it with result
 * 1234.
 */
package app.applock.lock_ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.orhanobut.logger.Logger;

import common.permission.usage.UsageAccess;
import inno.calculator.vault.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kk.applock.services.DetectorService;
import kk.commonutils.AdUtils;
import kk.commonutils.FontUtils;
import kk.gallerylock.BaseActivity;
import kk.gallerylock.MyApplication;

public class ApplicationListActivity extends BaseActivity {


    private TextView titleView;
    private SearchTask searchTask;
    /**
     * Set by the interstitial check in onCreate and consumed by the next onResume, so the pause
     * caused by that ad does not close the screen.
     */
    private boolean wasAdShown;
    private ListView appList;
    private AppListAdapter adapter = null;
    private ProgressBar loadingProgress;
    private AdView adView;
    private Handler handler = new Handler();
    /**
     * True while a non-empty query is active. A SearchTask that runs after the query was cleared
     * checks it and shows the full list instead of its results.
     */
    private boolean searching = false;
    private RelativeLayout permissionLayout;
    private RelativeLayout appLockLayout;
    /**
     * Launcher apps sorted by label, replaced whole by each LoadAppsTask. displayApps is rebuilt
     * from it and holds the same AppInfo objects plus the installer row.
     */
    private ArrayList<AppInfo> allApps = new ArrayList<>();
    private ArrayList<AppInfo> displayApps = new ArrayList<>();
    /**
     * Subset of displayApps, cleared and refilled by each SearchTask run.
     */
    private ArrayList<AppInfo> searchResults = new ArrayList<>();

    /**
     * Decodes only the bounds of the badge drawable, not its pixels, and applies its aspect ratio
     * to the given width. For a 400x200 image and width 864 the result is 864 * 0.5 = 432.
     */
    private int scaleHeight(int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.alert_acess_badge, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        float aspectRatio = (float) imageHeight / imageWidth;
        return (int) (width * aspectRatio);
    }

    /**
     * Reuses the existing adapter by swapping its list and notifying it; a new adapter is created
     * only on the first call.
     */
    private void showApps(ArrayList<AppInfo> apps) {

        if (this.adapter != null || this.appList.getAdapter() != null) {
            adapter.setApps(apps);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new AppListAdapter(this, apps);
            appList.setAdapter(this.adapter);
        }


    }

    /**
     * Adds a row for the package installer, labelled App install/uninstall, whose locked flag
     * comes from the stored package list. It first moves the settings app to the front and then
     * inserts the installer before it. After the stable sort in rebuildDisplayList, the order
     * within each group is installer, settings, then the label order from LoadAppsTask.
     */
    private void addPackageInstaller() {

        String packageName = "com.android.packageinstaller";
        String[] lockedPackage = AppLockStore.getInstance(this).getLockedPackages();
        boolean isLocked = false;
        for (String pkg : lockedPackage) {
            if (packageName.equals(pkg)) {
                isLocked = true;
                break;
            }
        }


        //move settings to top
        AppInfo settings = null;
        for (AppInfo app : displayApps) {
            if (app.getPackageName().equalsIgnoreCase("com.android.settings")) {
                settings = app;
                break;
            }
        }

        if (settings != null) {
            displayApps.remove(settings);
            displayApps.add(0, settings);
        }

        try {
            // Throws NameNotFoundException when the device has no such package, and then no
            // installer row is added.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);//Flag 0 will provide basic info

            AppInfo app = new AppInfo();
            app.setIcon(ai.loadIcon(getPackageManager()));
            app.setSystemApp(true);
            app.setLocked(isLocked);
            app.setLabel("App install/uninstall");
            app.setAppName(ai.name);
            app.setPackageName(ai.packageName);
            displayApps.add(0, app);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread pool executor, so the load does not queue behind other AsyncTasks on the
     * default serial executor.
     */
    private void loadApps() {
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sizes the prompt from the screen width. On a 1080 px wide screen the card gets 1080 - 108 =
     * 972 px and the image 1080 - 216 = 864 px, with its height kept in proportion by scaleHeight.
     */
    private void showUsageAccessPrompt() {
        LinearLayout parentCarrierLayout = (LinearLayout) findViewById(R.id.parent_layout);
        int width = getResources().getDisplayMetrics().widthPixels;

        ViewGroup.LayoutParams layoutParams = parentCarrierLayout.getLayoutParams();
        layoutParams.width = width - (width / 10);

        ImageView image = (ImageView) findViewById(R.id.image1);
        image.getLayoutParams().width = width - (width / 10) * 2;
        image.getLayoutParams().height = scaleHeight(width - (width / 10) * 2);

        //handle got it button
        TextView got_it_button = (TextView) findViewById(R.id.got_it_button);
        got_it_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before leaving for system settings so onPause does not finish this
                // screen. Request code 9978 brings the user back through onActivityResult, which
                // calls refreshView to check access again.
                lockOnResume = false;
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivityForResult(intent, 9978);
            }
        });
    }

    /**
     * Needs allApps loaded first. It resets every section, adds the installer row, sorts locked
     * apps first, then marks headers. With locked A, B and unlocked C, D the sections become A=1
     * (Protected Apps), B=0, C=2 (All Apps), D=0. If nothing is locked, only the first row gets 2.
     * If every row is locked the loop never reaches an unlocked row, so no All Apps header
     * appears.
     */
    private void rebuildDisplayList() {
        displayApps.clear();
        for (AppInfo app : allApps) {
            // Sections are reset because the same AppInfo objects are reused across rebuilds, and
            // an old header would otherwise remain.
            app.setSection(0);
            displayApps.add(app);
        }

        addPackageInstaller();

        // Collections.sort is stable, so the label order from LoadAppsTask survives inside the
        // locked and unlocked groups.
        Collections.sort(displayApps, new ProtectedFirstComparator());

        if (displayApps.get(0).isLocked()) {
            displayApps.get(0).setSection(1);
            for (int i = 1; i < displayApps.size(); i++) {
                if (displayApps.get(i - 1).isLocked() && displayApps.get(i).isLocked()) {
                    displayApps.get(i).setSection(0);
                } else {
                    displayApps.get(i).setSection(2);
                    break;
                }
            }

        } else {
            displayApps.get(0).setSection(2);
        }


    }

    /**
     * Called on create and after returning from the usage access settings; when access is present
     * the list is reloaded each time.
     */
    private void refreshView() {
        if (UsageAccess.hasUsageAccess(this)) {
            appLockLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
            loadApps();
        } else {
            appLockLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            showUsageAccessPrompt();
        }
    }

    /**
     * Replaces the stored set with the locked package names of displayApps. It walks displayApps
     * rather than the visible list, so a toggle made during a search still saves every other
     * locked app.
     */
    public void saveLockedApps() {
        ArrayList<String> lockedPackages = new ArrayList<>();
        for (AppInfo app : displayApps) {
            if (app.isLocked()) {
                lockedPackages.add(app.getPackageName());
            }
        }
        AppLockStore.getInstance(this).saveLockedPackages(lockedPackages.toArray(new String[0]));
    }

    /**
     * Debounces typing: each non-empty query cancels the pending SearchTask and schedules a new
     * one 500 ms later, so only the last query typed within that window is searched. An empty
     * query stops searching and rebuilds the full list at once, which also re-sorts apps toggled
     * since the last rebuild.
     */
    public void filterApps(String query) {
        if (!TextUtils.isEmpty(query)) {
            searching = true;
            if (this.searchTask != null) {
                this.handler.removeCallbacks(this.searchTask);
            }
            this.searchTask = new SearchTask(query);
            this.handler.postDelayed(this.searchTask, 500L);
        } else {
            searching = false;
            rebuildDisplayList();
            showApps(displayApps);
        }
    }

    /**
     * Acts on every row of displayApps, even while a search shows only some of them. It stores
     * either all their package names or an empty list, then notifyDataSetChanged redraws the lock
     * icons.
     */
    public void setAllLocked(boolean locked) {

        if (locked) {
            ArrayList<String> lockedApps = new ArrayList<>();
            for (AppInfo app : displayApps) {
                app.setLocked(true);
                lockedApps.add(app.getPackageName());
            }

            AppLockStore.getInstance(this).saveLockedPackages(lockedApps.toArray(new String[0]));
        } else {
            ArrayList<String> lockedPackages = new ArrayList<>();
            for (AppInfo app : displayApps) {
                app.setLocked(false);
            }
            AppLockStore.getInstance(this).saveLockedPackages(lockedPackages.toArray(new String[0]));
        }

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child activity returning result 1234, the code this screen's onPause also sets when it
        // closes itself, finishes this screen as well.
        if (resultCode == 1234) {
            finish();
        } else if (requestCode == 9977 || requestCode == 9978) {
            Logger.i("back from outer permission");
            refreshView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.applock_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        this.setSupportActionBar(toolbar);
        titleView = (TextView) findViewById(R.id.topbar_title);
        titleView.setText(getString(R.string.app_lock));
        this.configureActionBar(this.getSupportActionBar());

        //applock
        permissionLayout = (RelativeLayout) findViewById(R.id.applock_permission_layout);
        appLockLayout = (RelativeLayout) findViewById(R.id.applock_layout);
        this.appList = (ListView) this.findViewById(R.id.gridView);
        this.appList.setOnItemClickListener(new ItemClickListener());
        this.loadingProgress = (ProgressBar) this.findViewById(R.id.loading_progress);

        //ad
        adView = (AdView) findViewById(R.id.adView);
        AdUtils.loadBannerAd(adView, this);
        // Captured before refreshView, so the coming onResume knows whether an interstitial will
        // cause the first pause.
        wasAdShown = AdUtils.showInterstitialIfDue(this, preferences, false);

        refreshView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.applock_activity_menu, menu);
        // The search view is built in code with the action bar's themed context and added as menu
        // item id 0. Typing goes to filterApps, and losing focus clears the search.
        SearchView searchView = new SearchView(this.getSupportActionBar().getThemedContext());
        searchView.setQueryHint("");
        MenuItem searchItem = MenuItemCompat.setActionView(menu.add(0, 0, 1, "Search"), searchView);
        searchItem.setIcon(R.drawable.ic_action_search);
        MenuItemCompat.setShowAsAction(searchItem, 10);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                if (!queryTextFocused) {
                    searching = false;
                    filterApps("");
                }

            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                // Submitting only hides the keyboard and shows the progress indicator for one
                // second, since filtering already happened in onQueryTextChange. Returning false
                // leaves the default handling in place.
                setSupportProgressBarIndeterminateVisibility(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                }, 1000L);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterApps(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, including ones passed on to the superclass.
        switch (item.getItemId()) {
            case R.id.action_lock_all:
                setAllLocked(true);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_unlock_all:
                setAllLocked(false);
                break;
            default:
                super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // lockOnResume is true unless the screen was left for usage access settings or an
        // interstitial. In that case the screen finishes with result 1234 instead of staying in
        // the background.
        if (lockOnResume) {
            setResult(1234, new Intent());
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the lock for exactly one resume after an interstitial was shown, then clears
        // wasAdShown so later pauses finish the screen again.
        lockOnResume = !wasAdShown;

        wasAdShown = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Turns the lock back on at every start; onResume may still clear it.
        this.lockOnResume = true;
    }

    /**
     * Puts locked rows before unlocked ones and returns 0 within a group, so a stable sort keeps
     * the existing order.
     */
    private class ProtectedFirstComparator implements Comparator<AppInfo> {

        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            boolean isO1Selected = o1.isLocked();
            boolean isO2Selected = o2.isLocked();

            if (isO1Selected && !isO2Selected) {
                return -1;
            } else if (!isO1Selected && isO2Selected) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Case-insensitive label order, applied once per load in LoadAppsTask.
     */
    private class LabelComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            return o1.getLabel().compareToIgnoreCase(o2.getLabel());
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads from the adapter so the position matches whichever list is shown, search
            // results or the full list. The AppInfo object is shared with displayApps.
            AppInfo app = (AppInfo) ApplicationListActivity.this.adapter.getItem(position);
            ImageView lockView = (ImageView) view.findViewById(R.id.lock_img);
            String toastText;
            if (app.isLocked()) {
                app.setLocked(false);
                // The icon changes on the clicked row directly rather than through the adapter, so
                // the row does not move to the other group until the list is rebuilt.
                lockView.setImageResource(R.drawable.ic_applock_untic);
                toastText = String.format(ApplicationListActivity.this.getString(R.string.app_un_protected), app.getLabel());
            } else {
                app.setLocked(true);
                lockView.setImageResource(R.drawable.ic_applock_tic);
                toastText = String.format(ApplicationListActivity.this.getString(R.string.app_protected), app.getLabel());
            }

            Toast.makeText(ApplicationListActivity.this, toastText, Toast.LENGTH_SHORT).show();
            // Saving after each toggle keeps the store in step with the list.
            ApplicationListActivity.this.saveLockedApps();
        }
    }

    private class SearchTask implements Runnable {
        private String query;

        public SearchTask(String query) {
            this.query = query;
        }

        /**
         * Runs on the main thread through the handler. It matches a lowercased substring of each
         * label in displayApps, so cam matches Camera.
         */
        @Override
        public void run() {
            ApplicationListActivity.this.searchResults.clear();
            query = query.toLowerCase();
            for (AppInfo app : displayApps) {
                String title = app.getLabel().toLowerCase();
                if (title.contains(query)) {
                    ApplicationListActivity.this.searchResults.add(app);
                }
            }
            // searching may have turned false while this task waited 500 ms. In that case the full
            // list is rebuilt instead of showing these results.
            if (ApplicationListActivity.this.searching) {
                ApplicationListActivity.this.showApps(ApplicationListActivity.this.searchResults);
            } else {
                rebuildDisplayList();
                ApplicationListActivity.this.showApps(displayApps);
            }

        }
    }

    private class AppListAdapter extends BaseAdapter {

        private ArrayList<AppInfo> apps;
        private LayoutInflater inflater;

        public AppListAdapter(Context context, ArrayList<AppInfo> apps) {
            this.apps = apps;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setApps(ArrayList<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return this.apps.size();
        }

        @Override
        public Object getItem(int position) {
            return this.apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and nothing here reads item ids.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A new row is inflated and its child views are cached; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();

                view = this.inflater.inflate(R.layout.applock_app_list_frament_item, null);

                holder.titleView = (TextView) view.findViewById(R.id.just_title);
                holder.contentLayout = (RelativeLayout) view.findViewById(R.id.listContent);
                holder.iconView = (ImageView) view.findViewById(R.id.icon_img);
                holder.lockIcon = (ImageView) view.findViewById(R.id.lock_img);
                holder.titleText = (TextView) view.findViewById(R.id.title_txt);
                holder.systemAppText = (TextView) view.findViewById(R.id.system_app_txt);

                holder.titleText.setTypeface(FontUtils.getTypeface());
                holder.systemAppText.setTypeface(FontUtils.getTypeface());

                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            AppInfo app = this.apps.get(position);
            // Picasso loads the icon from a URI made of app-icon: and the package name, showing
            // the placeholder while loading and on failure.
            MyApplication.picasso.load("app-icon:" + app.getPackageName()).placeholder(R.drawable.applock_placeholder).error(R.drawable.applock_placeholder).into(holder.iconView);
            holder.titleText.setText(app.getLabel());
            holder.systemAppText.setText(app.isSystemApp() ? getString(R.string.system_app) : getString(R.string.user_app));
            if (app.isLocked()) {
                holder.lockIcon.setImageResource(R.drawable.ic_applock_tic);
            } else {
                holder.lockIcon.setImageResource(R.drawable.ic_applock_untic);
            }

            // Rows in section 1 or 2 show a header above them; any other row hides it, which also
            // clears a header left on a recycled view.
            int appSection = app.getSection();
            if (appSection == 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText("Protected Apps");
            } else if (appSection == 2) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText("All Apps");
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

            return view;
        }

        private class ViewHolder {
            RelativeLayout contentLayout;
            TextView systemAppText;
            TextView titleText;
            ImageView lockIcon;
            ImageView iconView;
            TextView titleView;
        }
    }

    private class LoadAppsTask extends AsyncTask<Integer, Integer, Integer> {
        private ArrayList<AppInfo> loadedApps = new ArrayList<>();

        /**
         * True when the FLAG_SYSTEM bit is set in the application flags.
         */
        private boolean isSystemApp(ApplicationInfo pkgInfo) {
            return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // Only activities reachable from the launcher are listed, so a package with several
            // launcher activities yields one row for each.
            Intent mainLauncherIntent = new Intent(Intent.ACTION_MAIN, null);
            mainLauncherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> apps =
                    ApplicationListActivity.this.getApplicationContext().getPackageManager().queryIntentActivities(mainLauncherIntent, 0);

            String[] lockedPackages = AppLockStore.getInstance(ApplicationListActivity.this).getLockedPackages();
            PackageManager pm = ApplicationListActivity.this.getPackageManager();

            for (int i = 0, l = apps.size(); i < l; ++i) {
                ResolveInfo resolveInfo = apps.get(i);
                // This app's own package is left out of the list.
                if (!resolveInfo.activityInfo.packageName.equals(ApplicationListActivity.this.getPackageName())) {
                    boolean locked = false;

                    for (int j = 0; j < lockedPackages.length; j++) {
                        if (resolveInfo.activityInfo.packageName.equals(lockedPackages[j])) {
                            locked = true;
                            break;
                        }
                    }

                    AppInfo app = new AppInfo();
                    app.setLocked(locked);
                    app.setLabel(resolveInfo.activityInfo.loadLabel(pm).toString());
                    app.setAppName(resolveInfo.activityInfo.name);
                    app.setPackageName(resolveInfo.activityInfo.packageName);
                    try {
                        // If the package cannot be found, the row stays marked as a user app.
                        ApplicationInfo appInf = pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
                        app.setSystemApp(this.isSystemApp(appInf));
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    loadedApps.add(app);
                }
            }

            // The label sort runs here on the background thread, so rebuildDisplayList only has to
            // group the rows by locked state.
            Collections.sort(loadedApps, new LabelComparator());


            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread after the load. It replaces allApps, rebuilds and shows the
            // list, then starts DetectorService and hides the progress bar.
            allApps = loadedApps;
            rebuildDisplayList();
            showApps(displayApps);
            Intent serviceIntent = new Intent(ApplicationListActivity.this, DetectorService.class);
            ApplicationListActivity.this.startService(serviceIntent);
            ApplicationListActivity.this.loadingProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ApplicationListActivity.this.loadingProgress.setVisibility(View.VISIBLE);
        }
    }
}
