/*
 * Shows break-in alerts one per page in a ViewPager. Each page shows the captured photo, the
 * targeted app's name, the full date and time, and that app's icon. instantiateItem inflates and
 * fills a page, adds it to the container and returns the page itself as the key object.
 * destroyItem removes that key, and isViewFromObject matches a view to a key by identity. The list
 * is held by reference, so getCount reports its current size.
 */
package calculator.applock.gallery.vault.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.BreakInAlertImage;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BreakInPagerAdapter extends PagerAdapter {
    Context context;
    ArrayList<BreakInAlertImage> breakInAlertImages;
    private PackageManager packageManager;

    public BreakInPagerAdapter(Context context, ArrayList<BreakInAlertImage> breakInAlertImages) {
        this.context = context;
        this.breakInAlertImages = breakInAlertImages;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return breakInAlertImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.break_in_alert_item, container, false);
        // There is no size override here, so Glide sizes the photo from the ImageView's own
        // bounds. A failed load shows the launcher icon.
        Glide.with(context).load(breakInAlertImages.get(position).getFilePath()).dontAnimate().error(R.mipmap.ic_launcher).into(((ImageView) layout.findViewById(R.id.alertImage)));
        ((TextView) layout.findViewById(R.id.appNameText)).setText(breakInAlertImages.get(position).getAppName());
        // A single pattern puts the date and a 24-hour time into one string.
        Date date = new Date(breakInAlertImages.get(position).getTime());
        // the format of your date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        ((TextView) layout.findViewById(R.id.timeText)).setText(sdf.format(date));
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(breakInAlertImages.get(position).getAppPackageName(), 0);
            applicationInfo.loadIcon(packageManager);
            final Drawable bg = applicationInfo.loadIcon(packageManager);
            if (bg == null)
                layout.findViewById(R.id.image_app_icon).setVisibility(View.GONE);
            else
                ((ImageView) layout.findViewById(R.id.image_app_icon)).setImageDrawable(bg);
        } catch (final PackageManager.NameNotFoundException nnfe) {
            // Unlike the list adapter, this path leaves the icon view at its layout default when
            // the package is not found.
            nnfe.printStackTrace();
        }
        // The page has to be attached to the container here, because ViewPager expects
        // instantiateItem to add the view it returns.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned as this page's key.
        container.removeView((View) object);
    }
}
