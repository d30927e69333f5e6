/*
 * Shows scanned threats in a RecyclerView, one row per ScanInfo, and lets the user uninstall the
 * flagged app or move the threat between the ignored and active lists. The isResultActivity flag
 * picks the mode: when true the second button marks a threat as ignored, and when false it
 * restores an ignored one. In either mode a click removes the row from the list passed to the
 * constructor, writes the isIgnored flag through DatabaseHandler keyed on package name, and then
 * tells the registered OnThreatIgnoreListener.
 */
package com.lantanix.antivirus.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantanix.antivirus.R;
import com.lantanix.antivirus.db.DatabaseHandler;
import com.lantanix.antivirus.model.ScanInfo;

import java.util.ArrayList;

public class ThreatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The only view type: getItemViewType returns it for every position, so onCreateViewHolder
     * always takes its inflating branch.
     */
    public final static int TYPE_ITEM = 1;
    private Context context;
    private DatabaseHandler databaseHandler;
    /**
     * Held by reference, not copied, so ignore clicks that remove entries here also shrink the
     * caller's list.
     */
    private ArrayList<ScanInfo> scanInfos;
    private ArrayList<ScanInfo> removeIgnore = new ArrayList<>();
    /**
     * True for the mode that stores isIgnored as "true", false for the mode that stores "false";
     * it also picks the label of the second button.
     */
    private boolean isResultActivity;

    public ThreatAdapter(Context context, ArrayList<ScanInfo> scanInfos, boolean isResultActivity) {
        this.context = context;
        this.scanInfos = scanInfos;
        this.isResultActivity = isResultActivity;
        databaseHandler = new DatabaseHandler(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any other viewType, a case that does not arise because getItemViewType
        // always reports TYPE_ITEM.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.threat_item, parent, false);

            vh = new ViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            final ScanInfo virus = scanInfos.get(position);
            ((ViewHolder) holder).title_text.setText(virus.getName());
            ((ViewHolder) holder).virus_desc.setText(virus.getVirus_desc());
            // Loads the icon of the installed package; if the package is not installed, the
            // exception is only printed and the ImageView keeps whatever drawable the recycled
            // holder already showed.
            try {
                Drawable icon = context.getPackageManager().getApplicationIcon(virus.getPackname());
                ((ViewHolder) holder).app_icon.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The label names the action the button performs in this mode: restoring on the
            // ignored list, ignoring on the result list.
            if (!isResultActivity)
                ((ViewHolder) holder).txt_ignore.setText(context.getResources().getString(R.string.dont_ignore));
            else
                ((ViewHolder) holder).txt_ignore.setText(context.getResources().getString(R.string.ignore));

            ((ViewHolder) holder).txt_resolve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v("TAG", "Virus Package" + virus.getPackname());
                    // ACTION_DELETE with a "package:" URI asks the system to uninstall the app.
                    // The package name comes from the APK file at the stored path, or from
                    // getPackname() when that file can no longer be read, as after an update.
                    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(virus.getFilePath(), 0);
                    Intent intent = new Intent(Intent.ACTION_DELETE,
                            Uri.fromParts("package", archive != null ? archive.packageName : virus.getPackname(), null));
                    context.startActivity(intent);
                }
            });
            ((ViewHolder) holder).txt_ignore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore mode: the row leaves the list first, then isIgnored becomes "true" in
                    // the database, then the listener is told.
                    if (isResultActivity) {
                        scanInfos.remove(position);
                        notifyDataSetChanged();
                        virus.setIsIgnored("true");
                        databaseHandler.Update_LAST_SCAN_VIRUS(virus);
                        // The listener is optional; without one the list and database still
                        // change.
                        if (onThreatIgnoreListener != null)
                            onThreatIgnoreListener.onThreatIgnore();
                    } else {
                        // Un-ignore mode: the entry is kept in removeIgnore before it leaves the
                        // list, then "false" is stored.
                        removeIgnore.add(scanInfos.get(position));
                        scanInfos.remove(position);
                        notifyDataSetChanged();
                        virus.setIsIgnored("false");
                        // The update matches on package name, so only the isIgnored and isRemoved
                        // columns of that one row change.
                        databaseHandler.Update_LAST_SCAN_VIRUS(virus);
                        if (onThreatIgnoreListener != null)
                            onThreatIgnoreListener.onThreatIgnore();
                    }
                }
            });
        }
    }

    /**
     * Called after each ignore click, once the list and database are both updated.
     */
    public OnThreatIgnoreListener onThreatIgnoreListener;

    public void setOnThreatIgnoreListener(OnThreatIgnoreListener onThreatIgnoreListener) {
        this.onThreatIgnoreListener = onThreatIgnoreListener;
    }

    @Override
    public int getItemCount() {
        return scanInfos.size();
    }


    /**
     * Caches the five child views of threat_item so that binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView app_icon;
        public TextView title_text, virus_desc, txt_resolve, txt_ignore;

        public ViewHolder(View itemView) {
            super(itemView);
            app_icon = (ImageView) itemView.findViewById(R.id.app_icon);
            title_text = (TextView) itemView.findViewById(R.id.title_text);
            virus_desc = (TextView) itemView.findViewById(R.id.virus_desc);
            txt_resolve = (TextView) itemView.findViewById(R.id.txt_resolve);
            txt_ignore = (TextView) itemView.findViewById(R.id.txt_ignore);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    /**
     * Callback fired after a threat is moved between the ignored and active states.
     */
    public interface OnThreatIgnoreListener {

        public void onThreatIgnore();

    }
}
