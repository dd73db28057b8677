/*
 * Main logged-in screen: a pager cycling through card, balance and rules pages, plus a logout
 * confirmation panel that stays hidden until showLogout. Back closes that panel before leaving the
 * screen. Logout clears stored preferences, calls the API logout on its own thread, and deletes
 * the Firebase instance ID. It then restarts at the splash screen with every activity of this task
 * finished.
 */
package by.renvitro.bonuscard.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import by.renvitro.bonuscard.ApiClient;
import by.renvitro.bonuscard.Logger;
import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.fragments.BalanceFragment;
import by.renvitro.bonuscard.fragments.CardFragment;
import by.renvitro.bonuscard.fragments.RulesFragment;

import com.google.firebase.iid.FirebaseInstanceId;

import ge.cleanhouse.homecard.R;

import java.io.IOException;

public class MainActivity extends AppCompatActivity {
	private View logoutView;

	public void showLogout() {
		logoutView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// While the confirmation panel is open, back only hides it.
		if (logoutView.getVisibility() == View.VISIBLE)
			logoutView.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	public void onCancelClick(View view) {
		logoutView.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		logoutView = findViewById(R.id.logout);
		Typeface typeface = Typeface.createFromAsset(getAssets(), "studio.ttf");
		((Button) findViewById(R.id.okBtn)).setTypeface(typeface);
		((Button) findViewById(R.id.cancelBtn)).setTypeface(typeface);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Keeps three pages on each side alive, covering a whole card/balance/rules cycle in both
		// directions.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		// Starting near the middle of 2000 pages leaves about a thousand swipes each way, so the
		// three pages appear to loop. Position 999 maps to the card page.
		viewPager.setCurrentItem(999);
	}

	private class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 1000 * 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Pages repeat every three: positions 2, 5, 8… are rules, 1, 4, 7… are balance, and 0,
			// 3, 6… are card.
			if ((position + 1) % 3 == 0) {
				return new RulesFragment();
			} else if ((position + 2) % 3 == 0) {
				return new BalanceFragment();
			} else {
				return new CardFragment();
			}
		}
	}

	public void onLogoutClick(View view) {
		PrefsStore.clearPrefs(this);

		// The API logout runs on its own thread and is not awaited, so navigation continues
		// straight away.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ApiClient.logout();

			}
		}).start();
		try {
			// A failure here is only logged, so logout still completes.
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch (IOException e) {
			Logger.log(e);
		}
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Closes this activity and those below it in the task, so back cannot reach the logged-in
		// screens.
		finishAffinity();
	}
}
