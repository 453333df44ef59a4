/*
 * Builds the landscape main menu. It reads saved scores and player settings from two preference
 * files and paints an animated background of randomly greyed triangles, cycling gradients and
 * fading stars. It wires five buttons to other screens or to a more-options dialog. On a
 * first-time launch it records the push player id, asks the server to restore older data and turns
 * sound and vibration off; on later resumes it prompts for a missing name or country. Each start
 * asks the server for a pending challenge in an AsyncTask and shows it as a snackbar whose action
 * stores the challenge in settings before opening the game screen.
 */
package com.game.life.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.game.life.services.SendNotificationService;
import com.game.life.utils.GradientBackgroundPainter;
import com.game.life.utils.JsonUtility;
import com.game.life.views.BackgroundStarsView;
import com.github.paolorotolo.appintro.CustomFontCache;
import com.manolovn.trianglify.TrianglifyView;
import com.manolovn.trianglify.generator.color.ColorGenerator;
import com.manolovn.trianglify.generator.point.RegularPointGenerator;
import com.onesignal.OneSignal;
import com.quarks.life.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Most fields are filled once in onCreate. The score strings are snapshots taken there, so later
 * preference writes do not change what the restore request sends. userName and userCountry mirror
 * the settings file and are re-read after each write to it.
 */
public class SplashActivity extends Activity {
    /**
     * variables related to splash screen
      */
    private SharedPreferences sharedPrefsSettings;
    /**
     * One editor is shared by every callback in the class; each group of puts is followed by apply
     * or commit, and a put with neither would not be saved.
     */
    private SharedPreferences.Editor settingsEditor;
    /**
     * Holds the best, average and current scores, the total games count and the stored score list
     * that gates the score graph.
     */
    private SharedPreferences sharedPrefsScores;
    private SharedPreferences.Editor scoresEditor;

    private ImageButton viewLeaderBoardButton;
    private ImageButton moreOptionsButton;
    private ImageButton startPlayButton;
    private ImageButton viewRecentActivityButton;
    private ImageButton viewChallengesBoardButton;

    /**
     * Maps a country display name to its two-letter code. A TreeMap keeps the keys in natural
     * String order, so the country dialog lists them alphabetically without extra sorting.
     */
    private Map<String,String> flagMap;

    /**
     * Read from the same key as userName but defaulting to "Guest" rather than "". It is only sent
     * with the restore request, while userName drives the menu label and the prompts.
     */
    private String playerName;
    private FrameLayout splashBackGround;

    private GradientBackgroundPainter gradientBackgroundPainter;
    private TrianglifyView trianglifyView;
    private BackgroundStarsView backgroundStarsView;

    private Random random;

    private Animation slideLeftAnimation,slideRightAnimation;

    /**
     * Refreshed on every onResume, so a sound setting changed on another screen applies once the
     * menu is shown again.
     */
    private boolean isSoundEnabled;
    private MediaPlayer menuSelectedMediaPlayer;

    private Animation starAnimFadeInOut;

    // progress bar
    private Animation animFadeOut;

    private LinearLayout progressBar;

    private String  playerCountry;

    /**
     * Sent as the id parameter of the restore request.
     */
    private String  uniqueDeviceID;
    private String  bestScoreString;
    private String  averageScoreString;
    private String  currentScoreString;
    private Long    bestScore;
    private Long    averageScore;
    private Long    currentScore;
    private String  gamesPlayedString;

    private String  userName;
    private String  userCountry;

    /**
     * The page id is used for the older app deep-link form, and the URL for the newer form and for
     * the browser fallback.
     */
    private String  FACEBOOK_PAGE_ID = "examplepage";
    private String  FACEBOOK_URL = "https://www.facebook.com/ExamplePage";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locking to landscape before inflating means the display metrics read below describe the
        // landscape size that the stars view is given.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.splash_screen);

        // to get the screen width and height using Display Metrics
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        /******************* Splash screen code *********************************/
        // getting the following preferences for this app if available
        sharedPrefsSettings = getSharedPreferences("golAppSettings", MODE_PRIVATE);
        sharedPrefsScores = getSharedPreferences("gameScores", MODE_PRIVATE);
        settingsEditor = sharedPrefsSettings.edit();
        scoresEditor = sharedPrefsScores.edit();

        random = new Random();

