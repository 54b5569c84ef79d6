/*
 * Builds the settings screen from the settings XML and binds each checkbox to where its state
 * lives. Most options use keys in mSettings. Update notifications use the enabled state of the
 * UpdateReceiver component, and fast nandroid uses a marker file on the SD card. Each click
 * listener writes the new state and refreshes the summary text. Automatic backup runs a time
 * picker, then a frequency dialog, and hands the result to refreshAutomaticBackupSummary, which
 * reschedules through Helper. The two click counters are shared with CreditClickListener and the
 * device id listener.
 */
package com.elraria.rommanager;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.util.Log;
import android.widget.TimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsScreen extends AnalyticsActivity {
	private static final String LOGTAG = "RomManager";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the findPreference calls below. A key missing from the XML would make
		// findPreference return null, and the next call on it would throw.
		addPreferencesFromResource(R.xml.settings);

		// initialize the update notifications
		int state = getPackageManager().getComponentEnabledSetting(new ComponentName(this, UpdateReceiver.class));
		// DEFAULT counts as enabled, so a receiver whose state was never changed here shows as on.
		boolean updatesEnabled = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		final CheckBoxPreference updateNotifications = (CheckBoxPreference) findPreference("update_notifications");
		updateNotifications.setSummary(updatesEnabled ? R.string.update_notifications_enabled : R.string.update_notifications_disabled);
		updateNotifications.setChecked(updatesEnabled);
		updateNotifications.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// CheckBoxPreference has already flipped its checked state when this listener
				// runs, so isChecked() is the new value. DONT_KILL_APP keeps the app process alive
				// while the component state changes.
				getPackageManager().setComponentEnabledSetting(new ComponentName(SettingsScreen.this, UpdateReceiver.class), updateNotifications.isChecked() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				updateNotifications.setSummary(updateNotifications.isChecked() ? R.string.update_notifications_enabled : R.string.update_notifications_disabled);
				return true;
			}
		});

		// initialize automatic backup
		final CheckBoxPreference autoBackup = (CheckBoxPreference) findPreference("automatic_backup");
		// Sets the checked state, enabled state and summary from stored values before the listener
		// is attached.
		refreshAutomaticBackupSummary();
		autoBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// Held on the listener, not stored, so the next open of the dialog in this activity
			// preselects the last choice picked, even one followed by Cancel. The start value 3
			// preselects list index 2.
			int mFrequency = 3;

			public boolean onPreferenceClick(Preference preference) {
				// Checking starts the setup dialogs, while unchecking clears the schedule at once.
				if (autoBackup.isChecked()) {
					TimePickerDialog timePicker = new TimePickerDialog(SettingsScreen.this, new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) { 
							AlertDialog.Builder builder = new AlertDialog.Builder(SettingsScreen.this);
							builder.setCancelable(true);
							builder.setTitle(R.string.automatic_backup_frequency);
							builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// reset it, user canceled
									autoBackup.setChecked(false);
								}
							});
							builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mSettings.setInt("backup_frequency", mFrequency);
									Date time = new Date();
									time.setHours(hourOfDay);
									time.setMinutes(minute);
									time.setSeconds(0);
									long next_backup = time.getTime();
									// Uses today's date at the chosen hour and minute. For
									// example, choosing 09:30 at 14:00 gives a moment already
									// past, so Helper.DAY is added.
									if (next_backup < System.currentTimeMillis())
										next_backup += Helper.DAY;
									mSettings.setLong("next_backup", next_backup);
									// Reads back the values just written, re-checks the box and
									// reschedules through Helper.
									refreshAutomaticBackupSummary();
								}
							});
							
							// The list index is zero based and the stored frequency is one based,
							// since 0 means off.
							builder.setSingleChoiceItems(R.array.automatic_backup_frequencies, mFrequency - 1, new OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// For example, the second item, index 1, becomes frequency 2.
									mFrequency = 1 + which;
								}
							});
							
							builder.create().show();
						}
					}, 0, 0, false);
					timePicker.setTitle(R.string.automatic_backup_time);
					// user canceled
					timePicker.setOnDismissListener( new OnDismissListener() {
						// A dismiss also follows a chosen time, so the box stays unchecked unless
						// the frequency dialog's OK runs refreshAutomaticBackupSummary, which
						// re-checks it.
						public void onDismiss( DialogInterface dialog ) {
							// if they hit cancel the dialog is dismissed and we need to clear the checkbox state
							// otherwise the on/off preference is left checked when it should not be
							autoBackup.setChecked(false);
						}
					});
					// With Back disabled, the picker closes only through its buttons, and every
					// close reaches the dismiss listener above.
					timePicker.setCancelable( false );
					timePicker.show();
				}
				else {
					// Both keys are zeroed, and refreshAutomaticBackupSummary treats either zero
					// as disabled.
					mSettings.setInt("backup_frequency", 0);
					mSettings.setLong("next_backup", 0);
					refreshAutomaticBackupSummary();
				}
				return true;
			}
		});

		CheckBoxPreference showAds = (CheckBoxPreference) findPreference("showads");
		// The initial state comes from Helper.getShowAds, while clicks write the showads key
		// directly.
		boolean showAdsCurrent = Helper.getShowAds(this);
		showAds.setChecked(showAdsCurrent);
		showAds.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mSettings.setBoolean("showads", showAds.isChecked());
				return true;
			}
		});

		final CheckBoxPreference eraseRecovery = (CheckBoxPreference) findPreference("erase_recovery");
		// When recovery is flagged read-only the option is taken off the screen; the lines below
		// still set up the detached preference.
		if (mSettings.getBoolean("readonly_recovery", false))
			getPreferenceScreen().removePreference(eraseRecovery);
		eraseRecovery.setSummary(mSettings.getBoolean("erase_recovery", false) ? R.string.erase_recovery_on : R.string.erase_recovery_off);
		eraseRecovery.setChecked(mSettings.getBoolean("erase_recovery", false));
		eraseRecovery.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mSettings.setBoolean("erase_recovery", eraseRecovery.isChecked());
				eraseRecovery.setSummary(eraseRecovery.isChecked() ? R.string.erase_recovery_on : R.string.erase_recovery_off);
				return true;
			}
		});

		final CheckBoxPreference analytics = (CheckBoxPreference) findPreference("analytics");
		// Analytics counts as on when the key has never been written.
		analytics.setSummary(mSettings.getBoolean("analytics", true) ? R.string.analytics_on : R.string.analytics_off);
		analytics.setChecked(mSettings.getBoolean("analytics", true));
		analytics.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// The new value is stored before the dialog opens, so enabling takes effect
				// without waiting for OK.
				mSettings.setBoolean("analytics", analytics.isChecked());

				if (analytics.isChecked()) {
					// display the alert
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsScreen.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.analytics);
					builder.setCancelable(true);
					builder.setMessage(R.string.analytics_details);
					builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							analytics.setChecked(false);
							analytics.setSummary(R.string.analytics_off);
						}
					});
					builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK writes true again, which the click already stored, and restores
							// the on summary.
							mSettings.setBoolean("analytics", true);
							analytics.setSummary(R.string.analytics_on);
						}
					});
					builder.create().show();
				}
				// show() does not block, so this runs at once and sets the summary from the new
				// checked state. The dialog buttons may change it later.
				analytics.setSummary(analytics.isChecked() ? R.string.analytics_on : R.string.analytics_off);
				return true;
			}
		});

		final CheckBoxPreference fastNandroid = (CheckBoxPreference) findPreference("fast_nandroid");
		boolean isFastNandroidEnabled = false;
		try {
			// Fast nandroid has no settings key: it is on exactly when this marker file exists. A
			// failed check leaves it off.
			isFastNandroidEnabled = new File("/sdcard/clockworkmod/.hidenandroidprogress").exists();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		fastNandroid.setSummary(isFastNandroidEnabled ? R.string.fast_nandroid_on : R.string.fast_nandroid_off);
		fastNandroid.setChecked(isFastNandroidEnabled);
		fastNandroid.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Creates or deletes the marker. Failures are only printed, and the summary
					// below still follows the checkbox.
					if (fastNandroid.isChecked())
						new File("/sdcard/clockworkmod/.hidenandroidprogress").createNewFile();
					else
						new File("/sdcard/clockworkmod/.hidenandroidprogress").delete();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				fastNandroid.setSummary(fastNandroid.isChecked() ? R.string.fast_nandroid_on : R.string.fast_nandroid_off);
				return true;
			}
		});

		// Uses the same write-then-confirm pattern as analytics, but counts as off when the key
		// was never written.
		final CheckBoxPreference developerMode = (CheckBoxPreference) findPreference("developer_mode");
		developerMode.setSummary(mSettings.getBoolean("developer_mode", false) ? R.string.developer_mode_on : R.string.developer_mode_off);
		developerMode.setChecked(mSettings.getBoolean("developer_mode", false));
		developerMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mSettings.setBoolean("developer_mode", developerMode.isChecked());

				if (developerMode.isChecked()) {
					// display the alert
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsScreen.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(R.string.developer_mode);
					builder.setCancelable(true);
					builder.setMessage(R.string.developer_mode_details);
					builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							developerMode.setChecked(false);
							developerMode.setSummary(R.string.developer_mode_off);
						}
					});
					builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mSettings.setBoolean("developer_mode", true);
							developerMode.setSummary(R.string.developer_mode_on);
						}
					});
					builder.create().show();
				}
				developerMode.setSummary(developerMode.isChecked() ? R.string.developer_mode_on : R.string.developer_mode_off);
				return true;
			}
		});
		
		Preference deviceId = findPreference("device_id");
		// The same Helper value is used for the summary, the shared text and the log line at the
		// end of onCreate.
		deviceId.setSummary(Helper.getSafeDeviceId(this));
		deviceId.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Pre-incrementing from 0 means clicks 10, 20, 30 and so on open a share chooser
				// with the id as plain text.
				if (++idClickCount % 10 == 0) {
					// this lets you email yourself your device id.
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					// add the recipients
					email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
							"feedback@vendor.example"
					});

					// add the subject
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device Id");
					// add the message
					email.putExtra(android.content.Intent.EXTRA_TEXT, Helper.getSafeDeviceId(SettingsScreen.this));
					email.setType("text/plain");
					startActivity(Intent.createChooser(email, "Email:"));
				}
				return true;
			}
		});
		
		// The listener bumps creditClickCount on this activity and toggles superuser in mSettings.
		findPreference("credits").setOnPreferenceClickListener(new CreditClickListener(this));

		Log.i(LOGTAG, Helper.getSafeDeviceId(this));
	}
	/**
	 * These counters belong to this activity instance and start again at 0 when it is recreated.
	 */
	int creditClickCount = 0;
	int idClickCount = 0;

	/**
	 * Recomputes the automatic backup checkbox from stored state. Each of its three branches ends
	 * by calling Helper.scheduleNextBackup.
	 */
	void refreshAutomaticBackupSummary() {
		CheckBoxPreference autoBackup = (CheckBoxPreference) findPreference("automatic_backup");
		// Without premium the stored schedule is wiped and the box disabled and unchecked, so
		// scheduleNextBackup sees frequency 0 whatever was chosen.
		if (!Helper.isPremium(this, false, null)) {
			mSettings.setInt("backup_frequency", 0);
			mSettings.setLong("next_backup", 0);
			autoBackup.setEnabled(false);
			autoBackup.setChecked(false);
			autoBackup.setSummary(R.string.premium_only);
			Helper.scheduleNextBackup(SettingsScreen.this);
		}
		else {
			int frequency = mSettings.getInt("backup_frequency", 0);
			long next_backup = mSettings.getLong("next_backup", 0);
			// Either value at zero counts as off, which matches what the uncheck path writes.
			if (frequency == 0 || next_backup == 0) {
				autoBackup.setSummary(R.string.automatic_backup_disabled);
				autoBackup.setChecked(false);
				// Cancels the alarm of a schedule that was just turned off.
				Helper.scheduleNextBackup(SettingsScreen.this);
			}
			else {
				autoBackup.setChecked(true);
				// The returned time is formatted with the default locale's date and time style for
				// the summary.
				long next = Helper.scheduleNextBackup(SettingsScreen.this);
				Date d = new Date(next);
				String dateText = SimpleDateFormat.getDateTimeInstance().format(d);
				autoBackup.setSummary(getString(R.string.automatic_backup_summary, dateText));
			}
		}
	}
}
