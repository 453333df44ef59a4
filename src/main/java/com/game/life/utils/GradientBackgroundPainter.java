/*
 * Each tick of painterRunnable builds a two-layer TransitionDrawable from the current and the next
 * drawable, sets it as the background, fades over 3 s and posts itself again 5 s later. After a
 * fade ends, the new image holds for 2 s before the next one begins.
 */
package com.game.life.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Cross-fades the background of a view from one drawable to the next, looping through the given
 * ids. Every call to start must be paired with a call to stop.
 */
public class GradientBackgroundPainter {

    private static final int TRANSITION_DURATION = 3000;
    private static final int UPDATE_INTERVAL = 5000;

    private View target;
    private int[] drawableIds;
    private int currentIndex = 0;
    private Handler handler;

    public GradientBackgroundPainter(View target, int[] drawableIds) {
        this.target = target;
        this.drawableIds = drawableIds;
        // new Handler() binds to the Looper of the constructing thread, so the painter must be
        // created on a thread that has one, such as the main thread.
        handler = new Handler();
    }

    Runnable painterRunnable = new Runnable() {
        @Override
        public void run() {
            // The index wraps around: with three ids the fades go 0→1, 1→2, then 2→0.
            int nextIndex = (currentIndex + 1) % drawableIds.length;
            Drawable[] layers = {ContextCompat.getDrawable(target.getContext(), drawableIds[currentIndex]),
                    ContextCompat.getDrawable(target.getContext(), drawableIds[nextIndex])};
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            target.setBackground(transitionDrawable);
            transitionDrawable.startTransition(TRANSITION_DURATION);
            // Advancing after the layers are built makes the next tick start from the drawable
            // that has just faded in.
            currentIndex = nextIndex;
            handler.postDelayed(painterRunnable, UPDATE_INTERVAL);
        }
    };

    public void start() {
        painterRunnable.run();
    }

    public void stop() {
        // This cancels only the pending tick; a fade already in progress runs to its end.
        handler.removeCallbacks(painterRunnable);
    }
}
