// A square of N x N dots; a finger drawn across them makes the pattern.
package calculator.applock.gallery.vault.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks a finger over an mSize x mSize grid and keeps the cells it visits, in order, in mPattern,
 * mirrored in mSelected. Both are reset together on ACTION_DOWN and in clearPattern. A drawing
 * sends the listener onPatternStart, then one onPatternCellAdded per cell, then onPatternDetected
 * when the finger lifts.
 */
public class PatternView extends View {
    /**
     * Milliseconds a Wrong pattern stays on screen before mClearRunnable clears it.
     */
    private static final long CLEAR_DELAY = 1500;

    /**
     * Cell-list callbacks receive copies of mPattern, so a list a listener keeps is not changed by
     * later touches.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public enum DisplayMode {Correct, Wrong}

    /**
     * Zero-based grid position; both values are fixed at creation.
     */
    public static class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private int mSize = 3;
    /**
     * True for each cell already in mPattern; hitCell skips such cells, so no cell appears twice
     * in one pattern. It is rebuilt at mSize x mSize on every reset, so after setSize it matches
     * the new grid.
     */
    private boolean[][] mSelected = new boolean[3][3];
    private final ArrayList<Cell> mPattern = new ArrayList<>();
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    private Bitmap mBitmapSelected, mBitmapNormal, mBitmapError;
    /**
     * mInProgress is true from the first cell hit until the finger lifts or the pattern clears; it
     * gates onPatternDetected and the line drawn to the finger.
     */
    private boolean mStealth, mErrorStealth, mTactile = true, mInProgress;
    /**
     * Last touch point in view pixels, used both for hit testing and for the line from the last
     * cell to the finger.
     */
    private float mTouchX, mTouchY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /**
     * Removing an earlier post first leaves a single pending clear, so each Wrong call restarts
     * the full delay; Correct schedules nothing.
     */
    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        if (mode == DisplayMode.Wrong) {
            removeCallbacks(mClearRunnable);
            postDelayed(mClearRunnable, CLEAR_DELAY);
        }
        invalidate();
    }

    /**
     * Leaves a Wrong pattern on screen until clearPattern or the next touch.
     */
    public void cancelClearDelay() {
        removeCallbacks(mClearRunnable);
    }

    /**
     * Full reset that also reports onPatternCleared; ACTION_CANCEL, setSize, onShow and the
     * delayed clear all come through here.
     */
    public void clearPattern() {
        removeCallbacks(mClearRunnable);
        mPattern.clear();
        mSelected = new boolean[mSize][mSize];
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
        if (mListener != null) mListener.onPatternCleared();
        invalidate();
    }

    /* One character per cell: its index row * size + column in base 36 */
    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : mPattern) {
            sb.append(Character.forDigit(cell.row * mSize + cell.column, Character.MAX_RADIX));
        }
        return sb.toString();
    }

    public void onShow() {
        clearPattern();
    }

    public void setBitmaps(Bitmap selected, Bitmap normal, Bitmap error) {
        mBitmapSelected = selected;
        mBitmapNormal = normal;
        mBitmapError = error;
        invalidate();
    }

    public void setBitmapResources(int selected, int normal, int error) {
        setBitmaps(decode(selected), decode(normal), decode(error));
    }

    /**
     * Resource id 0 gives a null bitmap, and onDraw then draws circles for that state.
     */
    private Bitmap decode(int resId) {
        return resId == 0 ? null : BitmapFactory.decodeResource(getResources(), resId);
    }

    /**
     * clearPattern rebuilds mSelected at the new size, so hitCell never indexes past the grid.
     */
    public void setSize(int size) {
        mSize = size;
        clearPattern();
    }

    public void setInStealthMode(boolean stealth) {
        mStealth = stealth;
        invalidate();
    }

    public void setInErrorStealthMode(boolean errorStealth) {
        mErrorStealth = errorStealth;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactile = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified side takes the other side's size, so inside a vertical scroll the view
        // becomes a square as wide as offered; the smaller side wins.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = height;
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    private float cellSize() {
        // Uses only the width, because onMeasure makes the view square. Example: width 300, no
        // padding, size 3 gives 100 px cells, and column 1 is centred at 150.
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / mSize;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellSize() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        // Dots use 0.3 of a cell; hitCell accepts touches within 0.4, slightly outside the dot.
        float radius = cell * 0.3f;
        // Red and error bitmaps appear only when error stealth is off. Stealth hides the path and
        // the selection except while such a visible error is shown.
        boolean wrong = mDisplayMode == DisplayMode.Wrong && !mErrorStealth;
        boolean showPath = !mStealth || wrong;

        if (showPath && !mPattern.isEmpty()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(cell / 12);
            mPaint.setColor(wrong ? Color.RED : Color.WHITE);
            mPaint.setAlpha(160);
            Cell last = mPattern.get(0);
            for (int i = 1; i < mPattern.size(); i++) {
                Cell next = mPattern.get(i);
                canvas.drawLine(centerX(last.column), centerY(last.row), centerX(next.column), centerY(next.row), mPaint);
                last = next;
            }
            if (mInProgress) {
                canvas.drawLine(centerX(last.column), centerY(last.row), mTouchX, mTouchY, mPaint);
            }
        }

        for (int row = 0; row < mSize; row++) {
            for (int column = 0; column < mSize; column++) {
                // Selected cells use the error or selected bitmap, the others the normal one. With
                // no bitmap, a selected cell is a filled circle at full radius and any other an
                // outlined half-radius circle. mPaint is shared with the path, so its style, width
                // and colour are set again here.
                boolean selected = showPath && mSelected[row][column];
                Bitmap bitmap = selected ? (wrong ? mBitmapError : mBitmapSelected) : mBitmapNormal;
                float x = centerX(column), y = centerY(row);
                if (bitmap != null) {
                    mRect.set(x - radius, y - radius, x + radius, y + radius);
                    canvas.drawBitmap(bitmap, null, mRect, null);
                } else {
                    mPaint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
                    mPaint.setStrokeWidth(cell / 30);
                    mPaint.setColor(selected && wrong ? Color.RED : Color.WHITE);
                    canvas.drawCircle(x, y, selected ? radius : radius / 2, mPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored before the switch so that hitCell on DOWN and MOVE sees the current point.
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resets like clearPattern but without onPatternCleared, and cancels any pending
                // delayed clear.
                removeCallbacks(mClearRunnable);
                mPattern.clear();
                mSelected = new boolean[mSize][mSize];
                mDisplayMode = DisplayMode.Correct;
                mInProgress = false;
                hitCell();
                break;
            case MotionEvent.ACTION_MOVE:
                hitCell();
                break;
            case MotionEvent.ACTION_UP:
                // A touch that never reached a cell leaves mInProgress false, so nothing is
                // reported.
                if (mInProgress) {
                    mInProgress = false;
                    if (mListener != null) mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /* Adds the cell under the finger, with any cell jumped over on the way */
    private void hitCell() {
        float cell = cellSize();
        // Example: 100 px cells, no padding, touch at (250,130) gives column 2, row 1, centre
        // (250,150), distance 20 <= 40, accepted. Touch at (20,20) hits cell (0,0) centred at
        // (50,50), about 42.4 away, so it is rejected. A slightly negative coordinate truncates to
        // 0 but fails the distance test.
        int column = (int) ((mTouchX - getPaddingLeft()) / cell);
        int row = (int) ((mTouchY - getPaddingTop()) / cell);
        if (row < 0 || row >= mSize || column < 0 || column >= mSize || mSelected[row][column]) return;
        if (Math.hypot(mTouchX - centerX(column), mTouchY - centerY(row)) > cell * 0.4f) return;
        if (!mInProgress) {
            mInProgress = true;
            if (mListener != null) mListener.onPatternStart();
        }
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = row - last.row, dc = column - last.column;
            // The gcd of the deltas counts the equal grid steps between the two cells. From (0,0)
            // to (2,2) it is 2, adding (1,1) first; from (0,0) to (0,2) it adds (0,1); from (0,0)
            // to (2,1) it is 1, adding nothing. The new cell differs from the last one, so steps
            // is at least 1.
            int steps = gcd(Math.abs(dr), Math.abs(dc));
            for (int i = 1; i < steps; i++) {
                // steps divides both deltas, so dr / steps and dc / steps are exact.
                int r = last.row + dr / steps * i, c = last.column + dc / steps * i;
                if (!mSelected[r][c]) addCell(r, c);
            }
        }
        addCell(row, column);
    }

    private void addCell(int row, int column) {
        mSelected[row][column] = true;
        mPattern.add(new Cell(row, column));
        if (mTactile) {
            // These flags make the vibration follow mTactile alone, whatever the view's or the
            // system's haptic setting.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mListener != null) mListener.onPatternCellAdded(new ArrayList<>(mPattern));
    }

    /**
     * Euclid's method; gcd(0, n) is n, which covers moves along a single row or column.
     */
    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
