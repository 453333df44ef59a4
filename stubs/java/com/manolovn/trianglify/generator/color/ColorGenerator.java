// Stand-in for the trianglify library's colour source: gives the colour of each triangle in turn.
package com.manolovn.trianglify.generator.color;

public interface ColorGenerator {

    /**
     * Returns the colour of the next triangle.
     */
    int nextColor();

    /**
     * Told how many triangles are about to be coloured, before the first nextColor().
     */
    void setCount(int count);
}
