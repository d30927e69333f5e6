// Shared flags, extra names and small helpers used across the app.
package calculator.applock.gallery.vault.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.HideImage;

public class Utility {

    /**
     * Mutable static flags held in process memory only; they go back to false when the process
     * restarts.
     */
    public static boolean IsOpenFirstTime = false;
    public static boolean IsOpenAd = false;
    public static boolean ISFROMAPP = false;

    public static final String ACTION_CREATE = "action_create";
    public static final String ACTION_UPDATE_PASSWORD = "action_update_password";
    public static final String ACTION_EDIT_PROFILE = "action_edit_profile";
    public static final String ACTION_EDIT_PROFILE_APPS = "action_edit_profile_apps";
    public static final String ADD_PROFILE = "add_profile";
    public static final String UPDATE_PROFILE = "update_profile";
    public static final String HIDE_IMAGE_ARRAY = "hide_image_array";
    public static final String IMAGE_FILE_PATH = "image_file_path";
    public static final String PARENT_DIR = "parent_dir";
    public static final String POSITION = "position";
    public static final int REQUEST_CODE_UPDATE_PROFILE = 1300;
    public static final String STATUS = "status";
    /**
     * Read from the system property app.server.url, with a default. Callers append a segment
     * directly, as in URL + "themes", so the value must end with '/'.
     */
    public static final String URL = System.getProperty("app.server.url", "http://localhost:8080/");

    public static boolean isScreenOn(Context context) {
        // PowerManager.isInteractive is true while the device is awake for user interaction.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Any non-zero result from isInternetConnected counts as available.
        return isInternetConnected(context) != 0;
    }

    /* 1 when connected, else 0 */
    public static int isInternetConnected(Context context) {
        // getActiveNetworkInfo is null when there is no default network. A network that is present
        // but not connected also gives 0.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() ? 1 : 0;
    }

    public static File createAppDir(String path) {
        // The path is joined as a string, so it must start with '/', as in "/.appLockAndroidCalc".
        // The mkdirs result is ignored, and the File is returned whether or not the folder now
        // exists.
        File dir = new File(Environment.getExternalStorageDirectory() + path);
        dir.mkdirs();
        return dir;
    }

    public static String md5(String s) {
        try {
            // Each byte is masked to 0..255 and written as two lowercase hex digits. For example,
            // byte -1 becomes 0xff and gives "ff". So 16 digest bytes always give a 32-character
            // string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider is turned into an unchecked exception, so callers declare
            // nothing.
            throw new RuntimeException(e);
        }
    }

    public static String getJsonRawFile(Context context) {
        StringBuilder json = new StringBuilder();
        try {
            // Reads the raw themes resource line by line and adds '\n' after each line. On an
            // IOException it returns whatever text was read before the error.
            InputStream in = context.getResources().openRawResource(R.raw.themes);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static boolean isAppInstalledOrNot(String packageName, Context context) {
        try {
            // Only the lookup's outcome matters: NameNotFoundException means the package is not
            // installed, and any found package gives true.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /* Lists an unhidden image, back at its old path, in the media store again */
    public static void insSysMediaImage(HideImage hideImage, Context context) {
        ContentValues values = new ContentValues();
        // DATA points the new media entry at the old path the image returned to.
        values.put(MediaStore.Images.Media.DATA, hideImage.oldPathUrl);
        values.put(MediaStore.Images.Media.TITLE, hideImage.title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, hideImage.displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, hideImage.mimeType);
        values.put(MediaStore.Images.Media.SIZE, hideImage.size);
        // MediaStore keeps DATE_ADDED in seconds, so the milliseconds are divided by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void setBackgroundDrawable(ImageView imageView, Drawable drawable) {
        imageView.setBackground(drawable);
    }

    /**
     * Shows the layout with no animation.
     */
    public static void expand(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
    }

    public static void collapse(LinearLayout layout) {
        // GONE also frees the layout's space, unlike INVISIBLE.
        layout.setVisibility(View.GONE);
    }
}
