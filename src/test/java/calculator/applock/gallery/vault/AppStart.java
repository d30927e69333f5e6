/*
 * Starts one app screen under Robolectric with native graphics, follows the screens it opens,
 * prints the visible texts of the last one and draws that screen into a PNG. start() picks the
 * first activity, and open() builds each activity and runs it through setup(). The loop then takes
 * each newly started intent from the current front activity and opens its class. printTexts walks
 * the front window's view tree depth first, and the decor view is drawn into a bitmap of its own
 * laid-out size.
 */
package calculator.applock.gallery.vault;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the phone's part under Robolectric. Opens the manifest's launcher entry (or the
 * activity named by -Dactivity=...), follows the activities the app starts, prints the texts of the
 * screen in front and saves it as target/screen.png. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A phone has an ANDROID_ID; Robolectric's device starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The system property "activity" names the first screen; when it is absent or empty, the
        // launcher activity of this package is resolved instead.
        String name = System.getProperty("activity");
        Intent intent;
        if (name == null || name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The manifest must declare a launcher activity for this package; resolveActivity
            // returns null when none matches.
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo;
            // For an activity-alias, targetActivity holds the real class; the alias name itself
            // cannot be loaded with Class.forName.
            name = info.targetActivity != null ? info.targetActivity : info.name;
            System.out.println("Launcher entry: " + info.name);
        } else {
            // A screen named on the command line gets a bare intent with no extras.
            intent = new Intent();
        }
        Activity front = open(name, intent);
        // The chase stops after ten hops, or at the first intent with no component, since an
        // implicit intent names no class to build.
        for (int i = 0; i < 10; i++) {
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            front = open(next.getComponent().getClassName(), next);
        }
        View root = front.getWindow().getDecorView();
        System.out.println("Screen in front: " + front.getClass().getName());
        printTexts(root);
        // The decor view was laid out by setup(), so its size fixes the bitmap; createBitmap
        // throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a Maven run from the
        // project root writes into its target directory.
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private Activity open(String className, Intent intent) throws ClassNotFoundException {
        System.out.println("Starting " + className);
        // asSubclass throws ClassCastException when the named class is not an Activity; setup()
        // then drives it through create, start and resume.
        Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, so hidden screens
     * print nothing.
     */
    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead: a blank password field with hint "PIN"
            // prints "PIN".
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
