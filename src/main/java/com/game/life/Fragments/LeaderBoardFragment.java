/*
 * Shows one tab of a leaderboard as a sortable table of players. onCreateView stores the host
 * activity, this device's player ID and the leaderboard JSON in fields, and the static ones are
 * shared by every page. onViewCreated then parses that JSON, sorts and ranks the player lists, and
 * binds the list named by the tab argument to the table. The two adapters build each header and
 * cell from the render methods, column by column. onCreateView must run before the other
 * callbacks, because they read what it stores, and the host must be a LeaderBoardActivity, since
 * the context is cast to it throughout.
 */
package com.game.life.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.life.activities.LeaderBoardActivity;
import com.game.life.scores.LeaderBoardObject;
import com.game.life.scores.LeaderBoardObject.Player;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;
import com.quarks.life.R;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.TableDataAdapter;
import de.codecrafters.tableview.TableHeaderAdapter;
import de.codecrafters.tableview.listeners.SwipeToRefreshListener;

import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LeaderBoardFragment extends Fragment {

    /**
     * Argument key holding which of the four player lists this page displays.
     */
    private static final String PARAM = "param";
    private Context context;
    /**
     * Static, so every page of this fragment shares it, and each onCreateView overwrites it with
     * the activity's current JSON.
     */
    private static String leaderBoardJSON;
    /**
     * Compared with each player's PID to rank the rankers list around this device's player and to
     * highlight that player's row.
     */
    private static String uniqueDeviceID;
    /**
     * Encouragement shown, sometimes, to a player whose rank is worse than first.
     */
    private static String quotes[] = {"Never, never, never give up!", "Keep playing, soon you will be on top! :) ", "You may score a new Best Score in your next match!",
            "Do not give up, beginning is always the hardest part!", "How long should you try? Until.", "There is no failure except in no longer trying",
            "Do not give up, not just yet!", "Surely you can do better than this, kep playing!"};

    /**
     * The key should be one of the four list names checked in onViewCreated; any other value
     * leaves the table without a data adapter.
     */
    public static Bundle arguments(String leaderBoardKey) {
        return new Bundler().putString(PARAM, leaderBoardKey).get();
    }

    //inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Uses the container's context, which is cast to LeaderBoardActivity below and in every
        // render method.
        context = container.getContext();
        // Prefers an ID saved in the "gameScores" preferences and falls back to the system
        // ANDROID_ID when none is stored.
        uniqueDeviceID = context.getSharedPreferences("gameScores", Context.MODE_PRIVATE)
                .getString(getString(R.string.uniqueDeviceID), Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
        leaderBoardJSON = ((LeaderBoardActivity) context).getLeaderBoardJSON();
        return inflater.inflate(R.layout.page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String tabTitle = getArguments().getString(PARAM);
        try {
            // A null JSON makes the StringReader constructor throw, and the catch at the end then
            // leaves the page unbound.
            JsonReader jr = new JsonReader(new StringReader(leaderBoardJSON));
            // Lenient mode lets Gson accept JSON that strict parsing would reject.
            jr.setLenient(true);
            LeaderBoardObject leaderBoardObject = new Gson().fromJson(jr, LeaderBoardObject.class);
            SortableTableView leaderBoardTableView = (SortableTableView) view.findViewById(R.id.sortedTableView);
            // Runs before any adapter is built, so the lists are already sorted in place and carry
            // their ranks when the cells render.
            populateRanksForPlayers(leaderBoardObject);
            // The tab key chooses the list; the rankers list is the slice of players around this
            // device's player.
            if ("rankersByBestScore".equals(tabTitle)) {
                leaderBoardTableView.setDataAdapter(new LeaderBoardDataAdapter(leaderBoardObject.rankersByBestScore));
            } else if ("leadersByBestScore".equals(tabTitle)) {
                leaderBoardTableView.setDataAdapter(new LeaderBoardDataAdapter(leaderBoardObject.leadersByBestScore));
            } else if ("leadersByAvgScore".equals(tabTitle)) {
                leaderBoardTableView.setDataAdapter(new LeaderBoardDataAdapter(leaderBoardObject.leadersByAvgScore));
            } else if ("leadersByGamesPlayed".equals(tabTitle)) {
                leaderBoardTableView.setDataAdapter(new LeaderBoardDataAdapter(leaderBoardObject.leadersByGamesPlayed));
            }
            leaderBoardTableView.setHeaderAdapter(new LeaderBoardTableHeaderAdapter());
            // Columns 1, 3, 4 and 6 (name, best score, average score, challenges won) get weight
            // 2, following the column order used by both adapters.
            leaderBoardTableView.setColumnWeight(1, 2);
            leaderBoardTableView.setColumnWeight(3, 2);
            leaderBoardTableView.setColumnWeight(4, 2);
            leaderBoardTableView.setColumnWeight(6, 2);
            leaderBoardTableView.setSwipeToRefreshEnabled(true);
            // The spinner is hidden, and the snack and sound fire, as soon as the fetch is
            // requested, not when new data arrives.
            leaderBoardTableView.setSwipeToRefreshListener(new SwipeToRefreshListener() {
                @Override
                public void onRefresh(RefreshIndicator refreshIndicator) {
                    ((LeaderBoardActivity) context).fetchLeaderBoardData();
                    refreshIndicator.hide();
                    if (((LeaderBoardActivity) context).isSoundEnabled()) {
                        ((LeaderBoardActivity) context).getSuccessMediaPlayer().start();
                    }
                    ((LeaderBoardActivity) context).showSnack(getString(R.string.dataHasBeenRefreshed), getString(R.string.okMessage));
                }
            });
            // A missing preference counts as a first visit; on that visit onActivityCreated shows
            // its hint instead of the messages below.
            boolean isFirstVisitToLeaderBoard = context.getSharedPreferences("gameScores", Context.MODE_PRIVATE).getBoolean(getString(R.string.isFirstVisitToLeaderBoard), true);
            if (!isFirstVisitToLeaderBoard) {
                // A rank above 1 gets a quote about half the time; rank 1 or lower always gets the
                // congratulation message.
                if (leaderBoardObject.rank > 1) {
                    // The clock value is positive, so the result is 0 or 1 depending on whether
                    // the millisecond is even.
                    int rand = (int) (System.currentTimeMillis() % 2);
                    if (rand == 0) {
                        ((LeaderBoardActivity) context).showSnack(getRandomQuote(quotes), getString(R.string.yeah));
                    }
                } else {
                    ((LeaderBoardActivity) context).showSnack(getString(R.string.youRock), getString(R.string.yeah));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Math.random() is in [0, 1), so the index stays between 0 and length - 1; with 8 quotes, 0.99
     * * 8 = 7.92 truncates to 7.
     */
    private String getRandomQuote(String quotes[]) {
        // Drawn apart from the even millisecond that chose to show a quote, so every quote can come.
        int index = (int) (Math.random() * quotes.length);
        return quotes[index];
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same flag and default as in onViewCreated; this callback runs after onViewCreated
        // for the same page.
        boolean isFirstVisitToLeaderBoard = context.getSharedPreferences("gameScores", Context.MODE_PRIVATE).getBoolean(getString(R.string.isFirstVisitToLeaderBoard), true);
        if (isFirstVisitToLeaderBoard) {
            if (((LeaderBoardActivity) context).isSoundEnabled()) {
                ((LeaderBoardActivity) context).getSuccessMediaPlayer().start();
            }
            ((LeaderBoardActivity) context).showSnack(getString(R.string.swipeLeftandPullDown), getString(R.string.ohMessage));
        }
        // Only requests new data when none is cached; this fragment reads the JSON only in
        // onCreateView, so the table already built here is not refilled by this call.
        if (leaderBoardJSON == null || leaderBoardJSON.trim().isEmpty()) {
            ((LeaderBoardActivity) context).fetchLeaderBoardData();
            if (((LeaderBoardActivity) context).isSoundEnabled()) {
                ((LeaderBoardActivity) context).getSuccessMediaPlayer().start();
            }
        }
    }

    /**
     * Each header renderer builds a new 12-size TextView in the font colour and the app font; only
     * some are centred or kept to a single line.
     */
    public TextView renderHeaderRank() {
        TextView tv = new TextView(context);
        tv.setText(getString(R.string.leaderBoardHeadRank));
        tv.setSingleLine(true);
        tv.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderHeaderName() {
        TextView tv = new TextView(context);
        tv.setText(getString(R.string.leaderBoardHeadName));
        tv.setSingleLine(true);
        tv.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        tv.setTextSize(12);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderHeaderCountry() {
        TextView tv = new TextView(context);
        tv.setText(getString(R.string.leaderBoardHeadCountry));
        tv.setSingleLine(true);
        tv.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        tv.setTextSize(12);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderHeaderBestScore() {
        TextView tv = new TextView(context);
        // The leading space matches the space placed before non-negative best scores in the cells.
        tv.setText(" " + getString(R.string.leaderBoardHeadBestScore));
        tv.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderHeaderAverageScore() {
        TextView tv = new TextView(context);
        // The leading space mirrors the padding that renderPlayerAverageScore adds to non-negative
        // averages.
        tv.setText(" " + getString(R.string.leaderBoardHeadAvgScore));
        tv.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        tv.setTextSize(12);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderHeaderGamesPlayed() {
        TextView tv = new TextView(context);
        tv.setText(getString(R.string.leaderBoardHeadGamesPlayed));
        tv.setSingleLine(true);
        tv.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderHeaderChallengesWon() {
        TextView tv = new TextView(context);
        tv.setText(getString(R.string.leaderBoardHeadChallengesWon));
        tv.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    /**
     * A 10-pixel left padding nudges the centred rank away from the table edge.
     */
    public TextView renderPlayerRank(Player player) {
        TextView tv = new TextView(context);
        tv.setText(String.valueOf(player.getRank()));
        tv.setPadding(10, 0, 0, 0);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderPlayerName(Player player) {
        TextView tv = new TextView(context);
        tv.setText(player.getName());
        tv.setSingleLine(true);
        tv.setLines(1);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderPlayerCountry(Player player) {
        TextView tv = new TextView(context);
        try {
            // Looks up a drawable named from the lowercased country code, for example "US" becomes
            // flags16_us; getIdentifier returns 0 when there is none, and 0 sets no icon.
            int resID = getResources().getIdentifier("flags16_" + player.getCountry().toLowerCase(), "drawable", context.getPackageName());
            tv.setCompoundDrawablesWithIntrinsicBounds(resID, 0, 0, 0);
        } catch (Exception ignored) {
        }
        // Still runs when the flag lookup throws, so the country text shows even without a flag.
        tv.setText(player.getCountry());
        tv.setSingleLine(true);
        tv.setLines(1);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderPlayerBestScore(Player player) {
        TextView tv = new TextView(context);
        // Non-negative values get a leading space so their digits line up with negatives, whose
        // minus sign fills that spot: 42 shows " 42" and -5 shows "-5".
        if (player.getBestScore() < 0) {
            tv.setText(String.valueOf(player.getBestScore()));
        } else {
            tv.setText(" " + player.getBestScore());
        }
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderPlayerAverageScore(Player player) {
        TextView tv = new TextView(context);
        // Same alignment rule as for best scores, applied to the average.
        if (player.getAverageScore() < 0) {
            tv.setText(String.valueOf(player.getAverageScore()));
        } else {
            tv.setText(" " + player.getAverageScore());
        }
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    public TextView renderPlayerGamesPlayed(Player player) {
        TextView tv = new TextView(context);
        tv.setText(String.valueOf(player.getGamesPlayed()));
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    public TextView renderPlayerChallengesWon(Player player) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(player.getChallengesWon());
        tv.setTypeface(((LeaderBoardActivity) context).getApp_custom_font());
        return tv;
    }

    /**
     * Sorts each list in descending order of its own metric and then writes a rank into every
     * player it assigns.
     */
    private void populateRanksForPlayers(LeaderBoardObject leaderBoardObject) {
        Collections.sort(leaderBoardObject.rankersByBestScore, new PlayerComparatorByBestScore());
        Collections.sort(leaderBoardObject.leadersByBestScore, new PlayerComparatorByBestScore());
        Collections.sort(leaderBoardObject.leadersByAvgScore, new PlayerComparatorByAvgScore());
        Collections.sort(leaderBoardObject.leadersByGamesPlayed, new PlayerComparatorByGamesPlayed());
        // rank the rankers list relative to this device's player, whose global rank comes from the server
        for (int index = 0; index < leaderBoardObject.rankersByBestScore.size(); index++) {
            Player player = leaderBoardObject.rankersByBestScore.get(index);
            // Only the first player whose PID matches this device anchors the ranks; if none
            // matches, no rank is set here for the rankers list.
            if (uniqueDeviceID.equals(player.getPID())) {
                leaderBoardObject.rankersByBestScore.get(index).setRank(leaderBoardObject.rank);
                // Example: server rank 10 with the player at index 3; the players after get 11,
                // 12, and so on.
                int rankStartIndexForBelowPlayers = leaderBoardObject.rank + 1;
                for (int rankerIndex = index + 1; rankerIndex < leaderBoardObject.rankersByBestScore.size(); rankerIndex++, rankStartIndexForBelowPlayers++) {
                    leaderBoardObject.rankersByBestScore.get(rankerIndex).setRank(rankStartIndexForBelowPlayers);
                }
                // Continuing the example, the players above start at 10 - 3 = 7 and get 7, 8 and
                // 9, so the whole list counts up without gaps.
                int rankStartIndexForAbovePlayers = leaderBoardObject.rank - index;
                for (int rankerIndex = 0; rankerIndex < index; rankerIndex++, rankStartIndexForAbovePlayers++) {
                    leaderBoardObject.rankersByBestScore.get(rankerIndex).setRank(rankStartIndexForAbovePlayers);
                }
                break;
            }
        }
        // The leader lists are ranked by position after sorting, so tied players still get
        // distinct consecutive ranks.
        for (int index = 0; index < leaderBoardObject.leadersByBestScore.size(); index++) {
            leaderBoardObject.leadersByBestScore.get(index).setRank(index + 1);
        }
        for (int index = 0; index < leaderBoardObject.leadersByAvgScore.size(); index++) {
            leaderBoardObject.leadersByAvgScore.get(index).setRank(index + 1);
        }
        for (int index = 0; index < leaderBoardObject.leadersByGamesPlayed.size(); index++) {
            leaderBoardObject.leadersByGamesPlayed.get(index).setRank(index + 1);
        }
    }

    /**
     * Maps header columns 0 to 6 to the header renderers; any other index yields null.
     */
    public class LeaderBoardTableHeaderAdapter extends TableHeaderAdapter {
        public LeaderBoardTableHeaderAdapter() {
            super(context);
        }

        @Override
        public View getHeaderView(int columnIndex, ViewGroup parentView) {
            View renderedView = null;
            switch (columnIndex) {
                case 0:
                    renderedView = renderHeaderRank();
                    break;
                case 1:
                    renderedView = renderHeaderName();
                    break;
                case 2:
                    renderedView = renderHeaderCountry();
                    break;
                case 3:
                    renderedView = renderHeaderBestScore();
                    break;
                case 4:
                    renderedView = renderHeaderAverageScore();
                    break;
                case 5:
                    renderedView = renderHeaderGamesPlayed();
                    break;
                case 6:
                    renderedView = renderHeaderChallengesWon();
                    break;
            }
            return renderedView;
        }
    }

    /**
     * Wraps one sorted player list and builds each cell from the row's Player, using the same
     * column order as the header.
     */
    public class LeaderBoardDataAdapter extends TableDataAdapter<Player> {

        public LeaderBoardDataAdapter(final List<Player> data) {
            super(context, data);
        }

        @Override
        public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
            Player player = getRowData(rowIndex);
            View renderedView = null;
            switch (columnIndex) {
                case 0:
                    renderedView = renderPlayerRank(player);
                    break;
                case 1:
                    renderedView = renderPlayerName(player);
                    break;
                case 2:
                    renderedView = renderPlayerCountry(player);
                    break;
                case 3:
                    renderedView = renderPlayerBestScore(player);
                    break;
                case 4:
                    renderedView = renderPlayerAverageScore(player);
                    break;
                case 5:
                    renderedView = renderPlayerGamesPlayed(player);
                    break;
                case 6:
                    renderedView = renderPlayerChallengesWon(player);
                    break;
            }
            // Every cell in this device's player's row gets the overlay background, which
            // highlights the whole row.
            if (uniqueDeviceID.equals(player.getPID())) {
                renderedView.setBackgroundColor(ContextCompat.getColor(context, R.color.overlayColor));
            }
            return renderedView;
        }
    }

    /**
     * Passing o2 first reverses natural order, so the most games played sort first.
     */
    private static class PlayerComparatorByGamesPlayed implements Comparator<Player> {
        @Override
        public int compare(Player o1, Player o2) {
            return o2.getGamesPlayed().compareTo(o1.getGamesPlayed());
        }
    }

    /**
     * Reversed comparison puts the highest average score first.
     */
    private static class PlayerComparatorByAvgScore implements Comparator<Player> {
        @Override
        public int compare(Player o1, Player o2) {
            return o2.getAverageScore().compareTo(o1.getAverageScore());
        }
    }

    /**
     * Used for both best-score lists, so in each the highest score comes first, which the
     * index-based ranks depend on.
     */
    private static class PlayerComparatorByBestScore implements Comparator<Player> {
        @Override
        public int compare(Player o1, Player o2) {
            return o2.getBestScore().compareTo(o1.getBestScore());
        }

    }
}
