package com.game.life.scores;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarks.life.R;

/**
 * Records a finished game in the "gameScores" preferences. All numbers are stored as longs, and
 * every game's score is appended to the comma-separated scores history.
 */
public class ScoreUpdator {

    private Context context;
    private SharedPreferences sharedPrefsGame;

    public ScoreUpdator(Context context) {
        this.context = context;
        sharedPrefsGame = context.getSharedPreferences("gameScores", Context.MODE_PRIVATE);
    }

    /**
     * Writes synchronously with commit, because the score screen reads the values right after.
     */
    public void updateScore(int score) {
        long totalGames = sharedPrefsGame.getLong(context.getString(R.string.totalGames), 0) + 1;
        long bestScore = sharedPrefsGame.getLong(context.getString(R.string.bestScore), 0);
        long averageScore = sharedPrefsGame.getLong(context.getString(R.string.averageScore), 0);
        String scores = sharedPrefsGame.getString(context.getString(R.string.scores), "");

        // The first game sets the best score, so a history of negative scores keeps the highest one.
        if (totalGames == 1 || score > bestScore) {
            bestScore = score;
        }
        // Running average over all games, rounded to the nearest whole score.
        averageScore = Math.round((averageScore * (totalGames - 1) + score) / (double) totalGames);
        scores = scores.trim().isEmpty() ? String.valueOf(score) : scores + "," + score;

        SharedPreferences.Editor scoresEditor = sharedPrefsGame.edit();
        scoresEditor.putLong(context.getString(R.string.currentScore), score);
        scoresEditor.putLong(context.getString(R.string.totalGames), totalGames);
        scoresEditor.putLong(context.getString(R.string.bestScore), bestScore);
        scoresEditor.putLong(context.getString(R.string.averageScore), averageScore);
        scoresEditor.putString(context.getString(R.string.scores), scores);
        scoresEditor.commit();
    }
}
