/*
 * Feeds a ViewPager with one page per fake-cover option, showing a rank label, a preview image and
 * a switch titled with the option's name. The selected option is kept in preferences as a 1-based
 * page number, and each page checks its switch when that number matches it. Turning the switch on
 * for the first two pages opens FakeCoverDemoActivity for a result. The third page stores its
 * choice directly and calls notifyDataSetChanged, which rebuilds every page because
 * getItemPosition returns POSITION_NONE, so only the chosen switch stays on.
 */
package calculator.applock.gallery.vault.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.locks.FakeCoverDemoActivity;
import calculator.applock.gallery.vault.utils.PrefUtils;

public class ViewPagerAdapter extends PagerAdapter {
    Context context;
    PrefUtils prefUtils;
    LayoutInflater inflater;
    String[] fakeCoverTitle;
    int[] fakeCoverImage;
    String[] rank;


    public ViewPagerAdapter(Context context, String[] rank, String[] fakeCoverTitle, int[] fakeCoverImage) {
        this.context = context;
        this.rank = rank;
        this.fakeCoverTitle = fakeCoverTitle;
        this.fakeCoverImage = fakeCoverImage;
        prefUtils = new PrefUtils(context);
    }

    @Override
    public int getCount() {
        // Page count comes from rank alone, and fakeCoverTitle and fakeCoverImage are read at the
        // same positions, so both must hold at least rank.length entries.
        return rank.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object objects) {
        // Pages are keyed by the inflated view itself, which is what instantiateItem returns.
        return view == objects;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.view_pager_item_layout, container, false);

        TextView txtrank = (TextView) itemView.findViewById(R.id.text_rank);
        txtrank.setText(rank[position]);
        ImageView imageFakeCoverImage = (ImageView) itemView.findViewById(R.id.image_fake_cover);
        imageFakeCoverImage.setImageResource(fakeCoverImage[position]);
        Switch switchOnOff = (Switch) itemView.findViewById(R.id.switch_on_off);
        switchOnOff.setText(fakeCoverTitle[position]);
        // The stored value is position + 1. With nothing stored, the default 3 marks the third
        // page (position 2) as selected.
        if (prefUtils.getInteger(R.string.pref_is_fake_cover_selected, 3) == (position + 1)) {
            Log.i("TAG", "instantiateItem: " + prefUtils.getInteger(R.string.pref_is_fake_cover_selected, 3));
            switchOnOff.setChecked(true);
        } else {
            Log.i("TAG", "instantiateItem: else " + prefUtils.getInteger(R.string.pref_is_fake_cover_selected, 3));
            switchOnOff.setChecked(false);
        }

        switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed tells a user tap apart from programmatic setChecked calls, so binding
                // a page never launches anything. Turning a switch off is ignored, so the stored
                // selection changes only when another switch is turned on.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        switch (position) {
                            case 0:
                                // Both demo cases pass the page position and need context to be an
                                // Activity; the result comes back to that Activity under request
                                // code 1200.
                                Intent intent = new Intent(context, FakeCoverDemoActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                intent.putExtra("POSITION", position);
                                ((Activity) context).startActivityForResult(intent, 1200);
                                break;
                            case 1:
                                Intent intent1 = new Intent(context, FakeCoverDemoActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                intent1.putExtra("POSITION", position);
                                ((Activity) context).startActivityForResult(intent1, 1200);
                                break;
                            case 2:
                                // Writes 3, the 1-based number of this page, then rebuilds all
                                // pages so the other switches show as off.
                                prefUtils.put(R.string.pref_is_fake_cover_selected, 3).apply();
                                notifyDataSetChanged();
                                break;
                        }
                    }
                }
            }
        });
        // The page has to be added to the container before it is returned; destroyItem later
        // removes this same view.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object objects) {
        container.removeView((View) objects);
    }

    /**
     * Forces all pages to be recreated when notifyDataSetChanged is called
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
