/*
 * Derives payment progress for installment goals and persists them through SonhoDao inside
 * database transactions. The public writers get DatabaseHelper's shared database, open a
 * transaction, call a private worker (removeEntry, registerPayment, switchStatus or
 * validateAndSave), commit, and call rollbackTransaction in a finally block. Reads wrap each
 * stored Installment in an InstallmentEntry, whose constructor computes status flags, percent
 * paid, fee and end-date flags relative to a timestamp the caller passes. The money math rests on
 * applyInterest, which compounds a balance monthly at 1 + value/100, adds a fixed payment and
 * floors to cents; calculateEndDate and solveInstallment both iterate it.
 */
package app.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.exception.ObjetoNaoEncontradoException;

import app.dao.SonhoDao;
import app.database.DatabaseHelper;
import app.model.Installment;

import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.GoalStatus;
import com.obnotec.utils.DateMoneyUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstallmentService {

	/**
	 * Installment copy plus figures derived once, at construction, from a reference timestamp;
	 * later setter calls do not recompute the flags or counts.
	 */
	public static class InstallmentEntry extends Installment implements Cloneable {

		private boolean isPaidEarly = false;
		private boolean exceededLimit = false;
		private boolean overdue = false;
		private boolean paid = false;
		private boolean pastDue = false;
		private int elapsedMonths = 0;
		private int remainingMonths = 0;
		private int percentPaid = 0;

		@Override
		public InstallmentEntry clone() {
			return (InstallmentEntry)super.clone();
		}

		public int getRemainingMonths() {
			return remainingMonths;
		}

		public int getPercentPaid() {
			return percentPaid;
		}

		public int getElapsedMonths() {
			return elapsedMonths;
		}

		public boolean isExceededLimit() {
			return exceededLimit;
		}

		/**
		 * True only for an unpaid entry whose updatedAt has been reached while its due date has
		 * not yet passed the reference timestamp.
		 */
		public boolean isOverdueUnpaid() {
			return !paid && overdue && !pastDue;
		}

		public boolean isPaidEarly() {
			return isPaidEarly;
		}

		public boolean isPastDue() {
			return pastDue;
		}

		public boolean isOverdue() {
			return overdue;
		}

		public boolean isPaid() {
			return paid;
		}

		/**
		 * Leaves every derived flag false and every count zero, since only the private constructor
		 * computes them.
		 */
		public InstallmentEntry() {

		}

		private InstallmentEntry(long timestamp, Installment entry) {
			setInstallmentId(entry.getInstallmentId());
			setTimestamp(entry.getTimestamp());
			setSyncId(entry.getSyncId());
			setSyncTimestamp(entry.getSyncTimestamp());
			setDescription(entry.getDescription());
			setStatus(entry.getStatus());
			setNote(entry.getNote());
			setQuantity(entry.getQuantity());
			setNumber(entry.getNumber());
			setDueDate(entry.getDueDate());
			setCreatedAt(entry.getCreatedAt());
			setUpdatedAt(entry.getUpdatedAt());
			setPaymentDate(entry.getPaymentDate());
			setValue(entry.getValue());
			setInterest(entry.getInterest());
			setTotalAmount(entry.getTotalAmount());
			setPrincipal(entry.getPrincipal());
			setFee(entry.getFee());
			setDiscount(entry.getDiscount());

			// paid depends only on a payment date being present; pastDue is strict (due date
			// before timestamp) while overdue is inclusive (updatedAt at or before timestamp).
			paid = getPaymentDate() != null;
			pastDue = getDueDate().compareTo(timestamp) < 0;
			overdue = getUpdatedAt().compareTo(timestamp) <= 0;

			if (getDiscount() != null && getInterest() != null) {
				// Floors discount as a percent of interest and caps it at 100, e.g. discount 250
				// and interest 1000 give 25; it stays 0 when either value is null.
				percentPaid = getDiscount().compareTo(getInterest()) < 0 ? getDiscount().multiply(new BigDecimal(100)).divide(getInterest(), RoundingMode.FLOOR).intValue() : 100;
			}

			elapsedMonths = DateMoneyUtils.monthsBetween(getUpdatedAt(), getDueDate()) + 1;
			// Turns the percentage in value into a monthly growth factor, e.g. value 2 gives 1.02.
			BigDecimal rate = getValue().movePointLeft(2).add(BigDecimal.ONE);

			// Three cases by timestamp: before updatedAt the fee is a one-month projection, after
			// the due date it is projected from createdAt to the due date, and otherwise from
			// createdAt to the timestamp; only this last branch can set exceededLimit, isPaidEarly
			// and remainingMonths.
			if (!isOverdue()) {
				setTotalAmount(null);
				setFee(InstallmentService.applyInterest(getDiscount(), rate, getPrincipal(), 1));
			} else if (isPastDue()) {
				setTotalAmount(null);
				int months = monthsBetween(getCreatedAt(), getDueDate());

				// With zero or negative months the fee copied from the stored record is left as it
				// was.
				if (months > 0) {
					setFee(InstallmentService.applyInterest(getDiscount(), rate, getPrincipal(), months));
				}
			} else {
				// Once discount reaches interest the goal counts as met: fee is cleared and
				// totalAmount becomes 0.00.
				if (getDiscount().compareTo(getInterest()) < 0) {
					if (getCreatedAt().compareTo(timestamp) < 0) {
						// totalAmount keeps the stored value unless createdAt is already before
						// the timestamp; it is then the principal, which calculateEndDate below
						// uses as the monthly payment.
						setTotalAmount(getPrincipal());
					}

					int months = monthsBetween(getCreatedAt(), timestamp);

					if (months > 0) {
						setFee(InstallmentService.applyInterest(getDiscount(), rate, getPrincipal(), months));
					}

					Long endDate = calculateEndDate(getDiscount(), getInterest(), rate, getTotalAmount(), getCreatedAt());
					// A null end date (target not reachable before year 9999) compares as later
					// than the due date and so marks exceededLimit; an earlier end date marks
					// isPaidEarly, and an equal one sets neither.
					int comparison = endDate != null ? endDate.compareTo(getDueDate()) : 1;
					exceededLimit = comparison > 0;
					isPaidEarly = comparison < 0;
				} else {
					setFee(null);
					setTotalAmount(BigDecimal.ZERO.setScale(2, RoundingMode.FLOOR));
				}

				remainingMonths = DateMoneyUtils.monthsBetween(getUpdatedAt(), timestamp) + 1;
			}
		}
	}

	/**
	 * 99 digits with FLOOR keeps intermediate products practically exact, so rounding happens only
	 * in the explicit setScale(2, FLOOR) calls.
	 */
	private static final MathContext mathContext = new MathContext(99, RoundingMode.FLOOR);
	private Context context;

	public InstallmentService(Context context) {
		this.context = context;
	}

	/**
	 * Throws ObjetoNaoEncontradoException when no stored record matches the id, so the calling
	 * transaction never reaches its commit.
	 */
	private Installment removeEntry(SQLiteDatabase db, Installment entry) {
		SonhoDao dao = new SonhoDao(context);
		Installment installment = dao.findById(db, entry.getInstallmentId());

		if (installment == null || installment.getInstallmentId() == null) {
			throw new ObjetoNaoEncontradoException();
		}

		dao.deleteSonho(db, installment);
		return installment;
	}

	/**
	 * Replaces the stored discount with the given amount and moves createdAt to paymentDate;
	 * validateAndSave then sees the changed createdAt and recomputes fee and totalAmount. Building
	 * the InstallmentEntry reads getDueDate and getUpdatedAt, so the stored record needs both.
	 */
	private void registerPayment(SQLiteDatabase db, long timestamp, int installmentId, BigDecimal rate, long paymentDate) {
		SonhoDao dao = new SonhoDao(context);
		Installment installment = dao.findById(db, installmentId);
		InstallmentEntry entry = new InstallmentEntry(timestamp, installment);
		entry.setDiscount(rate);
		entry.setCreatedAt(paymentDate);
		validateAndSave(db, entry, installment.getSyncId() != null ? ActionType.ATUALIZAR : null);
	}

	// Returns null when the target cannot be reached before the year 9999.
	public static Long calculateEndDate(BigDecimal balance, BigDecimal target, BigDecimal rate, BigDecimal payment, long startDate) {
		// The result is the first day of startDate's month advanced by the number of monthly
		// applyInterest steps needed for balance to reach target; when target is not above balance
		// no step runs. Example: balance 0, target 300, rate 1, payment 100 takes three steps, so
		// three months are added.
		Calendar cal = DateMoneyUtils.getFirstDayOfMonth(startDate);

		if (target.compareTo(balance) > 0) {
			// Bounds the loop by the months left until year 9999, counted from the start year.
			int months = (9999 - cal.get(Calendar.YEAR)) * 12;
			// Starts from the balance exactly as given.
			BigDecimal value = balance;
			int count = 0;

			while (value.compareTo(target) < 0) {
				if (months-- < 0) {
					return null;
				}

				count += 1;
				value = applyInterest(value, rate, payment, 1);
			}

			if (count > 0) {
				cal.add(Calendar.MONTH, count);
			}
		}

		return cal.getTimeInMillis();
	}

	// Bisection search for the monthly payment that reaches the target after the given number of months.
	public static BigDecimal solveInstallment(BigDecimal balance, BigDecimal target, BigDecimal rate, int quantity) {
		BigDecimal TWO = new BigDecimal(2);
		BigDecimal cent = new BigDecimal("0.01");
		BigDecimal min = BigDecimal.ZERO;
		BigDecimal q = new BigDecimal(quantity);
		// Upper bound is the even split of the gap floored to cents plus one cent per month, e.g.
		// balance 0, target 1000, quantity 10 gives 100.00 + 0.10 = 100.10; the lower bound starts
		// at zero.
		BigDecimal max = target.subtract(balance).divide(q, mathContext).setScale(2, RoundingMode.FLOOR).add(new BigDecimal(quantity).multiply(cent));
		BigDecimal payment = max.divide(TWO, mathContext).setScale(2, RoundingMode.FLOOR);
		int timeout = 250;

		// payment is reused: after each probe it holds the bracket width max - min, so the loop
		// ends once the bracket is one cent or less, or after 251 passes.
		while (payment.compareTo(cent) > 0 && timeout-- >= 0) {
			payment = max.add(min).divide(TWO, mathContext).setScale(2, RoundingMode.FLOOR);
			// Each probe compounds the floored midpoint over quantity months; an overshoot lowers
			// max, a shortfall raises min, and an exact hit returns at once.
			int result = applyInterest(balance, rate, payment, quantity).compareTo(target);

			if (result > 0) {
				max = payment;
				payment = max.subtract(min);
			} else if (result < 0) {
				min = payment;
				payment = max.subtract(min);
			} else {
				return payment;
			}
		}

		// Falls back to max, the lowest probed payment that overshot the target, or the initial
		// upper bound if none did.
		return max;
	}

	/**
	 * Each month multiplies by rate, adds payment and floors to cents, e.g. 100.00 at 1.02 with
	 * payment 50 gives 152.00, then 205.04. With quantity zero or less the balance comes back
	 * unchanged.
	 */
	private static BigDecimal applyInterest(BigDecimal balance, BigDecimal rate, BigDecimal payment, int quantity) {
		BigDecimal result = balance;

		for (int i = 0; i < quantity; ++i) {
			result = result.multiply(rate, mathContext).add(payment).setScale(2, RoundingMode.FLOOR);
		}

		return result;
	}

	private void switchStatus(SQLiteDatabase db, int id) {
		SonhoDao dao = new SonhoDao(context);
		Installment installment = dao.findById(db, id);

		// Toggles between the CONCLUIDO and NAOCONCLUIDO codes; completing stamps the payment date
		// from getCurrentFirstDayOfMonthMillis and reopening clears it. A present syncId makes the
		// save an ATUALIZAR action, otherwise no action is passed.
		if (installment.getStatus().equals(GoalStatus.CONCLUIDO.getCode())) {
			installment.setStatus(GoalStatus.NAOCONCLUIDO.getCode());
			installment.setPaymentDate(null);
		} else {
			installment.setStatus(GoalStatus.CONCLUIDO.getCode());
			installment.setPaymentDate(DateMoneyUtils.getCurrentFirstDayOfMonthMillis());
		}

		dao.insertSonho(db, installment, installment.getSyncId() != null ? ActionType.ATUALIZAR : null);
	}

	/**
	 * Counts whole calendar months from initialDate to finalDate, returning 0 when initialDate is
	 * later.
	 */
	private static int monthsBetween(long initialDate, long finalDate) {
		Calendar icalendar = DateMoneyUtils.getCalendar(initialDate);
		Calendar fcalendar = DateMoneyUtils.getCalendar(finalDate);

		if (icalendar.after(fcalendar)) {
			return 0;
		}

		int day = icalendar.get(Calendar.DAY_OF_MONTH);
		int imonth = icalendar.get(Calendar.MONTH) + 1;
		int iyear = icalendar.get(Calendar.YEAR);
		int fday = fcalendar.get(Calendar.DAY_OF_MONTH);
		int fmonth = fcalendar.get(Calendar.MONTH) + 1;
		int fyear = fcalendar.get(Calendar.YEAR);

		// A start day beyond the end of a shorter final month is clamped, so Jan 31 to Feb 28 in a
		// non-leap year counts 1, while Jan 31 to Feb 27 drops to 0 below.
		if (fcalendar.getActualMaximum(Calendar.DAY_OF_MONTH) == fday && day > fday) {
			day = fday;
		}

		int diff = fmonth - imonth + (fyear - iyear) * 12;

		if (day > fday) {
			diff -= 1;
		}

		return diff;
	}

	private void validateAndSave(SQLiteDatabase db, Installment installment, ActionType action) {
		SonhoDao dao = new SonhoDao(context);

		// Rejects value outside 0..100, non-positive principal or interest, negative discount and
		// any missing date.
		if (installment.getValue() == null || installment.getValue().signum() == -1 || installment.getValue().compareTo(new BigDecimal("100")) > 0) {
			throw new IllegalArgumentException();
		} else if (installment.getPrincipal() == null || installment.getPrincipal().signum() <= 0) {
			throw new IllegalArgumentException();
		} else if (installment.getDiscount() == null || installment.getDiscount().signum() == -1) {
			throw new IllegalArgumentException();
		} else if (installment.getInterest() == null || installment.getInterest().signum() <= 0) {
			throw new IllegalArgumentException();
		} else if (installment.getUpdatedAt() == null || installment.getDueDate() == null || installment.getCreatedAt() == null) {
			throw new IllegalArgumentException();
		}

		// Only new records must start below target and have createdAt no later than the due date.
		if (installment.getInstallmentId() == null) {
			if (installment.getDiscount().compareTo(installment.getInterest()) >= 0) {
				throw new IllegalArgumentException();
			} else if (installment.getCreatedAt().compareTo(installment.getDueDate()) > 0) {
				throw new IllegalArgumentException();
			}
		}

		// Dates pass through getFirstDayOfMonthMillis before the updatedAt/dueDate check and
		// before the comparison with the stored copy below.
		installment.setDueDate(DateMoneyUtils.getFirstDayOfMonthMillis(installment.getDueDate()));
		installment.setCreatedAt(DateMoneyUtils.getFirstDayOfMonthMillis(installment.getCreatedAt()));
		installment.setUpdatedAt(DateMoneyUtils.getFirstDayOfMonthMillis(installment.getUpdatedAt()));

		if (installment.getUpdatedAt().compareTo(installment.getDueDate()) > 0) {
			throw new IllegalArgumentException();
		}

		// For a new record a blank Installment is used in place of the stored one, so sync fields,
		// quantity and payment date come out empty, note becomes an empty string and status
		// NAOCONCLUIDO; whatever the caller put in these fields is discarded.
		Installment entry = installment.getInstallmentId() != null ? dao.findById(db, installment.getInstallmentId()) : new Installment();
		installment.setSyncId(entry.getSyncId());
		installment.setQuantity(entry.getQuantity());
		installment.setSyncTimestamp(entry.getSyncTimestamp());
		installment.setPaymentDate(entry.getPaymentDate());
		installment.setNote(entry.getNote() != null ? entry.getNote() : "");
		installment.setStatus(entry.getStatus() != null ? entry.getStatus() : GoalStatus.NAOCONCLUIDO.getCode());

		// When every input that drives the projection is unchanged, the stored totalAmount and fee
		// are kept.
		if (installment.getDueDate().equals(entry.getDueDate()) && installment.getUpdatedAt().equals(entry.getUpdatedAt()) && installment.getCreatedAt().equals(entry.getCreatedAt()) && installment.getValue().equals(entry.getValue())
				&& installment.getInterest().equals(entry.getInterest()) && installment.getDiscount().equals(entry.getDiscount()) && installment.getPrincipal().equals(entry.getPrincipal())) {
			installment.setTotalAmount(entry.getTotalAmount());
			installment.setFee(entry.getFee());
		} else {
			BigDecimal zero = new BigDecimal("0.00");
			// A new record has no stored createdAt and gets -1, which resets fee to 0.00 and
			// totalAmount to principal; the same reset happens when createdAt moves earlier or
			// updatedAt changes.
			int cCreate = entry.getCreatedAt() != null ? installment.getCreatedAt().compareTo(entry.getCreatedAt()) : -1;

			if (cCreate < 0 || installment.getUpdatedAt().compareTo(entry.getUpdatedAt()) != 0) {
				installment.setFee(zero);
				installment.setTotalAmount(installment.getPrincipal());
			} else if (cCreate == 0) {
				installment.setTotalAmount(entry.getTotalAmount());
				installment.setFee(entry.getFee());
			} else {
				// Only a later createdAt remains: the fee is the old discount compounded with the
				// old rate and principal over the months between the two createdAt dates, e.g.
				// 100.00, value 2 and principal 50 over two months give 152.00 then 205.04.
				installment.setTotalAmount(entry.getTotalAmount());
				BigDecimal rate = entry.getValue().movePointLeft(2).add(BigDecimal.ONE);
				int months = monthsBetween(entry.getCreatedAt(), installment.getCreatedAt());
				installment.setFee(InstallmentService.applyInterest(entry.getDiscount(), rate, entry.getPrincipal(), months));
			}
		}

		// The id returned by insertSonho is written back into the caller's object as an int.
		installment.setInstallmentId(Long.valueOf(dao.insertSonho(db, installment, action)).intValue());
	}

	public void deleteEntry(Installment installment) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context);
		// id stays -1 if beginTransaction throws; rollbackTransaction in finally runs after both
		// success and failure with whatever id was obtained.
		long id = -1;

		try {
			id = DatabaseHelper.beginTransaction(db);
			removeEntry(db, installment);
			DatabaseHelper.commitTransaction(db, id);
		} finally {
			DatabaseHelper.rollbackTransaction(db, id);
		}
	}

	public void addPayment(long timestamp, int installmentId, BigDecimal rate, long paymentDate) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context);
		long id = -1;

		try {
			id = DatabaseHelper.beginTransaction(db);
			registerPayment(db, timestamp, installmentId, rate, paymentDate);
			DatabaseHelper.commitTransaction(db, id);
		} finally {
			DatabaseHelper.rollbackTransaction(db, id);
		}
	}

	public Installment findById(SQLiteDatabase db, int installmentId) {
		return new SonhoDao(context).findById(db, installmentId);
	}

	/**
	 * Keeps only records whose status matches, wraps each for the timestamp, then sorts.
	 */
	public List<InstallmentEntry> listByStatus(SQLiteDatabase db, long timestamp, GoalStatus status) {
		List<Installment> items = new SonhoDao(context).findAll(db);
		List<InstallmentEntry> entries = new ArrayList<>();

		for (Installment installment : items) {
			if (status.compareCode(installment.getStatus()) == 0) {
				entries.add(new InstallmentEntry(timestamp, installment));
			}
		}

		Collections.sort(entries, new Comparator<InstallmentEntry>() {

			@Override
			public int compare(InstallmentEntry lhs, InstallmentEntry rhs) {
				int result;

				result = lhs.getStatus().compareTo(rhs.getStatus());

				if (result != 0) {
					return result;
				}

				// Started entries (isOverdue true) come before not-yet-started ones; two
				// not-started entries order by updatedAt, while two started ones go straight to
				// the date comparison.
				if (!lhs.isOverdue() && !rhs.isOverdue()) {
					result = lhs.getUpdatedAt().compareTo(rhs.getUpdatedAt());

					if (result != 0) {
						return result;
					}
				} else {
					if (!lhs.isOverdue()) {
						return 1;
					} else if (!rhs.isOverdue()) {
						return -1;
					}
				}

				// Completed entries order by payment date, others by due date; then unsynced
				// entries precede synced ones, and installmentId settles any remaining tie.
				result = lhs.getStatus().equals(GoalStatus.CONCLUIDO.getCode()) ? lhs.getPaymentDate().compareTo(rhs.getPaymentDate()) : lhs.getDueDate().compareTo(rhs.getDueDate());

				if (result != 0) {
					return result;
				}

				if (lhs.getSyncId() != null && rhs.getSyncId() != null) {
					result = lhs.getSyncId().compareTo(rhs.getSyncId());

					if (result != 0) {
						return result;
					}
				} else if (lhs.getSyncId() != null) {
					return 1;
				} else if (rhs.getSyncId() != null) {
					return -1;
				}

				return lhs.getInstallmentId().compareTo(rhs.getInstallmentId());
			}
		});

		return entries;
	}

	/**
	 * Wraps the stored record so the derived flags reflect the given timestamp.
	 */
	public InstallmentEntry loadEntry(long timestamp, int installmentId) {
		Installment installment = findById(DatabaseHelper.getInstance(context), installmentId);
		return new InstallmentEntry(timestamp, installment);
	}

	public void toggleStatus(int id) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context);
		long timestamp = -1;

		try {
			timestamp = DatabaseHelper.beginTransaction(db);
			switchStatus(db, id);
			DatabaseHelper.commitTransaction(db, timestamp);
		} finally {
			DatabaseHelper.rollbackTransaction(db, timestamp);
		}
	}

	public void saveEntry(Installment entry, ActionType action) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context);
		long id = -1;

		try {
			id = DatabaseHelper.beginTransaction(db);
			validateAndSave(db, entry, action);
			DatabaseHelper.commitTransaction(db, id);
		} finally {
			DatabaseHelper.rollbackTransaction(db, id);
		}
	}
}
