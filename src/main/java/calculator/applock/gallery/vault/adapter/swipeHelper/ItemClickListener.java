package calculator.applock.gallery.vault.adapter.swipeHelper;

import android.view.View;

/**
 * Interface for listener to attach it to adapter for listening onClick and onLongClick events of list items
 */
public interface ItemClickListener {
    /**
     * isLongClick tells long presses apart from plain taps on the same callback.
     */
    void onClick(View view, int position, boolean isLongClick);
}
