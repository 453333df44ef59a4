/*
 * Draws the player's outlined bar at the position held by the ArenaActivity and, on every draw,
 * asks that activity to check collisions. The bar's width and height come from the zoomStrength
 * preference once, in the constructor, so the context must be an ArenaActivity. The activity moves
 * the bar by changing its coordinates and invalidating the view.
 */
package com.game.life.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.game.life.activities.ArenaActivity;
import com.quarks.life.R;

public class ParentView extends View {

    private Context context;

    // Dimensions of ParentBar
    private int widthBar = 0;
    private int heightBar = 0;
    private ShapeDrawable parentBar;

    /**
     * The constructor overwrites this with the stored preference; setting it afterwards does not
     * resize the bar.
     */
    private int customZoomDivider = 30;

    public int getWidthBar() {
        return widthBar;
    }

    public void setWidthBar(int widthBar) {
        this.widthBar = widthBar;
    }

    public void setHeightBar(int heightBar) {
        this.heightBar = heightBar;
    }

    public ParentView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        this.context = context;

        customZoomDivider = ((ArenaActivity)context).getSharedPrefsSettings().getInt(context.getString(R.string.zoomStrength), 101);

        // With the default 101, the width is viewWidth / (10 - 5) and the height is viewHeight /
        // (31 - 6), e.g. 1080 by 1920 gives 216 by 76. Zoom values from 200 to 219 make the width
        // divisor zero.
        widthBar = ((ArenaActivity) context).getViewWidth() / (10 - customZoomDivider/20);
        heightBar = ((ArenaActivity) context).getViewHeight() / (31 - customZoomDivider/15);


        parentBar = new ShapeDrawable(new RectShape());
        parentBar.getPaint().setColor(ContextCompat.getColor(context, R.color.bgColor));
        parentBar.getPaint().setStrokeWidth(10);
        parentBar.getPaint().setAntiAlias(true);
        parentBar.getPaint().setStrokeCap(Paint.Cap.ROUND);
        parentBar.getPaint().setStrokeJoin(Paint.Join.ROUND);
        // Only the outline is painted, 10 px wide with rounded corners.
        parentBar.getPaint().setStyle(Paint.Style.STROKE);

    }

    public void setCustomZoomDivider(int customZoomDivider) {
        this.customZoomDivider = customZoomDivider;
    }

    public int getHeightBar() {
        return heightBar;
    }

    public ShapeDrawable getParentBar() {
        return parentBar;
    }



    @Override
    protected void onDraw(Canvas canvasParent)  {
        super.onDraw(canvasParent);

        // Bounds are rebuilt from the activity's current coordinates on each draw, so the bar
        // follows them without its own position state.
        parentBar.setBounds(((ArenaActivity)context).getxCoOrd(), ((ArenaActivity)context).getyCoOrd(), ((ArenaActivity)context).getxCoOrd() + widthBar, ((ArenaActivity)context).getyCoOrd() + heightBar);

        parentBar.draw(canvasParent);

        // Detect collision every time parent bar is drawn
        ((ArenaActivity)context).detectCollision();


    }


}
