/*
 * Robolectric tests for the vault jobs: hiding photos and videos through the picker, album views,
 * selection in an album, the pager's actions and the backup of the database. A small
 * ContentProvider stands in for the media store, and files are written under the emulated external
 * storage. Each test opens its own DatabaseHelper through the static OpenHelperManager. tapTile
 * seeds a finished setup and opens the dashboard, and hideAll drives tile, vault, picker and done
 * in that order. laidOut measures and lays out a RecyclerView so that its child cells exist to be
 * tapped.
 */
package calculator.applock.gallery.vault.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.HideImage;
import calculator.applock.gallery.vault.data.HideVideo;
import calculator.applock.gallery.vault.locks.CloudBackupActivity;
import calculator.applock.gallery.vault.receiver.BackupIntentService;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.fendanex.imagepicker.ui.PickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static calculator.applock.gallery.vault.locks.AppsProfilesJobsTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The vault jobs from the dashboard tiles: hide photos/videos, an album's selection, the pager, the backup.
@RunWith(RobolectricTestRunner.class)
public class VaultJobsTest {

    // The device's media store: rows {id, _data}; images and videos kept apart.
    public static class Media extends ContentProvider {
        /**
         * Each row is {id, path}; a query returns rows in insertion order.
         */
        final List<Object[]> images = new ArrayList<>(), videos = new ArrayList<>();
        /**
         * Inserts get ids from 100 upward, so they never clash with the ids the tests put in by
         * hand.
         */
        long nextId = 100;
        public boolean onCreate() { return true; }
        List<Object[]> rows(Uri u) {
            return "media".equals(u.getPathSegments().get(2)) ? ("video".equals(u.getPathSegments().get(1)) ? videos : images) : new ArrayList<Object[]>();
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Selection and sort order are ignored; the projection must name exactly two columns,
            // since addRow throws when the counts differ.
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] r : rows(u)) c.addRow(r);
            return c;
        }
        /**
         * Only _data is kept: the first insert stores {100, path} and returns the URI with "/100"
         * appended.
         */
        public Uri insert(Uri u, ContentValues v) { rows(u).add(new Object[]{nextId, v.getAsString("_data")}); return Uri.withAppendedPath(u, "" + nextId++); }
        public int delete(Uri u, String s, String[] a) {
            int n = 0;
            // Only the selection "_id=?" deletes, matching the id as text, so "11" removes row 11;
            // it loops over a copy because it removes from the list.
            for (Object[] r : new ArrayList<>(rows(u))) if (s.equals("_id=?") && a[0].equals("" + r[0]) && rows(u).remove(r)) n++;
            return n;
        }
        public String getType(Uri u) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;
    Media media;
    DatabaseHelper db;
    File ext;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ext = Environment.getExternalStorageDirectory();
        // Registers the fake under authority "media", so MediaStore URIs reach it.
        media = Robolectric.setupContentProvider(Media.class, "media");
        OpenHelperManager.setHelper(null); // the helper is static: each test opens its own app's database
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Robolectric's MimeTypeMap starts empty; this mapping makes a hidden .jpg row carry
        // image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        // AsyncTasks run at once on the calling thread, so their work is done when a click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Closing and clearing the static helper lets the next test open its own database.
        db.close();
        OpenHelperManager.setHelper(null);
    }

    static File write(File f, String text) throws Exception {
        // Creates missing parent folders and overwrites any existing file.
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(text.getBytes());
        o.close();
        return f;
    }

    static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView laidOut(Activity a, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(id);
        // A fixed 1000 by 2000 layout makes the RecyclerView create its child cells; it is called
        // again after each change so the cells show the new state.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    static void dialogButton(int which) {
        // Clicks a button on the newest alert and runs the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static <T extends Activity> T start(Class<T> cls, Intent i) {
        // Fails early when the intent targets another class, instead of building the wrong screen.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    // The dashboard of a set-up user: taps the tile and hands back the intent it starts.
    Intent tapTile(int tileId) {
        PrefUtils p = new PrefUtils(app);
        p.put(R.string.pref_applock_password, "1234").apply();
        p.put(R.string.pref_key_password, "1234").apply();
        p.put(R.string.pref_key_security_email, "me@example.com").apply();
        p.put(R.string.pref_security_answer, "blue").apply();
        p.put(R.string.pref_default_apps, true).apply();
        p.put(R.string.info_pref, true).apply();
        p.put(R.string.pref_is_registered, true).apply();
        p.put(R.string.pref_device_id, "a1b2").apply();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(m).getNextStartedActivity() != null) ;
        m.findViewById(tileId).performClick();
        return shadowOf(m).getNextStartedActivity();
    }

    // Tile -> vault (empty) -> + -> picker over the media store -> tick all -> done; the vault after hiding.
    GalleryActivity hideAll(int tileId, boolean video, String emptyText, int offered) {
        GalleryActivity g = start(GalleryActivity.class, tapTile(tileId));
        // A new vault shows its empty text and hides the grid.
        assertEquals(emptyText, ((TextView) g.findViewById(R.id.gallery_empty)).getText().toString());
        assertEquals(View.GONE, g.findViewById(R.id.recyclerview).getVisibility());
        g.findViewById(R.id.fab_add).performClick();
        PickerActivity pa = start(PickerActivity.class, shadowOf(g).getNextStartedActivity());
        RecyclerView rv = laidOut(pa, R.id.picker_recyclerview);
        assertEquals(offered, rv.getAdapter().getItemCount());
        rv.getChildAt(0).performClick();
        // Tapping the first cell twice selects and then clears it, so the title reads "0
        // selected".
        rv.getChildAt(0).performClick();
        assertEquals("0 selected", pa.getSupportActionBar().getTitle().toString());
        // All offered cells must fit as children in the 1000 by 2000 layout for this loop to reach
        // each one.
        for (int i = 0; i < offered; i++) rv.getChildAt(i).performClick();
        assertEquals(offered + " selected", pa.getSupportActionBar().getTitle().toString());
        while (shadowOf(app).getNextStartedService() != null) ;
        pa.findViewById(R.id.picker_done).performClick();
        idle();
        assertTrue(pa.isFinishing());
        // Finishing the pick starts BackupIntentService.
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals(BackupIntentService.class.getName(), backup.getComponent().getClassName());
        return g;
    }

    // Album cells' "name / count" texts in the vault, sorted.
    static String albums(GalleryActivity g) {
        RecyclerView rv = laidOut(g, R.id.recyclerview);
        // The TreeSet sorts the texts, so the result does not depend on grid order.
        TreeSet<String> s = new TreeSet<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            s.add(((TextView) rv.getChildAt(i).findViewById(R.id.album_name)).getText() + " / " + ((TextView) rv.getChildAt(i).findViewById(R.id.album_count)).getText());
        return s.toString();
    }

    @Test
    public void hidePhotosFromTheTileMovesThemIntoOneAlbumPerFolder() throws Exception {
        // Names cut at the last dot: IMG_1.v2.jpg becomes IMG_1.v2 and noext stays whole; gone.jpg
        // is listed but never written.
        File a = write(new File(ext, "DCIM/Camera/IMG_1.v2.jpg"), "a"), b = write(new File(ext, "DCIM/Camera/noext"), "b");
        File c = write(new File(ext, "Pictures/Shots/s.png"), "c"), gone = new File(ext, "DCIM/Camera/gone.jpg");
        media.images.add(new Object[]{11L, a.getPath()});
        media.images.add(new Object[]{12L, b.getPath()});
        media.images.add(new Object[]{13L, c.getPath()});
        media.images.add(new Object[]{14L, gone.getPath()});
        media.videos.add(new Object[]{21L, write(new File(ext, "Movies/v.mp4"), "v").getPath()});
        File vault = new File(ext, ".appLockAndroidCalc/.images");
        // A vault file named noext exists already, so the new one becomes noext(1).
        write(new File(vault, "Camera/noext"), "old");

        // The picker offers all four listed images, the missing file included.
        GalleryActivity g = hideAll(R.id.photoLayout, false, "There is no image in Image Vault.", 4);
        assertEquals("Photo Vault", g.getSupportActionBar().getTitle().toString());
        // Named after the source folder, the name cut at its last dot (kept whole without one),
        // numbered where the vault holds that name already.
        assertEquals("a", read(new File(vault, "Camera/IMG_1.v2")));
        assertEquals("old", read(new File(vault, "Camera/noext")));
        assertEquals("b", read(new File(vault, "Camera/noext(1)")));
        assertEquals("c", read(new File(vault, "Shots/s")));
        assertFalse(a.exists() || b.exists() || c.exists());
        // Rows are keyed by the media store id, 11 here.
        HideImage row = db.getHideImageDao().queryForId(11);
        assertEquals(a.getPath(), row.getOldPathUrl());
        assertEquals(new File(vault, "Camera/IMG_1.v2").getPath(), row.getNewPathUrl());
        assertEquals("Camera", row.getParentDir());
        assertEquals("IMG_1.v2.jpg", row.displayName);
        assertEquals("image/jpeg", row.mimeType);
        // Three rows, since the missing file is not hidden.
        assertEquals(3, db.getHideImageDao().countOf());
        // Moved files leave the media store; a listed file that is gone stays, and so does the video.
        assertEquals(1, media.images.size());
        assertEquals(14L, media.images.get(0)[0]);
        assertEquals(1, media.videos.size());

        assertEquals(View.VISIBLE, g.findViewById(R.id.recyclerview).getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.gallery_empty).getVisibility());
        assertEquals("[Camera / 2 files, Shots / 1 files]", albums(g));
        RecyclerView rv = laidOut(g, R.id.recyclerview);
        // Taps the cell named Shots, wherever it lies in the grid.
        for (int i = 0; i < rv.getChildCount(); i++)
            if ("Shots".equals(((TextView) rv.getChildAt(i).findViewById(R.id.album_name)).getText().toString()))
                rv.getChildAt(i).performClick();
        ImageActivity album = start(ImageActivity.class, shadowOf(g).getNextStartedActivity());
        assertEquals(1, laidOut(album, R.id.image_recyclerview).getAdapter().getItemCount());
        assertEquals("Shots", album.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void hideVideosFromTheTileAndPlayOne() throws Exception {
        File v = write(new File(ext, "Movies/Clips/trip.mp4"), "v");
        media.videos.add(new Object[]{21L, v.getPath()});
        media.images.add(new Object[]{11L, write(new File(ext, "DCIM/x.jpg"), "x").getPath()});

        // The video picker offers only the one video row.
        GalleryActivity g = hideAll(R.id.videoLayout, true, "There is no video in Video Vault.", 1);
        assertEquals("Video Vault", g.getSupportActionBar().getTitle().toString());
        File hidden = new File(ext, ".appLockAndroidCalc/.video/Clips/trip");
        assertEquals("v", read(hidden));
        assertFalse(v.exists());
        HideVideo row = db.getHideVideoDao().queryForAll().get(0);
        assertEquals(v.getPath(), row.oldPathUrl);
        assertEquals(hidden.getPath(), row.getNewPathUrl());
        assertEquals(0, db.getHideImageDao().countOf());
        assertTrue(media.videos.isEmpty());
        assertEquals(1, media.images.size());
        assertEquals("[Clips / 1 files]", albums(g));

        laidOut(g, R.id.recyclerview).getChildAt(0).performClick();
        ImageActivity album = start(ImageActivity.class, shadowOf(g).getNextStartedActivity());
        // In a video album the thumbnail opens the player on the hidden file.
        laidOut(album, R.id.image_recyclerview).getChildAt(0).findViewById(R.id.image_thumbnail).performClick();
        VideoPlayerActivity player = start(VideoPlayerActivity.class, shadowOf(album).getNextStartedActivity());
        VideoView vv = (VideoView) player.findViewById(R.id.video_view);
        assertEquals(hidden.getPath(), shadowOf(vv).getVideoPath());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
    }

    @Test
    public void aHiddenPictureIsDrawnInThePickerAsAlbumCoverAndInThePager() throws Exception {
        File png = new File(ext, "DCIM/Pics/p.png");
        png.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(png);
        // A real 8 by 6 PNG, so it decodes and has a size to check.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        o.close();
        media.images.add(new Object[]{11L, png.getPath()});
        GalleryActivity g = start(GalleryActivity.class, tapTile(R.id.photoLayout));
        // The + button stays at the bottom right, above the ad box when that shows.
        View fab = g.findViewById(R.id.fab_add), ad = g.findViewById(R.id.adView);
        // The fab's parent is laid out at 1000 by 2000 with the ad gone and shown; each time the
        // fab must lie in the lower right, with its bottom above the ad's top when the ad shows.
        for (int shown : new int[]{View.GONE, View.VISIBLE}) {
            ad.setVisibility(shown);
            View box = (View) fab.getParent();
            box.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            box.layout(0, 0, 1000, 2000);
            assertTrue(fab.getTop() > 1000 && fab.getRight() > 900 && fab.getBottom() <= (shown == View.GONE ? 2000 : ad.getTop()));
        }
        ad.setVisibility(View.GONE);

        fab.performClick();
        PickerActivity pa = start(PickerActivity.class, shadowOf(g).getNextStartedActivity());
        View cell = laidOut(pa, R.id.picker_recyclerview).getChildAt(0);
        // The condition handed to settle is that the picker thumbnail holds a drawable.
        settle(() -> ((ImageView) cell.findViewById(R.id.picker_thumbnail)).getDrawable() != null);
        cell.performClick();
        pa.findViewById(R.id.picker_done).performClick();
        idle();
        ImageView cover = (ImageView) laidOut(g, R.id.recyclerview).getChildAt(0).findViewById(R.id.album_image);
        settle(() -> cover.getDrawable() != null);

        ImagesPagerActivity p = start(ImagesPagerActivity.class, new Intent(app, ImagesPagerActivity.class)
                .putExtra(Utility.IMAGE_FILE_PATH, "Pics").putExtra(Utility.POSITION, 0));
        // Pages are found by the tag VIEW_TAG plus their index.
        SubsamplingScaleImageView page = (SubsamplingScaleImageView) p.findViewById(R.id.images_pager).findViewWithTag(ImagePagerAdapter.VIEW_TAG + 0);
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 600);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        // Each check draws the page once before asking whether the image is loaded.
        settle(() -> {
            page.draw(canvas);
            return page.isImageLoaded();
        });
        // The source width is that of the 8 by 6 picture.
        assertEquals(8, page.getSWidth());
    }

    // A hidden image of folder "Cam" with its row; the old path's folder exists.
    HideImage hidden(int id, String name, String content) throws Exception {
        // Writes the vault file Cam/name, creates DCIM/Cam so an unhide has a folder, and stores a
        // row whose old path is DCIM/Cam/name.png.
        File f = write(new File(ext, ".appLockAndroidCalc/.images/Cam/" + name), content);
        new File(ext, "DCIM/Cam").mkdirs();
        HideImage h = new HideImage(id, 0, name + ".png", name + ".png", "image/png", new File(ext, "DCIM/Cam/" + name + ".png").getPath(), f.getPath(), f.length(), id, "Cam");
        db.getHideImageDao().create(h);
        return h;
    }

    @Test
    public void albumSelectionUnhidesOrDeletesWhatIsSelected() throws Exception {
        HideImage h1 = hidden(1, "p1", "1"), h2 = hidden(2, "p2", "2"), h3 = hidden(3, "p3", "3");
        ImageActivity a = start(ImageActivity.class, new Intent(app, ImageActivity.class).putExtra(Utility.PARENT_DIR, "Cam"));
        RecyclerView rv = laidOut(a, R.id.image_recyclerview);
        assertEquals(3, rv.getAdapter().getItemCount());
        // The done button stays hidden outside selection.
        assertEquals(View.GONE, a.fabDone.getVisibility());
        // A tap outside selection opens the pager at that photo.
        rv.getChildAt(1).findViewById(R.id.image_thumbnail).performClick();
        Intent pager = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagesPagerActivity.class.getName(), pager.getComponent().getClassName());
        // The pager opens at the tapped index, 1.
        assertEquals(1, pager.getIntExtra(Utility.POSITION, -1));
        // Long press starts selecting; taps then toggle.
        rv.getChildAt(0).findViewById(R.id.image_thumbnail).performLongClick();
        rv = laidOut(a, R.id.image_recyclerview);
        assertEquals(View.VISIBLE, a.fabDone.getVisibility());
        // Selection steps: the long press selects cell 0, then taps select cell 1, clear it, and
        // clear cell 0, which leaves nothing selected.
        rv.getChildAt(1).findViewById(R.id.image_thumbnail).performClick();
        rv = laidOut(a, R.id.image_recyclerview);
        rv.getChildAt(1).findViewById(R.id.image_thumbnail).performClick();
        rv = laidOut(a, R.id.image_recyclerview);
        rv.getChildAt(0).findViewById(R.id.image_thumbnail).performClick();
        rv = laidOut(a, R.id.image_recyclerview);
        assertEquals(View.GONE, a.fabDone.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Selects the third photo for the delete below.
        rv.getChildAt(2).findViewById(R.id.image_thumbnail).performClick();
        laidOut(a, R.id.image_recyclerview);
        a.fabDone.performClick();
        // The negative button deletes: the file and row of p3 go, and the screen stays open.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(h3.getNewPathUrl()).exists());
        assertNull(db.getHideImageDao().queryForId(3));
        assertEquals(2, db.getHideImageDao().countOf());
        assertFalse(a.isFinishing());
        rv = laidOut(a, R.id.image_recyclerview);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, a.fabDone.getVisibility());
        // Deleting leaves the media store untouched.
        assertTrue(media.images.isEmpty());

        // Select all, again to clear, again to select; unhide.
        shadowOf(a).clickMenuItem(R.id.menu_select_all);
        laidOut(a, R.id.image_recyclerview);
        assertEquals(View.VISIBLE, a.fabDone.getVisibility());
        shadowOf(a).clickMenuItem(R.id.menu_select_all);
        laidOut(a, R.id.image_recyclerview);
        assertEquals(View.GONE, a.fabDone.getVisibility());
        shadowOf(a).clickMenuItem(R.id.menu_select_all);
        laidOut(a, R.id.image_recyclerview);
        a.fabDone.performClick();
        // The positive button unhides: files return to their old paths, rows go, both paths are
        // added to the media store and the emptied album finishes.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", read(new File(h1.getOldPathUrl())));
        assertEquals("2", read(new File(h2.getOldPathUrl())));
        assertFalse(new File(h1.getNewPathUrl()).exists());
        assertEquals(0, db.getHideImageDao().countOf());
        // The TreeSet sorts the paths so insertion order does not matter.
        TreeSet<Object> listed = new TreeSet<>();
        for (Object[] r : media.images) listed.add(r[1]);
        assertEquals("[" + h1.getOldPathUrl() + ", " + h2.getOldPathUrl() + "]", listed.toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pagerSwipesRotatesSharesShowsSlidesUnhidesAndDeletes() throws Exception {
        for (int i = 1; i <= 3; i++) {
            HideImage h = hidden(i, "p" + i, "");
            Bitmap bm = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
            // Overwrites each empty vault file with a 4 by 2 PNG so the pager can decode it.
            FileOutputStream o = new FileOutputStream(h.getNewPathUrl());
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
            o.close();
        }
        Intent open = new Intent(app, ImagesPagerActivity.class).putExtra(Utility.IMAGE_FILE_PATH, "Cam").putExtra(Utility.POSITION, 1);
        ImagesPagerActivity p = start(ImagesPagerActivity.class, open);
        ViewPager vp = (ViewPager) p.findViewById(R.id.images_pager);
        // The title is position plus one over the count: position 1 of 3 reads "2 / 3".
        assertEquals("2 / 3", p.getSupportActionBar().getTitle().toString());
        vp.setCurrentItem(2);
        idle();
        assertEquals("3 / 3", p.getSupportActionBar().getTitle().toString());

        // Rotate turns the page and keeps the turn for the next opening.
        p.findViewById(R.id.img_rotate).performClick();
        assertEquals(90, ((SubsamplingScaleImageView) vp.findViewWithTag(ImagePagerAdapter.VIEW_TAG + 2)).getOrientation());
        // The turn is saved only in the row of the shown photo, 3.
        assertEquals(90, db.getHideImageDao().queryForId(3).orientation);
        assertEquals(0, db.getHideImageDao().queryForId(2).orientation);
        ImagesPagerActivity again = start(ImagesPagerActivity.class, new Intent(open).putExtra(Utility.POSITION, 2));
        assertEquals(90, ((SubsamplingScaleImageView) again.findViewById(R.id.images_pager).findViewWithTag(ImagePagerAdapter.VIEW_TAG + 2)).getOrientation());

        // Share sends a typed temporary copy, never the hidden file.
        p.findViewById(R.id.img_share).performClick();
        Intent share = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The copy takes its name from the display name p3.png and sits in the vault's .temp
        // folder.
        File copy = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(ext, ".appLockAndroidCalc/.temp/p3.png").getPath(), copy.getPath());
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(ext, ".appLockAndroidCalc/.images/Cam/p3").toPath()), java.nio.file.Files.readAllBytes(copy.toPath()));

        // The slideshow runs from the current photo and the pager returns to where it stopped.
        p.findViewById(R.id.img_slideShow).performClick();
        // The slideshow is started for a result with the current position, 2.
        Intent ss = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(2, ss.getIntExtra(Utility.POSITION, -1));
        ImageSlideShowActivity show = start(ImageSlideShowActivity.class, ss);
        // After 3.1 seconds of looper time the show has moved from photo 3 on to photo 1, the
        // position it reports back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        show.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        assertEquals(0, shadowOf(show).getResultIntent().getIntExtra(Utility.POSITION, -1));
        // Feeding the result to the pager moves it to position 0.
        shadowOf(p).receiveResult(ss, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        idle();
        assertEquals(0, vp.getCurrentItem());
        assertEquals("1 / 3", p.getSupportActionBar().getTitle().toString());

        // Unhide: back at the old path and in the media store, row gone, folder result, temp copies cleared.
        p.findViewById(R.id.img_unhide).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        File old = new File(ext, "DCIM/Cam/p1.png");
        assertTrue(old.length() > 0);
        assertFalse(new File(ext, ".appLockAndroidCalc/.images/Cam/p1").exists());
        assertNull(db.getHideImageDao().queryForId(1));
        assertEquals(old.getPath(), media.images.get(0)[1]);
        assertTrue(p.isFinishing());
        assertEquals("Cam", shadowOf(p).getResultIntent().getStringExtra(Utility.PARENT_DIR));
        // The result carries the folder under PARENT_DIR and a true boolean under IMAGE_FILE_PATH.
        assertTrue(shadowOf(p).getResultIntent().getBooleanExtra(Utility.IMAGE_FILE_PATH, false));
        assertFalse(copy.exists());

        // Delete removes file and row, nothing goes back to the gallery.
        ImagesPagerActivity d = start(ImagesPagerActivity.class, new Intent(open).putExtra(Utility.POSITION, 0));
        // Two photos remain after the unhide, so the first reads "1 / 2".
        assertEquals("1 / 2", d.getSupportActionBar().getTitle().toString());
        d.findViewById(R.id.img_delete).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(ext, ".appLockAndroidCalc/.images/Cam/p2").exists());
        // Deleting also puts nothing back at the old path.
        assertFalse(new File(ext, "DCIM/Cam/p2.png").exists());
        assertNull(db.getHideImageDao().queryForId(2));
        assertEquals(1, db.getHideImageDao().countOf());
        // The only media store row left is the one the unhide added.
        assertEquals(1, media.images.size());
        assertTrue(d.isFinishing());
    }

    @Test
    public void backupTileAndServiceCopyTheDatabase() throws Exception {
        hidden(7, "p7", "7");
        CloudBackupActivity cb = start(CloudBackupActivity.class, tapTile(R.id.backupLayout));
        TextView info = (TextView) cb.findViewById(R.id.backup_info);
        // Shown before any backup file exists.
        assertEquals("There is no backup yet.", info.getText().toString());
        cb.findViewById(R.id.backup_now).performClick();
        File backup = new File(ext, ".appLockAndroidCalc/applockbackup.db");
        assertTrue(info.getText().toString().startsWith("Backup file: " + backup.getAbsolutePath()));
        // The backup is a copy of applock.db of the same length.
        assertEquals(app.getDatabasePath("applock.db").length(), backup.length());

        // The service the vault screens start makes the same copy, with the rows in it.
        assertTrue(backup.delete());
        while (shadowOf(app).getNextStartedService() != null) ;
        // startActionBackup only records the start; the service is then built with that intent and
        // started.
        BackupIntentService.startActionBackup(app);
        Intent i = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BackupIntentService.class, i).create().startCommand(0, 1);
        // Polls up to 200 times 50 ms, 10 seconds in all, until the copy is as long as the
        // database.
        for (int n = 0; n < 200 && backup.length() < app.getDatabasePath("applock.db").length(); n++) Thread.sleep(50);
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The copy must hold row 7 with its vault path.
        Cursor c = copy.rawQuery("SELECT newPathUrl FROM hideimage WHERE id = ?", new String[]{"7"});
        assertTrue(c.moveToFirst());
        assertEquals(new File(ext, ".appLockAndroidCalc/.images/Cam/p7").getPath(), c.getString(0));
        c.close();
        copy.close();
    }
}
