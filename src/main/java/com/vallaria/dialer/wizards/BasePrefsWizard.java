/*
 * Copies the login extras of its Intent into the shared preferences, then builds the BASIC
 * wizard's screen when the intent names it.
 */
package com.vallaria.dialer.wizards;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.vallaria.dialer.graphics.Engin;
import com.vallaria.dialer.wizards.impl.Basic;

// Saves the SIP account that it is handed and shows the settings of the wizard that it names.
public class BasePrefsWizard extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Extras are renamed as they are saved: usrid becomes username and pass becomes password.
		// A missing extra is written as null.
		Engin.getEditor().putString("username", intent.getStringExtra("usrid"))
				.putString("password", intent.getStringExtra("pass"))
				.putString("server", intent.getStringExtra("server"))
				.putString("api", intent.getStringExtra("api")).commit();
		// Any other wizard name, or none, leaves the activity without a preference screen.
		if ("BASIC".equals(intent.getStringExtra("wizard"))) {
			Basic.fillLayout(this);
		}
	}
}
