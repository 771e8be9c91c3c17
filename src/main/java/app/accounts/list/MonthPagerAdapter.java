/*
 * Supplies a view pager with one page per month entry, where each entry is either a Long month
 * timestamp or a String title. The pager calls getItem for pages it has no fragment for and
 * instantiateItem for every page it shows. Both push the month, the mode from the callbacks and
 * the page title into a PeriodFragment. instantiateItem records the fragment by position, and
 * destroyItem removes it. Mode and selected date are read from the callbacks on each call, so
 * titles follow their current values.
 */
package app.accounts.list;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.transactions.PeriodFragment;
import com.obnotec.R;
import com.obnotec.utils.DateMoneyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pager adapter for months.
 */
public class MonthPagerAdapter extends FragmentPagerAdapter {

  private MonthPagerCallbacks callbacks;

  private Context context;
  /**
   * First-day-of-month millis of the date selected at construction; getPageTitle compares Long
   * entries to it by value to find the month to expand, and it is not recomputed later.
   */
  private long today;
  private boolean highlightToday = false;
  private boolean shortFormat = false;
  /**
   * getItem and instantiateItem cast the entry at their position to Long, so pages they build need
   * Long entries.
   */
  private List<Object> items = new ArrayList<>();
  /**
   * PeriodFragments currently attached, keyed by page position; filled by instantiateItem and
   * emptied by destroyItem.
   */
  private Map<Integer, PeriodFragment> boundFragments = new TreeMap<>();

  /**
   * Construtor.
   */
  public MonthPagerAdapter(Context context, FragmentManager fm, MonthPagerCallbacks callbacks,
                           List<Object> months) {
    super(fm);

    this.callbacks = callbacks;
    this.context = context;
    this.today = DateMoneyUtils.getFirstDayOfMonthMillis(callbacks.getSelectedMillis());

    this.items.clear();
    this.items.addAll(months);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);
    boundFragments.remove(position);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public int getItemPosition(Object object) {
    // Runs for each attached page when the data set changes: the fragment is refreshed in place
    // with the current mode, and the inherited result keeps the page where it is instead of
    // recreating it.
    if (object != null && object instanceof PeriodFragment) {
      PeriodFragment fragment = (PeriodFragment) object;
      fragment.setPeriodType(callbacks.getMode());
      fragment.refreshPeriod();
    }

    return super.getItemPosition(object);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Out-of-range positions return an empty string without the padding added at the end.
    if (position < 0 || position >= items.size()) {
      return "";
    }

    Object item = items.get(position);
    String rslt = "";

    // shortFormat picks formatLongMonth, otherwise the slash format is used; String entries are
    // shown as they are.
    if (item instanceof Long) {
      rslt = shortFormat ? DateMoneyUtils.formatLongMonth((Long) item) :
          DateMoneyUtils.formatMonthSlashShortYearUpper((Long) item);
    } else {
      rslt = (String) item;
    }

    // Expanded only for the month equal to today, with highlighting on, and while the selected
    // millis is below the getLastDayOfMonthMillis value for it.
    if ((item instanceof Long) && highlightToday && ((Long) item == today)) {
      if (callbacks.getSelectedMillis() < DateMoneyUtils.getLastDayOfMonthMillis(callbacks.getSelectedMillis())) {
        // Monta o texto do período

        Calendar begin = DateMoneyUtils.getFirstDayOfMonth((Long) item);
        Calendar end = DateMoneyUtils.getLastDayOfMonth((Long) item);

        // No modo 2 o título mantém apenas o mês
        if (callbacks.getMode() != 2) {
          // Mode 0 ends the range at the selected date, and mode 1 starts it the day after the
          // selected date unless that date already equals the end. Any mode other than 0, 1 and 2
          // keeps the whole month. Example in mode 1: a selection on day 10 gives begin day 11,
          // and the title shows 11 and the end's day through txt_mes_de_dia_a_dia.
          if (callbacks.getMode() == 0) {
            end.setTimeInMillis(callbacks.getSelectedMillis());
          } else if (callbacks.getMode() == 1) {
            begin.setTimeInMillis(callbacks.getSelectedMillis());

            if (callbacks.getSelectedMillis() != end.getTimeInMillis()) {
              begin.add(Calendar.DATE, 1);
            }
          }

          // Calendar.compareTo compares instants, so begin and end must be the same millis; then
          // day 1 picks txt_mes_hoje and any other day txt_mes_amanha.
          if (begin.compareTo(end) == 0) {
            if (begin.get(Calendar.DAY_OF_MONTH) == 1) {
              rslt = context.getString(
                  R.string.txt_mes_hoje,
                  DateMoneyUtils.formatMonthShort((Long) item));
            } else {
              rslt = context.getString(
                  R.string.txt_mes_amanha,
                  DateMoneyUtils.formatMonthShort((Long) item));
            }
          } else {
            rslt = context.getString(
                R.string.txt_mes_de_dia_a_dia,
                DateMoneyUtils.formatMonthShort((Long) item),
                begin.get(Calendar.DAY_OF_MONTH),
                end.get(Calendar.DAY_OF_MONTH));
          }
        }

        // The marker is added whenever the outer checks pass, in mode 2 as well.
        rslt += "   ▼";
      }
    }

    // Padded with three spaces on each side and upper-cased with the app's locale.
    return "   " + rslt.toUpperCase(DateMoneyUtils.getLocale()) + "   ";
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The base class may hand back a fragment the FragmentManager already holds, so month, mode
    // and title are set again on every instantiation, not only in getItem.
    Object rslt = super.instantiateItem(container, position);

    if (rslt != null && rslt instanceof PeriodFragment) {
      PeriodFragment fragment = (PeriodFragment) rslt;
      fragment.setMonthMillis((Long) items.get(position));
      fragment.setPeriodType(callbacks.getMode());
      fragment.setScreenTitle("" + getPageTitle(position));
      boundFragments.put(position, fragment);
    }

    return rslt;
  }

  @Override
  public Fragment getItem(int position) {
    // Called from the base instantiateItem only when no fragment exists yet for the page;
    // arguments are freshly created by the callbacks.
    PeriodFragment fragment = callbacks.newFragment();
    fragment.setMonthMillis((Long) items.get(position));
    fragment.setArguments(callbacks.createArgs());
    fragment.setPeriodType(callbacks.getMode());
    fragment.setScreenTitle("" + getPageTitle(position));
    return fragment.createContentFragment();
  }

  public PeriodFragment getBoundFragment(int position) {
    return boundFragments.get(position);
  }

  /**
   * Linear search on long values returning the first match; gives -1 when the argument is not a
   * Long or no Long entry equals it.
   */
  public int findPosition(Object item) {
    int rslt = -1;
    int position = 0;

    for (Object o : items) {
      if ((item instanceof Long) && (o instanceof Long)
          && (((Long) o).longValue() == ((Long) item).longValue())) {
        rslt = position;
        break;
      }
      position++;
    }

    return rslt;
  }

  /**
   * Both flags take effect the next time titles are built.
   */
  public void setHighlightToday(boolean highlightToday) {
    this.highlightToday = highlightToday;
  }

  public void setShortFormat(boolean shortFormat) {
    this.shortFormat = shortFormat;
  }

  /**
   * Callbacks para o adapter.
   */
  public interface MonthPagerCallbacks {

    /**
     * Read once at construction to fix today, and again each time a title is built.
     */
    long getSelectedMillis();
    int getMode();
    PeriodFragment newFragment();
    Bundle createArgs();
  }
}
