/*
 * Reads a card number from a text field and passes it as the EXTRA_CARD_NUMBER extra to
 * BirthdayActivity, closing itself. The keyboard's Done action does the same as the login button.
 */
package by.renvitro.bonuscard.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ge.cleanhouse.homecard.R;

public class CardNumberActivity extends AppCompatActivity implements TextView.OnEditorActionListener {
	private EditText cardNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_number);
		cardNumber = (EditText) findViewById(R.id.cardNumber);
		cardNumber.setTypeface(Typeface.createFromAsset(getAssets(), "studio.ttf"));
		cardNumber.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// Passes null because onLoginClick never uses its view argument.
			onLoginClick(null);
			// Returning true consumes the Done action; other actions return false and get default
			// handling.
			return true;
		}
		return false;
	}

	public void onLoginClick(View view) {
		// The text is not checked, so an empty string is still sent on; BirthdayActivity rejects
		// only a missing extra.
		String number = cardNumber.getText().toString();
		Intent intent = new Intent(this, BirthdayActivity.class);
		intent.putExtra("EXTRA_CARD_NUMBER", number);
		startActivity(intent);
		finish();
	}
}
