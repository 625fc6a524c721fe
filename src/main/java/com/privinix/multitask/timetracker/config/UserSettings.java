/*
 * Singleton that mirrors the app's SharedPreferences in public fields: ids of the active task,
 * subtask and auto log, limit and timer notification options, sort order, report settings, and
 * feedback and changelog flags. init must run first; until then every load and save method finds
 * no preferences and does nothing, fields keep their defaults, and isChangelogShowed reports true.
 * Only the active ids, report settings, feedback flag and changelog flags are written back, each
 * through apply.
 */
package com.privinix.multitask.timetracker.config;

import android.content.SharedPreferences;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;

public class UserSettings {

    /**
     * Created eagerly when the class loads, so getInstance never returns null, but nothing is
     * stored until init.
     */
    private static UserSettings ourInstance = new UserSettings();

    public static UserSettings getInstance() {
        return ourInstance;
    }

    private UserSettings() {
    }

    private SharedPreferences mSharedPreferences;

    public String activeTaskId = "";
    public String activeSubTaskId = "";
    public String activeAutoTimeLogId = "";

    public boolean isLimitPlayRingtone = true;
    public boolean isLimitVibrate = true;
    public String notificationLimitSoundPath = "";

    public boolean isTimerNotification = false;
    public boolean isTimerVoiceNotification = false;
    public boolean isTimerVibrate = false;
    public long timerNotificationInterval = 300;
    public String timerNotificationSoundPath = "";

    public boolean isNewToBottom = true;

    public boolean isFeedbackRequested = false;

    public int reportPeriod = 0;
    public int reportInterval = 0;
    public long reportPeriodFrom = 0;
    public long reportPeriodTo = 0;

    /**
     * Loads the active ids and the report, sort and timer settings. The limit notification fields
     * are not read here and keep their defaults until loadNotificationSettings is called.
     */
    public void init(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;

        loadActiveIds();
        loadReportsSettings();
        loadSortSettings();
        loadTimerNotificationsSettings();

        isFeedbackRequested = mSharedPreferences.getBoolean("feedback_requested", false);
    }

    /**
     * Copies the ids of the application's active task, subtask and auto log, using an empty string
     * for each one that is null, then persists all three.
     */
    public void setActiveIds() {
        if (MultiTaskTimeTrackerApplication.activeTask != null) {
            activeTaskId = MultiTaskTimeTrackerApplication.activeTask.getId();
        } else {
            activeTaskId = "";
        }
        if (MultiTaskTimeTrackerApplication.activeSubTask != null) {
            activeSubTaskId = MultiTaskTimeTrackerApplication.activeSubTask.getId();
        } else {
            activeSubTaskId = "";
        }
        if (MultiTaskTimeTrackerApplication.activeAutoTimeLog != null) {
            activeAutoTimeLogId = MultiTaskTimeTrackerApplication.activeAutoTimeLog.getId();
        } else {
            activeAutoTimeLogId = "";
        }

        saveActiveIds();
    }

    /**
     * Empty strings mean no active item, the same value loadActiveIds returns for a missing key.
     */
    public void clearActiveIds() {
        activeTaskId = "";
        activeSubTaskId = "";
        activeAutoTimeLogId = "";

        saveActiveIds();
    }

    private void loadActiveIds() {
        if (mSharedPreferences != null) {
            activeTaskId = mSharedPreferences.getString("activeTaskId", "");
            activeSubTaskId = mSharedPreferences.getString("activeSubTaskId", "");
            activeAutoTimeLogId = mSharedPreferences.getString("activeAutoTimeLogId", "");
        }
    }

    private void saveActiveIds() {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("activeTaskId", activeTaskId);
            editor.putString("activeSubTaskId", activeSubTaskId);
            editor.putString("activeAutoTimeLogId", activeAutoTimeLogId);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so it returns without waiting.
            editor.apply();
        }
    }

    public void loadNotificationSettings() {
        if (mSharedPreferences != null) {
            isLimitPlayRingtone = mSharedPreferences.getBoolean("notifications_new_message", true);
            isLimitVibrate = mSharedPreferences.getBoolean("notifications_new_message_vibrate", true);
            notificationLimitSoundPath = mSharedPreferences.getString("notifications_new_message_ringtone", "");
        }
    }

    public void loadSortSettings() {
        if (mSharedPreferences != null) {
            // task_sort is stored as a string; "0" or a missing key sets isNewToBottom, and any
            // other value clears it.
            if (mSharedPreferences.getString("task_sort", "0").equals("0")) {
                isNewToBottom = true;
            } else {
                isNewToBottom = false;
            }
        }
    }

    public void feedbackRequested() {
        // The flag is set in memory even before init, but it is persisted only when preferences
        // are present.
        isFeedbackRequested = true;

        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("feedback_requested", true);
            editor.apply();
        }
    }

    private void loadReportsSettings() {
        if (mSharedPreferences != null) {
            reportInterval = mSharedPreferences.getInt("reportInterval", 0);
            reportPeriod = mSharedPreferences.getInt("reportPeriod", 0);
            reportPeriodFrom = mSharedPreferences.getLong("reportPeriodFrom", 0);
            reportPeriodTo = mSharedPreferences.getLong("reportPeriodTo", 0);
        }
    }

    public void saveReportsSettings() {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("reportInterval", reportInterval);
            editor.putInt("reportPeriod", reportPeriod);
            editor.putLong("reportPeriodFrom", reportPeriodFrom);
            editor.putLong("reportPeriodTo", reportPeriodTo);
            editor.apply();
        }
    }

    public void loadTimerNotificationsSettings() {
        if (mSharedPreferences != null) {
            isTimerNotification = mSharedPreferences.getBoolean("timer_notification", false);
            isTimerVoiceNotification = mSharedPreferences.getBoolean("timer_voice_notification", false);
            isTimerVibrate = mSharedPreferences.getBoolean("timer_vibrate", false);
            // The interval is stored as a string with a default of "300"; Long.valueOf throws
            // NumberFormatException if the stored text is not a whole number.
            timerNotificationInterval = Long.valueOf(mSharedPreferences.getString("timer_notification_interval", "300"));
            timerNotificationSoundPath = mSharedPreferences.getString("timer_notifications_ringtone", "");
        }
    }

    /**
     * The flag is keyed per version, so version "1.0.0" reads changelog_showed_1.0.0. Without
     * preferences this reports the changelog as already shown.
     */
    public boolean isChangelogShowed(String version) {
        return mSharedPreferences == null
                || mSharedPreferences.getBoolean("changelog_showed_" + version, false);
    }

    public void changelogShowed(String version) {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("changelog_showed_" + version, true);
            editor.apply();
        }
    }
}
