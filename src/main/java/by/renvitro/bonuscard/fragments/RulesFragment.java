/*
 * Shows the cached account's exchange rule, how many points equal how many gel, e.g. points 100
 * and gel 1.5 display as "100" and " = 1.5".
 */
package by.renvitro.bonuscard.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.model.Rules;

import ge.cleanhouse.homecard.R;

import java.text.DecimalFormat;

public class RulesFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rules, container, false);
		Rules rules = PrefsStore.loadAccount(container.getContext()).getRules();
		TextView points = (TextView) view.findViewById(R.id.rulesPoint);
		// "#.##" keeps at most two decimals and drops trailing zeros, so 2.50 shows as "2.5" and 3
		// as "3".
		DecimalFormat formatter = new DecimalFormat("#.##");
		points.setText(formatter.format(rules.getPoints()));
		((TextView) view.findViewById(R.id.rulesGel)).setText(" = " + formatter.format(rules.getGel()));
		return view;
	}
}
