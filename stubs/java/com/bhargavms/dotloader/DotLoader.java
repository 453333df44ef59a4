// Stand-in for the dotloader library's loading indicator: a view that draws a row of dots.
package com.bhargavms.dotloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotLoader extends View {

    private static final int DOT_COUNT = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * Splits the width into equal slots and draws one dot in the middle of each.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slotWidth = (float) getWidth() / DOT_COUNT;
        float radius = Math.min(slotWidth, getHeight()) / 3;
        for (int dot = 0; dot < DOT_COUNT; dot++) {
            canvas.drawCircle(slotWidth * (dot + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
