/*
 * Shows the recorded break-in alerts as a RecyclerView list. Each row loads the captured photo
 * from its file path through Glide, names the app that was targeted, splits the capture time into
 * a date and a clock time, and shows that app's icon from the package manager. Tapping a row opens
 * BreakInAlertDetailActivity with the alert and its position. A swipe reaches onItemDismiss, which
 * asks for confirmation and then deletes the photo file, the database row and the list entry, in
 * that order. The list passed to the constructor is the caller's own object, so removals made here
 * also change the caller's list.
 */
package calculator.applock.gallery.vault.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.swipeHelper.ItemTouchHelperAdapter;
import calculator.applock.gallery.vault.data.BreakInAlertImage;
import calculator.applock.gallery.vault.locks.BreakInAlertActivity;
import calculator.applock.gallery.vault.locks.BreakInAlertDetailActivity;
import calculator.applock.gallery.vault.utils.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BreakInAlertAdapter extends RecyclerView.Adapter<BreakInAlertAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * The constructor replaces this empty list with the caller's list.
     */
    ArrayList<BreakInAlertImage> breakInAlertImages = new ArrayList<>();
    Context context;
    /**
     * Pixel size read from gallery_item_height. Glide decodes each photo at this size for both
     * width and height, so every thumbnail is requested square.
     */
    int widthHeight;
    Dao<BreakInAlertImage, Integer> breakInAlertDao;
    private PackageManager packageManager;

    public BreakInAlertAdapter(Context context, ArrayList<BreakInAlertImage> breakInAlertImages, Dao<BreakInAlertImage, Integer> breakInAlertDao) {
        this.context = context;
        this.breakInAlertImages = breakInAlertImages;
        widthHeight = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_height);
        this.breakInAlertDao = breakInAlertDao;
        packageManager = context.getPackageManager();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.breakinalert_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // override makes Glide decode at widthHeight by widthHeight pixels, and dontAnimate skips
        // the crossfade. If the load fails, the launcher icon is shown instead.
        Glide.with(context).load(breakInAlertImages.get(position).getFilePath()).override(widthHeight, widthHeight).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                Log.e("TAG", "onException: " + model, e);
                // Returning false lets Glide go on to show the error drawable, so this listener
                // only adds a log entry.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false leaves Glide to set the drawable on the ImageView as usual.
                return false;
            }
        }).error(R.mipmap.ic_launcher).into(holder.alertImage);
        holder.appNameText.setText("This person attempted to unlock your " + breakInAlertImages.get(position).getAppName() + ".");
        // getTime is passed to Date, which reads it as milliseconds since the epoch. Both
        // formatters below render it in the device's default time zone.
        Date date = new Date(breakInAlertImages.get(position).getTime());
        // the format of your date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        holder.textDate.setText(sdf.format(date));
        // A second pattern for the time of day. HH is a 24-hour clock, so 3 pm shows as 15:00:00.
        sdf = new SimpleDateFormat("HH:mm:ss");
        holder.timeText.setText(sdf.format(date));
        // getApplicationInfo throws NameNotFoundException when the package is not installed. The
        // catch then hides the icon view, as a null icon does; a found icon shows it again.
        holder.imageAppIcon.setVisibility(View.VISIBLE);
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(breakInAlertImages.get(position).getAppPackageName(), 0);
            applicationInfo.loadIcon(packageManager);
            final Drawable bg = applicationInfo.loadIcon(packageManager);
            if (bg == null)
                holder.imageAppIcon.setVisibility(View.GONE);
            else
                holder.imageAppIcon.setImageDrawable(bg);
        } catch (final PackageManager.NameNotFoundException nnfe) {
            holder.imageAppIcon.setVisibility(View.GONE);
            nnfe.printStackTrace();
        }
        // The listener keeps the position from bind time. The size check skips the tap if the list
        // has since shrunk to that index or below.
        holder.breakInAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (breakInAlertImages.size() > position) {
                    Intent intent = new Intent(context, BreakInAlertDetailActivity.class);
                    // putExtra only accepts this object if BreakInAlertImage is Serializable or
                    // Parcelable.
                    intent.putExtra("breakInAlertExtra", breakInAlertImages.get(position));
                    intent.putExtra(Utility.POSITION, position);
                    // This flag stops the current activity's onUserLeaveHint from being called
                    // when the detail screen opens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return breakInAlertImages.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag move, so only swipe-to-dismiss does anything.
        return false;
    }

    @Override
    public void onItemDismiss(final int position) {
        // The dialog can't be cancelled, so the user must answer yes or no before anything else
        // happens.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(R.string.remove_image)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // If the DAO delete throws SQLException, the list removal and the
                            // notifications below are skipped. The file delete has already run by
                            // then.
                            File file = new File(breakInAlertImages.get(position).getFilePath());
                            file.delete();
                            breakInAlertDao.delete(breakInAlertImages.get(position));
                            breakInAlertImages.remove(position);
                            // notifyItemRemoved animates the row away. notifyDataSetChanged then
                            // rebinds every row, so each click listener picks up its shifted
                            // position.
                            notifyItemRemoved(position);
                            notifyDataSetChanged();
                            // When the last alert is gone, the host's hideView is called. The cast
                            // requires the adapter's context to be a BreakInAlertActivity.
                            if (breakInAlertImages.size() == 0) {
                                ((BreakInAlertActivity) context).hideView();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The item was never removed, so rebinding brings back the row that the
                        // swipe moved off screen.
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Finds each row's views once at creation, so onBindViewHolder only has to set their content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView alertImage, imageAppIcon;
        TextView appNameText, textDate, timeText;
        RelativeLayout breakInAlertLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            textDate = (TextView) itemView.findViewById(R.id.text_date);
            alertImage = (ImageView) itemView.findViewById(R.id.alertImage);
            appNameText = (TextView) itemView.findViewById(R.id.appNameText);
            timeText = (TextView) itemView.findViewById(R.id.timeText);
            breakInAlertLayout = (RelativeLayout) itemView.findViewById(R.id.breakInAlertLayout);
            imageAppIcon = (ImageView) itemView.findViewById(R.id.image_app_icon);
        }
    }
}
