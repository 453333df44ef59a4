/*
 * Shows one of two challenge lists, the challenges sent or the challenges received, as a
 * seven-column sortable table inside a ChallengesBoardActivity. onCreateView captures the host
 * context and copies the board JSON from that activity into a static field. onViewCreated parses
 * the JSON, ranks and annotates both lists through preProcessChallenges, then picks one list by
 * the argument key and installs the data and header adapters. onActivityCreated shows a
 * first-visit hint and asks the activity to fetch data when no JSON is held yet. The inner
 * adapters build each cell and header from the render helpers below, which all read the context
 * field, so they only work after onCreateView has run.
 */
package com.game.life.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.game.life.activities.ChallengesBoardActivity;
import com.game.life.scores.ChallengesBoardObject;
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

public class ChallengesBoardFragment extends Fragment {

    /**
     * The two static fields are shared by every instance of this fragment, and each onCreateView
     * overwrites them. context is expected to be a ChallengesBoardActivity, because it is cast to
     * that type throughout.
     */
    private static String uniqueDeviceID;
    /**
     * Holds the raw board JSON taken from the activity; null or blank means nothing has been
     * fetched yet, which onActivityCreated uses to trigger a fetch.
     */
    private static String challengesBoardJSON;
    private Context context;
    /**
     * Bundle key under which arguments() stores the list selector read back in onViewCreated.
     */
    private static final String PARAM = "param";

