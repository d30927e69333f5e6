package calculator.applock.gallery.vault.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import calculator.applock.gallery.vault.data.HideImage;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

// One zoomable page per hidden image of a folder, tagged VIEW_TAG + position for ImagesPagerActivity.
public class ImagePagerAdapter extends PagerAdapter {

    public static final String VIEW_TAG = "image_page_";

    Context context;
    ArrayList<HideImage> hideImages;

    public ImagePagerAdapter(Context context, ArrayList<HideImage> hideImages) {
        this.context = context;
        this.hideImages = hideImages;
    }

    @Override
    public int getCount() {
        return hideImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(context);
        imageView.setImage(ImageSource.uri(hideImages.get(position).getNewPathUrl()));
        imageView.setOrientation(hideImages.get(position).orientation);
        imageView.setTag(VIEW_TAG + position);
        // A tap shows the action buttons, which hide again 3 s later.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagesPagerActivity activity = (ImagesPagerActivity) context;
                activity.layoutAction.setVisibility(View.VISIBLE);
                activity.hideLayoutAction();
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Pages are rebuilt after a removal, so the position tags stay right.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
