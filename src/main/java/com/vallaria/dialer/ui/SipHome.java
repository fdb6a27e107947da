package com.vallaria.dialer.ui;

import android.app.Activity;

// The dial pad, opened by the login screen once the account is logged in.
public class SipHome extends Activity {
}
