/*
 * Binds a list of UserProfile rows into RecyclerView cards, each showing the profile name, an icon
 * picked by that name, and up to five icons of the apps stored for the profile in the
 * UserProfileApps table. Tapping a card asks to activate the profile: every AppInfo row is
 * unlocked, all profiles are marked inactive, the chosen one is marked active, then the AppInfo
 * rows of its apps get islocked set to true. The overflow menu either opens AddNewProfileActivity
 * to edit the profile or opens one shared dialog that deletes the profile or broadcasts a
 * home-screen shortcut. The deleteProfile field decides which of those two the dialog's Ok button
 * does, so it must be set before createOrDeleteDialog is called. The list field is the source for
 * item count, binding and every position lookup, and is replaced by setData or shrunk by
 * removeItem.
 */
package calculator.applock.gallery.vault.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.swipeHelper.ItemClickListener;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.data.UserProfileApps;
import calculator.applock.gallery.vault.locks.AddNewProfileActivity;
import calculator.applock.gallery.vault.utils.Utility;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to populate profile list in Recycler view adapter can inflate item with the help of item layout
 * it also call the Intent to launch the AddNewProfileActivity to Update existing Profile through context
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    String TAG = this.getClass().getSimpleName();
    /**
     * Fetched once in the constructor and used during binding to resolve installed apps' icons.
     */
    PackageManager packageManager;
    Context context;
    /**
     * Written by the menu handler just before the dialog opens and read only when Ok is pressed:
     * true deletes the profile, false creates a shortcut.
     */
    boolean deleteProfile;
    /**
     * Reassigned from databaseHelper on every bind and every activation, so it holds no state
     * between calls.
     */
    Dao<UserProfileApps, Integer> userProfileAppsDao;
    private DatabaseHelper databaseHelper = null;
    /**
     * Positions passed to the click handlers index into this list, and removeItem mutates the very
     * list object the caller passed in.
     */
    private List<UserProfile> userProfileArrayList;

    /**
     * Constructor to initialize Database Helper and user list.
     *
     * @param userProfileArrayList list of profile to show in Recycler view
     * @param databaseHelper       to use the database instance throughout the app
     */
    public ProfileAdapter(Context context, List<UserProfile> userProfileArrayList, DatabaseHelper databaseHelper) {
        this.context = context;
        this.userProfileArrayList = userProfileArrayList;
        packageManager = context.getPackageManager();
        this.databaseHelper = databaseHelper;
    }

    @Override
    public ProfileAdapter.ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate profile item layout *************
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profilelist_item, parent, false);
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new ProfileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        //set data to item view holders *************
        final UserProfile profile = userProfileArrayList.get(position);
        // A null name skips all binding below, including both click listeners.
        if (profile.getProfileName() != null) {
            final ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            // The names "Unlock All" and "Guest" get their own icons, and the same strings later
            // decide which menu items remain and how activation behaves.
            if (profile.profileName.equals("Unlock All")) {
                profileViewHolder.imgProfile.setImageResource(R.mipmap.ic_unlock);
                profileViewHolder.txtProfileDesc.setVisibility(View.VISIBLE);
                profileViewHolder.txtProfileDesc.setText("Click to unlock all apps");
            } else if (profile.profileName.equals("Guest")) {
                profileViewHolder.imgProfile.setImageResource(R.mipmap.ic_guest);
                profileViewHolder.txtProfileDesc.setVisibility(View.GONE);
            } else {
                profileViewHolder.imgProfile.setImageResource(R.mipmap.ic_profile2);
                profileViewHolder.txtProfileDesc.setVisibility(View.GONE);
            }
            profileViewHolder.txtProfileTitle.setText(profile.getProfileName());
            int items;
            List<UserProfileApps> results = new ArrayList<>();
            try {

                userProfileAppsDao = databaseHelper.getUserProfileAppsDao();

                // Finds the apps linked to this profile by matching the profile object against the
                // foreign column userProfile_id.
                results = userProfileAppsDao.queryBuilder().where().eq("userProfile_id", profile).query();

                // Holders are recycled, so icons from an earlier bind must be cleared first or
                // rows would pile up icons.
                if (profileViewHolder.layoutAppIcon.getChildCount() > 0)
                    profileViewHolder.layoutAppIcon.removeAllViews();


                // Caps the icons at five, for example 3 results give 3, while 6 or 8 results give
                // 5.
                if (results.size() < 6) {
                    items = results.size();
                } else {
                    items = 5;
                }

                for (int i = 0; i < items; i++) {

                    // Entries with an empty package name are skipped but still count toward the
                    // five, so a row can show fewer icons.
                    if (!TextUtils.isEmpty(results.get(i).getPackageName())) {


                        String packageName = results.get(i).getPackageName();

                        ImageView image = new ImageView(context);


                        // The size is given in raw pixels, 50 wide by 40 high.
                        image.setLayoutParams(new ViewGroup.LayoutParams(50, 40));
                        image.setMaxHeight(15);
                        image.setMaxWidth(15);


                        // These two values are never looked up in PackageManager; each maps to a
                        // bundled drawable instead.
                        if (packageName.equals("setting.bluetooth") || packageName.equals("setting.wifi")) {
                            if (packageName.equals("setting.bluetooth")) {
                                image.setImageResource(R.drawable.ic_bluetooth);
                            }
                            if (packageName.equals("setting.wifi")) {
                                image.setImageResource(R.drawable.ic_wifi);
                            }
                            profileViewHolder.layoutAppIcon.addView(image);
                        } else {

                            ApplicationInfo app = null;
                            try {
                                // Any other name is resolved through PackageManager; if the app is
                                // not installed, NameNotFoundException is caught and that icon is
                                // simply left out.
                                app = packageManager.getApplicationInfo(packageName, 0);
                                app.loadIcon(packageManager);
                                image.setImageDrawable(app.loadIcon(packageManager));
                                profileViewHolder.layoutAppIcon.addView(image);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            } catch (SQLException e) {
                // A database failure can leave the icon strip partly filled, yet the click
                // listeners below are still attached.
                e.printStackTrace();
            }

            ((ProfileViewHolder) holder).setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick) {
                    // Long presses are ignored; only a short tap opens the activation dialog,
                    // using the position reported at click time.
                    if (!isLongClick) {
                        activateAlert((String) profileViewHolder.txtProfileTitle.getText(), position);
                    }
                }
            });

            // Copied into a final local so the anonymous menu listener can capture the app list
            // from this bind and pass it to the edit screen.
            final List<UserProfileApps> finalResults = results;
            profileViewHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, profileViewHolder.imgMenu);
                    popup.inflate(R.menu.menu_item);
                    Menu menu = popup.getMenu();

                    // "Unlock All" loses both edit and delete, "Guest" loses only delete, and
                    // every other profile keeps all menu items.
                    if (profile.profileName.equals("Unlock All")) {
                        menu.removeItem(menu.findItem(R.id.menu_edit).getItemId());
                        menu.removeItem(menu.findItem(R.id.menu_delete).getItemId());
                    } else if (profile.profileName.equals("Guest")) {
                        menu.removeItem(menu.findItem(R.id.menu_delete).getItemId());
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit:
                                    Intent intent = new Intent(context, AddNewProfileActivity.class);
                                    // The profile and its apps travel as Serializable extras, and
                                    // the hosting Activity gets the result under
                                    // REQUEST_CODE_UPDATE_PROFILE; context must be an Activity or
                                    // the cast throws ClassCastException.
                                    intent.putExtra(Utility.ACTION_EDIT_PROFILE, profile);
                                    intent.putExtra(Utility.ACTION_EDIT_PROFILE_APPS, (Serializable) finalResults);
                                    // Stops the current activity from receiving onUserLeaveHint
                                    // for this launch.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                    ((Activity) context).startActivityForResult(intent, Utility.REQUEST_CODE_UPDATE_PROFILE);
                                    break;
                                case R.id.menu_shortcut:
                                    // Must be set before the dialog is built, because the Ok
                                    // handler reads the field only when pressed.
                                    deleteProfile = false;
                                    createOrDeleteDialog(context, "Create a shortcut of profile on the Home screen for is activation.", (String) profileViewHolder.txtProfileTitle.getText(), position);
                                    break;
                                case R.id.menu_delete:
                                    deleteProfile = true;
                                    createOrDeleteDialog(context, "Are you sure you want to delete?", (String) profileViewHolder.txtProfileTitle.getText(), position);
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

        }
    }

    /**
     * The title shown is the profile name, which is also used as the shortcut label; position is
     * the one captured when the menu item was chosen.
     */
    private void createOrDeleteDialog(Context context, String message, String title, final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            if (deleteProfile) {
                                DeleteBuilder<UserProfile, Integer> deleteBuilder = databaseHelper.getUserProfilesDao().deleteBuilder();
                                // Deletes the UserProfile row by profile_id, then removeItem drops
                                // it from the list so the screen matches the table.
                                deleteBuilder.where().eq("profile_id", userProfileArrayList.get(position).getProfileId());
                                deleteBuilder.delete();
                                removeItem(position);
                            } else {
                                addShortcut(title, position);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Removing deleted item from adapter and refreshing the list
     */
    public void removeItem(int position) {
        // Mutates the shared list; a position outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        userProfileArrayList.remove(position);
        // A full refresh rebinds every row, so positions captured by the listeners are renewed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return userProfileArrayList.size();
    }

    /**
     * setting User profile to the user profile Array List(Data source for list refresh UI)
     */
    public void setData(List<UserProfile> data) {
        // Swaps the reference instead of copying, so later removeItem calls change this new list.
        this.userProfileArrayList = data;
        notifyDataSetChanged();
    }

    private void addShortcut(String title, int position) {
        // Builds a launcher intent for MainActivity carrying the profile's id as PROFILE_ID, then
        // wraps it in an INSTALL_SHORTCUT broadcast with the title and the app icon; the receiving
        // launcher decides whether a shortcut appears.
        Intent shortcutIntent = new Intent(context, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("PROFILE_ID", userProfileArrayList.get(position).getProfileId());
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);
    }

    /**
     * Order matters on Ok: clear all locks, reset every profile, activate this one, then lock only
     * its apps, so nothing from the previously active profile stays locked.
     */
    private void activateAlert(final String title, final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage("Do you want to activate " + title + "?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            UserProfile userProfile = userProfileArrayList.get(position);
                            userProfileAppsDao = databaseHelper.getUserProfileAppsDao();
                            // Clears islocked on every AppInfo row before any profile flags
                            // change.
                            unlockAllApps();

                            // Only one profile is active: the others are marked inactive first.
                            databaseHelper.getUserProfilesDao().updateBuilder().updateColumnValue("isActivated", false).update();
                            // After the global reset, only the row with this profile_id gets
                            // isActivated set to true.
                            UpdateBuilder<UserProfile, Integer> profileUpdateBuilder = databaseHelper.getUserProfilesDao().updateBuilder();
                            profileUpdateBuilder.where().eq("profile_id", userProfileArrayList.get(position).getProfileId());
                            profileUpdateBuilder.updateColumnValue("isActivated", true);
                            profileUpdateBuilder.update();

                            // Reloads this profile's apps from the table instead of reusing the
                            // list from binding.
                            List<UserProfileApps> userProfileApps = userProfileAppsDao.queryBuilder().where().eq("userProfile_id", userProfile).query();


                                // The title text decides this branch, so "Unlock All" leaves every
                                // app unlocked.
                                if (title.equals("Unlock All")) {
                                    unlockAllApps();
                                } else {
                                    for (UserProfileApps profileApp : userProfileApps) {

                                        // One UPDATE per app sets islocked on AppInfo rows with a
                                        // matching package_name; a package with no AppInfo row
                                        // updates nothing.
                                        UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                                        updateBuilder.where().eq("package_name", profileApp.getPackageName());
                                        updateBuilder.updateColumnValue("islocked", true);
                                        updateBuilder.update();
                                    }

                                }

                        } catch (SQLException e) {
                            // A failure stops the sequence where it is, and updates that already
                            // ran stay applied.
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }


    /**
     * Loads every AppInfo row and issues one UPDATE per row by package name, so the cost grows
     * with the number of stored apps; any exception ends the loop early.
     */
    private void unlockAllApps() {
        try {
            Dao<AppInfo, Integer> appInfoDao = databaseHelper.getAppInfoDao();

            for (AppInfo appInfo : appInfoDao.queryForAll()) {

                UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                updateBuilder.where().eq("package_name", appInfo.getPackageName());
                updateBuilder.updateColumnValue("islocked", false);
                updateBuilder.update();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class for Recycler view adapter's view used to initialize item components
     */
    public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        //item layout components
        private TextView txtProfileTitle;
        private ImageView imgMenu;
        private ImageView imgProfile;
        private TextView txtProfileDesc;
        private LinearLayout layoutAppIcon;
        /**
         * Replaced on each bind; both click callbacks forward to it, with a flag telling a long
         * press from a tap.
         */
        private ItemClickListener clickListener;

        /**
         * initialize view components
         */
        public ProfileViewHolder(View itemView) {
            super(itemView);
            txtProfileTitle = itemView.findViewById(R.id.txt_profile_title);
            imgMenu = itemView.findViewById(R.id.img_menu);
            imgProfile = itemView.findViewById(R.id.img_profile);
            txtProfileDesc = itemView.findViewById(R.id.txt_profile_desc);
            layoutAppIcon = itemView.findViewById(R.id.layout_app_icon);
            itemView.setTag(itemView);
            // The holder registers itself once at creation, while the per-row behaviour lives in
            // clickListener, which each rebind replaces.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            // getPosition reports the holder's position at the moment of the click.
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getPosition(), true);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }
}
