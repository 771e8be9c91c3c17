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
	private long endMillis;
	private long startMillis;
	private int periodType;
	private long nowMillis;
	private long monthMillis;
	
	/**
	 * -1 means nothing is selected.
	 */
	private long selectedId = -1;
	
	public abstract Fragment createContentFragment();
	
	protected abstract boolean isLimitedToToday();
	
	protected void onPeriodReset() { }
	
	public long getMonthMillis() {
		return monthMillis;
	}
	
	public long getSelectedId() {
		return selectedId;
	}
	
	public long getNowMillis() {
		return nowMillis;
	}
	
	public long getEndMillis() {
		return endMillis;
	}
	
	public long getStartMillis() {
		return startMillis;
	}
	
	public String getScreenTitle() {
		return screenTitle;
	}
	
	protected boolean startsOnMonthBoundary() {
		// True only when the start is exactly the first instant of its month.
		return startMillis == DateMoneyUtils.getFirstDayOfMonthMillis(startMillis);
	}
	
	public void refreshPeriod() {
		computePeriodRange();
	}
	
	public void setMonthMillis(long monthMillis) {
		this.monthMillis = monthMillis;
	}
	
	protected int getPeriodType() {
		return periodType;
	}
	
	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
	}
	
	public void setEndMillis(long endDate) {
		this.endMillis = endDate;
	}
	
	public void setStartMillis(long startDate) {
		this.startMillis = startDate;
	}
	
	public void setPeriodType(int periodType) {
		this.periodType = periodType;
	}
	
	public void setScreenTitle(String screenTitle) {
		this.screenTitle = screenTitle;
	}
	
	protected boolean isCurrentPeriod() {
		// Type 2 never counts as the current month, so it is never clipped to today.
		return getPeriodType() != 2 && DateMoneyUtils.getFirstDayOfMonthMillis(startMillis) == DateMoneyUtils.getFirstDayOfMonthMillis(nowMillis);
	}
	
	private void computePeriodRange() {		
		nowMillis = DateMoneyUtils.getToday().getTimeInMillis();
		
		// A month other than -1 is passed in as a time in milliseconds, and the range is
		// taken from its month. The start is set to the month's first day and the end to its last
		// day.
		if(getMonthMillis() != -1) {
			endMillis = DateMoneyUtils.getLastDayOfMonthMillis(getMonthMillis());
			startMillis = DateMoneyUtils.getFirstDayOfMonthMillis(getMonthMillis()); 	
		}
		
		// Within the current month the range is clipped to today
		if(isLimitedToToday() && isCurrentPeriod()) {
			// Type 0 ends on today and keeps its start. Type 1 starts on tomorrow, or on today when
			// the range already ends today, so a range ending today covers only that day.
			if(getPeriodType() == 0) {
				endMillis = nowMillis;
			} else if(getPeriodType() == 1) {
				Calendar calendar = DateMoneyUtils.getToday();
				if(nowMillis != endMillis)
					calendar.add(Calendar.DATE, 1);
				
				startMillis = calendar.getTimeInMillis();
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
