/*
 * Drives SplashActivity and the screens it opens under Robolectric, and checks what each tap or
 * lifecycle step leaves behind: started intents, shown dialogs, stored settings, scheduled alarms,
 * posted notifications and recorded draw calls. Before every test, prepare() gives the device an
 * ANDROID_ID and media that reports a one-second length. Most tests then call launch(), which runs
 * the activity's full setup and one looper pass. Helpers turn the looper, the dialog list and the
 * legacy canvas history into plain values that the assertions compare.
 */
package com.game.life;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.game.life.activities.ArenaActivity;
import com.game.life.activities.ChallengesBoardActivity;
import com.game.life.activities.GameScoreActivity;
import com.game.life.activities.IntroActivity;
import com.game.life.activities.LeaderBoardActivity;
import com.game.life.activities.RecentActivity;
import com.game.life.activities.SplashActivity;
import com.game.life.services.SendNotificationService;
import com.github.paolorotolo.appintro.CustomFontCache;
import com.quarks.life.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (SplashActivity), its menu, the intro and the daily reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private. Every setting helper and assertion reads this file, with keys taken from
     * string resources rather than literals.
     */
    private final SharedPreferences settings = app.getSharedPreferences("golAppSettings", 0);

    @Before
    public void prepare() {
        // Sets a fixed ANDROID_ID and a MediaPlayer info provider that reports a 1000 ms duration
        // with no preparation delay (see Host.prepareDevice).
        Host.prepareDevice("home0123456789ab");
    }

    private Intent launcher() {
        // Same shape as a home-screen tap, so the activity's getIntent() sees ACTION_MAIN with the
        // LAUNCHER category.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
    }

    private ActivityController<SplashActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible in order.
        ActivityController<SplashActivity> home = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // Runs only tasks already due on the paused main looper without moving the clock, so timed
        // work such as the 5 s star batches stays pending until a test idles longer.
        idle(Duration.ZERO);
        return home;
    }

    private static void idle(Duration duration) {
        // idleFor moves the looper clock forward by the duration and runs every task due by then;
        // Duration.ZERO runs only what is already due.
        shadowOf(getMainLooper()).idleFor(duration);
    }

    private String setting(int key) {
        // A missing key reads as the empty string, not null; the name assertions rely on this.
        return settings.getString(app.getString(key), "");
    }

    private void notFirstTime() {
        // Tests call this before launch() so that the next activity starts as a returning user.
        settings.edit().putBoolean(app.getString(R.string.isFirstTime), false).commit();
    }

    /** What the view draws, as recorded by the canvas. */
    private static ShadowLegacyCanvas draw(View view) {
        // In LEGACY graphics mode the shadow canvas records draw calls rather than pixels, so the
        // bitmap only gives it a target. A new canvas per call means each count covers this one
        // draw only.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static int ovals(View view) {
        return draw(view).getOvalPaintHistoryCount();
    }

    private static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call gives the next unread
        // start and null once none is left; the scores-line check depends on that null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String opened(Activity activity) {
        // Throws a NullPointerException when nothing was started, which fails the test at that
        // point.
        return next(activity).getComponent().getClassName();
    }

    /** The dialogs on screen, oldest first. */
    private static List<MaterialDialog> showing() {
        List<MaterialDialog> dialogs = new ArrayList<>();
        // ShadowDialog keeps every dialog ever shown, dismissed ones included, so isShowing
        // narrows the list to those still on screen. The cast assumes each of them is a
        // MaterialDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add((MaterialDialog) dialog);
            }
        }
        return dialogs;
    }

    private static MaterialDialog openMenu(Activity home) {
        home.findViewById(R.id.moreBtn).performClick();
        // Read right after the click without idling, so the menu must be shown during the click
        // itself.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Scrolls a dialog's list to a line and taps it, as a user would. */
    private static void tap(MaterialDialog dialog, int position) {
        // RecyclerView only has holders for the positions it has laid out. Scrolling first and
        // letting the looper run the layout keeps findViewHolderForAdapterPosition from returning
        // null for lower lines such as position 6.
        dialog.getRecyclerView().scrollToPosition(position);
        idle(Duration.ZERO);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets work posted by the click run before the caller checks the result.
        idle(Duration.ZERO);
    }

    /** Types a name into the name dialog; whether Save is enabled, after a tap on it when it is. */
    private static boolean answerName(MaterialDialog dialog, String name) {
        // The tests expect the input to enable Save only for some lengths: "A" (1 char) and
        // "Abcdefghijk" (11) leave it disabled, while "   " (3 spaces) enables it.
        dialog.getInputEditText().setText(name);
        View save = dialog.getActionButton(DialogAction.POSITIVE);
        boolean enabled = save.isEnabled();
        // A disabled button is not clicked, so the return value reports the enable check alone.
        if (enabled) {
            save.performClick();
        }
        return enabled;
    }

    private static String menuLine(MaterialDialog menu, int position) {
        // Reads the adapter item rather than the drawn row, so lines below the visible part need
        // no scroll.
        return ((MaterialSimpleListAdapter) menu.getRecyclerView().getAdapter()).getItem(position).getContent().toString();
    }

    @Test
    public void homeScreenPaintsBackgroundsStarsTextsAndFadesTheLoader() {
        Intent launcher = launcher();
        // Checks that the manifest routes the launcher intent to SplashActivity before the test
        // drives that activity by hand.
        assertEquals(SplashActivity.class.getName(),
                app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        // Built step by step so the loader can be inspected after create() alone, while it is
        // still visible and holds its fade animation. After the rest of the lifecycle and one
        // looper pass, the fade has ended and the loader is GONE.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).create();
        SplashActivity home = controller.get();
        View loader = home.findViewById(R.id.splashScreenProgressBar);
        Animation fade = loader.getAnimation();
        assertEquals(View.VISIBLE, loader.getVisibility());
        controller.start().postCreate(null).resume().visible();
        idle(Duration.ZERO);
        assertTrue(fade.hasEnded());
        assertEquals(View.GONE, loader.getVisibility());

        View screen = home.findViewById(R.id.splashScreen);
        // assertFade compares gradient colours, since the layers are separate drawable instances
        // from the ones getDrawable returns.
        assertFade(screen.getBackground(), R.drawable.gradient_blue, R.drawable.gradient_red);
        // trianglify: every triangle in one of the four greys
        ShadowLegacyCanvas triangles = draw(home.findViewById(R.id.trianglify_view));
        List<Integer> greys = Arrays.asList(app.getColor(R.color.transparentGrey0), app.getColor(R.color.transparentGrey1),
                app.getColor(R.color.transparentGrey2), app.getColor(R.color.transparentGrey3));
        // The set of drawn path colours must equal the four greys exactly, so a triangle in
        // another colour, or a grey never used, fails.
        Set<Integer> drawn = new HashSet<>();
        for (int i = 0; i < triangles.getPathPaintHistoryCount(); i++) {
            drawn.add(triangles.getDrawnPathPaint(i).getColor());
        }
        assertEquals(new HashSet<>(greys), drawn);

        // stars: a new batch every 5 s while resumed, none once paused; the gradient cycles
        View stars = home.findViewById(R.id.backGroundStarsLayout);
        idle(Duration.ofSeconds(12));
        ovals(stars);
        // 17 s after start, at least one 5 s batch has come, and the next draw must record between
        // 30 and 49 ovals.
        idle(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertNotNull(stars.getAnimation());
        int twinkling = ovals(stars);
        assertTrue(twinkling + " stars", twinkling >= 30 && twinkling < 50);
        // By then the gradient cycle has moved on to a fade from the game background to blue.
        assertFade(screen.getBackground(), R.drawable.gradient_game_bg, R.drawable.gradient_blue);
        controller.pause();
        assertEquals(View.GONE, stars.getVisibility());
        assertNull(stars.getAnimation());
        ovals(stars);
        // Ten seconds while paused, then a draw with no ovals, shows that no batch was added after
        // pause.
        idle(Duration.ofSeconds(10));
        assertEquals(0, ovals(stars));
        controller.stop().destroy();
        // the gradient stops with the screen
        Drawable stopped = screen.getBackground();
        idle(Duration.ofSeconds(10));
        // The same background object 10 s after destroy shows that no new fade was set.
        assertSame(stopped, screen.getBackground());

        TextView title = home.findViewById(R.id.appName);
        // assertSame needs the identical Typeface object, so each view must have taken its font
        // from CustomFontCache under that resource's path.
        assertSame(CustomFontCache.get(app.getString(R.string.title_font_url), home), title.getTypeface());
        TextView author = home.findViewById(R.id.author);
        assertSame(CustomFontCache.get(app.getString(R.string.description_font_url), home), author.getTypeface());
        TextView welcome = home.findViewById(R.id.welcomeSpace);
        assertSame(CustomFontCache.get(app.getString(R.string.raleway_font_url), home), welcome.getTypeface());
        assertEquals(app.getString(R.string.welcomeMsg), welcome.getText().toString());
        // On a fresh install the welcome line is welcomeMsg; with isFirstTime stored as false, a
        // new launch shows chooseWiselyMsg.
        notFirstTime();
        welcome = launch().get().findViewById(R.id.welcomeSpace);
        assertEquals(app.getString(R.string.chooseWiselyMsg), welcome.getText().toString());
    }

    @Test
    public void firstLaunchStoresThePushIdAndTurnsSoundAndVibrationOff() {
        launch();
        assertFalse(setting(R.string.playerIdOneSignal).isEmpty());
        // The defaults of true mean these pass only if the launch actually stored false.
        assertFalse(settings.getBoolean(app.getString(R.string.isSoundEnabled), true));
        assertFalse(settings.getBoolean(app.getString(R.string.isVibrationEnabled), true));
    }

    @Test
    public void playOpensTheIntroOnceThenTheArena() {
        SplashActivity home = launch().get();
        home.findViewById(R.id.startPlayBtn).performClick();
        assertEquals(IntroActivity.class.getName(), opened(home));
        assertFalse(settings.getBoolean(app.getString(R.string.isFirstTime), true));
        // The first tap stored isFirstTime as false, so the second tap on the same screen goes
        // straight to the arena.
        home.findViewById(R.id.startPlayBtn).performClick();
        assertEquals(ArenaActivity.class.getName(), opened(home));
    }

    @Test
    public void introShowsTenSlidesAndDoneOpensTheArena() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class)).setup().get();
        int[] titles = {R.string.slideBar, R.string.collectGreen, R.string.collectYellow, R.string.avoidRed,
                R.string.avoidSideWalls, R.string.oneMinute, R.string.customizeSettings, R.string.goUpLeaderBoard,
                R.string.challengeOthers, R.string.recentActivity};
        assertEquals(titles.length, intro.getSlides().size());
        for (int slide = 0; slide < titles.length; slide++) {
            // A second of looper time lets pending pager work from the last tap run before the
            // current page index is read.
            idle(Duration.ofSeconds(1));
            assertEquals(slide, intro.getPager().getCurrentItem());
            assertTrue(Host.texts(intro.getSlides().get(slide).getView()).contains(app.getString(titles[slide])));
            // Next on slides 0 to 8 and Done on slide 9, which must open the arena and finish the
            // intro.
            intro.findViewById(slide + 1 < titles.length ? com.github.paolorotolo.appintro.R.id.next
                    : com.github.paolorotolo.appintro.R.id.done).performClick();
        }
        assertEquals(ArenaActivity.class.getName(), opened(intro));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void homeButtonsOpenTheBoards() {
        SplashActivity home = launch().get();
        home.findViewById(R.id.leaderBoardBtnBtn).performClick();
        assertEquals(LeaderBoardActivity.class.getName(), opened(home));
        home.findViewById(R.id.viewRecentActivityButton).performClick();
        assertEquals(RecentActivity.class.getName(), opened(home));
        home.findViewById(R.id.viewChallengesBoardButton).performClick();
        assertEquals(ChallengesBoardActivity.class.getName(), opened(home));
    }

    @Test
    public void menuItemsDoTheirJobs() {
        SplashActivity home = launch().get();
        MaterialDialog menu = openMenu(home);
        assertEquals(app.getString(R.string.whatsYourName), menuLine(menu, 0));
        tap(menu, 0);
        List<MaterialDialog> asked = showing();
        // the menu stays open under the name and country dialogs
        assertEquals(3, asked.size());
        assertFalse(answerName(asked.get(1), "A"));
        assertFalse(answerName(asked.get(1), "Abcdefghijk"));
        // Three spaces pass the length check, yet the stored name stays empty; likewise " Ann " is
        // stored as "Ann", so the name is trimmed before it is saved.
        assertTrue(answerName(asked.get(1), "   "));
        assertEquals("", setting(R.string.userName));
        tap(asked.get(2), 2);
        assertEquals("DZ", setting(R.string.userCountry));
        assertEquals(asked.subList(0, 1), showing());
        tap(openMenu(home), 0);
        assertTrue(answerName(showing().get(2), " Ann "));
        assertEquals("Ann", setting(R.string.userName));
        assertEquals("Hi Ann!", menuLine(openMenu(home), 0));

        String page = "details?id=" + app.getPackageName();
        // With checkActivities on, starting an intent that nothing resolves fails as it would on a
        // device.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + page));
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, handler("browser"));
        // Only the https store page resolves at this point, so the rate line opens it.
        tap(openMenu(home), 1);
        assertEquals(web.getData(), next(home).getData());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler("store"));
        // Once the market: scheme also resolves, the rate line opens it instead.
        tap(openMenu(home), 1);
        assertEquals(market.getData(), next(home).getData());
        // Turned off again so that the share, page and mail intents below need no registered
        // handler.
        shadowOf(app).checkActivities(false);

        tap(openMenu(home), 2);
        assertEquals(IntroActivity.class.getName(), opened(home));
        // With no stored scores, the scores line starts nothing and shows the playFirst toast.
        // With "120,80" in gameScores, it opens GameScoreActivity.
        tap(openMenu(home), 3);
        assertNull(next(home));
        assertEquals(app.getString(R.string.playFirst), ShadowToast.getTextOfLatestToast());
        app.getSharedPreferences("gameScores", Context.MODE_PRIVATE).edit().putString(app.getString(R.string.scores), "120,80").commit();
        tap(openMenu(home), 3);
        assertEquals(GameScoreActivity.class.getName(), opened(home));

        tap(openMenu(home), 4);
        // Share and mail arrive wrapped in a chooser, so the real intent is the EXTRA_INTENT
        // extra.
        Intent share = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with the stored push id as the osID parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("&osID=" + setting(R.string.playerIdOneSignal)));
        tap(openMenu(home), 5);
        assertEquals("https://www.facebook.com/ExamplePage", next(home).getDataString());
        tap(openMenu(home), 6);
        Intent mail = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@developer.example", mail.getData().getSchemeSpecificPart());
    }

    private static ResolveInfo handler(String name) {
        // The package manager needs only a package and an activity name to count an intent as
        // resolvable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "example." + name;
        info.activityInfo.name = "example." + name + ".Main";
        return info;
    }

    @Test
    public void nameAndCountryAreAskedOnResumeWhileMissing() {
        // As a returning user, the launch itself asks for both name and country on resume.
        notFirstTime();
        ActivityController<SplashActivity> home = launch();
        List<MaterialDialog> asked = showing();
        assertEquals(2, asked.size());
        tap(asked.get(1), 0);
        answerName(asked.get(0), "  ");
        home.pause().resume();
        asked = showing();
        assertEquals(1, asked.size());
        assertNotNull(asked.get(0).getInputEditText());
        answerName(asked.get(0), "Ann");
        // With a name stored, resume asks for nothing.
        home.pause().resume();
        assertTrue(showing().isEmpty());
    }

    @Test
    public void dailyReminderIsSetPostedAndOpensTheHomeScreen() throws Exception {
        // Taken before launch, so the trigger one day later is checked within a one-minute
        // tolerance.
        long now = System.currentTimeMillis();
        launch();
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(now + AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs(), 60_000);
        // The alarm's PendingIntent targets SendNotificationService. Sending it and running the
        // looper must post exactly one notification titled reminderTitle.
        assertEquals(SendNotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        idle(Duration.ZERO);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.reminderTitle), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent must bring back SplashActivity.
        posted.get(0).contentIntent.send();
        idle(Duration.ZERO);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void challengeTimesRoundToTheNearestUnitWithSingularAndPlural() {
        SplashActivity home = launch().get();
        long now = System.currentTimeMillis();
        // Each case lies off a unit boundary to show rounding to nearest. 1.2 s gives 1 and 1.7 s
        // gives 2. 80 s (1.33 min) gives 1 minute and 100 s (1.67) gives 2. 80 and 100 minutes
        // give 1 and 2 hours, and 30 h (1.25 d) and 40 h (1.67) give 1 and 2 days. A time a minute
        // ahead gives "0 second", singular.
        assertEquals("0 second ago", home.getChallengedAtTime(now + 60_000));
        assertEquals("1 second ago", home.getChallengedAtTime(now - 1_200));
        assertEquals("2 seconds ago", home.getChallengedAtTime(now - 1_700));
        assertEquals("1 minute ago", home.getChallengedAtTime(now - 80_000));
        assertEquals("2 minutes ago", home.getChallengedAtTime(now - 100_000));
        assertEquals("1 hour ago", home.getChallengedAtTime(now - 80 * 60_000L));
        assertEquals("2 hours ago", home.getChallengedAtTime(now - 100 * 60_000L));
        assertEquals("1 day ago", home.getChallengedAtTime(now - 30 * 3_600_000L));
        assertEquals("2 days ago", home.getChallengedAtTime(now - 40 * 3_600_000L));
    }

    @Test
    public void facebookPageOpensThroughTheAppWhenInstalled() {
        SplashActivity home = launch().get();
        // With no Facebook app installed, the https page is used.
        assertEquals("https://www.facebook.com/ExamplePage", home.getFacebookPageURL(home));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002849;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/examplepage", home.getFacebookPageURL(home));
        facebook.versionCode = 3002850;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ExamplePage", home.getFacebookPageURL(home));
    }

    /** Whether the background fades from the first gradient to the second. */
    private void assertFade(Drawable background, int from, int to) {
        // Throws ClassCastException unless the background is a TransitionDrawable. Layer 0 is
        // where the fade starts and layer 1 where it ends.
        TransitionDrawable fade = (TransitionDrawable) background;
        assertArrayEquals(colors(app.getDrawable(from)), colors(fade.getDrawable(0)));
        assertArrayEquals(colors(app.getDrawable(to)), colors(fade.getDrawable(1)));
    }

    private static int[] colors(Drawable gradient) {
        return ((GradientDrawable) gradient).getColors();
    }
}
