/*
 * Shows the navigation drawer rows and turns a tap on a row into an action picked by the row's
 * position: premium purchase, rating, sharing, more apps or a feedback email. The lock service
 * reference and its bound state are kept in fields that setState can replace. The click handlers
 * read those fields when tapped, so rows bound earlier act on the latest values. Before sending
 * the user to the store, the handlers ask the bound lock service to unlock the store package.
 */
package calculator.applock.gallery.vault.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.inappbilling.InAppBilling;
import calculator.applock.gallery.vault.locks.AppLockService;
import calculator.applock.gallery.vault.locks.LockService;
import calculator.applock.gallery.vault.locks.MoreAppListActivity;
import calculator.applock.gallery.vault.model.NavDrawerItem;
import calculator.applock.gallery.vault.utils.Utility;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    ArrayList<NavDrawerItem> mNavItems;
    String TAG = getClass().getSimpleName();
    /**
     * Read again from the package manager on every bind; also placed in the feedback email body.
     */
    String versionName;
    InAppBilling inAppBilling;

    private LayoutInflater mInflater;
    private AppLockService mAppLockService;
    /**
     * Store unlocks are requested only when this is BOUND and mAppLockService is non-null.
     */
    private LockService.ServiceState mServiceState = LockService.ServiceState.NOT_BOUND;

    public DrawerAdapter(ArrayList<NavDrawerItem> navDrawerItems, Context context, AppLockService appLockService, LockService.ServiceState serviceState, InAppBilling inAppBilling) {
        this.mNavItems = navDrawerItems;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mAppLockService = appLockService;
        this.mServiceState = serviceState;
        this.inAppBilling = inAppBilling;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View itemView = mInflater.inflate(R.layout.nav_drawer_row, parent,
                false);
        return new ViewHolderDrawer(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Only the row whose title equals the literal "Version Info" shows the version text. All
        // other rows hide it, which also resets recycled rows.
        if (mNavItems.get(position).getTitle().equals("Version Info")) {
            ((ViewHolderDrawer) holder).txtVersionInfo.setVisibility(View.VISIBLE);
        } else {
            ((ViewHolderDrawer) holder).txtVersionInfo.setVisibility(View.GONE);
        }

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (mNavItems.size() > 0) {
            try {
                /** Setting the nav drawer list item */
                ((ViewHolderDrawer) holder).txtTitle.setText(mNavItems.get(position).getTitle());
                /** Setting the nav drawer list item icon*/
                ((ViewHolderDrawer) holder).iconView.setImageResource(mNavItems.get(position).getImg());
                ((ViewHolderDrawer) holder).txtVersionInfo.setText(versionName);

                ((ViewHolderDrawer) holder).layoutDrawerItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action follows the position, not the title, so reordering mNavItems
                        // changes what each row does; positions above 4 do nothing.
                        switch (position) {
                            case 0:
                                // The unlock has its own try block so that a failure there still
                                // lets the purchase flow start. The cast that follows requires
                                // context to be a MainActivity.
                                try {
                                    if (mServiceState == LockService.ServiceState.BOUND &&
                                            mAppLockService != null) {
                                        mAppLockService.unlockApp("com.android.vending");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                inAppBilling.premium(true);
                                ((MainActivity) context).setOpenDialog();
                                break;
                            case 1:
                                if (mServiceState == LockService.ServiceState.BOUND &&
                                        mAppLockService != null) {
                                    mAppLockService.unlockApp("com.android.vending");
                                }
                                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                                // Opens the store screen in its own task and keeps it out of the
                                // history. NO_USER_ACTION keeps onUserLeaveHint from being called
                                // on the current activity as it moves to the background; the other
                                // intents below add it for the same effect.
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                try {
                                    context.startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                                }
                                break;
                            case 2:
                                // Sends a plain-text message with the web listing link to
                                // whichever activity handles ACTION_SEND.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey I am using Applock check out this app at:" + Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                                sendIntent.setType("text/plain");
                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                context.startActivity(sendIntent);
                                break;
                            case 3:
                                Intent intent = new Intent(context, MoreAppListActivity.class);
                                // Sets the shared static flag before starting the activity.
                                Utility.IsOpenFirstTime = true;
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                context.startActivity(intent);
                                break;
                            case 4:
                                // Builds a feedback email to the address in the string resource.
                                // The body leaves blank lines for the user, then adds the model,
                                // SDK level, version name and package. It is started only if some
                                // activity resolves it, so with no mail app nothing happens.
                                Uri mailUri = Uri.parse("mailto:" + context.getResources().getString(R.string.gmail_email));

                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailUri);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n----------------\nMODEL: " + Build.MODEL +
                                        "\nSDK: " + Build.VERSION.SDK_INT +
                                        "\nVERSION: " + versionName +
                                        "\nPKG:" + context.getPackageName());
                                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(emailIntent);
                                }
                                break;
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public int getItemCount() {
        return mNavItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mNavItems.size();
    }

    /**
     * Called when the service binding changes. The click handlers read these fields at tap time,
     * so existing rows do not need rebinding.
     */
    public void setState(LockService.ServiceState serviceState, AppLockService appLockService) {
        mServiceState = serviceState;
        mAppLockService = appLockService;
    }

    /**
     * Looks up each row's views once; layoutDrawerItem receives the click listener.
     */
    class ViewHolderDrawer extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public ImageView iconView;
        public TextView txtVersionInfo;
        private RelativeLayout layoutDrawerItem;

        public ViewHolderDrawer(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
            iconView = (ImageView) itemView.findViewById(R.id.img_icon);
            txtVersionInfo = (TextView) itemView.findViewById(R.id.txt_version_info);
            layoutDrawerItem = (RelativeLayout) itemView.findViewById(R.id.layout_drawer_item);
        }
    }
}
