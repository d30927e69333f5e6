/*
 * Lists media store entries, images and then videos, each newest first, as the intent allows, in a
 * three-column grid. Tapping a cell toggles it in picked, and the title shows the count. Done
 * hands picked to Picker.pendingListener's onPickedSuccessfully, while back or up calls onCancel.
 * In both cases the static field is read and cleared before the call.
 */
package net.fendanex.imagepicker.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import calculator.applock.gallery.vault.R;

import com.bumptech.glide.Glide;

import net.fendanex.imagepicker.model.ImageEntry;
import net.fendanex.imagepicker.util.Picker;

import java.util.ArrayList;

// The picker's screen: a grid of the media store's images and/or videos; the ticked ones go to Picker's listener.
public class PickerActivity extends BaseActivity {

    /**
     * Extra names that Picker fills in when it starts this screen.
     */
    public static final String EXTRA_THEME = "picker_theme";
    public static final String EXTRA_IMAGES = "picker_images_enabled";
    public static final String EXTRA_VIDEOS = "picker_videos_enabled";
    public static final String EXTRA_BACK_BTN = "picker_back_btn";

    ArrayList<ImageEntry> entries = new ArrayList<>();
    /**
     * Holds the same ImageEntry objects as entries; ImageEntry does not override equals, so
     * contains and remove match by identity.
     */
    ArrayList<ImageEntry> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views are built with it; a missing extra
        // gives 0.
        setTheme(getIntent().getIntExtra(EXTRA_THEME, 0));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(EXTRA_BACK_BTN, false));

        // Images default to on and videos to off; with both on, all images are listed before any
        // video, not merged by date.
        if (getIntent().getBooleanExtra(EXTRA_IMAGES, true))
            loadEntries(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        if (getIntent().getBooleanExtra(EXTRA_VIDEOS, false))
            loadEntries(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.picker_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new PickerAdapter());
        findViewById(R.id.picker_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Picker.PickListener listener = Picker.pendingListener;
                Picker.pendingListener = null;
                finish();
                // The callback runs after finish has been requested.
                listener.onPickedSuccessfully(picked);
            }
        });
        updateTitle();
    }

    // Newest first; the media store's _ID is the id the vault later removes from it.
    private void loadEntries(Uri uri, boolean isVideo) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes 0 and 1 follow the projection order: _ID, then DATA.
                entries.add(new ImageEntry(cursor.getLong(0), cursor.getString(1), isVideo));
            }
            cursor.close();
        }
    }

    private void updateTitle() {
        getSupportActionBar().setTitle(getString(R.string.vault_picker_selected, picked.size()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it cancels the same way as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Picker.PickListener listener = Picker.pendingListener;
        Picker.pendingListener = null;
        super.onBackPressed();
        listener.onCancel();
    }

    @Override
    protected void onUserLeaveHint() {
        // Like the vault screens below it: leaving through Home closes the whole task.
        finishAffinity();
        // finishAffinity runs before super.onUserLeaveHint.
        super.onUserLeaveHint();
    }

    class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.EntryViewHolder> {

        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final EntryViewHolder holder, int position) {
            final ImageEntry entry = entries.get(position);
            // Loads the file path as a bitmap, cropped to fill the cell.
            Glide.with(PickerActivity.this).load(entry.path).asBitmap().centerCrop().into(holder.thumbnail);
            // Recycled holders take their tick state from picked on every bind.
            holder.check.setChecked(picked.contains(entry));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove returns false when the entry was not picked, and then it is added, so
                    // a tap toggles the entry.
                    if (!picked.remove(entry))
                        picked.add(entry);
                    holder.check.setChecked(picked.contains(entry));
                    updateTitle();
                }
            });
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        class EntryViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            CheckBox check;

            EntryViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.picker_thumbnail);
                check = (CheckBox) itemView.findViewById(R.id.picker_check);
            }
        }
    }
}
