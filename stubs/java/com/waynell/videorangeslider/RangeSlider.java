// Stand-in for the waynell video RangeSlider: a trim bar with a left and a right thumb
// over indices 0..10000, dragged by touch, reporting changes to an OnRangeChangeListener.
package com.waynell.videorangeslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class RangeSlider extends View {

    public interface OnRangeChangeListener {
        void onRangeChange(RangeSlider view, int leftPinIndex, int rightPinIndex);
    }

    private static final int MAX_INDEX = 10000;
    private static final int DEFAULT_HEIGHT_DP = 48;
    private static final int THUMB_WIDTH_DP = 4;

    private static final int NO_THUMB = 0;
    private static final int LEFT_THUMB = 1;
    private static final int RIGHT_THUMB = 2;

    private final Paint trackPaint = new Paint();
    private final Paint rangePaint = new Paint();
    private final Paint thumbPaint = new Paint();
    private final float thumbWidth;

    private int leftIndex = 0;
    private int rightIndex = MAX_INDEX;
    private boolean drawRightThumb = true;
    private int activeThumb = NO_THUMB;
    private OnRangeChangeListener rangeChangeListener;

    public RangeSlider(Context context) {
        this(context, null);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.argb(0x60, 0x00, 0x00, 0x00));
        rangePaint.setColor(Color.argb(0x50, 0xFF, 0xFF, 0xFF));
        thumbPaint.setColor(Color.WHITE);
        thumbWidth = THUMB_WIDTH_DP * getResources().getDisplayMetrics().density;
    }

    public void setRangeChangeListener(OnRangeChangeListener listener) {
        this.rangeChangeListener = listener;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /** False hides the right thumb and parks it at the end; only the left one can then move. */
    public void setDrawRightThumb(boolean draw) {
        drawRightThumb = draw;
        if (!draw) {
            setIndices(leftIndex, MAX_INDEX);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int defaultHeight = Math.round(DEFAULT_HEIGHT_DP * density);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        float leftX = xForIndex(leftIndex);
        float rightX = xForIndex(rightIndex);
        canvas.drawRect(0, 0, getWidth(), height, trackPaint);
        canvas.drawRect(leftX, 0, rightX, height, rangePaint);
        drawThumb(canvas, leftX);
        if (drawRightThumb) {
            drawThumb(canvas, rightX);
        }
    }

    private void drawThumb(Canvas canvas, float x) {
        // Keep the whole bar inside the view even at the ends.
        float left = Math.max(0, Math.min(x - thumbWidth / 2, getWidth() - thumbWidth));
        canvas.drawRect(left, 0, left + thumbWidth, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeThumb = nearerThumb(x);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int index = indexForX(x);
                if (activeThumb == LEFT_THUMB) {
                    setIndices(Math.min(index, rightIndex), rightIndex);
                } else if (activeThumb == RIGHT_THUMB) {
                    setIndices(leftIndex, Math.max(index, leftIndex));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeThumb = NO_THUMB;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int nearerThumb(float x) {
        if (!drawRightThumb) {
            return LEFT_THUMB;
        }
        float toLeft = Math.abs(x - xForIndex(leftIndex));
        float toRight = Math.abs(x - xForIndex(rightIndex));
        if (toLeft == toRight) {
            // Thumbs on top of each other: take the one on the side the finger is on.
            return x > xForIndex(rightIndex) ? RIGHT_THUMB : LEFT_THUMB;
        }
        return toLeft < toRight ? LEFT_THUMB : RIGHT_THUMB;
    }

    private void setIndices(int left, int right) {
        if (left == leftIndex && right == rightIndex) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChange(this, leftIndex, rightIndex);
        }
    }

    private int indexForX(float x) {
        int width = getWidth();
        if (width <= 0) {
            return 0;
        }
        int index = Math.round(x / width * MAX_INDEX);
        return Math.max(0, Math.min(MAX_INDEX, index));
    }

    private float xForIndex(int index) {
        return (float) index / MAX_INDEX * getWidth();
    }
}
