// Stand-in for MaterialShowcaseView (not the real library, which is not served): a mask over the
// activity with a hole at the target and the content text beside it; a touch dismisses it. Ids given
// to singleUse (and sequence ids) are remembered in SharedPreferences, so they show once.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The real library's view can also show a title and a dismiss button (setDismissText), and it
 * fades in and out. This stub has only the mask and the content text, and it appears and vanishes
 * at once.
 */
public class MaterialShowcaseView extends FrameLayout implements View.OnClickListener {
    static final int FIRED = -1;

    View target;
    int maskColour = Color.parseColor("#dd335075");
    boolean dismissOnTouch;
    boolean rectangle;
    long delay;
    String singleUseId;
    MaterialShowcaseSequence sequence;
    TextView contentView;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final int pad;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(this);
        pad = (int) (10 * getResources().getDisplayMetrics().density);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        contentView.setPadding(2 * pad, pad, 2 * pad, pad);
        addView(contentView);
    }

    static int getStatus(Context context, String id) {
        return context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE)
                .getInt("status_" + id, 0);
    }

    static void setStatus(Context context, String id, int status) {
        context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE).edit()
                .putInt("status_" + id, status).apply();
    }

    // Returns false when a singleUse id has already been shown.
    boolean show(final Activity activity) {
        if (singleUseId != null) {
            if (getStatus(activity, singleUseId) == FIRED) {
                return false;
            }
            setStatus(activity, singleUseId, FIRED);
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                if (target != null) {
                    int[] loc = new int[2];
                    target.getLocationInWindow(loc);
                    if (loc[1] + target.getHeight() / 2 < decor.getHeight() / 2) {
                        lp.gravity = Gravity.TOP;
                        lp.topMargin = loc[1] + target.getHeight() + 2 * pad;
                    } else {
                        lp.gravity = Gravity.BOTTOM;
                        lp.bottomMargin = decor.getHeight() - loc[1] + 2 * pad;
                    }
                }
                contentView.setLayoutParams(lp);
                decor.addView(MaterialShowcaseView.this, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
            }
        }, delay);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null) {
            int[] loc = new int[2];
            int[] own = new int[2];
            target.getLocationInWindow(loc);
            getLocationInWindow(own);
            float left = loc[0] - own[0];
            float top = loc[1] - own[1];
            if (rectangle) {
                path.addRect(left, top, left + target.getWidth(), top + target.getHeight(), Path.Direction.CW);
            } else {
                path.addCircle(left + target.getWidth() / 2f, top + target.getHeight() / 2f,
                        Math.max(target.getWidth(), target.getHeight()) / 2f + pad, Path.Direction.CW);
            }
        }
        paint.setColor(maskColour);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onClick(View v) {
        // With dismissOnTouch off, a click does nothing in this stub. In the real library, the
        // view can then still be closed through its dismiss button, which this stub does not draw.
        if (!dismissOnTouch) {
            return;
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (sequence != null) {
            sequence.onItemDismissed();
        }
    }

    public static class Builder {
        final Activity activity;
        final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            view.maskColour = maskColour;
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        public Builder withRectangleShape() {
            view.rectangle = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show(activity);
            return view;
        }
    }
}
