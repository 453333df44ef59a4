/*
 * Shows a landscape leaderboard screen that refreshes on every start. The stored scores and
 * profile fields go to a background task as a query to a leaderboard endpoint. When a non-empty
 * one-line answer comes back, it is stored through setLeaderBoardJSON and four LeaderBoardFragment
 * tabs are built over a ViewPager. onCreate must run first, because it reads the preferences into
 * the string fields that fetchLeaderBoardData hands to the task, and onResume refreshes the sound
 * flag. Each failure path plays the error sound when enabled and shows an indefinite snack through
 * showSnack. The loader fades out once the task ends.
 */
package com.game.life.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bhargavms.dotloader.DotLoader;
import com.game.life.Fragments.LeaderBoardFragment;
import com.game.life.utils.JsonUtility;
import com.github.paolorotolo.appintro.CustomFontCache;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.quarks.life.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class LeaderBoardActivity extends FragmentActivity
{
    /**
     * Read from settings in onResume, true when unset. It keeps its default false until the first
     * onResume, and onDestroy forces it back to false.
     */
    private boolean isSoundEnabled;

    private Typeface app_custom_font;

    /**
     * Empty strings when the profile values were never saved; they are then sent as empty query
     * values.
     */
    private String playerCountry, playerName, oneSignalID;

    /**
     * Decimal text of the stored long counters, "0" when a counter is absent. They are built once
     * in onCreate, so a fetch on a later onStart sends the values read at creation.
     */
    private String bestScoreString, averageScoreString, currentScoreString, gamesPlayedString;

    private SharedPreferences sharedPreferencesGame;

    private SharedPreferences sharedPrefsSettings;

    private SharedPreferences.Editor sharedPreferenceSettingsEditor;

    /**
     * The id saved in gameScores, or the platform ANDROID_ID when none was saved; it is sent as
     * the id query value.
     */
    private String uniqueDeviceID;

    private Context context;

    private MediaPlayer errorMediaPlayer;

    /**
     * Trimmed response text, set in onPostExecute after null values are rewritten. It stays null
     * until a fetch succeeds.
     */
    private String leaderBoardJSON;

    private DotLoader progressBar;

    public String getLeaderBoardJSON() {
        return leaderBoardJSON;
    }

    public void setLeaderBoardJSON(String leaderBoardJSON) {
        this.leaderBoardJSON = leaderBoardJSON;
    }

    public Typeface getApp_custom_font() {
        return app_custom_font;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public MediaPlayer getErrorMediaPlayer() {
        return errorMediaPlayer;
    }

    public MediaPlayer getSuccessMediaPlayer() {
        return successMediaPlayer;
    }

    /**
     * Built from the timesup sound in onCreate. In this class it is only handed out by its getter
     * and released in onDestroy.
     */
    private MediaPlayer successMediaPlayer;

    public boolean isSoundEnabled() {
        return isSoundEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.leader_board);

        // Kept for the getter and for the font lookups below.
        context = this;

        TextView textViewLeaderBoardTitle = (TextView) findViewById(R.id.leaderBoardTitle);
        textViewLeaderBoardTitle.setTypeface(CustomFontCache.get(getString(R.string.title_font_url), context));

        app_custom_font = CustomFontCache.get(getString(R.string.description_font_url), context);

        progressBar = (DotLoader) findViewById(R.id.leaderBoardProgressBar);

        // "gameScores" holds the score counters and the device id, and "golAppSettings" holds the
        // profile and sound settings.
        sharedPreferencesGame = getSharedPreferences("gameScores", MODE_PRIVATE);
        sharedPrefsSettings = getSharedPreferences("golAppSettings", MODE_PRIVATE);
        sharedPreferenceSettingsEditor = sharedPrefsSettings.edit();

        bestScoreString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.bestScore), 0));
        averageScoreString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.averageScore), 0));
        currentScoreString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.currentScore), 0));
        gamesPlayedString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.totalGames), 0));

        oneSignalID = sharedPrefsSettings.getString(getString(R.string.playerIdOneSignal), "");
        playerCountry = sharedPrefsSettings.getString(getString(R.string.userCountry), "");
        playerName = sharedPrefsSettings.getString(getString(R.string.userName), "");
        // Java evaluates the default argument first, so ANDROID_ID is queried even when a stored
        // id exists.
        uniqueDeviceID = sharedPreferencesGame.getString(getString(R.string.uniqueDeviceID), Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Both players are built once here and released in onDestroy. The error player is started
        // on each failure path while sound is enabled.
        errorMediaPlayer = MediaPlayer.create(this, R.raw.error);
        successMediaPlayer = MediaPlayer.create(this, R.raw.timesup);
    }

    @Override
    public void onStart(){
        super.onStart();
        // This runs on every start, so coming back to this screen sends a new request and rebuilds
        // the tabs when the request succeeds.
        fetchLeaderBoardData();
    }
    @Override
    protected void onPause() { super.onPause(); }

    @Override
    protected void onResume()
    { super.onResume();
        // Read here rather than in onCreate, so a sound change made while this screen was paused
        // takes effect on return. onStart runs before this, so on first launch a failure caught in
        // fetchLeaderBoardData still sees false.
        isSoundEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isSoundEnabled), true);}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A fetch that ends after this may not start the players that are released below.
        isSoundEnabled = false;
        // Each player is reset, then released, and its field nulled. No code here can then reach
        // the released object.
        errorMediaPlayer.reset();
        errorMediaPlayer.release();
        errorMediaPlayer = null;

        successMediaPlayer.reset();
        successMediaPlayer.release();
        successMediaPlayer = null;
    }

    /**
     * The argument order must match the params indices in doInBackground: id, best, average,
     * current, games played, country, name, OneSignal id.
     */
    public void fetchLeaderBoardData()
    {
        try
        {
            // execute only queues the task, so this catch sees failures to start it. Network
            // errors are handled inside doInBackground.
            new GetLeaderBoardData().execute(uniqueDeviceID, bestScoreString, averageScoreString, currentScoreString, gamesPlayedString, playerCountry, playerName, oneSignalID);
        }
        catch (Exception e)
        {
            if(isSoundEnabled) errorMediaPlayer.start();
            showSnack(getString(R.string.somethingWeirdHappened), getString(R.string.okMessage));
        }
    }

    /**
     * Posts to the UI thread, so it may be called from doInBackground. The snack stays until
     * dismissed. Its action, whatever the message, writes false for isFirstVisitToLeaderBoard in
     * gameScores.
     */
    public void showSnack(final String snackText, final String snackActionText)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Snackbar snack = Snackbar.make(findViewById(R.id.leaderBoardDetails), snackText, Snackbar.LENGTH_INDEFINITE).setAction(snackActionText, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SharedPreferences.Editor editor = sharedPreferencesGame.edit();
                        editor.putBoolean(getString(R.string.isFirstVisitToLeaderBoard), false);
                        editor.apply();
                    }
                });
                // Restyles the stock Snackbar views found by their library ids: dark background,
                // custom font, bold action text and separate text and action colours.
                snack.getView().setBackgroundColor(ContextCompat.getColor(LeaderBoardActivity.this, R.color.blackLight));
                ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), LeaderBoardActivity.this));
                ((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), LeaderBoardActivity.this), Typeface.BOLD);
                ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(LeaderBoardActivity.this, R.color.fontColor));
                ((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTextColor(ContextCompat.getColor(LeaderBoardActivity.this, R.color.seaGreen));
                snack.show();
            }
        });
    }

    /**
     * Takes the eight values in the order fetchLeaderBoardData passes them. It returns the first
     * line of the response, null for a non-200 status, or "" after an exception.
     */
    class GetLeaderBoardData extends AsyncTask<String, String, String>
    {
        private HttpsURLConnection httpsURLConnection;
        private BufferedReader bufferedReader;
        /**
         * Starts as "". If doInBackground catches an exception, "" is returned, so onPostExecute
         * takes its empty branch and shows a second no-connection snack.
         */
        private String getLeaderBoardResponse = "";
        private String getLeaderBoardURL = "https://game-backend.example/getLeaderBoard?";

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                StringBuilder stringBuilder = new StringBuilder(getLeaderBoardURL);
                // Each value is URL-encoded as UTF-8 and joined with "&". A name such as Ann Lee
                // goes out as name=Ann+Lee, and a missing best score as bs=0.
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
                // Only a 200 status is read. Any other code yields null, which onPostExecute
                // reports as no connection.
                if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    // Only the first line of the body is kept, so the JSON must arrive on one
                    // line. An empty body makes readLine return null.
                    getLeaderBoardResponse = bufferedReader.readLine();
                    bufferedReader.close();
                }
                else
                {
                    getLeaderBoardResponse = null;
                }
            }
            catch (Exception e)
            {
                // This runs on the background thread; showSnack moves the message to the UI thread
                // itself.
                if(isSoundEnabled) errorMediaPlayer.start();
                showSnack(getString(R.string.noConnectionMessage), getString(R.string.okMessage));
            }
            finally
            {
                // The connection is null when building the URL failed before it was opened.
                if(httpsURLConnection != null) httpsURLConnection.disconnect();
            }
            return getLeaderBoardResponse;
        }

        @Override
        protected void onPostExecute(String leaderBoardResponse)
        {
            // Runs on the UI thread with the value doInBackground returned.
            try
            {
                // Null, empty and whitespace-only answers all go to the else branch.
                if(leaderBoardResponse != null && !leaderBoardResponse.trim().isEmpty())
                {
                    // Every JSON null value becomes an empty string literal, so null values reach
                    // the tabs as "". The letters null inside a name stay as they are.
                    leaderBoardResponse = JsonUtility.replaceNullsWithEmptyStrings(leaderBoardResponse);
                    setLeaderBoardJSON(leaderBoardResponse.trim());

                    // Four tabs, each a LeaderBoardFragment whose arguments carry a different key.
                    // The order of the add calls is the order of the tabs in the strip.
                    FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), FragmentPagerItems.with(LeaderBoardActivity.this).add(FragmentPagerItem.of(getString(R.string.globalRanking), LeaderBoardFragment.class, LeaderBoardFragment.arguments("rankersByBestScore"))).add(FragmentPagerItem.of(getString(R.string.bestScores), LeaderBoardFragment.class, LeaderBoardFragment.arguments("leadersByBestScore"))).add(FragmentPagerItem.of(getString(R.string.averageScores), LeaderBoardFragment.class, LeaderBoardFragment.arguments("leadersByAvgScore"))).add(FragmentPagerItem.of(getString(R.string.gamesPlayed), LeaderBoardFragment.class, LeaderBoardFragment.arguments("leadersByGamesPlayed"))).create());

                    ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
                    viewPager.setAdapter(adapter);

                    SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
                    // Binding creates the tab views from the pager's adapter, so the font loop
                    // below can only find them after this call.
                    viewPagerTab.setViewPager(viewPager);

                    // tab_header is looked up inside each tab of the strip, not the activity layout.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        TextView tabHeader = (TextView) viewPagerTab.getTabAt(i).findViewById(R.id.tab_header);
                        tabHeader.setTypeface(app_custom_font);
                    }
                }
                else
                {
                    if(isSoundEnabled) errorMediaPlayer.start();
                    showSnack(getString(R.string.noConnectionMessage), getString(R.string.okMessage));
                }
            }
            catch (Exception e)
            {
                // Any exception while storing the answer or building the tabs ends in the generic
                // error snack.
                if(isSoundEnabled) errorMediaPlayer.start();
                showSnack(getString(R.string.errorMessage), getString(R.string.okMessage));
            }
            finally
            {
                // Runs after success and failure alike, so the loader fades out whether or not the
                // tabs were built.
                Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                animFadeOut.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Clearing the finished animation before hiding keeps it from being drawn
                        // again. GONE also frees the loader's layout space.
                        progressBar.clearAnimation();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                // Skipped when the loader is not on screen, for example after an earlier fetch
                // already hid it; the listener then never runs.
                if(progressBar.isShown())
                {
                    progressBar.startAnimation(animFadeOut);
                }
            }
        }
    }
}
