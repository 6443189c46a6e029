/*
 * Stand-in for the RangeBar library, which no registry here serves. Written from the calls that
 * ArrayFragment makes: a bar of ticks with a left and a right pin; a touch moves the nearer pin to
 * the nearest tick and tells the listener.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTickCount = 1;
    private int mLeftIndex;
    private int mRightIndex;
    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ticks hold the values 1 to tickEnd, at the indices 0 to tickEnd - 1. */
    public void setTickEnd(float tickEnd) {
        mTickCount = Math.max(1, (int) tickEnd);
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * This stub stores any indices and reports them without a check, while the library's
     * setRangePinsByIndices throws IllegalArgumentException for indices outside the ticks.
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        mLeftIndex = leftPinIndex;
        mRightIndex = rightPinIndex;
        invalidate();
        if (mListener != null)
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex,
                    String.valueOf(mLeftIndex + 1), String.valueOf(mRightIndex + 1));
    }

    private float radius() {
        return getHeight() / 4f;
    }

    private float tickX(int index) {
        float start = getPaddingLeft() + radius();
        float length = getWidth() - getPaddingRight() - radius() - start;
        return mTickCount == 1 ? start + length / 2 : start + length * index / (mTickCount - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        mPaint.setStrokeWidth(radius() / 2);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(tickX(0), y, tickX(mTickCount - 1), y, mPaint);
        mPaint.setColor(isEnabled() ? Color.rgb(0x30, 0x60, 0xc0) : Color.GRAY);
        canvas.drawLine(tickX(mLeftIndex), y, tickX(mRightIndex), y, mPaint);
        canvas.drawCircle(tickX(mLeftIndex), y, radius(), mPaint);
        canvas.drawCircle(tickX(mRightIndex), y, radius(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)
            return true;
        int index = 0;
        for (int i = 1; i < mTickCount; i++) {
            if (Math.abs(tickX(i) - event.getX()) < Math.abs(tickX(index) - event.getX()))
                index = i;
        }
        int toLeft = Math.abs(index - mLeftIndex);
        int toRight = Math.abs(index - mRightIndex);
        if (toLeft < toRight || (toLeft == toRight && index < mLeftIndex))
            setRangePinsByIndices(index, mRightIndex);
        else
            setRangePinsByIndices(mLeftIndex, index);
        return true;
    }
}
