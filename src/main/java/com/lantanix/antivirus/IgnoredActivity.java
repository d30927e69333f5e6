// The threats the user chose to ignore; "don't ignore" puts one back in the result list.
package com.lantanix.antivirus;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantanix.antivirus.adapter.ThreatAdapter;
import com.lantanix.antivirus.db.DatabaseHandler;
import com.lantanix.antivirus.model.ScanInfo;
import com.lantanix.antivirus.utills.UIUtils;

import net.fendanex.imagepicker.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Loads the threats whose ignored flag is "true" and hands them to a ThreatAdapter, which calls
 * back here on un-ignore. The activity then updates the empty text and its result.
 */
public class IgnoredActivity extends BaseActivity implements ThreatAdapter.OnThreatIgnoreListener {
    RecyclerView ignoredRecycler;
    TextView textEmpty;
    ArrayList<ScanInfo> ignoredThreats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignored);
        getSupportActionBar().setTitle(R.string.title_ignored);
        ignoredRecycler = (RecyclerView) findViewById(R.id.ignored_recycler);
        textEmpty = (TextView) findViewById(R.id.ignored_empty);
        ignoredRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The same list object is given to the adapter and checked again in onThreatIgnore.
        ignoredThreats = new DatabaseHandler(this).Get_All_LAST_SCAN_THREAT("true");
        ThreatAdapter adapter = new ThreatAdapter(this, ignoredThreats, false);
        adapter.setOnThreatIgnoreListener(this);
        ignoredRecycler.setAdapter(adapter);
        textEmpty.setVisibility(ignoredThreats.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onThreatIgnore() {
        // ResultActivity reloads its list when it resumes.
        setResult(RESULT_OK);
        // The empty text shows only when no ignored threat is left in the list.
        textEmpty.setVisibility(ignoredThreats.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home closes this activity and every one below it in the task.
        super.onUserLeaveHint();
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // A pause with the screen off also closes the whole task.
        if (!UIUtils.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }
}
