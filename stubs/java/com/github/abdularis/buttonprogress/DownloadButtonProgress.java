// Stand-in for DownloadButtonProgress of com.github.abdularis:AndroidButtonProgress, which is served
// only by JitPack (not on Maven Central), so it cannot be a dependency here. Written from the app's
// calls: a round download button with three states (idle, indeterminate, finish); each state draws
// a filled circle in its own colour and its own icon (the indeterminate state: a turning arc and a
// cancel cross of the set size).
package com.github.abdularis.buttonprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class DownloadButtonProgress extends View {

    public static final int STATE_IDLE = 1;
    public static final int STATE_INDETERMINATE = 2;
    /**
     * The real view also has a determinate state with a progress value; this stub has only these
     * three.
     */
    public static final int STATE_FINISHED = 4;

    private int currState = STATE_IDLE;

    private int idleBgColor = Color.parseColor("#1976D2");
    private int finishBgColor = Color.parseColor("#388E3C");
    private int indeterminateBgColor = Color.parseColor("#1976D2");
    private int progressColor = Color.WHITE;

    private Drawable idleIcon;
    private Drawable finishIcon;

    private int cancelIconWidth;
    private int cancelIconHeight;

    private float arcStart = 0f;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DownloadButtonProgress(Context context) {
        this(context, null);
    }

    public DownloadButtonProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs go only to View here, while the real view also reads its own XML attributes
     * (colours, icons, sizes) from them, so layout settings have no effect and these field
     * defaults always apply.
     */
    public DownloadButtonProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bgPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        float density = context.getResources().getDisplayMetrics().density;
        strokePaint.setStrokeWidth(3 * density);
        cancelIconWidth = (int) (24 * density);
        cancelIconHeight = (int) (24 * density);
        setClickable(true);
    }

    public int getCurrState() {
        return currState;
    }

    public void setIdle() {
        currState = STATE_IDLE;
        invalidate();
    }

    public void setIndeterminate() {
        currState = STATE_INDETERMINATE;
        invalidate();
    }

    public void setFinish() {
        currState = STATE_FINISHED;
        invalidate();
    }

    public int getIdleBgColor() {
        return idleBgColor;
    }

    public void setIdleBgColor(int color) {
        idleBgColor = color;
        invalidate();
    }

    public void setFinishBgColor(int color) {
        finishBgColor = color;
        invalidate();
    }

    public void setIndeterminateBgColor(int color) {
        indeterminateBgColor = color;
        invalidate();
    }

    public Drawable getIdleIcon() {
        return idleIcon;
    }

    public void setIdleIcon(Drawable icon) {
        idleIcon = icon;
        invalidate();
    }

    public void setFinishIcon(Drawable icon) {
        finishIcon = icon;
        invalidate();
    }

    public void setCancelIconWidth(int width) {
        cancelIconWidth = width;
        invalidate();
    }

    public void setCancelIconHeight(int height) {
        cancelIconHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (radius <= 0) return;

        int bg = currState == STATE_IDLE ? idleBgColor
                : currState == STATE_FINISHED ? finishBgColor : indeterminateBgColor;
        bgPaint.setColor(bg);
        canvas.drawCircle(cx, cy, radius, bgPaint);

        if (currState == STATE_INDETERMINATE) {
            float inset = strokePaint.getStrokeWidth();
            arcRect.set(cx - radius + inset, cy - radius + inset, cx + radius - inset, cy + radius - inset);
            strokePaint.setColor(progressColor);
            canvas.drawArc(arcRect, arcStart, 90f, false, strokePaint);
            float hw = Math.min(cancelIconWidth, 2 * radius) / 2f;
            float hh = Math.min(cancelIconHeight, 2 * radius) / 2f;
            canvas.drawLine(cx - hw, cy - hh, cx + hw, cy + hh, strokePaint);
            canvas.drawLine(cx - hw, cy + hh, cx + hw, cy - hh, strokePaint);
            arcStart = (arcStart + 6f) % 360f;
            postInvalidateOnAnimation();
        } else {
            Drawable icon = currState == STATE_IDLE ? idleIcon : finishIcon;
            if (icon != null) {
                int w = icon.getIntrinsicWidth() > 0 ? Math.min(icon.getIntrinsicWidth(), getWidth()) : getWidth();
                int h = icon.getIntrinsicHeight() > 0 ? Math.min(icon.getIntrinsicHeight(), getHeight()) : getHeight();
                int left = (int) (cx - w / 2f);
                int top = (int) (cy - h / 2f);
                icon.setBounds(left, top, left + w, top + h);
                icon.draw(canvas);
            }
        }
    }
}
