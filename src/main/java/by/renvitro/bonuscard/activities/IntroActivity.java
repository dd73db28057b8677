/*
 * Shows a three-page intro pager of InfoFragment pages with a parallax transition and a row of
 * three step indicators, then moves on to card number entry. The adapter gives each page its index
 * and a flag that flips its background on even positions. The transformer reads a Boolean tag from
 * each page view to pick which way its top background fades. The page change listener highlights
 * the indicator of the selected page.
 */
package by.renvitro.bonuscard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import by.renvitro.bonuscard.fragments.InfoFragment;

import ge.cleanhouse.homecard.R;

public class IntroActivity extends AppCompatActivity {
	private class IntroPagerAdapter extends FragmentPagerAdapter {
		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new InfoFragment();
			Bundle args = new Bundle();
			// Positions 0 and 2 get the flag and position 1 does not, so neighbouring pages
			// alternate.
			args.putBoolean("EXTRA_FLIP_BG", position % 2 == 0);
			args.putInt("EXTRA_PAGE", position);
			fragment.setArguments(args);
			return fragment;
		}

	}

	private class ParallaxPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			View topBg = page.findViewById(R.id.topBg);
			// Pages fully off screen, at or beyond one page width either way, are left as they
			// are.
			if (position <= -1.0f || position >= 1.0f) {
			} else if (position == 0f) {
				float alphaPos = Math.abs(position);
				if ((Boolean) page.getTag() == true)
					topBg.setAlpha(alphaPos);
				else
					topBg.setAlpha(1f - alphaPos);
				page.findViewById(R.id.split).setTranslationX(0);
			} else {
				float alphaPos = Math.abs(position);
				if ((Boolean) page.getTag() == true)
					topBg.setAlpha(alphaPos);
				else
					topBg.setAlpha(1f - alphaPos);
				// Offsetting by width × −position cancels the page's own slide so the split view
				// stays put on screen: at position 0.5 on a 1000-pixel page it shifts by −500.
				page.findViewById(R.id.split).setTranslationX(page.getWidth() * -position);

				ViewGroup imageContainer = (ViewGroup) page.findViewById(R.id.imageContainer);
				int childCount = imageContainer.getChildCount();
				for (int i = 0; i < childCount; i++) {
					final View childView = imageContainer.getChildAt(i);
					if (childView instanceof ImageView) {
						// Each image moves in proportion to its own x and turns up to 60 degrees:
						// at position −0.5 an image at x = 200 shifts by −100 and rotates by −30.
						childView.setTranslationX(childView.getX() * position);
						childView.setRotation(60 * position);
					}
				}
			}
		}
	}

	private void setupPager() {

		ImageView step1 = (ImageView) findViewById(R.id.helpStep1);
		ImageView step2 = (ImageView) findViewById(R.id.helpStep2);
		ImageView step3 = (ImageView) findViewById(R.id.helpStep3);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
		viewPager.setPageTransformer(false, new ParallaxPageTransformer());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The filled circle marks the selected page and the other two show plain circles.
				step1.setImageResource(position == 0 ? R.drawable.act_circle : R.drawable.circle);
				step2.setImageResource(position == 1 ? R.drawable.act_circle : R.drawable.circle);
				step3.setImageResource(position == 2 ? R.drawable.act_circle : R.drawable.circle);

				step1.setVisibility(position == 3 ? View.INVISIBLE : View.VISIBLE);
				step2.setVisibility(position == 3 ? View.INVISIBLE : View.VISIBLE);
				step3.setVisibility(position == 3 ? View.INVISIBLE : View.VISIBLE);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		setupPager();
	}

	public void onLoginClick(View view) {
		startActivity(new Intent(this, CardNumberActivity.class));
		finish();
	}
}
