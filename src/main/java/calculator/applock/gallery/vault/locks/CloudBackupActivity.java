/*
 * Shows the path, size and modification time of the file that BackupIntentService.backupFile
 * names, or a no-backup message if it does not exist. The button calls BackupIntentService.backup
 * and then refreshes that text, whether the call succeeded or failed. A thrown IOException shows a
 * toast instead of a crash.
 */
package calculator.applock.gallery.vault.locks;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.receiver.BackupIntentService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

// The Backup tile's screen: backs up the app database now and shows the backup on external storage.
public class CloudBackupActivity extends BaseActivity {

    TextView backupInfo;
    Button backupNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_backup);
        getSupportActionBar().setTitle(R.string.lay_backup);
        backupInfo = (TextView) findViewById(R.id.backup_info);
        backupNow = (Button) findViewById(R.id.backup_now);
        backupNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any IOException from the backup is caught here and becomes a short toast.
                    BackupIntentService.backup(CloudBackupActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(CloudBackupActivity.this, R.string.vault_backup_failed, Toast.LENGTH_SHORT).show();
                }
                // Refreshed after success or failure, so the text matches the file as it now
                // stands.
                showBackupInfo();
            }
        });
        showBackupInfo();
    }

    private void showBackupInfo() {
        // Whether the file exists decides which text is shown. The size is formatted for display
        // and the time in the device's date-time format.
        File backup = BackupIntentService.backupFile();
        if (backup.exists())
            backupInfo.setText(getString(R.string.vault_backup_info, backup.getAbsolutePath(),
                    Formatter.formatFileSize(this, backup.length()),
                    DateFormat.getDateTimeInstance().format(new Date(backup.lastModified()))));
        else
            backupInfo.setText(R.string.vault_backup_none);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving with the home key closes this activity and the ones below it in the task. This
        // screen has no screen-off check in onPause.
        finishAffinity();
        super.onUserLeaveHint();
    }
}
