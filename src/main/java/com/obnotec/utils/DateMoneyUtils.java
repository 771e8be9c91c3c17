/*
 * Static helpers that convert app values to and from Android storage and display text. Dates pass
 * through getCalendar, getToday or truncateToNoon, so the millis they return carry 12:00:00.000 in
 * the default time zone, and two values for the same date compare equal. Money text comes from one
 * lazily built currency NumberFormat, and the cached symbol and separators are read from that same
 * instance. The ContentValues writers and Cursor readers agree on encodings: blank and zero mean
 * absent, booleans are 1/0, decimals are doubles, and dates are "yyyyMMdd" strings.
 */
package com.obnotec.utils;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.obnotec.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Declared abstract so it is never instantiated; every member is static.
 */
public abstract class DateMoneyUtils {

    /**
     * Captured once at class load, so the date patterns built below and getLocale never see a
     * later change of the default locale.
     */
    private static final Locale locale = Locale.getDefault();
    /**
     * Built on first use by getCurrencyFormat and shared by every caller; formatCurrency rewrites
     * its fraction digits and grouping on each call, so those settings carry over between calls.
     */
    private static NumberFormat currencyFormat;
    /**
     * Cached from currencyFormat's symbols on first read; null means it has not been read yet.
     */
    private static String currencySymbol;
    private static Character decimalSeparator;
    private static Character groupingSeparator;
    /**
     * Prototype for the "yyyyMMdd" storage form written by putCompactDate and read by
     * parseCompactDate and getParsedDateMillis; the getters below clone these prototypes rather
     * than hand them out.
     */
    private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", locale);
    private static final DateFormat weekdayFormat = new SimpleDateFormat("EEEE", locale);
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
    private static final DateFormat monthShortFormat = new SimpleDateFormat("MMM", locale);
    private static final DateFormat monthSlashShortYearFormat = new SimpleDateFormat("MMM / yy", locale);
    private static final DateFormat monthSlashYearFormat = new SimpleDateFormat("MMM / yyyy", locale);
    private static final DateFormat longMonthSlashYearFormat = new SimpleDateFormat("MMMM / yyyy", locale);
    private static final DateFormat longMonthFormat = new SimpleDateFormat("MMMM", locale);
    private static final DateFormat longMonthYearFormat = new SimpleDateFormat("MMMM yyyy", locale);
    private static final DateFormat fullDateFormat = new SimpleDateFormat("EEEE, dd/MMM/yyyy", locale);
    private static final DateFormat dayMonthFormat = new SimpleDateFormat("dd/MMM", locale);
    private static final DateFormat dayMonthTimeFormat = new SimpleDateFormat("dd MMM, HH:mm", locale);

    /**
     * The cast assumes the currency instance is a DecimalFormat; the value is read once and cached
     * for all later calls.
     */
    public static Character getDecimalSeparator() {
        if (DateMoneyUtils.decimalSeparator == null) {
            DateMoneyUtils.decimalSeparator =
                    ((DecimalFormat) DateMoneyUtils.getCurrencyFormat())
                            .getDecimalFormatSymbols()
                            .getDecimalSeparator();
        }
        return DateMoneyUtils.decimalSeparator;
    }

    public static String getCurrencySymbol() {
        if (DateMoneyUtils.currencySymbol == null) {
            DateMoneyUtils.currencySymbol =
                    ((DecimalFormat) DateMoneyUtils.getCurrencyFormat())
                            .getDecimalFormatSymbols()
                            .getCurrencySymbol();
        }
        return DateMoneyUtils.currencySymbol;
    }

    public static Character getGroupingSeparator() {
        if (DateMoneyUtils.groupingSeparator == null) {
            DateMoneyUtils.groupingSeparator =
                    ((DecimalFormat) DateMoneyUtils.getCurrencyFormat())
                            .getDecimalFormatSymbols()
                            .getGroupingSeparator();
        }
        return DateMoneyUtils.groupingSeparator;
    }

    /**
     * Only the first character is upper-cased, using default-locale rules, and the rest is left as
     * given; an empty string falls through to return "" and null stays null.
     */
    public static String capitalize(String string) {
        if (string == null) {
            return null;
        }
        int length = string.length();
        if (length == 1) {
            return string.toUpperCase();
        }
        if (length > 1) {
            return string.substring(0, 1).toUpperCase() + string.substring(1);
        }
        return "";
    }

