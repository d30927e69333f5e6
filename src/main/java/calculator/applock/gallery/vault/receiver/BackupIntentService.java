/*
 * Copies the app's database file byte for byte to a fixed file on external storage.
 * startActionBackup sends an Intent to this IntentService, whose worker thread runs backup, while
 * other code can call backup directly on its own thread. backupFile names the target and makes its
 * folder each time it is called, so backup needs no setup first. In the service, an IOException is
 * only printed.
 */
package calculator.applock.gallery.vault.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

// Copies the app database to /.appLockAndroidCalc/applockbackup.db, the file DefaultApplistAdapter restores from.
public class BackupIntentService extends IntentService {

    public BackupIntentService() {
        super("BackupIntentService");
    }

    public static void startActionBackup(Context context) {
        context.startService(new Intent(context, BackupIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // IntentService calls this on its worker thread, so the copy runs off the main thread.
            backup(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The backup file on external storage; its folder is made when missing.
    public static File backupFile() {
        // createAppDir joins the path to the external storage root and calls mkdirs each time.
        return new File(Utility.createAppDir("/.appLockAndroidCalc"), "applockbackup.db");
    }

    public static void backup(Context context) throws IOException {
        // If the database file does not exist, this throws FileNotFoundException before the backup
        // file is opened.
        FileChannel src = new FileInputStream(context.getDatabasePath(DatabaseHelper.DATABASE_NAME)).getChannel();
        // FileOutputStream without append cuts an existing backup to zero length first.
        FileChannel dst = new FileOutputStream(backupFile()).getChannel();
        // Copies from position 0 for the source's full size as it is when this line runs.
        dst.transferFrom(src, 0, src.size());
        src.close();
        dst.close();
    }
}
