/*
 * Builds a preference screen with two list preferences, country and access number, whose choices
 * come from the JSON array stored under access_number_lst. Each list holds the distinct values of
 * one field of the array's objects, in first-seen order. Both are kept in public static fields so
 * other code can read or set their values.
 */
package com.vallaria.dialer.wizards.impl;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.vallaria.dialer.graphics.Engin;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

// The BASIC wizard: the country and access number that the account calls through,
// chosen from the access number list that the login stored.
public class Basic {
	/**
	 * Both are null until fillLayout first runs, and each call replaces them.
	 */
	public static ListPreference country, accessNumber;

	public static void fillLayout(PreferenceActivity parent) {
		PreferenceScreen screen = parent.getPreferenceManager().createPreferenceScreen(parent);
		country = addList(screen, "access_country", "country");
		accessNumber = addList(screen, "access_code", "number");
		parent.setPreferenceScreen(screen);
	}

	private static ListPreference addList(PreferenceScreen screen, String key, String field) {
		// LinkedHashSet drops repeats and keeps first-seen order. For example, the countries
		// France, Spain, Spain, Spain give France and Spain, while four distinct numbers stay
		// four.
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		try {
			// A missing list parses as an empty array, which gives empty choices. A malformed
			// list, or an object missing the field, ends the loop and keeps the values gathered up
			// to that point.
			JSONArray list = new JSONArray(Engin.getPref().getString("access_number_lst", "[]"));
			for (int i = 0; i < list.length(); i++) {
				values.add(list.getJSONObject(i).getString(field));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String[] entries = values.toArray(new String[0]);
		ListPreference pref = new ListPreference(screen.getContext());
		pref.setKey(key);
		pref.setTitle(field);
		pref.setEntries(entries);
		// Entries double as values, so the stored preference is the shown text itself, such as
		// Spain or 0342.
		pref.setEntryValues(entries);
		screen.addPreference(pref);
		return pref;
	}
}
