// Stand-in for MaterialShowcaseSequence (not the real library): shows its items one after another;
// the sequence id remembers how far it got, and once finished it does not show again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.LinkedList;

public class MaterialShowcaseSequence {
    final Activity activity;
    final String sequenceId;
    final LinkedList<MaterialShowcaseView> queue = new LinkedList<MaterialShowcaseView>();
    ShowcaseConfig config;
    OnSequenceItemShownListener onItemShownListener;
    int position;

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    /**
     * Only the config's delay reaches the items here, in showNextItem. The real library's
     * ShowcaseConfig also carries colours and a shape, which it applies to each added item.
     */
    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView sequenceItem) {
        queue.add(sequenceItem);
        return this;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        onItemShownListener = listener;
    }

    public void start() {
        position = MaterialShowcaseView.getStatus(activity, sequenceId);
        if (position == MaterialShowcaseView.FIRED) {
            return;
        }
        for (int i = 0; i < position && !queue.isEmpty(); i++) {
            queue.removeFirst();
        }
        showNextItem();
    }

    void showNextItem() {
        while (!queue.isEmpty() && !activity.isFinishing()) {
            MaterialShowcaseView item = queue.removeFirst();
            item.sequence = this;
            if (config != null) {
                item.delay = config.delay;
            }
            if (item.show(activity)) {
                if (onItemShownListener != null) {
                    onItemShownListener.onShow(item, position);
                }
                return;
            }
            position++;
        }
        if (queue.isEmpty()) {
            MaterialShowcaseView.setStatus(activity, sequenceId, MaterialShowcaseView.FIRED);
        }
    }

    void onItemDismissed() {
        position++;
        MaterialShowcaseView.setStatus(activity, sequenceId, position);
        showNextItem();
    }
}
