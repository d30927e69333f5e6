package calculator.applock.gallery.vault.gallery;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.HideImage;
import calculator.applock.gallery.vault.data.HideVideo;
import calculator.applock.gallery.vault.utils.Utility;

import com.bumptech.glide.Glide;

import java.sql.SQLException;
import java.util.ArrayList;

// One cell per hidden folder (the lists hold one row per parentDir); a tap opens the folder in ImageActivity.
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    Context context;
    ArrayList<HideImage> hideImages;
    ArrayList<HideVideo> hideVideos;
    RecyclerView recyclerView;
    DatabaseHelper databaseHelper;

    // Only one of the lists is given; a null image list means the adapter shows video folders.
    public AlbumAdapter(Context context, ArrayList<HideImage> hideImages, ArrayList<HideVideo> hideVideos, RecyclerView recyclerView, DatabaseHelper databaseHelper) {
        this.context = context;
        this.hideImages = hideImages;
        this.hideVideos = hideVideos;
        this.recyclerView = recyclerView;
        this.databaseHelper = databaseHelper;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        final boolean isVideo = hideImages == null;
        final String parentDir = isVideo ? hideVideos.get(position).getParentDir() : hideImages.get(position).getParentDir();
        String coverPath = isVideo ? hideVideos.get(position).getNewPathUrl() : hideImages.get(position).getNewPathUrl();
        long count = 0;
        try {
            // The number of hidden files in this folder.
            if (isVideo)
                count = databaseHelper.getHideVideoDao().queryBuilder().where().eq("parentDir", parentDir).countOf();
            else
                count = databaseHelper.getHideImageDao().queryBuilder().where().eq("parentDir", parentDir).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Glide.with(context).load(coverPath).asBitmap().centerCrop().into(holder.albumImage);
        holder.albumName.setText(parentDir);
        holder.albumCount.setText(context.getString(R.string.vault_album_count, count));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ImageActivity.class);
                // Keeps GalleryActivity's onUserLeaveHint from closing the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra(Utility.PARENT_DIR, parentDir);
                intent.putExtra("isMediaTypeVideo", isVideo);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return hideImages == null ? hideVideos.size() : hideImages.size();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView albumImage;
        TextView albumName;
        TextView albumCount;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            albumImage = (ImageView) itemView.findViewById(R.id.album_image);
            albumName = (TextView) itemView.findViewById(R.id.album_name);
            albumCount = (TextView) itemView.findViewById(R.id.album_count);
        }
    }
}
