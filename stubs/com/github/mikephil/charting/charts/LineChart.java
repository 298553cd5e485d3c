// Replacement for MPAndroidChart (com.github.mikephil.charting): a view drawing line data sets over a zoomable, draggable x range.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * The visible window is kept as a scale and an offset per axis, both as fractions of the data's
 * full range: scale 1 shows everything, scale 4 a quarter. Only the left y axis is drawn.
 */
public class LineChart extends View {
    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();
    private final float mDensity;
    private LineData mData;
    private boolean mTouchEnabled = true;
    /**
     * On by default here, while MPAndroidChart draws no grid background unless asked.
     */
    private boolean mDrawGridBackground = true;
    private boolean mHighlightPerDragEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private double mXMin, mXRange, mYMin, mYRange;
    private double mScaleX = 1, mScaleY = 1, mOffsetX, mOffsetY;
    private float mDownX, mDownY, mLastX;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Enables dragging the visible x range sideways.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        // Stored only: a drag here stops with the finger and has no fling for this coefficient to
        // slow, unlike MPAndroidChart.
        mDragDecelerationFrictionCoef = coef;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        // Never read; this chart draws no highlight on tap or drag.
        mHighlightPerDragEnabled = enabled;
    }

    public void setData(LineData data) {
        mData = data;
        clampOffsets();
        invalidate();
    }

    /**
     * Multiplies the scales (never below 1, the whole range) around a point given in pixels.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        float width = Math.max(1f, mContent.width());
        float height = Math.max(1f, mContent.height());
        zoomAround(scaleX, scaleY, mOffsetX + (x - mContent.left) / width / mScaleX,
                mOffsetY + (mContent.bottom - y) / height / mScaleY);
    }

    /**
     * Multiplies the scales around a point given in data values.
     */
    public void zoom(float scaleX, float scaleY, float xValue, float yValue, YAxis.AxisDependency axis) {
        computeBounds();
        // The axis argument is ignored; the point is mapped through the left axis bounds, and the
        // right axis is never drawn.
        zoomAround(scaleX, scaleY, (xValue - mXMin) / mXRange, (yValue - mYMin) / mYRange);
    }

    /**
     * Moves the visible range so that it starts at this x value, as far as the data reaches.
     */
    public void moveViewToX(float xValue) {
        computeBounds();
        mOffsetX = (xValue - mXMin) / mXRange;
        clampOffsets();
        invalidate();
    }

    private void zoomAround(float scaleX, float scaleY, double centerX, double centerY) {
        double newScaleX = Math.max(1, mScaleX * scaleX);
        double newScaleY = Math.max(1, mScaleY * scaleY);
        mOffsetX = centerX - (centerX - mOffsetX) * mScaleX / newScaleX;
        mOffsetY = centerY - (centerY - mOffsetY) * mScaleY / newScaleY;
        mScaleX = newScaleX;
        mScaleY = newScaleY;
        clampOffsets();
        invalidate();
    }

    private void clampOffsets() {
        mOffsetX = Math.max(0, Math.min(1 - 1 / mScaleX, mOffsetX));
        mOffsetY = Math.max(0, Math.min(1 - 1 / mScaleY, mOffsetY));
    }

    /**
     * The data's full x and y ranges; y starts at the left axis minimum when one is set.
     */
    private void computeBounds() {
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        if (mData != null) {
            for (LineDataSet set : mData.getDataSets()) {
                for (Entry entry : set.getEntries()) {
                    xMin = Math.min(xMin, entry.getX());
                    xMax = Math.max(xMax, entry.getX());
                    yMin = Math.min(yMin, entry.getY());
                    yMax = Math.max(yMax, entry.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = xMax = yMin = yMax = 0;
        }
        if (mAxisLeft.isAxisMinimumSet())
            yMin = mAxisLeft.getAxisMinimum();
        mXMin = xMin;
        mXRange = xMax > xMin ? xMax - xMin : 1;
        mYMin = yMin;
        mYRange = yMax > yMin ? yMax - yMin : 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null)
            return;
        // No legend, entry circles or value labels are drawn, though MPAndroidChart draws all
        // three by default for a line data set.
        computeBounds();
        float d = mDensity;
        float xTextSize = mXAxis.getTextSize() * d;
        boolean yOutside = mAxisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        mContent.set(mAxisLeft.isEnabled() && yOutside ? 40 * d : 8 * d, 8 * d, getWidth() - 8 * d,
                getHeight() - (mXAxis.isEnabled() ? 2 * xTextSize + 8 * d : 8 * d));
        if (mContent.width() <= 0 || mContent.height() <= 0)
            return;
        double xLow = mXMin + mOffsetX * mXRange, xSpan = mXRange / mScaleX;
        double yLow = mYMin + mOffsetY * mYRange, ySpan = mYRange / mScaleY;

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        if (mAxisLeft.isEnabled())
            drawYAxis(canvas, yLow, ySpan, yOutside);
        if (mXAxis.isEnabled())
            drawXAxis(canvas, xLow, xSpan, xTextSize);

        canvas.save();
        canvas.clipRect(mContent.left, mContent.top - 4 * d, mContent.right, mContent.bottom);
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getEntries().isEmpty())
                continue;
            mPath.reset();
            for (Entry entry : set.getEntries()) {
                float x = (float) (mContent.left + (entry.getX() - xLow) / xSpan * mContent.width());
                float y = (float) (mContent.bottom - (entry.getY() - yLow) / ySpan * mContent.height());
                if (mPath.isEmpty())
                    mPath.moveTo(x, y);
                else
                    mPath.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled()) {
                Entry first = set.getEntries().get(0);
                Entry last = set.getEntries().get(set.getEntries().size() - 1);
                Path fill = new Path(mPath);
                fill.lineTo((float) (mContent.left + (last.getX() - xLow) / xSpan * mContent.width()), mContent.bottom);
                fill.lineTo((float) (mContent.left + (first.getX() - xLow) / xSpan * mContent.width()), mContent.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeWidth(set.getLineWidth() * d);
            mPaint.setColor(set.getColor());
            canvas.drawPath(mPath, mPaint);
        }
        canvas.restore();

        if (mDescription.isEnabled() && mDescription.getText() != null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.GRAY);
            mPaint.setTypeface(null);
            mPaint.setTextSize(8 * d);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), mContent.right - 4 * d, mContent.bottom - 4 * d, mPaint);
        }
    }

    /**
     * About five labels from the axis minimum up, each a round step apart, with the grid lines.
     */
    private void drawYAxis(Canvas canvas, double low, double span, boolean outside) {
        float d = mDensity;
        double step = Math.max(niceStep(span / 5), mAxisLeft.getGranularity());
        for (double value = Math.ceil(low / step) * step; value <= low + span + step / 1000; value += step) {
            float y = (float) (mContent.bottom - (value - low) / span * mContent.height());
            if (mAxisLeft.isDrawGridLinesEnabled())
                drawLine(canvas, mContent.left, y, mContent.right, y);
            setTextPaint(mAxisLeft, outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(mAxisLeft.getFormattedLabel((float) value),
                    outside ? mContent.left - 4 * d : mContent.left + 4 * d, y + mPaint.getTextSize() / 3, mPaint);
        }
        if (mAxisLeft.isDrawAxisLineEnabled())
            drawLine(canvas, mContent.left, mContent.top, mContent.left, mContent.bottom);
    }

    /**
     * One label per ~70dp of width (or per granularity, if wider), through the axis formatter.
     */
    private void drawXAxis(Canvas canvas, double low, double span, float textSize) {
        int count = Math.max(2, (int) (mContent.width() / (70 * mDensity)));
        double step = Math.max(span / count, mXAxis.getGranularity());
        double shift = mXAxis.isCenterAxisLabelsEnabled() ? step / 2 : 0;
        for (double value = Math.floor(low / step) * step; value <= low + span; value += step) {
            float x = (float) (mContent.left + (value - low) / span * mContent.width());
            if (value >= low && mXAxis.isDrawGridLinesEnabled())
                drawLine(canvas, x, mContent.top, x, mContent.bottom);
            float labelX = (float) (mContent.left + (value + shift - low) / span * mContent.width());
            if (labelX < mContent.left || labelX > mContent.right)
                continue;
            float labelY = mContent.bottom + 4 * mDensity + textSize;
            setTextPaint(mXAxis, Paint.Align.CENTER);
            canvas.save();
            canvas.rotate(mXAxis.getLabelRotationAngle(), labelX, labelY);
            canvas.drawText(mXAxis.getFormattedLabel((float) (value + shift)), labelX, labelY, mPaint);
            canvas.restore();
        }
        if (mXAxis.isDrawAxisLineEnabled())
            drawLine(canvas, mContent.left, mContent.bottom, mContent.right, mContent.bottom);
    }

    private void setTextPaint(AxisBase axis, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(axis.getTextColor());
        mPaint.setTypeface(axis.getTypeface());
        mPaint.setTextSize(axis.getTextSize() * mDensity);
        mPaint.setTextAlign(align);
    }

    private void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(startX, startY, stopX, stopY, mPaint);
    }

    /**
     * 1, 2 or 5 times a power of ten, at least the given step.
     */
    private static double niceStep(double rough) {
        if (rough <= 0)
            return 1;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double fraction = rough / magnitude;
        return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * magnitude;
    }

    /**
     * A sideways drag moves the visible x range; it keeps the touch from a scrolling parent once
     * the chart is zoomed in and the drag is more sideways than up or down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return false;
        // Only one-finger drags are handled; pinch and double-tap do not zoom here, unlike
        // MPAndroidChart, where both zoom by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null && mScaleX > 1 && Math.abs(event.getX() - mDownX) > Math.abs(event.getY() - mDownY))
                    getParent().requestDisallowInterceptTouchEvent(true);
                // Only the x offset moves, so a zoomed-in y range stays fixed while dragging,
                // where MPAndroidChart pans both axes.
                mOffsetX -= (event.getX() - mLastX) / Math.max(1f, mContent.width()) / mScaleX;
                mLastX = event.getX();
                clampOffsets();
                invalidate();
                return true;
            default:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
    }
}
