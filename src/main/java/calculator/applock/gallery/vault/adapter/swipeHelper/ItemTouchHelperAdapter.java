package calculator.applock.gallery.vault.adapter.swipeHelper;

/**
 * Interface to notify the adapter about move or dismiss user actions
 */
public interface ItemTouchHelperAdapter {
    /**
     * fromPosition is the dragged row's old place, toPosition its new one.
     */
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
