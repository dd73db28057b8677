/*
 * Plays a splash video, then opens MainActivity if an account is stored and IntroActivity
 * otherwise. When an account exists, onCreate also starts a thread that logs in again with the
 * stored card and birth date, saves the refreshed account and registers the push token. That
 * thread does not hold up navigation. Video completion, a playback error, or an exception during
 * setup all lead to proceedToNextScreen.
 */
package by.renvitro.bonuscard.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.VideoView;

import by.renvitro.bonuscard.ApiClient;
import by.renvitro.bonuscard.Logger;
import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.model.Account;

import com.google.firebase.iid.FirebaseInstanceId;

import ge.cleanhouse.homecard.R;

public class SplashActivity extends AppCompatActivity implements MediaPlayer.OnErrorListener {
	private Handler handler = new Handler();

	private void proceedToNextScreen() {
		// Completion, error and setup failure can all arrive here, and the guard stops a second
		// screen from starting once finish() has been called.
		if (isFinishing())
			return;
		// Checked when the video ends, so an account saved by the refresh thread by then is taken
		// into account.
		if (PrefsStore.loadAccount(this) == null) {
			startActivity(new Intent(this, IntroActivity.class));
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		final Context context = getApplicationContext();
		if (PrefsStore.loadAccount(this) != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ApiClient.Result<Account> res = ApiClient.login(PrefsStore.getCard(context),
							PrefsStore.getBirthDate(context));
					// On failure the stored account is kept as it was and the error is only
					// logged.
					if (res.getErrorMessage() == null) {
						PrefsStore.saveAccount(context, res.getValue());
						Logger.log("update acc finished");
						// The push token is sent only after a successful refresh and only if
						// Firebase already has one.
						String token = FirebaseInstanceId.getInstance().getToken();
						if (token != null)
							ApiClient.registerPushToken(token);
					} else {
						Logger.log("update acc error:" + res.getErrorMessage());
					}

				}
			}).start();
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		proceedToNextScreen();
		return true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		try {
			final View splashImage = findViewById(R.id.splashImg);
			VideoView videoView = (VideoView) findViewById(R.id.videoViewRelative);
			Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash);
			videoView.setVideoURI(video);
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					proceedToNextScreen();
				}
			});
			videoView.start();
			videoView.setOnErrorListener(this);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

						@Override
						public void onSeekComplete(MediaPlayer mp) {
							splashImage.setVisibility(View.INVISIBLE);
						}
					});
					// After preparation, waits 500 ms and seeks to the start; the splash image is
					// hidden only when that seek completes.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							videoView.seekTo(0);
						}
					}, 500);

				}
			});
		} catch (Exception e) {
			Logger.log(e);
			proceedToNextScreen();
		}
	}

}
