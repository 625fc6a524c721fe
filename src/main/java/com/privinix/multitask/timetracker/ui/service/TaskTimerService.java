/*
 * Runs a one-second background timer that tracks the active task while the service exists. Each
 * tick refreshes the task's times, checks its time limit, plays periodic voice, sound or vibration
 * alerts, updates an ongoing notification and broadcasts ACTION_TIMER_TICK. A receiver registered
 * in onCreate handles four control actions that pause and resume ticking, stop the current log or
 * stop the service. The isStopped flag is shared between the Timer thread and that receiver on the
 * main thread, and the service's own monitor keeps a stop and a notification update from
 * interleaving.
 */
package com.privinix.multitask.timetracker.ui.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.util.Utils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A bound service that holds timer for multitask
 */
public class TaskTimerService extends Service {

	private static final String TAG = "TaskTimerService";

	// Intents Actions for BROADCAST!!!
	public static final String ACTION_STOP_TIMER = "com.privinix.multitask.timetracker.ui.service.TaskTimerService.stopTimer";
	public static final String ACTION_START_TIMER = "com.privinix.multitask.timetracker.ui.service.TaskTimerService.startTimer";
	public static final String ACTION_STOP_TASK = "com.privinix.multitask.timetracker.ui.service.TaskTimerService.stopTask";
	/**
	 * Handled only when no active log is open; otherwise the broadcast is ignored and the service
	 * keeps running.
	 */
	public static final String ACTION_STOP_SERVICE = "com.privinix.multitask.timetracker.ui.service.TaskTimerService.stopService";

	// Intent Action for BROADCAST!!!
	public static final String ACTION_TIMER_TICK = "com.privinix.multitask.timetracker.ui.service.TaskTimerService.tickTimer";
	//--------------

	// Notification ID
	private static final int notificationId = 23541;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder builder;

	private ServiceBroadcastReceiver mReceiver;
	/**
	 * Set by ACTION_STOP_TIMER and by the timer itself when a no-over-limit task reaches its
	 * limit; only ACTION_START_TIMER clears it, so ticks stay idle until then.
	 */
	private boolean isStopped = false;

	private TextToSpeech mTTS;
	/**
	 * Stays false until the engine's onInit succeeds, so ticks that come earlier fall back to the
	 * sound alert.
	 */
	private boolean isTtsEnabled = false;
	/**
	 * Passed to the speech formatter so the spoken words match the language the engine was
	 * actually set to.
	 */
	private Locale ttsLocale = Locale.getDefault();

	/**
	 * Lets in-process clients that bind get the service instance directly; getService is
	 * package-private, so only callers in this package can use it.
	 */
	public class LocalBinder extends Binder {
		TaskTimerService getService() {
			return TaskTimerService.this;
		}
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate");

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		buildNotification();

