package net.fendanex.imagepicker.util;

import android.content.Context;
import android.content.Intent;

import net.fendanex.imagepicker.model.ImageEntry;
import net.fendanex.imagepicker.ui.PickerActivity;

import java.util.ArrayList;

// Opens the picker screen; the entries the user ticks go back to the PickListener.
public class Picker {

    public enum PickMode {MULTIPLE_IMAGES}

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    // The listener of the picker screen now open; PickerActivity answers it and clears it.
    public static PickListener pendingListener;

    private final Builder builder;

    private Picker(Builder builder) {
        this.builder = builder;
    }

    // Face-down values under the extra names ui.BaseActivity reads; NO_USER_ACTION spares the caller's onUserLeaveHint.
    public void startActivity(boolean faceDownOn, int faceDownType, String faceDownString) {
        pendingListener = builder.listener;
        Intent intent = new Intent(builder.context, PickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra(PickerActivity.EXTRA_THEME, builder.themeResId);
        intent.putExtra(PickerActivity.EXTRA_IMAGES, builder.imagesEnabled);
        intent.putExtra(PickerActivity.EXTRA_VIDEOS, builder.videosEnabled);
        intent.putExtra(PickerActivity.EXTRA_BACK_BTN, builder.backBtnInMainActivity);
        intent.putExtra("pref_is_face_down_enable", faceDownOn);
        intent.putExtra("pref_face_down_type", faceDownType);
        intent.putExtra("pref_face_down_string", faceDownString);
        builder.context.startActivity(intent);
    }

    public static class Builder {
        final Context context;
        final PickListener listener;
        final int themeResId;
        boolean imagesEnabled = true;
        boolean videosEnabled;
        boolean backBtnInMainActivity;

        public Builder(Context context, PickListener listener, int themeResId) {
            this.context = context;
            this.listener = listener;
            this.themeResId = themeResId;
        }

        // MULTIPLE_IMAGES is the only mode: the screen always lets several entries be ticked.
        public Builder setPickMode(PickMode pickMode) {
            return this;
        }

        public Builder setImagesEnabled(boolean imagesEnabled) {
            this.imagesEnabled = imagesEnabled;
            return this;
        }

        public Builder setVideosEnabled(boolean videosEnabled) {
            this.videosEnabled = videosEnabled;
            return this;
        }

        public Builder setBackBtnInMainActivity(boolean backBtnInMainActivity) {
            this.backBtnInMainActivity = backBtnInMainActivity;
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
