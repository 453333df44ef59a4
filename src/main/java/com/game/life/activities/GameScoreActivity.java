/*
 * Shows the score screen: it reads the score totals and history that ScoreUpdator stores in
 * "gameScores", fills the text views and a bar chart, and stops there unless the intent carries
 * shouldQueryRank. With that extra it starts an asynchronous GET with the player's stats and
 * profile, and GetRank turns the reply into the global-rank text. If challenge mode is on, it also
 * shows the win or loss against the challenger, reports the score in a request whose reply is
 * dropped, and switches challenge mode off. The loader stays visible until GetRank's onPostExecute
 * runs or building the rank URL fails.
 */
package com.game.life.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.bhargavms.dotloader.DotLoader;
import com.db.chart.model.BarSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.BarChartView;
import com.db.chart.view.animation.Animation;
import com.github.paolorotolo.appintro.CustomFontCache;
import com.quarks.life.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Landscape screen with the last score, the stored stats and a bar chart of the last ten scores.
 * After a game (extra shouldQueryRank) it also asks the server for the global rank and settles a
 * running challenge.
 */
public class GameScoreActivity extends Activity {

    /**
     * Hidden on each path that ends the rank lookup: no query, a failure while building the URL,
     * or GetRank's onPostExecute.
     */
    private DotLoader progressBar;