    /**
     * Noon today with the day set to 1, so the month and year stay those of today.
     */
    public static Calendar getFirstDayOfCurrentMonth() {
        Calendar calendar = getToday();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    public static Calendar getLastDayOfCurrentMonth() {
        return getLastDayOfMonth(getToday().getTimeInMillis());
    }

    /**
     * getActualMaximum uses the month of millis, so any instant in February 2024 gives 29 Feb 2024
     * at 12:00.
     */
    public static Calendar getLastDayOfMonth(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        truncateToNoon(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    public static Calendar getFirstDayOfMonth(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        truncateToNoon(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    public static long getLastDayOfMonthMillis(long millis) {
        return getLastDayOfMonth(millis).getTimeInMillis();
    }

    public static int getDayOfMonth(long millis) {
        return getCalendar(millis).get(Calendar.DAY_OF_MONTH);
    }

    public static int getMonth(long millis) {
        return getCalendar(millis).get(Calendar.MONTH);
    }

    public static long getCurrentLastDayOfMonthMillis() {
        return getLastDayOfMonth(getToday().getTimeInMillis()).getTimeInMillis();
    }

    public static long getCurrentFirstDayOfMonthMillis() {
        Calendar calendar = getToday();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long getFirstDayOfMonthMillis(long millis) {
        return getFirstDayOfMonth(millis).getTimeInMillis();
    }

    /**
     * Months are added before days, and the order changes results: 30 Jan 2024 plus one month
     * clamps to 29 Feb, then plus one day gives 1 Mar; adding the day first would give 31 Jan,
     * then 29 Feb.
     */
    public static long addMonthsAndDays(long millis, int monthCount, int dayCount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        truncateToNoon(calendar);
        calendar.add(Calendar.MONTH, monthCount);
        calendar.add(Calendar.DAY_OF_MONTH, dayCount);
        return calendar.getTimeInMillis();
    }

    public static long getNoonMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        truncateToNoon(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Both calendars start from the noon-normalized input, and field and amount go straight to
     * Calendar.add. For MONTH, if the shifted day came out smaller, it is set to the smaller of
     * the original day and the target month's length. Example: 31 Jan 2024 plus one month ends on
     * 29 Feb 2024.
     */
    public static long addClampedField(long millis, int field, int amount) {
        Calendar original = getCalendar(millis);
        Calendar result = getCalendar(millis);
        result.add(field, amount);

        if (field == Calendar.MONTH) {
            int originalDay = original.get(Calendar.DAY_OF_MONTH);
            int resultDay = result.get(Calendar.DAY_OF_MONTH);
            int maxDay = result.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (originalDay > resultDay) {
                result.set(Calendar.DAY_OF_MONTH, Math.min(originalDay, maxDay));
            }
        }
        return result.getTimeInMillis();
    }

    public static int getCurrentYear() {
        return getToday().get(Calendar.YEAR);
    }

    /**
     * Counts whole months from start to end, with month and year taken from both dates. It returns
     * 0 when start is after end or both fall on the same day. Example: 15 Jan to 14 Mar gives (3 −
     * 1) = 2 minus 1 = 1, because day 14 has not reached day 15.
     */
    public static int monthsBetween(long startInMillis, long endInMillis) {
        int monthsBetween;

        Calendar startDate = getCalendar(startInMillis);
        Calendar endDate = getCalendar(endInMillis);

        if (startDate.after(endDate)) {
            return 0;
        }

        int firstDayOfFromDate = startDate.get(Calendar.DAY_OF_MONTH);
        int firstMonthOfFromDate = startDate.get(Calendar.MONTH) + 1;
        int firstYearOfFromDate = startDate.get(Calendar.YEAR);

        int d1 = endDate.get(Calendar.DAY_OF_MONTH);
        int m1 = endDate.get(Calendar.MONTH) + 1;
        int y1 = endDate.get(Calendar.YEAR);

        int maxDayOfToDate = endDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        // An end date on the last day of its month counts as reaching a start day that the month
        // lacks. Example: 31 Jan to 29 Feb 2024 uses 29 as the target day, so the result is 1 and
        // not 0.
        int firstDayOfToDate = (maxDayOfToDate == d1 && firstDayOfFromDate > d1) ? d1 : firstDayOfFromDate;

        monthsBetween = (m1 - firstMonthOfFromDate) + (12 * (y1 - firstYearOfFromDate));
        return firstDayOfToDate > d1 ? monthsBetween - 1 : monthsBetween;
    }

    /**
     * Null, empty or whitespace-only values remove the key from the ContentValues; any other value
     * is stored trimmed.
     */
    public static void putString(ContentValues contentValues, String key, String value) {
        if (value != null) {
            String trimmed = value.trim();
            if (trimmed.length() > 0) {
                contentValues.put(key, trimmed);
                return;
            }
        }
        contentValues.remove(key);
    }

    /**
     * Zero is treated like null and removed, so a real 0 cannot be written this way; getLong reads
     * a 0 back as null.
     */
    public static void putLong(ContentValues contentValues, String key, Long value) {
        if (value != null && value.compareTo(0L) != 0) {
            contentValues.put(key, value);
        } else {
            contentValues.remove(key);
        }
    }

    public static void putInteger(ContentValues contentValues, String key, Integer value) {
        if (value != null && value.compareTo(0) != 0) {
            contentValues.put(key, value);
        } else {
            contentValues.remove(key);
        }
    }

    /**
     * A whitespace character counts as blank and removes the key.
     */
    public static void putCharacter(ContentValues contentValues, String key, Character value) {
        if (value != null && value.toString().trim().length() > 0) {
            contentValues.put(key, value.toString());
        } else {
            contentValues.remove(key);
        }
    }

    /**
     * Stored as 1 or 0; getBoolean treats only positive numbers as true.
     */
    public static void putBoolean(ContentValues contentValues, String key, Boolean value) {
        if (value != null) {
            contentValues.put(key, value ? 1 : 0);
        } else {
            contentValues.remove(key);
        }
    }

    /**
     * Stored as a double, so digits beyond double precision are lost; getBigDecimal rounds the
     * read value back to two places.
     */
    public static void putDecimal(ContentValues contentValues, String key, BigDecimal value) {
        if (value != null) {
            contentValues.put(key, value.doubleValue());
        } else {
            contentValues.remove(key);
        }
    }

    /**
     * The day is taken from the noon-normalized value and written as "yyyyMMdd" in the default
     * time zone.
     */
    public static void putCompactDate(ContentValues contentValues, String key, Long value) {
        if (value != null) {
            contentValues.put(key, getCompactDateFormat().format(getCalendar(value).getTime()));
        } else {
            contentValues.remove(key);
        }
    }

    /**
     * Looks up an R.string field by name, with dots turned into underscores: "category.food"
     * becomes R.string.category_food. Null, empty or whitespace-only keys return "". When no field
     * or resource matches, the untrimmed key itself is returned after the stack trace is printed.
     */
    public static String getStringByName(Resources resources, String stringKey) {
        String result = "";
        if (stringKey != null) {
            String trimmedKey = stringKey.trim();
            if (trimmedKey.length() == 0) {
                return result;
            }
            result = stringKey; //stringKey permanece se não encontrar
            String strResKeyStr = trimmedKey.replaceAll("\\.", "_");
            try {
                Field resId = R.string.class.getDeclaredField(strResKeyStr);
                // For a static field the argument to Field.get is ignored, so Integer.class only
                // fills the parameter.
                Integer resIdValue = (Integer) resId.get(Integer.class);
                if (resIdValue != null) {
                    result = resources.getString(resIdValue);
                }
            } catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fraction digits are fixed to the BigDecimal's scale, so 10.5 prints one decimal and 10.50
     * prints two. A space goes after the symbol when the symbol leads the text, or follows the
     * minus sign of a negative amount: "R$10,00" becomes "R$ 10,00" and "-R$10,00" becomes "-R$
     * 10,00". Otherwise the space goes before the symbol. Whitespace runs are then collapsed and
     * trimmed, so a locale that already had a space does not end with two.
     */
    public static String formatCurrency(BigDecimal money, boolean wantGrouping) {
        if (money != null) {
            NumberFormat nf = getCurrencyFormat();
            nf.setMaximumFractionDigits(money.scale());
            nf.setMinimumFractionDigits(money.scale());
            nf.setGroupingUsed(wantGrouping);
            String result = nf.format(money);
            String symbol = getCurrencySymbol();
            int sIdx = result.indexOf(symbol);
            //adiciona espaco antes ou depois do simbolo da moeda
            if (sIdx != 0 && (money.signum() >= 0 || sIdx != 1)) {
                result = result.replace(symbol, " " + symbol);
            } else {
                result = result.replace(symbol, symbol + " ");
            }
            return result.replaceAll("\\s+", " ").trim();
        }
        return null;
    }

    /**
     * Built from formatCurrency's output with the cached symbol removed, so grouping and fraction
     * digits match the symbol version: "R$ 1.234,50" becomes "1.234,50".
     */
    public static String formatCurrencyWithoutSymbol(BigDecimal money, boolean wantGrouping) {
        if (money != null) {
            String withSymbol = formatCurrency(money, wantGrouping);
            if (withSymbol == null) {
                return null;
            }
            return withSymbol.replace(getCurrencySymbol(), "").trim();
        }
        return null;
    }

    public static String formatCurrencyValue(double money) {
        // BigDecimal.valueOf goes through the double's decimal text, so 2.345 stays 2.345 and
        // half-even rounding gives 2.34.
        BigDecimal moneyBigDecimal = BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_EVEN);
        return formatCurrencyWithoutSymbol(moneyBigDecimal, true);
    }

    /**
     * Uses the locale's plain number symbols, not the currency format's. An unparsable string
     * throws NumberFormatException from the BigDecimal constructor.
     */
    private static BigDecimal parseLocalizedDecimal(String strValue) {
        if (strValue != null) {
            strValue = strValue.trim();
            if (strValue.length() > 0) {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale());
                String groupingSep = Character.toString(symbols.getGroupingSeparator());
                String decimalSep = Character.toString(symbols.getDecimalSeparator());
                // Grouping separators are removed before the decimal separator is mapped. For
                // pt_BR, "1.234,56" becomes "1234,56", then "1234.56"; the other order would strip
                // the new '.' as well.
                strValue = strValue.replace(groupingSep, "");
                strValue = strValue.replace(decimalSep, ".");
                strValue = strValue.replaceAll("[\\s]", "");

                BigDecimal bigDecimal = new BigDecimal(strValue);
                return bigDecimal;
            }
        }
        return null;
    }

    /**
     * Returns null for null, empty or whitespace-only input, so callers can test one case.
     */
    public static String toTrimmedString(CharSequence charSequence) {
        String str = null;
        if (charSequence != null && charSequence.length() > 0) {
            str = charSequence.toString().trim();
            if (str.length() <= 0) {
                str = null;
            }
        }
        return str;
    }

    public static BigDecimal parseBigDecimal(CharSequence charSequence) {
        String cs = toTrimmedString(charSequence);
        return parseLocalizedDecimal(cs);
    }

    /**
     * Non-numeric text throws NumberFormatException from toInteger; blank text gives null.
     */
    public static Integer parseInteger(CharSequence charSequence) {
        return toInteger(toTrimmedString(charSequence));
    }

    public static Long parseLong(String strValue) {
        if (strValue != null) {
            strValue = strValue.trim();
            if (strValue.length() > 0) {
                return Long.parseLong(strValue);
            }
        }
        return null;
    }

    /**
     * A column index of -1, which Cursor.getColumnIndex returns for a missing column, gives null
     * rather than an exception.
     */
    public static String getNonEmptyString(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            String cs = cursor.getString(columnIndex);
            if (cs != null && cs.length() > 0) {
                return cs;
            }
        }
        return null;
    }

    public static Integer toInteger(String strValue) {
        if (strValue != null) {
            strValue = strValue.trim();
            if (strValue.length() > 0) {
                Integer value = Integer.parseInt(strValue);
                return value;
            }
        }
        return null;
    }

    /**
     * Only a value of exactly one character is returned; longer or empty strings give null.
     */
    public static Character getCharacter(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            String cs = cursor.getString(columnIndex);
            if (cs != null && cs.length() == 1) {
                return cs.charAt(0);
            }
        }
        return null;
    }

    /**
     * Zero reads as null, mirroring putLong, which removes zeros.
     */
    public static Long getLong(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            Long value = cursor.getLong(columnIndex);
            if (value.compareTo(0L) != 0) {
                return value;
            }
        }
        return null;
    }

    public static Integer getInteger(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            Integer value = cursor.getInt(columnIndex);
            if (value.compareTo(0) != 0) {
                return value;
            }
        }
        return null;
    }

    /**
     * Only positive values are true, so negative numbers read as false, as does a missing cursor
     * or column.
     */
    public static boolean getBoolean(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            Integer value = cursor.getInt(columnIndex);
            return (value.compareTo(0) > 0);
        }
        return false;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so a stored 0.1 first becomes
     * 0.1000000000000000055… and rounding to scale 2 gives 0.10.
     */
    public static BigDecimal getBigDecimal(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            Double value = cursor.getDouble(columnIndex);
            BigDecimal bigDecimal = new BigDecimal(value);
            bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_EVEN);
            return bigDecimal;
        } else {
            // With no cursor or column, zero is returned with scale 2, matching the stored case.
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
        }
    }

    /**
     * Parses the stored "yyyyMMdd" text and moves it to noon; a parse failure prints the stack
     * trace and returns null.
     */
    public static Long getParsedDateMillis(Cursor cursor, int columnIndex) {
        String strValue = getNonEmptyString(cursor, columnIndex);
        if (strValue != null) {
            Date parsedDate = null;
            try {
                parsedDate = getCompactDateFormat().parse(strValue);
                return parsedDate != null ? getNoonMillis(parsedDate.getTime()) : null;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Calendar getToday() {
        Calendar calendar = Calendar.getInstance();
        truncateToNoon(calendar);
        return calendar;
    }

    /**
     * dateMillis is unboxed, so it must not be null.
     */
    public static Calendar getCalendar(Long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        truncateToNoon(calendar);
        return calendar;
    }

    /**
     * month is zero-based as in Calendar, so (2024, 1, 29) is 29 Feb 2024. Calendar.set leaves the
     * current time of day, which truncateToNoon then replaces.
     */
    public static Long toMillis(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        truncateToNoon(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Noon keeps a value on the same date when a one-hour daylight-saving shift applies, where a
     * time near midnight could move to the neighbouring day; every date helper here relies on this
     * fixed time.
     */
    public static void truncateToNoon(Calendar calendar) {
        if (calendar != null) {
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Built once and chosen by the locale string. For pt_BR, negatives get the prefix "-" plus the
     * symbol and no suffix, which gives formatCurrency the symbol at index 1 that its spacing rule
     * checks. For pt_PT, the currency symbol is replaced with U+20AC. Any other locale uses the
     * default currency instance unchanged.
     */
    private static NumberFormat getCurrencyFormat() {
        if (currencyFormat == null) {
            String localeStr = getLocale().toString();
            if (localeStr.equalsIgnoreCase("pt_BR")) {
                DecimalFormat nf = (DecimalFormat) NumberFormat.getCurrencyInstance();
                Currency currency = nf.getCurrency();
                String currencySymbol = currency.getSymbol();
                String negPrefix = "-" + currencySymbol;
                nf.setNegativePrefix(negPrefix);
                nf.setNegativeSuffix("");
                currencyFormat = nf;
            } else if (localeStr.equalsIgnoreCase("pt_PT")) {
                DecimalFormat nf = (DecimalFormat) NumberFormat.getCurrencyInstance();
                DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
                dfs.setCurrencySymbol(new String(Character.toChars(0x20AC))); //euro
                nf.setDecimalFormatSymbols(dfs);
                currencyFormat = nf;
            } else {
                currencyFormat = NumberFormat.getCurrencyInstance();
            }
        }
        return currencyFormat;
    }

    /**
     * Each getter hands back a clone, because SimpleDateFormat keeps state while formatting or
     * parsing and a shared instance would be unsafe across threads.
     */
    private static DateFormat getFullDateFormat() {
        return (DateFormat) fullDateFormat.clone();
    }

    private static DateFormat getLongDateFormat() {
        return (DateFormat) DateFormat.getDateInstance(DateFormat.LONG, getLocale()).clone();
    }

    /**
     * Uses the DateFormat.SHORT style for the locale.
     */
    private static DateFormat getMediumDateFormat() {
        return (DateFormat) DateFormat.getDateInstance(DateFormat.SHORT, getLocale()).clone();
    }

    private static DateFormat getCompactDateFormat() {
        return (DateFormat) compactDateFormat.clone();
    }

    private static DateFormat getWeekdayFormat() {
        return (DateFormat) weekdayFormat.clone();
    }

    private static DateFormat getDayMonthFormat() {
        return (DateFormat) dayMonthFormat.clone();
    }

    private static DateFormat getDayMonthTimeFormat() {
        return (DateFormat) dayMonthTimeFormat.clone();
    }

    private static DateFormat getIsoDateFormat() {
        return (DateFormat) isoDateFormat.clone();
    }

    private static DateFormat getTimeFormat() {
        return (DateFormat) timeFormat.clone();
    }

    private static DateFormat getMonthShortFormat() {
        return (DateFormat) monthShortFormat.clone();
    }

    private static DateFormat getMonthSlashYearFormat() {
        return (DateFormat) monthSlashYearFormat.clone();
    }

    private static DateFormat getMonthSlashShortYearFormat() {
        return (DateFormat) monthSlashShortYearFormat.clone();
    }

    private static DateFormat getLongMonthSlashYearFormat() {
        return (DateFormat) longMonthSlashYearFormat.clone();
    }

    private static DateFormat getLongMonthFormat() {
        return (DateFormat) longMonthFormat.clone();
    }

    private static DateFormat getLongMonthYearFormat() {
        return (DateFormat) longMonthYearFormat.clone();
    }

    public static String formatLongDate(long dateMillis) {
        return getLongDateFormat().format(getCalendar(dateMillis).getTime());
    }

    public static String formatIsoDate(long dateMillis) {
        return getIsoDateFormat().format(getCalendar(dateMillis).getTime());
    }

    public static Long parseCompactDate(String dateString) {
        if (dateString != null) {
            dateString = dateString.trim();
            if (dateString.length() > 0) {
                Date date = null;
                try {
                    date = getCompactDateFormat().parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
                return date != null ? getNoonMillis(date.getTime()) : null;
            }
        }
        return null;
    }

    public static String formatCompactDate(long dateMillis) {
        return getCompactDateFormat().format(getCalendar(dateMillis).getTime());
    }

    /**
     * Zero means no date and gives null; otherwise DateFormat.format takes the Long as epoch
     * millis of the noon-normalized day.
     */
    public static String formatCompactDateOrNull(long dateMillis) {
        return dateMillis != 0 ? getCompactDateFormat().format(getNoonMillis(dateMillis)) : null;
    }

    public static String formatMediumDate(Date date) {
        return date != null ? getMediumDateFormat().format(date) : null;
    }

    public static String formatMediumDateMillis(long dateMillis) {
        return formatMediumDate(getCalendar(dateMillis).getTime());
    }

    /**
     * Short date, then a comma, then the full weekday name, both taken from the noon-normalized
     * day.
     */
    public static String formatMediumDateAndWeekday(long dateMillis) {
        Date date = getCalendar(dateMillis).getTime();
        return getMediumDateFormat().format(date) + ", " + getWeekdayFormat().format(date);
    }

    public static String formatFullDate(Date date) {
        return date != null ? getFullDateFormat().format(date) : null;
    }

    /**
     * Unlike the helpers above, this one and the formatters below format the raw instant without
     * moving it to noon, in the default time zone.
     */
    public static String formatWeekday(long dateMillis) {
        return getWeekdayFormat().format(new Date(dateMillis));
    }

    public static String formatDayMonth(long dateMillis) {
        return getDayMonthFormat().format(new Date(dateMillis));
    }

    public static String formatDayMonthTime(long dateMillis) {
        return getDayMonthTimeFormat().format(new Date(dateMillis));
    }

    public static String formatMonthShort(long dateMillis) {
        return getMonthShortFormat().format(new Date(dateMillis));
    }

    /**
     * Upper-cased with the captured locale's case rules, so month abbreviations keep the locale's
     * letters.
     */
    public static String formatMonthSlashYearUpper(long dateMillis) {
        return getMonthSlashYearFormat().format(new Date(dateMillis))
                .toUpperCase(getLocale());
    }

    public static String formatMonthSlashShortYearUpper(long dateMillis) {
        return getMonthSlashShortYearFormat().format(new Date(dateMillis))
                .toUpperCase(getLocale());
    }

    public static String formatLongMonthSlashYear(long dateMillis) {
        return getLongMonthSlashYearFormat().format(new Date(dateMillis));
    }

    public static String formatLongMonth(long dateMillis) {
        return getLongMonthFormat().format(new Date(dateMillis));
    }

    public static String formatLongMonthYear(long dateMillis) {
        return getLongMonthYearFormat().format(new Date(dateMillis));
    }

    /**
     * A negative hour or minute gives null. The fields are set on today's date and Calendar is
     * lenient, so an hour of 25 rolls over and formats as "01".
     */
    public static String formatTime(int hour, int minute) {
        if (hour >= 0 && minute >= 0) {
            Calendar calendar = getToday();
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            return getTimeFormat().format(calendar.getTime());
        }
        return null;
    }

    /**
     * Only ArrayList instances pass, with unchecked element types; any other List implementation
     * gives null.
     */
    public static <T extends List<?>> T castToList(Object obj) {
        if (obj instanceof ArrayList<?>) {
            return (T) obj;
        }
        return null;
    }

    /**
     * The locale captured at class load, which the date patterns and decimal parsing also use.
     */
    public static Locale getLocale() {
        return locale;
    }


}
