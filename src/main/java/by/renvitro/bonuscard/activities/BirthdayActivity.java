/*
 * Collects a birth date from three spinners for the card number handed over by the previous
 * screen. It sends both to the login API on a background task, and on success stores the card,
 * date and account before opening the main screen. onCreate fills the spinners, and onLoginClick
 * builds the date string and starts LoginTask. LoginTask's onPostExecute then shows an inline
 * error, shows a toast, or calls completeLogin.
 */
package by.renvitro.bonuscard.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import by.renvitro.bonuscard.ApiClient;
import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.model.Account;

import ge.cleanhouse.homecard.R;

import java.util.Calendar;

public class BirthdayActivity extends AppCompatActivity {
	private View invalidView;
	private Spinner daySpinner, monthSpinner, yearSpinner;
	private String cardNumber;
	/**
	 * Set in onLoginClick before the task starts; read by the background login and again by
	 * completeLogin.
	 */
	private String birthDate;

	/**
	 * Persists all three values before starting MainActivity; finish() removes this screen so back
	 * does not return to it.
	 */
	private void completeLogin(Account account) {
		PrefsStore.saveCard(this, cardNumber);
		PrefsStore.saveBirthDate(this, birthDate);
		PrefsStore.saveAccount(this, account);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_birthday);
		cardNumber = getIntent().getStringExtra("EXTRA_CARD_NUMBER");
		// Without the card number extra there is nothing to log in with, so the screen closes at
		// once.
		if (cardNumber == null) {
			finish();
			return;
		} else {
			invalidView = findViewById(R.id.invalid);
			daySpinner = (Spinner) findViewById(R.id.spinnerDay);
			monthSpinner = (Spinner) findViewById(R.id.spinnerMonth);
			yearSpinner = (Spinner) findViewById(R.id.spinnerYear);
			//days
			String[] dayArray = new String[31];
			for (int i = 0; i < dayArray.length; i++)
				dayArray[i] = String.valueOf(i + 1);

			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner, dayArray);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			daySpinner.setAdapter(spinnerArrayAdapter);
			// months
			String[] monthArray = getResources().getStringArray(R.array.months);

			spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner, monthArray);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			monthSpinner.setAdapter(spinnerArrayAdapter);
			// years
			String[] yearArray = new String[Calendar.getInstance().get(Calendar.YEAR) - 1950];
			// Filled in reverse so the newest year comes first: i = 0 writes 1950 into the last
			// slot. The array has (current year − 1950) entries, so it runs from 1950 up to the
			// year before the current one.
			for (int i = 0; i < yearArray.length; i++)
				yearArray[yearArray.length - i - 1] = String.valueOf(1950 + i);

			spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner, yearArray);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

			yearSpinner.setAdapter(spinnerArrayAdapter);
		}
	}

	public void onLoginClick(View view) {
		// The month spinner holds names, so its position plus one gives the number. Parts are not
		// zero-padded: year "1990", third month and day "5" give "1990-3-5".
		birthDate = yearSpinner.getSelectedItem().toString() + "-" + (monthSpinner.getSelectedItemPosition() + 1) + "-"
				+ daySpinner.getSelectedItem().toString();
		new LoginTask().execute();
	}

	public static class ProgressDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.dialogProcessing));
			return progressDialog;
		}
	}

	/**
	 * Runs the login off the main thread; the progress dialog covers the screen from onPreExecute
	 * until onPostExecute.
	 */
	private class LoginTask extends AsyncTask<Void, Void, ApiClient.Result<Account>> {
		private DialogFragment progressDialog;

		@Override
		protected ApiClient.Result<Account> doInBackground(Void... params) {
			return ApiClient.login(cardNumber, birthDate);
		}

		@Override
		protected void onPostExecute(ApiClient.Result<Account> result) {
			// Allows state loss so dismissing does not throw if the activity has already saved its
			// state.
			progressDialog.dismissAllowingStateLoss();
			if (result.getErrorMessage() != null) {
				// Only this exact server message shows the inline invalid view; any other error
				// message goes to a toast.
				if (result.getErrorMessage().equals("User not found")) {
					invalidView.setVisibility(View.VISIBLE);
				} else
					Toast.makeText(getApplicationContext(), result.getErrorMessage(), Toast.LENGTH_SHORT).show();
			} else
				completeLogin(result.getValue());
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the main thread before doInBackground, so the dialog is up
			// before the request starts.
			progressDialog = new ProgressDialogFragment();
			progressDialog.show(getSupportFragmentManager(), "Login");
		}
	}
}
