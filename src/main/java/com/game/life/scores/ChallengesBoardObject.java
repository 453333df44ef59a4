/*
 * Holds the two challenge lists of one server reply; each Challenge carries both names and its
 * match tallies. The win percentage and serial are set after parsing, and the Str getters turn the
 * numbers into display text.
 */
package com.game.life.scores;

import java.util.List;

/**
 * The getChallengesActivity response, filled by Gson. Field names match the JSON names.
 */
public class ChallengesBoardObject {

    public List<Challenge> challengesSent;
    public List<Challenge> challengesReceived;

    public static class Challenge {

        /**
         * Gson fills private fields by reflection, so these names need no setters.
         */
        private String challengerName;
        private String playerName;
        /**
         * These are boxed, so a count missing from the reply stays null, and its Str getter then
         * gives "null".
         */
        public Integer matchesWon;
        public Integer matchesLost;
        public Integer matchesUnplayed;
        // Not in the JSON: set by ChallengesBoardFragment.
        private Integer winPercentage;
        private int serial;

        public String getChallengerName() {
            return challengerName;
        }

        public String getPlayerName() {
            return playerName;
        }

        public Integer getMatchesWon() {
            return matchesWon;
        }

        public String getMatchesWonStr() {
            return String.valueOf(matchesWon);
        }

        public String getMatchesLostStr() {
            return String.valueOf(matchesLost);
        }

        public String getMatchesUnplayedStr() {
            return String.valueOf(matchesUnplayed);
        }

        /**
         * Until setWinPercentage is called this gives "null%".
         */
        public String getWinPercentageStr() {
            return winPercentage + "%";
        }

        public void setWinPercentage(Integer winPercentage) {
            this.winPercentage = winPercentage;
        }

        /**
         * serial is a primitive, so it reads "0" until setSerial is called.
         */
        public String getSerial() {
            return String.valueOf(serial);
        }

        public void setSerial(int serial) {
            this.serial = serial;
        }
    }
}