        // Prefers an id already stored in the scores file, and only when none exists falls back to
        // the platform ANDROID_ID.
        uniqueDeviceID = sharedPrefsScores.getString(getString(R.string.uniqueDeviceID),
                Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID));

        // Missing scores default to 0, so a new install sends "0" for best, average and current
        // score.
        bestScore = sharedPrefsScores.getLong(getString(R.string.bestScore),0L);
        averageScore = sharedPrefsScores.getLong(getString(R.string.averageScore),0L);
        currentScore = sharedPrefsScores.getLong(getString(R.string.currentScore),0L);
        // The total games count is stored as a long and turned into a string only for the restore
        // request.
        gamesPlayedString = String.valueOf(sharedPrefsScores.getLong(getString(R.string.totalGames),0));
        bestScoreString = String.valueOf(bestScore);
        averageScoreString = String.valueOf(averageScore);
        currentScoreString = String.valueOf(currentScore);

        playerCountry = sharedPrefsSettings.getString(getString(R.string.userCountry), "");
        playerName = sharedPrefsSettings.getString(getString(R.string.userName), "Guest");

        trianglifyView = (TrianglifyView) findViewById(R.id.trianglify_view);
        trianglifyView.getDrawable().setCellSize(75);
        trianglifyView.getDrawable().setVariance(100);
        trianglifyView.getDrawable().setPointGenerator(new RegularPointGenerator());

        // custom color generation
        trianglifyView.getDrawable().setColorGenerator(new ColorGenerator() {
            @Override
            public int nextColor() {
                // nextInt(4) yields 0 to 3, and each value picks one of four translucent greys; 3
                // falls through to the final else.
                int colorInteger = random.nextInt(4);
                if(colorInteger==0)
                    return ContextCompat.getColor(SplashActivity.this, R.color.transparentGrey0);
                else if(colorInteger==1)
                    return ContextCompat.getColor(SplashActivity.this,R.color.transparentGrey1);
                else if(colorInteger==2)
                    return ContextCompat.getColor(SplashActivity.this,R.color.transparentGrey2);
                else
                    return ContextCompat.getColor(SplashActivity.this,R.color.transparentGrey3);
            }
            // The colours do not depend on how many are requested, so the count is ignored.
            @Override
            public void setCount(int size) {}
        });

        splashBackGround = (FrameLayout) findViewById(R.id.splashScreen);

        // The gradient painter cycles the splash background through these four drawables. It is
        // started below and stopped in onDestroy.
        int[] splashGradient = { R.drawable.gradient_blue,R.drawable.gradient_red,
                R.drawable.gradient_green,R.drawable.gradient_game_bg};

        TextView nameTextView = (TextView) findViewById(R.id.appName);
        nameTextView.setTypeface(CustomFontCache.get(
                getString(R.string.title_font_url), SplashActivity.this));

        TextView authorTextView = (TextView) findViewById(R.id.author);
        authorTextView.setTypeface(CustomFontCache.get(
                getString(R.string.description_font_url), SplashActivity.this));

        backgroundStarsView = (BackgroundStarsView) findViewById(R.id.backGroundStarsLayout);
        backgroundStarsView.setContext(SplashActivity.this);
        // The stars view is given the full screen size in pixels, with height and width taken from
        // the metrics read above.
        backgroundStarsView.setViewHeight(displaymetrics.heightPixels);
        backgroundStarsView.setViewWidth(displaymetrics.widthPixels);

        gradientBackgroundPainter = new GradientBackgroundPainter(splashBackGround,splashGradient);
        gradientBackgroundPainter.start();

        viewLeaderBoardButton = (ImageButton)findViewById(R.id.leaderBoardBtnBtn);
        moreOptionsButton = (ImageButton)findViewById(R.id.moreBtn);
        viewChallengesBoardButton = (ImageButton)findViewById(R.id.viewChallengesBoardButton);
        viewRecentActivityButton = (ImageButton)findViewById(R.id.viewRecentActivityButton);
        startPlayButton = (ImageButton) findViewById(R.id.startPlayBtn);

        // The empty default lets the trim().isEmpty() checks in the menu and in onResume tell that
        // no name or country has been saved yet.
        userName = sharedPrefsSettings.getString(getString(R.string.userName), "");
        userCountry = sharedPrefsSettings.getString(getString(R.string.userCountry), "");

        // One player serves every menu click sound. It is released in onDestroy.
        menuSelectedMediaPlayer = MediaPlayer.create(SplashActivity.this, R.raw.menu);
        // Load the animations
        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        Animation animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        slideLeftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);
        slideRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right);

        // The map starts empty and is filled only when the country dialog is about to open.
        flagMap = new TreeMap<>();

        starAnimFadeInOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.star_fade_in_out);
        // The stars are visible only while the fade animation runs. onResume starts the animation
        // and onPause clears it.
        starAnimFadeInOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                backgroundStarsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                backgroundStarsView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // Set animations for UI
        nameTextView.setAnimation(animFadeIn);

        TextView welcomeMessageTextView = (TextView) findViewById(R.id.welcomeSpace);
        welcomeMessageTextView.setAnimation(animSlideDown);

        // Set font
        welcomeMessageTextView.setTypeface(CustomFontCache.get(
                getString(R.string.raleway_font_url),SplashActivity.this));

        // isFirstTime defaults to true and stays true until the play button or the restore
        // snackbar's action clears it. This branch therefore runs on every launch until then.
        if (sharedPrefsSettings.getBoolean(getString(R.string.isFirstTime), true)) {
            setPlayerIdForOneSignal();
            welcomeMessageTextView.setText(getString(R.string.welcomeMsg));
            // Runs after the push id request. The restore call reads whatever player id the
            // settings hold at that moment, and sends "" if none is stored yet.
            checkForDataRestoreIfExistingUser();
            // commit writes synchronously, so the settings file holds sound off before onResume
            // reads isSoundEnabled.
            settingsEditor.putBoolean(getString(R.string.isSoundEnabled), false);
            settingsEditor.putBoolean(getString(R.string.isVibrationEnabled), false);
            settingsEditor.commit();
        } else {
            welcomeMessageTextView.setText(getString(R.string.chooseWiselyMsg));
        }

        animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        progressBar = (LinearLayout) findViewById(R.id.splashScreenProgressBar);

        // At the end of the fade the animation is cleared first, so the progress bar can be hidden
        // with GONE.
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressBar.startAnimation(animFadeOut);

        /*************** onclick methods and notification manager for splash screen code ********************/
        setNotificationManager();

        // Each navigation button plays the menu sound when enabled, then opens its screen with the
        // same slide transition.
        viewLeaderBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSoundEnabled) {
                    menuSelectedMediaPlayer.start();
                }
                Intent intent = new Intent(SplashActivity.this, LeaderBoardActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        viewRecentActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSoundEnabled) {
                    menuSelectedMediaPlayer.start();
                }
                Intent intent = new Intent(SplashActivity.this, RecentActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        viewChallengesBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSoundEnabled) {
                    menuSelectedMediaPlayer.start();
                }
                Intent intent = new Intent(SplashActivity.this, ChallengesBoardActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        // more_options listener
        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSoundEnabled) {
                    menuSelectedMediaPlayer.start();
                }

                // Indexes follow the order of the adapter.add calls below: 0 name, 1 rate, 2
                // instructions, 3 score graph, 4 share, 5 social page, 6 feedback. Reordering the
                // items requires reordering these branches.
                MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                        // The name prompt and the country prompt are both opened, even when a name
                        // or country is already saved.
                        if (index==0) {
                            askForUserName();
                            askForUserCountry();
                        }
                        else if(index == 1) {
                            // Tries the store app's market scheme first. If no activity handles
                            // it, ActivityNotFoundException sends the user to the store's web page
                            // for the same package.
                            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                            }
                        }
                        else if(index == 2) {
                                Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                        else if(index == 3) {
                            // The score graph opens only when the scores file holds a non-blank
                            // score list; otherwise a toast asks the user to play first.
                            if (!sharedPrefsScores.getString(getString(R.string.scores), "").trim().isEmpty()) {
                                Intent intent = new Intent(SplashActivity.this, GameScoreActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            } else {
                                Toast.makeText(SplashActivity.this, getString(R.string.playFirst), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if(index == 4) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // The shared store link carries an osID parameter with the stored push
                            // player id. The parameter is empty if no id has been saved.
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    "Hey, I found this cool one minute game! Let's play together #GameOfLife. " + Uri.parse("https://play.google.com/store/apps/details?id=" +
                                            getApplicationContext().getPackageName() + "&osID=" + sharedPrefsSettings.getString(getString(R.string.playerIdOneSignal), "")));
                            intent.setType("text/plain");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(Intent.createChooser(intent, "Share via"));
                        }
                        else if(index == 5) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The URL form depends on whether the page's app is installed; see
                            // getFacebookPageURL.
                            String facebookUrl = getFacebookPageURL(SplashActivity.this);
                            intent.setData(Uri.parse(facebookUrl));
                            startActivity(intent);
                        }
                        else if(index == 6) {
                            // A mailto URI with a preset subject and body, offered through a
                            // chooser of mail apps.
                            Intent intent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts(
                                            "mailto","feedback@developer.example", null));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback regarding Game of Life");
                            intent.putExtra(Intent.EXTRA_TEXT, "Hey I loved it! :)");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(Intent.createChooser(intent, "Choose an Email client"));
                        }
                    }
                });

                // The first item's label depends on whether a name is saved, but both versions
                // land on index 0 and reopen the prompts.
                if (userName.trim().isEmpty()) {
                    adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                            .content(R.string.whatsYourName)
                            .icon(R.drawable.ic_account_circle_black_24dp)
                            .iconPaddingDp(8)
                            .backgroundColor(Color.WHITE)
                            .build());
                } else {
                    adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                            .content(getString(R.string.hi) + " " + userName + "!")
                            .icon(R.drawable.ic_account_circle_black_24dp)
                            .iconPaddingDp(8)
                            .backgroundColor(Color.WHITE)
                            .build());
                }

                adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                        .content(R.string.rateGame)
                        .icon(R.drawable.ic_stars_black_24dp)
                        .iconPaddingDp(8)
                        .backgroundColor(Color.WHITE)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                        .content(R.string.instructions)
                        .icon(R.drawable.ic_info_black_24dp)
                        .iconPaddingDp(8)
                        .backgroundColor(Color.WHITE)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                        .content(R.string.viewScoreGraph)
                        .icon(R.drawable.ic_timeline_black_24dp)
                        .iconPaddingDp(8)
                        .backgroundColor(Color.WHITE)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                        .content(R.string.shareGame)
                        .icon(R.drawable.ic_share_black_24dp)
                        .iconPaddingDp(8)
                        .backgroundColor(Color.WHITE)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                        .content(R.string.likeOnFacebook)
                        .icon(R.drawable.ic_thumb_up_black_24dp)
                        .iconPaddingDp(8)
                        .backgroundColor(Color.WHITE)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(SplashActivity.this)
                        .content(R.string.sendFeedback)
                        .icon(R.drawable.ic_feedback_black_24dp)
                        .iconPaddingDp(8)
                        .backgroundColor(Color.WHITE)
                        .build());

                // The same custom font is passed for both typeface slots of the dialog.
                new MaterialDialog.Builder(SplashActivity.this)
                        .adapter(adapter, null)
                        .typeface(CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this),
                                CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this))
                        .show();
            }
        });

        // Navigate to the intro on first launch, otherwise to the game screen
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSoundEnabled) {
                    menuSelectedMediaPlayer.start();
                }

                // The first press opens the intro and clears isFirstTime. Every later press goes
                // straight to the game screen.
                if (sharedPrefsSettings.getBoolean(getString(R.string.isFirstTime), true)) {
                    Intent i = new Intent(SplashActivity.this, IntroActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    // Once the flag is cleared, the next onResume prompts for any missing name or
                    // country.
                    settingsEditor.putBoolean(getString(R.string.isFirstTime), false);
                    settingsEditor.apply();
                } else {
                        // main game
                        Intent intent = new Intent(SplashActivity.this, ArenaActivity.class);
                        // The game screen is started with NEW_TASK, unlike the other menu targets.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drawing and the fade animation stop while paused, and onResume restarts both.
        backgroundStarsView.stopDrawingChild();
        backgroundStarsView.clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The default of true applies only when the key was never written. A first-time launch has
        // already written false in onCreate.
        isSoundEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isSoundEnabled), true);
        backgroundStarsView.startDrawingChild();
        backgroundStarsView.startAnimation(starAnimFadeInOut);

        // Prompts only after the first-time flag is cleared. For example, returning from the intro
        // with no name and no country saved opens both dialogs.
        if ((!sharedPrefsSettings.getBoolean(getString(R.string.isFirstTime), true))
                && (userName.trim().isEmpty())) {
            askForUserName();
        }

        if ((!sharedPrefsSettings.getBoolean(getString(R.string.isFirstTime), true))
                && (userCountry.trim().isEmpty())) {
            askForUserCountry();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Runs on every start, including returns from other screens, so a pending challenge is
            // fetched again each time. A missing player id is sent as "", and any exception is
            // ignored.
            new GetPendingChallenges().execute(sharedPrefsSettings.getString(getString(R.string.playerIdOneSignal), ""));
        } catch (Exception ignored) { }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the gradient cycling and frees the media player created in onCreate.
        gradientBackgroundPainter.stop();
        menuSelectedMediaPlayer.reset();
        menuSelectedMediaPlayer.release();
        menuSelectedMediaPlayer = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void askForUserName() {
        // The dialog cannot be dismissed without saving, and it limits the input to 2 to 10
        // characters, using the reddish colour for out-of-range text.
        new MaterialDialog.Builder(SplashActivity.this)
                .title(R.string.yourNamePlease)
                .inputRangeRes(2, 10, R.color.reddish)
                .icon(ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_24dp))
                .cancelable(false)
                .widgetColorRes(R.color.purple)
                .typeface(CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this),
                        CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this))
                .positiveText(getString(R.string.save))
                .positiveColor(ContextCompat.getColor(this,R.color.seaGreenDark))
                .titleColor(ContextCompat.getColor(this,R.color.bgColor))
                .input(null, null, false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Blank input is ignored. Otherwise the trimmed name is saved and
                                // userName is re-read from settings, so the menu label and the
                                // onResume check see it.
                                if (input != null
                                        && !input.toString().trim().isEmpty()) {
                                    settingsEditor.putString(getString(R.string.userName),
                                            input.toString().trim());
                                    settingsEditor.apply();
                                    userName = sharedPrefsSettings.getString(getString(R.string.userName), "");
                                }
                            }
                        }).show();
    }

    // method to choose the user country in the app and save it in the sharedPreferences
    private void askForUserCountry() {
        // Fills the map before building the dialog, because the list items are its keys. Repeated
        // calls overwrite the same keys, so the list never gains duplicates.
        cacheFlagPicker();
        new MaterialDialog.Builder(SplashActivity.this)
                .title(R.string.yourCountryPlease)
                .widgetColorRes(R.color.purple)
                .items()
                .items(flagMap.keySet())
                .cancelable(false)
                .typeface(CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this),
                        CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this))
                .itemsCallbackSingleChoice(-1,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence name) {
                                // No item is preselected. The chosen display name is looked up to
                                // get its code, which is stored and mirrored into userCountry.
                                // Returning true accepts the choice.
                                settingsEditor.putString(getString(R.string.userCountry), flagMap.get(name));
                                settingsEditor.apply();
                                userCountry = sharedPrefsSettings.getString(getString(R.string.userCountry), "");
                                return true;
                            }
                        }).show();

    }

    private void setPlayerIdForOneSignal() {
        // Stores the push player id once the library reports it. This id is later sent as osID in
        // the share link, the challenge lookup and the restore request.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                settingsEditor.putString(getString(R.string.playerIdOneSignal), userId);
                settingsEditor.apply();
            }
        });
    }

    /**
     * schedules a repeating alarm that triggers SendNotificationService every 24 hours.
     */
    public void setNotificationManager() {
        Intent intent =new Intent(this, SendNotificationService.class);
        // Request code 0 and flags 0 identify this broadcast PendingIntent. The alarm below reuses
        // it each time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first trigger is one day from now, and it repeats daily after that.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    // method which returns the page URL, using the Facebook app's scheme when the app is installed
    public String getFacebookPageURL(Context context) {
        // Returns an app deep link when the package is installed. The installed version code
        // chooses between the newer facewebmodal form and the older page-id form. When the package
        // is absent, NameNotFoundException returns the plain web URL.
        PackageManager packageManager = context.getPackageManager();
        String facebookNewUrl;
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                facebookNewUrl = "fb://facewebmodal/f?href=" +FACEBOOK_URL;
            } else {
                facebookNewUrl = "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
        return facebookNewUrl;
    }

    private void showSnackForChallenge(final String snackText, final String challengeID, final String
            challengerOSID, final String challengerName, final String challengedScore, final String
            challengedAt) {
        // Called from onPostExecute, and the snackbar is built on the UI thread through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // LENGTH_INDEFINITE keeps the challenge visible until the user acts on it or
                // swipes it away.
                final Snackbar snack = Snackbar.make(findViewById(R.id.splashScreenContainer), snackText,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("GO \u25ba", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Turns on challenge mode and stores the challenge id, the score
                                // to beat, the challenger's push id and name before the game
                                // screen opens.
                                settingsEditor.putBoolean(getString(R.string.isChallengeModeEnabled), true);
                                settingsEditor.putString(getString(R.string.challengeID), challengeID);
                                // challengedScore must parse as a long. Long.valueOf throws
                                // NumberFormatException otherwise, and that happens before apply
                                // is reached.
                                settingsEditor.putLong(getString(R.string.challengeModeScore), Long.valueOf(challengedScore));
                                settingsEditor.putString(getString(R.string.challengerOneSignalID), challengerOSID);
                                settingsEditor.putString(getString(R.string.challengerName), challengerName);
                                settingsEditor.apply();

                                if (isSoundEnabled) {
                                    menuSelectedMediaPlayer.start();
                                }

                                // ask for notification policy access on API 23 and above
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // On API 23 and later, the notification policy access settings
                                // open first if that access is not granted. The game screen is
                                // started right after in either case.
                                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M &&
                                        !notificationManager.isNotificationPolicyAccessGranted()) {

                                    Intent intent = new Intent( Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    startActivity(intent);
                                }

                                // The challenge path starts the game screen with NEW_TASK, just as
                                // the play button does.
                                Intent intent = new Intent(SplashActivity.this, ArenaActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        });


                final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();

                // Detects a horizontal swipe on the snackbar. ACTION_DOWN records the start x, and
                // ACTION_UP compares it with the end x.
                layout.setOnTouchListener(new View.OnTouchListener() {

                    // x1 and x2 are kept between events in the listener's own fields. MIN_DISTANCE
                    // is in the touch event's x units.
                    float x1, x2;
                    final int MIN_DISTANCE = 150;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                x1 = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                x2 = event.getX();
                                float deltaX = x2 - x1;
                                // Swipes shorter than 150 do nothing. For example, a touch going
                                // down at 400 and up at 200 gives deltaX -200, which exceeds 150,
                                // so the snackbar slides left and is dismissed.
                                if (Math.abs(deltaX) > MIN_DISTANCE)
                                {
                                    if(x2 > x1) {
                                        layout.startAnimation(slideRightAnimation);
                                    } else {
                                        layout.startAnimation(slideLeftAnimation);
                                    }
                                    snack.dismiss();
                                }
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling still runs.
                        return false;
                    }
                });


                // background color of the snackbar
                snack.getView().setBackgroundColor(
                        ContextCompat.getColor(SplashActivity.this, R.color.blackLight));

                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(
                        CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this));

                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(
                        ContextCompat.getColor(SplashActivity.this, R.color.fontColor));

                // text color for snackbar action
                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_action)).setTextColor(
                        ContextCompat.getColor(SplashActivity.this,R.color.seaGreen));
                snack.show();
            }
        });
    }

    /**
     * Fetches at most one pending challenge for the push id in params[0]. doInBackground reads
     * only the first line of a 200 response. Any other status gives null. An exception leaves the
     * field's initial "" unless a value was already assigned. onPostExecute turns a non-blank
     * result into the snackbar.
     */
    class GetPendingChallenges extends AsyncTask<String, String, String> {

        private HttpsURLConnection httpsURLConnection;
        private BufferedReader bufferedReader;
        private String getPendingChallengesURL =
            "https://game-backend.example/getPendingChallenges?";
        private String getPendingChallengesResponse = "";


        @Override
        protected String doInBackground(String... params) {
            try {
                StringBuilder stringBuilder =new StringBuilder(getPendingChallengesURL);
                // The id is URL-encoded as UTF-8, so an empty id still produces a valid "osID="
                // query.
                stringBuilder.append("osID=" + URLEncoder.encode(params[0], "UTF-8"));

                URL url = new URL(stringBuilder.toString());
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // Only the first line is read, so the whole JSON object must arrive on one line.
                if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    getPendingChallengesResponse = bufferedReader.readLine();
                    bufferedReader.close();
                } else {
                    getPendingChallengesResponse = null;
                }

            } catch(Exception ignored) { } finally {
                // The connection is closed whether the request succeeded, failed or threw.
                if(httpsURLConnection != null) httpsURLConnection.disconnect();
            }
            return getPendingChallengesResponse;
        }

        @Override
        protected void onPostExecute(String getPendingChallengesResponse) {
            try {
                // A null or blank response shows nothing. A parse failure or missing key is
                // swallowed by the outer catch, and no snackbar appears.
                if (getPendingChallengesResponse != null && !getPendingChallengesResponse.trim().isEmpty()) {
                        // Every JSON null value becomes an empty JSON string, so the getString
                        // calls below read "" for those fields. String values stay as they are.
                        getPendingChallengesResponse = JsonUtility.replaceNullsWithEmptyStrings(getPendingChallengesResponse);
                        JSONObject jsonObject = new JSONObject(getPendingChallengesResponse);

                        // getString throws for any missing key, so all five fields must be
                        // present.
                        String challengeID = jsonObject.getString("CID");
                        String challengerOSID = jsonObject.getString("challengerOSID");
                        String challengerName = jsonObject.getString("challengerName");
                        String challengedScore = jsonObject.getString("challengedScore");
                        String challengedAt = jsonObject.getString("challengedAt");
                        String timeAgo = null;

                        try {
                            // challengedAt must be epoch milliseconds in text. If it is not,
                            // timeAgo stays null and the message leaves out the time phrase.
                            timeAgo = getChallengedAtTime(Long.valueOf(challengedAt));
                        } catch(Exception ignored) { }

                        String challengeMsg;
                        // For example, timeAgo "3 hours ago" gives "… challenged you 3 hours ago
                        // to beat 120 …"; without it the message reads "… challenged you to beat
                        // 120 …".
                        if (timeAgo != null && !timeAgo.trim().isEmpty()) {
                            challengeMsg = "\u2299 " + challengerName +
                                    " challenged you " + timeAgo + " to beat " + challengedScore + " in your next match!";
                        } else {
                            challengeMsg = "\u2299 " + challengerName +
                                    " challenged you to beat " + challengedScore + " in your next match!";
                        }

                        showSnackForChallenge(challengeMsg, challengeID, challengerOSID, challengerName, challengedScore, challengedAt);
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Sends the local profile and scores to the server and, if the server answers with stored
     * data, writes that data back into the preference files. It uses the same single-line read and
     * null-on-error rules as the challenge lookup.
     */
    class GetHistoricalDataIfExistingUser extends AsyncTask<String, String, String> {

        private HttpsURLConnection httpsURLConnection;
        private BufferedReader bufferedReader;
        private String getExistingUserURL =
                "https://game-backend.example/checkForExistingUser?";
        private String getExistingUserResponse = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                StringBuilder stringBuilder =new StringBuilder(getExistingUserURL);
                // params must hold eight values in this order: device id, best score, average
                // score, current score, games played, country, name and push id.
                // checkForDataRestoreIfExistingUser passes them in that order.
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
                if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    getExistingUserResponse = bufferedReader.readLine();
                    bufferedReader.close();
                } else {
                    getExistingUserResponse = null;
                }

            } catch(Exception ignored) { } finally {
                if(httpsURLConnection != null) httpsURLConnection.disconnect();
            }
            return getExistingUserResponse;
        }

        @Override
        protected void onPostExecute(String getExistingUserResponse) {
            try {
                // Nothing changes locally unless the response is non-blank and parses completely.
                if (getExistingUserResponse != null && !getExistingUserResponse.trim().isEmpty()) {
                    // The same null replacement as for challenges. A null name or country is
                    // therefore restored as an empty string.
                    getExistingUserResponse = JsonUtility.replaceNullsWithEmptyStrings(getExistingUserResponse);
                    JSONObject jsonObject = new JSONObject(getExistingUserResponse);

                    // All five values are read before any preference is written. A missing key or
                    // non-numeric score throws into the outer catch before anything is saved.
                    String savedName = jsonObject.getString("name");
                    String savedCountry = jsonObject.getString("country");
                    Long bestScore = jsonObject.getLong("bestScore");
                    Long averageScore = jsonObject.getLong("averageScore");
                    Long gamesPlayed = jsonObject.getLong("gamesPlayed");

                    // replacing the local pref data with cloud data
                    settingsEditor.putString(getString(R.string.userName), savedName.trim());
                    // The name is trimmed before saving, while the country below is saved as
                    // received. Each is re-read into its field after apply.
                    settingsEditor.apply();
                    userName = sharedPrefsSettings.getString(getString(R.string.userName), "");

                    settingsEditor.putString(getString(R.string.userCountry), savedCountry);
                    settingsEditor.apply();
                    userCountry = sharedPrefsSettings.getString(getString(R.string.userCountry), "");

                    // Only the average score, games played and best score are restored; the
                    // current score is left as it was.
                    scoresEditor.putLong(getString(R.string.averageScore), averageScore);
                    scoresEditor.putLong(getString(R.string.totalGames), gamesPlayed);
                    scoresEditor.putLong(getString(R.string.bestScore), bestScore);
                    scoresEditor.apply();

                    // The snackbar confirms the restore, and its action is what clears the
                    // first-time flag.
                    showHistoricalDataRestoredSnack(getString(R.string.olderDataHasBeenRestored),
                            getString(R.string.greatMessage));

                }
            } catch (Exception ignored) { }
        }
    }

    public void checkForDataRestoreIfExistingUser() {
        try {
            String oneSignalID = sharedPrefsSettings.getString(getString(R.string.playerIdOneSignal), "");
            // Sends the score strings and profile values captured in onCreate, together with the
            // push id currently stored. Any exception while starting the task is ignored.
            new GetHistoricalDataIfExistingUser().execute(uniqueDeviceID, bestScoreString, averageScoreString,
                    currentScoreString, gamesPlayedString, playerCountry,playerName,oneSignalID);
        } catch (Exception ignored) { }
    }


    // snack for restoring data
    public void showHistoricalDataRestoredSnack(final String snackText, final String snackActionText) {
        // Posts to the UI thread because it is called from onPostExecute callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Snackbar snack = Snackbar.make(findViewById(R.id.splashScreenContainer), snackText,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(snackActionText, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the action clears isFirstTime, so later launches skip
                                // the first-time branch in onCreate and resumes start prompting
                                // for a missing name or country.
                                settingsEditor.putBoolean(getString(R.string.isFirstTime), false);
                                settingsEditor.apply();
                            }
                        });

                snack.getView().setBackgroundColor(
                        ContextCompat.getColor(SplashActivity.this, R.color.blackLight));

                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setTypeface(
                        CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this));

                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_action)).setTypeface(
                        CustomFontCache.get(getString(R.string.description_font_url), SplashActivity.this), Typeface.BOLD);
                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(
                        ContextCompat.getColor(SplashActivity.this, R.color.fontColor));
                ((TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_action)).setTextColor(
                        ContextCompat.getColor(SplashActivity.this, R.color.seaGreen));
                snack.show();
            }
        });
    }

    /**
     * Formats the time since an epoch-millisecond timestamp in the largest whole unit, rounding to
     * the nearest unit by adding half a unit before integer division.
     */
    public String getChallengedAtTime(long time) {
        long duration = System.currentTimeMillis() - time;
        // A timestamp in the future gives a negative duration, which is clamped to 0 and formats
        // as "0 second ago".
        duration = Math.max(duration, 0);
        String timeAgo;
        if (duration >= DateUtils.DAY_IN_MILLIS) {
            // For example, 36 hours gives (12h + 36h) / 24h = 2, "2 days ago". 30 hours gives 42h
            // / 24h = 1, "1 day ago".
            int days = (int) ((DateUtils.HOUR_IN_MILLIS * 12 + duration)
                    / DateUtils.DAY_IN_MILLIS);
            if (days > 1) {
                timeAgo = days + " days ago";
            } else {
                timeAgo = days + " day ago";
            }
        } else if (duration >= DateUtils.HOUR_IN_MILLIS) {
            // Durations just under a day can round up to 24. For example, 23.5 hours gives (30m +
            // 23.5h) / 1h = 24, "24 hours ago".
            int hours = (int) ((DateUtils.MINUTE_IN_MILLIS * 30 + duration)
                    / DateUtils.HOUR_IN_MILLIS);
            if (hours > 1) {
                timeAgo = hours + " hours ago";
            } else {
                timeAgo = hours + " hour ago";
            }
        } else if (duration >= DateUtils.MINUTE_IN_MILLIS) {
            // For example, 90 seconds gives (30s + 90s) / 60s = 2, "2 minutes ago".
            int minutes = (int) ((DateUtils.SECOND_IN_MILLIS * 30 + duration)
                    / DateUtils.MINUTE_IN_MILLIS);
            if (minutes > 1) {
                timeAgo = minutes + " minutes ago";
            } else {
                timeAgo = minutes + " minute ago";
            }
        } else {
            // For example, 1400 ms gives (500 + 1400) / 1000 = 1, "1 second ago". Anything under
            // 500 ms gives 0.
            int seconds = (int) ((500 + duration) / DateUtils.SECOND_IN_MILLIS);
            if (seconds > 1) {
                timeAgo =seconds + " seconds ago";
            } else {
                timeAgo = seconds + " second ago";
            }
        }
        return timeAgo;
    }

    /**
     * Fills the name-to-code map for the country dialog. Each put overwrites by key, so calling
     * this before every dialog keeps the same entries. Because the map is a TreeMap, the order of
     * the puts has no effect on the dialog order.
     */
    public void cacheFlagPicker() {
        flagMap.put("Afghanistan","AF");
        flagMap.put("Albania","AL");
        flagMap.put("Algeria","DZ");
        flagMap.put("American Samoa","AS");
        flagMap.put("Andorra","AD");
        flagMap.put("Angola","AO");
        flagMap.put("Anguilla","AI");
        flagMap.put("Antarctica","AQ");
        flagMap.put("Antigua and Barbuda","AG");
        flagMap.put("Argentina","AR");
        flagMap.put("Armenia","AM");
        flagMap.put("Aruba","AW");
        flagMap.put("Australia","AU");
        flagMap.put("Austria","AT");
        flagMap.put("Azerbaijan","AZ");
        flagMap.put("Bahamas","BS");
        flagMap.put("Bahrain","BH");
        flagMap.put("Bangladesh","BD");
        flagMap.put("Barbados","BB");
        flagMap.put("Belarus","BY");
        flagMap.put("Belgium","BE");
        flagMap.put("Belize","BZ");
        flagMap.put("Benin","BJ");
        flagMap.put("Bermuda","BM");
        flagMap.put("Bhutan","BT");
        flagMap.put("Bolivia","BO");
        flagMap.put("Bosnia and Herzegovina","BA");
        flagMap.put("Botswana","BW");
        flagMap.put("Brazil","BR");
        flagMap.put("Brunei Darussalam","BN");
        flagMap.put("Bulgaria","BG");
        flagMap.put("Burkina Faso","BF");
        flagMap.put("Burundi","BI");
        flagMap.put("Cambodia","KH");
        flagMap.put("Cameroon","CM");
        flagMap.put("Canada","CA");
        flagMap.put("Cape Verde","CV");
        flagMap.put("Cayman Islands","KY");
        flagMap.put("Central African Republic","CF");
        flagMap.put("Chad","TD");
        flagMap.put("Chile","CL");
        flagMap.put("China","CN");
        flagMap.put("Colombia","CO");
        flagMap.put("Comoros","KM");
        flagMap.put("Cook Islands","CK");
        flagMap.put("Costa Rica","CR");
        flagMap.put("Croatia","HR");
        flagMap.put("Cuba","CU");
        flagMap.put("Cyprus","CY");
        flagMap.put("Czech Republic","CZ");
        flagMap.put("C\u00c3\u00b4te d'Ivoire","CI");
        flagMap.put("Denmark","DK");
        flagMap.put("Djibouti","DJ");
        flagMap.put("Dominica","DM");
        flagMap.put("Dominican Republic","DO");
        flagMap.put("Ecuador","EC");
        flagMap.put("Egypt","EG");
        flagMap.put("El Salvador","SV");
        flagMap.put("Equatorial Guinea","GQ");
        flagMap.put("Eritrea","ER");
        flagMap.put("Estonia","EE");
        flagMap.put("Ethiopia","ET");
        flagMap.put("Faroe Islands","FO");
        flagMap.put("Fiji","FJ");
        flagMap.put("Finland","FI");
        flagMap.put("France","FR");
        flagMap.put("Gabon","GA");
        flagMap.put("Gambia","GM");
        flagMap.put("Georgia","GE");
        flagMap.put("Germany","DE");
        flagMap.put("Ghana","GH");
        flagMap.put("Gibraltar","GI");
        flagMap.put("Greece","GR");
        flagMap.put("Greenland","GL");
        flagMap.put("Grenada","GD");
        flagMap.put("Guam","GU");
        flagMap.put("Guatemala","GT");
        flagMap.put("Guernsey","GG");
        flagMap.put("Guinea","GN");
        flagMap.put("Guinea-Bissau","GW");
        flagMap.put("Guyana","GY");
        flagMap.put("Haiti","HT");
        flagMap.put("Heard Island and Mcdonald Islands","HM");
        flagMap.put("Holy See (Vatican City State)","VA");
        flagMap.put("Honduras","HN");
        flagMap.put("Hong Kong","HK");
        flagMap.put("Hungary","HU");
        flagMap.put("Iceland","IS");
        flagMap.put("India","IN");
        flagMap.put("Indonesia","ID");
        flagMap.put("Iran","IR");
        flagMap.put("Iraq","IQ");
        flagMap.put("Ireland","IE");
        flagMap.put("Isle of Man","IM");
        flagMap.put("Israel","IL");
        flagMap.put("Italy","IT");
        flagMap.put("Jamaica","JM");
        flagMap.put("Japan","JP");
        flagMap.put("Jersey","JE");
        flagMap.put("Jordan","JO");
        flagMap.put("Kazakhstan","KZ");
        flagMap.put("Kenya","KE");
        flagMap.put("Kiribati","KI");
        flagMap.put("Democratic People's Republic of Korea","KP");
        flagMap.put("Republic of Korea","KR");
        flagMap.put("Kuwait","KW");
        flagMap.put("Kyrgyzstan","KG");
        flagMap.put("Lao People's Democratic Republic","LA");
        flagMap.put("Latvia","LV");
        flagMap.put("Lebanon","LB");
        flagMap.put("Lesotho","LS");
        flagMap.put("Liberia","LR");
        flagMap.put("Libya","LY");
        flagMap.put("Liechtenstein","LI");
        flagMap.put("Lithuania","LT");
        flagMap.put("Luxembourg","LU");
        flagMap.put("Macao","MO");
        flagMap.put("Macedonia","MK");
        flagMap.put("Madagascar","MG");
        flagMap.put("Malawi","MW");
        flagMap.put("Malaysia","MY");
        flagMap.put("Maldives","MV");
        flagMap.put("Mali","ML");
        flagMap.put("Malta","MT");
        flagMap.put("Marshall Islands","MH");
        flagMap.put("Mauritania","MR");
        flagMap.put("Mauritius","MU");
        flagMap.put("Mexico","MX");
        flagMap.put("Republic of Moldova","MD");
        flagMap.put("Monaco","MC");
        flagMap.put("Mongolia","MN");
        flagMap.put("Montenegro","ME");
        flagMap.put("Montserrat","MS");
        flagMap.put("Morocco","MA");
        flagMap.put("Mozambique","MZ");
        flagMap.put("Myanmar","MM");
        flagMap.put("Namibia","NA");
        flagMap.put("Nauru","NR");
        flagMap.put("Nepal","NP");
        flagMap.put("Netherlands","NL");
        flagMap.put("New Caledonia","NC");
        flagMap.put("New Zealand","NZ");
        flagMap.put("Nicaragua","NI");
        flagMap.put("Niger","NE");
        flagMap.put("Nigeria","NG");
        flagMap.put("Norway","NO");
        flagMap.put("Oman","OM");
        flagMap.put("Pakistan","PK");
        flagMap.put("Palau","PW");
        flagMap.put("State of Palestine","PS");
        flagMap.put("Panama","PA");
        flagMap.put("Papua New Guinea","PG");
        flagMap.put("Paraguay","PY");
        flagMap.put("Peru","PE");
        flagMap.put("Philippines","PH");
        flagMap.put("Poland","PL");
        flagMap.put("Portugal","PT");
        flagMap.put("Puerto Rico","PR");
        flagMap.put("Qatar","QA");
        flagMap.put("Romania","RO");
        flagMap.put("Russian Federation","RU");
        flagMap.put("Rwanda","RW");
        flagMap.put("Reunion","RE");
        flagMap.put("Saint Kitts and Nevis","KN");
        flagMap.put("Saint Lucia","LC");
        flagMap.put("Saint Vincent and the Grenadines","VC");
        flagMap.put("Samoa","WS");
        flagMap.put("San Marino","SM");
        flagMap.put("Sao Tome and Principe","ST");
        flagMap.put("Saudi Arabia","SA");
        flagMap.put("Senegal","SN");
        flagMap.put("Serbia","RS");
        flagMap.put("Seychelles","SC");
        flagMap.put("Sierra Leone","SL");
        flagMap.put("Singapore","SG");
        flagMap.put("Slovakia","SK");
        flagMap.put("Slovenia","SI");
        flagMap.put("Solomon Islands","SB");
        flagMap.put("Somalia","SO");
        flagMap.put("South Africa","ZA");
        flagMap.put("Spain","ES");
        flagMap.put("Sri Lanka","LK");
        flagMap.put("Sudan","SD");
        flagMap.put("Suriname","SR");
        flagMap.put("Swaziland","SZ");
        flagMap.put("Sweden","SE");
        flagMap.put("Switzerland","CH");
        flagMap.put("Syrian Arab Republic","SY");
        flagMap.put("Taiwan","TW");
        flagMap.put("Tajikistan","TJ");
        flagMap.put("United Republic of Tanzania","TZ");
        flagMap.put("Thailand","TH");
        flagMap.put("Togo","TG");
        flagMap.put("Tonga","TO");
        flagMap.put("Trinidad and Tobago","TT");
        flagMap.put("Tunisia","TN");
        flagMap.put("Turkey","TR");
        flagMap.put("Turkmenistan","TM");
        flagMap.put("Turks and Caicos Islands","TC");
        flagMap.put("Tuvalu","TV");
        flagMap.put("Uganda","UG");
        flagMap.put("Ukraine","UA");
        flagMap.put("United Arab Emirates","AE");
        flagMap.put("United Kingdom","GB");
        flagMap.put("United States","US");
        flagMap.put("Uruguay","UY");
        flagMap.put("Uzbekistan","UZ");
        flagMap.put("Vanuatu","VU");
        flagMap.put("Venezuela","VE");
        flagMap.put("Viet Nam","VN");
        flagMap.put("Western Sahara","EH");
        flagMap.put("Yemen","YE");
        flagMap.put("Zambia","ZM");
        flagMap.put("Zimbabwe","ZW");
        flagMap.put("Kosovo","XK");
    }
}
