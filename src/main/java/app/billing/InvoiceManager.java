/*
 * Builds credit card invoices from stored cards, accounts and transactions, and writes card and
 * account changes back. The public read methods get the database from DatabaseHelper and pass it
 * to private helpers. loadInvoice or loadInvoices pairs each card row with its AccountBalance as a
 * CardInvoice. buildInvoice reads that card's transactions for one invoice date and fills an
 * Invoice, and computeInvoiceSummary attaches InvoiceTotals by building a second invoice at the
 * card's next period start. Invoice then derives amounts and a PaymentStatus from the fields
 * buildInvoice set. The write methods run between beginTransaction and commitTransaction and
 * record changes through SyncDao.
 */
package app.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.billing.AccountManager2.AccountBalance;
import app.dao.AccountDao;
import app.dao.CreditCardDao;
import app.dao.SyncDao;
import app.dao.TransacaoDao;
import app.model.Account2;
import app.model.Movement;
import app.model.Transaction;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.model.types.RecurrenceUnit;
import com.obnotec.utils.BillingPeriods;
import com.obnotec.utils.DateMoneyUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InvoiceManager {

    /**
     * Each DAO, manager and DatabaseHelper.getInstance call below is built from this context,
     * freshly for every call.
     */
    private Context context;

    public InvoiceManager(Context context) {
        this.context = context;
    }

    /**
     * Only this manager fills an Invoice, because every setter is private; callers read the
     * amounts and status that the public getters derive from those fields.
     */
    public static class Invoice implements Cloneable {

        /**
         * getPaymentStatus picks one of these. NENHUM is both the default when nothing positive is
         * owed and the result when the period end has not yet passed.
         */
        public enum PaymentStatus {NAO_PAGO, PARCIAL, AGENDADO, A_PAGAR, PAGO, NENHUM}

        private CardInvoice card;
        private InvoiceTotals totals;
        /**
         * buildInvoice puts the occurrences listed for this invoice date in transactions. It puts
         * those for the month before in previousTransactions, and the period rows not paid on the
         * previous invoice date in pendingItems.
         */
        private List<Transaction> transactions;
        private List<Transaction> previousTransactions;
        private List<Transaction> pendingItems;


        /**
         * buildInvoice stores the sum of rows with a negative raw amount in currentBalance, the
         * other unmatched rows in previousBalance, and rows paid on this invoice date in
         * chargesAmount; getTotal adds and negates them.
         */
        private BigDecimal currentBalance = new BigDecimal("0.00");
        private BigDecimal previousBalance = new BigDecimal("0.00");
        /**
         * Holds the negated carry-over that buildInvoice computes from earlier periods;
         * getAmountAt adds it once the previous closing time has passed.
         */
        private BigDecimal paymentValue = new BigDecimal("0.00");
        private BigDecimal chargesAmount = new BigDecimal("0.00");
        private BigDecimal adjustment = new BigDecimal("0.00");

        private long dueDate;
        private long invoiceDate;
        private long startDate;
        private long endDate;

        /**
         * Set by buildInvoice to true only when the invoice date equals the card's next period
         * start.
         */
        private boolean open = false;

        public CardInvoice getCard() {
            return card;
        }

        public long getInvoiceDate() {
            return invoiceDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public long getStartDate() {
            return startDate;
        }

        public long getDueDate() {
            return dueDate;
        }

        public BigDecimal getPaymentValue() {
            return paymentValue;
        }

        /**
         * Returns a fresh empty list when the field is unset, so items added to that returned list
         * are not kept on the invoice.
         */
        public List<Transaction> getPendingItems() {
            return this.pendingItems == null ? new ArrayList<Transaction>() : this.pendingItems;
        }

        /**
         * Gives the unused part of the card limit, based on the remainder from
         * computeInvoiceSummary. With a limit of 1000 and a remainder of 300 the result is 700. A
         * remainder of 1200 leaves 0, and a zero or negative remainder, or no totals at all, gives
         * the whole limit.
         */
        public BigDecimal getRemainingAmount() {
            BigDecimal valueRemaining = new BigDecimal("0.00");
            BigDecimal remainderAmount = new BigDecimal("0.00");

            if (getTotals() != null) {
                remainderAmount = getTotals().getRemainder();
            }

            if (remainderAmount.signum() > 0) {
                if (remainderAmount.compareTo(getCard().getLimit()) < 0) {
                    valueRemaining = getCard().getLimit().subtract(remainderAmount);
                }
                if (valueRemaining.signum() < 0) {
                    valueRemaining = new BigDecimal("0.00");
                }
            } else {
                valueRemaining = getCard().getLimit();
            }

            return valueRemaining;
        }

        public List<Transaction> getPreviousTransactions() {
            return this.previousTransactions == null ? new ArrayList<Transaction>() : this.previousTransactions;
        }

        /**
         * Sums the absolute amounts of the previous month's occurrences, optionally up to a date.
         * Signs are dropped, so debits and credits both add.
         */
        public BigDecimal sumPaidAmount(boolean isPeriodInvoice, long transactionDate) {

            BigDecimal paidAmount = new BigDecimal("0.00");
            // One month before this invoice's date; with isPeriodInvoice, rows billed to that date
            // are left out.
            long periodStart = DateMoneyUtils.addMonthsAndDays(getInvoiceDate(), -1, 0);
            List<Transaction> list = getPreviousTransactions();

            for (Transaction transaction : list) {
                if (isPeriodInvoice && (transaction.getInvoiceDate().compareTo(periodStart) == 0)) {
                    continue;
                }
                // A transactionDate of -1 turns the date cutoff off; otherwise rows dated after it
                // are skipped.
                if (transactionDate != -1 && transaction.getDate().compareTo(transactionDate) > 0) {
                    continue;
                }
                paidAmount = paidAmount.add(transaction.getAmount().abs());
            }
            return paidAmount;
        }

        /**
         * True as soon as any current occurrence is dated after limitDate; getPaymentStatus uses
         * this to report AGENDADO.
         */
        private boolean hasItemsAfter(long limitDate) {
            for (Transaction transaction : getTransactions()) {
                if (transaction.getDate().compareTo(limitDate) > 0) {
                    return true;
                }
            }
            return false;
        }

        public List<Transaction> getTransactions() {
            return this.transactions == null ? new ArrayList<Transaction>() : this.transactions;
        }

        /**
         * Each label joins the id, the date and the absolute amount with underscores, so id 7 with
         * amount -25.00 yields a label starting "7_" and ending "_25.00".
         */
        public List<String> getTransactionLabels() {

            List<String> labels = new ArrayList<>();
            for (Transaction transaction : getTransactions()) {
                labels.add(transaction.getTransactionId() + "_" + transaction.getDate() + "_" + transaction.getAmount().abs().toString());
            }
            return labels;
        }

        /**
         * Same as sumPendingFiltered with no ids excluded.
         */
        public BigDecimal sumPending(boolean isPeriodInvoice, long transactionDate) {
            return sumPendingFiltered(isPeriodInvoice, null, transactionDate);
        }

        /**
         * Adds absolute amounts of the current occurrences after three filters: excluded ids, rows
         * billed to this very invoice date when isPeriodInvoice is set, and rows dated after
         * transactionDate unless it is -1.
         */
        public BigDecimal sumPendingFiltered(boolean isPeriodInvoice, Set<Integer> excludedIds, long transactionDate) {
            BigDecimal pendingAmount = new BigDecimal("0.00");
            List<Transaction> list = getTransactions();

            for (Transaction transaction : list) {
                if (excludedIds != null && excludedIds.contains(transaction.getTransactionId())) {
                    continue;
                }
                // This compares against this invoice's own date, while sumPaidAmount compares
                // against the month before.
                if (isPeriodInvoice && (transaction.getInvoiceDate().compareTo(getInvoiceDate()) == 0)) {
                    continue;
                }
                if (transactionDate != -1 && transaction.getDate().compareTo(transactionDate) > 0) {
                    continue;
                }
                pendingAmount = pendingAmount.add(transaction.getAmount().abs());
            }
            return pendingAmount;
        }

        public InvoiceTotals getTotals() {
            return totals;
        }

        private void setCard(CardInvoice cardInvoice) {
            this.card = cardInvoice;
        }

        private void setInvoiceDate(long invoiceDate) {
            this.invoiceDate = invoiceDate;
        }

        private void setEndDate(long endDate) {
            this.endDate = endDate;
        }

        private void setStartDate(long startDate) {
            this.startDate = startDate;
        }

        private void setDueDate(long dueDate) {
            this.dueDate = dueDate;
        }

        private void setOpen(boolean isFaturaAberta) {
            this.open = isFaturaAberta;
        }

        private void setPaymentValue(BigDecimal paymentValue) {
            this.paymentValue = paymentValue;
        }

        private void setPendingItems(List<Transaction> pendingItems) {
            this.pendingItems = pendingItems;
        }

        private void setPreviousTransactions(List<Transaction> previousTransactions) {
            this.previousTransactions = previousTransactions;
        }

        private void setTransactions(List<Transaction> transactions) {
            this.transactions = transactions;
        }

        private void setTotals(InvoiceTotals totals) {
            this.totals = totals;
        }

        private void setPreviousBalance(BigDecimal previousBalance) {
            this.previousBalance = previousBalance;
        }

        private void setCurrentBalance(BigDecimal currentBalance) {
            this.currentBalance = currentBalance;
        }

        /**
         * Uses the full total, including the amount paid on this invoice date.
         */
        public BigDecimal getAmountDueAt(long compareDate) {
            return getAmountAt(false, compareDate);
        }

        /**
         * Adds paymentValue once the closing time of the previous month's invoice date lies before
         * compareDate. Before that point the result is only the negated period total.
         */
        public BigDecimal getAmountAt(boolean isPeriodInvoice, long compareDate) {
            BigDecimal amount = getTotal(isPeriodInvoice);

            //verifica se a data da limite eh anterior
            long dueDateFaturaAberta = getCard().getClosingTime(DateMoneyUtils.addMonthsAndDays(getInvoiceDate(), -1, 0));
            // getClosingTime places the card's due day in the month of the given date, so this
            // moment is compared with compareDate.
            if (dueDateFaturaAberta < compareDate) {
                amount = amount.add(getPaymentValue());
            }
            return amount;
        }

        /**
         * Negates the sum of the stored balances. With currentBalance -200, previousBalance 50 and
         * chargesAmount 30 the result is 120; with isPeriodInvoice the 30 is left out, giving 150.
         */
        private BigDecimal getTotal(boolean isPeriodInvoice) {
            BigDecimal amount = getCurrentBalance().add(getPreviousBalance());
            if (!isPeriodInvoice) {
                amount = amount.add(getChargesValue());
            }
            return amount.negate();
        }

        /**
         * When something positive is owed, subtracts the pending payments up to compareDate. 300
         * owed with 120 pending gives 180, while a zero or negative amount is returned unchanged.
         */
        public BigDecimal getOpenAmount(long compareDate) {
            BigDecimal amount = getAmountAt(true, compareDate);
            return (amount.signum() > 0) ? amount.subtract(sumPending(false, compareDate)) : amount;
        }

        /**
         * Worked case with 100 owed: pending 100 or more gives PAGO. Pending 40 gives PARCIAL,
         * unless an occurrence is dated after compareDate, which gives AGENDADO. Pending 0 gives
         * NAO_PAGO after the due date, A_PAGAR after the period end, and NENHUM otherwise.
         */
        public PaymentStatus getPaymentStatus(long compareDate) {
            PaymentStatus status = PaymentStatus.NENHUM;
            BigDecimal amount = getAmountAt(true, compareDate);
            if (amount.signum() > 0) {
                BigDecimal pending = sumPending(false, compareDate);
                if (pending.compareTo(amount) < 0) {
                    // This check comes before the pending checks, so a later-dated occurrence
                    // reports AGENDADO even when nothing is pending.
                    if (hasItemsAfter(compareDate)) {
                        status = PaymentStatus.AGENDADO;
                    } else if (pending.signum() == 0) {
                        if (getDueDate() < compareDate) {
                            status = PaymentStatus.NAO_PAGO;
                        } else if (getEndDate() < compareDate) {
                            status = PaymentStatus.A_PAGAR;
                        } else {
                            status = PaymentStatus.NENHUM;
                        }
                    } else {
                        status = PaymentStatus.PARCIAL;
                    }
                } else {
                    status = PaymentStatus.PAGO;
                }
            }
            return status;
        }

        private BigDecimal getPreviousBalance() {
            return previousBalance;
        }

        private BigDecimal getCurrentBalance() {
            return currentBalance;
        }

        private void setChargesAmount(BigDecimal chargesAmount) {
            this.chargesAmount = chargesAmount;
        }

        private BigDecimal getChargesValue() {
            return chargesAmount;
        }

        private void setAdjustment(BigDecimal adjustment) {
            this.adjustment = adjustment;
        }

        public BigDecimal getAdjustment() {
            return adjustment;
        }

        public boolean isOpen() {
            return open;
        }

        @Override
        public String toString() {
            return card.getCardData().getName() + "\n" +
                "isFaturaAberta: " + isOpen() + " | dataFatura: " + DateMoneyUtils.formatMediumDateMillis(getInvoiceDate()) + " | dataInicio: " + DateMoneyUtils.formatMediumDateMillis(getStartDate()) + " | dataFim: " + DateMoneyUtils.formatMediumDateMillis(getEndDate())  + " | dataVencimento: " + DateMoneyUtils.formatMediumDateMillis(getDueDate()) + "\n" +
                "faturaAnterior: " + getPaymentValue() + " | pgmAnterior: " + getPreviousTransactions().size() + "\n" +
                "faturaAtual: " + getTotal(false) + " | pgmAtual: " + getTransactions().size() + " \n\n ";
        }

        /**
         * Object.clone copies fields shallowly, so the copy shares the lists, card and totals with
         * the original. A null is returned only if cloning were refused.
         */
        @Override
        public Invoice clone() {
            Invoice obj = null;
            try {
                obj = (Invoice) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Filled only by computeInvoiceSummary. Each getter returns zero when its field is unset,
     * except getRemainder.
     */
    public static class InvoiceTotals implements Cloneable {

        private BigDecimal paidTotal;
        private BigDecimal interestTotal;
        private BigDecimal feeTotal;
        private BigDecimal creditTotal;
        private BigDecimal remainder;

        public BigDecimal getPaidTotal() {
            return paidTotal==null?new BigDecimal("0.00"):paidTotal;
        }

        public BigDecimal getInterestTotal() {
            return interestTotal == null ? new BigDecimal("0.00") : interestTotal;
        }

        public BigDecimal getFeeTotal() {
            return feeTotal == null ? new BigDecimal("0.00") : feeTotal;
        }

        public BigDecimal getCreditTotal() {
            return creditTotal == null ? new BigDecimal("0.00") : creditTotal;
        }

        /**
         * Returns null until computeInvoiceSummary sets it.
         */
        public BigDecimal getRemainder() {
            return remainder;
        }

        private void setPaidTotal(BigDecimal paidTotal) {
            this.paidTotal = paidTotal;
        }

        private void setInterestTotal(BigDecimal interestTotal) {
            this.interestTotal = interestTotal;
        }

        private void setFeeTotal(BigDecimal feeTotal) {
            this.feeTotal = feeTotal;
        }

        private void setCreditTotal(BigDecimal creditTotal) {
            this.creditTotal = creditTotal;
        }

        private void setRemainder(BigDecimal remainder) {
            this.remainder = remainder;
        }
    }

    /**
     * A card row extended with its account's balance data, plus the billing-period calculations
     * that use the card's due and closing days.
     */
    public static class CardInvoice extends Movement implements Cloneable {

        private AccountManager2.AccountBalance cardData;

        /**
         * getStartTime and getEndTime pass the due day, the closing day and a reference time to
         * BillingPeriods.
         */
        private long getStartTime(long compareTime) {
            return BillingPeriods.periodStart(getDueDay(), getClosingDay(), compareTime);
        }

        private long getEndTime(long compareTime) {
            return BillingPeriods.periodEnd(getDueDay(), getClosingDay(), compareTime);
        }


        @Override
        public CardInvoice clone() {
            return (CardInvoice) super.clone();
        }


        public AccountManager2.AccountBalance getCardData() {
            return cardData;
        }

        /**
         * Uses both days, unlike getClosingTime, which takes only the due day and the month of
         * compareTime.
         */
        public long getDueTime(long compareTime) {
            return BillingPeriods.periodStartOf(getDueDay(), getClosingDay(), compareTime);
        }

        public long getClosingTime(long compareTime) {
            return BillingPeriods.dateOfDay(getDueDay(), compareTime);
        }

        public void setCardData(AccountManager2.AccountBalance cardData) {
            this.cardData = cardData;
        }

        /**
         * Gives a new card an empty balance record already typed as a card account with a zero
         * initial value.
         */
        public CardInvoice() {
            setCardData(new AccountManager2.AccountBalance());
            cardData.setTypeCode(PaymentMethod.CARTAO.getCode());
            cardData.setInitialValue(new BigDecimal("0.00"));

        }

        /**
         * Copies the card row's fields one by one and takes the given balance, or a fresh one with
         * a zero initial value when none was found.
         */
        private CardInvoice(Movement card, AccountManager2.AccountBalance accountBalance) {

            // With a null card every field stays unset, including cardData.
            if(card == null) {
                return;
            }
            setCardId(card.getCardId());
            setTimestamp(card.getTimestamp());
            setAccountId(card.getAccountId());
            setLimit(card.getLimit());
            setClosingDay(card.getClosingDay());
            setDueDay(card.getDueDay());
            setDebitAccountId(card.getDebitAccountId());
            setReferenceDate(card.getReferenceDate());
            setSyncId(card.getSyncId());
            setSyncTimestamp(card.getSyncTimestamp());

            if (accountBalance != null) {
                setCardData(accountBalance);
            } else {
                setCardData(new AccountManager2.AccountBalance());
                cardData.setInitialValue(new BigDecimal("0.00"));
            }

        }
    }

    /**
     * The int passed here reaches loadInvoice, which looks it up as an account id.
     */
    public Invoice getInvoice(int cardId, long invoiceDate) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return buildInvoice(db, cardId, invoiceDate);
    }

    /**
     * One entry per account that has both an account record and a card row.
     */
    public List<CardInvoice> listAllInvoices() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return loadInvoices(db);
    }

    /**
     * Inactive accounts are skipped. The invoice uses the card's accountId as the account id and the
     * next period start as its date, and each invoice gets its summary totals.
     */
    public List<Invoice> listClosedInvoices(SQLiteDatabase db) {
        List<Invoice> allAccounts = new ArrayList<>();
        List<CardInvoice> cards = loadInvoices(db);
        for (CardInvoice card : cards) {
            if (!card.cardData.isActive()) {
                continue;
            }
            // Each active card's invoice is built for its next period start, the invoice that
            // buildInvoice marks as open.
            long nextInvoiceCloseDate = BillingPeriods.nextPeriodStart(card.getDueDay(), card.getClosingDay());
            Invoice invoice = buildInvoice(db, card.getAccountId(), nextInvoiceCloseDate);
            computeInvoiceSummary(db, invoice);
            allAccounts.add(invoice);
        }
        return allAccounts;
    }

    /**
     * Builds each active card's invoice one month before its next period start, without totals. A
     * card for which buildInvoice returns null adds a null entry.
     */
    public List<Invoice> listDueInvoices(SQLiteDatabase db) {
        List<Invoice> allAccounts = new ArrayList<>();
        List<CardInvoice> cards = loadInvoices(db);
        for (CardInvoice card : cards) {
            if (!card.cardData.isActive()) {
                continue;
            }
            // Moves back one month from the next period start.
            long invoiceDate = DateMoneyUtils.addMonthsAndDays(BillingPeriods.nextPeriodStart(card.getDueDay(), card.getClosingDay()), -1, 0);
            allAccounts.add(buildInvoice(db, card.getAccountId(), invoiceDate));
        }
        return allAccounts;
    }

    /**
     * Inactive cards are included here. Totals are computed only when referenceDate equals the
     * first day of the current month.
     */
    public List<Invoice> listInvoicesForDate(SQLiteDatabase db, long referenceDate) {
        List<Invoice> allAccounts = new ArrayList<>();
        List<CardInvoice> cards = loadInvoices(db);
        long todayMillis = DateMoneyUtils.getFirstDayOfMonthMillis(DateMoneyUtils.getToday().getTimeInMillis());
        // Requires an exact millisecond match with getFirstDayOfMonthMillis of today.
        boolean summaryLevel = todayMillis == referenceDate;
        for (CardInvoice card : cards) {
            Invoice invoice = buildInvoice(db, card.getAccountId(), referenceDate);
            if (summaryLevel) {
                computeInvoiceSummary(db, invoice);
            }
            allAccounts.add(invoice);
        }
        return allAccounts;
    }

    /**
     * Looks up the last card of the given account id through loadInvoice.
     */
    public CardInvoice findInvoiceById(int cardId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return loadInvoice(db, cardId);
    }

    /**
     * Unlike findInvoiceById, this looks the card up by card id.
     */
    public CardInvoice findLatestInvoice(int cardId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return findInvoiceByCard(db, cardId);
    }

    /**
     * The lookup is by card id, and the account comes from the card's accountId. A card without a
     * card id yields null.
     */
    public CardInvoice findInvoiceByCard(SQLiteDatabase db, int cardId) {
        CreditCardDao cardDao = new CreditCardDao(context);
        Movement card = cardDao.findById(db, cardId);
        CardInvoice invoice = null;
        if (card != null && card.getCardId() != null) {
            AccountManager2 accountManager = new AccountManager2(context);
            AccountBalance accountBalance = accountManager.findAccount(db, card.getAccountId());
            invoice = new CardInvoice(card, accountBalance);
        }
        return invoice;
    }

    /**
     * Finds the last card row of the account and pairs it with that account's balance. It returns
     * null when there is no row or the row has no card id.
     */
    private CardInvoice loadInvoice(SQLiteDatabase db, int invoiceId) {
        CreditCardDao cardDao = new CreditCardDao(context);
        Movement card = cardDao.findLastByAccountId(db, invoiceId);

        CardInvoice invoice = null;
        if (card != null && card.getCardId() != null) {
            AccountManager2 accountManager = new AccountManager2(context);
            AccountBalance accountBalance = accountManager.findAccount(db, invoiceId);
            invoice = new CardInvoice(card, accountBalance);
        }
        return invoice;
    }

    /**
     * Builds one invoice for the account's last card at invoiceDate. It returns null when no card
     * row exists. The period bounds, the carry-over and the per-transaction sums all come from
     * this one card.
     */
    private Invoice buildInvoice(SQLiteDatabase db, int invoiceId, long invoiceDate) {

        CardInvoice card = loadInvoice(db, invoiceId);
        if (card == null || card.getCardId() == null) {
            return null;
        }
        BalanceCalculator balanceCalculator = new BalanceCalculator(context);
        RecurrenceService recurrenceService = new RecurrenceService(context);
        TransacaoDao transactionDao = new TransacaoDao(context);

        Invoice invoice = new Invoice();

        // getEndTime and getStartTime go into periodEnd and periodStart, and the invoice later
        // stores them the other way round, as its start and end dates.
        long periodEnd = card.getEndTime(invoiceDate);
        long periodStart = card.getStartTime(invoiceDate);
        long dueDate = card.getClosingTime(invoiceDate);
        // The previous window begins one day before periodEnd and runs to one month before
        // invoiceDate.
        long previousInvoiceDate = DateMoneyUtils.addMonthsAndDays(invoiceDate, -1, 0);
        long previousPeriodStart = DateMoneyUtils.addMonthsAndDays(periodEnd, 0, -1);
        long previousDueTime = card.getClosingTime(previousInvoiceDate);

        // These occurrence lists become transactions and previousTransactions, which the sum
        // methods on Invoice read.
        List<Transaction> currentTransactions = recurrenceService.listOccurrences(db, card.getAccountId(), invoiceDate);
        List<Transaction> previousTransactions = recurrenceService.listOccurrences(db, card.getAccountId(), previousInvoiceDate);

        // Carry-over is the account balance at periodEnd, plus what was billed in the previous
        // window, minus what is still pending there; it is stored negated as paymentValue.
        BigDecimal carryOver = balanceCalculator.computeBalance(db, card.getAccountId(), periodEnd)
            .add(transactionDao.calcularTotalFaturado(db, card.getAccountId(), previousPeriodStart, previousInvoiceDate))
            .subtract(transactionDao.calcularTotalPendenteFatura(db, card.getAccountId(), previousPeriodStart, previousInvoiceDate));

        List<Transaction> periodTransactions = transactionDao.listarPorPeriodo(db, invoiceId, periodEnd, periodStart, invoiceDate);
        List<Transaction> pendingInPeriod = new ArrayList<>();
        BigDecimal totalAmount = new BigDecimal("0.00");
        BigDecimal totalPaidAmount = new BigDecimal("0.00");
        BigDecimal totalAdjustment = new BigDecimal("0.00");
        BigDecimal totalCharges = new BigDecimal("0.00");
        long todayMillis = DateMoneyUtils.getToday().getTimeInMillis();

        for (Transaction transaction : periodTransactions) {
            // Expenses count negatively. A DESPESA row of 80 therefore adds -80 to whichever sum
            // it reaches.
            BigDecimal transactionAmount = AccountTransactionType.DESPESA.matches(transaction.getType())
                ? transaction.getAmount().negate()
                : transaction.getAmount();

            // Any row not paid on the previous invoice date is listed as pending and adds to the
            // adjustment with its sign flipped.
            if (transaction.getInvoicePaymentDate() == null || transaction.getInvoicePaymentDate().compareTo(previousInvoiceDate) != 0) {
                pendingInPeriod.add(transaction);
                totalAdjustment = totalAdjustment.subtract(transactionAmount);
            }
            if (transaction.getInvoicePaymentDate() != null) {
                // Rows paid on the previous invoice date are dropped while that invoice's closing
                // time has not yet passed today.
                if (transaction.getInvoicePaymentDate().compareTo(previousInvoiceDate) == 0 && previousDueTime >= todayMillis) {
                    continue;
                }
                // Rows paid on this invoice date count only toward the paid sum.
                if (transaction.getInvoicePaymentDate().compareTo(invoiceDate) == 0) {
                    totalPaidAmount = totalPaidAmount.add(transactionAmount);
                    continue;
                }
            }
            // The split uses the raw stored sign, not the expense-adjusted one: a raw -50 goes to
            // totalCharges, while a raw 50 goes to totalAmount even when it is an expense.
            if (transaction.getAmount().signum() < 0) {
                totalCharges = totalCharges.add(transactionAmount);
            } else {
                totalAmount = totalAmount.add(transactionAmount);
            }
        }

        // Everything read later by Invoice's getters is set here; the balance setters receive the
        // three sums described at the balance fields.
        invoice.setCard(card);
        invoice.setEndDate(periodStart);
        invoice.setStartDate(periodEnd);
        invoice.setInvoiceDate(invoiceDate);
        invoice.setDueDate(dueDate);
        invoice.setTransactions(currentTransactions);
        invoice.setCurrentBalance(totalCharges);
        invoice.setPreviousBalance(totalAmount);
        invoice.setChargesAmount(totalPaidAmount);
        invoice.setAdjustment(totalAdjustment);
        invoice.setPendingItems(pendingInPeriod);
        invoice.setPreviousTransactions(previousTransactions);
        invoice.setPaymentValue(carryOver.negate());
        // The open flag compares exact milliseconds with the card's next period start.
        invoice.setOpen(BillingPeriods.nextPeriodStart(card.getDueDay(), card.getClosingDay()) == invoiceDate);

        return invoice;
    }

    /**
     * Pairs each card row with its account by account id and drops cards whose account is missing.
     */
    public List<CardInvoice> loadInvoices(SQLiteDatabase db) {

        AccountManager2 accountManager = new AccountManager2(context);
        List<AccountBalance> accounts = accountManager.loadAccounts(db);
        Map<Integer, AccountBalance> accountsMap = new TreeMap<>();

        // The map is keyed by account id so each card's accountId can be matched to its account.
        for (AccountBalance account : accounts) {
            accountsMap.put(account.getAccountId(), account);
        }
        List<Movement> faturas = new CreditCardDao(context).findAll(db);
        List<CardInvoice> allFaturas = new ArrayList<>();

        for (Movement fatura : faturas) {
            AccountBalance accountBalance = accountsMap.get(fatura.getAccountId());
            if (accountBalance == null) {
                continue;
            }
            // Removing the matched account means only the first card row per account, in DAO
            // order, yields a CardInvoice.
            accountsMap.remove(fatura.getAccountId());
            allFaturas.add(new CardInvoice(fatura, accountBalance));
        }
        return allFaturas;
    }

    /**
     * Fills InvoiceTotals for the given invoice from the invoice at the card's next period start,
     * not from the given invoice's own date. If that invoice cannot be built, the totals stay
     * null.
     */
    private void computeInvoiceSummary(SQLiteDatabase db, Invoice invoice) {

        InvoiceTotals summary = new InvoiceTotals();
        CardInvoice card = invoice.getCard();

        long today = DateMoneyUtils.getToday().getTimeInMillis();
        long dueDateFatura = BillingPeriods.nextPeriodStart(card.getDueDay(), card.getClosingDay());

        Invoice dueInvoice = buildInvoice(db, card.getAccountId(), dueDateFatura);
        if (dueInvoice == null) {
            return;
        }
        // The foreseen amount is the full total minus payments pending up to today, leaving out
        // rows billed to that invoice's own date.
        BigDecimal totalForeseen = dueInvoice.getTotal(false).subtract(dueInvoice.sumPending(true, today));

        long dueDateFaturaAberta = invoice.getCard().getClosingTime(DateMoneyUtils.addMonthsAndDays(dueDateFatura, -1, 0));

        // Once the previous month's closing time has passed, the carry-over is added to the paid
        // total.
        summary.setPaidTotal(dueDateFaturaAberta < today ? totalForeseen.add(dueInvoice.getPaymentValue()) : totalForeseen);

        // The carry-over left after the previous month's payments up to today. For example,
        // carry-over 200 with 150 paid leaves 50.
        BigDecimal totalAdjustment = dueInvoice.getPaymentValue().subtract(dueInvoice.sumPaidAmount(true, today));

        if (totalAdjustment.signum() != 0) {

            long previousDueMillis = DateMoneyUtils.addMonthsAndDays(dueDateFatura, -1, 0);
            long previousDueMonth = DateMoneyUtils.getFirstDayOfMonthMillis(today);
            // If the previous invoice month is not after the current month's first day, a non-zero
            // adjustment counts as interest; otherwise it counts as a fee.
            if (previousDueMillis <= previousDueMonth) {
                summary.setInterestTotal(totalAdjustment);
            } else {
                summary.setFeeTotal(totalAdjustment);
            }
        }

        // Looks one month past the next period start. getEndTime and getStartTime of that date
        // bound the credits window.
        long nextPeriodEnd = DateMoneyUtils.addMonthsAndDays(dueDateFatura, 1, 0);
        long nextPeriodStart = card.getEndTime(nextPeriodEnd);
        long nextDueTime = card.getStartTime(nextPeriodEnd);

        // Credits are the unpaid, unbilled amounts in that window, negated.
        BigDecimal totalCredits = sumPendingAmount(db, card.getAccountId(), nextPeriodEnd, nextPeriodStart, nextDueTime).negate();
        summary.setCreditTotal(totalCredits);

        // Paid 500 with credits -50 gives 450, and an adjustment of 20 is added only while the
        // previous closing time has not passed, giving 470.
        BigDecimal remainder = new BigDecimal("0.00").add(summary.getPaidTotal()).add(summary.getCreditTotal());
        summary.setRemainder(dueDateFaturaAberta >= today ? remainder.add(totalAdjustment) : remainder);
        invoice.setTotals(summary);
    }

    /**
     * Sums the amounts of listed rows that have no invoice payment date, counting expenses
     * negatively. Recurring rows are multiplied by how many occurrences fall up to periodEnd.
     */
    private BigDecimal sumPendingAmount(SQLiteDatabase db, int cardId, long invoiceDate, long periodStart, long periodEnd) {
        List<Transaction> list = new TransacaoDao(context).listarPorContaPeriodo(db, cardId, periodStart, invoiceDate);
        BigDecimal sum = new BigDecimal("0.00");
        for (Transaction transaction : list) {
            if (transaction.getInvoicePaymentDate() != null) {
                continue;
            }
            BigDecimal amount = AccountTransactionType.DESPESA.matches(transaction.getType()) ? transaction.getAmount().negate() : transaction.getAmount();
            // recurring entry: count its occurrences up to the end of the period
            if (transaction.getInvoiceId() != null && transaction.getBillingDate() == null) {
                // For these rows getInvoiceId serves as the step size passed to
                // calcularOcorrencias and avancarData.
                Integer amountOfInstallments = transaction.getInvoiceId();
                RecurrenceUnit unit = RecurrenceUnit.parse(transaction.getUnit());
                Calendar cField = DateMoneyUtils.getCalendar(transaction.getDate());
                Calendar cCounter = DateMoneyUtils.getCalendar(transaction.getDate());
                Calendar cStart = DateMoneyUtils.getCalendar(periodStart);
                // Starting one day before periodStart lets an occurrence on the start day itself
                // be counted.
                cStart.add(Calendar.DATE, -1);
                Integer installmentDue = TransacaoDao.calcularOcorrencias(cCounter, cStart, unit, amountOfInstallments);
                // A non-null result jumps the occurrence date forward by that many steps before
                // counting starts.
                if (installmentDue != null) {
                    TransacaoDao.avancarData(cField, cCounter, unit, amountOfInstallments * installmentDue);
                }
                int counter = 0;
                // If the first occurrence already lies after periodEnd, the counter stays 0 and
                // the row adds nothing.
                while (cField.getTimeInMillis() <= periodEnd) {
                    counter++;
                    TransacaoDao.avancarData(cField, cCounter, unit, amountOfInstallments);
                }
                // A -30 entry with two occurrences in range adds -60.
                amount = amount.multiply(new BigDecimal(counter));
            }
            sum = sum.add(amount);
        }
        return sum;
    }

    /**
     * Sets updatedAt on other card accounts inside one database transaction.
     */
    public void settleCharges(int accountId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long transactionId = -1;
        try {
            transactionId = DatabaseHelper.beginTransaction(db);
            settleOpenCharges(db, accountId);
            DatabaseHelper.commitTransaction(db, transactionId);
        } finally {
            // rollbackTransaction runs in finally on success and on failure alike, and receives -1
            // if beginTransaction itself throws.
            DatabaseHelper.rollbackTransaction(db, transactionId);
        }
    }

    /**
     * Every card account except cardId that has no updatedAt gets one set, is saved, and is queued
     * for sync if it was already synced.
     */
    private void settleOpenCharges(SQLiteDatabase db, int cardId) {
        AccountDao accountDao = new AccountDao(context);
        List<Account2> accounts = accountDao.findByType(db, PaymentMethod.CARTAO.getCode());
        long todayMillis = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
        // Moves two months forward and one day back from the first of the current month.
        long lastSecondMonthMillis = DateMoneyUtils.addMonthsAndDays(todayMillis, 2, -1);
        for (Account2 account : accounts) {
            // Accounts that already carry updatedAt are left unchanged, so calling this again
            // changes nothing.
            if ((account.getAccountId().compareTo(cardId) != 0) && account.getUpdatedAt() == null) {
                account.setUpdatedAt(lastSecondMonthMillis);
                accountDao.save(db, account);
                //syncronizar contas somente se ja cadastradas
                if (account.getSyncId() != null && account.getSyncTimestamp() != null) {
                    SyncDao syncDao = new SyncDao(context);
                    syncDao.saveAccount(db, ActionType.ATUALIZAR, account);
                }
            }
        }
    }

    /**
     * Clears updatedAt on one card account inside a database transaction.
     */
    public void clearLatestPaymentAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long transactionId = -1;
        try {
            transactionId = DatabaseHelper.beginTransaction(db);
            clearLatestPayment(db);
            DatabaseHelper.commitTransaction(db, transactionId);
        } finally {
            DatabaseHelper.rollbackTransaction(db, transactionId);
        }
    }

    /**
     * Picks the card account with the latest updatedAt, breaking ties toward the higher account
     * id, then clears its updatedAt. Accounts without updatedAt are ignored, and with none left
     * nothing changes.
     */
    private void clearLatestPayment(SQLiteDatabase db) {
        AccountDao accountDao = new AccountDao(context);
        List<Account2> accounts = accountDao.findByType(db, PaymentMethod.CARTAO.getCode());
        Account2 lastPaidAccount = null;
        for (Account2 account : accounts) {
            if (account.getUpdatedAt() == null) {
                continue;
            }
            int oper = lastPaidAccount == null ? -1 : lastPaidAccount.getUpdatedAt().compareTo(account.getUpdatedAt());
            // With equal dates, a current pick of id 3 gives way to id 5, but a pick of id 5 stays
            // when id 3 comes along.
            if (oper == 1 || (oper == 0 && (lastPaidAccount.getAccountId().compareTo(account.getAccountId()) > 0))) {
                continue;
            }
            lastPaidAccount = account;
        }
        if (lastPaidAccount != null) {
            lastPaidAccount.setUpdatedAt(null);
            accountDao.save(db, lastPaidAccount);
            //syncronizar contas somente se ja cadastradas
            if (lastPaidAccount.getSyncId() != null && lastPaidAccount.getSyncTimestamp() != null) {
                SyncDao syncDao = new SyncDao(context);
                syncDao.saveAccount(db, ActionType.ATUALIZAR, lastPaidAccount);
            }
        }
    }

    /**
     * Saves the card and its account in one database transaction.
     */
    public void saveInvoiceEntry(CardInvoice card) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long transactionId = -1;
        try {
            transactionId = DatabaseHelper.beginTransaction(db);
            saveInvoice(db, transactionId, card);
            DatabaseHelper.commitTransaction(db, transactionId);
        } finally {
            DatabaseHelper.rollbackTransaction(db, transactionId);
        }
    }

    /**
     * The account must be persisted first so that its id can be copied into accountId before the
     * card row is built.
     */
    private long saveInvoice(SQLiteDatabase db, long transactionId, CardInvoice card) {
        // Copies the edited balance data into an Account2 so that persistAccount saves it.
        CreditCardDao cardDao = new CreditCardDao(context);
        Account2 accountData = new Account2();
        accountData.setAccountId(card.getCardData().getAccountId());
        accountData.setColor(card.getCardData().getColor());
        accountData.setName(card.getCardData().getName());
        accountData.setTypeCode(card.getCardData().getTypeCode());
        accountData.setActive(card.getCardData().isActive());
        accountData.setLetter(card.getCardData().getLetter());
        accountData.setFlagId(card.getCardData().getFlagId());
        accountData.setInitialValue(card.getCardData().getInitialValue());
        accountData.setUpdatedAt(card.getCardData().getUpdatedAt());

        AccountManager2 accountManager = new AccountManager2(context);
        accountManager.persistAccount(db, accountData);
        card.setAccountId(accountData.getAccountId());
        // The stored row, if one exists, supplies the sync fields. A new card gets a blank
        // Movement, so its sync id is null and it is recorded as INSERIR.
        Movement original = null;
        if ((card.getCardId() != null)) {
            original = cardDao.findById(db, card.getCardId());
        }
        if (original == null) {
            original = new Movement();
        }
        Movement cardData = new Movement();
        cardData.setCardId(card.getCardId());
        cardData.setAccountId(card.getAccountId());
        cardData.setLimit(card.getLimit());
        cardData.setDueDay(card.getDueDay());
        cardData.setClosingDay(card.getClosingDay());
        cardData.setDebitAccountId(card.getDebitAccountId());
        // Each save resets the reference date to the first day of the current month.
        cardData.setReferenceDate(DateMoneyUtils.getCurrentFirstDayOfMonthMillis());
        cardData.setSyncId(original.getSyncId());
        cardData.setSyncTimestamp(original.getSyncTimestamp());

        // The returned cardId is what saveInvoice returns.
        long cardId = cardDao.save(db, cardData);
        // The saved id replaces the card id on the new row, so later steps refer to the stored
        // card.
        cardData.setCardId(Long.valueOf(cardId).intValue());

        // billing cycle changed: reassign the invoice dates of the unbilled transactions
        if (original.getCardId() != null && original.getClosingDay().compareTo(card.getClosingDay()) != 0) {

            // The window of unbilled transactions is computed from the stored row's due and
            // closing days.
            long nextDueDate = BillingPeriods.nextPeriodStart(original.getDueDay(), original.getClosingDay());
            long lastTransactionDate = BillingPeriods.periodEnd(original.getDueDay(), original.getClosingDay(), nextDueDate);
            List<Transaction> transactions = new TransacaoDao(context).listarNaoFaturadas(db, cardData.getAccountId(), lastTransactionDate);
            RecurrenceService recurrenceService = new RecurrenceService(context);

            for (Transaction transaction : transactions) {
                // Each listed transaction's invoice date is recomputed from its own date with the
                // stored row's days, then persisted as an update if already synced, otherwise as
                // an insert.
                transaction.setInvoiceDate(BillingPeriods.periodStartOf(original.getDueDay(), original.getClosingDay(), transaction.getDate()));
                recurrenceService.persist(db, transactionId, transaction, transaction.getSyncId() != null ? ActionType.ATUALIZAR : ActionType.INSERIR);
            }
        }
        SyncDao syncDao = new SyncDao(context);
        // The card row is always recorded for sync: as INSERIR when it has no sync id, otherwise
        // as ATUALIZAR.
        syncDao.saveMovement(db, cardData.getSyncId() == null ? ActionType.INSERIR : ActionType.ATUALIZAR, cardData);
        return cardId;
    }
}
