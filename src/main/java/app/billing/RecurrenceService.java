/*
 * Edits, splits and deletes recurring transactions through TransacaoDao, reporting each change to
 * ScheduleCache. save and update open a database transaction and pass its id as parentId to
 * saveUpdatedRecurring or updateSeries. When the stored transaction recurs, generateOccurrences
 * cuts the series at the entry's due date with splitOccurrence and tidies the pieces with
 * normalizeInstallments; the pieces are then saved, except that the piece on the cut date is
 * replaced by the entry in saveUpdatedRecurring and deleted or dropped in updateSeries. The
 * remaining public methods hand single lookups, deletions and saves to TransacaoDao.
 */
package app.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.exception.ObjetoNaoEncontradoException;

import app.database.DatabaseHelper;
import app.database.ScheduleCache;
import app.dao.TransacaoDao;
import app.model.Transaction;

import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.RecurrenceUnit;
import com.obnotec.utils.DateMoneyUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RecurrenceService {

	/**
	 * futureFlag decides whether generateOccurrences also splits off the occurrences after the cut
	 * date (false) or leaves them attached to the piece on that date (true).
	 */
	public static class RecurringEntryInput extends Transaction {

		private boolean futureFlag = false;

		/**
		 * Starts a paid entry with amount 0.00, the given account as source, and the date passed
		 * through getNoonMillis.
		 */
		public static RecurringEntryInput createNew(long date, Integer accountId, Integer categoryId, Character type) {
			RecurringEntryInput entry = new RecurringEntryInput();
			entry.setPaid(true);
			entry.setCategoryId(categoryId);
			entry.setType(type);
			entry.setSourceAccountId(accountId);
			entry.setAmount(new BigDecimal("0.00"));
			entry.setDate(DateMoneyUtils.getNoonMillis(date));
			return entry;
		}

		public boolean isFuture() {
			return futureFlag;
		}

		public void setFuture(boolean futureFlag) {
			this.futureFlag = futureFlag;
		}

		@Override
		public String toString() {
			return super.toString() + "\nfuturas: " + futureFlag;
		}
	}

	private Context context;

	public RecurrenceService(Context context) {
		this.context = context;
	}

	private Transaction updateSeries(SQLiteDatabase database, long parentId, RecurringEntryInput entry) {
		TransacaoDao dao = new TransacaoDao(context);
		Transaction transaction = dao.buscarPorIdNoBanco(database, entry.getTransactionId());

		if (transaction == null || transaction.getTransactionId() == null) {
			throw new ObjetoNaoEncontradoException();
		}

		// A non-recurring transaction is deleted outright; ScheduleCache gets null as the new
		// value and the transaction as the old one.
		if (transaction.getUnit() == null) {
			ScheduleCache.registerTransactions(parentId, null, transaction);
			dao.excluir(database, transaction);
		} else {
			Calendar fim = DateMoneyUtils.getCalendar(entry.getDueDate());
			// forceFutureForToggle is true here, so a piece left with fewer than two installments
			// gets its numbering appended to its description.
			Set<Transaction> list = generateOccurrences(transaction, fim, entry.isFuture(), true);

			for (Transaction occurrence : list) {
				// New pieces point to the series through syncReference, while pieces with an id
				// take the stored transaction's sync fields.
				if (occurrence.getTransactionId() == null) {
					if (transaction.getSyncId() != null) {
						occurrence.setSyncReference(transaction.getSyncId());
					}
				} else {
					occurrence.setSyncId(transaction.getSyncId());
					occurrence.setSyncTimestamp(transaction.getSyncTimestamp());
					occurrence.setSyncReference(transaction.getSyncReference());
				}

				// The piece on the cut date is deleted if stored and never saved if newly split,
				// so that occurrence disappears, together with every later one it carries when
				// futureFlag is set.
				if (occurrence.getDate().equals(fim.getTimeInMillis())) {
					if (occurrence.getTransactionId() != null) {
						ScheduleCache.registerTransactions(parentId, null, occurrence);
						dao.excluir(database, occurrence);
					}
				} else {
					// With futureFlag the kept pieces get closingDay recomputed as dueDay +
					// payerId - 1, e.g. dueDay 1 and payerId 3 give 3.
					if (entry.isFuture() && occurrence.getDueDay() != null && occurrence.getPayerId() != null) {
						occurrence.setClosingDay(occurrence.getDueDay() + occurrence.getPayerId() - 1);
					}

					ScheduleCache.registerTransactions(parentId, null, occurrence);
					dao.salvar(database, occurrence, occurrence.getSyncId() != null ? ActionType.ATUALIZAR : ActionType.INSERIR);
				}
			}
		}

		return transaction;
	}

	/**
	 * Splits off the part of the series starting offset steps after the transaction's date,
	 * advanced by TransacaoDao.avancarData with invoiceId * offset. When fim is given the advanced
	 * date must equal it, or IllegalArgumentException is thrown. A copy is made only for offset
	 * above zero and, in a counted series, below payerId: its dueDay rises and its payerId drops
	 * by offset, while the original keeps payerId = offset. Otherwise null is returned.
	 */
	private Transaction splitOccurrence(Set<Transaction> occurrences, Transaction transaction, int offset, Calendar fim, boolean normalize) {
		RecurrenceUnit unit = RecurrenceUnit.parse(transaction.getUnit());

		if (unit == null || offset < 0) {
			return null;
		}

		Calendar calendar = DateMoneyUtils.getCalendar(transaction.getDate());
		Calendar cDueDate = DateMoneyUtils.getCalendar(transaction.getDueDate());
		TransacaoDao.avancarData(calendar, cDueDate, unit, transaction.getInvoiceId() * offset);

		if (fim != null && !calendar.equals(fim)) {
			throw new IllegalArgumentException("DataSemRepeticaoException - " + fim.getTime());
		}

		if (offset > 0 && (transaction.getPayerId() == null || transaction.getPayerId() > offset)) {
			Transaction occurrence = transaction.copyAsNew();
			occurrence.setDate(calendar.getTimeInMillis());

			if (occurrence.getDueDay() != null) {
				occurrence.setDueDay(occurrence.getDueDay() + offset);
			}

			if (occurrence.getPayerId() != null) {
				occurrence.setPayerId(occurrence.getPayerId() - offset);
				normalizeInstallments(occurrence, normalize);
			}

			transaction.setPayerId(offset);
			occurrences.add(occurrence);
			return occurrence;
		}

		return null;
	}

	/**
	 * count must be one more than the steps to fim, since the second split checks count - 1
	 * against fim. Example with payerId 10 and fim three steps in (count 4): without futureFlag
	 * the first split leaves a copy of 6 from step 4 and the second a single piece at fim, the
	 * original keeping 3; with futureFlag only the second split runs and the piece at fim keeps 7.
	 */
	private Set<Transaction> generateOccurrences(Transaction transaction, Calendar fim, boolean futureFlag, boolean forceFutureForToggle) {
		Integer invoiceId = transaction.getInvoiceId();
		Integer installmentCount = transaction.getPayerId();
		RecurrenceUnit unit = RecurrenceUnit.parse(transaction.getUnit());

		// The TreeSet holds the pieces in Transaction's natural ordering.
		Set<Transaction> list = new TreeSet<>();
		Calendar inicio = DateMoneyUtils.getCalendar(transaction.getDate());
		Integer count = TransacaoDao.calcularOcorrencias(inicio, fim, unit, invoiceId);

		if (count != null && count >= 1 && (installmentCount == null || count <= installmentCount)) {
			if (!futureFlag) {
				splitOccurrence(list, transaction, count, null, forceFutureForToggle);
			}

			splitOccurrence(list, transaction, count - 1, fim, forceFutureForToggle);
		}

		normalizeInstallments(transaction, forceFutureForToggle);
		list.add(transaction);
		return list;
	}

	private void saveUpdatedRecurring(SQLiteDatabase database, long parentId, RecurringEntryInput entry) {
		TransacaoDao dao = new TransacaoDao(context);
		Transaction transaction;

		// Transfers are stored with the sign of the amount reversed.
		if (AccountTransactionType.TRANSFERENCIA.matches(entry.getType())) {
			entry.setAmount(entry.getAmount().negate());
		}

		// A new entry is inserted as given, with no series handling.
		if (entry.getTransactionId() == null) {
			dao.salvar(database, entry, ActionType.INSERIR);
			ScheduleCache.registerTransactions(parentId, entry, null);
			return;
		} else {
			transaction = loadById(database, entry.getTransactionId());
		}

		if (transaction == null || transaction.getTransactionId() == null) {
			throw new ObjetoNaoEncontradoException();
		}

		// The entry inherits the stored sync identity before any branch saves it.
		entry.setSyncId(transaction.getSyncId());
		entry.setSyncTimestamp(transaction.getSyncTimestamp());
		entry.setSyncReference(transaction.getSyncReference());

		if (transaction.getUnit() == null) {
			dao.salvar(database, entry, entry.getSyncId() != null ? ActionType.ATUALIZAR : ActionType.INSERIR);
			ScheduleCache.registerTransactions(parentId, entry, transaction);
		} else {
			Calendar fim = DateMoneyUtils.getCalendar(entry.getDueDate());
			// forceFutureForToggle here follows whether the stored series has an installment count
			// in payerId.
			Set<Transaction> list = generateOccurrences(transaction, fim, entry.isFuture(), transaction.getPayerId() != null);

			for (Transaction occurrence : list) {
				if (occurrence.getTransactionId() == null) {
					// New pieces link back through the series' syncReference, or its syncId when
					// it has none.
					if (transaction.getSyncReference() != null) {
						occurrence.setSyncReference(transaction.getSyncReference());
					} else if (transaction.getSyncId() != null) {
						occurrence.setSyncReference(transaction.getSyncId());
					}
				}

				// The entry takes the place of the piece on the cut date: for a fresh split its
				// id, timestamp, groupId and sync fields are cleared so it goes in as a new
				// record, while for the stored original it keeps that id.
				if (occurrence.getDate().equals(fim.getTimeInMillis())) {
					if (occurrence.getTransactionId() == null) {
						entry.setTransactionId(null);
						entry.setTimestamp(null);
						entry.setGroupId(null);
						entry.setSyncId(null);
						entry.setSyncTimestamp(null);
						entry.setSyncReference(occurrence.getSyncReference());
					}

					dao.salvar(database, entry, entry.getSyncId() != null ? ActionType.ATUALIZAR : ActionType.INSERIR);
					ScheduleCache.registerTransactions(parentId, entry, transaction);
				} else {
					if (occurrence.getTransactionId() != null) {
						occurrence.setSyncId(transaction.getSyncId());
						occurrence.setSyncTimestamp(transaction.getSyncTimestamp());
						occurrence.setSyncReference(transaction.getSyncReference());
					}
					dao.salvar(database, occurrence, occurrence.getSyncId() != null ? ActionType.ATUALIZAR : ActionType.INSERIR);
					ScheduleCache.registerTransactions(parentId, occurrence, transaction);
				}
			}
		}
	}

	/**
	 * Pieces with fewer than two installments become plain transactions with every recurrence
	 * field cleared; with forceFutureForToggle and both numbers present the description gets them
	 * appended, e.g. dueDay 4 and closingDay 10 add " (4 / 10)". Longer series default dueDay to 1
	 * and closingDay to dueDay + payerId - 1. A null payerId leaves the transaction untouched.
	 */
	private void normalizeInstallments(Transaction transaction, boolean forceFutureForToggle) {
		Integer closingDay = transaction.getClosingDay();
		Integer dueDay = transaction.getDueDay();
		Integer installmentCount = transaction.getPayerId();

		if (installmentCount != null) {
			if (installmentCount < 2) {
				if (forceFutureForToggle && dueDay != null && closingDay != null) {
					transaction.setDescription(transaction.getDescription() + " (" + dueDay + " / " + closingDay + ")");
				}

				transaction.setUnit(null);
				transaction.setInvoiceId(null);
				transaction.setClosingDay(null);
				transaction.setDueDay(null);
				transaction.setPayerId(null);
			} else {
				if (dueDay == null) {
					dueDay = 1;
					transaction.setDueDay(dueDay);
				}

				if (closingDay == null) {
					transaction.setClosingDay(dueDay + installmentCount - 1);
				}
			}
		}
	}

	public void update(RecurringEntryInput entry) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context);
		// timestamp stays -1 if beginTransaction throws; rollbackTransaction in finally runs after
		// both success and failure with that value.
		long timestamp = -1;

		try {
			timestamp = DatabaseHelper.beginTransaction(database);
			updateSeries(database, timestamp, entry);
			DatabaseHelper.commitTransaction(database, timestamp);
		} finally {
			DatabaseHelper.rollbackTransaction(database, timestamp);
		}
	}

	/**
	 * Reports what buscarPorSyncId returns for syncId to ScheduleCache as removed, then deletes by
	 * syncId.
	 */
	public void removeSeries(SQLiteDatabase database, long parentId, long syncId) {
		TransacaoDao dao = new TransacaoDao(context);
		ScheduleCache.registerTransactions(parentId, null, dao.buscarPorSyncId(database, syncId, 0));
		dao.excluirPorSyncId(database, syncId);
	}

	public void deleteOccurrences(SQLiteDatabase database, long parentId, long date) {
		TransacaoDao dao = new TransacaoDao(context);
		dao.atualizarSyncId(database, parentId, date);
	}

	public Transaction findById(int transactionId) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context);
		return loadById(db, transactionId);
	}

	public Transaction loadById(SQLiteDatabase database, int transactionId) {
		TransacaoDao dao = new TransacaoDao(context);
		return dao.buscarPorIdNoBanco(database, transactionId);
	}

	public Transaction findByParentAndDate(SQLiteDatabase database, long parentId, long date) {
		TransacaoDao dao = new TransacaoDao(context);
		return dao.buscarPorSyncId(database, parentId, date);
	}

	public void save(RecurringEntryInput entry) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context);
		long id = -1;

		try {
			id = DatabaseHelper.beginTransaction(database);
			saveUpdatedRecurring(database, id, entry);
			DatabaseHelper.commitTransaction(database, id);
		} finally {
			DatabaseHelper.rollbackTransaction(database, id);
		}
	}

	/**
	 * The stored version is read before salvar so ScheduleCache receives both old and new; a
	 * transaction without id is reported with a null old value, and salvar's returned id is
	 * written back as an int.
	 */
	public void persist(SQLiteDatabase database, long parentId, Transaction transaction, ActionType action) {
		TransacaoDao dao = new TransacaoDao(context);
		Transaction oldTransaction = transaction.getTransactionId() != null ? dao.buscarPorIdNoBanco(database, transaction.getTransactionId()) : null;
		transaction.setTransactionId(Long.valueOf(dao.salvar(database, transaction, action)).intValue());
		ScheduleCache.registerTransactions(parentId, transaction, oldTransaction);
	}

	public List<Transaction> listOccurrences(SQLiteDatabase database, int parentId, long date) {
		TransacaoDao dao = new TransacaoDao(context);
		return dao.listarPorFatura(database, parentId, date);
	}
}