		// Init TextToSpeech module
		mTTS = new TextToSpeech(TaskTimerService.this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// Only a device language of "ru" keeps the default locale; every other
					// language is spoken in English.
					if ("ru".equals(Locale.getDefault().getLanguage())) {
						ttsLocale = Locale.getDefault();
					} else {
						ttsLocale = Locale.ENGLISH;
					}

					int result = mTTS.setLanguage(ttsLocale);
					// If the chosen locale cannot be used, English is tried next; voice alerts
					// stay disabled only when both attempts fail.
					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						ttsLocale = Locale.ENGLISH;
						result = mTTS.setLanguage(ttsLocale);
						if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Log.e("TTS", "Disabled!");
							isTtsEnabled = false;
						} else {
							isTtsEnabled = true;
						}
					} else {
						isTtsEnabled = true;
					}
				} else {
					Log.e("TTS", "Not supported!");
					isTtsEnabled = false;
				}
			}
		}, "com.google.android.tts");

		// Register broadcast receiver for timer control actions
		mReceiver = new ServiceBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP_TIMER);
		filter.addAction(ACTION_START_TIMER);
		filter.addAction(ACTION_STOP_TASK);
		filter.addAction(ACTION_STOP_SERVICE);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(mReceiver, filter);
		// -----------

		// Start main timer
		timer = new Timer();
		// timerTask is a field initialiser and already exists here; the first run comes one tick
		// after creation, then every TIMER_TICK ms on the Timer's own thread.
		timer.schedule(timerTask, TIMER_TICK, TIMER_TICK);
		// ----------------
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		unregisterReceiver(mReceiver);

		// cancel stops all further runs and nulls the reference so it cannot be reused after
		// destruction.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		if (mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
		}

		super.onDestroy();
	}

	private Timer timer = null;

	private static final long TIMER_TICK = 1000; // 1 sec

	/**
	 * Runs on the Timer thread, not the main thread; anything it shares with the receiver must go
	 * through isStopped or the service lock.
	 */
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if (!isStopped) {
				// Check current auto time log and other
				if (Utils.isHaveOpenActiveLog() && MultiTaskTimeTrackerApplication.activeTask != null) {
					Task activeTask = MultiTaskTimeTrackerApplication.activeTask;
					// Called before any time is read below, so every check on this tick uses the
					// values it fills in.
					activeTask.fillTimes();

					// Check timer limits
					if (activeTask.getTimeLimit() > 0 && activeTask.getTotalTime() >= activeTask.getTimeLimit()) {
						// Disable auto time log
						if (activeTask.isNoOverLimit()) {
							// Stop counting
							Utils.stopCurrentAutoTimeLog(TaskTimerService.this);
							// Stops later ticks too, so the limit alert below runs at most once
							// for this task until the timer is started again.
							isStopped = true;
						}

						// Equality means the alert fires only on the tick where the total lands
						// exactly on the limit: with a limit of 60 and totals 59, 60 and 61 on
						// three ticks, only the second alerts.
						if (activeTask.getTotalTime() == activeTask.getTimeLimit()) {
							// If need make a notification about reached limit
							UserSettings.getInstance().loadNotificationSettings();
							if (UserSettings.getInstance().isLimitPlayRingtone) {
								// Errors are caught here because an exception escaping a TimerTask
								// kills the Timer thread and ends all later ticks.
								try {
									Uri notification;
									// An empty stored path selects the system's default
									// notification sound instead of a custom one.
									if (UserSettings.getInstance().notificationLimitSoundPath.isEmpty()) {
										notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									} else {
										notification = Uri.parse(UserSettings.getInstance().notificationLimitSoundPath);
									}

									Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
									r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (UserSettings.getInstance().isLimitVibrate) {
								Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								v.vibrate(1000);
							}
						}
					}
					//--------------------

					// Periodic timer notification
					if (UserSettings.getInstance().isTimerNotification && activeTask.getCurrentTime() > 0 &&
							activeTask.getCurrentTime() % UserSettings.getInstance().timerNotificationInterval == 0) {
						// Speak current time if voice notification is enabled, otherwise play a sound
						if (UserSettings.getInstance().isTimerVoiceNotification && isTtsEnabled) {
							// Reached when the current time is a positive multiple of the
							// interval, e.g. an interval of 300 fires at 300, 600 and so on;
							// QUEUE_FLUSH drops any speech still pending so announcements never
							// pile up.
							String textTime = Utils.timeToStringForSpeech(activeTask.getCurrentTime(), ttsLocale);
							mTTS.speak(textTime, TextToSpeech.QUEUE_FLUSH, null);
						} else {
							// Used when voice alerts are turned off or the speech engine did not
							// initialise.
							try {
								Uri notification;
								if (UserSettings.getInstance().timerNotificationSoundPath.isEmpty()) {
									notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								} else {
									notification = Uri.parse(UserSettings.getInstance().timerNotificationSoundPath);
								}

								Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
								r.play();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Vibration is chosen separately, so it can accompany either the spoken or
						// the sound alert.
						if (UserSettings.getInstance().isTimerVibrate) {
							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(1000);
						}
					}
					//--------------------

					// The stop broadcast runs on the main thread; sharing its lock keeps a tick from
					// showing the notification again after the stop removed it.
					synchronized (TaskTimerService.this) {
						// Checked again under the lock because the receiver may have stopped the
						// timer after the check at the top of this run.
						if (!isStopped) {
							updateNotificationTime();
						}
					}

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_TIMER_TICK);
					// Sent on every active tick, even when the notification was not refreshed, so
					// listeners can redraw their times.
					sendBroadcast(broadcastIntent);
				}
			}
		}
	};

	// Build base notification
	private void buildNotification() {
		// The stop button's broadcast carries ACTION_STOP_TASK, which this service's own receiver
		// handles; FLAG_UPDATE_CURRENT reuses any existing pending intent with the same request
		// code.
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 10,
				new Intent().setAction(ACTION_STOP_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

		// Ongoing and not auto-cancelling, so the user cannot swipe it away; only
		// removeNotification takes it down.
		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_timer_white)
				.setAutoCancel(false)
				.setOngoing(true)
				.setOnlyAlertOnce(true) // Set this flag if you would only like the sound, vibrate and ticker to be played if the notification is not already showing.
				.setContentIntent(PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK), 0))
				.addAction(R.drawable.ic_timer_off_white_24dp, getString(R.string.stop_task_command), stopPendingIntent);
		// The title here is only a starting value; both update methods set it again before each
		// notify.
		if (MultiTaskTimeTrackerApplication.activeTask != null) {
			builder.setContentText(MultiTaskTimeTrackerApplication.activeTask.getTitle());
		}
	}

	// Hide notification
	private void removeNotification() {
		notificationManager.cancel(notificationId);
	}

	// Update notification time and active task title
	private void updateNotificationFull() {
		// Called when ACTION_START_TIMER arrives, so the notification shows again at once instead
		// of waiting for the next tick.
		if (MultiTaskTimeTrackerApplication.activeTask != null) {
			builder.setContentTitle(Utils.timeToString(MultiTaskTimeTrackerApplication.activeTask.getTotalTime()));
			builder.setContentText(MultiTaskTimeTrackerApplication.activeTask.getTitle());

			Notification notification = builder.build();
			notificationManager.notify(notificationId, notification);
		} else {
			removeNotification();
		}
	}

	// Update notification time
	private void updateNotificationTime() {
		if (MultiTaskTimeTrackerApplication.activeTask != null) {
			// The support library keeps the builder's content text to itself, so it is set each time.
			builder.setContentText(MultiTaskTimeTrackerApplication.activeTask.getTitle());
			builder.setContentTitle(Utils.timeToString(MultiTaskTimeTrackerApplication.activeTask.getTotalTime()));

			Notification notification = builder.build();
			notificationManager.notify(notificationId, notification);
		} else {
			removeNotification();
		}
	}

	// BROADCAST private broadcast receiver class
	private class ServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the four actions added to the filter in onCreate reach this receiver, so the
			// branches cover every delivery.
			if (intent.getAction().equals(ACTION_STOP_TIMER)) {
				Log.e(TAG, "ACTION_STOP_TIMER");
				// Holds the same lock as the tick's notification update, so a tick already in
				// progress finishes before the notification is removed.
				synchronized (TaskTimerService.this) {
					removeNotification();
					isStopped = true;
				}
			} else if (intent.getAction().equals(ACTION_START_TIMER)) {
				Log.e(TAG, "ACTION_START_TIMER");
				// The notification is shown before isStopped is cleared, so the next tick finds it
				// already visible and just refreshes it.
				updateNotificationFull();
				isStopped = false;
			} else if (intent.getAction().equals(ACTION_STOP_SERVICE)) {
				Log.e(TAG, "ACTION_STOP_SERVICE");
				if (!Utils.isHaveOpenActiveLog()) {
					// If user not activate task, close service
					stopSelf();
				}
			} else if (intent.getAction().equals(ACTION_STOP_TASK)) {
				Log.e(TAG, "ACTION_STOP_TASK");
				if (Utils.isHaveOpenActiveLog()) {
					// The tick broadcast right after stopping the log lets listeners show the
					// stopped state without waiting for a timer run.
					Utils.stopCurrentAutoTimeLog(TaskTimerService.this);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_TIMER_TICK);
					sendBroadcast(broadcastIntent);
				}
			}
		}
	}
}
