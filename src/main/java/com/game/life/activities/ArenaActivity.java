/*
 * Runs one timed round of a tilt-controlled catching game in landscape: changes in the
 * accelerometer's y reading slide a bar (ParentView) sideways, while ChildView drops items whose
 * contact with the bar is scored on a thread pool. Tapping the cover overlay starts the round; the
 * Handler-driven countdown from 60 reaching below zero, the bar touching a side wall, or a failed
 * collision check ends it through gameOver, which saves the score, frees the players and opens
 * GameScoreActivity. Three seekbar dialogs tune zoom, smoothness and child speed live and persist
 * them, as do the sound and vibration toggles. onResume registers the sensor, silences the ringer
 * and resumes a started round, and onPause undoes each of these. The bar position, screen size and
 * preferences are exposed through getters.
 */
package com.game.life.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.game.life.collisions.CollisionDetectionCallable;
import com.game.life.scores.ScoreUpdator;
import com.game.life.views.ChildView;
import com.game.life.views.ParentView;
import com.github.paolorotolo.appintro.CustomFontCache;
import com.quarks.life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Acts as its own accelerometer listener, registered in onResume and removed in onPause and
 * gameOver.
 */
public class ArenaActivity extends AppCompatActivity implements SensorEventListener {

	private ScoreUpdator scoreUpdator;

	private ThreadPoolExecutor executor;

	private Vibrator vibrator;

	/**
	 * Minimum absolute displacement that moves the bar. It is reset to smoothStrength / 50 with
	 * integer division, so the default 101 gives 2 and the range 1..101 yields only 0, 1 or 2.
	 * Being static, it is shared by every instance of the activity.
	 */
	private static float SHAKE_THRESHOLD = 20;

	private AudioManager audioManager;

	/**
	 * Captured once in onCreate and put back in every onPause, because onResume switches the phone
	 * to silent.
	 */
	private int initialPhoneRingerState;

	/**
	 * time counts the remaining countdown ticks. xCoOrd and yCoOrd are the left and top pixel
	 * edges of the parent bar. The three strengths lie in 1..101, which is seekbar progress 0..100
	 * plus one.
	 */
	private int score = 0, challengedScore = 0, time = 60, viewHeight = 0, viewWidth = 0, xCoOrd = 0, yCoOrd = 0,
			zoomStrength = 101, smoothStrength = 101, childSpeed = 101;

	private SharedPreferences sharedPrefsGame, sharedPrefsSettings;

	private SharedPreferences.Editor settingsEditor;

	/**
	 * last_ySense keeps the previous y reading, so each event moves the bar only by the change. It
	 * starts at 0, so the first event counts its whole reading as change.
	 */
	private float displacement = 0.0f, last_ySense = 0.0f;

	private ChildView childView;

	private ParentView parentView;

	private TextView scoreView, timeView;

	private Handler handler;

	private Runnable timeRunnable;

	private MediaPlayer redMediaPlayer, yellowMediaPlayer, greenMediaPlayer, errorMediaPlayer, successMediaPlayer,
			timesupMediaPlayer;

	private View overlayView;

	private ImageButton zoomBtn, smoothBtn, childSpeedBtn;

	private ToggleButton soundToggleBtn, vibrateToggleBtn;

	/**
	 * hasOverlayRemoved marks that the round has begun. It gates collision scoring, the wall
	 * game-over and timer resumption in onResume.
	 */
	private boolean isSoundEnabled, isVibrationEnabled, hasUserReadCustomizationMessage, isChallengeModeEnabled,
			hasOverlayRemoved;

	private String heartIcon = "\u2665", timeIcon = "\u23f0", challengeIcon = "\u2299";

	private SensorManager senSensorManager;

	private Sensor senAccelerometer;

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getxCoOrd() {
		return xCoOrd;
	}

	public int getyCoOrd() {
		return yCoOrd;
	}

	public SharedPreferences getSharedPrefsGame() {
		return sharedPrefsGame;
	}

	public SharedPreferences getSharedPrefsSettings() {
		return sharedPrefsSettings;
	}

