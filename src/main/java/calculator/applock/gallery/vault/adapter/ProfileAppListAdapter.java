/*
 * Shows the apps stored in the database as switch rows grouped under category header rows, and
 * keeps the list of package names that a profile locks. The constructor copies the caller's
 * packages, adds four header rows and starts LoaderClass. Its worker thread runs loadAppsIntoList,
 * which marks a row locked when its package is in packages and builds each header followed by the
 * apps whose priority is one below it. onPostExecute then installs that list, sorts it and calls
 * back the listener. Unless a purchase flag is set or a filter is active, one ad row sits at
 * adPosition, and getRealPosition shifts later adapter positions back onto mItems. Switch toggles,
 * filter and checkAll change mItems and packages, which getSelectedAppsList hands out.
 */
package calculator.applock.gallery.vault.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.UserProfileApps;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileAppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int APP_VIEW = 0;
    public static final int SEPERATOR_VIEW = 1;
    public static final int AD_VIEW = 2;

    private Context mContext;

    private LayoutInflater mInflater;
    private PackageManager packageManager;
    /**
     * Last dirty state reported to the listener. It starts false, so the sort that ends loading
     * reports nothing.
     */
    private boolean mDirtyState;
    private OnEventListener mListener;
    private List<AppInfo> mInitialItems;
    private ArrayList<AppInfo> mItems;
    private ArrayList<AppInfo> appCategories;
    /**
     * Full unfiltered rows copied once loading ends; filter rebuilds mItems from it. The copy
     * holds the same AppInfo objects as mItems, so lock flags set while filtered remain when the
     * filter is cleared.
     */
    private ArrayList<AppInfo> appInfos = new ArrayList<>();
    private ArrayList<UserProfileApps> packages;
    private DatabaseHelper databaseHelper = null;
    Dao<AppInfo, Integer> appInfoDao;
    /**
     * Adapter position of the ad row, taken from where the header named "Apps" landed during
     * loading; it stays 0 until loading ends.
     */
    int adPosition;
    // Built by the loader off the main thread; onPostExecute hands them to mItems and adPosition.
    private ArrayList<AppInfo> mLoadedItems;
    private int mLoadedAdPosition;
    boolean isFilter;
    String TAG = getClass().getSimpleName();
    boolean isPurchased;

    /**
     * The listener must be non-null, because onPreExecute runs inside execute() and calls
     * startLoading without a check. When the adapter is built on the main thread, isPurchased is
     * set before onPostExecute can run, so the first layout already knows whether an ad row
     * exists.
     */
    public ProfileAppListAdapter(Context context, OnEventListener listener, DatabaseHelper databaseHelper, ArrayList<UserProfileApps> packages) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        packageManager = context.getPackageManager();
        mInitialItems = new ArrayList<>();
        mItems = new ArrayList<>();
        appCategories = new ArrayList<>();
        this.databaseHelper = databaseHelper;
        // Category priorities; apps of a category have the category's priority minus one
        appCategories.add(new AppInfo("Switch Lock", AppInfo.PRIORITY_SETTING_CATEGORY, false));
        appCategories.add(new AppInfo(mContext.getString(R.string.applist_tit_important), AppInfo.PRIORITY_IMPORTANT_CATEGORY, false));
        appCategories.add(new AppInfo(mContext.getString(R.string.applist_tit_system), AppInfo.PRIORITY_SYSTEM_CATEGORY, false));
        appCategories.add(new AppInfo(mContext.getString(R.string.applist_tit_apps), AppInfo.PRIORITY_NORMAL_CATEGORY, false));
        mListener = listener;
        // Toggles therefore change the adapter's own list, not the one the caller passed in.
        this.packages = new ArrayList<>(packages);
        new LoaderClass().execute();
        isPurchased = isAppPurchased();
    }

    /**
     * Runs on the LoaderClass worker thread, so it fills mLoadedItems, not the shown list. If the
     * query throws, mInitialItems keeps its earlier value, an empty list on first load.
     */
    public void loadAppsIntoList() {
        try {
            appInfoDao = databaseHelper.getAppInfoDao();
            mInitialItems = appInfoDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Membership is tested with a new UserProfileApps built from the package name, so it
        // relies on that class's equality. The switch listener and checkAll use the same pattern.
        for (AppInfo appInfo : mInitialItems) {
            if (packages.contains(new UserProfileApps(appInfo.getPackageName()))) {
                appInfo.setLocked(true);
            } else {
                appInfo.setLocked(false);
            }
        }

        mLoadedItems = new ArrayList<>();
        for (AppInfo categoryInfo : appCategories) {
            // The ad takes the index where the header named exactly "Apps" is about to be added.
            // If no header has that name, mLoadedAdPosition keeps its earlier value, which is 0 on
            // first load.
            if (categoryInfo.getAppName().equals("Apps")) {
                mLoadedAdPosition = mLoadedItems.size();
            }
            mLoadedItems.add(categoryInfo);
            // Apps join the header whose priority is one above theirs: a header of priority 10
            // collects apps of priority 9. Apps that match no header are left out.
            for (AppInfo appInfo : mInitialItems) {
                if (appInfo.getPriority() == categoryInfo.getPriority() - 1) {
                    mLoadedItems.add(appInfo);
                }
            }
        }
    }

    /**
     * Orders mItems by AppInfo's own comparison, then redraws. adPosition is not recomputed here,
     * so the ad row stays at the position found during loading.
     */
    public void sort() {
        Collections.sort(mItems);
        notifyDataSetChanged();
        notifyDirtyStateChanged(false);
    }

    @Override
    public int getItemViewType(int position) {

        int type = APP_VIEW;

        // While filtering, every row is drawn as an app row, headers included, and there is no ad
        // row.
        if (!isFilter) {
            if (isPurchased) {
                type = mItems.get(getRealPosition(position)).isApp() ? APP_VIEW : SEPERATOR_VIEW;
            } else {
                // Example without a purchase: with adPosition 3, position 3 is the ad and position
                // 5 reads mItems[4] through getRealPosition.
                if (position == adPosition) {
                    type = AD_VIEW;
                } else {
                    if (!mItems.get(getRealPosition(position)).isApp()) {
                        type = SEPERATOR_VIEW;
                    }
                }
            }
        }

        return type;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View v = null;

        if (viewType == APP_VIEW) {
            v = mInflater.inflate(R.layout.applist_item, parent, false);
            holder = new AppViewHolder(v);
        } else if (viewType == SEPERATOR_VIEW) {
            v = mInflater.inflate(R.layout.applist_item_category, parent, false);
            holder = new CategoryViewHolder(v);
        } else if (viewType == AD_VIEW) {
            v = mInflater.inflate(R.layout.applist_ad, parent, false);
            holder = new AdViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Before loading finishes, mItems is empty while getItemCount may still report the ad row;
        // binding then does nothing.
        if (mItems.size() > 0) {
            final int type = getItemViewType(position);
            try {
                if (type == APP_VIEW) {
                    final AppInfo appInfo = mItems.get(getRealPosition(position));
                    final AppViewHolder appViewHolder = (AppViewHolder) holder;
                    appViewHolder.lockAppSwitch.setText(appInfo.getAppName());

                    if (mItems.get(getRealPosition(position)).isLocked) {
                        appViewHolder.lockAppSwitch.setChecked(true);
                    } else {
                        appViewHolder.lockAppSwitch.setChecked(false);
                    }
                    appViewHolder.app_icon.setVisibility(View.VISIBLE);
                    // The two pseudo-packages for the switch settings use bundled drawables
                    // instead of a package lookup.
                    if (appInfo.getPackageName().equals("setting.bluetooth") || appInfo.getPackageName().equals("setting.wifi")) {
                        if (appInfo.getPackageName().equals("setting.bluetooth")) {
                            setBackgroundCompat(appViewHolder.app_icon, R.drawable.ic_bluetooth);
                        }
                        if (appInfo.getPackageName().equals("setting.wifi")) {
                            setBackgroundCompat(appViewHolder.app_icon, R.drawable.ic_wifi);
                        }
                    } else {
                        // Throws NameNotFoundException for packages no longer installed; that row
                        // gets no icon but still its switch listener below.
                        ApplicationInfo app = null;
                        try {
                            app = packageManager.getApplicationInfo(appInfo.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        Drawable bg = app != null ? app.loadIcon(packageManager) : null;
                        if (bg == null) {
                            appViewHolder.app_icon.setVisibility(View.GONE);
                        } else {
                            setBackgroundCompat(appViewHolder.app_icon, bg);
                        }
                    }

                    // A new listener replaces the one from the row's previous binding. The
                    // isPressed check ignores the setChecked calls above, which fire the old
                    // listener on a reused row, so only a touch changes packages and the lock
                    // flag.
                    appViewHolder.lockAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView.isPressed()) {
                                if (isChecked) {
                                    if (!packages.contains(new UserProfileApps(appInfo.getPackageName()))) {
                                        packages.add(new UserProfileApps(appInfo.packageName));
                                    }
                                    mItems.get(getRealPosition(position)).isLocked = true;
                                } else {
                                    if (packages.contains(new UserProfileApps(appInfo.getPackageName()))) {
                                        packages.remove(new UserProfileApps(appInfo.packageName));
                                    }
                                    mItems.get(getRealPosition(position)).isLocked = false;
                                }
                            }
                        }
                    });

                } else if (type == SEPERATOR_VIEW) {
                    AppInfo categoryInfo = mItems.get(getRealPosition(position));
                    CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                    categoryViewHolder.listName.setText(categoryInfo.appName);

                } else if (type == AD_VIEW) {

                    final AdViewHolder adViewHolder = (AdViewHolder) holder;

                    String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Utility.md5(android_id).toUpperCase();
                    // Each bind of the ad row builds a fresh AdRequest and loads a new ad.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adViewHolder.adView.loadAd(adRequest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so later toggles keep changing what the
     * caller holds.
     */
    public ArrayList<UserProfileApps> getSelectedAppsList() {
        return packages;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the ad when neither filtering nor purchased. For example, 12 items give
        // 12 rows while filtering and 13 otherwise.
        return isFilter || isPurchased ? mItems.size() : mItems.size() + 1;
    }

    /**
     * Calls the listener only when the value changes, so repeated reports of the same state are
     * dropped.
     */
    private void notifyDirtyStateChanged(boolean dirty) {
        if (mDirtyState != dirty) {
            mDirtyState = dirty;
            if (mListener != null) {
                mListener.onDirtyStateChanged(dirty);
            }
        }
    }

    /**
     * View.setBackground exists from API 16; older releases use setBackgroundDrawable.
     */
    @SuppressLint("NewApi")
    private void setBackgroundCompat(View v, Drawable bg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(bg);
        } else {
            v.setBackground(bg);
        }
    }

    /**
     * Context.getDrawable(int) exists from API 21; earlier releases load through ContextCompat and
     * the Drawable overload.
     */
    private void setBackgroundCompat(View v, int bg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setBackground(mContext.getDrawable(bg));
        } else {
            setBackgroundCompat(v, ContextCompat.getDrawable(mContext, bg));
        }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {

        SwitchCompat lockAppSwitch;
        ImageView app_icon;

        public AppViewHolder(View itemView) {
            super(itemView);

            lockAppSwitch = (SwitchCompat) itemView.findViewById(R.id.lockAppSwitch);
            app_icon = (ImageView) itemView.findViewById(R.id.app_icon);
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView listName;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            listName = (TextView) itemView.findViewById(R.id.listName);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {

        NativeExpressAdView adView;

        public AdViewHolder(View itemView) {
            super(itemView);
            adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
        }
    }

    /**
     * Loads rows on a worker thread and publishes them on the main thread, so mItems is replaced
     * only where RecyclerView reads it.
     */
    private class LoaderClass extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListener.startLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadAppsIntoList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Swaps in the worker's results. The filter snapshot is taken after sorting, so
            // clearing a filter brings the rows back in sorted order.
            mItems = mLoadedItems;
            adPosition = mLoadedAdPosition;
            sort();
            appInfos = new ArrayList<>(mItems);
            if (mListener != null) {
                mListener.onLoadComplete();
            }
        }
    }

    // Maps an adapter position to an index in mItems, skipping the ad row
    private int getRealPosition(int currentPos) {
        if (!isFilter && !isPurchased && currentPos > adPosition) {
            return currentPos - 1;
        }
        return currentPos;
    }

    /**
     * Matches the query as a case-insensitive substring of the package name or the app name,
     * checked against the unfiltered rows. Rows with a null package or app name never match. An
     * empty query restores every row and ends filter mode. Before loading completes appInfos is
     * empty, so any query gives an empty list.
     */
    public void filter(String query) {

        mItems.clear();
        if (query.isEmpty()) {
            mItems.addAll(appInfos);
            isFilter = false;
        } else {
            isFilter = true;
            query = query.toLowerCase();
            for (AppInfo item : appInfos) {
                if (item.getPackageName() != null && item.getAppName() != null && (item.getPackageName().toLowerCase().contains(query) || item.getAppName().toLowerCase().contains(query))) {
                    if (!mItems.contains(item)) mItems.add(item);
                }
            }
        }

        notifyDataSetChanged();

    }

    /**
     * Locking applies only to the rows now in mItems, which may be a filtered subset. Unlocking
     * empties packages completely and unlocks every row, including apps that are not shown.
     */
    public void checkAll(boolean isChecked) {
        try {
            for (AppInfo appInfo : mItems) {
                // Rows without a package name are skipped for both locking and unlocking.
                if (appInfo.getPackageName() != null) {
                    if (isChecked) {
                        appInfo.setLocked(true);
                        if (!packages.contains(new UserProfileApps(appInfo.getPackageName()))) {
                            packages.add(new UserProfileApps(appInfo.packageName));
                        }
                    } else {
                        appInfo.setLocked(false);

                    }
                }
            }
            if (!isChecked) {
                packages.clear();
                for (AppInfo appInfo : appInfos) appInfo.setLocked(false);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when either stored flag is set; both flags default to false.
     */
    public boolean isAppPurchased() {
        return new PrefUtils(mContext).getBoolean(R.string.pref_is_ad_feature_apply, false) || new PrefUtils(mContext).getBoolean(R.string.pref_is_purchased, false);
    }
}
