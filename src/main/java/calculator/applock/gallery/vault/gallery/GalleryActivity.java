/*
 * Shows the vault's hidden photos or hidden videos as a two-column grid of albums, and moves newly
 * picked media into a hidden app directory. An intent extra picks video or image mode once in
 * onCreate. That flag then decides the toolbar colour, the picker's media filter, which table is
 * queried, and which directory and record type are used when hiding. Picked entries come back
 * through onPickedSuccessfully and are moved on a background task that also writes a database row
 * and deletes the matching system media rows; the grid is rebuilt after that task and on every
 * resume. One database helper is obtained lazily and released in onDestroy, which also starts a
 * backup.
 */
package calculator.applock.gallery.vault.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.HideImage;
import calculator.applock.gallery.vault.data.HideVideo;
import calculator.applock.gallery.vault.inappbilling.ADRefresh;
import calculator.applock.gallery.vault.locks.BaseActivity;
import calculator.applock.gallery.vault.receiver.BackupIntentService;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import net.fendanex.imagepicker.model.ImageEntry;
import net.fendanex.imagepicker.util.Picker;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Implements the picker's callback, so selections made in the picker are handed back to this
 * screen, and the ad refresh hook that shows or hides the banner.
 */
public class GalleryActivity extends BaseActivity implements Picker.PickListener, ADRefresh {

    RecyclerView recyclerView;
    /**
     * Filled by getAllHideImages from a query grouped by parent directory, so it holds one row per
     * folder rather than one per hidden file.
     */
    ArrayList<HideImage> hideImages;
    ArrayList<HideVideo> hideVideos;
    /**
     * Stays false unless the launching intent carries the extra set to true; it is read only once,
     * in onCreate, and every later branch follows it.
     */
    boolean isMediaTypeVideo;
    TextView gallery_empty;
    GridLayoutManager gridLayoutManager;
    FloatingActionButton fabAdd;
    AdView adview;
    /**
     * Null until getHelper first runs, and set back to null after onDestroy releases it, so a
     * released helper is never handed out again.
     */
    private DatabaseHelper databaseHelper = null;
    ProgressDialog progressDialog;
    /**
     * Written by onPickedSuccessfully on the main thread and read by hideImages on the background
     * task's thread; the picker's list is kept by reference.
     */
    private ArrayList<ImageEntry> mSelectedImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        gallery_empty = (TextView) findViewById(R.id.gallery_empty);
        gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fabAdd = (FloatingActionButton) findViewById(R.id.fab_add);
        adview = (AdView) findViewById(R.id.adView);
        // Ad setup depends only on purchase state, so it can run before the media-type flag is
        // read.
        refreshAds();

