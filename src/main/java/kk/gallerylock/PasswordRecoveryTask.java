/*
 * Sends the given password to the recovery mail stored in preferences by POSTing a form off the
 * main thread. onPreExecute shows a progress dialog. doInBackground builds the request from the
 * "recovery_mail" preference, the password and the app name. onPostExecute checks the reply: only
 * "Message has been sent", ignoring case, counts as success. On success it records the time in
 * "last_mail_sent" and shows a dialog whose OK finishes the activity; any other reply shows a
 * failure toast.
 */
package kk.gallerylock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import inno.calculator.vault.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PasswordRecoveryTask extends AsyncTask<Void, String, String> {
	private Activity activity;
	private SharedPreferences preferences;
	private String password;
	private ProgressDialog progressDialog;

	public PasswordRecoveryTask(Activity activity, SharedPreferences preferences, String password) {
		this.activity = activity;
		this.preferences = preferences;
		this.password = password;
	}

	/**
	 * Returns the first line of the response body on HTTP 200. Any other status or any exception
	 * returns "", so the caller sees every failure as an empty string.
	 */
	private String sendRecoveryRequest(String email, String passcode, String appName) {
		HttpURLConnection conn = null;
		try {
			// The endpoint comes from the "vault.recovery.url" system property when it is set,
			// otherwise from the built-in address.
			URL url = new URL(System.getProperty("vault.recovery.url", "https://www.vault-app.example/verify/forgetpassword.php"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			List<Pair> params = new ArrayList<Pair>();
			params.add(new Pair("email", email));
			params.add(new Pair("passcode", passcode));
			// The "name" field is always the fixed word "Dear".
			params.add(new Pair("name", "Dear"));
			params.add(new Pair("appname", appName));

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(encodeParams(params));
			writer.flush();
			writer.close();
			os.close();

			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer response = new StringBuffer("");
				String line = "";
				// Only the first response line is read; any later lines are dropped.
				if ((line = br.readLine()) != null) {
					response.append(line);
				}
				br.close();
				return response.toString();
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Joins the pairs as URL-encoded key=value with '&' between them. For example, email "x y" and
	 * passcode "1&2" give "email=x+y&passcode=1%262".
	 */
	private String encodeParams(List<Pair> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Pair pair : params) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}

			result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Pressing OK also finishes the activity, closing the screen that started the recovery.
	 */
	private void showMessageDialog(String message) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.message));
		builder.setMessage(message);

		builder.setPositiveButton(activity.getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected String doInBackground(Void... voids) {
		return sendRecoveryRequest(preferences.getString("recovery_mail", ""), password, activity.getString(R.string.app_name));	
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The screen may have been destroyed (rotated or left) while the request ran; its window
		// then takes no dialog.
		boolean destroyed = activity.isDestroyed();
		if(result.equalsIgnoreCase("Message has been sent")){
			if (!destroyed)
				showMessageDialog(activity.getString(R.string.password_sent_to_your_mailid));
			// The time is stored as a string of epoch milliseconds, and it is written even when
			// the dialog was skipped because the activity was destroyed.
			preferences.edit().putString("last_mail_sent", "" + System.currentTimeMillis()).commit();
		}else{
			Toast.makeText(activity, activity.getString(R.string.sending_failed), Toast.LENGTH_LONG).show();
		}
		if (!destroyed)
			progressDialog.dismiss();
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Kept in a field so that onPostExecute can dismiss it.
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.sending));
	}
}
