/*
 * Shows the outcome of a scan: a green "protected" header, or a red header with the count and list
 * of threats read through DatabaseHandler. setTopLayout rebuilds the header and list on every
 * onResume and, when threats are listed, registers a package-removal receiver. When a listed app
 * is uninstalled, the receiver drops it from the shared virusInfo list and its database row, then
 * onThreatIgnore redraws the header from the list's new size. Leaving the app, or pausing while
 * UIUtils.isScreenOn is false, finishes this activity and those beneath it in its affinity.
 */
package com.lantanix.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantanix.antivirus.adapter.ThreatAdapter;
import com.lantanix.antivirus.db.DatabaseHandler;
import com.lantanix.antivirus.model.ScanInfo;
import com.lantanix.antivirus.utills.UIUtils;
import net.fendanex.imagepicker.ui.BaseActivity;

import java.util.ArrayList;

public class ResultActivity extends BaseActivity implements ThreatAdapter.OnThreatIgnoreListener{


    private Toolbar toolbar;
    private LinearLayout linear_top_result,risk_found_linear;
    private ImageView img_protected;
    private TextView number_threat_found,number_file_scan;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ThreatAdapter mRecyclerviewAdapter;
    /**
     * Threat list read from the database. The same list object is given to the adapter, shrunk by
     * the receiver and sized by onThreatIgnore. It stays null when the intent carries the
     * protected flag.
     */
    private ArrayList<ScanInfo>virusInfo;
    private DatabaseHandler databaseHandler;
    /**
     * Set only when threats are listed; onDestroy unregisters it if it is non-null.
     */
    private PackageUnintsallReceiver packageUnintsallReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, so the red theme is the default. setTheme comes before
        // setContentView so the inflated layout uses the chosen theme.
        boolean isProtected=getIntent().getBooleanExtra(UIUtils.IS_PROTECTED,false);
        if (isProtected){
            setTheme(R.style.greenTheme);
        }else {
            setTheme(R.style.redTheme);
        }