    /**
     * Builds the fragment's argument Bundle; the key passed in must be "challengesSent" or
     * "challengesReceived" for onViewCreated to show a table, and any other value hides it.
     */
    public static Bundle arguments(String challengesBoardKey) {
        return new Bundler().putString(PARAM, challengesBoardKey).get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // The context must be assigned before any adapter or render helper runs, since they all
        // use this field; container is dereferenced here without a null check.
        context = container.getContext();

        SharedPreferences playerSettings = context.getSharedPreferences("gameScores", Context.MODE_PRIVATE);
        // Looks up a stored device ID in the "gameScores" preferences, falling back to the system
        // ANDROID_ID when no value is saved.
        uniqueDeviceID = playerSettings.getString(getString(R.string.uniqueDeviceID),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        // Copies whatever JSON the activity holds at view creation; later fetches only reach this
        // fragment when its view is created again.
        challengesBoardJSON = ((ChallengesBoardActivity)context).getChallengesBoardJSON();

        return inflater.inflate(R.layout.page, container, false);
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Selects which of the two lists this page shows; getArguments() must be non-null, so the
        // fragment has to be created with arguments().
        String challengesBoardKey = getArguments().getString(PARAM);

        // Any exception in parsing, ranking or adapter setup ends up in the catch below, which
        // plays the error sound and shows a snack instead of crashing.
        try {

            // With no JSON the view is left as inflated and nothing is set up; onActivityCreated
            // then requests the data.
            if (challengesBoardJSON != null) {
                JsonReader jr = new JsonReader(new StringReader(challengesBoardJSON));
                // Lenient mode lets Gson accept loosely formed JSON from the server rather than
                // failing on it.
                jr.setLenient(true);
                ChallengesBoardObject challengesBoardObject = new Gson().fromJson(jr, ChallengesBoardObject.class);

                SortableTableView challengesBoardTableView = (SortableTableView) view.findViewById(R.id.sortedTableView);

                // Ranking has to happen before the adapters get the lists, because it sorts them
                // in place and sets each row's serial and win percentage.
                preProcessChallenges(challengesBoardObject);

                // A list that is empty, or a key that matches neither name, falls to the else
                // branch and hides the table; a null list would already have thrown inside
                // preProcessChallenges.
                if ("challengesSent".equals(challengesBoardKey) && !challengesBoardObject.challengesSent.isEmpty()) {
                    challengesBoardTableView.setDataAdapter(new ChallengesBoardDataAdapter(challengesBoardObject.challengesSent));
                } else if ("challengesReceived".equals(challengesBoardKey) && !challengesBoardObject.challengesReceived.isEmpty()) {
                    challengesBoardTableView.setDataAdapter(new ChallengesBoardDataAdapter(challengesBoardObject.challengesReceived));
                }
                else {
                    challengesBoardTableView.setVisibility(View.INVISIBLE);
                    // Returning here skips the header adapter, the column weights and the refresh
                    // listener for a hidden table.
                    return;
                }

                challengesBoardTableView.setHeaderAdapter(new ChallengesBoardTableHeaderAdapter());
                // Columns 1, 2, 5 and 6 (challenger, player, unplayed, win percentage) get weight
                // 2, while the other columns keep the library's default weight.
                challengesBoardTableView.setColumnWeight(1, 2);
                challengesBoardTableView.setColumnWeight(2, 2);
                challengesBoardTableView.setColumnWeight(5, 2);
                challengesBoardTableView.setColumnWeight(6, 2);

                challengesBoardTableView.setSwipeToRefreshEnabled(true);
                // Pull-down refresh asks the activity to fetch again, hides the spinner right
                // after that call returns, then plays the success sound if enabled and shows a
                // confirmation snack.
                challengesBoardTableView.setSwipeToRefreshListener(new SwipeToRefreshListener() {
                    @Override
                    public void onRefresh(SwipeToRefreshListener.RefreshIndicator refreshIndicator) {

                        ((ChallengesBoardActivity) context).fetchChallengesBoardData();
                        refreshIndicator.hide();
                        if (((ChallengesBoardActivity) context).isSoundEnabled())
                            ((ChallengesBoardActivity) context).getSuccessMediaPlayer().start();
                        ((ChallengesBoardActivity) context).showSnack(getString(R.string.dataHasBeenRefreshedChallenges), getString(R.string.okMessage));
                    }
                });
            }

        } catch (Exception e) {
            if (((ChallengesBoardActivity) context).isSoundEnabled())
                ((ChallengesBoardActivity) context).getErrorMediaPlayer().start();
            ((ChallengesBoardActivity) context).showSnack(getString(R.string.somethingWeirdHappened), getString(R.string.okMessage));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the same "gameScores" preferences file used in onCreateView.
        SharedPreferences playerSettings = context.getSharedPreferences("gameScores", Context.MODE_PRIVATE);
        boolean isFirstVisit = playerSettings.getBoolean(getString(R.string.isFirstVisitToChallengesBoard), true);
        // The hint shows while the stored flag is true or absent; this method only reads the flag
        // and never writes it.
        if (isFirstVisit) {
            if (((ChallengesBoardActivity) context).isSoundEnabled())
                ((ChallengesBoardActivity) context).getSuccessMediaPlayer().start();
            ((ChallengesBoardActivity) context).showSnack(getString(R.string.swipeLeftandPullDownChallenges), getString(R.string.ohMessage));
        }

        // A blank JSON string counts as missing, so whitespace-only data also triggers a fetch.
        if (challengesBoardJSON == null || challengesBoardJSON.trim().isEmpty()) {
            ((ChallengesBoardActivity) context).fetchChallengesBoardData();
            if (((ChallengesBoardActivity) context).isSoundEnabled())
                ((ChallengesBoardActivity) context).getSuccessMediaPlayer().start();
        }

    }

    /**
     * Maps each row of a challenge list to seven cells; as an inner class it passes the outer
     * fragment's context to the library adapter, so it must be built after onCreateView.
     */
    public class ChallengesBoardDataAdapter extends TableDataAdapter<ChallengesBoardObject.Challenge> {


        public ChallengesBoardDataAdapter(final List<ChallengesBoardObject.Challenge> data) {
            super(context, data);
        }

        @Override
        public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
            // Row data comes from the list given to the constructor, already sorted and numbered
            // by preProcessChallenges.
            final ChallengesBoardObject.Challenge challenge = getRowData(rowIndex);
            View renderedView = null;

            // Column order must match the header adapter's order: serial, challenger, player, won,
            // lost, unplayed, win percentage.
            switch (columnIndex) {
                case 0:
                    renderedView = renderChallengeSerial(challenge);
                    break;
                case 1:
                    renderedView = renderChallengerName(challenge);
                    break;
                case 2:
                    renderedView = renderPlayerName(challenge);
                    break;
                case 3:
                    renderedView = renderMatchesWon(challenge);
                    break;
                case 4:
                    renderedView = renderMatchesLost(challenge);
                    break;
                case 5:
                    renderedView = renderMatchesUnplayed(challenge);
                    break;
                case 6:
                    renderedView = renderWinPercentage(challenge);
                    break;
            }
            // An index outside 0 to 6 falls through the switch and returns null.
            return renderedView;
        }
    }

    /**
     * Sorts in descending order of matches won by comparing the second argument against the first;
     * for example, rows with 5 and 3 wins come out as 5, then 3.
     */
    private static class ChallengeComparatorByMatchesWon implements Comparator<ChallengesBoardObject.Challenge> {
        public int compare(ChallengesBoardObject.Challenge challenge1, ChallengesBoardObject.Challenge challenge2) {
            // Collections.sort is stable, so rows with equal wins keep the order in which they
            // arrived in the JSON.
            return (challenge2.getMatchesWon().compareTo(challenge1.getMatchesWon()));
        }
    }

    /**
     * Supplies the header cell for each of the seven columns, using the same index order as
     * ChallengesBoardDataAdapter.
     */
    public class ChallengesBoardTableHeaderAdapter extends TableHeaderAdapter {

        public ChallengesBoardTableHeaderAdapter() {
            super(context);
        }

        @Override
        public View getHeaderView(int index, ViewGroup parentView) {
            View renderedView = null;
            switch (index) {
                case 0:
                    renderedView = renderHeaderSerial();
                    break;
                case 1:
                    renderedView = renderHeaderChallengerName();
                    break;
                case 2:
                    renderedView = renderHeaderPlayerName();
                    break;
                case 3:
                    renderedView = renderHeaderMatchesWon();
                    break;
                case 4:
                    renderedView = renderHeaderMatchesLost();
                    break;
                case 5:
                    renderedView = renderHeaderMatchesUnplayed();
                    break;
                case 6:
                    renderedView = renderHeaderWinPercentage();
                    break;
            }

            // As with the cells, an index above 6 yields a null header view.
            return renderedView;
        }
    }

    /**
     * Each header helper builds a TextView with the same colour, 12sp size, centred text and the
     * activity's custom font; only the label differs.
     */
    public TextView renderHeaderSerial() {
        TextView textView = new TextView(context);
        textView.setText(getString(R.string.challengesBoardHeadSerial));
        textView.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderHeaderChallengerName() {
        TextView textView = new TextView(context);
        textView.setText(getString(R.string.challengesBoardHeadChallengerName));
        textView.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderHeaderMatchesWon() {
        TextView textView = new TextView(context);
        textView.setText(getString(R.string.challengesBoardHeadMatchesWon));
        textView.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderHeaderMatchesLost() {
        TextView textView = new TextView(context);
        textView.setText(getString(R.string.challengesBoardHeadMatchesLost));
        // Unlike the other headers, this label is forced onto one line.
        textView.setSingleLine(true);
        textView.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderHeaderPlayerName() {
        TextView textView = new TextView(context);
        textView.setText(getString(R.string.challengesBoardHeadPlayerName));
        textView.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderHeaderMatchesUnplayed() {
        TextView textView = new TextView(context);
        textView.setText(getString(R.string.challengesBoardHeadMatchesUnplayed));
        textView.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderHeaderWinPercentage() {
        TextView textView = new TextView(context);
        textView.setText(getString(R.string.leaderBoardHeadChallengesWon));
        textView.setTextColor(ContextCompat.getColor(context, R.color.fontColor));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    /**
     * Serial text comes from the rank set in preProcessChallenges, with a 10-pixel left padding
     * and centred text.
     */
    public TextView renderChallengeSerial(final ChallengesBoardObject.Challenge challenge) {
        TextView textView = new TextView(context);
        textView.setText(challenge.getSerial());
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setPadding(10, 0, 0, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    /**
     * Name cells stay on one line with the default gravity, so long names are cut rather than
     * wrapped.
     */
    public TextView renderChallengerName(final ChallengesBoardObject.Challenge challenge) {
        TextView textView = new TextView(context);
        textView.setText(challenge.getChallengerName());
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderPlayerName(final ChallengesBoardObject.Challenge challenge) {
        TextView textView = new TextView(context);
        textView.setText(challenge.getPlayerName());
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    /**
     * The count and percentage cells use the string getters from Challenge and centre their text,
     * unlike the name columns.
     */
    public TextView renderMatchesWon(final ChallengesBoardObject.Challenge challenge) {
        TextView textView = new TextView(context);
        textView.setText(challenge.getMatchesWonStr());
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderMatchesLost(final ChallengesBoardObject.Challenge challenge) {
        TextView textView = new TextView(context);
        textView.setText(challenge.getMatchesLostStr());
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderMatchesUnplayed(final ChallengesBoardObject.Challenge challenge) {
        TextView textView = new TextView(context);
        textView.setText(challenge.getMatchesUnplayedStr());
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    public TextView renderWinPercentage(final ChallengesBoardObject.Challenge challenge) {
        TextView textView = new TextView(context);
        textView.setText(challenge.getWinPercentageStr());
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(((ChallengesBoardActivity)context).getApp_custom_font());
        return textView;
    }

    /**
     * Mutates both lists in place: it sorts each by matches won, then stores a 1-based rank and an
     * integer win percentage on every entry; a null list makes Collections.sort throw, and
     * onViewCreated's catch reports it.
     */
    private void preProcessChallenges(ChallengesBoardObject challengesBoardObject) {

        // Sorting comes before numbering so that serial 1 goes to the entry with the most wins.
        Collections.sort(challengesBoardObject.challengesSent, new ChallengeComparatorByMatchesWon());
        Collections.sort(challengesBoardObject.challengesReceived, new ChallengeComparatorByMatchesWon());

        for (int i = 0; i < challengesBoardObject.challengesSent.size(); ++i) {

            Integer winPercentage = 0;

            try {
                // Matches played counts only wins and losses, so unplayed matches do not lower the
                // percentage.
                Integer matchesPlayed = challengesBoardObject.challengesSent.get(i).matchesWon + challengesBoardObject.challengesSent.get(i).matchesLost;
                // Integer division truncates: 2 wins and 1 loss give 200 / 3 = 66, and 0 played
                // leaves the percentage at 0 instead of dividing by zero.
                if (matchesPlayed > 0)
                    winPercentage = challengesBoardObject.challengesSent.get(i).matchesWon * 100 / matchesPlayed;
            }
            catch (Exception e) {
                // Any failure in the arithmetic for one entry gives it 0% without stopping the
                // loop.
                winPercentage = 0;
            }

            challengesBoardObject.challengesSent.get(i).setWinPercentage(winPercentage);
            // The serial is the position after sorting plus one, so the first row is 1.
            challengesBoardObject.challengesSent.get(i).setSerial(i + 1);

        }

        // Applies the same ranking and percentage steps to the received list, on its own, so its
        // serials also start at 1.
        for (int i = 0; i < challengesBoardObject.challengesReceived.size(); ++i) {

            Integer winPercentage = 0;

            try {
                Integer matchesPlayed = challengesBoardObject.challengesReceived.get(i).matchesWon + challengesBoardObject.challengesReceived.get(i).matchesLost;
                if (matchesPlayed > 0)
                    winPercentage = challengesBoardObject.challengesReceived.get(i).matchesWon * 100 / matchesPlayed;
            }
            catch (Exception e) {
                winPercentage = 0;
            }

            challengesBoardObject.challengesReceived.get(i).setWinPercentage(winPercentage);
            challengesBoardObject.challengesReceived.get(i).setSerial(i + 1);

        }
    }

}
