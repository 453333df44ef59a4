/*
 * Holds one leaderboard reply: the caller's own rank plus four player lists, one per ranking. A
 * Player is read-only apart from its rank, which is assigned after parsing.
 */
package com.game.life.scores;

import java.util.List;

/**
 * The getLeaderBoard response, filled by Gson. Field names match the JSON names.
 */
public class LeaderBoardObject {

    /**
     * This is a primitive, so a reply without a rank leaves it at 0.
     */
    public int rank;
    public List<Player> rankersByBestScore;
    public List<Player> leadersByBestScore;
    public List<Player> leadersByAvgScore;
    public List<Player> leadersByGamesPlayed;

    public static class Player {

        /**
         * Gson matches keys to field names, so PID must keep this exact upper-case spelling.
         */
        private String PID;
        private String name;
        private String country;
        /**
         * These may be null when the reply omits them, and unboxing their getters into a long then
         * throws NullPointerException.
         */
        private Long bestScore;
        private Long averageScore;
        private Long gamesPlayed;
        /**
         * Unlike the scores, this count arrives as text.
         */
        private String challengesWon;
        // Not in the JSON: set from the list position or the server's rank.
        private int rank;

        public String getPID() {
            return PID;
        }

        public String getName() {
            return name;
        }

        public String getCountry() {
            return country;
        }

        public Long getBestScore() {
            return bestScore;
        }

        public Long getAverageScore() {
            return averageScore;
        }

        public Long getGamesPlayed() {
            return gamesPlayed;
        }

        public String getChallengesWon() {
            return challengesWon;
        }

        public int getRank() {
            return rank;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }
    }
}
