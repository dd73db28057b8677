/*
 * Fills one help slide: the EXTRA_PAGE argument picks an image order and a help text. Images are
 * assigned in turn to each ImageView in the container, cycling through the order, and the root
 * view is tagged with the EXTRA_FLIP_BG flag. Arguments must be set before the view is created.
 */
package by.renvitro.bonuscard.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ge.cleanhouse.homecard.R;

public class InfoFragment extends Fragment {
	private final static int[] slideOrder1 = {
			R.drawable.image_1,
			R.drawable.image_2,
			R.drawable.image_3,
			R.drawable.image_4,
			R.drawable.image_5,
			R.drawable.image_7,
			R.drawable.image_8,
			R.drawable.image_9,
			R.drawable.image_10,
			R.drawable.image_11};
	private final static int[] slideOrder2 = {
			R.drawable.image_4,
			R.drawable.image_5,
			R.drawable.image_7,
			R.drawable.image_2,
			R.drawable.image_1,
			R.drawable.image_9,
			R.drawable.image_11,
			R.drawable.image_3,
			R.drawable.image_8,
			R.drawable.image_10};
	private final static int[] slideOrder3 = {
			R.drawable.image_1,
			R.drawable.image_10,
			R.drawable.image_8,
			R.drawable.image_4,
			R.drawable.image_2,
			R.drawable.image_5,
			R.drawable.image_11,
			R.drawable.image_9,
			R.drawable.image_3,
			R.drawable.image_7};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);
		ViewGroup imageContainer = (ViewGroup) view.findViewById(R.id.imageContainer);
		int childCount = imageContainer.getChildCount();
		int index = 0;
		int page = getArguments().getInt("EXTRA_PAGE");
		int[] slideOrder = slideOrder1;
		int helpMessage = R.string.slide1;
		// Page 1 and page 2 pick the second and third orders; any other value, including 0, uses
		// the first.
		if (page == 1) {
			slideOrder = slideOrder2;
			helpMessage = R.string.slide2;
		} else if (page == 2) {
			slideOrder = slideOrder3;
			helpMessage = R.string.slide3;
		}
		((TextView) view.findViewById(R.id.help)).setText(helpMessage);
		// Non-ImageView children are skipped without advancing the index. The order wraps after
		// 10, so with the first order an 11th and 12th ImageView get image_1 and image_2 again.
		for (int i = 0; i < childCount; i++) {
			View child = imageContainer.getChildAt(i);
			if (child instanceof ImageView) {
				((ImageView) child).setImageResource(slideOrder[index]);
				index++;
				if (index >= slideOrder.length) {
					index = 0;
				}
			}
		}
		// The flag is stored as a Boolean tag on the root view, where code holding the view can
		// read it.
		view.setTag(getArguments().getBoolean("EXTRA_FLIP_BG"));
		return view;
	}
}
