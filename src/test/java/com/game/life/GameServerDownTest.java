/*
 * Runs the server-facing screens with the game server stopped for the whole class, and separately
 * checks the numbering, sorting and date rules of their tables by handing the screens JSON answers
 * directly through their setters. The network tests use answered() from GameServerScreensTest to
 * wait for the queued background calls and then the main looper before asserting. The table tests
 * swap a tab's fragment into its screen and read its rows with that class's rows() and column()
 * helpers.
 */
package com.game.life;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.game.life.Fragments.ChallengesBoardFragment;
import com.game.life.Fragments.LeaderBoardFragment;
import com.game.life.activities.ChallengesBoardActivity;
import com.game.life.activities.LeaderBoardActivity;
import com.game.life.activities.RecentActivity;
import com.game.life.scores.RecentActivityObject;
import com.quarks.life.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static com.game.life.GameServerScreensTest.answered;
import static com.game.life.GameServerScreensTest.column;
import static com.game.life.GameServerScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens with the game server down, and the rules their tables and bars rest on, fed with
 * answers of the server's shape.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerDownTest {

    /**
     * Stopped once for the class, so every screen's request in these tests finds no server.
     */
    @BeforeClass
    public static void serverDown() throws Exception {
        Host.stopServer();
    }

    @Before
    public void device() {
        // Each test starts with a known ANDROID_ID; the first test then changes it on each loop
        // pass.
        Host.prepareDevice("this-device");
    }

    @Test
    public void screensSayNoConnectionAndHideTheirLoader() throws Exception {
        // Screens and loaders are paired by index, so both lists must keep the same order.
        List<Class<? extends Activity>> screens = Arrays.asList(LeaderBoardActivity.class, ChallengesBoardActivity.class, RecentActivity.class);
        int[] loaders = {R.id.leaderBoardProgressBar, R.id.challengesBoardProgressBar, R.id.recentActivityProgressBar};
        // a device with no ANDROID_ID fails before it connects
        for (String androidId : new String[]{"this-device", null}) {
            Host.prepareDevice(androidId);
            for (int i = 0; i < loaders.length; i++) {
                Activity activity = Robolectric.buildActivity(screens.get(i)).setup().get();
                answered();
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // the loader's fade-out
                assertTrue(Host.screenText(activity).contains(activity.getString(R.string.noConnectionMessage)));
                assertEquals(View.GONE, activity.findViewById(loaders[i]).getVisibility());
            }
        }
    }

    @Test
    public void leavingABoardBeforeItsFetchFailsCrashesNothing() throws Exception {
        // Crashes on any thread, the background task's included, land in this list instead of
        // ending the run; the previous handler is put back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            for (Class<? extends Activity> screen : Arrays.asList(LeaderBoardActivity.class, ChallengesBoardActivity.class)) {
                CountDownLatch left = new CountDownLatch(1);
                // The serial executor runs one task at a time, so this blocking task holds back
                // any call the screen queues after it until the latch opens.
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    try {
                        left.await(); // the fetch waits for the network until the player has left
                    } catch (InterruptedException ignored) {
                    }
                });
                // The screen is created and fully destroyed while its request is still held, so
                // the request fails only after its screen is gone.
                Robolectric.buildActivity(screen).setup().pause().stop().destroy();
                left.countDown();
                answered();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty Arrays.asList() equals any empty List, so this passes only when no crash was
        // recorded.
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void rankersAreNumberedFromThisDeviceRow() throws Exception {
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class).setup().get();
        // Rows are sorted by best score, 300, 200, 100, and numbered so that this device's row
        // carries the given rank: Me comes first and gets 1.
        assertEquals(Arrays.asList("1 Me", "2 Ann", "3 Bob"),
                rankers(board, 1, player("other-1", "Ann", 200) + "," + player("this-device", "Me", 300) + "," + player("other-2", "Bob", 100)));
        // Sorting 300, 200, 100 puts Me third; its rank is 7, so numbering starts at 7 - 2 = 5.
        assertEquals(Arrays.asList("5 Ann", "6 Bob", "7 Me"),
                rankers(board, 7, player("this-device", "Me", 100) + "," + player("other-1", "Ann", 300) + "," + player("other-2", "Bob", 200)));
    }

    @Test
    public void challengesAreSortedByMatchesWonWithTheirWinPercentage() throws Exception {
        ChallengesBoardActivity board = Robolectric.buildActivity(ChallengesBoardActivity.class).setup().get();
        board.setChallengesBoardJSON("{\"challengesSent\":[],\"challengesReceived\":[" + challenge("Bob", 1, 2, 0) + ","
                + challenge("Dan", 0, 0, 3) + "," + challenge("Cat", 2, 1, 0) + "]}");
        // Cell 2, the receiving player's name, is left out of the cells read.
        List<String> rows = column(rows(tab(board, new ChallengesBoardFragment(), ChallengesBoardFragment.arguments("challengesReceived"),
                R.id.challengesBoardDetails)), 0, 1, 3, 4, 5, 6);
        // Rows sort by matches won (2, 1, 0). Cat's 2 of 3 shows 66%, not 67%, so the percentage
        // is cut, not rounded; Dan, with only unplayed matches, shows 0%.
        assertEquals(Arrays.asList("1 Cat 2 1 0 66%", "2 Bob 1 2 0 33%", "3 Dan 0 0 3 0%"), rows);
    }

    @Test
    public void whenPlayedIsTheTimeTodayAndTheDayBefore() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // One minute after and one minute before local midnight: the first counts as today and
        // shows the time, the second as an earlier day and shows day and month.
        long today = midnight.getTimeInMillis() + 60_000;
        long yesterday = midnight.getTimeInMillis() - 60_000;
        assertEquals(new SimpleDateFormat("h:mma").format(today), RecentActivityObject.getWhenPlayed(today));
        assertEquals(new SimpleDateFormat("d MMM").format(yesterday), RecentActivityObject.getWhenPlayed(yesterday));
    }

    private static List<String> rankers(LeaderBoardActivity board, int rank, String players) {
        // Only the rankers list gets rows; the other three lists are present in the answer but
        // empty.
        board.setLeaderBoardJSON("{\"rank\":" + rank + ",\"rankersByBestScore\":[" + players
                + "],\"leadersByBestScore\":[],\"leadersByAvgScore\":[],\"leadersByGamesPlayed\":[]}");
        return column(rows(tab(board, new LeaderBoardFragment(), LeaderBoardFragment.arguments("rankersByBestScore"), R.id.leaderBoardDetails)), 0, 1);
    }

    /** The tab's fragment in the screen, as its pager shows it, with the screen's current answer. */
    private static View tab(FragmentActivity screen, Fragment tab, Bundle arguments, int container) {
        // The arguments must be set before the fragment is added, and commitNow runs the
        // transaction at once, so the fragment's view exists when this returns.
        tab.setArguments(arguments);
        screen.getSupportFragmentManager().beginTransaction().replace(container, tab).commitNow();
        return tab.getView();
    }

    private static String player(String id, String name, long best) {
        // A minimal player entry in which only PID, name and bestScore vary; the PID equal to the
        // device's ANDROID_ID is what marks its own row.
        return "{\"PID\":\"" + id + "\",\"name\":\"" + name + "\",\"country\":\"FR\",\"bestScore\":" + best
                + ",\"averageScore\":1,\"gamesPlayed\":1,\"challengesWon\":\"0\"}";
    }

    private static String challenge(String challenger, int won, int lost, int unplayed) {
        // A challenge received by "Me"; the three counts are the only inputs to the row's numbers
        // and its percentage.
        return "{\"challengerName\":\"" + challenger + "\",\"playerName\":\"Me\",\"matchesWon\":" + won
                + ",\"matchesLost\":" + lost + ",\"matchesUnplayed\":" + unplayed + "}";
    }
}
