/*
 * Robolectric tests for choosing themes. They cover opening the chooser from the main screen,
 * marking and storing an installed theme, applying it on the lock screen, and themes listed by a
 * local HTTP server, which are either selected when installed or opened for download when not. The
 * choice is stored as Gson JSON under pref_theme, and the installed list under pref_themes.
 * Helpers read those back, find chooser fragments by class and lay views out at a fixed size so
 * RecyclerView and ViewPager create their item views. startServer, waitFor and layout are shared
 * with SettingsJobsTest.
 */
package calculator.applock.gallery.vault.locks;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemesJobsTest {

    /** The server replacement on Utility.URL's port, serving a copy of stubs/server-data. */
    static HttpServer startServer() throws Exception {
        // The server gets a copy of themes.json in a new temp directory, so the source file stays
        // untouched.
        File dir = Files.createTempDirectory("server").toFile();
        Files.copy(Paths.get("stubs/server-data/themes.json"), new File(dir, "themes.json").toPath());
        // While the port is still bound, it retries every 200 ms. The BindException is rethrown on
        // the 102nd failure, after about 20 seconds.
        for (int i = 0; ; i++) {
            try {
                return appserver.AppServer.start(new URL(Utility.URL).getPort(), dir);
            } catch (BindException e) {
                if (i > 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 seconds), and runs the main looper each
        // round so results posted from background work are handled; the final assert fails if done
        // is still false.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Parses the stored pref_theme JSON into a Theme.
     */
    static Theme chosen() {
        return new Gson().fromJson(new PrefUtils(RuntimeEnvironment.getApplication()).getString(R.string.pref_theme), Theme.class);
    }

    /**
     * Returns the first fragment of the given class in the activity, or fails the test.
     */
    static <T extends Fragment> T page(ChooseThemeActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type);
    }

    static void layout(View v) {
        // An exact 900 by 1500 pixel size lets lists and pagers bind and attach item views without
        // a real window.
        v.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 900, 1500);
    }

    static View item(RecyclerView list, int position, int id) {
        layout(list);
        // Lays out the list first, so the holder for position exists when it is looked up.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static int resId(Bitmap b) {
        // The resource id Robolectric records for a bitmap decoded from a resource.
        return shadowOf(b).getCreatedFromResId();
    }

    @Test
    public void tileOpensInstalledThemesAndTheChosenOneDressesTheLockScreen() {
        // The same fixed ANDROID_ID that SettingsJobsTest sets in its @Before method; this class
        // has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().postCreate(null).get();
        main.findViewById(R.id.themesLayout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseThemeActivity.class.getName(), next.getComponent().getClassName());

        ChooseThemeActivity a = Robolectric.buildActivity(ChooseThemeActivity.class, next).setup().get();
        RecyclerView list = page(a, InstalledThemeListFragment.class).installedThemeRecyclerView;
        // Two installed themes. t0 at position 0 carries the mark while nothing else is chosen.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, item(list, 0, R.id.image_selected).getVisibility());
        assertEquals(View.GONE, item(list, 1, R.id.image_selected).getVisibility());

        // Tapping t1's image stores it as the choice and moves the mark from item 0 to item 1.
        item(list, 1, R.id.image_theme).performClick();
        assertEquals("t1", chosen().getName());
        assertEquals(View.GONE, item(list, 0, R.id.image_selected).getVisibility());
        assertEquals(View.VISIBLE, item(list, 1, R.id.image_selected).getVisibility());

        // Reopened, the mark stays on t1.
        a = Robolectric.buildActivity(ChooseThemeActivity.class).setup().get();
        list = page(a, InstalledThemeListFragment.class).installedThemeRecyclerView;
        assertEquals(View.GONE, item(list, 0, R.id.image_selected).getVisibility());
        assertEquals(View.VISIBLE, item(list, 1, R.id.image_selected).getVisibility());

        // The lock screen takes t1's background, pattern circles and (number pad) colour.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class,
                new Intent().putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD)).setup().get();
        ImageView bg = lock.findViewById(R.id.lock_iv_background);
        // The lock screen background must come from t1's own resource.
        assertEquals(R.mipmap.t1_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());
        Object pattern = lock.findViewById(R.id.patternView);
        // The pattern view's private bitmap fields are read by reflection and compared with t1's
        // circle resources.
        assertEquals(R.mipmap.t1_circle, resId(ReflectionHelpers.getField(pattern, "mBitmapNormal")));
        assertEquals(R.mipmap.t1_circle_selected, resId(ReflectionHelpers.getField(pattern, "mBitmapSelected")));
        assertEquals(R.mipmap.t1_circle_error, resId(ReflectionHelpers.getField(pattern, "mBitmapError")));
        // Switching the lock type shows the number pad; the background of key 5 must be a
        // GradientDrawable of colour 0xFF009688.
        lock.findViewById(R.id.lock_type_button).performClick();
        Button five = LockServiceJobsTest.find((ViewGroup) lock.getWindow().getDecorView(), Button.class, "5");
        assertEquals(0xFF009688, ((GradientDrawable) five.getBackground().getCurrent()).getColor().getDefaultColor());
    }

    @Test
    public void serverThemesOpenTheirDownloadOrAreChosenWhenInstalled() throws Exception {
        // blue is installed before the list loads, so tapping it selects it instead of opening a
        // download.
        PackageInfo blue = new PackageInfo();
        blue.packageName = "com.calculator.theme.blue";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(blue);
        HttpServer server = startServer();
        try {
            final ChooseThemeActivity a = Robolectric.buildActivity(ChooseThemeActivity.class).setup().get();
            final ThemeListFragment online = page(a, ThemeListFragment.class);
            // The adapter is set only once the server's list has arrived, so the test waits for
            // it.
            waitFor(() -> online.themeRecyclerView.getAdapter() != null);
            RecyclerView list = online.themeRecyclerView;
            assertEquals(2, list.getAdapter().getItemCount());

            item(list, 1, R.id.image_theme).performClick(); // red: not installed
            Intent download = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // The download opens a view intent for the red package's apk on the local server.
            assertEquals("http://localhost:8080/apk/com.calculator.theme.red.apk", download.getDataString());
            // The choice stays t0, because tapping a theme that is not installed does not select
            // it.
            assertEquals("t0", chosen().getName());

            item(list, 0, R.id.image_theme).performClick(); // blue: installed
            assertEquals("blue", chosen().getName());
            assertEquals("#1565C0", chosen().getThemeColor());
            assertEquals(View.VISIBLE, item(list, 0, R.id.image_selected).getVisibility());
            assertNull(shadowOf(a).getNextStartedActivity());

            // Red installed later and tapped, with blue among the installed themes: red joins them.
            PackageInfo red = new PackageInfo();
            red.packageName = "com.calculator.theme.red";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(red);
            PrefUtils prefs = new PrefUtils(RuntimeEnvironment.getApplication());
            String installed = prefs.getString(R.string.pref_themes);
            // Adds the current choice (blue) to the stored JSON array by cutting off its closing
            // bracket and appending ",{...}]".
            prefs.put(R.string.pref_themes, installed.substring(0, installed.length() - 1) + "," + new Gson().toJson(chosen()) + "]").commit();
            item(list, 1, R.id.image_theme).performClick();
            assertEquals("red", chosen().getName());
            // After red is tapped, pref_themes holds an entry named red.
            assertTrue(prefs.getString(R.string.pref_themes).contains("\"name\":\"red\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void themeRulesEqualityByNameAndOfflineServerPage() {
        Gson gson = new Gson();
        Theme t0 = gson.fromJson("{\"name\":\"t0\",\"local\":true,\"selected\":true}", Theme.class);
        // Equality goes by name only: different local, selected and themeColor fields still
        // compare equal.
        assertEquals(t0, gson.fromJson("{\"name\":\"t0\",\"themeColor\":\"#000000\"}", Theme.class));
        assertNotEquals(t0, gson.fromJson("{\"name\":\"t1\",\"local\":true,\"selected\":true}", Theme.class));
        // A Theme with no name is not equal to t0.
        assertNotEquals(new Theme(), t0);

        // A saved choice outside the installed list marks none of them.
        new PrefUtils(RuntimeEnvironment.getApplication()).put(R.string.pref_theme, "{\"name\":\"red\"}").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the server page cannot load.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChooseThemeActivity a = Robolectric.buildActivity(ChooseThemeActivity.class).setup().get();
        RecyclerView list = page(a, InstalledThemeListFragment.class).installedThemeRecyclerView;
        assertEquals(View.GONE, item(list, 0, R.id.image_selected).getVisibility());
        assertEquals(View.GONE, item(list, 1, R.id.image_selected).getVisibility());
        // Offline, the server page says so and lists nothing.
        assertEquals(a.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(page(a, ThemeListFragment.class).themeRecyclerView.getAdapter());
    }
}
