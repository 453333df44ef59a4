// Stand-in for the trianglify library's drawable: fills its bounds with triangles between the
// points of a jittered grid, each triangle in a colour from the ColorGenerator.
package com.manolovn.trianglify;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.manolovn.trianglify.generator.color.ColorGenerator;
import com.manolovn.trianglify.generator.point.RegularPointGenerator;

public class TrianglifyDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;
    private int cellSize = 50;
    private int variance = 50;
    private RegularPointGenerator pointGenerator = new RegularPointGenerator();
    private ColorGenerator colorGenerator;
    /**
     * The triangles and their colours, made on the first draw after a setting or the bounds
     * change, so they stay the same from one draw to the next.
     */
    private Path[] triangles;
    private int[] colors;

    public void setCellSize(int cellSize) {
        this.cellSize = cellSize;
        triangles = null;
    }

    public void setVariance(int variance) {
        this.variance = variance;
        triangles = null;
    }

    public void setPointGenerator(RegularPointGenerator pointGenerator) {
        this.pointGenerator = pointGenerator;
        triangles = null;
    }

    public void setColorGenerator(ColorGenerator colorGenerator) {
        this.colorGenerator = colorGenerator;
        triangles = null;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        triangles = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (triangles == null) {
            triangulate();
        }
        for (int index = 0; index < triangles.length; index++) {
            paint.setColor(colors[index]);
            paint.setAlpha(Color.alpha(colors[index]) * alpha / 255);
            canvas.drawPath(triangles[index], paint);
        }
    }

    /**
     * Splits every cell of the grid into two triangles.
     */
    private void triangulate() {
        Rect bounds = getBounds();
        PointF[][] grid = pointGenerator.generatePoints(bounds.width(), bounds.height(), cellSize, variance);
        int count = 2 * (grid.length - 1) * (grid[0].length - 1);
        triangles = new Path[count];
        colors = new int[count];
        colorGenerator.setCount(count);
        int index = 0;
        for (int row = 0; row + 1 < grid.length; row++) {
            for (int column = 0; column + 1 < grid[row].length; column++) {
                PointF topLeft = grid[row][column];
                PointF topRight = grid[row][column + 1];
                PointF bottomLeft = grid[row + 1][column];
                PointF bottomRight = grid[row + 1][column + 1];
                triangles[index] = triangle(bounds, topLeft, topRight, bottomLeft);
                colors[index++] = colorGenerator.nextColor();
                triangles[index] = triangle(bounds, topRight, bottomRight, bottomLeft);
                colors[index++] = colorGenerator.nextColor();
            }
        }
    }

    private static Path triangle(Rect bounds, PointF first, PointF second, PointF third) {
        Path path = new Path();
        path.moveTo(bounds.left + first.x, bounds.top + first.y);
        path.lineTo(bounds.left + second.x, bounds.top + second.y);
        path.lineTo(bounds.left + third.x, bounds.top + third.y);
        path.close();
        return path;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
