/*
 * Drives a login screen. On a login tap it checks that both fields are non-empty, stores the
 * credentials in several preference stores, and starts two RemoteData requests: one for the login
 * XML and one for a plain-text list. Both results come back through remoteCompleated, which tells
 * them apart by the LOGIN and COUNTRY_LIST ids. A successful login either opens SipHome directly,
 * when the typed credentials match those already held by the preference provider, or launches the
 * BASIC account wizard. The first time through the wizard path, the State task fetches cli and
 * country over HTTP and, on status 1, starts Compared, which picks the stored country's default
 * access number from a JSON list. State and Compared read the "user_id", "user_pass" and "coun"
 * keys from the shared prefs field, so onClick must have written the first two before State runs.
 */
package com.vallaria.dialer.api.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ns.kgraphicsengin.RemoteData;
import com.vallaria.dialer.R;
import com.vallaria.dialer.graphics.Engin;
import com.vallaria.dialer.interfaces.Messanger;
import com.vallaria.dialer.ui.CustomAlertDialog;
import com.vallaria.dialer.ui.SignUpActivity;
import com.vallaria.dialer.ui.SipHome;
import com.vallaria.dialer.wizards.BasePrefsWizard;
import com.vallaria.dialer.wizards.impl.Basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LoginFrag extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RemoteData.OnRemoteCompleated {
	private EditText id, pass;
	private boolean isFromWelcome = false;
	private Button login, signup, hlp;
	private CheckBox rem;
	private TextView idtv, passtv;
	LayoutInflater factory;
	/**
	 * Request ids handed to RemoteData and compared against rp.getId() in remoteCompleated, so
	 * they must stay distinct.
	 */
	private int LOGIN = 4, COUNTRY_LIST = 5;
	/**
	 * Credentials read from the preference provider when the view is created; remember fills the
	 * fields from them, and remoteCompleated compares them with the typed values to choose between
	 * the dial pad and the wizard.
	 */
	private String prefid, prefpass;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only the first attach casts the host; a host activity that does not implement Messanger
		// throws ClassCastException here.
		if (messanger == null) {
			messanger = (Messanger) activity;
		}
	}

	private Messanger messanger;
	SharedPreferences prefs;
	SharedPreferences loginState;
	String useid;
	String password;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Holds the "abc" flag that lets the State task run only once across logins.
		loginState=getActivity().getSharedPreferences("login_state", Context.MODE_PRIVATE);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View view = inflater.inflate(R.layout.siplogin, container, false);
		prefid = Engin.getPrefProviderWrapper().getPreferenceStringValue("username");
		prefpass = Engin.getPrefProviderWrapper().getPreferenceStringValue("password");
		findViews(view);
		setViewTheme(view);
		// Must run after findViews, since remember writes to the views it looks up; a true "rem"
		// flag prefills both fields.
		remember(Engin.getPref().getBoolean("rem", false));
		return view;
	}

	private void findViews(View v) {
		pass = v.findViewById(R.id.passet);
		rem = v.findViewById(R.id.remcb);
		signup = v.findViewById(R.id.gotosignup);
		id = v.findViewById(R.id.idet);
		signup.setOnClickListener(this);
		idtv = v.findViewById(R.id.idtv);
		passtv = v.findViewById(R.id.passtv);
		login = v.findViewById(R.id.login);
		login.setOnClickListener(this);
		rem.setOnCheckedChangeListener(this);
		hlp = v.findViewById(R.id.help);
		hlp.setOnClickListener(this);
	}

	private void setViewTheme(View v) {
		
	}

	private void remember(boolean b) {
		if (b) {
			id.setText(prefid);
			pass.setText(prefpass);
			rem.setChecked(true);
		} else {
			rem.setChecked(false);
		}
	}

	/**
	 * Disables the inputs while a login request is pending; remoteCompleated re-enables them for
	 * every result, including the COUNTRY_LIST one. The signup and help buttons stay active.
	 */
	private void toggleEnable(boolean b) {
		login.setEnabled(b);
		id.setEnabled(b);
		pass.setEnabled(b);
		rem.setEnabled(b);
	}

	/**
	 * Reads the "user" and "pass" keys; a null bundle throws NullPointerException.
	 */
	public void createNewAccount(Bundle bundle) {
		createNewAccount(bundle.getString("user"), bundle.getString("pass"));
	}

	/**
	 * Passes the wizard type, account id 1, the credentials and the server and api strings, then
	 * finishes the host activity so Back does not return to this screen.
	 */
	public void createNewAccount(String user, String pass) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), BasePrefsWizard.class);
		intent.putExtra("wizard", "BASIC");
		intent.putExtra("id", 1L);
		intent.putExtra("usrid", user);
		intent.putExtra("pass", pass);
		intent.putExtra("server", getString(R.string.server_url));
		intent.putExtra("api", getString(R.string.server_api));
		intent.putExtra("fl", true);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Uses the same trimmed values that were sent to the server.
	 */
	public void createNewAccount() {
		createNewAccount(this.id.getText().toString().trim(), this.pass.getText().toString().trim());
	}

	private void gotoDialPad() {
		Intent dialpad = new Intent(getActivity(), SipHome.class);
		startActivity(dialpad);
		getActivity().finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			
			if (validateUser()) {
				if (Engin.isOnline()) {
					// These two keys keep the untrimmed text, and the State task reads them back
					// for its own request.
					this.prefs.edit().putString("user_pass", this.pass.getText().toString()).commit();
					this.prefs.edit().putString("user_id", this.id.getText().toString()).commit();
					toggleEnable(false);
					// The login request shows a progress dialog, and Uri.encode keeps characters
					// such as a space or & inside their query values; for example "a b" is sent as
					// "a%20b".
					RemoteData remoteData = new RemoteData(LOGIN, this);
					remoteData.setProgressDialog(getActivity());
					remoteData.execute(RemoteData.RESULT_XML, new String[] { getString(R.string.server_api) + "?type=sip&action=login&username=" + Uri.encode(id.getText().toString().trim()) + "&password=" + Uri.encode(pass.getText().toString().trim()) });
					
					// Runs alongside the login request with no dialog; remoteCompleated stores its
					// text under "access_number_lst".
					new RemoteData(COUNTRY_LIST, this).execute(RemoteData.RESULT_PLANE_TEXT, new String[] { 
					getString(R.string.access_number_list_url) });
					
					SharedPreferences.Editor edt = this.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
					edt.putString("username", this.id.getText().toString().trim());
					edt.putString("pass", this.pass.getText().toString().trim());
					edt.commit();
				} else {
					CustomAlertDialog.showAlert(this.getActivity(), null, null, "No network Found", "Please check your internet connection.", false, "", true, "", true, null);
				}
			}
			break;
		case R.id.gotosignup:
			// Setting the checkbox after finishing still fires onCheckedChanged, which saves "rem"
			// as true.
			Intent myIntent = new Intent(getActivity(), SignUpActivity.class);
			startActivity(myIntent);
			this.getActivity().finish();
			this.rem.setChecked(true);
			break;
			
		// Opens the help page in a browser; being the last case, it needs no break.
		case R.id.help:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://client1.voip.example/mobile/help.php"));
	
			startActivity(browserIntent);

			
		}
	}

	/**
	 * Resets both labels to the normal colour first, so a field flagged on an earlier attempt
	 * clears once it is filled. Whitespace-only input counts as empty, and each empty field's
	 * label is flagged on its own.
	 */
	private boolean validateUser() {
		idtv.setTextColor(getResources().getColor(R.color.f_login_pan_text));
		passtv.setTextColor(getResources().getColor(R.color.f_login_pan_text));
		boolean valid = true;
		if ((this.id.getText().toString().trim().equals(""))) {
			valid = false;
			idtv.setTextColor(getResources().getColor(R.color.fv_login));
		}
		if ((this.pass.getText().toString().trim().equals(""))) {
			valid = false;
			passtv.setTextColor(getResources().getColor(R.color.fv_login));
		}
		idtv.invalidate();
		passtv.invalidate();
		return valid;
	}

	/**
	 * Saves the checkbox state under "rem", which onCreateView reads back the next time the view
	 * is created.
	 */
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.remcb:
			if (isChecked) {
				Engin.getEditor().putBoolean("rem", true);
			} else {
				Engin.getEditor().putBoolean("rem", false);
			}
			Engin.getEditor().commit();
			break;

		default:
			break;
		}
	}
	
	// Fetches the callback number and country of the logged-in account.
	public class State extends AsyncTask<Void, Integer, String> {

		Context ctx;
		
		State(Context ctx)
		{
			this.ctx=ctx;
			Log.d("1","1");
		}
		
		/**
		 * n starts at 1 so the loop runs at least once; it ends when read returns 0 or -1. Each
		 * chunk is decoded with the platform default charset.
		 */
		protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
			InputStream in = entity.getContent();
			StringBuffer out = new StringBuffer();
			int n = 1;
			while (n > 0) {
				byte[] b = new byte[4096];
				n = in.read(b);
				if (n > 0)
					out.append(new String(b, 0, n));
			}
			return out.toString();
		}

		/**
		 * Sends the stored credentials with action=getcli. On any exception it returns the
		 * exception message instead of a body, which then fails XML parsing in onPostExecute and
		 * is only printed.
		 */
		protected String doInBackground(Void... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			String useraccount = prefs.getString("user_id", "");
			String passaccount = prefs.getString("user_pass", "");
			Log.d("2","2");
			String data = "username="+Uri.encode(useraccount)+"&password="+Uri.encode(passaccount);
			String url = "http://sip.billing.example/a2billing/customer/androida2billing/index.php?type=sip&action=getcli&";
			Log.d("url", "" + url);
			HttpGet httpGet = new HttpGet(url + data);
			String text = null;
			try {
				HttpResponse response = httpClient.execute(httpGet, localContext);
				HttpEntity entity = response.getEntity();
				text = getASCIIContentFromEntity(entity);
			} catch (Exception e) {

				text = e.getLocalizedMessage();
			}
			return text;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("3","3");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(result));
					// Each root element needs a status child. With status 1, cli and country are
					// stored, loginSetting is set and Compared starts; any other value opens
					// SipHome through ctx. A missing child throws, and the catch below prints it.
					NodeList nodeList = db.parse(is).getElementsByTagName("root");

					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) node;
							String sta = eElement.getElementsByTagName("status").item(0).getTextContent();
							// A non-numeric status throws NumberFormatException, which is caught
							// below, so nothing is stored.
							int st=Integer.parseInt(sta);
							if (st == 1) {
								String cli = eElement.getElementsByTagName("cli").item(0).getTextContent();
								String country= eElement.getElementsByTagName("country").item(0).getTextContent();
								prefs.edit().putString("callbacknum",cli).commit();
								prefs.edit().putString("coun",country).commit();
								prefs.edit().putBoolean("loginSetting",true).commit();
								new Compared(getActivity()).execute();
							}
							
							else{
								ctx.startActivity(new Intent(ctx, SipHome.class));
							}
					}}
				}
   catch (Exception e) {
	e.printStackTrace();
}
}
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

		
	/**
	 * Called once per request, so it runs twice per login tap, and the two results can arrive in
	 * either order.
	 */
	public void remoteCompleated(RemoteData.RemoteProperty rp) {
		toggleEnable(true);
		if (rp != null) {
			try {
				if (rp.getId() == LOGIN) {
					Element e = (Element) rp.getDocument().getElementsByTagName("response").item(0);
					if (rp.getValue(e, "status") != null && rp.getValue(e, "status").equals("1")) {
						Log.d("0", "0");
					// Goes straight to the dial pad only when stored credentials exist and equal
					// the trimmed typed values. For example, stored "alice"/"pw" with typed "
					// alice " and "pw" matches.
					if (prefid != null && prefpass != null && !prefid.equals("") && !prefpass.equals("") && !isFromWelcome
								&& prefid.equals(id.getText().toString().trim()) && prefpass.equals(pass.getText().toString().trim()))
						{
						gotoDialPad();
						} 
						else {
							// "abc" defaults to true, so State starts only on the first wizard
							// path; the false value then persists in login_state.
							if(loginState.getBoolean("abc", true))
							{
								Log.d("sdjasdhfkjsdhfkj", "asdfjasdhjasd");
								new State(getActivity()).execute();
								loginState.edit().putBoolean("abc", false).commit();
							}
							// The host activity is finished here, after State has already been
							// started with it as its context.
							createNewAccount();
						}
						// The balance is saved on both success paths, prefixed with "Credit : ".
						Engin.getEditor().putString("acccount_bal", "Credit : " + rp.getValue(e, "bal"));
						Engin.getEditor().commit();
					} else {
						// Any status other than "1" lands here.
						CustomAlertDialog.showAlert(getActivity(), null, null, "Authentication failed", "", false, "", true, "Try Again", true, null);
					}
					toggleEnable(true);
				} else if (rp.getId() == COUNTRY_LIST) {
					// Stores the raw text of the list response unchanged.
					Engin.getEditor().putString("access_number_lst", rp.getPlaneData()).commit();
				}
			} catch (Exception e) {
				// Parsing or lookup errors are shown as a toast rather than crashing the callback.
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			// A null result means RemoteData produced no property, so only an alert is shown.
			CustomAlertDialog.showAlert(getActivity(), null, null, "Error", "Null Recieved from server", false, "", true, "Ok", true, null);
		}
	}
	// Looks up the default access number for the account's country.
	public class Compared extends AsyncTask<Void, Void, String> {
		Context context;
		public Compared(Context ctx) {
			this.context = ctx;
		}
		protected String doInBackground(Void... params) {
			// Expects a JSON array whose objects carry country, number, code and default; on any
			// failure data stays null and onPostExecute skips parsing.
			String url = "http://sip.billing.example/a2billing/customer/access_number.php";
			String data = null;
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				data = EntityUtils.toString(httpEntity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result != null) {
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					JSONArray jsonArr = new JSONArray(result);
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						HashMap<String, String> hashmap = new HashMap<String, String>();

						// getString throws JSONException if a key is missing, which aborts the
						// whole loop through the catch below.
						hashmap.put("country", jsonObj.getString("country"));
						hashmap.put("number", jsonObj.getString("number"));
						hashmap.put("code", jsonObj.getString("code"));
						hashmap.put("default", jsonObj.getString("default"));
						list.add(hashmap);
						String accountCountry = prefs.getString("coun", "");

						// The scan runs after every add and covers all entries collected so far.
						// For example, with "coun" "44" and entries {code 44, default 0} then
						// {code 44, default 1}, the first pass clears access_code, and the second
						// rescans entry 0 and then matches entry 1.
						int j=0;
						while (j < list.size()) {
							HashMap<String, String> map = list.get(j);
							String code = map.get("code");
							String defaultt = map.get("default");

							// The non-short-circuit & evaluates both comparisons; only an entry
							// that matches the country and is marked default "1" is chosen.
							if (code.equals(accountCountry) & defaultt.equals("1")) {
								String access_number = map.get("number");
								String access_country = map.get("country");
								prefs.edit().putString("access_code", access_number).commit();
								prefs.edit().putString("access_country", access_country).commit();
								Log.d("access_code", "" + access_number);
								Log.d("access_code", "" + access_country);
								// Pushes the chosen values into the wizard's country and
								// access-number fields as well as into prefs.
								Basic.country.setValue(access_country);
								Basic.accessNumber.setValue(access_number);
								// Leaves only the inner scan; later outer iterations rescan from
								// the start and reach the same match again.
								break;
							} 
							else {
								// Every non-matching entry scanned before a match resets
								// access_code to an empty string.
								prefs.edit().putString("access_code","").commit();
							}
							j++;
						}
					}
				}
			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	}
