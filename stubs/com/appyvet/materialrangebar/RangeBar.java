// Stand-in for com.appyvet:materialrangebar RangeBar: a horizontal bar with two pins over the
// values 0..100 (one tick per value); dragging moves the nearer pin and reports the new indices.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    /**
     * Fixed at 0 to 100 in steps of 1 here; the library's RangeBar lets these be changed through
     * setTickStart, setTickEnd and setTickInterval.
     */
    private final float tickStart = 0f, tickEnd = 100f, tickInterval = 1f;
    private int leftIndex, rightIndex = getTickCount() - 1;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean draggingLeft;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attribute set is passed on to View but not read here, while the library takes tick
     * range, colours and sizes from its XML attributes.
     */
    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barPaint.setColor(0xff9e9e9e);
        barPaint.setStrokeWidth(4f);
        pinPaint.setColor(0xff009688);
    }

    public int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public String getLeftPinValue() {
        return valueAt(leftIndex);
    }

    public String getRightPinValue() {
        return valueAt(rightIndex);
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves both pins to the given values; values outside the bar or in the wrong order are
     * refused, as in the library.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        if (leftPinValue > rightPinValue || leftPinValue < tickStart || rightPinValue > tickEnd)
            throw new IllegalArgumentException("Pins must be within [" + tickStart + ", " + tickEnd
                    + "] and left <= right: " + leftPinValue + ", " + rightPinValue);
        setRangePinsByIndices(Math.round((leftPinValue - tickStart) / tickInterval),
                Math.round((rightPinValue - tickStart) / tickInterval));
    }

    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= getTickCount() || leftPinIndex > rightPinIndex)
            throw new IllegalArgumentException("Pin indices out of range: " + leftPinIndex + ", " + rightPinIndex);
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        invalidate();
        notifyChange();
    }

    private String valueAt(int index) {
        String value = String.valueOf((int) (tickStart + index * tickInterval));
        return formatter == null ? value : formatter.format(value);
    }

    private void notifyChange() {
        if (listener != null)
            listener.onRangeChangeListener(this, leftIndex, rightIndex,
                    valueAt(leftIndex), valueAt(rightIndex));
    }

    private float barLeft() {
        return getPaddingLeft() + 16f;
    }

    private float barWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - 16f - barLeft());
    }

    private float xOf(int index) {
        return barLeft() + barWidth() * index / (getTickCount() - 1);
    }

    private int indexAt(float x) {
        int index = Math.round((x - barLeft()) / barWidth() * (getTickCount() - 1));
        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (48 * getResources().getDisplayMetrics().density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(barLeft(), y, barLeft() + barWidth(), y, barPaint);
        // Pins are plain circles with no label, so the formatter shows only in the getters and
        // listener values; the library draws the formatted value in each pin.
        canvas.drawCircle(xOf(leftIndex), y, 12f, pinPaint);
        canvas.drawCircle(xOf(rightIndex), y, 12f, pinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(event.getX() - xOf(leftIndex)) < Math.abs(event.getX() - xOf(rightIndex))
                        || (leftIndex == rightIndex && index < leftIndex);
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                int left = leftIndex, right = rightIndex;
                if (draggingLeft) left = Math.min(index, rightIndex);
                else right = Math.max(index, leftIndex);
                if (left != leftIndex || right != rightIndex)
                    setRangePinsByIndices(left, right);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
