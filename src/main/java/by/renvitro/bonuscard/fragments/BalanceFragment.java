/*
 * Shows the balance screen from the cached account: a greeting, four summary numbers and a
 * transaction history list that loads page by page. Scrolling near the end of the list starts a
 * HistoryTask for the next page. Because historyTask holds the latest task, a new page is
 * requested only after the previous task has finished. When the list sits at its top, a drag moves
 * centerBar down to reveal additionalInfo. On release the bar either animates back to 0 or stays
 * open for two seconds. HistoryTask can log in again in the background, saves the account and
 * fills or extends the HistoryAdapter.
 */
package by.renvitro.bonuscard.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.bonuscard.ApiClient;
import by.renvitro.bonuscard.PrefsStore;
import by.renvitro.bonuscard.model.Account;
import by.renvitro.bonuscard.model.HistoryEntry;
import by.renvitro.bonuscard.activities.MainActivity;

import ge.cleanhouse.homecard.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class BalanceFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener {
	private HistoryTask historyTask;
	private View centerBar;
	private View additionalInfo;
	/**
	 * Both stay null until the first ACTION_DOWN at the list top, so the height of additionalInfo
	 * is read after layout. minMargin is minus list_margin and maxMargin is the info height minus
	 * list_margin.
	 */
	private Integer minMargin;
	private Integer maxMargin;
	private long lastTouchTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_balance, container, false);

		// Restore data
		Account account = PrefsStore.loadAccount(container.getContext());
		// The second space-separated word becomes the first name, so "Smith John" greets "John". A
		// single-word name is used whole, and for "A B C" the greeting uses "B".
		String[] namePart = account.getName().split(" ");
		String firstName = namePart.length > 1 ? namePart[1] : account.getName();
		((TextView) view.findViewById(R.id.welcomeText)).setText(getString(R.string.welcome_message, firstName));

		// Setup logout
		view.findViewById(R.id.logout).setOnClickListener(this);

		centerBar = view.findViewById(R.id.centerBar);
		additionalInfo = view.findViewById(R.id.additionalInfo);

		// Show summary
		DecimalFormat formatter = new DecimalFormat("###,###");
		// The order matters, because HistoryTask writes indexes 0 to 3 with the same four account
		// values.
		TextView[] summaryViews = {
				(TextView) view.findViewById(R.id.balancePoints),
				(TextView) view.findViewById(R.id.balanceGels),
				(TextView) view.findViewById(R.id.totalPoints),
				(TextView) view.findViewById(R.id.totalUsedPoints)};
		summaryViews[0].setText(formatter.format(account.getCurrentPoints()));
		summaryViews[1].setText(formatter.format(account.getCurrentGel()));
		summaryViews[2].setText(formatter.format(account.getTotalPoints()));
		summaryViews[3].setText(formatter.format(account.getTotalSpentPoints()));

		// Setup list view to load history and show summary
		ListView listView = (ListView) view.findViewById(R.id.listHistory);
		listView.setOnTouchListener(this);
		listView.setOnScrollListener(this);
		// Only the first page gets summaryViews, so the summary is refreshed after a possible
		// fresh login. Later pages pass null and leave it untouched.
		historyTask = new HistoryTask(listView, account, 1, summaryViews);
		historyTask.execute();

		return view;
	}

	@Override
	public void onClick(View view) {
		((MainActivity) getActivity()).showLogout();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		HistoryAdapter adapter = (HistoryAdapter) view.getAdapter();
		if (adapter == null) {
			return;
		}
		// This fires when fewer than 10 rows remain from the first visible one. With 30 items and
		// first visible 21, 30 - 21 = 9 triggers a load.
		if (totalItemCount - firstVisibleItem < 10) {
			// Assumes 10 entries per page: 30 loaded entries request page 4, and a short page
			// counts as a whole one, so 3 entries request page 2 rather than page 1 again.
			int nextPage = (adapter.getCount() + 9) / 10 + 1;
			// Nothing is loaded once the end is known or while the previous task is pending or
			// running. This keeps concurrent scroll callbacks from requesting the same page twice.
			if (adapter.endReached || historyTask != null && historyTask.getStatus() != AsyncTask.Status.FINISHED) {
				return;
			}
			// The account is reloaded from PrefsStore, which the previous task saved.
			historyTask = new HistoryTask((ListView) view, PrefsStore.loadAccount(getActivity()), nextPage, null);
			historyTask.execute();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The cast requires centerBar's parent to be a RelativeLayout.
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) centerBar.getLayoutParams();
		ListView listView = (ListView) v;
		boolean atTop = listView.getCount() == 0;
		// The list counts as at its top when it is empty or when its first child's top sits
		// exactly at the list's top padding.
		atTop = atTop || listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getY() - v.getPaddingTop() == 0;
		// When the list is scrolled and the bar is closed (or the margins are not yet known), the
		// event goes to the list for normal scrolling. While the bar is pulled down, touches are
		// handled even when the list is not at its top.
		if (!atTop && (minMargin == null || layoutParams.topMargin <= minMargin)) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN && minMargin == null) {
			minMargin = -getResources().getDimensionPixelSize(R.dimen.list_margin);
			// Example: an info height of 300 and a list_margin of 20 give a range of -20 to 280.
			maxMargin = additionalInfo.getHeight() - getResources().getDimensionPixelSize(R.dimen.list_margin);
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
			// The margin moves by the distance between the current Y and the oldest batched Y of
			// this move event.
			float newMargin = layoutParams.topMargin + event.getY() - event.getHistoricalY(0);
			// Inside the range the move is consumed, so the list does not scroll at the same time.
			if (newMargin >= minMargin && newMargin <= maxMargin) {
				layoutParams.topMargin = (int) newMargin;
				centerBar.setLayoutParams(layoutParams);
				lastTouchTime = System.currentTimeMillis();
				return true;
			} else {
				// Outside the range the bar snaps to the nearer end. With -20..280 the half range
				// is 150, so a topMargin of 100 (120 from min) snaps to -20 and 200 (220 from min)
				// snaps to 280.
				if(Math.abs(layoutParams.topMargin - minMargin) < Math.abs(minMargin - maxMargin) / 2) {
					layoutParams.topMargin = minMargin;
					centerBar.setLayoutParams(layoutParams);
				} else {
					layoutParams.topMargin = maxMargin;
					centerBar.setLayoutParams(layoutParams);
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A release closer to minMargin than 80% of the range animates back to 0 over 500 ms.
			// With -20..280 that limit is 240, so a topMargin of 200 closes and 230 opens.
			if (Math.abs(layoutParams.topMargin - minMargin) < Math.abs(minMargin - maxMargin) * 0.8) {
				ValueAnimator animator = ValueAnimator.ofInt(layoutParams.topMargin, 0);
				animator.setDuration(500);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						layoutParams.topMargin = (Integer) animation.getAnimatedValue();
						centerBar.setLayoutParams(layoutParams);
					}
				});
				animator.start();
			} else {
				// Opening jumps to maxMargin and disables the list so further touches are ignored.
				// The bar holds for 2 s, then slides back over 500 ms, and the list is re-enabled
				// when the animation ends.
				layoutParams.topMargin = maxMargin;
				centerBar.setLayoutParams(layoutParams);
				listView.setEnabled(false);
				ValueAnimator animator = ValueAnimator.ofInt(maxMargin, 0);
				animator.setStartDelay(2000);
				animator.setDuration(500);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						layoutParams.topMargin = (Integer) animation.getAnimatedValue();
						centerBar.setLayoutParams(layoutParams);
					}
				});
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						listView.setEnabled(true);
					}
				});
				animator.start();
			}
		}
		// Returning false lets the ListView also process every event that was not consumed above.
		return false;
	}

	/**
	 * Fetches one history page off the UI thread and applies it to the list and, for the first
	 * page, to the summary views.
	 */
	private static class HistoryTask extends AsyncTask<Void, Void, ApiClient.Result<List<HistoryEntry>>> {
		private Account account;
		private ListView listView;
		private int page;
		private TextView[] summaryViews;
		private String login;
		private String password;

		public HistoryTask(ListView listView, Account account, int page, TextView[] summaryViews) {
			this.listView = listView;
			this.account = account;
			this.page = page;
			this.summaryViews = summaryViews;
			// The credentials are read on the UI thread at construction: the card number as login
			// and the birth date as password.
			this.login = PrefsStore.getCard(listView.getContext());
			this.password = PrefsStore.getBirthDate(listView.getContext());
		}

		@Override
		protected ApiClient.Result<List<HistoryEntry>> doInBackground(Void... params) {
			// Login is repeated only when ApiClient reports no session. On success the fresh
			// account replaces the passed one; on failure the cached account is kept and history
			// is still requested.
			if (!ApiClient.isLoggedIn()) {
				ApiClient.Result<Account> loginResult = ApiClient.login(login, password);
				if (loginResult.getErrorMessage() == null) {
					account = loginResult.getValue();
				}
			}
			return ApiClient.getHistory(page);
		}

		@Override
		protected void onPostExecute(ApiClient.Result<List<HistoryEntry>> result) {
			// On error only a toast is shown. If this was the first page, the list keeps no
			// adapter and onScroll returns early, so no paging happens.
			if (result.getErrorMessage() != null) {
				Toast.makeText(listView.getContext(), result.getErrorMessage(), Toast.LENGTH_SHORT).show();
			} else {
				PrefsStore.saveAccount(listView.getContext(), account);
				if (summaryViews != null) {
					DecimalFormat formatter = new DecimalFormat("###,###");
					summaryViews[0].setText(formatter.format(account.getCurrentPoints()));
					summaryViews[1].setText(formatter.format(account.getCurrentGel()));
					summaryViews[2].setText(formatter.format(account.getTotalPoints()));
					summaryViews[3].setText(formatter.format(account.getTotalSpentPoints()));
				}
				// The first result's list becomes the adapter's backing list, and later pages are
				// appended into it. endReached is set only for later pages.
				if (listView.getAdapter() == null) {
					listView.setAdapter(new HistoryAdapter(result.getValue()));
				} else {
					// An empty page marks the end without changing the list.
					if (result.getValue().size() == 0) {
						((HistoryAdapter) listView.getAdapter()).endReached = true;
					} else {
						((HistoryAdapter) listView.getAdapter()).addEntries(result.getValue());
						// A page shorter than 10 is appended and also ends paging. For example, a
						// page of 7 entries is the last one requested.
						if (result.getValue().size() < 10) {
							((HistoryAdapter) listView.getAdapter()).endReached = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Backs the history list with a growing entry list. endReached is written by HistoryTask and
	 * read by onScroll.
	 */
	private static class HistoryAdapter extends BaseAdapter {
		private final List<HistoryEntry> entries;
		public boolean endReached;
		/**
		 * The date format is used only from getView on the UI thread.
		 */
		private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm");

		public HistoryAdapter(List<HistoryEntry> entries) {
			this.entries = entries;
		}

		public HistoryEntry getTransaction(int i) {
			return entries.get(i);
		}

		public void addEntries(List<HistoryEntry> entries) {
			this.entries.addAll(entries);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int i) {
			return getTransaction(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs once per row
			// view.
			if (view == null) {
				view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_list_balance, container, false);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder(view);
				view.setTag(holder);
			}

			HistoryEntry entry = entries.get(position);
			// The magnitude is shown truncated to an int, so -15 displays as "15". The sign is
			// shown only by colour and the plus or minus icon.
			holder.pointsView.setText(String.valueOf((int) Math.abs(entry.getPoints())));
			// Zero points count as positive, so the row gets green and a plus.
			boolean positive = !(entry.getPoints() < 0);
			holder.divider.setBackgroundResource(positive ? R.drawable.green_line : R.drawable.red_line);
			holder.pointsView.setBackgroundResource(positive ? R.drawable.green_points : R.drawable.red_points);
			holder.pointsView.setCompoundDrawablesWithIntrinsicBounds(positive ? R.drawable.plus : R.drawable.minus, 0, R.drawable.points_star, 0);
			holder.locationView.setText(entry.getAddress());
			holder.dateView.setText(dateFormat.format(entry.getDate()));
			return view;
		}

		private class ViewHolder {
			View divider;
			TextView dateView;
			TextView locationView;
			TextView pointsView;

			public ViewHolder(View v) {
				divider = v.findViewById(R.id.line);
				dateView = (TextView) v.findViewById(R.id.date);
				locationView = (TextView) v.findViewById(R.id.location);
				pointsView = (TextView) v.findViewById(R.id.points);
			}
		}
	}
}
