package com.game.life.scores;

import com.game.life.utils.DateUtility;

import java.util.List;

/**
 * The getRecentActivity response, filled by Gson: the latest games, newest first.
 */
public class RecentActivityObject {

    private List<BarDetails> listOfRecentActivityBars;

    public List<BarDetails> getListOfRecentActivityBars() {
        return listOfRecentActivityBars;
    }

    /**
     * Text for when a game was played: the time for today's games, the date for older ones.
     */
    public static String getWhenPlayed(long lastPlayed) {
        return new DateUtility().getDateInString(lastPlayed);
    }

    public static class BarDetails {

        private String name;
        private long currentScore;
        // Epoch milliseconds.
        private long lastPlayed;

        public String getName() {
            return name;
        }

        public long getCurrentScore() {
            return currentScore;
        }

        public long getLastPlayed() {
            return lastPlayed;
        }
    }
}
