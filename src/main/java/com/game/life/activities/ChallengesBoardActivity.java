/*
 * Loads the player's stored score stats and profile settings from two SharedPreferences files when
 * the activity is created, then on each start sends them as query parameters to a remote endpoint
 * from a background task. A non-empty reply is trimmed and kept as challengesBoardJSON. A two-tab
 * pager of ChallengesBoardFragment instances, with arguments "challengesSent" and
 * "challengesReceived", is then built. A null or blank reply, or an exception, instead plays the
 * error sound when sound is enabled and shows an indefinite snackbar. In every case the progress
 * loader fades out once onPostExecute finishes, and the public getters expose the JSON, font,
 * players and sound flag.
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
import com.game.life.Fragments.ChallengesBoardFragment;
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

public class ChallengesBoardActivity extends FragmentActivity {

    /**
     * Holds the trimmed server reply and stays null until a fetch returns a non-blank body.
     */
    private String challengesBoardJSON;
    private Context context;
    //asset helpers
    private Typeface app_custom_font;
    /**
     * Visible while the fetch runs, then faded out and set to GONE in onPostExecute.
     */
    private DotLoader progressBar;
    //shared preferences
    private SharedPreferences sharedPreferencesGame;
    private SharedPreferences sharedPrefsSettings;
    private SharedPreferences.Editor sharedPreferenceSettingsEditor;
    // game specific settings
    private boolean isSoundEnabled;
    private MediaPlayer errorMediaPlayer;
    private MediaPlayer successMediaPlayer;
    //value-data
    //profile stats
    private String bestScoreString;
    /**
     * Like bestScoreString, these are read once in onCreate and sent unchanged on every fetch, so
     * stored values that change later reach the server only after the activity is recreated.
     */
    private String averageScoreString;
    private String currentScoreString;
    private String gamesPlayedString;
    private String oneSignalID;
    private String playerCountry;
    private String playerName;
    private String uniqueDeviceID;

    public String getChallengesBoardJSON() {
        return challengesBoardJSON;
    }

    public void setChallengesBoardJSON(String challengesBoardJSON) {
        this.challengesBoardJSON = challengesBoardJSON;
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
     * Reflects the setting read in the latest onResume, and is forced to false once onDestroy
     * runs.
     */
    public boolean isSoundEnabled() {
        return isSoundEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //lock to landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.challenge_board);
        //assign context
        context = this;
        //assign title and fonts
        TextView challengesBoardTitle = (TextView) findViewById(R.id.challengesBoardTitle);
        // The title uses the title font; app_custom_font, used for tab headers, comes from the
        // description font path.
        challengesBoardTitle.setTypeface(CustomFontCache.get(getString(R.string.title_font_url), context));
        app_custom_font = CustomFontCache.get(getString(R.string.description_font_url), context);
        progressBar = (DotLoader) findViewById(R.id.challengesBoardProgressBar);
        //init shared preferences
        sharedPreferencesGame = getSharedPreferences("gameScores", Context.MODE_PRIVATE);
        //init shared preferences for settings
        sharedPrefsSettings = getSharedPreferences("golAppSettings", Context.MODE_PRIVATE);
        sharedPreferenceSettingsEditor = sharedPrefsSettings.edit();
        //set value data
        //profile stats
        bestScoreString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.bestScore), 0));
        averageScoreString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.averageScore), 0));
        currentScoreString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.currentScore), 0));
        gamesPlayedString = String.valueOf(sharedPreferencesGame.getLong(getString(R.string.totalGames), 0));
        // Missing settings default to "", which is still sent as an empty parameter such as
        // "name=".
        oneSignalID = sharedPrefsSettings.getString(getString(R.string.playerIdOneSignal), "");
        playerCountry = sharedPrefsSettings.getString(getString(R.string.userCountry), "");
        playerName = sharedPrefsSettings.getString(getString(R.string.userName), "");
        //fetch device id, falling back to the android id
        uniqueDeviceID = sharedPreferencesGame.getString(getString(R.string.uniqueDeviceID), Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
        //init media players
        errorMediaPlayer = MediaPlayer.create(this, R.raw.error);
        successMediaPlayer = MediaPlayer.create(this, R.raw.timesup);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to this activity queries the server again and
        // rebuilds the pager.
        fetchChallengesBoardData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //fetch user settings from shared preferences
        isSoundEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isSoundEnabled), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch that ends after this may not start the players that are released below.
        isSoundEnabled = false;
        //release media player
        errorMediaPlayer.reset();
        errorMediaPlayer.release();
        // After this the fields are null, so every later start() call relies on the isSoundEnabled
        // check having been cleared above.
        errorMediaPlayer = null;
        successMediaPlayer.reset();
        successMediaPlayer.release();
        successMediaPlayer = null;
    }

    /**
     * The catch here only sees exceptions raised while creating or scheduling the task; network
     * failures are handled inside the task itself.
     */
    public void fetchChallengesBoardData() {
        try {
            // Argument order is fixed. doInBackground reads params[0]..params[7] as id, bs, as, cs,
            // gp, country, name, osID.
            new GetChallengesBoardData().execute(uniqueDeviceID, bestScoreString, averageScoreString, currentScoreString, gamesPlayedString,
                    playerCountry, playerName, oneSignalID);
        } catch (Exception e) {
            //if sound is enable play error sound
            if (isSoundEnabled) {
                errorMediaPlayer.start();
            }
            //trigger snack bar
            showSnack(getString(R.string.somethingWeirdHappened), getString(R.string.okMessage));
        }
    }

    /**
     * Posts its work to the UI thread, so it can be called from doInBackground as well as from the
     * UI thread.
     */
    public void showSnack(final String snackText, final String snackActionText) {
        //go operate on UI THREAD
        runOnUiThread(new Runnable() {
            public void run() {
                //display snack with an ok action
                Snackbar snack = Snackbar.make(findViewById(R.id.challengesBoardDetails), snackText, Snackbar.LENGTH_INDEFINITE).setAction(snackActionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //mark the first visit to the challenges board as done
                        SharedPreferences.Editor editor = sharedPreferencesGame.edit();
                        editor.putBoolean(getString(R.string.isFirstVisitToChallengesBoard), false);
                        editor.apply();
                    }
                });
                // change snack bar background color
                snack.getView().setBackgroundColor(ContextCompat.getColor(ChallengesBoardActivity.this, R.color.blackLight));
                //change snack-bar text font family
                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), ChallengesBoardActivity.this));
                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_action)).setTypeface(CustomFontCache.get(getString(R.string.description_font_url), ChallengesBoardActivity.this), Typeface.BOLD);
                //change snack bar text color
                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(ContextCompat.getColor(ChallengesBoardActivity.this, R.color.fontColor));
                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_action)).setTextColor(ContextCompat.getColor(ChallengesBoardActivity.this, R.color.seaGreen));
                snack.show();

            }
        });
    }

    /**
     * Takes eight String parameters in a fixed order, publishes no progress and returns the reply
     * line.
     */
    class GetChallengesBoardData extends AsyncTask<String, String, String> {

        /**
         * The base URL already ends with "?", so the first parameter is appended without a
         * separator.
         */
        private String getChallengesBoardURL = "https://api-server.example/getChallengesActivity?";

        private HttpsURLConnection httpsURLConnection;
        private BufferedReader bufferedReader;
        /**
         * Starts as "" and becomes null on a non-200 status; if an exception hits before either
         * assignment, "" is returned and onPostExecute treats it as a blank reply.
         */
        private String getChallengesBoardResponse = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                // For example, id "abc", scores 120, 80, 95, 14, country "IN", name "Player One"
                // and empty osID give
                // "...?id=abc&bs=120&as=80&cs=95&gp=14&country=IN&name=Player+One&osID=", since
                // URLEncoder turns spaces into "+".
                StringBuilder stringBuilder = new StringBuilder(getChallengesBoardURL);
                stringBuilder.append("id=" + URLEncoder.encode(params[0], "UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("bs=" + URLEncoder.encode(params[1], "UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("as=" + URLEncoder.encode(params[2], "UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("cs=" + URLEncoder.encode(params[3], "UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("gp=" + URLEncoder.encode(params[4], "UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("country=" + URLEncoder.encode(params[5], "UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("name=" + URLEncoder.encode(params[6], "UTF-8"));
                stringBuilder.append("&");
                stringBuilder.append("osID=" + URLEncoder.encode(params[7], "UTF-8"));
                URL url = new URL(stringBuilder.toString());
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // getResponseCode sends the request; only HTTP 200 leads to the body being read.
                if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(
                                    httpsURLConnection.getInputStream()));
                    // Only the first line of the body is kept, so anything after the first line
                    // break is dropped.
                    getChallengesBoardResponse = bufferedReader.readLine();
                    bufferedReader.close();
                } else {
                    // null marks a non-200 answer for onPostExecute.
                    getChallengesBoardResponse = null;
                }
            } catch (Exception e) {
                //if sound is enable play error sound
                if (isSoundEnabled) {
                    errorMediaPlayer.start();
                }
                //trigger snack bar
                showSnack(getString(R.string.noConnectionMessage), getString(R.string.okMessage));
            } finally {
                // The connection is null when building the URL failed before it was opened.
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
            // Yields the reply line, null for a non-200 status, or "" when an exception came
            // first.
            return getChallengesBoardResponse;
        }

        @Override
        protected void onPostExecute(String challengesBoardResponse) {
            try {
                if (challengesBoardResponse != null) {
                    // A reply of only whitespace counts as empty and takes the error branch.
                    if (!challengesBoardResponse.trim().isEmpty()) {
                        setChallengesBoardJSON(challengesBoardResponse.trim());
                        // Both tabs use the same fragment class; only the argument string passed
                        // to ChallengesBoardFragment.arguments differs.
                        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                                getSupportFragmentManager(), FragmentPagerItems.with(ChallengesBoardActivity.this)
                                .add(FragmentPagerItem.of(getString(R.string.youChallengedThem), ChallengesBoardFragment.class, ChallengesBoardFragment.arguments("challengesSent")))
                                .add(FragmentPagerItem.of(getString(R.string.theyChallengedYou), ChallengesBoardFragment.class, ChallengesBoardFragment.arguments("challengesReceived")))
                                .create());
                        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
                        viewPager.setAdapter(adapter);
                        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
                        viewPagerTab.setViewPager(viewPager);
                        // Each tab's header is looked up inside that tab, so every header gets the
                        // custom font.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            TextView tabHeader = (TextView) viewPagerTab.getTabAt(i).findViewById(R.id.tab_header);
                            tabHeader.setTypeface(app_custom_font);
                        }
                    } else {
                        //if sound is enable play error sound
                        if (isSoundEnabled) {
                            errorMediaPlayer.start();
                        }
                        //trigger snack bar
                        showSnack(getString(R.string.noConnectionMessage), getString(R.string.okMessage));
                    }
                } else {
                    //if sound is enable play error sound
                    if (isSoundEnabled) {
                        errorMediaPlayer.start();
                    }
                    //trigger snack bar
                    showSnack(getString(R.string.noConnectionMessage), getString(R.string.okMessage));
                }
            } catch (Exception e) {
                //if sound is enable play error sound
                if (isSoundEnabled) {
                    errorMediaPlayer.start();
                }
                //trigger snack bar
                showSnack(getString(R.string.errorMessage), getString(R.string.okMessage));
            } finally {
                //Function to fade out the progress bar
                Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The animation is cleared before hiding, so the finished fade does not
                        // linger on the view.
                        progressBar.clearAnimation();
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // isShown is false once the loader is GONE, for example on a second onStart fetch
                // after the first faded it out, so no fade starts and it stays hidden.
                if (progressBar.isShown()) {
                    progressBar.startAnimation(animFadeOut);
                }
            }
        }
    }
}
