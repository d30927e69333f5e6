/*
 * Shows lock-screen themes as thumbnails, marks the selected one, and makes a tapped theme
 * current. Local themes come from mipmap resources named by getPic and are applied at once. Remote
 * themes load their picture through Glide and are applied only when their package is installed;
 * otherwise the theme's APK URL is opened. Applying stores the theme as JSON under pref_theme and
 * moves the selected flag in the list. The list is then saved under pref_themes for local themes
 * or under pref_themes_server for remote ones, and a remote theme is also appended to the
 * pref_themes list if it is missing. prefTheme tracks the stored theme so that the next tap can
 * clear its flag.
 */
package calculator.applock.gallery.vault.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.locks.AppLockService;
import calculator.applock.gallery.vault.locks.LockService;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {

    private Context context;
    ArrayList<Theme> themes;
    PrefUtils prefUtils;
    /**
     * Current theme parsed from pref_theme; indexOf finds it in the list through Theme's equality.
     */
    Theme prefTheme;
    private LockService.ServiceState mServiceState = LockService.ServiceState.NOT_BOUND;
    private AppLockService mAppLockService;

    /**
     * With this constructor the service state stays NOT_BOUND, so no package is unlocked after a
     * download link is opened.
     */
    public ThemeAdapter(Context context, ArrayList<Theme> themes) {
        this.context = context;
        prefUtils = new PrefUtils(context);
        prefTheme = new Gson().fromJson(prefUtils.getString(R.string.pref_theme), Theme.class);
        this.themes = themes;
    }

    public ThemeAdapter(Context context, ArrayList<Theme> themes, LockService.ServiceState mServiceState, AppLockService mAppLockService) {
        this.context = context;
        prefUtils = new PrefUtils(context);
        prefTheme = new Gson().fromJson(prefUtils.getString(R.string.pref_theme), Theme.class);
        this.themes = themes;
        this.mAppLockService = mAppLockService;
        this.mServiceState = mServiceState;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image_theme;
        private ImageView image_selected;

        public ViewHolder(View view) {
            super(view);
            image_theme = (ImageView) view.findViewById(R.id.image_theme);
            image_selected = (ImageView) view.findViewById(R.id.image_selected);
        }
    }

    @Override
    public ThemeAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.theme_item, viewGroup, false);
        return new ThemeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        final Theme theme = themes.get(position);
        if (theme.isLocal()) {

            String mDrawableName = theme.getPic();
            // getIdentifier returns 0 when no mipmap has that name.
            int resID = context.getResources().getIdentifier(mDrawableName, "mipmap", context.getPackageName());
            viewHolder.image_theme.setImageResource(resID);

        } else {

            Glide.with(context).load(theme.getPic()).placeholder(R.mipmap.t1_thumb).centerCrop().crossFade().into(viewHolder.image_theme);
        }
        if (theme.isSelected()) {
            viewHolder.image_selected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.image_selected.setVisibility(View.GONE);
        }
        viewHolder.image_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (theme.isLocal()) {

                    // Flags move only when the stored theme is found in this list. For example,
                    // with the stored theme at index 2 and a tap at index 4, index 2 is cleared,
                    // index 4 is set and the whole list is saved. pref_theme is written either
                    // way.
                    if (themes.indexOf(prefTheme) > -1) {
                        themes.get(themes.indexOf(prefTheme)).setSelected(false);
                        themes.get(position).setSelected(true);
                        prefUtils.put(R.string.pref_themes, new Gson().toJson(themes));
                        prefUtils.apply();
                    }

                    prefUtils.put(R.string.pref_theme, new Gson().toJson(theme));
                    prefUtils.apply();
                    prefTheme = theme;
                    notifyDataSetChanged();
                } else {
                    if (Utility.isAppInstalledOrNot(theme.getPackageName(), context)) {

                        // The tapped theme is flagged even when the stored theme is not in this
                        // list.
                        theme.setSelected(true);
                        if (themes.indexOf(prefTheme) > -1) {
                            themes.get(themes.indexOf(prefTheme)).setSelected(false);
                            themes.get(position).setSelected(true);
                            prefUtils.put(R.string.pref_themes_server, new Gson().toJson(themes));
                            prefUtils.apply();

                            // Appends this remote theme to the stored pref_themes list once;
                            // presence is judged by Theme's equality.
                            ArrayList<Theme> installedThemes = new Gson().fromJson(prefUtils.getString(R.string.pref_themes), new TypeToken<ArrayList<Theme>>() {
                            }.getType());

                            if (!installedThemes.contains(theme)) {
                                installedThemes.add(theme);
                                prefUtils.put(R.string.pref_themes, new Gson().toJson(installedThemes));
                                prefUtils.apply();
                            }
                        }

                        prefUtils.put(R.string.pref_theme, new Gson().toJson(theme));
                        prefUtils.apply();
                        prefTheme = theme;
                        notifyDataSetChanged();
                    } else
                    {
                        try {
                            Toast.makeText(context, "Download the theme", Toast.LENGTH_LONG).show();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(theme.getApkURL()));
                            // FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity from
                            // receiving onUserLeaveHint for this launch.
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            context.startActivity(i);
                            // When bound, asks the lock service to unlock the
                            // "com.android.vending" package.
                            if (mServiceState == LockService.ServiceState.BOUND && mAppLockService != null) {
                                mAppLockService.unlockApp("com.android.vending");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    /**
     * Replaces the list without notifying; the RecyclerView shows it only after the caller calls a
     * notify method.
     */
    public void setThemes(ArrayList<Theme> themes) {
        this.themes = themes;
    }
}
