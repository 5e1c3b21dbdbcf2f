/*
 * Draws one stroked circle in the main colour, centred in the view, with the radius from
 * setProgressRadius or, while that is zero or negative, half the smaller side.
 */
package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalraria.R;

/**
 * The ring behind the power button.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progressRadius;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        paint.setColor(ContextCompat.getColor(context, R.color.mainColor));
    }

    public void setProgressRadius(int radius) {
        progressRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting the stroke width keeps the centred 3 dp stroke inside the radius: a 100 px
        // radius at density 2 draws at 94 px.
        float radius = progressRadius > 0 ? progressRadius : Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - paint.getStrokeWidth(), paint);
    }
}
