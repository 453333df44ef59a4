/*
 * Checks that each finished game's score, fed through ScoreUpdator, lands in the "gameScores"
 * preferences as the current score, the game count, the best, the rounded average and a
 * comma-joined history, and that GameScoreActivity reads those stored values back into its text
 * and its bar chart. The first test drives the updater alone and reads the preferences directly;
 * the second fills the preferences through the updater and then builds the screen on them.
 */
package com.game.life;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.db.chart.model.ChartSet;
import com.db.chart.view.BarChartView;
import com.game.life.activities.GameScoreActivity;
import com.game.life.scores.ScoreUpdator;
import com.quarks.life.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What a finished game stores, and the score screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class GameScoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the five stored values into one space-separated line; a missing number shows as -1 and
     * a missing history as "null", so an absent key fails the comparison visibly instead of
     * passing as zero.
     */
    private String scores() {
        SharedPreferences prefs = app.getSharedPreferences("gameScores", Context.MODE_PRIVATE);
        return prefs.getLong(app.getString(R.string.currentScore), -1) + " " + prefs.getLong(app.getString(R.string.totalGames), -1)
                + " " + prefs.getLong(app.getString(R.string.bestScore), -1) + " " + prefs.getLong(app.getString(R.string.averageScore), -1)
                + " " + prefs.getString(app.getString(R.string.scores), null);
    }

    @Test
    public void scoreUpdatorKeepsCurrentGamesBestAverageAndHistory() {
        ScoreUpdator scoreUpdator = new ScoreUpdator(app);
        scoreUpdator.updateScore(-30);
        // The first score becomes the best even though it is negative, so the best does not start
        // from a floor of zero.
        assertEquals("-30 1 -30 -30 -30", scores());
        scoreUpdator.updateScore(-10);
        assertEquals("-10 2 -10 -20 -30,-10", scores());
        scoreUpdator.updateScore(-40);
        // The sum is -80 over 3 games, or -26.67; the expected -27 means the average is rounded to
        // the nearest whole number, not cut toward zero.
        assertEquals("-40 3 -10 -27 -30,-10,-40", scores());
        scoreUpdator.updateScore(100);
        // The sum -30 - 10 - 40 + 100 = 20 over 4 games gives an average of 5.
        assertEquals("100 4 100 5 -30,-10,-40,100", scores());
    }

    @Test
    public void scoreScreenShowsTheStoredScoresAndTheLastTenInTheChart() {
        ScoreUpdator scoreUpdator = new ScoreUpdator(app);
        List<String> lastTen = new ArrayList<>();
        // Twelve scores from 10 to 120; those above 20, 30 through 120, are the ten newest and the
        // ones the chart should hold.
        for (int score = 10; score <= 120; score += 10) {
            scoreUpdator.updateScore(score);
            if (score > 20) {
                lastTen.add(String.valueOf(score));
            }
        }
        GameScoreActivity screen = Robolectric.buildActivity(GameScoreActivity.class,
                new Intent(app, GameScoreActivity.class)).setup().get();
        String text = Host.screenText(screen);
        assertTrue(text, text.contains(screen.getString(R.string.lastScore, 120L)));
        // Best 120, average 780 / 12 = 65, 12 games played.
        assertTrue(text, text.contains(screen.getString(R.string.scoreStats, 120L, 65L, 12L)));
        assertEquals(View.GONE, screen.findViewById(R.id.gameScoreProgressBar).getVisibility());
        // Opened without the rank extra, the screen leaves the rank text empty.
        assertEquals("", ((android.widget.TextView) screen.findViewById(R.id.gameScoreRank)).getText().toString());
        ChartSet bars = ((BarChartView) screen.findViewById(R.id.scoreGraph)).getData().get(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bars.size(); i++) {
            labels.add(bars.getLabel(i));
            // Each bar's value must equal the number written in its own label.
            assertEquals(Float.parseFloat(bars.getLabel(i)), bars.getValue(i), 0f);
        }
        assertEquals(lastTen, labels);
    }
}
