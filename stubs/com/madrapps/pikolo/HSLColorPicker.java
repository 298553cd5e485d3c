// Replacement for Pikolo (com.madrapps.pikolo): a hue/saturation disc at the colour's lightness; a touch picks hue by angle and saturation by distance.
package com.madrapps.pikolo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.madrapps.pikolo.listeners.SimpleColorSelectionListener;

public class HSLColorPicker extends View {

    private final float[] mHsl = {0f, 1f, 0.5f};
    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mCenterX, mCenterY, mRadius;
    private SimpleColorSelectionListener mListener;

    public HSLColorPicker(Context context) {
        this(context, null);
    }

    public HSLColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HSLColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        mMarkerRingPaint.setStyle(Paint.Style.STROKE);
        mMarkerRingPaint.setStrokeWidth(3 * mDensity);
    }

    /**
     * Shows the colour; its lightness is kept for the colours picked, within 0.2-0.8 so that
     * hue and saturation stay readable from them.
     */
    public void setColor(int color) {
        ColorUtils.colorToHSL(color, mHsl);
        mHsl[2] = Math.max(0.2f, Math.min(0.8f, mHsl[2]));
        updateShaders();
        invalidate();
    }

    public void setColorSelectionListener(SimpleColorSelectionListener listener) {
        mListener = listener;
    }

    private int getColor() {
        return ColorUtils.HSLToColor(mHsl);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (280 * mDensity);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        mRadius = Math.max(1f, Math.min(w, h) / 2f - 12 * mDensity);
        updateShaders();
    }

    /**
     * Hues run round the disc (0 degrees at the right, clockwise); the centre fades to grey.
     */
    private void updateShaders() {
        if (mRadius <= 0)
            return;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = ColorUtils.HSLToColor(new float[]{i * 60f % 360f, 1f, mHsl[2]});
        mHuePaint.setShader(new SweepGradient(mCenterX, mCenterY, hues, null));
        int grey = ColorUtils.HSLToColor(new float[]{0f, 0f, mHsl[2]});
        mShadePaint.setShader(new RadialGradient(mCenterX, mCenterY, mRadius, grey,
                grey & 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mHuePaint);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mShadePaint);
        double angle = Math.toRadians(mHsl[0]);
        float x = mCenterX + (float) (Math.cos(angle) * mHsl[1] * mRadius);
        float y = mCenterY + (float) (Math.sin(angle) * mHsl[1] * mRadius);
        mMarkerPaint.setColor(getColor());
        mMarkerRingPaint.setColor(mHsl[2] < 0.5f ? Color.WHITE : Color.DKGRAY);
        canvas.drawCircle(x, y, 10 * mDensity, mMarkerPaint);
        canvas.drawCircle(x, y, 10 * mDensity, mMarkerRingPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
            float dx = event.getX() - mCenterX;
            float dy = event.getY() - mCenterY;
            // Touch sets only hue and saturation here; lightness stays where setColor put it,
            // unlike Pikolo's picker, which lets the user drag lightness as well.
            mHsl[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            mHsl[1] = Math.min(1f, (float) Math.hypot(dx, dy) / mRadius);
            invalidate();
        }
        // Only the end of a touch reaches the listener in this stub; Pikolo also reports the
        // colour while the finger moves.
        if (action == MotionEvent.ACTION_UP && mListener != null)
            mListener.onColorSelectionEnd(getColor());
        return true;
    }
}
