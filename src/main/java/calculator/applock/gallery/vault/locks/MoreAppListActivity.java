/*
 * Shows a list of other apps that a remote service returns as JSON. onCreate sets up a vertical
 * RecyclerView. It starts the AppList background task only when a network is available; otherwise
 * it shows a long toast and loads nothing. The task shows the progress bar, downloads the response
 * off the main thread, and parses it with Gson into a Detail. Back on the main thread it either
 * fills the list or shows the "not available" text. Leaving through home, or the screen turning
 * off, closes this activity and the others below it in the task.
 */
package calculator.applock.gallery.vault.locks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.MoreAppAdapter;
import calculator.applock.gallery.vault.model.Detail;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MoreAppListActivity extends BaseActivity {
    static String TAG = AppListActivity.class.getSimpleName();
    MoreAppAdapter adapter;
    RecyclerView moreAppsRecyclerView;
    ProgressBar progressBar;
    TextView textNotAvailable;
    PrefUtils prefUtils;
    /**
     * Set true only on the path that starts the task; onPreExecute and onPostExecute read it to
     * decide whether to swap the views and create the adapter.
     */
    boolean isShowProgressbar;
    AppList task;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moreapplist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_more_apps);
        moreAppsRecyclerView = (RecyclerView) findViewById(R.id.theme_recycler_view);
        // Tells RecyclerView that its own size does not change when items change, so item updates
        // do not trigger a full layout pass.
        moreAppsRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        moreAppsRecyclerView.setLayoutManager(layoutManager);
        textNotAvailable = findViewById(R.id.textNotAvailable);
        progressBar = findViewById(R.id.progressBar);
        if (Utility.isNetworkAvailable(MoreAppListActivity.this)) {
            isShowProgressbar = true;
            task = new AppList();
            task.execute();
        } else {
            isShowProgressbar = false;
            Toast.makeText(MoreAppListActivity.this, R.string.internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // finishAffinity closes this activity and every activity below it in the task that shares
        // its affinity.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // Only a screen-off pause closes the task; an ordinary pause, such as another activity
        // opening on top, keeps it.
        if (!Utility.isScreenOn(MoreAppListActivity.this)) {
            finishAffinity();
        }
        super.onPause();
    }

    @SuppressWarnings("StaticFieldLeak")
    class AppList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isShowProgressbar) {
                progressBar.setVisibility(View.VISIBLE);
                moreAppsRecyclerView.setVisibility(View.GONE);
                textNotAvailable.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String s = null;
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try {
                // The request URL is the app_api string resource with this app's package name
                // appended.
                URL url = new URL(getString(R.string.app_api) + getPackageName());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
                // s becomes "" only after the stream opens, so an empty body returns "" and only a
                // failed request returns null.
                s = "";
                // readLine strips line breaks, so the lines are joined directly; for example
                // "{\"a\":" and "1}" give "{\"a\":1}", which is still valid JSON.
                while (true) {
                    String temp = bReader.readLine();
                    if (temp == null) {
                        break;
                    }
                    s = s + temp;
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return s;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response != null && this != null) {
                try {
                    Gson gson = new Gson();
                    // If parsing gives a null Detail or a null list, the call on the next line
                    // throws and is handled by the catch below.
                    Detail detail = gson.fromJson(response, Detail.class);
                    // The adapter is created only when isShowProgressbar is true, and this task
                    // only runs on that path, so adapter is non-null at the setApps call.
                    if (detail.getDetail().size() > 0) {
                        if (isShowProgressbar) {
                            progressBar.setVisibility(View.GONE);
                            textNotAvailable.setVisibility(View.GONE);
                            moreAppsRecyclerView.setVisibility(View.VISIBLE);
                            adapter = new MoreAppAdapter(MoreAppListActivity.this, detail.getDetail());
                            moreAppsRecyclerView.setAdapter(adapter);
                        }
                        // Sets the same list again and refreshes all rows.
                        adapter.setApps(detail.getDetail());
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty list hides the progress bar and the list and shows the message
                        // instead.
                        progressBar.setVisibility(View.GONE);
                        textNotAvailable.setVisibility(View.VISIBLE);
                        moreAppsRecyclerView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a parse error the list stays hidden from onPreExecute; only the progress
                    // bar and the message change.
                    progressBar.setVisibility(View.GONE);
                    textNotAvailable.setVisibility(View.VISIBLE);
                }
            } else {
                // No answer from the server: the list is not available.
                progressBar.setVisibility(View.GONE);
                textNotAvailable.setVisibility(View.VISIBLE);
            }
        }
    }
}
