/*
 * Tests automatic backups: turning the setting on and off through SettingsScreen, the locked state
 * without the licence, and the alarm's work in BackupReceiver. Alarms are read from the shadow
 * AlarmManager and each check expects exactly one alarm aimed at BackupReceiver. The receiver test
 * seeds "backup_frequency" and "next_backup" directly and waits for the reboot into recovery.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupTest
{
	/**
	 * Same day length as Helper.DAY, so expected times match scheduleNextBackup's arithmetic.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Checks that the one alarm goes off at the given time and broadcasts to BackupReceiver. */
	void assertAlarmAt(long time)
	{
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(time, alarm.triggerAtTime);
		assertEquals(BackupReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void checkingTheBoxSchedulesBackupsAndUncheckingStopsThem()
	{
		TestWeb.installLicence();
		SettingsScreen screen = Robolectric.setupActivity(SettingsScreen.class);
		PreferenceScreen preferences = screen.getPreferenceScreen();
		CheckBoxPreference box = (CheckBoxPreference) preferences.findPreference("automatic_backup");
		assertEquals(app.getString(R.string.automatic_backup_disabled), box.getSummary());

		// An hour earlier than now has already passed today, so the first backup must fall
		// tomorrow; at 14:30:20 the expected time is 13:30:00 the next day. The picker holds only
		// hour and minute, hence seconds set to 0.
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.HOUR_OF_DAY, -1);
		expected.set(Calendar.SECOND, 0);
		expected.add(Calendar.DATE, 1);
		box.performClick(preferences);
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(expected.get(Calendar.HOUR_OF_DAY), expected.get(Calendar.MINUTE));
		timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// The dialogs are shown through the main looper, so it is run before reading the next
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// The starting frequency, 3, is the row "Every 3 days".
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		// Row 1, one above "Every 3 days", is expected to store a frequency of 2, as checked
		// below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Settings settings = new Settings(app);
		assertEquals(2, settings.getInt("backup_frequency", 0));
		long next = settings.getLong("next_backup", 0);
		// Milliseconds were not cleared in expected, so up to a second of difference is allowed.
		assertTrue(Math.abs(next - expected.getTimeInMillis()) < 1000);
		assertAlarmAt(next);
		assertTrue(box.isChecked());
		assertEquals(app.getString(R.string.automatic_backup_summary, SimpleDateFormat.getDateTimeInstance().format(new Date(next))), box.getSummary());

		// Unchecking resets both values to 0, which makes scheduleNextBackup cancel the alarm.
		box.performClick(preferences);
		assertEquals(0, settings.getInt("backup_frequency", -1));
		assertEquals(0, settings.getLong("next_backup", -1));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(app.getString(R.string.automatic_backup_disabled), box.getSummary());
	}

	@Test
	public void withoutTheLicenceTheBoxIsLocked()
	{
		SettingsScreen screen = Robolectric.setupActivity(SettingsScreen.class);
		CheckBoxPreference box = (CheckBoxPreference) screen.findPreference("automatic_backup");
		assertFalse(box.isEnabled());
		assertEquals(app.getString(R.string.premium_only), box.getSummary());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void theAlarmSchedulesTheNextBackupAndBacksUp() throws Exception
	{
		TestWeb.installLicence();
		// With next_backup one hour ago and a two-day frequency, the loop in scheduleNextBackup
		// adds one period: due + 2 days is the first time past now.
		long due = System.currentTimeMillis() - 60 * 60 * 1000;
		Settings settings = new Settings(app);
		settings.setInt("backup_frequency", 2);
		settings.setLong("next_backup", due);

		new BackupReceiver().onReceive(app, new Intent(app, BackupReceiver.class));
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The test waits until the shadow PowerManager records a reboot before checking what was
		// written.
		TestWeb.waitFor(() -> shadowOf(power).getTimesRebooted() > 0);

		assertEquals(due + 2 * DAY, settings.getLong("next_backup", 0));
		assertAlarmAt(due + 2 * DAY);
		String folder = Environment.getExternalStorageDirectory() + "/clockworkmod/backup/ScheduledBackup-";
		// Pattern.quote makes the folder path literal; the file holds a single line, a backup
		// folder named ScheduledBackup- plus date and time, ended by the newline
		// rebootIntoRecovery adds.
		assertTrue(TestWeb.takeCommandFile().matches(Pattern.quote(folder) + "\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\n"));
		assertEquals("recovery", shadowOf(power).getRebootReasons().get(0));
	}
}
