// The Scan tile's screen: the last scan's summary and a button that starts a scan.
package com.lantanix.antivirus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantanix.antivirus.db.DatabaseHandler;
import com.lantanix.antivirus.model.LastScanResult;
import com.lantanix.antivirus.utills.UIUtils;

import net.fendanex.imagepicker.ui.BaseActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The summary is rebuilt in onResume, so a scan that just finished shows when the user comes back.
 */
public class MainActivity extends BaseActivity {
    TextView textLastScan;
    Button buttonScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_main);
        getSupportActionBar().setTitle(R.string.title_scanner);
        textLastScan = (TextView) findViewById(R.id.last_scan_text);
        buttonScan = (Button) findViewById(R.id.start_scan_button);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                // NO_USER_ACTION keeps this activity's onUserLeaveHint from firing as the scan
                // screen opens, which would otherwise finish the whole task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are stored in scan order, so the last row is the latest scan.
        ArrayList<LastScanResult> results = new DatabaseHandler(this).Get_All_SCAN_RESULT();
        if (results.size() > 0) {
            LastScanResult last = results.get(results.size() - 1);
            // The stored time is a millisecond count kept as a string, formatted in the device's
            // locale.
            String time = DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(last.getTime())));
            // The summary string takes the time, the files scanned and the viruses found, in that
            // order.
            textLastScan.setText(String.format(getString(R.string.last_scan_summary), time, last.getNoFilesScanned(), last.getVirusFound()));
        } else {
            textLastScan.setText(R.string.last_scan_none);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through Home closes the whole task.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // A pause with the screen off closes the whole task too.
        if (!UIUtils.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }
}