        setContentView(R.layout.activity_result);
        setToolbar();
        initializeControl();

    }
    /**
     * Only finds views and prepares the list. setTopLayout fills the header and adapter later from
     * onResume, and it needs the databaseHandler created here.
     */
    private void initializeControl() {
        linear_top_result=findViewById(R.id.linear_top_result);
        risk_found_linear=findViewById(R.id.risk_found_linear);
        img_protected=findViewById(R.id.img_protected);
        number_threat_found=findViewById(R.id.number_threat_found);
        number_file_scan=findViewById(R.id.number_file_scan);

        mRecyclerView= findViewById(R.id.threat_recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager=new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        databaseHandler=new DatabaseHandler(this);
    }

    private void setToolbar() {
        toolbar=findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_up);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Picks one of three headers. The intent's protected flag wins outright; otherwise a non-empty
     * threat list from the database gives the red header and list, and an empty or null result
     * falls back to green. For example, three stored threats put 3 into the found_risk format, and
     * a missing APP_SCANNED extra shows 0 apps scanned.
     */
    private void setTopLayout() {
        boolean isProtected=getIntent().getBooleanExtra(UIUtils.IS_PROTECTED,false);
        if (isProtected){
            setTheme(R.style.greenTheme);
            UIUtils.changeStatusBarColor(this,UIUtils.getColorPrimaryDark(this));
            linear_top_result.setBackgroundColor(UIUtils.getColorPrimary(this));
            img_protected.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
            number_threat_found.setText(getResources().getString(R.string.you_are_protected));
            number_file_scan.setText(String.format(getResources().getString(R.string.number_app_scan),getIntent().getIntExtra(UIUtils.APP_SCANNED,0)));
        }else {
            // The list is read from the database on each resume, not from the intent's VIRUS_APP
            // extra.
            virusInfo=databaseHandler.Get_All_LAST_SCAN_THREAT("false");
            if (virusInfo!=null && virusInfo.size()>0){
                setTheme(R.style.redTheme);
                UIUtils.changeStatusBarColor(this,UIUtils.getColorPrimaryDark(this));
                linear_top_result.setBackgroundColor(UIUtils.getColorPrimary(this));
                number_threat_found.setText(String.format(getResources().getString(R.string.found_risk),virusInfo.size()));
                img_protected.setImageDrawable(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
                number_file_scan.setText(String.format(getResources().getString(R.string.number_app_scan), getIntent().getIntExtra(UIUtils.APP_SCANNED, 0)));

                if (virusInfo.size()>0){
                    // The adapter shares virusInfo, so a removal made by the receiver shows up
                    // after notifyDataSetChanged.
                    mRecyclerviewAdapter=new ThreatAdapter(this,virusInfo,true);
                    mRecyclerView.setAdapter(mRecyclerviewAdapter);
                    mRecyclerviewAdapter.setOnThreatIgnoreListener(this);
                    final IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    intentFilter.addDataScheme("package");
                    // onResume runs this again, so drop the receiver registered last time
                    if (packageUnintsallReceiver!=null){
                        unregisterReceiver(packageUnintsallReceiver);
                    }
                     packageUnintsallReceiver = new PackageUnintsallReceiver();
                    registerReceiver(packageUnintsallReceiver, intentFilter);
                }
            }else {
                setTheme(R.style.greenTheme);
                UIUtils.changeStatusBarColor(this, UIUtils.getColorPrimaryDark(this));
                linear_top_result.setBackgroundColor(UIUtils.getColorPrimary(this));
                img_protected.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
                number_threat_found.setText(getResources().getString(R.string.you_are_protected));
                number_file_scan.setText(String.format(getResources().getString(R.string.number_app_scan), getIntent().getIntExtra(UIUtils.APP_SCANNED, 0)));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scanner_result,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id=item.getItemId();
        // FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from firing here while
        // IgnoredActivity opens; otherwise it would call finishAffinity and close this screen.
        // Returning false leaves other items unhandled.
        if (id==R.id.action_ignored){
            Intent intent = new Intent(ResultActivity.this, IgnoredActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent,10001);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only logs. The header and list still refresh on return because onResume calls
        // setTopLayout again.
        Log.v("TAG","Request Code==>"+ requestCode+"\n Result Code=>"+ resultCode);
    }

    @Override
    public void onThreatIgnore() {
        Log.v("TAG","Onthreat Ignore"+virusInfo.size());
        if (virusInfo.size()==0){
            setTheme(R.style.greenTheme);
            UIUtils.changeStatusBarColor(this, UIUtils.getColorPrimaryDark(this));
            linear_top_result.setBackgroundColor(UIUtils.getColorPrimary(this));
            img_protected.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
            number_threat_found.setText(getResources().getString(R.string.you_are_protected));
        }else {
            number_threat_found.setText(String.format(getResources().getString(R.string.found_risk),
                    virusInfo.size()));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so a failure is printed
        // rather than crashing teardown.
        try {
            if (packageUnintsallReceiver!=null){
                unregisterReceiver(packageUnintsallReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
        protected void onResume() {
            super.onResume();
            // Rebuilding here rather than in onCreate refreshes the counts after returning from
            // IgnoredActivity or from an uninstall.
            setTopLayout();

    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing home or switching apps finishes this activity and those below it with the same
        // affinity.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // When UIUtils.isScreenOn reports false, the task is closed the same way, before
        // super.onPause.
        if(!UIUtils.isScreenOn(this)){
            finishAffinity();
        }
        super.onPause();
    }

    /**
     * An inner, non-static class, so it can reach virusInfo, the adapter and databaseHandler of
     * the activity that registered it. Registered without a handler, its onReceive runs on the
     * main thread.
     */
    public class PackageUnintsallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Uri data = intent.getData();
            // For package: URIs, the scheme-specific part is the package name.
            final String packageName = data.getSchemeSpecificPart();
            // An update removes the old package with EXTRA_REPLACING set; the app stays installed.
            if (packageName!=null && !packageName.isEmpty() && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                for (ScanInfo virusApp:virusInfo){
                    if (packageName.equals(virusApp.getPackname())){
                        virusInfo.remove(virusApp);
                        databaseHandler.Delete_LAST_SCAN_THREAT(virusApp.getPackname());
                        // Breaking right after the removal stops the for-each from advancing over
                        // a modified list, which would throw ConcurrentModificationException.
                        break;
                    }
                }
                // Runs even when no listed app matched, redrawing the list and header unchanged.
                mRecyclerviewAdapter.notifyDataSetChanged();
                onThreatIgnore();
            }
        }
    }
}
