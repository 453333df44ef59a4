/*
 * Runs each server-facing screen end to end. Tests set up devices by switching the ANDROID_ID and
 * writing a profile and scores into preferences, let other devices report themselves by opening
 * the recent-activity screen, and then open the screen under test and read its text, tables,
 * charts and stored preferences. The server is restarted before every test and stopped after the
 * class, and a stop inside a test lasts until the next restart. Screens queue their server calls
 * on the AsyncTask serial executor, so each open and each refresh is followed by answered(), which
 * waits for that queue and then runs the main looper. Tables are found by their shape, as
 * seven-cell rows under a header, and read as joined cell texts.
 */
package com.game.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.db.chart.model.ChartEntry;
import com.db.chart.view.BarChartView;
import com.game.life.activities.ArenaActivity;
import com.game.life.activities.ChallengesBoardActivity;
import com.game.life.activities.GameScoreActivity;
import com.game.life.activities.LeaderBoardActivity;
import com.game.life.activities.RecentActivity;
import com.game.life.activities.SplashActivity;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.quarks.life.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that talk to the game server, each through the app's own calls against the
 * game-server stand-in. Every test starts on a fresh server, so ranks and lists hold only its own
 * players; other players are other devices that opened a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerScreensTest {

    /**
     * Stopping first clears any server left from an earlier test, so each test begins with no
     * players and no challenges.
     */
    @Before
    public void freshServer() throws Exception {
        Host.stopServer();
        Host.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Host.stopServer();
    }

    @Test
    public void firstLaunchRestoresAKnownDeviceOnly() throws Exception {
        // Opening the recent-activity screen sends this device's profile and scores to the server;
        // clearing both preference files afterwards leaves only the server's copy, as after a
        // reinstall.
        device("known-device", "Aminullah", 300, 120, 9);
        open(RecentActivity.class, new Intent());
        prefs("golAppSettings").edit().clear().commit();
        prefs("gameScores").edit().clear().commit();

        SplashActivity home = open(SplashActivity.class, new Intent());
        assertTrue(Host.screenText(home).contains(key(R.string.olderDataHasBeenRestored)));
        assertEquals("Aminullah FR", prefs("golAppSettings").getString(key(R.string.userName), "") + " " + prefs("golAppSettings").getString(key(R.string.userCountry), ""));
        SharedPreferences scores = prefs("gameScores");
        assertEquals(Arrays.asList(300L, 120L, 9L), Arrays.asList(scores.getLong(key(R.string.bestScore), 0),
                scores.getLong(key(R.string.averageScore), 0), scores.getLong(key(R.string.totalGames), 0)));
        // The snackbar's action is what clears the first-launch flag.
        home.findViewById(R.id.snackbar_action).performClick();
        assertFalse(prefs("golAppSettings").getBoolean(key(R.string.isFirstTime), true));

        prefs("golAppSettings").edit().clear().commit();
        prefs("gameScores").edit().clear().commit();
        // An ANDROID_ID the server has never seen finds nothing, so neither profile nor scores
        // come back.
        Host.prepareDevice("new-device");
        home = open(SplashActivity.class, new Intent());
        assertFalse(Host.screenText(home).contains(key(R.string.olderDataHasBeenRestored)));
        // scores is the same "gameScores" file read above, so it sees the clearing done before
        // this launch.
        assertFalse(prefs("golAppSettings").contains(key(R.string.userName)) || scores.contains(key(R.string.bestScore)));
    }

    @Test
    public void pendingChallengeOnTheHomeScreenStartsChallengeMode() throws Exception {
        device("challenged-device", "Me", 100, 50, 3);
        // The stored player id matches the recipient of the challenge added next, which is how the
        // home screen finds it for this device.
        prefs("golAppSettings").edit().putBoolean(key(R.string.isFirstTime), false)
                .putString(key(R.string.playerIdOneSignal), "os-me").commit();
        String challengeID = addChallenge("os-rival", "Aminullah", "os-me", 150);

        SplashActivity home = open(SplashActivity.class, new Intent());
        String screen = Host.screenText(home);
        // "seconds?" accepts both "1 second" and "N seconds", since the time since the challenge
        // was added varies between runs.
        assertTrue(screen, screen.matches("(?s).*\u2299 Aminullah challenged you \\d+ seconds? ago to beat 150 in your next match!.*"));
        // Accepting stores the challenge's id, target score and challenger name, which the arena
        // then reads.
        home.findViewById(R.id.snackbar_action).performClick();
        SharedPreferences settings = prefs("golAppSettings");
        assertTrue(settings.getBoolean(key(R.string.isChallengeModeEnabled), false));
        assertEquals(challengeID, settings.getString(key(R.string.challengeID), ""));
        assertEquals(150, settings.getLong(key(R.string.challengeModeScore), 0));
        assertEquals("Aminullah", settings.getString(key(R.string.challengerName), ""));

        // The arena is built from the intent the home screen started, so it runs with the
        // challenge settings just stored.
        ArenaActivity arena = Robolectric.buildActivity(ArenaActivity.class, started(home, ArenaActivity.class)).setup().get();
        arena.findViewById(R.id.arenaCover).performClick();
        Host.drawWindow(arena);
        // In challenge mode the score line shows the target 150 beside the player's current 0.
        assertEquals("\u2299 150  \u2665 0", text(arena, R.id.scoreView));
    }

    @Test
    public void leaderBoardRanksAroundThisDeviceAndRefreshes() throws Exception {
        // Best scores sort as 600, 500, 400, 300 (Me), 200, 100, so Me ranks 4th; averages and
        // games played give other orders, checked on pages 2 and 3.
        otherPlayer("Top", 600, 10, 4);
        otherPlayer("Ann", 500, 100, 5);
        otherPlayer("Bob", 400, 250, 1);
        otherPlayer("Dee", 200, 300, 2);
        otherPlayer("Aminullah", 100, 50, 7);
        device("leaderboard-device", "Me", 300, 200, 9);

        LeaderBoardActivity board = open(LeaderBoardActivity.class, new Intent());
        String screen = Host.screenText(board);
        for (int title : new int[]{R.string.globalRanking, R.string.bestScores, R.string.averageScores, R.string.gamesPlayed, R.string.swipeLeftandPullDown}) {
            assertTrue(screen, screen.contains(key(title)));
        }
        ViewPager pager = board.findViewById(R.id.viewpager);
        // The global-ranking tab shows a window around this device, ranks 2 to 6: two rows above
        // Me and two below.
        assertEquals(Arrays.asList("2 Ann", "3 Bob", "4 Me", "5 Dee", "6 Aminullah"), column(rows(page(pager, 0)), 0, 1));
        int highlight = board.getResources().getColor(R.color.overlayColor);
        // Every one of the seven cells of Me's row, and no cell of any other row, has the overlay
        // colour as its background.
        for (View row : rows(page(pager, 0))) {
            for (int cell = 0; cell < 7; cell++) {
                View view = ((ViewGroup) row).getChildAt(cell);
                assertEquals(column(Arrays.asList(row), 1).get(0).equals("Me"),
                        view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == highlight);
            }
        }
        assertEquals(Arrays.asList("1 Top", "2 Ann", "3 Bob", "4 Me", "5 Dee", "6 Aminullah"), column(rows(page(pager, 1)), 0, 1));
        // A ViewPager keeps only the current page and its neighbours by default, so pages 2 and 3
        // exist only after moving to the last tab.
        pager.setCurrentItem(3, false);
        shadowOf(getMainLooper()).idle();
        // Averages sort as 300, 250, 200, 100, 50, 10; games played, on the next line, as 9, 7, 5,
        // 4, 2, 1.
        assertEquals(Arrays.asList("1 Dee", "2 Bob", "3 Me", "4 Ann", "5 Aminullah", "6 Top"), column(rows(page(pager, 2)), 0, 1));
        assertEquals(Arrays.asList("1 Me", "2 Aminullah", "3 Ann", "4 Top", "5 Dee", "6 Bob"), column(rows(page(pager, 3)), 0, 1));

        board.findViewById(R.id.snackbar_action).performClick();
        // otherPlayer leaves the ANDROID_ID on the new player's device, so it is set back before
        // this screen refreshes.
        otherPlayer("Fay", 250, 20, 1);
        Host.prepareDevice("leaderboard-device");
        pullToRefresh(page(pager, 3));
        answered();
        // The new 250 falls between Me's 300 and the 200 below; Me stays 4th, the window still
        // spans ranks 2 to 6, and the old lowest row drops off.
        assertEquals(Arrays.asList("2 Ann", "3 Bob", "4 Me", "5 Fay", "6 Dee"), column(rows(page(pager, 0)), 0, 1));

        // A best of 900 puts this device first, which brings up the "you rock" message.
        device("leaderboard-device", "Me", 900, 200, 9);
        board = open(LeaderBoardActivity.class, new Intent());
        assertTrue(Host.screenText(board).contains(key(R.string.youRock)));
        // The helper stops the server, which stays down for the rest of this test.
        assertFalse(spinsAfterAPullWithTheServerDown(page(board.findViewById(R.id.viewpager), 0)));
    }

    @Test
    public void challengesBoardSortsByMatchesWonAndHidesAnEmptyTab() throws Exception {
        device("challenges-device", "Me", 100, 50, 3);
        prefs("golAppSettings").edit().putString(key(R.string.playerIdOneSignal), "os-me").commit();
        // All three challenges go to "os-me", the id stored above, each with 100 to beat.
        String lost = addChallenge("os-bob", "Bob", "os-me", 100);
        addChallenge("os-dan", "Dan", "os-me", 100);
        String won = addChallenge("os-cat", "Cat", "os-me", 100);
        // 50 is below the 100 to beat and 200 above it, so one challenge ends lost, one won, and
        // the untouched one stays unplayed.
        afterChallengeRound(lost, 50);
        afterChallengeRound(won, 200);

        ChallengesBoardActivity board = open(ChallengesBoardActivity.class, new Intent());
        String screen = Host.screenText(board);
        assertTrue(screen, screen.contains(key(R.string.youChallengedThem)) && screen.contains(key(R.string.theyChallengedYou)));
        ViewPager pager = board.findViewById(R.id.viewpager);
        // This device sent no challenge, so the first tab is hidden as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, page(pager, 0).getVisibility());
        // Sorted by matches won, the single win comes first; 1 won of 1 gives 100%.
        assertEquals(Arrays.asList("1 Cat Me 1 0 0 100%", "2 Bob Me 0 1 0 0%", "3 Dan Me 0 0 1 0%"),
                column(rows(page(pager, 1)), 0, 1, 2, 3, 4, 5, 6));

        assertFalse(spinsAfterAPullWithTheServerDown(page(pager, 1)));
        assertTrue(Host.screenText(board).contains(key(R.string.noConnectionMessage)));
    }

    @Test
    public void recentActivityShowsABarPerRecentGame() throws Exception {
        // Two players report four scores in all; the last one, 90, is sent by the screen built
        // below.
        device("device-Ann", "Ann", 40, 40, 1);
        open(RecentActivity.class, new Intent());
        device("device-Aminullah", "Aminullah", 60, 60, 1);
        open(RecentActivity.class, new Intent());
        device("device-Ann", "Ann", 70, 55, 2);
        open(RecentActivity.class, new Intent());
        device("device-Aminullah", "Aminullah", 90, 75, 2);

        ActivityController<RecentActivity> screen = Robolectric.buildActivity(RecentActivity.class).setup();
        answered();
        screen.pause().stop().restart().start().resume(); // left and opened again: asks again
        answered();
        RecentActivity recent = screen.get();
        // After two answers the chart still holds one data set, so a new answer replaces the bars
        // instead of adding a set.
        assertEquals(1, ((BarChartView) recent.findViewById(R.id.barChart)).getData().size());
        assertEquals(1, ((BarChartView) recent.findViewById(R.id.barChartDummy)).getData().size());
        List<ChartEntry> bars = ((BarChartView) recent.findViewById(R.id.barChart)).getData().get(0).getEntries();
        List<ChartEntry> names = ((BarChartView) recent.findViewById(R.id.barChartDummy)).getData().get(0).getEntries();
        // Four reports from two players leave two bars, each player's latest score: 70 and 90.
        assertEquals(2, bars.size());
        // played today: the label's time is the hour and minute
        assertTrue(bars.get(0).getLabel() + bars.get(1).getLabel(), (bars.get(0).getLabel() + bars.get(1).getLabel())
                .matches("70 \u00b7 \\d{1,2}:\\d\\d[AP]M90 \u00b7 \\d{1,2}:\\d\\d[AP]M"));
        assertEquals(Arrays.asList(70f, 90f), Arrays.asList(bars.get(0).getValue(), bars.get(1).getValue()));
        // The second chart carries the players' names as its labels, in the same order as the
        // bars.
        assertEquals(Arrays.asList("Ann", "Aminullah"), Arrays.asList(names.get(0).getLabel(), names.get(1).getLabel()));
    }

    @Test
    public void scoreScreenShowsTheRankFromTheServer() throws Exception {
        // By best score 500, 300, 100, this device ranks 2nd.
        otherPlayer("Top", 500, 100, 4);
        otherPlayer("Low", 100, 100, 4);
        device("score-device", "Me", 300, 100, 4);
        // The extra makes the score screen ask the server for the rank; without it the rank text
        // stays empty.
        GameScoreActivity score = open(GameScoreActivity.class, new Intent().putExtra("shouldQueryRank", true));
        assertEquals(score.getString(R.string.globalRank, 2), text(score, R.id.gameScoreRank));
    }

    @Test
    public void challengeRoundReportsItsResultAndEndsChallengeMode() throws Exception {
        device("challenge-round-device", "Me", 100, 50, 3);
        String challengeID = addChallenge("os-rival", "Rival", "os-me", 150);
        // Writes the settings that accepting the challenge would leave, without going through the
        // home screen.
        prefs("golAppSettings").edit().putString(key(R.string.playerIdOneSignal), "os-me")
                .putBoolean(key(R.string.isChallengeModeEnabled), true).putString(key(R.string.challengeID), challengeID)
                .putLong(key(R.string.challengeModeScore), 150).putString(key(R.string.challengerName), "Rival").commit();

        ArenaActivity arena = Robolectric.buildActivity(ArenaActivity.class, new Intent()).setup().get();
        arena.findViewById(R.id.arenaCover).performClick();
        // the bar is tilted past the right wall, and the next tilt finds it there: the round ends
        arena.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 100, 0}).build());
        arena.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 0}).build());
        // The score screen gets the intent the arena started, as after a real round.
        GameScoreActivity score = open(GameScoreActivity.class, started(arena, GameScoreActivity.class));

        assertEquals(score.getString(R.string.challengeLost, "Rival", 150), text(score, R.id.gameScoreChallenge));
        assertFalse(prefs("golAppSettings").getBoolean(key(R.string.isChallengeModeEnabled), true));
        // Only the first line of the answer is read; an empty line means no pending challenge is
        // left for "os-me".
        assertEquals("", get("https://game-backend.example/getPendingChallenges?osID=os-me"));
        ChallengesBoardActivity board = open(ChallengesBoardActivity.class, new Intent());
        // The lost round shows as one lost match on the received tab.
        assertEquals(Arrays.asList("1 Rival Me 0 1 0 0%"), column(rows(page(board.findViewById(R.id.viewpager), 1)), 0, 1, 2, 3, 4, 5, 6));
    }

    // --- helpers ---

    private static SharedPreferences prefs(String name) {
        // Robolectric's application, so these are the same preference files the screens read and
        // write.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String key(int id) {
        // Preference keys are string resources, so the tests use the very keys the app uses.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A device (its ANDROID_ID) with its stored profile and scores; its last score is its best. */
    private static void device(String androidId, String name, long best, long average, long games) {
        // Sets the ANDROID_ID the app uses as this device's player id; later server calls go out
        // under it.
        Host.prepareDevice(androidId);
        prefs("golAppSettings").edit().putString(key(R.string.userName), name).putString(key(R.string.userCountry), "FR").commit();
        prefs("gameScores").edit().putLong(key(R.string.bestScore), best).putLong(key(R.string.averageScore), average)
                .putLong(key(R.string.currentScore), best).putLong(key(R.string.totalGames), games).commit();
    }

    /** Another device opens the recent activity, so the server records its player. */
    private static void otherPlayer(String name, long best, long average, long games) throws Exception {
        // The ANDROID_ID stays on this player's device afterwards, so a test that goes back to its
        // own device must set it again.
        device("device-" + name, name, best, average, games);
        open(RecentActivity.class, new Intent());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // setup() takes the screen through create, start and resume, so any call queued in those
        // steps is waited for by answered().
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        answered();
        return activity;
    }

    /** Waits until the server calls the app has queued (one at a time) are answered and handled. */
    static void answered() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks in the order queued, one at a time, so this marker runs
        // only after every earlier call has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        Host.await(done::get);
        // Results of background calls are handed back through the main looper; idling it runs
        // those handlers, so the screen shows the answer when this returns.
        shadowOf(getMainLooper()).idle();
    }

    /** The score screen after a challenge round with the given score, as the arena opens it. */
    private static void afterChallengeRound(String challengeID, long score) throws Exception {
        // Writes what the arena leaves after a challenge round: challenge mode on with this
        // challenge's id, and the round's score as the current score.
        prefs("golAppSettings").edit().putBoolean(key(R.string.isChallengeModeEnabled), true).putString(key(R.string.challengeID), challengeID).commit();
        prefs("gameScores").edit().putLong(key(R.string.currentScore), score).commit();
        // Opening the score screen is what settles the challenge on the server, as the board read
        // later shows.
        open(GameScoreActivity.class, new Intent().putExtra("shouldQueryRank", true));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Each getNextStartedActivity call removes the intent it returns, so intents before the
        // match are consumed and a second lookup of the same screen fails.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    private static String addChallenge(String from, String name, String to, long score) throws Exception {
        // Keeps only the CID value from the one-line answer; if the answer has no CID, replaceAll
        // returns it whole.
        return get("https://game-backend.example/addChallenge?from=" + from + "&name=" + name + "&to=" + to + "&score=" + score)
                .replaceAll(".*\"CID\":\"([^\"]*)\".*", "$1");
    }

    private static String get(String url) throws Exception {
        // Only the first line of the answer is read, and try-with-resources closes the stream.
        try (BufferedReader answer = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
            return answer.readLine();
        }
    }

    private static View page(ViewPager pager, int position) {
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(position).getView();
    }

    /** The data rows of a tab's table (the stand-in's rows below its header row). */
    static List<View> rows(View page) {
        List<View> rows = new ArrayList<>();
        collectRows(page, rows);
        // The first seven-cell row found is the header, so it is dropped; a page with no row at
        // all would make subList(1, 0) throw.
        return rows.subList(1, rows.size());
    }

    private static void collectRows(View view, List<View> rows) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Any group with exactly seven children whose first is a TextView counts as a row, and
            // its children are not searched further.
            if (group.getChildCount() == 7 && group.getChildAt(0) instanceof TextView) {
                rows.add(view);
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                collectRows(group.getChildAt(i), rows);
            }
        }
    }

    /** For each row, the texts of the given cells joined by a space. */
    static List<String> column(List<View> rows, int... cells) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            StringBuilder text = new StringBuilder();
            for (int cell : cells) {
                // Cells are trimmed and joined by single spaces; a cell that is not a TextView
                // throws ClassCastException.
                text.append(text.length() > 0 ? " " : "").append(((TextView) ((ViewGroup) row).getChildAt(cell)).getText().toString().trim());
            }
            texts.add(text.toString());
        }
        return texts;
    }

    /** Whether the tab's spinner still turns once a pull down has found no server. */
    private static boolean spinsAfterAPullWithTheServerDown(View page) throws Exception {
        // The server stays stopped until the next test's restart.
        Host.stopServer();
        pullToRefresh(page);
        answered();
        // Child 1 of the tab's page is its SwipeRefreshLayout.
        return ((SwipeRefreshLayout) ((ViewGroup) page).getChildAt(1)).isRefreshing();
    }

    /**
     * A pull down on the tab's table. Robolectric ends the spinner's animation without drawing the
     * frame that tells the spinner so, which a device's next frame does: that call is made here.
     */
    private static void pullToRefresh(View page) throws Exception {
        ViewGroup refresh = (ViewGroup) ((ViewGroup) page).getChildAt(1);
        long time = SystemClock.uptimeMillis();
        // Eleven events at x 100, all with the same time: DOWN at y 0, MOVE from 100 to 900, UP at
        // 1000.
        for (int y = 0; y <= 1000; y += 100) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, y == 0 ? MotionEvent.ACTION_DOWN : y == 1000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // One second of main-looper time lets the refresh start and its queued work run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Child 1 of the refresh layout is the spinner view that gets the call a device's next
        // frame would make.
        animationEnd.invoke(refresh.getChildAt(1));
    }
}