    /**
     * Filled only by GetRank; without a query, or with a reply that has no rank, it keeps whatever
     * the layout gives it.
     */
    private TextView rankTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_game_score);

        TextView titleTextView = (TextView) findViewById(R.id.gameScoreTitle);
        titleTextView.setTypeface(CustomFontCache.get(getString(R.string.title_font_url), this));
        progressBar = (DotLoader) findViewById(R.id.gameScoreProgressBar);
        rankTextView = (TextView) findViewById(R.id.gameScoreRank);

        // Scores live in "gameScores", while profile and challenge state live in "golAppSettings";
        // a missing key reads as 0 or as an empty string.
        SharedPreferences sharedPrefsGame = getSharedPreferences("gameScores", MODE_PRIVATE);
        SharedPreferences sharedPrefsSettings = getSharedPreferences("golAppSettings", MODE_PRIVATE);
        // ScoreUpdator stores all four as longs, so they must be read with getLong;
        // SharedPreferences throws ClassCastException when a value is read as the wrong type.
        long currentScore = sharedPrefsGame.getLong(getString(R.string.currentScore), 0);
        long bestScore = sharedPrefsGame.getLong(getString(R.string.bestScore), 0);
        long averageScore = sharedPrefsGame.getLong(getString(R.string.averageScore), 0);
        long totalGames = sharedPrefsGame.getLong(getString(R.string.totalGames), 0);

        ((TextView) findViewById(R.id.gameScoreLast)).setText(getString(R.string.lastScore, currentScore));
        ((TextView) findViewById(R.id.gameScoreStats)).setText(getString(R.string.scoreStats, bestScore, averageScore, totalGames));

        // The chart shows the last ten entries of the comma-separated history, oldest first.
        String[] scores = sharedPrefsGame.getString(getString(R.string.scores), "").split(",");
        // Each kept entry becomes one bar labelled with its own text, so the history "5,12,-3"
        // gives three bars: 5, 12 and -3.
        BarSet scoresBarSet = new BarSet();
        // Math.max keeps the start at 0 for fewer than ten entries; a history of 14 entries starts
        // at index 4 and shows entries 4 to 13.
        for (int i = Math.max(0, scores.length - 10); i < scores.length; i++) {
            // An empty history splits into a single empty string, which is skipped here, so a
            // first-time player gets no bars.
            if (!scores[i].trim().isEmpty()) {
                // parseFloat ignores surrounding spaces, but it throws on a non-numeric entry;
                // ScoreUpdator appends only integers here.
                scoresBarSet.addBar(scores[i].trim(), Float.parseFloat(scores[i]));
            }
        }
        BarChartView barChartView = (BarChartView) findViewById(R.id.scoreGraph);
        barChartView.setXAxis(false);
        barChartView.setYAxis(false);
        barChartView.setXLabels(AxisController.LabelPosition.OUTSIDE);
        barChartView.setYLabels(AxisController.LabelPosition.NONE);
        barChartView.setLabelsColor(ContextCompat.getColor(this, R.color.fontColor));
        // The set is added and animated only when it has at least one bar; with none, the chart is
        // left blank and unanimated.
        if (scoresBarSet.size() > 0) {
            scoresBarSet.setColor(ContextCompat.getColor(this, R.color.seaGreen));
            barChartView.addData(scoresBarSet);
            barChartView.show(new Animation(1000));
        }

        // Without the extra, only the local stats show: there is no rank request, the challenge is
        // not settled, and the loader is hidden at once.
        if (!getIntent().getBooleanExtra("shouldQueryRank", false)) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        // A stored device id takes priority, otherwise ANDROID_ID is used.
        String uniqueDeviceID = sharedPrefsGame.getString(getString(R.string.uniqueDeviceID),
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // URLEncoder.encode with "UTF-8" declares UnsupportedEncodingException, hence the catch;
        // the four numeric stats go into the URL unencoded.
        try {
            // The same eight parameters as the leaderboard, so the server also records this game.
            new GetRank().execute("https://game-backend.example/getLeaderBoard?"
                    + "id=" + URLEncoder.encode(uniqueDeviceID, "UTF-8")
                    + "&bs=" + bestScore + "&as=" + averageScore + "&cs=" + currentScore + "&gp=" + totalGames
                    + "&country=" + URLEncoder.encode(sharedPrefsSettings.getString(getString(R.string.userCountry), ""), "UTF-8")
                    + "&name=" + URLEncoder.encode(sharedPrefsSettings.getString(getString(R.string.userName), ""), "UTF-8")
                    + "&osID=" + URLEncoder.encode(sharedPrefsSettings.getString(getString(R.string.playerIdOneSignal), ""), "UTF-8"));
        } catch (Exception e) {
            // This runs only when the request could not be started; the challenge block below
            // still runs after it.
            progressBar.setVisibility(View.GONE);
            showSnack(getString(R.string.somethingWeirdHappened), getString(R.string.okMessage));
        }

        // The game just ended was a challenge: show the result, report it and end challenge mode.
        if (sharedPrefsSettings.getBoolean(getString(R.string.isChallengeModeEnabled), false)) {
            String challengerName = sharedPrefsSettings.getString(getString(R.string.challengerName), "");
            // Only a strictly higher score wins, so a tie counts as a loss: with 1250 against 1250
            // the screen shows challengeLost.
            long challengeModeScore = sharedPrefsSettings.getLong(getString(R.string.challengeModeScore), 0L);
            ((TextView) findViewById(R.id.gameScoreChallenge)).setText(currentScore > challengeModeScore
                    ? getString(R.string.challengeWon, challengerName, challengeModeScore)
                    : getString(R.string.challengeLost, challengerName, challengeModeScore));
            try {
                // GameServerRequest has no onPostExecute, so the reply is dropped and a failed
                // report goes unnoticed.
                new GameServerRequest().execute("https://game-backend.example/updateChallenge?"
                        + "CID=" + URLEncoder.encode(sharedPrefsSettings.getString(getString(R.string.challengeID), ""), "UTF-8")
                        + "&id=" + URLEncoder.encode(uniqueDeviceID, "UTF-8")
                        + "&score=" + currentScore);
            } catch (Exception ignored) { }
            // Challenge mode is switched off even when the report failed or its URL could not be
            // built, so the next game is an ordinary one; apply writes in the background.
            sharedPrefsSettings.edit().putBoolean(getString(R.string.isChallengeModeEnabled), false).apply();
        }
    }

    /**
     * An indefinite snack styled like the other screens. Its action only dismisses it.
     */
    public void showSnack(String snackText, String snackActionText) {
        // The snack is anchored to gameScoreDetails, and Snackbar walks up from that view to find
        // a parent it can attach to.
        Snackbar snack = Snackbar.make(findViewById(R.id.gameScoreDetails), snackText, Snackbar.LENGTH_INDEFINITE).setAction(snackActionText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Do nothing
            }
        });
        // Styling reaches into the snack's own text and action views, found by the design
        // library's ids snackbar_text and snackbar_action.
        snack.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.blackLight));
        ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), this));
        ((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), this), Typeface.BOLD);
        ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(this, R.color.fontColor));
        ((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTextColor(ContextCompat.getColor(this, R.color.seaGreen));
        snack.show();
    }

    /**
     * Sends one GET request to the URL in uri[0]. Returns the first line of an HTTP 200 answer,
     * and null for any other status or a failure.
     */
    class GameServerRequest extends AsyncTask<String, String, String> {
        /**
         * These are fields so that finally can reach the connection; AsyncTask allows each
         * instance to execute only once.
         */
        private HttpsURLConnection httpsURLConnection;
        private BufferedReader bufferedReader;
        /**
         * This stays null unless a 200 reply is read, so onPostExecute receives null for every
         * failure.
         */
        private String gameServerResponse = null;

        @Override
        protected String doInBackground(String... uri) {
            try {
                URL url = new URL(uri[0]);
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // getResponseCode sends the request and blocks this background thread; any status
                // other than 200 skips reading the body.
                if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    // Only the first line is read, so a reply must fit on one line to arrive
                    // whole.
                    gameServerResponse = bufferedReader.readLine();
                    bufferedReader.close();
                }
            } catch (Exception ignored) {
            } finally {
                // The null check covers a malformed URL or an openConnection that throws before
                // the field is assigned; otherwise disconnect runs after both success and failure.
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
            return gameServerResponse;
        }
    }

    /**
     * Shows the "rank" of the getLeaderBoard answer. No answer, or one without a rank, shows the
     * no-connection snack.
     */
    class GetRank extends GameServerRequest {
        @Override
        protected void onPostExecute(String rankResponse) {
            try {
                // new JSONObject(null) throws, and so does a missing or non-integer "rank", so
                // every such case falls through to the snack.
                rankTextView.setText(getString(R.string.globalRank, new JSONObject(rankResponse).getInt("rank")));
            } catch (Exception e) {
                showSnack(getString(R.string.noConnectionMessage), getString(R.string.okMessage));
            } finally {
                // The loader is hidden whether or not a rank was shown.
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
