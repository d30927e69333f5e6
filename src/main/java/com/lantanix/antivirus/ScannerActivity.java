/*
 * Scans installed non-system apps for known threats on a background thread: each APK file is
 * hashed with MD5 and looked up in VirusDao, and apps whose stored threat row is marked ignored
 * are reported clean. Each result goes as a SCAN message to a main-thread Handler that updates the
 * counters, text and threat list, while progress is posted with runOnUiThread. A final FINISH
 * message saves the scan summary and threats through DatabaseHandler and opens ResultActivity. The
 * shared isScan flag, cleared by the stop dialog or onDestroy, makes the worker stop hashing and
 * skip FINISH.
 */
package com.lantanix.antivirus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lantanix.antivirus.db.DatabaseHandler;
import com.lantanix.antivirus.db.VirusDao;
import com.lantanix.antivirus.model.LastScanResult;
import com.lantanix.antivirus.model.ScanInfo;
import com.lantanix.antivirus.utills.DonutProgress;
import com.lantanix.antivirus.utills.UIUtils;
import net.fendanex.imagepicker.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends BaseActivity {

    protected static final int SCAN = 0;
    protected static final int FINISH = 1;
    /**
     * Threats counted so far. Like scan_app and virusApp, it is changed only in handleMessage on
     * the main thread.
     */
    private int virusfound;
    private int scan_app;
    private TextView scan_title,scan_app_name,scan_issue;
    DonutProgress dountProgress;
    private PackageManager pm;
    private Toolbar toolbar;
    private AlertDialog stopAlertDialog;
    private DatabaseHandler databaseHandler;
    private ArrayList<ScanInfo>virusApp=new ArrayList<>();
    private ArrayList<ScanInfo>whiteListApp;
    /**
     * The worker thread reads this before each app and before sending FINISH; once it is false,
     * nothing more is scanned or reported.
     */
    public boolean isScan=true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme sits between super.onCreate and setContentView so the layout is inflated with
        // this theme.
        setTheme(R.style.orangeTheme);
        setContentView(R.layout.activity_scanner);
        setToolbar();
        intializeControl();
        // Created before ScanVirus starts the worker, which reads stored threat rows through it.
        databaseHandler=new DatabaseHandler(this);
        ScanVirus();
    }

    private void setToolbar() {
        toolbar=findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_up);
        toolbar.setTitle(getResources().getString(R.string.activity_scanning_title));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScanDialog();
            }
        });
    }

    private void intializeControl() {
        scan_title=findViewById(R.id.scan_title);
        scan_app_name=findViewById(R.id.scan_app_name);
        scan_issue=findViewById(R.id.scan_issue);

        dountProgress=findViewById(R.id.scan_progress);
        dountProgress.setMax(100);

    }

    private void ScanVirus() {
        // pm is set before the thread starts because the runnable reads it.
        pm=this.getPackageManager();
        new Thread(scanner).start();
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main Looper and handleMessage may touch views. One queue carries both
     * message types, so each SCAN is handled before the FINISH sent after it, and the counts are
     * complete when FINISH reads them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN:
                    ScanInfo scanInfo = (ScanInfo) msg.obj;
                    scan_title.setText(getResources().getString(R.string.scanning_app));
                    scan_app_name.setText(scanInfo.getName());
                    // Only apps still flagged after the ignore check count as threats; every app
                    // adds to scan_app.
                    if (scanInfo.isVirus()) {
                        virusfound++;
                        scan_issue.setText(String.format(getResources().getString(R.string.threat_found), virusfound));
                        virusApp.add(scanInfo);
                    }
                    scan_app++;
                    break;
                case FINISH:
                    scan_title.setText("The scan finished");
                    storeScanTime();
                    // Threat rows are rewritten only when this scan found some, while
                    // storeScanTime runs every time.
                    if (virusApp.size() > 0) {
                        storeLastScanVirus(virusApp);
                    }
                    Intent intent = new Intent(ScannerActivity.this, ResultActivity.class);
                    if (virusApp != null && virusApp.size() > 0) {
                        // Passed as a Serializable extra, so ScanInfo must stay Serializable.
                        // ResultActivity lists the threats stored above.
                        intent.putExtra(UIUtils.VIRUS_APP, virusApp);
                        intent.putExtra(UIUtils.APP_SCANNED, scan_app);
                    } else {
                        // Rows of an earlier scan may remain, so a clean scan says so itself.
                        intent.putExtra(UIUtils.IS_PROTECTED, true);
                        intent.putExtra(UIUtils.APP_SCANNED, scan_app);
                    }
                    // FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from firing on this
                    // activity, which here would call finishAffinity during the hand-off.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivity(intent);
                    finish();
                    break;
            }
        }

    };

    private Runnable scanner = new Runnable() {
        @Override
        public void run() {
            // Runs on its own thread, so UI changes go through the handler or runOnUiThread, never
            // straight to views.
            final List<PackageInfo> Packageinfos = pm.getInstalledPackages(0);
            final List<PackageInfo> userAppinfos = new ArrayList<PackageInfo>();
            for (int i = 0; i < Packageinfos.size(); i++) {
                final PackageInfo pak = Packageinfos.get(i);
                // FLAG_SYSTEM is a single bit, so the masked value is zero for apps without it,
                // and only those apps are kept.
                if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    userAppinfos.add(pak);
                }
            }

            int progress = 0;
            for (final PackageInfo packageinfo : userAppinfos) {
                // After isScan turns false, the loop still walks the remaining packages but does
                // no work for them.
                if (isScan) {
                    final String path = packageinfo.applicationInfo.sourceDir;
                    final String md5 = getFileMd5(path);
                    final ScanInfo scanInfo = new ScanInfo();
                    scanInfo.setPackname(packageinfo.applicationInfo.packageName);
                    scanInfo.setName(packageinfo.applicationInfo.loadLabel(pm).toString());
                    scanInfo.setFilePath(path);
                    // A hash match is then checked against the stored threat row for the package.
                    // A row whose ignored flag is "true" marks the app clean; no row, or any other
                    // flag, marks it a threat. The description is kept either way.
                    if (VirusDao.IsVirus(md5, ScannerActivity.this)) {
                        final String virusDesc = VirusDao.getVirusDesc(md5, ScannerActivity.this);
                        ScanInfo whiteListApp = databaseHandler.Get_Last_SCAN_THREAT(scanInfo.getPackname());
                        if (whiteListApp != null) {
                            if (whiteListApp.getIsIgnored().equals("true")) {
                                scanInfo.setVirus(false);
                            } else {
                                scanInfo.setVirus(true);
                            }
                        } else {
                            scanInfo.setVirus(true);
                        }
                        scanInfo.setVirus_desc(virusDesc);
                    } else {
                        scanInfo.setVirus(false);
                    }
                    // A new Message for each app, since the handler may still be holding earlier
                    // ones in its queue.
                    final Message msg = new Message();
                    msg.obj = scanInfo;
                    msg.what = SCAN;
                    handler.sendMessage(msg);

                    progress++;
                    // Integer percent of apps done: the 3rd of 8 gives 300 / 8 = 37, and the last
                    // app always gives 100. An empty list never divides because the loop body
                    // never runs.
                    final int finalProgress = (progress * 100) / userAppinfos.size();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dountProgress.setProgress(finalProgress);
                        }
                    });
                }
            }

            // Skipped after a stop, so the handler never saves results or opens ResultActivity for
            // an unfinished scan. With no user apps, FINISH still comes, with scan_app 0 and the
            // protected flag.
            if (isScan) {
                final Message msg = Message.obtain();
                msg.what = FINISH;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Streams the file through an MD5 digest in 1024-byte chunks and renders the 16-byte hash as
     * 32 lowercase hex digits. Any exception, such as an unreadable path, is printed and the
     * initial value is returned.
     */
    private String getFileMd5(String file) {
        String value = "";
        try {
            final File f = new File(file);
            final MessageDigest digest = MessageDigest.getInstance("md5");
            final byte[] buffer = new byte[1024];
            int len;
            try (FileInputStream fis = new FileInputStream(f)) {
                while ((len = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            }
            byte[] bs = digest.digest();
            final StringBuffer sb = new StringBuffer();
            for (byte b : bs) {
                // Masking with 0xff turns a negative byte into 0..255, so toHexString doesn't
                // return a sign-extended eight-digit string. Values below 16 give one digit and
                // get a leading zero, so 0x0a becomes "0a" and -1 becomes "ff".
                final int number = b & 0xff;
                final String str = Integer.toHexString(number);
                if (str.length() == 1) {
                    sb.append("0");
                    sb.append(str);
                }else{
                    sb.append(str);
                }
            }
            value = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    private void storeScanTime() {
        databaseHandler=new DatabaseHandler(this);
        final LastScanResult lastScanResult=new LastScanResult();
        // The time is stored as epoch milliseconds in string form, beside the threat and app
        // counts gathered by the handler.
        lastScanResult.setTime(String.valueOf(System.currentTimeMillis()));
        lastScanResult.setVirusFound(String.valueOf(virusfound));
        lastScanResult.setNoFilesScanned(String.valueOf(scan_app));
        databaseHandler.Add_Last_Scan_Result(lastScanResult);
    }
    private void storeLastScanVirus(final ArrayList<ScanInfo> virusApp){
        databaseHandler=new DatabaseHandler(this);
        // Clearing first means the table holds this scan's threats, each starting out neither
        // ignored nor removed, beside the rows the user ignored.
        databaseHandler.Delete_ALL_LAST_SCAN_THREAT();
        for(int i=0;i<virusApp.size();i++){
            final ScanInfo scanInfo=new ScanInfo();
            scanInfo.setPackname(virusApp.get(i).getPackname());
            scanInfo.setName(virusApp.get(i).getName());
            scanInfo.setVirus_desc(virusApp.get(i).getVirus_desc());
            scanInfo.setFilePath(virusApp.get(i).getFilePath());
            scanInfo.setIsRemoved("false");
            scanInfo.setIsIgnored("false");
            databaseHandler.Add_Last_Scan_VIRUS(scanInfo);
        }
    }

    public void stopScanDialog() {
        final AlertDialog.Builder dialog;
        // The Material light alert theme exists only from Lollipop on; older devices use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            dialog=new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }else {
            dialog=new AlertDialog.Builder(this);
        }
        dialog.setTitle("Are you want to stop scanning?");
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.stop_scan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopAlertDialog.dismiss();
                handler.removeCallbacks(scanner);
                // Clearing isScan stops the worker before it hashes another app or sends FINISH,
                // so nothing is saved and ResultActivity is not opened.
                isScan = false;
                finish();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopAlertDialog.dismiss();
            }
        });
        stopAlertDialog=dialog.create();
        stopAlertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving mid-scan.
        stopScanDialog();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(scanner);
        // Also stops the worker when the activity goes away some other way, such as through
        // finishAffinity.
        isScan=false;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving via home or the app switcher finishes this activity and those below it in its
        // affinity, which ends the scan through onDestroy.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // The task is closed the same way when UIUtils.isScreenOn reports false.
        if(!UIUtils.isScreenOn(this)){
            finishAffinity();
        }
        super.onPause();
    }
}
