package calculator.applock.gallery.vault.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.HideImage;
import calculator.applock.gallery.vault.data.HideVideo;
import calculator.applock.gallery.vault.utils.Utility;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

//This class Adapter used to load images or videos into RecyclerView
public class ImagesThumbnailAdapter extends RecyclerView.Adapter<ImagesThumbnailAdapter.ImageViewHolder> {

    Context context;
    public ImageViewHolder imageViewHolder; // last bound holder, used by select all
    int pos;

    ArrayList<HideImage> selectedImages = new ArrayList<>();
    ArrayList<HideVideo> selectedVideos = new ArrayList<>();

    public Boolean isSelect = false;
    /**
     * It starts true, so select-all works until a long click turns it off.
     */
    public Boolean isSelectAll = true;
    public Boolean isPicked = true;
    public Boolean isLongClick = false;

    // Holds the list of images or videos shown; only one of them is set
    ArrayList<HideImage> hideImagesGroupBy;
    ArrayList<HideVideo> hideVideosGroupBy;

    private static final String TAG = ImagesThumbnailAdapter.class.getSimpleName();

    // RecyclerView in which we are showing the thumbnails
    protected final RecyclerView mRecyclerView;
    protected final Drawable mCheckIcon;
    protected final Drawable mVideoIcon;


    // It is constructor of Images Adapter which contains the Context , ArrayList of images or videos and RecyclerView.
    public ImagesThumbnailAdapter(Context context, ArrayList<HideImage> images, ArrayList<HideVideo> videos, RecyclerView recyclerView) {
        this.context = context;

        // videos are used only when no images are given
        if (images == null)
            hideVideosGroupBy = videos;
        else
            hideImagesGroupBy = images;

        mRecyclerView = recyclerView;
        // These read mRecyclerView's context, so they must run after mRecyclerView is assigned.
        mCheckIcon = createCheckIcon();
        mVideoIcon = createVideoIcon();
    }

    // It is a method which is used to set the checked icon of single image.
    private Drawable createCheckIcon() {
        Drawable checkIcon = ContextCompat.getDrawable(mRecyclerView.getContext(), R.drawable.ic_action_check_green);
        // Wrapping lets the drawable be tinted through DrawableCompat on all API levels.
        return DrawableCompat.wrap(checkIcon);
    }

    // used for videoIcon small icon to show that this item is a video
    private Drawable createVideoIcon() {
        Drawable videoIcon = ContextCompat.getDrawable(mRecyclerView.getContext(), R.drawable.ic_play_arrow);
        return DrawableCompat.wrap(videoIcon);
    }

    // called when RecyclerView needs a new {@link ImageViewHolder} of the given type to represent an item.
    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View imageLayout = LayoutInflater.from(mRecyclerView.getContext())
                .inflate(R.layout.element_image, parent, false);

