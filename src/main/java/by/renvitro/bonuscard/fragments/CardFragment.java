/*
 * Shows the loyalty card with its number rendered as a CODE_128 barcode, and tilts the card and
 * its background using the gravity sensor. The drop-in animation runs only once per process
 * because cardAnimated is static; later views show the card in place. onCreateView must run before
 * onResume, which registers the listener; onPause unregisters it. Each gravity reading is low-pass
 * filtered and turned into pitch and roll in degrees. The change since the last reading shifts the
 * background one way and the card a third as far the other way.
 */
package by.renvitro.bonuscard.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import by.renvitro.bonuscard.BarcodeRenderer;
import by.renvitro.bonuscard.Logger;
import by.renvitro.bonuscard.PrefsStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import ge.cleanhouse.homecard.R;

public class CardFragment extends Fragment implements SensorEventListener {
	/**
	 * This is the weight kept from the previous filtered value, so each new reading contributes
	 * 20%.
	 */
	private static double smoothing = 0.8;

	private View card;
	private View background;

	private SensorManager sensorManager;
	private Sensor gravitySensor;

	/**
	 * The flag is static, so it is shared by every instance and survives view recreation.
	 */
	private static boolean cardAnimated;
	private double[] lastAngles = new double[3];
	private double[] filteredGravity = new double[3];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_card, container, false);
		card = view.findViewById(R.id.card);
		background = view.findViewById(R.id.bg);
		if (!cardAnimated) {
			card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener is removed first so the animation starts only once, on the
					// first layout, when the card's height is known.
					card.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// The card starts 1.3 heights above its place, so a 200 px card begins at -260
					// and falls to 0.
					card.setTranslationY(-card.getHeight() * 1.3f);
					card.setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(card, "translationY", 0);
					animator.setInterpolator(new AccelerateInterpolator());
					animator.setDuration(1000);
					animator.start();
				}
			});
			cardAnimated = true;
		} else {
			card.setVisibility(View.VISIBLE);
		}

		String barcodeText = PrefsStore.getCard(container.getContext());
		ImageView barcodeView = (ImageView) view.findViewById(R.id.barcode);
		int width = getResources().getDimensionPixelSize(R.dimen.barcode_width);
		int height = getResources().getDimensionPixelSize(R.dimen.barcode_height);
		try {
			// On a WriterException the error is logged and the barcode view stays empty.
			barcodeView.setImageBitmap(BarcodeRenderer.render(barcodeText, BarcodeFormat.CODE_128, width, height, true));
		} catch (WriterException ex) {
			Logger.log(ex);
		}

		sensorManager = (SensorManager) container.getContext().getSystemService(Context.SENSOR_SERVICE);
		gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

		return view;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// low-pass filter of the gravity vector
		filteredGravity[0] = filteredGravity[0] * smoothing + (1 - smoothing) * event.values[0];
		filteredGravity[1] = filteredGravity[1] * smoothing + (1 - smoothing) * event.values[1];
		filteredGravity[2] = filteredGravity[2] * smoothing + (1 - smoothing) * event.values[2];
		double x = filteredGravity[0];
		double y = filteredGravity[1];
		double z = filteredGravity[2];
		double pitch = 0;
		// The vector is scaled to unit length; a zero vector is left unchanged.
		double length = Math.sqrt(x * x + y * y + z * z);
		if (length != 0) {
			z = z / length;
			y = y / length;
			x = x / length;
		}
		if (z != 0) {
			// Pitch is the angle in the x-z plane and roll is the elevation of y, both in degrees.
			// Lying flat with gravity (0, 0, 9.8) gives pitch 0 and roll 0.
			pitch = Math.atan2(x, z) * 180 / Math.PI;
		}
		double roll = Math.sqrt(z * z + x * x);
		if (roll != 0) {
			roll = Math.atan2(y, roll) * 180 / Math.PI;
		}
		double pitchCoefficient = pitch - lastAngles[0];
		double rollCoefficient = roll - lastAngles[1];
		// Above 0.99 the y axis nearly lines up with gravity, where pitch becomes unstable, so
		// pitch changes are ignored.
		if (y > 0.99) {
			pitchCoefficient = 0;
		}

		// in case overturning
		if (Math.abs(pitchCoefficient) > 180) {
			// atan2 wraps at ±180°, so going from 179 to -179 gives a delta of -358, which is
			// dropped.
			pitchCoefficient = 0;
		}
		if (Math.abs(rollCoefficient) > 180) {
			rollCoefficient = 0;
		}
		// The angles are stored even when a delta was zeroed, so the next delta starts from the
		// current angle.
		lastAngles[0] = pitch;
		lastAngles[1] = roll;

		if (pitchCoefficient != 0 || rollCoefficient != 0) {
			// Degrees are applied directly as pixels: the background moves by the full delta, and
			// the card moves a third as far in the opposite direction.
			background.setTranslationX((float) (background.getTranslationX() + pitchCoefficient));
			background.setTranslationY((float) (background.getTranslationY() - rollCoefficient));
			card.setTranslationX((float) (card.getTranslationX() - pitchCoefficient / 3));
			card.setTranslationY((float) (card.getTranslationY() + rollCoefficient / 3));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}
}
