package com.vallaria.dialer.ui;

import android.app.Activity;

// The sign-up screen, opened from the login screen.
public class SignUpActivity extends Activity {
}
