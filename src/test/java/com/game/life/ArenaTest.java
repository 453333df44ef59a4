/*
 * Drives ArenaActivity under Robolectric as a device would. open stores the customization flag and
 * builds the activity, start also taps the cover, tilt sends accelerometer readings, frame draws
 * one frame, and idle advances the main looper's clock. Boxes are found by paint colour and placed
 * by hand on the bar so catches are deterministic. Each test then checks the score and timer text,
 * toasts, vibration, sound player states and stored preferences. open pauses the previous
 * controller before a new arena replaces it.
 */
package com.game.life;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.game.life.activities.ArenaActivity;
import com.game.life.activities.GameScoreActivity;
import com.game.life.collisions.CollisionDetectionCallable;
import com.game.life.views.ChildView;
import com.game.life.views.ParentView;
import com.quarks.life.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A round in the arena (640 x 360 px): the host's part is the accelerometer, the clock and the
 * frames a device draws. At the default zoom the bar is 128 x 14 px at (256, 346), boxes are 14 px.
 */
@RunWith(RobolectricTestRunner.class)
public class ArenaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds a shadow for each MediaPlayer in creation order; open clears it, so index 1 is the
     * newest arena's red sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private SensorManager sensors;
    private Sensor accelerometer;
    private ActivityController<ArenaActivity> controller;

    @Before
    public void setUp() {
        Host.prepareDevice("arena");
        sensors = app.getSystemService(SensorManager.class);
        // Registering an accelerometer with the shadow sensor manager lets the arena find it and
        // receive tilt events.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The listener is set before any arena is built, so every player gets captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Opens the arena, pausing the last; players then holds its error, red, yellow, green, success, timesup sounds. */
    private ArenaActivity open(boolean customized) {
        // Only the newest controller is kept, so the earlier arena is paused before another one is
        // built.
        if (controller != null) {
            controller.pause();
        }
        // commit writes synchronously, so the arena built next already sees the flag.
        prefs("golAppSettings").edit().putBoolean(app.getString(R.string.isCustomizationDone), customized).commit();
        players.clear();
        controller = Robolectric.buildActivity(ArenaActivity.class).setup();
        // Runs the work posted to the main looper during setup.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private ArenaActivity start(boolean customized) {
        ArenaActivity arena = open(customized);
        arena.findViewById(R.id.arenaCover).performClick();
        return arena;
    }

    private void tilt(float y) {
        // z stays at gravity (9.8) and only y changes; each event is stamped with the current
        // elapsed time.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, y, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * Draws a frame as the device does once the boxes' view is invalidated (boxes fall, collisions
     * are checked); gives the bar's bounds.
     */
    private Rect frame(ArenaActivity arena) {
        arena.findViewById(R.id.childLayout).invalidate();
        Host.drawWindow(arena);
        // The bounds are copied after the draw, so they include any tilt sent since the last
        // frame.
        return ((ParentView) arena.findViewById(R.id.parentLayout)).getParentBar().copyBounds();
    }

    private List<ChildView.ChildBox> boxes(ArenaActivity arena) {
        return ((ChildView) arena.findViewById(R.id.childLayout)).getListOfActiveChildren();
    }

    /** Moves every box to the top, away from the bar, and draws a frame: nothing is caught by chance. */
    private Rect clearedFrame(ArenaActivity arena) {
        for (ChildView.ChildBox box : boxes(arena)) {
            // (0, 0, 14, 14) sits far above a bar at y 346, so the following frame catches
            // nothing.
            box.setBounds(0, 0, 14, 14);
        }
        return frame(arena);
    }

    private ChildView.ChildBox box(ArenaActivity arena, int color) {
        for (ChildView.ChildBox box : boxes(arena)) {
            // Colour tells the kinds apart (green, yellow, red, and transparent for hearts), and
            // the first match is returned.
            if (box.getPaint().getColor() == color) {
                return box;
            }
        }
        throw new AssertionError("no box of colour " + Integer.toHexString(color));
    }

    private String caught(ArenaActivity arena, ChildView.ChildBox box, Rect bar) {
        // Centres the box on the bar's top edge; for the default bar that is x 313..327 and y
        // 339..353, overlapping it without a fall.
        box.setBounds(bar.centerX() - 7, bar.top - 7, bar.centerX() + 7, bar.top + 7);
        // Calling detectCollision directly, instead of drawing a frame, keeps the box from being
        // moved by a fall first.
        arena.detectCollision();
        return text(arena, R.id.scoreView);
    }

    private String text(ArenaActivity arena, int id) {
        return ((TextView) arena.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    /** Boxes join two by two once every interval. */
    private void assertSpawnInterval(ArenaActivity arena, int interval) {
        int boxes = boxes(arena).size();
        // For example, at a 250 ms interval the count is unchanged after 249 ms and two higher
        // after 250 ms.
        idle(interval - 1);
        assertEquals(boxes, boxes(arena).size());
        idle(1);
        assertEquals(boxes + 2, boxes(arena).size());
    }

    private long vibrated(ArenaActivity arena) {
        // The shadow reports the length of the last vibrate call, or 0 if there was none.
        return shadowOf(arena.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void beforeTheRoundCalibrationThenTheTapStartsIt() {
        // Without customization, the cover and the customization hint show, and there is no timer
        // text and no box until the round starts.
        ArenaActivity arena = open(false);
        View cover = arena.findViewById(R.id.arenaCover);
        assertTrue(cover.isShown());
        assertTrue(Host.screenText(arena).contains(arena.getString(R.string.youCanCustomize)));
        assertEquals("", text(arena, R.id.timeView));
        assertTrue(boxes(arena).isEmpty());

        // A tilt of 0.5 moves the bar 0.5 x 101 (smoothness) x 2 px; before the round the wall ends nothing.
        assertEquals(256, frame(arena).left);
        for (float y : new float[]{0.5f, 1f, 1.5f, 2f}) {
            tilt(y);
        }
        // The bar follows the latest reading, not their sum: 256 + 2 × 101 × 2 = 660, past the 640
        // px edge.
        assertEquals(660, frame(arena).left);
        assertNull(ShadowToast.getTextOfLatestToast());

        // The snack's action opens calibration, and confirming it opens the three setting dialogs
        // one after another.
        arena.findViewById(R.id.snackbar_action).performClick();
        MaterialDialog calibration = (MaterialDialog) ShadowDialog.getLatestDialog();
        calibration.getActionButton(DialogAction.POSITIVE).performClick();
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(((MaterialDialog) dialog).getTitleView().getText().toString());
        }
        assertEquals(List.of(arena.getString(R.string.letsCalibrate), arena.getString(R.string.smoothStrength),
                arena.getString(R.string.zoomStrength), arena.getString(R.string.childSpeedStrength)), titles);
        tilt(2.5f);
        // A tilt of 2.5 completes calibration with the done toast; afterwards the bar still
        // follows tilt, so 256 + 0.5 × 202 = 357.
        assertEquals(arena.getString(R.string.perfectYouAreDone), ShadowToast.getTextOfLatestToast());
        tilt(1.5f);
        tilt(0.5f);
        assertEquals(357, frame(arena).left);
        // Calibration neither finishes the arena nor starts another screen.
        assertFalse(arena.isFinishing());
        assertNull(shadowOf(arena).getNextStartedActivity());

        // The tap stores the flag, removes the cover from the hierarchy, shows 60 s and drops the
        // first two boxes.
        cover.performClick();
        assertTrue(prefs("golAppSettings").getBoolean(arena.getString(R.string.isCustomizationDone), false));
        assertNull(cover.getParent());
        assertEquals("\u23f0 60", text(arena, R.id.timeView));
        assertEquals(2, boxes(arena).size());
    }

    @Test
    public void theRoundCountsDownDropsBoxesAndHeartsAndFollowsTheTilt() {
        ArenaActivity arena = start(true);
        assertFalse(Host.screenText(arena).contains(arena.getString(R.string.youCanCustomize)));
        assertEquals("\u2665 0", text(arena, R.id.scoreView));
        assertEquals("\u23f0 60", text(arena, R.id.timeView));
        // The clock ticks on whole seconds: it reads 60 after 999 ms and 59 after 1000 ms.
        idle(999);
        assertEquals("\u23f0 60", text(arena, R.id.timeView));
        idle(1);
        assertEquals("\u23f0 59", text(arena, R.id.timeView));

        Set<Integer> colors = new HashSet<>();
        for (ChildView.ChildBox box : boxes(arena)) {
            colors.add(box.getPaint().getColor());
        }
        // The first boxes show all three colours and no heart.
        assertEquals(Set.of(color(R.color.green), color(R.color.yellow), color(R.color.red)), colors);
        ChildView.ChildBox falling = boxes(arena).get(0);
        falling.setBounds(100, 100, 114, 114);
        frame(arena);
        // One frame moves the 14 px box down by its own height, from top 100 to top 114.
        assertEquals(new Rect(100, 114, 114, 128), falling.getBounds());

        tilt(0.008f);
        // Tiny tilts: 0.008 leaves the bar at 256, while 0.018 moves it 2 px.
        assertEquals(256, frame(arena).left);
        tilt(0.018f);
        assertEquals(258, frame(arena).left);

        idle(7000);
        // No heart has joined by 7 s, and exactly ten are present by 10 s.
        assertEquals(0, hearts(arena));
        idle(3000);
        assertEquals(10, hearts(arena));
    }

    private int hearts(ArenaActivity arena) {
        int hearts = 0;
        for (ChildView.ChildBox box : boxes(arena)) {
            if (box.getPaint().getColor() == Color.TRANSPARENT) {
                // Each heart's weight must be a multiple of 50 below 1000, such as 50 or 950.
                assertTrue(box.getValueWeight() % 50 == 0 && box.getValueWeight() < 1000);
                hearts++;
            }
        }
        return hearts;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void caughtBoxesScoreOnceByColourAndHeartsByWeight() {
        ArenaActivity arena = start(true);
        // By 10.5 s hearts have joined, so a transparent box exists for the last catch.
        idle(10_500);
        Rect bar = clearedFrame(arena);
        // At default zoom the bar is 128 × 14, centred as (640 − 128) / 2 = 256 on the bottom
        // edge.
        assertEquals(new Rect(256, 346, 384, 360), bar);
        assertEquals("\u2665 0", text(arena, R.id.scoreView));
        // A box falls its own height a frame: this one lands right on the bar, then would leave.
        box(arena, color(R.color.green)).setBounds(300, bar.top - 28, 314, bar.top - 14);
        frame(arena);
        // Green is worth 20.
        assertEquals("\u2665 20", text(arena, R.id.scoreView));
        // Checking again and drawing another frame adds nothing, because the caught box was moved
        // below the bar.
        arena.detectCollision();
        frame(arena);
        assertEquals("\u2665 20", text(arena, R.id.scoreView));
        // Yellow adds 10 (20 → 30), and red takes away 20 (30 → 10).
        assertEquals("\u2665 30", caught(arena, box(arena, color(R.color.yellow)), bar));
        assertEquals("\u2665 10", caught(arena, box(arena, color(R.color.red)), bar));
        ChildView.ChildBox heart = box(arena, Color.TRANSPARENT);
        assertEquals("\u2665 " + (10 + heart.getValueWeight()), caught(arena, heart, bar));

        // In challenge mode the target score, here 1250, is shown before the hearts.
        prefs("golAppSettings").edit().putBoolean(app.getString(R.string.isChallengeModeEnabled), true)
                .putLong(app.getString(R.string.challengeModeScore), 1250).commit();
        arena = start(true);
        idle(2500);
        bar = clearedFrame(arena);
        assertEquals("\u2299 1250  \u2665 20", caught(arena, box(arena, color(R.color.green)), bar));
        // With four-digit scores the readouts lie clear of every view of the settings row.
        ((TextView) arena.findViewById(R.id.scoreView)).setText("\u2299 1250  \u2665 1470");
        shadowOf(getMainLooper()).idle();
        // The row of settings buttons is taken as the zoom button's parent.
        ViewGroup row = (ViewGroup) arena.findViewById(R.id.zoomBtn).getParent();
        for (int readout : new int[]{R.id.scoreView, R.id.timeView}) {
            for (int i = 0; i < row.getChildCount(); i++) {
                assertFalse(Rect.intersects(onScreen(arena.findViewById(readout)), onScreen(row.getChildAt(i))));
            }
        }
    }

    /**
     * Using screen coordinates lets views with different parents be compared.
     */
    private Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void sideWallOrTimeEndsTheRoundStoresTheScoreAndOpensTheScoreScreen() {
        ArenaActivity arena = start(true);
        idle(2500);
        // One green catch makes the score 20.
        caught(arena, box(arena, color(R.color.green)), clearedFrame(arena));
        for (float y : new float[]{0.5f, 1f, 1.5f}) {
            tilt(y);
        }
        assertFalse(arena.isFinishing());
        // A tilt of 2 puts the bar 404 px right, at the side wall: a toast appears, the phone
        // vibrates for 200 ms, and 20 is stored as game 1.
        tilt(2f);
        assertEquals(arena.getString(R.string.sideWallsWarning), ShadowToast.getTextOfLatestToast());
        assertEquals(200, vibrated(arena));
        assertGameOver(arena, 20, 1);

        arena = start(true);
        // At 59 s the round is still running; by 61 s the clock reads 0, the time-up toast shows,
        // and 0 is stored as game 2.
        idle(59_000);
        assertFalse(arena.isFinishing());
        idle(2_000);
        assertEquals("\u23f0 0", text(arena, R.id.timeView));
        assertEquals(arena.getString(R.string.timesUpWarning), ShadowToast.getTextOfLatestToast());
        assertGameOver(arena, 0, 2);

        // left with back before the round ends: no gameOver, yet its sounds and checks are released
        arena = start(true);
        arena.onBackPressed();
        controller.pause().stop().destroy();
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        // The arena's executor is read by reflection to check that it was shut down.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(arena, "executor")).isShutdown());
    }

    private void assertGameOver(ArenaActivity arena, long score, long games) {
        SharedPreferences scores = prefs("gameScores");
        // A default of -1 makes a missing key fail the check.
        assertEquals(score, scores.getLong(app.getString(R.string.currentScore), -1));
        assertEquals(games, scores.getLong(app.getString(R.string.totalGames), -1));
        Intent next = shadowOf(arena).getNextStartedActivity();
        assertEquals(GameScoreActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("shouldQueryRank", false));
        assertTrue(arena.isFinishing());
    }

    private void set(ArenaActivity arena, int button, int progress) {
        arena.findViewById(button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.getCustomView()).setProgress(progress);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void settingsAreStoredAndAppliedAtOnceAndInTheNextRound() {
        ArenaActivity arena = open(true);
        set(arena, R.id.zoomBtn, 0);
        set(arena, R.id.smoothBtn, 98);
        set(arena, R.id.childSpeedBtn, 0);
        // Both toggles start on, so these clicks turn sound and vibration off.
        arena.findViewById(R.id.soundToggleBtn).performClick();
        arena.findViewById(R.id.vibrateToggleBtn).performClick();
        SharedPreferences settings = prefs("golAppSettings");
        assertEquals(1, settings.getInt(app.getString(R.string.zoomStrength), 0));
        assertEquals(99, settings.getInt(app.getString(R.string.smoothStrength), 0));
        assertEquals(1, settings.getInt(app.getString(R.string.childSpeedStrength), 0));
        assertFalse(settings.getBoolean(app.getString(R.string.isSoundEnabled), true));
        assertFalse(settings.getBoolean(app.getString(R.string.isVibrationEnabled), true));

        for (int round = 0; round < 2; round++) {
            // Zoom 1: bar 640 / 10 x 360 / 31 (the zoom keeps the bar's left edge, a new round centres
            // it), boxes 11 px; smoothness 99: a tilt of 1.6 px moves the bar (not at 101); speed 1:
            // boxes join every 250 ms.
            int left = round == 0 ? 256 : 288;
            // Zoom 1 gives 640 / 10 = 64 by 360 / 31 = 11 px, so top 349; the new round centres
            // the bar at (640 − 64) / 2 = 288.
            assertEquals(new Rect(left, 349, left + 64, 360), frame(arena));
            tilt(0.008f);
            assertEquals(left + 1, frame(arena).left);
            arena.findViewById(R.id.arenaCover).performClick();
            assertSpawnInterval(arena, 250);
            assertEquals(11, boxes(arena).get(0).getBounds().height());
            // Round 2 shows both toggles still off from storage, then turns them back on before
            // the catch.
            if (round == 1) {
                assertFalse(((ToggleButton) arena.findViewById(R.id.soundToggleBtn)).isChecked());
                assertFalse(((ToggleButton) arena.findViewById(R.id.vibrateToggleBtn)).isChecked());
                arena.findViewById(R.id.soundToggleBtn).performClick();
                arena.findViewById(R.id.vibrateToggleBtn).performClick();
            }
            idle(5000);
            caught(arena, box(arena, color(R.color.red)), clearedFrame(arena));
            // The red sound (player 1) starts only when sound is on; otherwise it stays prepared.
            assertEquals(round == 1 ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.PREPARED,
                    players.get(1).getState());
            // A red catch vibrates for 50 ms only when vibration is on.
            assertEquals(round == 1 ? 50 : 0, vibrated(arena));
            if (round == 0) {
                // A new arena reads the stored settings for round 2.
                arena = open(true);
            }
        }
        assertTrue(settings.getBoolean(app.getString(R.string.isSoundEnabled), false));
        assertTrue(settings.getBoolean(app.getString(R.string.isVibrationEnabled), false));
    }

    @Test
    public void collisionCatchesABoxThatMeetsTheBarOnce() {
        ChildView childView = (ChildView) open(true).findViewById(R.id.childLayout);
        ShapeDrawable bar = new ShapeDrawable();
        bar.setBounds(100, 300, 200, 314);
        ChildView.ChildBox box = childView.new ChildBox(new RectShape());
        // A weight of -20 makes a catch distinguishable from the 0 that a miss returns.
        box.setValueWeight(-20);
        // Each box is 1 px clear of one edge (left, right, above, below), so the inclusive
        // comparisons report no hit and the bounds stay unchanged.
        Rect[] apart = {new Rect(85, 300, 99, 314), new Rect(201, 300, 215, 314), new Rect(150, 285, 164, 299),
                new Rect(150, 315, 164, 329)};
        for (Rect bounds : apart) {
            box.setBounds(bounds);
            assertEquals(0, (int) new CollisionDetectionCallable(bar, box).call());
            assertEquals(bounds, box.getBounds());
        }
        // Overlapping, or touching the top, left or right edge: caught and moved just below the bar.
        Rect[] meeting = {new Rect(99, 290, 113, 304), new Rect(150, 286, 164, 300), new Rect(86, 300, 100, 314),
                new Rect(200, 300, 214, 314)};
        for (Rect bounds : meeting) {
            box.setBounds(bounds);
            assertEquals(-20, (int) new CollisionDetectionCallable(bar, box).call());
            // The top is moved to 315, one below the bar's bottom of 314, so a second check
            // returns 0.
            assertEquals(new Rect(bounds.left, 315, bounds.right, 329), box.getBounds());
            assertEquals(0, (int) new CollisionDetectionCallable(bar, box).call());
        }
    }

    @Test
    public void barAndBoxSizesFollowZoomAndTheSpawnIntervalFollowsSpeed() {
        // Zoom 60 and speed 51 give a 91 × 13 bar and 150 ms spawns; 101 and 101 give 128 × 14 and
        // 50 ms.
        int[][] zoomSpeedWidthHeightInterval = {{60, 51, 91, 13, 150}, {101, 101, 128, 14, 50}};
        for (int[] c : zoomSpeedWidthHeightInterval) {
            prefs("golAppSettings").edit().putInt(app.getString(R.string.zoomStrength), c[0])
                    .putInt(app.getString(R.string.childSpeedStrength), c[1]).commit();
            ArenaActivity arena = open(true);
            Rect bar = frame(arena);
            // The bar is centred with integer division, so (640 − 91) / 2 puts it at 274.
            assertEquals(new Rect((640 - c[2]) / 2, 360 - c[3], (640 - c[2]) / 2 + c[2], 360), bar);
            idle(1000);
            ((ChildView) arena.findViewById(R.id.childLayout)).startDrawingChild();
            assertSpawnInterval(arena, c[4]);
            // Boxes share the bar's height at each zoom.
            assertEquals(c[3], boxes(arena).get(0).getBounds().height());
        }
    }
}
