/*
 * Hosts a LoginFrag as the whole content view of a support FragmentActivity.
 */
package com.vallaria.dialer.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.vallaria.dialer.api.fragments.LoginFrag;
import com.vallaria.dialer.interfaces.Messanger;

// The launcher: shows the login screen.
public class LoginActivity extends FragmentActivity implements Messanger {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start adds the fragment. After a restore, the fragment manager brings back
		// the old LoginFrag, and adding again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LoginFrag()).commit();
		}
	}
}
