package com.vallaria.dialer.ui;

import android.app.Activity;

// The dial pad, opened once the saved account has logged in.
public class SipHome extends Activity {
}
