package app.transactions;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnotec.utils.DateMoneyUtils;

import java.util.Calendar;

/**
 * Holds the date range a content fragment shows, and clips it to today in the current month when
 * the subclass asks for it.
 */
public abstract class PeriodFragment extends Fragment {
	
	private String screenTitle;
	private long startMillis;
	private long endMillis;
	private int periodType;
	private long nowMillis;
	private long accountId;
	
	/**
	 * -1 means nothing is selected.
	 */
	private long selectedId = -1;
	
	public abstract Fragment createContentFragment();
	
	protected abstract boolean isLimitedToToday();
	
	protected void onPeriodReset() { }
	
	public long getAccountId() {
		return accountId;
	}
	
	public long getSelectedId() {
		return selectedId;
	}
	
	public long getNowMillis() {
		return nowMillis;
	}
	
	public long getStartMillis() {
		return startMillis;
	}
	
	public long getEndMillis() {
		return endMillis;
	}
	
	public String getScreenTitle() {
		return screenTitle;
	}
	
	protected boolean endsOnMonthBoundary() {
		// True only when the end is exactly the first instant of its month.
		return endMillis == DateMoneyUtils.getFirstDayOfMonthMillis(endMillis);
	}
	
	public void refreshPeriod() {
		computePeriodRange();
	}
	
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	
	protected int getPeriodType() {
		return periodType;
	}
	
	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
	}
	
	public void setStartMillis(long startDate) {
		this.startMillis = startDate;
	}
	
	public void setEndMillis(long endDate) {
		this.endMillis = endDate;
	}
	
	public void setPeriodType(int periodType) {
		this.periodType = periodType;
	}
	
	public void setScreenTitle(String screenTitle) {
		this.screenTitle = screenTitle;
	}
	
	protected boolean isCurrentPeriod() {
		// Type 2 never counts as the current month, so it is never clipped to today.
		return getPeriodType() != 2 && DateMoneyUtils.getFirstDayOfMonthMillis(endMillis) == DateMoneyUtils.getFirstDayOfMonthMillis(nowMillis);
	}
	
	private void computePeriodRange() {		
		nowMillis = DateMoneyUtils.getToday().getTimeInMillis();
		
		// An account id other than -1 is passed in as a time in milliseconds, and the range is
		// taken from its month. The start is set to the month's last day and the end to its first
		// day, the reverse of the usual order.
		if(getAccountId() != -1) {
			startMillis = DateMoneyUtils.getLastDayOfMonthMillis(getAccountId());
			endMillis = DateMoneyUtils.getFirstDayOfMonthMillis(getAccountId()); 	
		}
		
		// Within the current month the range is clipped to today
		if(isLimitedToToday() && isCurrentPeriod()) {
			// Type 0 starts on today and keeps its end. Type 1 ends on tomorrow, or on today when
			// the range already starts today, so a range starting today covers only that day.
			if(getPeriodType() == 0) {
				startMillis = nowMillis;
			} else if(getPeriodType() == 1) {
				Calendar calendar = DateMoneyUtils.getToday();
				if(nowMillis != startMillis)
					calendar.add(Calendar.DATE, 1);
				
				endMillis = calendar.getTimeInMillis();
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The range is worked out again each time the view is created, so "today" follows the
		// current date.
		computePeriodRange();
	}
}