        return new ImageViewHolder(imageLayout);
    } // Inflates a new layout for each image to be represented in the RecyclerView!!


    // Returns the total number of items in the data set held by the adapter.
    @Override
    public int getItemCount() {

        // This follows the constructor's rule that a null image list means the adapter shows
        // videos.
        if (hideImagesGroupBy == null)
            return hideVideosGroupBy.size();
        else
            return hideImagesGroupBy.size();
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ImageViewHolder#itemView} to reflect the item at
     * the given position.
     */
    @Override
    public void onBindViewHolder(final ImageViewHolder imageViewHolder, final int position) {

        setHeight(imageViewHolder.itemView);
        // Kept for selectAllImagesVideos, which has no holder or position of its own.
        this.imageViewHolder = imageViewHolder;
        this.pos = position;

        // load thumbnail and check icon, video icon
        if (hideImagesGroupBy == null) {
            displayThumbnail(imageViewHolder,hideVideosGroupBy.get(position).getNewPathUrl());

            // give and show playIcon
            imageViewHolder.videoIcon.setImageDrawable(mVideoIcon);
            imageViewHolder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            // images -> thumbnails
            displayThumbnail(imageViewHolder, hideImagesGroupBy.get(position).getNewPathUrl());

            // images get no video icon
            imageViewHolder.videoIcon.setVisibility(View.GONE);
        }


        Log.i(TAG, "onBindViewHolder: " + imageViewHolder.isPick);

        // See whether the image to be shown is selected or not
        if (hideImagesGroupBy == null) {
            // contains and remove match items by equals, so an item counts as selected if an equal
            // object is in the list.
            if (selectedVideos.contains(hideVideosGroupBy.get(position)))
                setSelection(imageViewHolder);
            else
                setDeselection(imageViewHolder);
        } else {
            if (selectedImages.contains(hideImagesGroupBy.get(position)))
                setSelection(imageViewHolder);
            else
                setDeselection(imageViewHolder);
        }

        // all select icon show
        if (isSelectAll) {
            if (hideImagesGroupBy == null) {
                if (selectedVideos.contains(hideVideosGroupBy.get(position))) {
                    setSelection(imageViewHolder);
                    imageViewHolder.check.setImageDrawable(mCheckIcon);
                }
            }
            // select Images
            else if (selectedImages.contains(hideImagesGroupBy.get(position))) {        // select all with only green-tick mark
                setSelection(imageViewHolder);
                imageViewHolder.check.setImageDrawable(mCheckIcon);
            }
        }

        // Listeners are replaced on every bind, so the captured position and holder always match
        // the current item.
        imageViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelect) // selection mode is on
                {
                    // toggle the selection of this item
                    addImageVideoInArray(imageViewHolder, position);
                } else {

                    if (hideImagesGroupBy != null) {
                        // for  images
                        Intent intent = new Intent(context, ImagesPagerActivity.class);
                        // This flag stops onUserLeaveHint from being called on the current
                        // activity when the viewer opens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                        intent.putExtra(Utility.IMAGE_FILE_PATH, hideImagesGroupBy.get(position).getParentDir());
                        intent.putExtra(Utility.POSITION, position);

                        ((ImageActivity) context).startActivityForResult(intent, 1250);
                    }


                    if (hideVideosGroupBy != null) {
                        // for  Video play
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                        intent.putExtra("position", position);
                        // The whole HideVideo item is passed, not a path string.
                        intent.putExtra("uri", hideVideosGroupBy.get(position));
                        context.startActivity(intent);
                    }
                }

            }
        });

        /**
         * Set a long click listener on {@code imageViewHolder}. Turns on the
         * selection mode and toggles the selection of this (image or video) item.
         */
        imageViewHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isSelect = true;
                isLongClick = true; // To use the FAB now!
                // Turning select-all off here makes addImageVideoInArray toggle only this one item
                // instead of copying every item.
                isSelectAll = false; // Now we are resetting fabCheckAll to not checked mode

                // To add the selected single Item in array lists
                addImageVideoInArray(imageViewHolder, position);
                return true;
            }
        });
    }// onBindViewHolder ends here !!


    // A method used to set the selection color of a particular single image.
    private void setSelection(ImageViewHolder imageViewHolder) {
        // The padding shrinks the thumbnail inside its cell to mark it as selected.
        int padding = mRecyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.image_checked_padding);
        imageViewHolder.itemView.setPadding(padding, padding, padding, padding);

        imageViewHolder.check.setImageDrawable(mCheckIcon);

        if (isLongClick)
            ((ImageActivity) context).fabDone.setVisibility(View.VISIBLE);    // Show FAB now

        imageViewHolder.thumbnail.setColorFilter(context.getResources().getColor(R.color.color_overlay));

        // Here we are setting the state of this view
        imageViewHolder.isPick = true;

        // Setting for next (change of state). we can decide next action from here, whether it is select or deselect
        isPicked = false;
        // This runs last, so the FAB ends visible exactly when the selection list is non-empty,
        // whatever the long-click branch set above.
        showHideFabDone();
    }

    // A method used to set the deselection color of a particular single image.
    private void setDeselection(ImageViewHolder imageViewHolder) {
        imageViewHolder.itemView.setPadding(0, 0, 0, 0);
        // Colour 0 is fully transparent, so the overlay tint disappears.
        imageViewHolder.thumbnail.setColorFilter(0);    // normal state
        imageViewHolder.check.setImageDrawable(null);

        if (isLongClick)
            ((ImageActivity) context).fabDone.setVisibility(View.GONE); // hide FAB now

        // Here we are setting the state of this view
        imageViewHolder.isPick = false;

        // Setting for next (change of state). we can decide next action from here, whether it is select or deselect
        isPicked = true;
        showHideFabDone();
    }


    // Toggles the selection of the item at position, or selects all items when isSelectAll is set
    private void addImageVideoInArray(ImageViewHolder imageViewHolder, int position) {
        // isPick is reset by setSelection or setDeselection on every bind, so it reflects whether
        // this item is in the selection list.
        if (!imageViewHolder.isPick) {
            if (hideImagesGroupBy == null) {
                // With select-all on, the selection becomes a copy of the whole shown list, not
                // just this item. The copy keeps later add/remove calls from changing the shown
                // list.
                if (isSelectAll)
                    selectedVideos = new ArrayList<>(hideVideosGroupBy);
                else
                    selectedVideos.add(hideVideosGroupBy.get(position));
            } else {
                if (isSelectAll) // select all
                    selectedImages = new ArrayList<>(hideImagesGroupBy);
                else
                    selectedImages.add(hideImagesGroupBy.get(position));
            }
            // Rebinding every visible item makes each one reread its state from the selection
            // lists through contains.
            notifyDataSetChanged();
        } else {
            // un-selected image; with select-all on, every item is deselected
            if (hideImagesGroupBy == null) {
                // Removes only the first equal item.
                if (isSelectAll)
                    selectedVideos.clear();
                else
                    selectedVideos.remove(hideVideosGroupBy.get(position));
            } else {
                if (isSelectAll)
                    selectedImages.clear();
                else
                    selectedImages.remove(hideImagesGroupBy.get(position));
            }
            notifyDataSetChanged();
        }
    } // addImageVidAR ends here!


    // show or hide FAB done
    private void showHideFabDone() {
        if (hideImagesGroupBy == null) {
            if (selectedVideos.size() == 0) {
                ((ImageActivity) context).fabDone.setVisibility(View.GONE);
            } else {
                ((ImageActivity) context).fabDone.setVisibility(View.VISIBLE);
            }
        } else {
            if (selectedImages.size() == 0) {
                ((ImageActivity) context).fabDone.setVisibility(View.GONE);
            } else {
                ((ImageActivity) context).fabDone.setVisibility(View.VISIBLE);
            }
        }
    }


    // To select all images when fabCheckAll is pressed.
    public void selectAllImagesVideos() {

        // With no item bound yet the list is empty and there is nothing to select.
        if (isSelectAll && imageViewHolder != null) {
            // to select all or deselect all the images
            addImageVideoInArray(imageViewHolder, pos);

            showHideFabDone();
        }

    }


    /**
     * Sets the height of each cell in RecyclerView to the RecyclerView width
     * divided by the number of columns.
     */
    public void setHeight(View convertView) {
        int width = mRecyclerView.getMeasuredWidth();
        // Each cell is square: a 1080 px wide list with 3 columns gives cells 360 px high. Before
        // the RecyclerView is measured, its width is 0, so cells get height 0.
        int height = width / mRecyclerView.getResources().getInteger(R.integer.num_columns_images);

        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void displayThumbnail(ImageViewHolder imageViewHolder,String pathUrl)
    {
        // load thumbnail
        Glide
                .with(context)
                .load(pathUrl)
                .asBitmap()
                .centerCrop()
                .into(imageViewHolder.thumbnail);
    }

    /**
     * Provides a reference to the views for each data item.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * This is per holder. Holders are recycled, so every bind sets it again.
         */
        Boolean isPick = false;

        private final ImageView thumbnail;
        private final ImageView check; // to show which item is selected
        private final ImageView videoIcon;

        /**
         * Constructor, which sets the fields
         *
         * @param itemView The view which has already been inflated
         */
        public ImageViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image_thumbnail);
            check = (ImageView) itemView.findViewById(R.id.image_check);
            videoIcon = (ImageView) itemView.findViewById(R.id.image_video_icon);
        }
    }
}
