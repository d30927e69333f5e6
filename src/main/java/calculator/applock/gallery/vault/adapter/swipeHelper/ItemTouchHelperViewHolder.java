package calculator.applock.gallery.vault.adapter.swipeHelper;

/**
 * View holder callbacks to change the visual appearance of a list row while it is selected or released
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Whatever onItemSelected changes on the row, onItemClear should undo.
     */
    void onItemSelected();
    void onItemClear();
}
