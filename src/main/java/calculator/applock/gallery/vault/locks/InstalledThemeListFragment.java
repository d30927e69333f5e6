/*
 * Shows the installed themes in a three-column grid, rebuilt on every onResume from a JSON list
 * kept in preferences. On first use that list is read from the bundled raw JSON through
 * Utility.getJsonRawFile and saved. The chosen theme is stored separately under pref_theme, and
 * each list entry's selected flag is set by comparing it with that theme before a new ThemeAdapter
 * is attached.
 */
package calculator.applock.gallery.vault.locks;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.ThemeAdapter;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

public class InstalledThemeListFragment extends Fragment {


    RecyclerView installedThemeRecyclerView;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_theme, container, false);

        installedThemeRecyclerView = (RecyclerView) rootView.findViewById(R.id.theme_recycler_view);
        installedThemeRecyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        installedThemeRecyclerView.setLayoutManager(layoutManager);
        installedThemeRecyclerView.setVisibility(View.VISIBLE);


        return rootView;
    }

    @Override
    public void onResume() {
        // onCreateView runs before onResume, so the RecyclerView is already set when updateThemes
        // uses it; this refresh also picks up a theme chosen elsewhere.
        updateThemes();
        super.onResume();
    }

    /**
     * Public callers must only invoke this after onCreateView, since it writes to
     * installedThemeRecyclerView.
     */
    public void updateThemes() {
        ArrayList<Theme> installedThemes;
        PrefUtils prefUtils = new PrefUtils(getActivity());
        Gson gson = new Gson();
        if (prefUtils.getString(R.string.pref_themes) != null) {
            installedThemes = gson.fromJson(prefUtils.getString(R.string.pref_themes), new TypeToken<ArrayList<Theme>>() {
            }.getType());
        } else {
            // First run: load the bundled theme list and cache it in preferences
            String jsonString = Utility.getJsonRawFile(getActivity());
            installedThemes = gson.fromJson(jsonString, new TypeToken<ArrayList<Theme>>() {
            }.getType());
            // put is not chained here, so apply is called separately on prefUtils to commit the
            // seeded list.
            prefUtils.put(R.string.pref_themes, gson.toJson(installedThemes));
            prefUtils.apply();

        }

        // When pref_theme is unset, Gson returns null for a null string, and the loop below leaves
        // every flag as it was deserialized.
        Theme prefTheme = new Gson().fromJson(prefUtils.getString(R.string.pref_theme), Theme.class);
        Iterator<Theme> iter = installedThemes.iterator();
        while (iter.hasNext()) {
            Theme theme = iter.next();
            if (prefTheme != null) {
                // Matching uses Theme.equals: entries equal to the stored theme are marked
                // selected, and all others are cleared.
                if (prefTheme.equals(theme)) {
                    theme.setSelected(true);
                } else
                    theme.setSelected(false);
            }
        }


        // A fresh adapter is built on each refresh, so selection changes from the loop above are
        // shown without updating the old one.
        ThemeAdapter adapter = new ThemeAdapter(getContext(), installedThemes);
        installedThemeRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }
}
