/*
 * Shows the hidden images stored under one parent directory in a ViewPager, with an action bar for
 * slideshow, unhide, rotate, delete and share on the current page. onCreate loads the matching
 * rows through the lazily opened ORMLite helper and builds the adapter. It also sets hideImage,
 * the current image, which onPageSelected then keeps in step with the pager. Every action works on
 * hideImage and the shared list; unhide and delete end in onBackPressed, which returns the parent
 * directory to the caller and clears the temporary share copies. Leaving the app or the screen
 * turning off finishes the whole task, and onDestroy starts a backup and releases the helper.
 */
package calculator.applock.gallery.vault.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.HideImage;
import calculator.applock.gallery.vault.locks.BaseActivity;
import calculator.applock.gallery.vault.receiver.BackupIntentService;
import calculator.applock.gallery.vault.utils.Utility;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * displays the hidden images of one folder in a swipe-able pager
 */
public class ImagesPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public static final String TAG = ImagesPagerActivity.class.getSimpleName();
    /**
     * Request code for the slideshow; onActivityResult reacts only to results carrying it.
     */
    public static int REQUEST_CODE = 101;
    /**
     * Image on the current page; set in onCreate and on each page change, and read by every action
     * in onClick and by showImages.
     */
    HideImage hideImage;
    /**
     * Rows sharing parentDir, passed to the adapter and counted for the title, so each removal is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<HideImage> hideImagesGroupBy;
    private ImagePagerAdapter imagePagerAdapter;
    public LinearLayout layoutAction;
    public ImageView imgSlideShow, imgUnhide, imgRotate, imgDelete, imgShare;
    protected ViewPager mImagePager;
    /**
     * Hides the action layout; hideLayoutAction posts it with a delay.
     */
    Runnable mRunnable;
    /**
     * Opened lazily by getHelper and released in onDestroy.
     */
    private DatabaseHelper databaseHelper = null;
    Handler mHandler = new Handler();
    /**
     * Index to open at, read from the launching intent.
     */
    private int position;
    /**
     * Directory whose images are shown; it is the query key and is sent back in the result.
     */
    String parentDir;
    public boolean isExit = false;
    /**
     * Source file and file URI of the most recent share.
     */
    File shareFile;
    Uri shareUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
        mImagePager = (ViewPager) findViewById(R.id.images_pager);
        layoutAction = (LinearLayout) findViewById(R.id.layout_action);
        imgSlideShow = (ImageView) findViewById(R.id.img_slideShow);
        imgUnhide = (ImageView) findViewById(R.id.img_unhide);
        imgRotate = (ImageView) findViewById(R.id.img_rotate);
        imgDelete = (ImageView) findViewById(R.id.img_delete);
        imgShare = (ImageView) findViewById(R.id.img_share);

        imgSlideShow.setOnClickListener(this);
        imgUnhide.setOnClickListener(this);
        imgRotate.setOnClickListener(this);
        imgDelete.setOnClickListener(this);
        imgShare.setOnClickListener(this);

        mRunnable = new Runnable() {
            @Override
            public void run() {
                layoutAction.setVisibility(View.GONE);
            }
        };

        // Opens the helper before the query below, which also goes through getHelper.
        databaseHelper = getHelper();
        if (getIntent().getExtras() != null) {
            parentDir = getIntent().getStringExtra(Utility.IMAGE_FILE_PATH);
            hideImagesGroupBy = getHideImage(parentDir);

            // The index arrives as a Serializable extra and is cast to Integer, so the sender must
            // put an Integer.
            position = (Integer) getIntent().getSerializableExtra(Utility.POSITION);

            imagePagerAdapter = new ImagePagerAdapter(this, hideImagesGroupBy);
            mImagePager.setAdapter(imagePagerAdapter);
        }
        // The pager is positioned before the listener is added, so onPageSelected does not fire
        // here; the title and hideImage are set by hand instead.
        mImagePager.setCurrentItem(position);
        updateDisplayedImage(position);
        hideImage = hideImagesGroupBy.get(position);
        mImagePager.addOnPageChangeListener(this);
    }

    /**
     * Schedules the action layout to be hidden 3000 ms later, only if it is showing now; each call
     * posts another delayed hide.
     */
    public void hideLayoutAction() {
        if (layoutAction.getVisibility() == View.VISIBLE) {
            mHandler.postDelayed(mRunnable, 3000);
        }
    }

    /**
     * Queries the rows whose parentDir column equals the given path, stores them in the field and
     * returns them; on SQLException the field keeps its previous value, which is null on first
     * use.
     */
    private ArrayList<HideImage> getHideImage(String parentDir) {
        try {
            hideImagesGroupBy = (ArrayList<HideImage>) getHelper().getHideImageDao().queryBuilder()
                    .where()
                    .eq("parentDir", parentDir).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hideImagesGroupBy;
    }

    @Override
    public void onClick(View view) {
        // Opens the slideshow with the whole list and the current index; the index it returns is
        // applied in onActivityResult.
        if (view == imgSlideShow) {
            isExit = true;
            Intent intent = new Intent(ImagesPagerActivity.this, ImageSlideShowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra(Utility.HIDE_IMAGE_ARRAY, hideImagesGroupBy);
            intent.putExtra(Utility.POSITION, mImagePager.getCurrentItem());
            startActivityForResult(intent, REQUEST_CODE);
        } else if (view == imgUnhide) {
            // Asks for confirmation; only the positive button calls showImages.
            new AlertDialog.Builder(this)
                    .setTitle("App lock")
                    .setMessage("Do you really want to move this images in your gallery?")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showImages();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        } else if (view == imgRotate) {
            try {
                if (hideImage != null) {
                    // Page views are looked up by the tag VIEW_TAG plus the page index, so this
                    // must match the tag the adapter gives each page.
                    SubsamplingScaleImageView scaleView = (SubsamplingScaleImageView) mImagePager.findViewWithTag(ImagePagerAdapter.VIEW_TAG + mImagePager.getCurrentItem());
                    // Turns by 90 degrees and wraps around: 270 becomes (270 + 90) % 360 = 0.
                    scaleView.setOrientation((scaleView.getOrientation() + 90) % 360);
                    UpdateBuilder<HideImage, Integer> updateBuilder = databaseHelper.getHideImageDao().updateBuilder();
                    updateBuilder.where().eq("id", hideImage.getId());
                    // Writes the new orientation to the row matched by id and, through the
                    // assignment, into hideImage, so the in-memory copy matches the database.
                    updateBuilder.updateColumnValue("orientation", hideImage.orientation = scaleView.getOrientation());
                    updateBuilder.update();
                }
            } catch (Exception e) {
                // Any exception here is printed and not rethrown.
                e.printStackTrace();
            }
        } else if (view == imgDelete) {
            isExit = true;
            if (hideImage != null) {
                AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(ImagesPagerActivity.this);
                deleteDialogBuilder.setTitle("Applock");
                deleteDialogBuilder.setMessage("Are you sure want to delete this image ?");
                deleteDialogBuilder.setIcon(R.mipmap.ic_launcher);
                deleteDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The record is removed only if the file existed and was deleted;
                        // otherwise the row and list entry stay, but the activity still closes.
                        File file = new File(hideImage.getNewPathUrl());
                        if (file.exists()) {
                            if (file.delete()) {
                                try {
                                    databaseHelper.getHideImageDao().deleteById(hideImage.imageId);
                                    hideImagesGroupBy.remove(hideImage);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        imagePagerAdapter.notifyDataSetChanged();

                        // Leaving through onBackPressed sends the parentDir result and clears the
                        // temp copies.
                        onBackPressed();
                    }
                });

                deleteDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        isExit = true;
                    }
                });

                AlertDialog alertDialog = deleteDialogBuilder.create();
                alertDialog.setTitle("GalleryAppLock");
                alertDialog.show();
            } else {
                try {
                    databaseHelper.getHideImageDao().deleteById(hideImage.imageId);
                    hideImagesGroupBy.remove(hideImage);
                    imagePagerAdapter.notifyDataSetChanged();
                    onBackPressed();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else if (view == imgShare) {
            isExit = true;
            if (hideImage != null) {
                // A copy is shared instead of the stored file: it goes into the temp directory
                // with an extension taken from its MIME type, and onBackPressed deletes those
                // copies.
                shareFile = new File(hideImage.getNewPathUrl());
                if (shareFile.exists()) {
                    try {
                        File destDir = Utility.createAppDir("/.appLockAndroidCalc/.temp");
                        File outputFile = copyToFolder(shareFile, destDir);

                        shareUri = Uri.parse("file://" + outputFile.getAbsolutePath());
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies source into destDir and returns the new file, named after the source plus the subtype
     * of its decoded MIME type: a file named a with MIME type image/png becomes destDir/a.png.
     */
    private File copyToFolder(File source, File destDir) throws IOException {
        File outputFile = null;
        Uri uri = Uri.fromFile(source);
        if (uri != null) {
            String mimeType = getMimeTypeOfUri(this, uri);
            outputFile = new File(destDir + File.separator + source.getName() + "." + mimeType.substring(mimeType.indexOf("/") + 1, mimeType.length()));
        }
        // Transfer bytes from in to out; both streams close also when a read or write fails
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(outputFile)) {
            // Copies in 1024-byte chunks until read returns zero or end of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }

        destDir.renameTo(outputFile);

        return outputFile;
    }

    /**
     * Decodes only the image header (inJustDecodeBounds) to read outMimeType without loading
     * pixels; BitmapFactory leaves it null when it cannot recognise the data.
     */
    public static String getMimeTypeOfUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, opt);
        inputStream.close();
        return opt.outMimeType;
    }

    /**
     * Moves the current image back to its old path and drops its row and list entry. renameTo is
     * tried first; it can fail, for example across file systems, and then moveFile's
     * copy-and-delete is used. A missing file only drops the record. In each case the adapter is
     * refreshed and the activity closes.
     */
    public void showImages() {
        if (hideImage != null) {
            File file = new File(hideImage.getNewPathUrl());
            if (file.exists()) {
                File oldPathUrl = new File(hideImage.getOldPathUrl());
                if (file.renameTo(oldPathUrl)) {
                    try {
                        getHelper().getHideImageDao().deleteById(hideImage.imageId);
                        hideImagesGroupBy.remove(hideImage);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    Utility.insSysMediaImage(hideImage, ImagesPagerActivity.this);
                } else {
                    try {
                        // If the copy throws, the row and list entry stay.
                        moveFile(file, oldPathUrl);
                        databaseHelper.getHideImageDao().deleteById(hideImage.imageId);
                        hideImagesGroupBy.remove(hideImage);
                        Utility.insSysMediaImage(hideImage, ImagesPagerActivity.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                try {
                    getHelper().getHideImageDao().deleteById(hideImage.imageId);
                    hideImagesGroupBy.remove(hideImage);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        imagePagerAdapter.notifyDataSetChanged();
        onBackPressed();
    }

    /**
     * Moves the pager to the index the slideshow returned, or to 0 when the extra is absent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            int position = data.getIntExtra(Utility.POSITION, 0);
            mImagePager.setCurrentItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps hideImage and the title in step with the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        hideImage = hideImagesGroupBy.get(position);
        updateDisplayedImage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Builds the title from a resource string in which % is replaced by the 1-based index and $ by
     * the list size: index 2 of 5 images gives 3 and 5.
     */
    private void updateDisplayedImage(int index) {
        int realPosition = index + 1;
        String actionbarTitle = getResources().getString(R.string.image_position_in_view_pager).replace("%", "" + realPosition).replace("$", "" + hideImagesGroupBy.size());
        getSupportActionBar().setTitle(actionbarTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // Up finishes directly, so unlike onBackPressed it sets no result and leaves the temp
            // copies.
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The result marks the IMAGE_FILE_PATH extra true and carries parentDir back to the
        // caller.
        intent.putExtra(Utility.IMAGE_FILE_PATH, true);
        intent.putExtra(Utility.PARENT_DIR, parentDir);
        setResult(RESULT_OK, intent);
        // Share copies are removed here, before the activity finishes.
        deleteTempImages();
        super.onBackPressed();
    }

    /**
     * Deletes each entry directly in the temp directory; it does not recurse, so a non-empty
     * subdirectory stays.
     */
    private void deleteTempImages() {
        File dir = new File(Environment.getExternalStorageDirectory() + "/.appLockAndroidCalc/.temp");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Closes this activity and every activity below it in the task when the user leaves, for
        // example by pressing Home.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // When the screen is off, the whole task is closed the same way.
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Starts the backup service before the helper is released.
        BackupIntentService.startActionBackup(this);
        // Released only if it was obtained; setting it to null prevents a second release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    // Copies the file to the target, then deletes the source.
    public void moveFile(File sourceLocation, File targetLocation)
            throws IOException {
        // Copy the bits from input stream to output stream; both close also when the copy fails
        try (InputStream in = new FileInputStream(sourceLocation); OutputStream out = new FileOutputStream(targetLocation)) {
            // Unlike copyToFolder, this loop stops on -1 and flushes before the streams close.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        // The source is deleted only after the copy finished without an exception.
        sourceLocation.delete();
    }

    /**
     * Opens the helper on first use and reuses it afterwards; onDestroy releases it.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(ImagesPagerActivity.this,
                    DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
