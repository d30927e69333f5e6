// The server themes page: loads Utility.URL + "themes" and keeps the list in pref_themes_server.
package calculator.applock.gallery.vault.locks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.ThemeAdapter;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows the server's themes in a three-column grid. onCreate binds AppLockService so that its
 * state and instance can go to ThemeAdapter. onCreateView starts the download only when a network
 * is up. The result is parsed, the saved theme is marked, and the list is stored before it is
 * shown.
 */
public class ThemeListFragment extends Fragment {

    RecyclerView themeRecyclerView;
    /**
     * Goes NOT_BOUND, then BINDING in onCreate, then BOUND once connected. Because the enum value
     * is passed to ThemeAdapter when the answer arrives, the adapter keeps that moment's state and
     * never sees later changes.
     */
    private LockService.ServiceState mServiceState = LockService.ServiceState.NOT_BOUND;
    /**
     * Stays null until onServiceConnected succeeds, so the adapter gets null if the download
     * finishes before the service connects.
     */
    private AppLockService mAppLockService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // As in SettingsActivity: a binder that is not a LocalBinder leaves the state BINDING.
            try {
                mAppLockService = ((AppLockService.LocalBinder) binder).getInstance();
                mServiceState = LockService.ServiceState.BOUND;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Once the state is NOT_BOUND, onDestroy skips unbindService. mAppLockService keeps
            // its old reference.
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound so the adapter can let the store through the lock when a theme download opens.
        mServiceState = LockService.ServiceState.BINDING;
        // With flags 0 (no BIND_AUTO_CREATE), binding does not create the service, so
        // onServiceConnected fires only if AppLockService is already running.
        getActivity().bindService(new Intent(getActivity(), AppLockService.class), mConnection, 0);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_theme, container, false);
        themeRecyclerView = (RecyclerView) rootView.findViewById(R.id.theme_recycler_view);
        themeRecyclerView.setHasFixedSize(true);
        // Span count 3 puts three theme cells in each grid row.
        themeRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        if (Utility.isNetworkAvailable(getActivity())) {
            // The task starts each time the view is created, so a recreated view downloads and
            // stores the list again.
            new ThemeList().execute();
        } else {
            // Offline, the grid gets no adapter and nothing retries later.
            Toast.makeText(getActivity(), R.string.internet_connection, Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Only a connection that was registered is unbound; unbindService throws
        // IllegalArgumentException for one that is not.
        if (mServiceState != LockService.ServiceState.NOT_BOUND) {
            getActivity().unbindService(mConnection);
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
        super.onDestroy();
    }

    @SuppressWarnings("StaticFieldLeak")
    class ThemeList extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String s = null;
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(Utility.URL + "themes");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // HttpURLConnection throws an IOException here for error statuses such as 404, so
                // those also end as null.
                inputStream = urlConnection.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
                // s becomes "" only once the stream is open, so an empty body returns "" rather
                // than null.
                s = "";
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    // readLine drops line endings, so the lines are joined with no newline; JSON
                    // does not need them between tokens.
                    s = s + temp;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reset so that text read before a mid-stream failure is not returned as if
                // complete.
                s = null;
            } finally {
                // The stream is closed before the connection is dropped, and an error on close is
                // ignored.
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
            // The page may be gone by the time the answer comes.
            if (response == null || !isAdded()) {
                return;
            }
            try {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type ArrayList<Theme>, which
                // erasure would otherwise lose.
                ArrayList<Theme> serverThemes = gson.fromJson(response, new TypeToken<ArrayList<Theme>>() {
                }.getType());
                PrefUtils prefUtils = new PrefUtils(getActivity());
                // pref_theme holds the chosen theme as JSON. If the key is missing, getString
                // gives null and Gson returns null for it.
                Theme prefTheme = gson.fromJson(prefUtils.getString(R.string.pref_theme), Theme.class);
                for (Theme theme : serverThemes) {
                    if (prefTheme != null) {
                        // Theme.equals compares names only. For example, a saved theme named
                        // "Blue" marks the server entry named "Blue" even if its other fields
                        // differ. With no saved theme, each flag keeps whatever the JSON carried.
                        theme.setSelected(prefTheme.equals(theme));
                    }
                }
                // PackageAddReceiver takes an installed theme's details from this list.
                prefUtils.put(R.string.pref_themes_server, gson.toJson(serverThemes));
                // The marking is done before the save, so the stored list carries the selected
                // flags.
                prefUtils.apply();
                themeRecyclerView.setAdapter(new ThemeAdapter(getActivity(), serverThemes, mServiceState, mAppLockService));
            } catch (Exception e) {
                // A parse failure leaves the grid without an adapter. If it happens before put,
                // the stored list is also unchanged.
                e.printStackTrace();
            }
        }
    }
}
