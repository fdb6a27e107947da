/*
 * Robolectric tests that drive the login screen through its views and check what it stores, which
 * alerts it shows and which activity it starts next. Before each test a local billing server
 * starts on port 80, seeded with two accounts: ana has a callback number and a country, and bob
 * has neither. Because the login talks to that server off the main thread, waitFor drains the main
 * looper and polls a condition until it holds or about ten seconds pass.
 */
package com.vallaria.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import billing.BillingServer;

import com.vallaria.dialer.api.fragments.LoginFrag;
import com.vallaria.dialer.graphics.Engin;
import com.vallaria.dialer.ui.LoginActivity;
import com.vallaria.dialer.ui.SignUpActivity;
import com.vallaria.dialer.ui.SipHome;
import com.vallaria.dialer.wizards.BasePrefsWizard;
import com.vallaria.dialer.wizards.impl.Basic;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginFragTest {
	/**
	 * France has one number and Spain three. Of the Spanish numbers only 0342 is marked default,
	 * and that is the number the wizard test expects to be chosen.
	 */
	private static final String NUMBERS = "[{\"country\":\"France\",\"number\":\"0331\",\"code\":\"FR\",\"default\":\"1\"},"
			+ "{\"country\":\"Spain\",\"number\":\"0341\",\"code\":\"ES\",\"default\":\"0\"},"
			+ "{\"country\":\"Spain\",\"number\":\"0342\",\"code\":\"ES\",\"default\":\"1\"},"
			+ "{\"country\":\"Spain\",\"number\":\"0343\",\"code\":\"ES\",\"default\":\"0\"}]";
	private BillingServer server;
	private LoginActivity activity;

	@Before
	public void startServer() throws Exception {
		Map<String, String[]> accounts = new HashMap<String, String[]>();
		// The array holds password, balance, callback number and country code. Bob's two nulls
		// make the callback lookup answer with status 0.
		accounts.put("ana", new String[] { "p&w", "5.00", "3460000", "ES" });
		accounts.put("bob", new String[] { "pw", "2.50", null, null });
		server = new BillingServer(accounts, NUMBERS);
	}

	@After
	public void stopServer() {
		// Stopping releases the port so that the next test's server can bind it.
		server.stop();
	}

	private void start() {
		activity = Robolectric.setupActivity(LoginActivity.class);
	}

	/**
	 * The generic return type lets callers pick the view type, as in this.<EditText>view(id),
	 * without a cast.
	 */
	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private void login(String user, String pass) {
		this.<EditText>view(R.id.idet).setText(user);
		this.<EditText>view(R.id.passet).setText(pass);
		view(R.id.login).performClick();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds with a 20 ms sleep each give roughly a ten-second limit. Idling the main
		// looper first lets posted callbacks, such as AsyncTask results, run before each check.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private Intent waitForStarted(Class<?> started) throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so intents for other activities
		// are consumed and skipped while waiting. The one-element array carries the match out of
		// the lambda.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(started.getName()));
		return next[0];
	}

	private void waitForAlert(String title) throws InterruptedException {
		waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			// Only the latest dialog is checked, and it must still be showing.
			return alert != null && alert.isShowing() && title.equals(shadowOf(alert).getTitle().toString());
		});
	}

	@Test
	public void screenShowsRememberedAccount() {
		// The preferences are written before start so that LoginFrag finds them when it fills in
		// its views.
		Engin.getEditor().putBoolean("rem", true).putString("username", "ana").putString("password", "pw").commit();
		start();
		assertEquals("ana", this.<EditText>view(R.id.idet).getText().toString());
		assertEquals("pw", this.<EditText>view(R.id.passet).getText().toString());
		assertTrue(this.<CheckBox>view(R.id.remcb).isChecked());
	}

	@Test
	public void rememberMeIsStored() {
		start();
		// Each click toggles the checkbox, and the stored flag must follow it both ways. The
		// opposite defaults in the two reads mean a missing key fails both checks.
		view(R.id.remcb).performClick();
		assertTrue(Engin.getPref().getBoolean("rem", false));
		view(R.id.remcb).performClick();
		assertFalse(Engin.getPref().getBoolean("rem", true));
	}

	@Test
	public void emptyFieldIsMarkedAndNothingSent() {
		start();
		// A password of one space must count as empty, so the input is expected to be trimmed. The
		// two labels are then expected in different colours: f_login_pan_text for the filled user
		// field and fv_login for the blank password.
		login("ana", " ");
		assertEquals(activity.getColor(R.color.f_login_pan_text), this.<TextView>view(R.id.idtv).getCurrentTextColor());
		assertEquals(activity.getColor(R.color.fv_login), this.<TextView>view(R.id.passtv).getCurrentTextColor());
		// No request is made: the button stays enabled, and user_id, which a sent login saves at
		// once, is never written.
		assertTrue(view(R.id.login).isEnabled());
		assertFalse(Engin.getPref().contains("user_id"));
	}

	@Test
	public void offlineShowsNoNetwork() throws Exception {
		// Clearing the active network makes Engin.isOnline return false.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		login("ana", "pw");
		waitForAlert("No network Found");
	}

	@Test
	public void refusedLoginShowsAuthenticationFailed() throws Exception {
		start();
		login("ana", "wrong");
		// Right after the click, before any answer arrives, user_id is already saved, the fields
		// are disabled and a progress dialog is showing. The fields must be enabled again once the
		// refusal alert is up.
		assertEquals("ana", Engin.getPref().getString("user_id", null));
		assertFalse(view(R.id.idet).isEnabled());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		waitForAlert("Authentication failed");
		assertTrue(view(R.id.idet).isEnabled());
	}

	@Test
	public void noAnswerShowsError() throws Exception {
		// With the server stopped before login, the request fails and the generic error alert is
		// expected rather than the authentication one.
		server.stop();
		start();
		login("ana", "pw");
		waitForAlert("Error");
	}

	@Test
	public void newAccountOpensWizardAndSelectsDefaultAccessNumber() throws Exception {
		start();
		// p&w tests URL encoding. The server splits the query on & before decoding, so an
		// unencoded password would arrive as p and be refused.
		login("ana", "p&w");
		Intent wizard = waitForStarted(BasePrefsWizard.class);
		assertEquals("BASIC", wizard.getStringExtra("wizard"));
		assertEquals(1, wizard.getLongExtra("id", 0));
		assertEquals("ana", wizard.getStringExtra("usrid"));
		assertEquals("p&w", wizard.getStringExtra("pass"));
		assertEquals(activity.getString(R.string.server_url), wizard.getStringExtra("server"));
		assertEquals(activity.getString(R.string.server_api), wizard.getStringExtra("api"));
		assertTrue(wizard.getBooleanExtra("fl", false));
		// The login screen finishes itself once the wizard starts.
		assertTrue(activity.isFinishing());
		// Robolectric records started activities but does not launch them, so the wizard is built
		// here by hand. access_code is then expected to become 0342, the default number for the ES
		// country that the callback lookup returned for ana.
		Robolectric.buildActivity(BasePrefsWizard.class, wizard).setup();
		waitFor(() -> "0342".equals(Engin.getPref().getString("access_code", null)));
		assertEquals("3460000", Engin.getPref().getString("callbacknum", null));
		assertEquals("ES", Engin.getPref().getString("coun", null));
		assertEquals("Spain", Basic.country.getValue());
		assertEquals("0342", Basic.accessNumber.getValue());
		// The downloaded list is stored verbatim, and Basic builds its choices from it.
		assertEquals(NUMBERS, Engin.getPref().getString("access_number_lst", null));
	}

	@Test
	public void accountWithoutCallbackNumberOpensDialPad() throws Exception {
		start();
		// Bob has no callback number, so the lookup answers with status 0 and the dial pad opens
		// without the wizard.
		login("bob", "pw");
		waitForStarted(SipHome.class);
	}

	@Test
	public void accountSavedByWizardOpensDialPad() throws Exception {
		// Seeding the list first gives the wizard its choices before any download.
		Engin.getEditor().putString("access_number_lst", NUMBERS).commit();
		start();
		Bundle bundle = new Bundle();
		bundle.putString("user", "ana");
		bundle.putString("pass", "p&w");
		((LoginFrag) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).createNewAccount(bundle);
		// createNewAccount, called directly with user and pass in a Bundle, is expected to start
		// BasePrefsWizard.
		Robolectric.buildActivity(BasePrefsWizard.class, waitForStarted(BasePrefsWizard.class)).setup();
		assertArrayEquals(new CharSequence[] { "France", "Spain" }, Basic.country.getEntries());
		assertEquals(4, Basic.accessNumber.getEntries().length);
		// A second login screen now logs in with the saved account and must go straight to the
		// dial pad, storing the balance text under acccount_bal.
		start();
		login("ana", "p&w");
		waitForStarted(SipHome.class);
		assertEquals("Credit : 5.00", Engin.getPref().getString("acccount_bal", null));
	}

	@Test
	public void signUpOpensSignUpScreen() {
		start();
		view(R.id.gotosignup).performClick();
		assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opening sign-up also finishes the login screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpOpensHelpPage() {
		start();
		view(R.id.help).performClick();
		// Help is opened as an ACTION_VIEW intent on a fixed page.
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://client1.voip.example/mobile/help.php", help.getDataString());
	}
}
