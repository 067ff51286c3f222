// Stand-in for RubberRangePicker (com.jem.rubberpicker, served on JitPack only): a plain two-thumb
// range picker view, inflatable from XML, with the members the app calls.
package com.jem.rubberpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RubberRangePicker extends View {

    public interface OnRubberRangePickerChangeListener {
        void onProgressChanged(RubberRangePicker rangePicker, int startValue, int endValue, boolean fromUser);

        void onStartTrackingTouch(RubberRangePicker rangePicker, boolean isStartThumb);

        void onStopTrackingTouch(RubberRangePicker rangePicker, boolean isStartThumb);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int min = 0;
    private int max = 100;
    private int startValue = 0;
    private int endValue = 100;
    private boolean draggingStart;
    private OnRubberRangePickerChangeListener listener;

    /**
     * This reads none of the library view's XML attributes, such as minValue or maxValue, so the
     * range stays 0 to 100 until setMin or setMax is called.
     */
    public RubberRangePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public void setOnRubberRangePickerChangeListener(OnRubberRangePickerChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentStartValue() {
        return startValue;
    }

    public int getCurrentEndValue() {
        return endValue;
    }

    public void setMin(int min) {
        this.min = min;
        setValues(Math.max(min, startValue), Math.max(min, endValue), false);
    }

    public void setMax(int max) {
        this.max = max;
        setValues(Math.min(max, startValue), Math.min(max, endValue), false);
    }

    public void setCurrentStartValue(int value) {
        setValues(value, endValue, false);
    }

    public void setCurrentEndValue(int value) {
        setValues(startValue, value, false);
    }

    // Keeps min <= start <= end <= max and reports the change.
    private void setValues(int start, int end, boolean fromUser) {
        endValue = Math.max(min, Math.min(max, end));
        startValue = Math.max(min, Math.min(endValue, start));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, startValue, endValue, fromUser);
        }
    }

    private float toX(int value) {
        float width = getWidth() - 2 * thumbRadius;
        return thumbRadius + (max == min ? 0 : width * (value - min) / (max - min));
    }

    private int toValue(float x) {
        float width = Math.max(1, getWidth() - 2 * thumbRadius);
        float fraction = Math.max(0, Math.min(1, (x - thumbRadius) / width));
        return min + Math.round(fraction * (max - min));
    }

    /**
     * This draws a straight track, whereas the library's view stretches the track elastically
     * toward the dragged thumb.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawLine(toX(startValue), y, toX(endValue), y, paint);
        canvas.drawCircle(toX(startValue), y, thumbRadius, paint);
        paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        canvas.drawCircle(toX(endValue), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingStart = Math.abs(event.getX() - toX(startValue)) < Math.abs(event.getX() - toX(endValue));
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggingStart);
                }
                // fall through: the thumb moves to where it was touched
            case MotionEvent.ACTION_MOVE:
                setValues(draggingStart ? value : startValue, draggingStart ? endValue : value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, draggingStart);
                }
                return true;
        }
        return true;
    }
}
