package com.game.life.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.game.life.activities.ArenaActivity;
import com.github.paolorotolo.appintro.CustomFontCache;
import com.quarks.life.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ChildView extends View {

    private Handler handler;
    private Context context;
    private ArrayList<ChildBox> listOfActiveChildren;
    private ArrayList<ChildBox> listOfInActiveChildren;

    private ArrayList<ChildBox> listOfInActiveSpecialChildren;
    private Paint colorPaint;



    /**
     * Static, so the speed setting is shared by every ChildView instance.
     */
    private static int childUpdateInterval = 200;

    // Heights of childBox
    private int heightChildBar = 0;

    private int customZoomDivider = 1;

    private int[] colorArray = {R.color.green, R.color.yellow, R.color.red};


    private Random random = new Random();

    private String heartIcon = "\u2665";


    public ChildView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;

        // Zoom and speed default to 101 when unset. Box height is viewHeight / (31 - zoom/15);
        // zoom 101 gives 101/15 = 6, so viewHeight / 25.
        customZoomDivider = ((ArenaActivity)context).getSharedPrefsSettings().getInt(context.getString(R.string.zoomStrength), 101);
        int childSpeedStrength = ((ArenaActivity)context).getSharedPrefsSettings().getInt(context.getString(R.string.childSpeedStrength), 101);
        // The interval shrinks as speed grows. Speed 101 gives 50 ms, and speed 1 gives 50 + 200 =
        // 250 ms.
        ChildView.childUpdateInterval = 50 + ((101 - childSpeedStrength) * 2);



        // Height of a childBox, scaled by the zoom strength
        heightChildBar = ((ArenaActivity)context).getViewHeight() / (31 - customZoomDivider/15);

        handler = new Handler();
        listOfActiveChildren = new ArrayList<>(100);
        listOfInActiveChildren = new ArrayList<>(100);
        // The special pool is capped at 10, so no more than 10 hearts are ever on screen.
        listOfInActiveSpecialChildren = new ArrayList<>(10);

        // Initializing all childBars and adding them to inActive Array
        for (int i = 0; i < 100; i++) {
            ChildBox childBox = getNewChildBox();
            listOfInActiveChildren.add(childBox);
        }

        for (int i = 0; i < 10; i++) {
            ChildBox childBox = getNewChildBox();
            listOfInActiveSpecialChildren.add(childBox);
        }

        colorPaint = new Paint();
        colorPaint.setTextAlign(Paint.Align.CENTER);
        // Text size equals box height, so the heart is about the size of its box.
        colorPaint.setTextSize(heightChildBar);
        colorPaint.setTypeface(CustomFontCache.get(context.getString(R.string.description_font_url), context));
        colorPaint.setColor( ContextCompat.getColor(context, R.color.bgColor));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);



    }

    public void setHeightChildBar(int heightChildBar) {
        this.heightChildBar = heightChildBar;
    }


    /**
     * The runnable reads these fields on every tick, so a replaced list takes effect on the next
     * tick.
     */
    public void setListOfInActiveChildren(ArrayList<ChildBox> listOfInActiveChildren) {
        this.listOfInActiveChildren = listOfInActiveChildren;
    }

    public void setListOfInActiveSpecialChildren(ArrayList<ChildBox> listOfInActiveSpecialChildren) {
        this.listOfInActiveSpecialChildren = listOfInActiveSpecialChildren;
    }

    public void setListOfActiveChildren(ArrayList<ChildBox> listOfActiveChildren) {
        this.listOfActiveChildren = listOfActiveChildren;
    }

    public void setCustomZoomDivider(int customZoomDivider) {
        this.customZoomDivider = customZoomDivider;
    }

    public static void setChildUpdateInterval(int childUpdateInterval) {
        ChildView.childUpdateInterval = childUpdateInterval;
    }

    public ArrayList<ChildBox> getListOfActiveChildren() {
        return listOfActiveChildren;
    }



    @Override
    protected void onDraw(Canvas canvasChild) {
        super.onDraw(canvasChild);


        // Runs after every box has moved for this frame.
        drawChildren(listOfActiveChildren, canvasChild);
        ((ArenaActivity)context).detectCollision();

    }

    Runnable childDrawerAutoSys = new Runnable() {

        @Override
        public void run() {
            try {

                int count;


                // While time is below 10, release up to 4 special childBoxes on odd milliseconds;
                // otherwise release up to 2 whenever time is a multiple of 25
                if (((ArenaActivity)context).getTime() < 10 && System.currentTimeMillis() % 2 != 0) {
                    Iterator<ChildBox> specialChildIterator = listOfInActiveSpecialChildren.iterator();

                    count = 4;
                    // Up to 4 specials per tick, fewer if the pool is nearly empty.
                    while (specialChildIterator.hasNext() && count-- > 0) {
                        ChildBox childBoxElement = specialChildIterator.next();
                        childBoxElement = transformToSpecialChildBox(childBoxElement);
                        listOfActiveChildren.add(childBoxElement);
                        specialChildIterator.remove();
                    }
                } else if (((ArenaActivity)context).getTime() % 25 == 0) {
                    Iterator<ChildBox> specialChildIterator = listOfInActiveSpecialChildren.iterator();
                    count = 2;
                    while (specialChildIterator.hasNext() && count-- > 0) {
                        ChildBox childBoxElement = specialChildIterator.next();
                        childBoxElement = transformToSpecialChildBox(childBoxElement);
                        listOfActiveChildren.add(childBoxElement);
                        specialChildIterator.remove();
                    }
                }

                Iterator<ChildBox> iterator = listOfInActiveChildren.iterator();

                // Retrieve up to 2 items from the inactive Array if it is not empty
                count = 2;
                // Up to 2 regular boxes join per tick.
                while (iterator.hasNext() && count-- > 0) {
                    ChildBox childBoxElement = iterator.next();
                    childBoxElement = updateColorAndPosition(childBoxElement);
                    listOfActiveChildren.add(childBoxElement);
                    iterator.remove();
                }
            } catch (Exception e) {
                // A failed tick skips its spawns but still redraws and reschedules. For example,
                // nextInt(0) throws while the activity reports zero width or height.
                invalidate();
                handler.postDelayed(childDrawerAutoSys, childUpdateInterval);
                return;
            } catch (Throwable e) {
                invalidate();
                throw e;
            }
            invalidate();
            handler.postDelayed(childDrawerAutoSys, childUpdateInterval);

        }
    };


    public void startDrawingChild() {
        childDrawerAutoSys.run();
    }

    public void stopDrawingChild() {
        handler.removeCallbacks(childDrawerAutoSys);
    }


    /**
     * Method that actually draws all the ChildBoxes passed and removes them from active Array and puts it into
     * inactive Array
     *
     * @param listOfChildren - list of ChildBoxes that is to be drawn
     * @param canvasChild    - {@link Canvas} to draw it onto
     */
    private void drawChildren(ArrayList<ChildBox> listOfChildren, Canvas canvasChild) {
        Iterator<ChildBox> iterator = listOfChildren.iterator();
        while (iterator.hasNext()) {
            ChildBox child = iterator.next();

            // Move the currently iterated childBox object down by its height
            Rect temp = child.copyBounds();
            // Each draw moves a box down by its own height, so fall speed depends on both zoom and
            // how often the view redraws.
            temp.offset(0, heightChildBar);

            child.setBounds(temp);

            // If the childBox object has reached the bottom then move it back to its inactive Array
            if (child.getBounds().bottom >= ((ArenaActivity)context).getViewHeight()) {
                // isSpecial decides which pool the box returns to, so specials never mix with
                // regular boxes.
                if (child.isSpecial)
                    listOfInActiveSpecialChildren.add(child);
                else
                    listOfInActiveChildren.add(child);

                // Removal must go through the iterator, because the list is being iterated.
                iterator.remove();
            } else {

                if(child.isSpecial) {
                    Rect bounds = child.getBounds();
                    // The baseline sits on the box bottom, and the text is centered on centerX
                    // because of the CENTER alignment.
                    canvasChild.drawText(heartIcon, bounds.centerX(), bounds.bottom, colorPaint);
                }
                // A special box's paint is transparent, so only the heart shows.
                child.draw(canvasChild);
            }

        }
    }

    /**
     * Method to get a new rectangular childBox object
     */
    private ChildBox getNewChildBox() {
        return new ChildBox(new RectShape());
    }

    /**
     * Method to update color and position of the childBox in the form of co-ordinates
     *
     * @param childBox {@link ChildBox}
     */
    private ChildBox updateColorAndPosition(ChildBox childBox) {

        // Get random co-ordinates using viewHeight and viewWidth
        int xCoOrd = random.nextInt(((ArenaActivity)context).getViewWidth());
        int yCoOrd = random.nextInt(((ArenaActivity)context).getViewHeight());
        childBox.setBounds(xCoOrd, yCoOrd, xCoOrd + heightChildBar, yCoOrd + heightChildBar);

        // Change color using colorArray
        childBox.getPaint().setColor(ContextCompat.getColor(context, colorArray[random.nextInt(colorArray.length)]));

        // Colors are compared after resource lookup. Weights: red -20, yellow 10, green 20. If two
        // resources resolve to the same color, the first matching branch wins.
        if (childBox.getPaint().getColor() == ContextCompat.getColor(context, R.color.red)) {
            childBox.setSpecial(false);
            childBox.setValueWeight(-20);
        } else if (childBox.getPaint().getColor() == ContextCompat.getColor(context, R.color.yellow)) {
            childBox.setSpecial(false);
            childBox.setValueWeight(10);
        } else if (childBox.getPaint().getColor() == ContextCompat.getColor(context, R.color.green)) {
            childBox.setSpecial(false);
            childBox.setValueWeight(20);
        }

        return childBox;
    }

    /**
     * Method to completely transform a passed childBox as special childBox which has more value or weight
     * @param specialChildBox - {@link ChildBox}
     * @return the transformed special childBox
     */
    private ChildBox transformToSpecialChildBox(ChildBox specialChildBox) {

        // Get random co-ordinates using viewHeight and viewWidth
        int xCoOrd = random.nextInt(((ArenaActivity)context).getViewWidth());
        int yCoOrd = random.nextInt(((ArenaActivity)context).getViewHeight());

        // Make the box itself transparent, only the heart icon is visible
        specialChildBox.getPaint().setColor(Color.TRANSPARENT);

        // Update co-ordinates
        specialChildBox.setBounds(xCoOrd, yCoOrd, xCoOrd + heightChildBar, yCoOrd + heightChildBar);

        // This flag routes the box back to the special pool when it leaves the screen.
        specialChildBox.setSpecial(true);
        // Weight is a multiple of 50 from 0 to 950.
        specialChildBox.setValueWeight(random.nextInt(20) * 50);
        return specialChildBox;
    }

    /**
     * Falling box carrying a value weight; special boxes are drawn as a heart icon
     */
    public class ChildBox extends ShapeDrawable {

        int valueWeight;
        boolean isSpecial;

        public int getValueWeight() {
            return valueWeight;
        }

        public void setValueWeight(int valueWeight) {
            this.valueWeight = valueWeight;
        }

        public void setSpecial(boolean special) {
            isSpecial = special;
        }

        public ChildBox(Shape s) {
            super(s);
        }
    }


}