        // Without any extras the flag keeps its default, so the screen opens in image mode.
        if (getIntent().getExtras() != null) {
            isMediaTypeVideo = getIntent().getBooleanExtra("isMediaTypeVideo", false);
        }
        if (isMediaTypeVideo) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.video_background)));
            getSupportActionBar().setTitle(R.string.video_vault);

        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.image_background)));
            getSupportActionBar().setTitle(R.string.photo_vault);
        }

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same flag makes the picker offer only videos or only images, and the
                // face-down preferences are passed through with false and -1 as the defaults when
                // unset.
                new Picker.Builder(GalleryActivity.this, GalleryActivity.this, R.style.MIP_theme)
                        .setPickMode(Picker.PickMode.MULTIPLE_IMAGES)
                        .setVideosEnabled(isMediaTypeVideo)
                        .setImagesEnabled(!isMediaTypeVideo)
                        .setBackBtnInMainActivity(true).build().startActivity(prefUtils.getBoolean(R.string.pref_is_face_down_enable, false)
                        , prefUtils.getInteger(R.string.pref_face_down_type, -1)
                        , prefUtils.getString(R.string.pref_face_down_string));
            }
        });
        setAdapter();
    }

    /**
     * Re-queries the database on every call and installs a fresh AlbumAdapter, passing null for
     * the list of the other media type; an empty result hides the grid and shows the empty-vault
     * message instead.
     */
    private void setAdapter() {
        if (isMediaTypeVideo) {
            getAllHideVideos();
            if (hideVideos.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                gallery_empty.setVisibility(View.GONE);
                recyclerView.setAdapter(new AlbumAdapter(this, null, hideVideos, recyclerView, getHelper()));
            } else {
                recyclerView.setVisibility(View.GONE);
                gallery_empty.setVisibility(View.VISIBLE);
                gallery_empty.setText("There is no video in Video Vault.");
            }

        } else {
            getAllHideImages();
            if (hideImages.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                gallery_empty.setVisibility(View.GONE);
                recyclerView.setAdapter(new AlbumAdapter(this, hideImages, null, recyclerView, getHelper()));
            } else {
                recyclerView.setVisibility(View.GONE);
                gallery_empty.setVisibility(View.VISIBLE);
                gallery_empty.setText("There is no image in Image Vault.");
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the extension after the last dot of the path and looks it up in the platform's table,
     * for example "/storage/DCIM/a.jpg" gives "jpg" and then "image/jpeg"; an unrecognised
     * extension gives null, which is stored as-is in the record.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_switch_menu, menu);
        // Posting the showcase defers it until this menu callback has returned, instead of
        // building it while the menu is still being created.
        new Handler().post(new Runnable() {  
            @Override
            public void run() {
                Log.i("TAG", "run: ");
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(1000);
    
                // The library records the single-use id once the tip is dismissed, so the hint on
                // the add button appears only once per install.
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(GalleryActivity.this, "showcase_001");
    
                sequence.setConfig(config);
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(GalleryActivity.this)
                        .setTarget(fabAdd)
                        .setMaskColour(getResources().getColor(R.color.color_light_black))
                        .setContentText("You can add images or videos to VAULT by tapping on '+' icon.").singleUse("sequence_08")
                        .setDismissOnTouch(true)
                        .build());
                sequence.start();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isClicked;
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate arrives as this id and simply closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            isClicked = true;
        } else if (itemId == R.id.menu_info) {
            if (isMediaTypeVideo)
                showVideoInfoDialog();
            else showPhotoInfoDialog();
            isClicked = true;
        } else {
            isClicked = super.onOptionsItemSelected(item);
        }
        return isClicked;
    }

    public void showPhotoInfoDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Not cancelable, so only the OK button closes the dialog.
        alertDialog.setTitle(R.string.faq).
                setMessage(R.string.photo_info)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    public void showVideoInfoDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.faq)
                .setMessage(R.string.video_info)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    @Override
    public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
        mSelectedImages = images;
        new HideImages().execute();
    }


    @Override
    public void onCancel() {

    }


    @Override
    public void refreshAds() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Utility.md5(android_id).toUpperCase();

        new PrefUtils(this);
        if (isAppPurchased()) {
            adview.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adview.loadAd(adRequest);
            adview.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adview.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs on the background task's thread. Each picked entry whose file still exists is renamed
     * into the vault, recorded, and removed from the system media tables. Entries whose file is
     * missing, or whose rename fails, are skipped with no record and no deletion.
     */
    public void hideImages() {
        if (mSelectedImages != null && mSelectedImages.size() > 0) {
            try {
                // Both DAOs are fetched before the loop, so an SQLException here drops the whole
                // batch before any file is moved.
                Dao<HideVideo, Integer> hideVideoDao = getHelper().getHideVideoDao();
                Dao<HideImage, Integer> hideImageDao = getHelper().getHideImageDao();
                for (ImageEntry entry : mSelectedImages) {
                    final File f = new File(entry.path);
                    if (f.exists()) {
                        // Target lives in the hidden app directory, named without its extension
                        File to = null;
                        if (entry.isVideo)
                            to = new File(Utility.createAppDir("/.appLockAndroidCalc/.video" + File.separator + f.getParentFile().getName()) + File.separator + f.getName().substring(0, f.getName().lastIndexOf(".") != -1 ? f.getName().lastIndexOf(".") : f.getName().length()));
                        else
                            to = new File(Utility.createAppDir("/.appLockAndroidCalc/.images" + File.separator + f.getParentFile().getName()) + File.separator + f.getName().substring(0, f.getName().lastIndexOf(".") != -1 ? f.getName().lastIndexOf(".") : f.getName().length()));
                        // A name already in the vault gets a number, so no hidden file is replaced.
                        String name = to.getPath();
                        // The counter is appended to the fixed base path, so with "clip" and
                        // "clip(1)" both taken the loop tries "clip(2)" next rather than
                        // "clip(1)(2)".
                        for (int n = 1; to.exists(); n++) {
                            to = new File(name + "(" + n + ")");
                        }
                        // renameTo returns false when the move cannot be done, for example across
                        // storage volumes, and then the file stays where it was and nothing is
                        // recorded.
                        if (f.renameTo(to)) {
                            if (entry.isVideo) {
                                try {
                                    // The row stores the original path next to the new vault path,
                                    // and its size is read from the moved file, since the source
                                    // path no longer exists.
                                    HideVideo hideVideo = new HideVideo(entry.imageId, 0, f.getName(), f.getName(), getMimeType(entry.path), entry.path, to.getPath(), to.length(), new Date().getTime(), f.getParentFile().getName(), Long.parseLong("0"), "", "");
                                    // A failed insert is only logged; the file remains moved into
                                    // the vault and the system media row below is still deleted.
                                    hideVideoDao.create(hideVideo);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                // The system media row and its thumbnails are deleted by the
                                // picker's media ID, so gallery apps stop listing a file that has
                                // left its folder.
                                delSysMediaVideo(entry);
                            } else {
                                try {
                                    HideImage hideImage = new HideImage(entry.imageId, 0, f.getName(), f.getName(), getMimeType(entry.path), entry.path, to.getPath(), to.length(), new Date().getTime(), f.getParentFile().getName());
                                    hideImageDao.create(hideImage);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                delSysMediaImage(entry);
                            }

                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The backup is started even when nothing was selected or the DAO lookup failed.
        BackupIntentService.startActionBackup(GalleryActivity.this);
    }

    private void getAllHideImages() {
        try {
            // Grouping by parentDir returns one representative row per folder, which the adapter
            // shows as one album; an SQLException leaves the field as it was.
            hideImages = (ArrayList<HideImage>) getHelper().getHideImageDao().queryBuilder().groupBy("parentDir").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getAllHideVideos() {
        try {
            hideVideos = (ArrayList<HideVideo>) getHelper().getHideVideoDao().queryBuilder().groupBy("parentDir").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void delSysMediaImage(ImageEntry entry) {
        ContentResolver cr = getContentResolver();
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + "=?", new String[]{String.valueOf(entry.imageId)});
        // Thumbnails are keyed by the image they belong to, so they are matched on IMAGE_ID rather
        // than on their own _ID.
        cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{String.valueOf(entry.imageId)});
    }

    private void delSysMediaVideo(ImageEntry entry) {
        ContentResolver cr = getContentResolver();
        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns._ID + "=?", new String[]{String.valueOf(entry.imageId)});
        cr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(entry.imageId)});
    }

    @Override
    protected void onDestroy() {
        // Every exit from this screen also starts a backup, not only a completed hide.
        BackupIntentService.startActionBackup(GalleryActivity.this);
        // Releases only when this screen actually obtained the helper, pairing one release with
        // the single getHelper acquisition.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdapter();
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by Home or by switching apps closes this activity and every activity below it in
        // the task.
        finishAffinity();
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        // When Utility.isScreenOn reports false, pausing closes the whole task in the same way.
        if (!Utility.isScreenOn(GalleryActivity.this))
            finishAffinity();
        super.onPause();
    }

    /**
     * Moves the picked files off the main thread, with a blocking progress dialog shown from start
     * to finish.
     */
    private class HideImages extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The task holds the database open while it moves files, even if the screen is
            // destroyed meanwhile and releases its own hold.
            OpenHelperManager.getHelper(GalleryActivity.this, DatabaseHelper.class);
            hideImages();
            // Drops only the hold this task took above, so the screen's own helper stays open if
            // the screen is still alive.
            OpenHelperManager.releaseHelper();
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPreExecute() {
            // Kept in a field so onPostExecute can dismiss it; not cancelable, so the user cannot
            // leave mid-move through the dialog.
            progressDialog = new ProgressDialog(GalleryActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A destroyed screen has no grid to reload and no dialog left to dismiss.
            if (isDestroyed()) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Rebuilds the grid so newly hidden folders appear as albums.
            setAdapter();
        }

    }
}
