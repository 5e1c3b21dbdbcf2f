/*
 * Draws one of three states inside a circle whose radius comes from setProgressRadius or the
 * view's smaller half, inset by the 4 dp stroke. The public load methods only switch status and
 * request a redraw; onDraw reads status and, while loading, keeps itself animating by advancing
 * startAngle and scheduling the next frame.
 */
package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalraria.R;
import com.dalraria.enums.ProgressStatus;

/**
 * The connection circle: a turning arc while loading, a green ring with a tick on success and a
 * red ring with a cross on failure.
 */
public class CustomStatusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ProgressStatus status = ProgressStatus.Loading;
    private int progressRadius;
    private float startAngle;

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
    }

    public void setProgressRadius(int radius) {
        progressRadius = radius;
        invalidate();
    }

    public void loadLoading() {
        setStatus(ProgressStatus.Loading);
    }

    public void loadSuccess() {
        setStatus(ProgressStatus.LoadSuccess);
    }

    public void loadFailure() {
        setStatus(ProgressStatus.LoadFailure);
    }

    private void setStatus(ProgressStatus newStatus) {
        status = newStatus;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // With a 200 x 120 view at density 2 and no radius set, r is min(100, 60) - 8 = 52.
        float r = (progressRadius > 0 ? progressRadius : Math.min(cx, cy)) - paint.getStrokeWidth();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (status == ProgressStatus.Loading) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.mainColor));
            canvas.drawArc(oval, startAngle, 270, false, paint);
            // Advancing 12 degrees per 40 ms frame turns the arc once every 30 frames, about 1.2
            // s; the modulo keeps startAngle below 360.
            startAngle = (startAngle + 12) % 360;
            // This redraw loop runs only while status is Loading; once another status is drawn no
            // frame is posted, so the arc stops.
            postInvalidateDelayed(40);
        } else if (status == ProgressStatus.LoadSuccess) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.connectGreen));
            canvas.drawCircle(cx, cy, r, paint);
            // Tick points are fractions of r, so the mark scales with the ring.
            canvas.drawLine(cx - r / 2, cy, cx - r / 8, cy + r / 3, paint);
            canvas.drawLine(cx - r / 8, cy + r / 3, cx + r / 2, cy - r / 3, paint);
        } else {
            paint.setColor(0xFFE53935);
            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawLine(cx - r / 3, cy - r / 3, cx + r / 3, cy + r / 3, paint);
            canvas.drawLine(cx + r / 3, cy - r / 3, cx - r / 3, cy + r / 3, paint);
        }
    }
}
