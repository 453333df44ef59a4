/*
 * Shows a landscape bar chart of the player's recent games, fetched again on each start. The
 * stored scores and profile fields go to a background task as a query to a recent-activity
 * endpoint. The one-line JSON answer is parsed with Gson into a RecentActivityObject and drawn on
 * two charts. The main chart gets one bar per entry, valued by its current score and labelled with
 * the score and when it was played. The second chart gets zero-height bars labelled with each
 * entry's name. onCreate must run first, since it reads the preferences and configures both charts
 * that the task later fills.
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
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bhargavms.dotloader.DotLoader;
import com.db.chart.model.BarSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.BarChartView;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.CubicEase;
import com.game.life.scores.RecentActivityObject;
import com.game.life.utils.JsonUtility;
import com.github.paolorotolo.appintro.CustomFontCache;
import com.google.gson.Gson;
import com.quarks.life.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class RecentActivity extends Activity
{
    private String playerCountry, playerName, oneSignalID;

    /**
     * Decimal text of the stored long counters, "0" when absent. They are read once in onCreate
     * and reused by every later fetch.
     */
    private String bestScoreString, averageScoreString, currentScoreString, gamesPlayedString;

    /**
     * The stored id, or the platform ANDROID_ID when none was saved.
     */
    private String uniqueDeviceID;

    private DotLoader progressBar;

    /**
     * barChartViewDummy only carries name labels on zero-value bars. It uses the same axis and
     * label options as barChartView.
     */
    private BarChartView barChartView, barChartViewDummy;

    /**
     * Replaced with new sets in each onPostExecute.
     */
    private BarSet datasetForBarChart, datasetForBarChartDummy;

    private SharedPreferences sharedPreferences;

    /**
     * One parser built in onCreate and reused for each response.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.recent_activity);

        TextView textViewRecentActivity = (TextView) findViewById(R.id.recentActivityTitle);
        textViewRecentActivity.setTypeface(CustomFontCache.get(getString(R.string.title_font_url), this));

        sharedPreferences = getSharedPreferences("gameScores", MODE_PRIVATE);
        // Java evaluates the default argument first, so ANDROID_ID is looked up even when a stored
        // id exists.
        uniqueDeviceID = sharedPreferences.getString(getString(R.string.uniqueDeviceID), Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

        gamesPlayedString = String.valueOf(sharedPreferences.getLong(getString(R.string.totalGames), 0));
        bestScoreString = String.valueOf(sharedPreferences.getLong(getString(R.string.bestScore), 0));
        averageScoreString = String.valueOf(sharedPreferences.getLong(getString(R.string.averageScore), 0));
        currentScoreString = String.valueOf(sharedPreferences.getLong(getString(R.string.currentScore), 0));
        // Profile fields live in golAppSettings, not gameScores; they are empty strings when
        // unset.
        playerCountry = getSharedPreferences("golAppSettings", MODE_PRIVATE).getString(getString(R.string.userCountry), "");
        playerName = getSharedPreferences("golAppSettings", MODE_PRIVATE).getString(getString(R.string.userName), "");
        oneSignalID = getSharedPreferences("golAppSettings", MODE_PRIVATE).getString(getString(R.string.playerIdOneSignal), "");
        gson = new Gson();
        progressBar = (DotLoader) findViewById(R.id.recentActivityProgressBar);

        barChartView = (BarChartView) findViewById(R.id.barChart);
        barChartViewDummy = (BarChartView) findViewById(R.id.barChartDummy);

        // Both charts get the same options: no axis lines, x labels outside the plot and y labels
        // hidden.
        barChartView.setXAxis(false);
        barChartView.setYAxis(false);

        barChartView.setXLabels(AxisController.LabelPosition.OUTSIDE);
        barChartView.setYLabels(AxisController.LabelPosition.NONE);

        barChartViewDummy.setXAxis(false);
        barChartViewDummy.setYAxis(false);

        barChartViewDummy.setXLabels(AxisController.LabelPosition.OUTSIDE);
        barChartViewDummy.setYLabels(AxisController.LabelPosition.NONE);
    }

    @Override
    public void onStart(){
        super.onStart();

        try
        {
            // The argument order must match the params indices in doInBackground. This runs on
            // every start, so each return to the screen sends a new request.
            new GetRecentActivity().execute(uniqueDeviceID, bestScoreString, averageScoreString, currentScoreString, gamesPlayedString, playerCountry, playerName, oneSignalID);
        }
        catch (Exception e)
        {
            // execute only queues the task, so this catches failures to start it. Network errors
            // are reported from doInBackground.
            showSnack(getString(R.string.somethingWeirdHappened), getString(R.string.ohMessage));
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both charts are hidden, redrawn and reset as the activity goes away.
        barChartView.setVisibility(View.GONE);
        barChartViewDummy.setVisibility(View.GONE);
        barChartView.invalidate();
        barChartViewDummy.invalidate();
        barChartView.reset();
        barChartViewDummy.reset();
    }

    /**
     * Posts to the UI thread, so doInBackground can call it. The indefinite snack stays until its
     * action is tapped. The action's listener does nothing further.
     */
    public void showSnack(final String snackText, final String snackActionText)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Snackbar snack = Snackbar.make(findViewById(R.id.recentDetails), snackText, Snackbar.LENGTH_INDEFINITE).setAction(snackActionText, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        //Do nothing
                    }
                });
                snack.getView().setBackgroundColor(ContextCompat.getColor(RecentActivity.this, R.color.blackLight));
                ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), RecentActivity.this));
                ((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), RecentActivity.this), Typeface.BOLD);
                ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(RecentActivity.this, R.color.fontColor));
                ((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTextColor(ContextCompat.getColor(RecentActivity.this, R.color.seaGreen));
                snack.show();
            }
        });
    }

    /**
     * Takes the eight values in the order onStart passes them. It returns the first response line,
     * null for a non-200 status, or "" after an exception.
     */
    class GetRecentActivity extends AsyncTask<String, String, String>
    {
        private HttpsURLConnection httpsURLConnection;
        private BufferedReader bufferedReader;
        /**
         * Stays "" when doInBackground catches an exception. onPostExecute then also reports no
         * connection, so the user sees two snacks.
         */
        private String recentActivityResponse = "";
        private String recentActivityURL = "https://game-backend.example/getRecentActivity?";

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                StringBuilder stringBuilder = new StringBuilder(recentActivityURL);
                // Values are URL-encoded as UTF-8 and joined with "&". A country of New Zealand
                // goes out as country=New+Zealand, and an empty name as name=.
                stringBuilder.append("id=" + URLEncoder.encode(params[0],"UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("bs=" + URLEncoder.encode(params[1],"UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("as=" + URLEncoder.encode(params[2],"UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("cs=" + URLEncoder.encode(params[3],"UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("gp=" + URLEncoder.encode(params[4],"UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("country=" + URLEncoder.encode(params[5],"UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("name=" + URLEncoder.encode(params[6],"UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("osID=" + URLEncoder.encode(params[7],"UTF-8"));

                URL url = new URL(stringBuilder.toString());
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // Only a 200 status is read; any other status returns null, which onPostExecute
                // reports as no connection.
                if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    // Only the first line of the body is kept, so the JSON must fit on one line.
                    // An empty body gives null.
                    recentActivityResponse = bufferedReader.readLine();
                    bufferedReader.close();
                }
                else
                {
                    recentActivityResponse = null;
                }
            }
            catch (Exception e)
            {
                // This runs on the background thread; showSnack itself moves the message to the UI
                // thread.
                showSnack(getString(R.string.noConnectionMessage), getString(R.string.okMessage));
            }
            finally
            {
                // The connection is null when building the URL failed before it was opened.
                if(httpsURLConnection != null) httpsURLConnection.disconnect();
            }
            return recentActivityResponse;
        }

        @Override
        protected void onPostExecute(String recentActivityResponse)
        {
            try
            {
                // New sets are made on each call, so bars from an earlier fetch never carry into
                // this one.
                datasetForBarChart = new BarSet();
                datasetForBarChartDummy = new BarSet();
                // Null, empty and whitespace-only answers all go to the else branch.
                if(recentActivityResponse != null && !recentActivityResponse.trim().isEmpty())
                {
                    // Every JSON null value becomes an empty string literal before Gson parses it.
                    recentActivityResponse = JsonUtility.replaceNullsWithEmptyStrings(recentActivityResponse);

                    // If Gson cannot parse the text, or a value read below is missing, the
                    // exception reaches the catch, which shows the generic snack.
                    RecentActivityObject objForRecentActivity = gson.fromJson(recentActivityResponse, RecentActivityObject.class);
                    int sizeOfListOfRecentActivityBars = objForRecentActivity.getListOfRecentActivityBars().size();

                    // Walks the list from its last entry to its first, so bars appear in reverse
                    // list order. For entries A (score 5) then B (score 9), the main chart shows 9
                    // then 5, and the dummy chart shows B then A.
                    for (int i = sizeOfListOfRecentActivityBars - 1; i >= 0; i--) {
                        RecentActivityObject.BarDetails barDetails = objForRecentActivity.getListOfRecentActivityBars().get(i);

                        datasetForBarChart.addBar(barDetails.getCurrentScore() + " · " + RecentActivityObject.getWhenPlayed(barDetails.getLastPlayed()), barDetails.getCurrentScore());
                        // Added at the same index as the bar above, so the dummy chart has one bar
                        // per entry in the same order. A value of 0 keeps these bars flat, so only
                        // their name labels show.
                        datasetForBarChartDummy.addBar(barDetails.getName(), 0);
                    }
                    // Only the main set is coloured; the dummy bars have zero height.
                    datasetForBarChart.setColor(ContextCompat.getColor(RecentActivity.this, R.color.seaGreen));
                    // Every start fetches again, so the bars of an earlier answer are dropped first.
                    barChartView.getData().clear();
                    barChartViewDummy.getData().clear();
                    barChartView.addData(datasetForBarChart);
                    barChartViewDummy.addData(datasetForBarChartDummy);
                    barChartView.setLabelsColor(ContextCompat.getColor(RecentActivity.this,R.color.fontColor));
                    barChartViewDummy.setLabelsColor(ContextCompat.getColor(RecentActivity.this,R.color.fontColor));
                    // The main chart animates in with cubic easing; the dummy chart is shown at
                    // once, with no animation.
                    Animation anim = new Animation(1000);
                    anim.setEasing(new CubicEase());
                    anim.setAlpha(3);
                    barChartView.show(anim);
                    barChartViewDummy.show();
                }
                else
                {
                    showSnack(getString(R.string.noConnectionMessage), getString(R.string.ohMessage));
                }
            }
            catch (Exception e)
            {
                // Any other failure while parsing or drawing ends in the generic snack.
                showSnack(getString(R.string.somethingWeirdHappened), getString(R.string.ohMessage));
            }
            finally
            {
                // The chart library's Animation class is imported, so the Android view animation
                // is named in full here.
                android.view.animation.Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                animFadeOut.setAnimationListener(new android.view.animation.Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(android.view.animation.Animation animation) {}

                    @Override
                    public void onAnimationEnd(android.view.animation.Animation animation)
                    {
                        progressBar.clearAnimation();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(android.view.animation.Animation animation) {}
                });
                // Skipped when the loader is no longer on screen; its fade-out listener then never
                // runs.
                if(progressBar.isShown())
                {
                    progressBar.startAnimation(animFadeOut);
                }
            }
        }
    }
}
