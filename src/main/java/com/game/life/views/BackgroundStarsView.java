/*
 * Draws a field of twinkling oval stars scattered at random over the view. The constructor fills a
 * pool of 100 ovals; each run of the Handler-posted Runnable moves a random batch from the
 * inactive pool to the active list with fresh bounds, then invalidates and reposts itself every
 * childUpdateInterval ms. onDraw paints each active oval with a random alpha and returns it to the
 * pool, so a star stays visible only until the next redraw. setViewWidth and setViewHeight must
 * give positive sizes before startDrawingChild, because the random coordinates are bounded by
 * them.
 */
package com.game.life.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.quarks.life.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class BackgroundStarsView extends View {


    private Handler handler;
    private Context context;
    private int viewWidth;
    private int viewHeight;
    private ArrayList<ShapeDrawable> listOfActiveChildren;
    private ArrayList<ShapeDrawable> listOfInActiveChildren;
    /**
     * Delay in milliseconds between batches of stars.
     */
    private int childUpdateInterval = 5000;
    /**
     * Side of each star in pixels; setViewHeight replaces this default.
     */
    private int heightChildBar = 26;
    private Random random = new Random();
    private int ovalAlpha = 55;


    public BackgroundStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handler = new Handler();
        listOfActiveChildren = new ArrayList<>();
        listOfInActiveChildren = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            ShapeDrawable childBar = getNewChildBar();
            listOfInActiveChildren.add(childBar);
        }
        // Software rendering is used so the white shadow layer set on each oval is drawn.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
        // Stars scale to one hundredth of the height, e.g. 1920 gives 19 px; heights below 100
        // give 0 and the stars vanish.
        this.heightChildBar = viewHeight / 100;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;

    }


    @Override
    protected void onDraw(Canvas canvasChild) {
        super.onDraw(canvasChild);

        drawChildren(listOfActiveChildren, canvasChild);


    }

    Runnable childDrawerAutoSys = new Runnable() {

        @Override
        public void run() {
            try {
                Iterator<ShapeDrawable> iterator = listOfInActiveChildren.iterator();

                // Retrieve 30 to 49 items from the inactive Array if it is not empty
                int count = 30 + (random.nextInt(20));
                while (iterator.hasNext() && count-- > 0) {
                    ShapeDrawable childBarElement = iterator.next();
                    childBarElement = getNewPosition(childBarElement);
                    listOfActiveChildren.add(childBarElement);
                    iterator.remove();
                }
            } catch (Exception e) {
                // An Exception, e.g. from a zero view size in getNewPosition, still redraws and
                // keeps the cycle going; the element that failed stays in the inactive pool.
                invalidate();
                handler.postDelayed(childDrawerAutoSys, childUpdateInterval);
                return;
            } catch (Throwable e) {
                // Errors other than Exceptions redraw once but stop the cycle, since nothing is
                // reposted.
                invalidate();
                throw e;
            }
            invalidate();
            handler.postDelayed(childDrawerAutoSys, childUpdateInterval);

        }
    };

    public void startDrawingChild() {
        // The first run happens at once on the calling thread; later runs come from the handler's
        // queue. Calling this twice starts two interleaved chains.
        childDrawerAutoSys.run();
    }

    public void stopDrawingChild() {
        // Removes every pending post of the Runnable, ending all chains.
        handler.removeCallbacks(childDrawerAutoSys);
    }


    /**
     * Method that actually draws all the ShapeDrawables passed and removes them from active Array and puts it into
     * inactive Array
     *
     * @param listOfChildren - list of ShapeDrawables that is to be drawn
     * @param canvasChild    - {@link Canvas} to draw it onto
     */
    private void drawChildren(ArrayList<ShapeDrawable> listOfChildren, Canvas canvasChild) {
        Iterator<ShapeDrawable> iterator = listOfChildren.iterator();
        while (iterator.hasNext()) {
            ShapeDrawable child = iterator.next();
            // Alpha is picked anew on each draw from 200 to 254, which makes the stars flicker.
            child.getPaint().setAlpha(random.nextInt(ovalAlpha) + 200);

            child.draw(canvasChild);
            // Returning the star to the inactive pool right after drawing keeps the pool at 100
            // and lets the next batch reuse it.
            listOfInActiveChildren.add(child);
            iterator.remove();
        }
    }

    /**
     * Method to get a new star object in the star color with a white shadow
     */
    private ShapeDrawable getNewChildBar() {
        ShapeDrawable childBox = new ShapeDrawable(new OvalShape());
        childBox.getPaint().setColor(ContextCompat.getColor(context, R.color.starColor));
        childBox.getPaint().setAntiAlias(true);
        childBox.getPaint().setShadowLayer(10, 1, 1, Color.WHITE);
        return childBox;
    }

    /**
     * Method to update position of the childBox in the form of co-ordinates
     *
     */
    private ShapeDrawable getNewPosition(ShapeDrawable shapeDrawable) {

        // Get random co-ordinates using viewHeight and viewWidth
        int xCoOrd = random.nextInt(viewWidth);
        // Random.nextInt needs a positive bound, so both view sizes must be above zero.
        int yCoOrd = random.nextInt(viewHeight);
        shapeDrawable.setBounds(xCoOrd, yCoOrd, xCoOrd + heightChildBar, yCoOrd + heightChildBar);
        return shapeDrawable;

    }
}
