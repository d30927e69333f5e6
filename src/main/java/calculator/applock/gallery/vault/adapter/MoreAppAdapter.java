package calculator.applock.gallery.vault.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.model.Detail;

import com.bumptech.glide.Glide;

import java.util.List;

// The more-apps list: icon and name of each app; a tap opens its store page.
public class MoreAppAdapter extends RecyclerView.Adapter<MoreAppAdapter.ViewHolder> {

    private Context context;
    private List<Detail.App> apps;

    public MoreAppAdapter(Context context, List<Detail.App> apps) {
        this.context = context;
        this.apps = apps;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageAppIcon;
        private TextView txtAppName;

        public ViewHolder(View view) {
            super(view);
            imageAppIcon = (ImageView) view.findViewById(R.id.image_more_app_icon);
            txtAppName = (TextView) view.findViewById(R.id.txt_more_app_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_app_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Detail.App app = apps.get(position);
        holder.txtAppName.setText(app.getName());
        Glide.with(context).load(app.getIcon()).placeholder(R.mipmap.ic_launcher).into(holder.imageAppIcon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName())));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void setApps(List<Detail.App> apps) {
        this.apps = apps;
    }
}
