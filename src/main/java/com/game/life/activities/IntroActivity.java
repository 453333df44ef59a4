/*
 * Shows ten fixed intro slides in landscape on the AppIntro2 base, each built from a title, a
 * description, an icon, a background color and two font paths taken from resources. The skip
 * button is hidden and the progress button kept, so the way out is through the done button.
 * Pressing done starts ArenaActivity with flags that clear activities above it, applies a slide
 * transition and finishes this activity.
 */
package com.game.life.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.quarks.life.R;

public class IntroActivity extends AppIntro2 {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        //lock to landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);

        // add the intro slides
        addSlide(AppIntroFragment.newInstance(getString(R.string.slideBar),getString(R.string.raleway_font_url),getString(R.string.introSlideBar),getString(R.string.description_font_url),
                R.drawable.ic_swap_horiz_white_48dp, ContextCompat.getColor(this, R.color.bgColor)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.collectGreen),getString(R.string.raleway_font_url),getString(R.string.introGreen),getString(R.string.description_font_url),
                R.drawable.ic_check_circle_white_48dp,  ContextCompat.getColor(this, R.color.seaGreen)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.collectYellow),getString(R.string.raleway_font_url),getString(R.string.introYellow),getString(R.string.description_font_url),
                R.drawable.ic_widgets_white_48dp,  ContextCompat.getColor(this, R.color.yellow)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.avoidRed),getString(R.string.raleway_font_url),getString(R.string.introRed),getString(R.string.description_font_url),
                R.drawable.ic_cancel_white_48dp,  ContextCompat.getColor(this, R.color.red)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.avoidSideWalls),getString(R.string.raleway_font_url),getString(R.string.introSideWalls),getString(R.string.description_font_url),
                R.drawable.ic_report_problem_white_48dp,  ContextCompat.getColor(this, R.color.bgColorBottom)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.oneMinute),getString(R.string.raleway_font_url),getString(R.string.introTimer),getString(R.string.description_font_url),
                R.drawable.ic_alarm_on_white_48dp,  ContextCompat.getColor(this, R.color.reddish)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.customizeSettings),getString(R.string.raleway_font_url),getString(R.string.introCustomize),getString(R.string.description_font_url),
                R.drawable.ic_tune_white_48dp,  ContextCompat.getColor(this, R.color.bgColorDark)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.goUpLeaderBoard),getString(R.string.raleway_font_url),getString(R.string.introLeaderBoard),getString(R.string.description_font_url),
                R.drawable.ic_trending_up_white_48dp,  ContextCompat.getColor(this, R.color.darkGrey)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.challengeOthers),getString(R.string.raleway_font_url),getString(R.string.introChallenge),getString(R.string.description_font_url),
                R.drawable.ic_adjust_white_48dp,  ContextCompat.getColor(this, R.color.blue_dark)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.recentActivity),getString(R.string.raleway_font_url),getString(R.string.introRecentActivity),getString(R.string.description_font_url),
                R.drawable.ic_schedule_white_48dp,  ContextCompat.getColor(this, R.color.seaGreenDark)));

        // hide skip button, keep the progress button
        showSkipButton(false);
        setProgressButtonEnabled(true);

        // Vibration on slide changes is turned off.
        setVibrate(false);

        setFadeAnimation();
        setDepthAnimation();


    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        //go back to arena
        Intent intent = new Intent(this, ArenaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The override follows startActivity so the slide animations apply to this transition, and
        // finish keeps Back from returning to the intro.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

    }
}
