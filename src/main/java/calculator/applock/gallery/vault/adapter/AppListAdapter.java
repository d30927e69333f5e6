/*
 * Shows lockable entries in a RecyclerView as category headers, app rows with lock switches and,
 * unless ads are turned off, one ad row. The constructor builds four category rows and starts
 * LoaderClass. LoaderClass reads the stored AppInfo rows off the main thread and groups them under
 * the categories. Then, on the main thread, it installs the result, sorts it and copies it into
 * appInfos for filtering. The ad row is not in mItems: getItemCount adds one for it, and
 * getRealPosition maps positions past it back to list indexes. Flipping a switch writes the
 * package's islocked column and restarts AppLockService.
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
import calculator.applock.gallery.vault.locks.AppLockService;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * True while a non-empty filter query is applied; it removes the ad row and makes every row
     * use the app layout.
     */
    boolean isFilter;
    private PackageManager packageManager;
    public static final int APP_VIEW = 0;
    public static final int SEPERATOR_VIEW = 1;
    public static final int AD_VIEW = 2;

    /**
     * Adapter position of the ad row; taken from mLoadedAdPosition when loading finishes and used
     * only while ads are shown.
     */
    int adPosition;
    // Built by the loader off the main thread; onPostExecute hands them to mItems and adPosition.
    private ArrayList<AppInfo> mLoadedItems;
    private int mLoadedAdPosition;

    /**
     * Full list kept after loading; filter rebuilds mItems from it, so it stays empty until
     * LoaderClass finishes.
     */
    private ArrayList<AppInfo> appInfos ;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<AppInfo> mInitialItems;
    private ArrayList<AppInfo> appCategories;
    /**
     * List backing the rows, holding both category headers and app entries; LoaderClass swaps in
     * the loaded list, and filter clears and refills it from appInfos.
     */
    private ArrayList<AppInfo> mItems;
    private OnEventListener mListener;
    private boolean mDirtyState;
    Dao<AppInfo, Integer> appInfoDao;
    private DatabaseHelper databaseHelper = null;
    /**
     * Read once in the constructor, so a purchase made later does not remove the ad row from this
     * adapter.
     */
    boolean isPurchased;
    public AppListAdapter(Context context, OnEventListener listener,DatabaseHelper helper) {
        appInfos = new ArrayList<>();
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        packageManager = context.getPackageManager();

        mInitialItems = new ArrayList<>();
        mItems = new ArrayList<>();

        appCategories = new ArrayList<>();
        databaseHelper = helper;

        appCategories.add(new AppInfo("Switch Lock", AppInfo.PRIORITY_SETTING_CATEGORY, false));
        appCategories.add(new AppInfo(mContext.getString(R.string.applist_tit_important), AppInfo.PRIORITY_IMPORTANT_CATEGORY, false));
        appCategories.add(new AppInfo(mContext.getString(R.string.applist_tit_system), AppInfo.PRIORITY_SYSTEM_CATEGORY, false));
        appCategories.add(new AppInfo(mContext.getString(R.string.applist_tit_apps), AppInfo.PRIORITY_NORMAL_CATEGORY, false));

        mListener = listener;
        // mListener must be set before this call: execute runs onPreExecute at once on the calling
        // thread, and that calls startLoading without a null check.
        new LoaderClass().execute();

        isPurchased=isAppPurchased();
    }
    /**
     * Runs in LoaderClass.doInBackground, off the main thread, so it fills mLoadedItems, not the
     * shown list. Each load deletes the autosync row and inserts the Bluetooth and Wifi rows
     * again. A failure in either step is logged, and the stored rows are still read.
     */
    public void loadAppsIntoList() {
            try{
                appInfoDao = databaseHelper.getAppInfoDao();
                try {
                    DeleteBuilder<AppInfo, Integer> deleteBuilder = appInfoDao.deleteBuilder();
                    deleteBuilder.where().eq("package_name", "setting.autosync");
                    appInfoDao.delete(deleteBuilder.prepare());
                }catch (SQLException e){
                    e.printStackTrace();
                }
                try{
                    appInfoDao = databaseHelper.getAppInfoDao();
                    appInfoDao.create(new AppInfo("setting.bluetooth","Bluetooth",false,"1","1" ,AppInfo.PRIORITY_SETTING_APPS));
                    appInfoDao.create(new AppInfo("setting.wifi","Wifi",false,"1","1" ,AppInfo.PRIORITY_SETTING_APPS));
                }catch (SQLException e){
                    e.printStackTrace();
                }
                // If getting the DAO or this query throws, mInitialItems keeps its previous value
                // (an empty list at first), and the grouping below then yields only the four
                // headers.
                mInitialItems = appInfoDao.queryForAll();
            }catch (SQLException e){
                e.printStackTrace();
            }
        // Each header is followed by the stored rows whose priority is exactly one below its own,
        // so a header of priority 4 collects rows of priority 3; rows that match no header are
        // left out.
        mLoadedItems = new ArrayList<AppInfo>();
        for(AppInfo newItem : appCategories) {
            // The index is recorded before the "Apps" header is added, so the ad row takes that
            // header's position and the header moves down one. If no header's name equals "Apps",
            // the value stays as it was, 0 on the first load.
            if(newItem.getAppName().equals("Apps")){
                mLoadedAdPosition = mLoadedItems.size();
            }
            mLoadedItems.add(newItem);
            for(AppInfo item : mInitialItems) {
                if(item.getPriority() == newItem.getPriority() -1) {
                    mLoadedItems.add(item);
                }
            }
        }
    }
    /**
     * Orders mItems by AppInfo's natural ordering, redraws every row and reports a clean state to
     * the listener.
     */
    public void sort() {
        Collections.sort(mItems);
        notifyDataSetChanged();
        notifyDirtyStateChanged(false);
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order. While filtering, every row is an app row. When purchased,
        // isApp() on the mapped item picks app or header. Otherwise the ad slot is tested first.
        // With adPosition 5, position 5 is the ad and position 6 reads item 5.
        return isFilter ? APP_VIEW : isPurchased ? (mItems.get(getRealPosition(position)).isApp() ? APP_VIEW : SEPERATOR_VIEW) : (position == adPosition ? AD_VIEW :(mItems.get(getRealPosition(position)).isApp() ? APP_VIEW : SEPERATOR_VIEW));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == APP_VIEW) {
            // create a new view
            View v = mInflater
                    .inflate(R.layout.applist_item, parent, false);
            viewHolder = new AppViewHolder(v);
        }
        else if (viewType == SEPERATOR_VIEW) {
            // create a new view
            View v = mInflater
                    .inflate(R.layout.applist_item_category, parent, false);
            viewHolder = new CategoryViewHolder(v);

        }
        else if (viewType == AD_VIEW)
        {
            View v = mInflater
                    .inflate(R.layout.applist_ad, parent, false);
            viewHolder = new AdViewHolder(v);
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // With an empty list nothing is bound; any exception while binding is logged, and the
        // holder keeps what it last showed.
        if(mItems.size() > 0){
            int viewType = getItemViewType(position);
            try
            {
                if (viewType == APP_VIEW) {

                    AppInfo item = mItems.get(getRealPosition(position));
                    AppViewHolder itemHolder = (AppViewHolder) holder;
                    itemHolder.lockAppSwitch.setText(item.getAppName());

                    if (mItems.get(getRealPosition(position)).isLocked){
                        itemHolder.lockAppSwitch.setChecked(true);
                    }
                    else{
                        itemHolder.lockAppSwitch.setChecked(false);
                    }
                    // Visibility is reset on every bind because a recycled holder may have had its
                    // icon hidden further down.
                    itemHolder.app_icon.setVisibility(View.VISIBLE);
                    // These three settings rows are not looked up in PackageManager and take fixed
                    // drawables instead.
                    if (item.getPackageName().equals("setting.bluetooth") || item.getPackageName().equals("setting.wifi") || item.getPackageName().equals("setting.autosync"))
                    {
                        if(item.getPackageName().equals("setting.bluetooth")) setBackgroundCompat(itemHolder.app_icon,R.drawable.ic_bluetooth);
                        if(item.getPackageName().equals("setting.wifi")) setBackgroundCompat(itemHolder.app_icon,R.drawable.ic_wifi);
                        if(item.getPackageName().equals("setting.autosync")) setBackgroundCompat(itemHolder.app_icon,R.drawable.ic_sync);
                    }
                    else{
                        // A package that has been removed since its row was stored throws
                        // NameNotFoundException. That exception is swallowed, and the row keeps
                        // its name and its switch listener but gets no icon.
                        ApplicationInfo app = null;
                        try {
                            app = packageManager.getApplicationInfo
                                (item.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e1) {
                        }
                        Drawable drawable = app != null ? app.loadIcon(packageManager) : null;
                        if (drawable == null) {
                            itemHolder.app_icon
                                    .setVisibility(View.GONE);
                        } else {
                            setBackgroundCompat(itemHolder.app_icon,
                                    drawable);
                        }
                    }



                    // The listener is replaced on each bind. The setChecked calls above fire
                    // whichever listener the recycled holder still carries, and the isPressed
                    // check ignores those calls, so only a user's touch writes to the database.
                    itemHolder.lockAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (compoundButton.isPressed()){
                                if (isChecked){
                                    try {
                                        // The in-memory flag is set before the update, so the row
                                        // keeps the new state even if the SQL write fails and is
                                        // only logged.
                                        mItems.get(getRealPosition(position)).isLocked = true;
                                        UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                                        updateBuilder.where().eq("package_name",mItems.get(getRealPosition(position)).packageName);
                                        updateBuilder.updateColumnValue("islocked",true);
                                        updateBuilder.update();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    mItems.get(getRealPosition(position)).isLocked = false;
                                    try {
                                        UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                                        updateBuilder.where().eq("package_name",mItems.get(getRealPosition(position)).packageName);
                                        updateBuilder.updateColumnValue("islocked",false);
                                        updateBuilder.update();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs after either branch on every touch-driven change, even when
                                // the update threw.
                                AppLockService.restart(mContext);
                            }
                        }
                    });
                }
                else if(viewType == SEPERATOR_VIEW){
                    AppInfo item = mItems.get(getRealPosition(position));
                    CategoryViewHolder itemHolder = (CategoryViewHolder) holder;
                    itemHolder.listName.setText(item.appName);
                }
                else if (viewType == AD_VIEW)
                {
                    AdViewHolder adViewHolder = (AdViewHolder) holder;
                    String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    Utility.md5(android_id).toUpperCase();

                    // A new AdRequest is loaded each time the ad row is bound.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adViewHolder.adView.loadAd(adRequest);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public class AdViewHolder extends RecyclerView.ViewHolder
    {
        NativeExpressAdView adView;
        public AdViewHolder(View itemView) {
            super(itemView);
            adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
        }
    }
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView listName;
        public CategoryViewHolder(View itemView) {
            super(itemView);
            listName = (TextView) itemView.findViewById(R.id.listName);
        }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        SwitchCompat lockAppSwitch ;
        ImageView app_icon ;
        public AppViewHolder(View itemView) {
            super(itemView);
            lockAppSwitch = (SwitchCompat) itemView.findViewById(R.id.lockAppSwitch);
            app_icon = (ImageView) itemView.findViewById(R.id.app_icon);
        }
    }

    @Override
    public int getItemCount() {
        // Without a filter or purchase, one extra row is counted for the ad: 20 list entries give
        // 21 rows.
        return (isFilter || isPurchased) ? mItems.size() : mItems.size()+1;
    }
    /**
     * The listener hears only real changes; repeated calls with the same value do nothing.
     */
    private void notifyDirtyStateChanged(boolean isDirty) {
        if(mDirtyState != isDirty) {
            mDirtyState = isDirty;
            if(mListener != null) {
                mListener.onDirtyStateChanged(mDirtyState);
            }
        }
    }

    @SuppressLint("NewApi")
    private void setBackgroundCompat(View view, Drawable drawable) {
        // Below Jelly Bean only setBackgroundDrawable exists, which is why this method suppresses
        // the NewApi lint check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
    private void setBackgroundCompat(View view, int id) {
        // From Lollipop, Context.getDrawable is used directly; older versions load through
        // ContextCompat and reuse the Drawable overload above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackground(mContext.getDrawable(id));
        } else {
            setBackgroundCompat(view, ContextCompat.getDrawable(mContext, id));
        }
    }
    /**
     * Positions after the ad slot shift down by one: with adPosition 5, position 7 maps to index 6
     * while 3 stays 3. Position 5 itself is drawn as the ad and is not mapped for binding.
     */
    private int getRealPosition(int currentPos){
        if(isFilter || isPurchased)
            return currentPos;
        else
            return currentPos > adPosition ? currentPos - 1 : currentPos;
    }

    /**
     * The query must not be null. An empty query restores the full list and the ad row. Otherwise
     * matching is case-insensitive on package name or app name, rows with either name null are
     * skipped, and contains() with AppInfo's equals drops repeats. Setting isFilter before the
     * redraw also removes the ad row from the count.
     */
    public void filter(String query) {
        mItems.clear();
        if (query.isEmpty()) {
            mItems.addAll(appInfos);
            isFilter = false;
        }
        else {
            isFilter = true;
            query = query.toLowerCase();
            for (AppInfo app : appInfos) {
                if ((app.getPackageName() != null) && (app.getAppName() != null)) {
                    if ((app.getPackageName().toLowerCase().contains(query) || app.getAppName().toLowerCase().contains(query)) && !mItems.contains(app))
                        mItems.add(app);
                }

            }
        }

        notifyDataSetChanged();
    }

    public boolean isAppPurchased() {
        // Either flag being true turns ads off; both default to false.
        return new PrefUtils(mContext).getBoolean(R.string.pref_is_ad_feature_apply, false) || new PrefUtils(mContext).getBoolean(R.string.pref_is_purchased, false);
    }
    /**
     * Loads on a background thread and touches adapter state only in onPostExecute, which runs on
     * the main thread.
     */
    public class LoaderClass extends AsyncTask<Void, Void, Void> {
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
        protected void onPostExecute(Void result) {
            // The loaded list replaces mItems and adPosition comes from the loader; sort runs
            // before appInfos is copied, so filtering starts from the sorted order.
            mItems = mLoadedItems;
            adPosition = mLoadedAdPosition;
            sort();
            appInfos = new ArrayList<>(mItems);
            if(mListener!=null)
                mListener.onLoadComplete();
        }
    }
}
