/*
 * Lists user profiles in a dialog and records which one the user taps. Each bound row gets a click
 * listener that dismisses the dialog and stores that row's profile. getUserProfile returns that
 * profile until another tap replaces it, and returns null before any tap.
 */
package calculator.applock.gallery.vault.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.swipeHelper.ItemClickListener;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.UserProfile;

import java.util.List;

public class ProfileListInTimeLockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<UserProfile> userProfilesList;
    Context context;
    UserProfile userProfile;
    DatabaseHelper databaseHelper;
    String TAG = getClass().getSimpleName();
    Dialog dialog;

    public ProfileListInTimeLockAdapter(Context context, List<UserProfile> userProfilesList, DatabaseHelper databaseHelper, Dialog dialog) {
        this.context = context;
        this.userProfilesList = userProfilesList;
        this.databaseHelper = databaseHelper;
        this.dialog = dialog;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the item layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_item, parent, false);
        return new ProfileListViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final UserProfile profile = userProfilesList.get(position);

        ProfileListViewHolder profileListViewHolder = (ProfileListViewHolder) holder;
        profileListViewHolder.txtProfileName.setText(profile.getProfileName());

        // Only the names "Unlock All" and "Guest" set a specific icon; other profiles leave the
        // ImageView as it currently is.
        if (profile.profileName.equals("Unlock All")) {
            profileListViewHolder.imgProfile.setImageResource(R.mipmap.ic_unlock);
        }

        if (profile.profileName.equals("Guest")) {
            profileListViewHolder.imgProfile.setImageResource(R.mipmap.ic_guest);
        }

        // The listener ignores the position it is given and uses the profile captured at bind
        // time. The dialog is dismissed before the profile is stored.
        profileListViewHolder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
                dialog.dismiss();
                setUserProfile(profile);
            }
        });
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    @Override
    public int getItemCount() {
        return userProfilesList.size();
    }

    public class ProfileListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txtProfileName;
        private ImageView imgProfile;
        private ItemClickListener clickListener;

        public ProfileListViewHolder(View itemView) {
            super(itemView);
            txtProfileName = (TextView) itemView.findViewById(R.id.txt_profile_name);
            imgProfile = (ImageView) itemView.findViewById(R.id.img_profile);
            // The whole row is the click target. onClick forwards to the listener that
            // onBindViewHolder sets, and that listener is set before the row is shown.
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Always reports a short click; no long-click handler is registered.
            clickListener.onClick(view, getPosition(), false);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }
    }
}
