/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Each setter commits at
 * once, so another component building its own Settings sees the value straight away.
 */
package com.elraria.rommanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences, which the CheckBoxPreferences of
 * SettingsScreen persist to as well.
 */
public class Settings
{
	SharedPreferences mPreferences;

	public Settings(Context context)
	{
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String name)
	{
		// Returns null for a missing key; RomManager relies on this to detect the first run.
		return mPreferences.getString(name, null);
	}

	public boolean getBoolean(String name, boolean defaultValue)
	{
		return mPreferences.getBoolean(name, defaultValue);
	}

	public int getInt(String name, int defaultValue)
	{
		return mPreferences.getInt(name, defaultValue);
	}

	public long getLong(String name, long defaultValue)
	{
		return mPreferences.getLong(name, defaultValue);
	}

	public void setString(String name, String value)
	{
		// commit writes synchronously, so the value is stored before the call returns.
		mPreferences.edit().putString(name, value).commit();
	}

	public void setBoolean(String name, boolean value)
	{
		mPreferences.edit().putBoolean(name, value).commit();
	}

	public void setInt(String name, int value)
	{
		mPreferences.edit().putInt(name, value).commit();
	}

	public void setLong(String name, long value)
	{
		mPreferences.edit().putLong(name, value).commit();
	}

	public void destroy()
	{
		// After destroy the object must not be used again, as every getter and setter goes through
		// mPreferences.
		mPreferences = null;
	}
}
