package com.game.life.collisions;

import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;

import com.game.life.views.ChildView;

import java.util.concurrent.Callable;

/**
 * Checks one falling box against the parent bar. A box that touches an edge of the bar is caught:
 * boxes fall their own height a frame, so one may rest on the bar's top edge for its last frame.
 */
public class CollisionDetectionCallable implements Callable<Integer> {

    private ShapeDrawable parentBar;
    private ChildView.ChildBox child;

    public CollisionDetectionCallable(ShapeDrawable parentBar, ChildView.ChildBox child) {
        this.parentBar = parentBar;
        this.child = child;
    }

    /**
     * Returns the box's value weight when it meets the bar, else 0. A caught box is moved just
     * below the bar, so it scores only once and ChildView returns it to its pool on the next frame.
     */
    @Override
    public Integer call() {
        Rect childBounds = child.copyBounds();
        Rect parentBounds = parentBar.copyBounds();
        if (childBounds.left <= parentBounds.right && parentBounds.left <= childBounds.right
                && childBounds.top <= parentBounds.bottom && parentBounds.top <= childBounds.bottom) {
            childBounds.offsetTo(childBounds.left, parentBounds.bottom + 1);
            child.setBounds(childBounds);
            return child.getValueWeight();
        }
        return 0;
    }
}
