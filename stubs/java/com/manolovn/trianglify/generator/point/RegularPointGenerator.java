// Stand-in for the trianglify library's point generator: a regular grid of randomly shifted points.
package com.manolovn.trianglify.generator.point;

import android.graphics.PointF;

import java.util.Random;

public class RegularPointGenerator {

    private final Random random = new Random();

    /**
     * Returns the grid as rows of points, one cell apart, reaching past every edge of the area so
     * the triangles cover it. Each point is moved at random by up to variance percent of half a
     * cell on each axis.
     */
    public PointF[][] generatePoints(int width, int height, int cellSize, int variance) {
        int columns = width / cellSize + 4;
        int rows = height / cellSize + 4;
        float jitter = cellSize * variance / 200f;
        PointF[][] grid = new PointF[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                grid[row][column] = new PointF((column - 1) * cellSize + shift(jitter),
                        (row - 1) * cellSize + shift(jitter));
            }
        }
        return grid;
    }

    private float shift(float jitter) {
        return (random.nextFloat() * 2 - 1) * jitter;
    }
}