	public int getTime() {
		return time;
	}

	/**
	 * Delay between countdown ticks, in milliseconds as Handler.postDelayed expects.
	 */
	private final int updateInterval = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		viewWidth = displaymetrics.widthPixels;
		viewHeight = displaymetrics.heightPixels;
		// Cached pool running collision checks. It is shut down by gameOver and onDestroy, after
		// which detectCollision submits nothing.
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		sharedPrefsGame = getSharedPreferences("gameScores", MODE_PRIVATE);
		sharedPrefsSettings = getSharedPreferences("golAppSettings", MODE_PRIVATE);
		settingsEditor = sharedPrefsSettings.edit();

		scoreUpdator = new ScoreUpdator(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_arena);

		childView = (ChildView) findViewById(R.id.childLayout);
		parentView = (ParentView) findViewById(R.id.parentLayout);
		childView.setVisibility(View.VISIBLE);
		parentView.setVisibility(View.VISIBLE);
		overlayView = findViewById(R.id.arenaCover);
		// Centres the bar horizontally and rests its top edge on the bottom of the screen; with a
		// 1920 px wide screen and a 384 px bar, xCoOrd is 768.
		xCoOrd = (viewWidth - parentView.getWidthBar()) / 2;
		yCoOrd = viewHeight - parentView.getHeightBar();

		errorMediaPlayer = MediaPlayer.create(this, R.raw.error);
		redMediaPlayer = MediaPlayer.create(this, R.raw.red);
		yellowMediaPlayer = MediaPlayer.create(this, R.raw.yellow);
		greenMediaPlayer = MediaPlayer.create(this, R.raw.green);
		successMediaPlayer = MediaPlayer.create(this, R.raw.success);
		timesupMediaPlayer = MediaPlayer.create(this, R.raw.timesup);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		zoomBtn = (ImageButton) findViewById(R.id.zoomBtn);
		smoothBtn = (ImageButton) findViewById(R.id.smoothBtn);
		childSpeedBtn = (ImageButton) findViewById(R.id.childSpeedBtn);
		soundToggleBtn = (ToggleButton) findViewById(R.id.soundToggleBtn);
		vibrateToggleBtn = (ToggleButton) findViewById(R.id.vibrateToggleBtn);

		isSoundEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isSoundEnabled), true);
		isVibrationEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isVibrationEnabled), true);
		isChallengeModeEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isChallengeModeEnabled), false);
		// The challenge target is stored as a long and narrowed to int. In this code it is only
		// displayed beside the score.
		if (isChallengeModeEnabled) {
			challengedScore = (int) sharedPrefsSettings.getLong(getString(R.string.challengeModeScore), 0L);
		}
		zoomStrength = sharedPrefsSettings.getInt(getString(R.string.zoomStrength), 101);
		smoothStrength = sharedPrefsSettings.getInt(getString(R.string.smoothStrength), 101);
		SHAKE_THRESHOLD = smoothStrength / 50;

		childSpeed = sharedPrefsSettings.getInt(getString(R.string.childSpeedStrength), 101);

		soundToggleBtn.setChecked(sharedPrefsSettings.getBoolean(getString(R.string.isSoundEnabled), true));
		vibrateToggleBtn.setChecked(sharedPrefsSettings.getBoolean(getString(R.string.isVibrationEnabled), true));

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		initialPhoneRingerState = audioManager.getRingerMode();

		LinearLayout arenaTextLayout = (LinearLayout) findViewById(R.id.viewTextFields);
		scoreView = (TextView) arenaTextLayout.findViewById(R.id.scoreView);
		timeView = (TextView) arenaTextLayout.findViewById(R.id.timeView);
		handler = new Handler();

		// Each tick shows the current value, then decrements it in finally, so the count advances
		// even if setText throws. Starting from 60, it shows 60 down to 0. The tick after 0
		// reaches -1 and ends the round instead of re-posting.
		timeRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					timeView.setText(timeIcon + " " + time);
				} finally {
					time--;
					if (time < 0) {
						if (isSoundEnabled) {
							timesupMediaPlayer.start();
						}
						if (isVibrationEnabled) {
							vibrator.vibrate(200);
						}
						Toast.makeText(ArenaActivity.this, getString(R.string.timesUpWarning), Toast.LENGTH_SHORT)
								.show();
						gameOver();
					} else {
						handler.postDelayed(timeRunnable, updateInterval);
					}
				}
			}
		};

		// The overlay covers the arena until tapped. The tap records that the first-run
		// customization prompt is no longer needed, detaches the overlay so it cannot fire again,
		// and starts the round.
		overlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!sharedPrefsSettings.getBoolean(getString(R.string.isCustomizationDone), false)) {
					settingsEditor.putBoolean(getString(R.string.isCustomizationDone), true);
					settingsEditor.apply();
				}
				((ViewGroup) overlayView.getParent()).removeView(overlayView);
				hasOverlayRemoved = true;
				startGame();
			}
		});

		zoomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomDialog(-1);
			}
		});

		smoothBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomDialog(0);
			}
		});

		childSpeedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomDialog(1);
			}
		});

		// commit writes synchronously, so reading the value straight back sees the new setting.
		// The field it refreshes is what timer, sensor and collision code consult.
		soundToggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (soundToggleBtn.isChecked()) {
					settingsEditor.putBoolean(getString(R.string.isSoundEnabled), true);
				} else {
					settingsEditor.putBoolean(getString(R.string.isSoundEnabled), false);
				}
				settingsEditor.commit();
				isSoundEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isSoundEnabled), true);
			}
		});

		vibrateToggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vibrateToggleBtn.isChecked()) {
					settingsEditor.putBoolean(getString(R.string.isVibrationEnabled), true);
				} else {
					settingsEditor.putBoolean(getString(R.string.isVibrationEnabled), false);
				}
				settingsEditor.commit();
				isVibrationEnabled = sharedPrefsSettings.getBoolean(getString(R.string.isVibrationEnabled), true);
			}
		});
	}

	/**
	 * Starts the child animation and runs the first countdown tick at once; that tick shows the
	 * time and schedules the next one.
	 */
	private void startGame() {
		childView.startDrawingChild();
		timeRunnable.run();
		scoreView.setText(heartIcon + " " + score);
	}

	// Shows a seekbar dialog for zoom (btnKey < 0), smoothness (btnKey == 0)
	// or child speed (btnKey > 0)
	public void showCustomDialog(final int btnKey) {

		// Progress runs 0..100 and maps to stored strengths 1..101, so each dialog opens at its
		// strength minus one.
		MaterialDialog.Builder popDialog = new MaterialDialog.Builder(this);
		SeekBar seek = new SeekBar(this);
		seek.setMax(100);
		seek.setKeyProgressIncrement(1);

		if (btnKey < 0) {
			seek.setProgress(zoomStrength - 1);
			popDialog.title(getString(R.string.zoomStrength));
		} else if (btnKey == 0) {
			seek.setProgress(smoothStrength - 1);
			popDialog.title(getString(R.string.smoothStrength));
		} else {
			seek.setProgress(childSpeed - 1);
			popDialog.title(getString(R.string.childSpeedStrength));
		}

		popDialog.customView(seek, true);
		popDialog.cancelable(true);
		popDialog.positiveText(R.string.tryThis);
		popDialog.typeface(CustomFontCache.get(getString(R.string.description_font_url), this), CustomFontCache.get(
				getString(R.string.description_font_url), this));
		popDialog.positiveColorRes(R.color.darkGrey);
		popDialog.titleColor(ContextCompat.getColor(ArenaActivity.this, R.color.darkGrey));

		// Every progress step writes and applies the setting, so the arena changes live while the
		// thumb moves; apply updates the in-memory preferences at once, so the read-back sees the
		// new value.
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (btnKey < 0) {
					settingsEditor.putInt(getString(R.string.zoomStrength), progress + 1);
					settingsEditor.apply();
					zoomStrength = sharedPrefsSettings.getInt(getString(R.string.zoomStrength), 101);
					int customZoomDivider = sharedPrefsSettings.getInt(getString(R.string.zoomStrength), 101);
					parentView.setCustomZoomDivider(customZoomDivider);
					childView.setCustomZoomDivider(customZoomDivider);
					// A higher zoom strength gives a larger bar. At 101, width is viewWidth / (10
					// - 5), that is viewWidth / 5, and height is viewHeight / (31 - 6), that is
					// viewHeight / 25. At 1, the divisors are 10 and 31, and across 1..101 they
					// stay positive.
					parentView.setWidthBar(viewWidth / (10 - customZoomDivider / 20));
					parentView.setHeightBar(viewHeight / (31 - customZoomDivider / 15));
					childView.setHeightChildBar(viewHeight / (31 - customZoomDivider / 15));
					// yCoOrd must follow the new bar height, because detectCollision compares
					// child bottoms against it.
					yCoOrd = viewHeight - parentView.getHeightBar();

					// Its necessary to call invalidate on ParentView else the
					// coordinate won't get reflected on our drawn parent bar
					parentView.invalidate();
				} else if (btnKey == 0) {
					settingsEditor.putInt(getString(R.string.smoothStrength), progress + 1);
					settingsEditor.apply();
					smoothStrength = sharedPrefsSettings.getInt(getString(R.string.smoothStrength), 101);
					SHAKE_THRESHOLD = smoothStrength / 50;
				} else {
					settingsEditor.putInt(getString(R.string.childSpeedStrength), progress + 1);
					settingsEditor.apply();
					childSpeed = sharedPrefsSettings.getInt(getString(R.string.childSpeedStrength), 101);
					// Faster speed gives a shorter interval: 101 maps to 50, and 1 maps to 100 * 2
					// + 50 = 250. The setter is static, so it acts on ChildView as a class.
					ChildView.setChildUpdateInterval((101 - childSpeed) * 2 + 50);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The button only closes the dialog, because values were saved while sliding.
		popDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				dialog.dismiss();
			}
		});

		popDialog.build();
		popDialog.show();
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {

		Sensor mySensor = sensorEvent.sensor;

		if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Only the y axis drives horizontal movement, because the screen is held in landscape.
			float ySense = sensorEvent.values[1];

			// Actual calculation of displacement
			displacement = (ySense - last_ySense) * smoothStrength * 2;
			last_ySense = ySense;

			// Example at the default smoothness of 101: a y change of 0.05 gives 0.05 * 101 * 2 =
			// 10.1, above the threshold of 2, so the bar moves 10 px.
			if (Math.abs(displacement) >= SHAKE_THRESHOLD) {
				// The bar moves here only while strictly inside both walls. Once its left edge
				// reaches 0 or its right edge reaches viewWidth, the event takes the wall branch
				// instead.
				if ((xCoOrd + parentView.getWidthBar() < viewWidth) && (xCoOrd > 0)) {
					xCoOrd = (int) (xCoOrd + displacement);
					parentView.invalidate();
				} else {
					// During the round, touching a wall loses. Before the round, the bar keeps
					// moving so the user can calibrate, with a confirmation toast once the
					// calibration dialog has been read and customization is not yet marked done.
					if (hasOverlayRemoved) {
						if (isSoundEnabled) {
							errorMediaPlayer.start();
						}
						if (isVibrationEnabled) {
							vibrator.vibrate(200);
						}
						Toast.makeText(this, getString(R.string.sideWallsWarning), Toast.LENGTH_SHORT).show();
						gameOver();
					} else if (!sharedPrefsSettings.getBoolean(getString(R.string.isCustomizationDone), false)
							&& hasUserReadCustomizationMessage) {
						Toast.makeText(this, getString(R.string.perfectYouAreDone), Toast.LENGTH_SHORT).show();
						xCoOrd += Math.round(displacement);
						parentView.invalidate();
					} else {
						xCoOrd += Math.round(displacement);
						parentView.invalidate();
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Undoes onResume: stops animation and countdown, unregisters the sensor and puts back the
	 * original ringer mode. Any failure of that ringer call is swallowed so pausing completes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		childView.stopDrawingChild();
		handler.removeCallbacks(timeRunnable);
		senSensorManager.unregisterListener(this);
		try {
			// Restoring phone ringer mode
			audioManager.setRingerMode(initialPhoneRingerState);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only resumes a round already started; the countdown continues from the stored time with
		// an immediate tick.
		if (hasOverlayRemoved) {
			childView.startDrawingChild();
			timeRunnable.run();
		}
		// The customization prompt reappears on each resume until the overlay tap marks
		// customization done.
		if (!sharedPrefsSettings.getBoolean(getString(R.string.isCustomizationDone), false)) {
			showCustomizableSettings();
		}
		// SENSOR_DELAY_NORMAL sets the event rate, and with it how often displacement is applied.
		senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		try {
			// Setting phone to silent mode
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		childView.setListOfActiveChildren(null);
		childView.setListOfInActiveChildren(null);
		childView.setListOfInActiveSpecialChildren(null);
		childView = null;
		parentView = null;

		// A round left before its end never reaches gameOver, so its players and pool are released here.
		for (MediaPlayer mediaPlayer : new MediaPlayer[] { redMediaPlayer, yellowMediaPlayer, greenMediaPlayer,
				errorMediaPlayer, successMediaPlayer, timesupMediaPlayer }) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
		// After shutdown, the isShutdown check in detectCollision stops new submissions.
		executor.shutdownNow();

		// Only a request; the runtime may ignore it.
		System.gc();
	}

	/**
	 * Scores contacts between falling children and the bar. Only children whose bottom edge has
	 * reached the bar's top, yCoOrd, are checked, each in its own callable on the pool. The second
	 * loop then blocks on every future in turn, so the method returns only after all checks
	 * finish.
	 */
	public void detectCollision() {
		if (hasOverlayRemoved) {
			List<Future<Integer>> scoreList = new ArrayList<Future<Integer>>();

			for (final ChildView.ChildBox child : childView.getListOfActiveChildren()) {
				if (!executor.isShutdown() && (child.getBounds().bottom >= yCoOrd)) {
					Future<Integer> returnedScore = executor.submit(new CollisionDetectionCallable(parentView
							.getParentBar(), child));
					scoreList.add(returnedScore);
				}
			}

			for (Future<Integer> future : scoreList) {
				try {
					int value = future.get();

					// A result of -20 costs points with sound and a short vibration. 10 and 20 add
					// points with their own sounds. Any other non-zero value adds points with the
					// success sound, and 0 changes nothing.
					switch (value) {
					case -20:
						score += value;
						if (isSoundEnabled) {
							redMediaPlayer.start();
						}
						if (isVibrationEnabled) {
							vibrator.vibrate(50);
						}
						break;
					case 10:
						score += value;
						if (isSoundEnabled) {
							yellowMediaPlayer.start();
						}
						break;
					case 20:
						score += value;
						if (isSoundEnabled) {
							greenMediaPlayer.start();
						}
						break;
					default:
						if (value != 0) {
							score += value;
							if (isSoundEnabled) {
								successMediaPlayer.start();
							}
						}
					}
				} catch (InterruptedException ex) {
					gameOver();
				} catch (ExecutionException ex) {
					gameOver();
				}
			}
			// In challenge mode the target score is shown before the current one.
			if (isChallengeModeEnabled) {
				scoreView.setText(challengeIcon + " " + challengedScore + "  " + heartIcon + " " + score);
			} else {
				scoreView.setText(heartIcon + " " + score);
			}
		}
	}

	/**
	 * Saves the score, stops sensor input, frees the sound players and detaches the setting
	 * buttons. The finally block runs even if a step above throws, so the timer, animation and
	 * pool are stopped and the score screen opens either way.
	 */
	private void gameOver() {
		try {
			scoreUpdator.updateScore(score);
			senSensorManager.unregisterListener(this);
			redMediaPlayer.reset();
			redMediaPlayer.release();
			// Nulling each player lets the null check in onDestroy skip the ones already released
			// here.
			redMediaPlayer = null;

			yellowMediaPlayer.reset();
			yellowMediaPlayer.release();
			yellowMediaPlayer = null;

			greenMediaPlayer.reset();
			greenMediaPlayer.release();
			greenMediaPlayer = null;

			errorMediaPlayer.reset();
			errorMediaPlayer.release();
			errorMediaPlayer = null;

			successMediaPlayer.reset();
			successMediaPlayer.release();
			successMediaPlayer = null;

			timesupMediaPlayer.reset();
			timesupMediaPlayer.release();
			timesupMediaPlayer = null;

			childSpeedBtn.setOnClickListener(null);
			zoomBtn.setOnClickListener(null);
			smoothBtn.setOnClickListener(null);
			soundToggleBtn.setOnClickListener(null);
			vibrateToggleBtn.setOnClickListener(null);

		} finally {
			childView.stopDrawingChild();
			handler.removeCallbacks(timeRunnable);
			executor.shutdownNow();
			Intent intent = new Intent(ArenaActivity.this, GameScoreActivity.class);
			// CLEAR_TOP brings an existing score screen forward, dropping activities above it, and
			// the shouldQueryRank extra is passed as true.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("shouldQueryRank", true);
			startActivity(intent);
			finish();
			// Animating the transition
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	/**
	 * Offers first-run calibration through an indefinite snackbar. Its action opens a
	 * non-cancelable explanation dialog. Confirming that dialog marks the message read, which
	 * enables the calibration toast in onSensorChanged, and opens the smoothness, zoom and child
	 * speed dialogs.
	 */
	private void showCustomizableSettings() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Snackbar snack = Snackbar
						.make(findViewById(R.id.activityArenaLayout),
								getString(R.string.youCanCustomize),
								Snackbar.LENGTH_INDEFINITE)
						.setAction(getString(R.string.ohMessage), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MaterialDialog.Builder customizeDialog = new MaterialDialog.Builder(
												ArenaActivity.this);
										customizeDialog.cancelable(false);
										customizeDialog.title(getString(R.string.letsCalibrate));
										customizeDialog.content(getString(
												R.string.moveYourPhoneToTouchSideWalls));
										customizeDialog.positiveText(getString(R.string.okMessage)
												+ ", " + getString(R.string.gotIt));
										customizeDialog.typeface(
												CustomFontCache.get(
														getString(R.string.description_font_url),
														ArenaActivity.this),
												CustomFontCache.get(getString(
																R.string.description_font_url),
														ArenaActivity.this));
										customizeDialog.positiveColorRes(R.color.darkGrey);
										customizeDialog.titleColor(ContextCompat.getColor(
												ArenaActivity.this, R.color.darkGrey));
										customizeDialog
												.onPositive(new MaterialDialog.SingleButtonCallback() {
													@Override
													public void onClick(@NonNull MaterialDialog dialog,
																		@NonNull DialogAction which) {
														hasUserReadCustomizationMessage = true;
														showCustomDialog(0);
														showCustomDialog(-1);
														showCustomDialog(1);
													}
												});
										customizeDialog.show();
									}
								});
				// The snackbar is styled after creation, through its own text and action views,
				// with the app font and colours.
				snack.getView().setBackgroundColor(
						ContextCompat.getColor(ArenaActivity.this, R.color.blackLight));
				((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTypeface(
						CustomFontCache.get(getString(R.string.description_font_url),
								ArenaActivity.this));
				((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTypeface(
						CustomFontCache.get(getString(R.string.description_font_url),
								ArenaActivity.this), Typeface.BOLD);
				((TextView) snack.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat
						.getColor(ArenaActivity.this, R.color.fontColor));
				((TextView) snack.getView().findViewById(R.id.snackbar_action)).setTextColor(ContextCompat
						.getColor(ArenaActivity.this, R.color.seaGreen));
				snack.show();
			}
		});
	}
}
