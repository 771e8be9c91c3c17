/*
 * Holds one queued transaction change in the shape SyncService sends it. The record constructor
 * fills only the ids, version and origin, which is all a delete or reload needs; the Transaction
 * constructor copies the current row field by field. Getters hand the fields out unchanged, with
 * notes and reference, and installment count and recurrence count, each served from one shared
 * field.
 */
package app.sync;

import java.math.BigDecimal;

import app.model.SyncRecord;
import app.model.Transaction;

/**
 * A pending transaction change (table transacao), sent as SyncProto.SyncRecurring. Built from
 * TransacaoDao.buscarComSyncTransferencia, so groupId is the transfer counterpart's sync id.
 * Fields as the server knows them: transactionType = tipo, accountId = contaOrigemId,
 * transferAccountId = contaDestinoId, transferId = transferenciaId, originId = syncReferencia,
 * notes and reference = nota, status = consolidado ("true"/"false"), dueDate = dataFatura,
 * paymentDate = pgmFatura, recurrenceUnit = unidade, recurrenceInterval = intervalo,
 * installmentCount and recurrenceCount = nrOcorrencias, installmentNumber = parcelaInicio,
 * installmentGroup = parcelaFim.
 */
public class SyncTransaction extends PendingSync {

    private Long originId;
    private String description;
    private String reference;
    private Character transactionType;
    private BigDecimal amount;
    private String status;
    private Long date;
    private Integer accountId;
    private Integer categoryId;
    private Integer occurrences;
    private Integer installmentNumber;
    private Integer installmentGroup;
    private Integer transferAccountId;
    private Integer transferId;
    private Long dueDate;
    private Long paymentDate;
    private Integer recurrenceInterval;
    private Character recurrenceUnit;

    /**
     * Used when the row may be gone: every content field stays null, so getAmount, getDate and the
     * rest return null for such an item.
     */
    public SyncTransaction(SyncRecord record) {
        super(record);
        // The queued record keeps its own sync reference, so the origin survives even without the
        // row.
        originId = record.getSyncReference();
    }

    public SyncTransaction(Transaction trs) {
        // The inherited fields are set directly here, because this constructor runs the
        // no-argument super constructor, which leaves them null.
        id = trs.getTransactionId();
        syncId = trs.getSyncId();
        version = trs.getSyncTimestamp();
        originId = trs.getSyncReference();
        description = trs.getDescription();
        reference = trs.getReference();
        transactionType = trs.getType();
        amount = trs.getAmount();
        // String.valueOf turns the paid flag into the text "true" or "false"; a paid row sends
        // "true".
        status = String.valueOf(trs.isPaid());
        date = trs.getDate();
        accountId = trs.getSourceAccountId();
        categoryId = trs.getCategoryId();
        // One count feeds both getInstallmentCount and getRecurrenceCount, so a row with 12
        // occurrences reports 12 for each.
        occurrences = trs.getPayerId();
        installmentNumber = trs.getDueDay();
        installmentGroup = trs.getClosingDay();
        transferAccountId = trs.getTargetAccountId();
        transferId = trs.getGroupId();
        dueDate = trs.getInvoiceDate();
        paymentDate = trs.getInvoicePaymentDate();
        recurrenceInterval = trs.getInvoiceId();
        recurrenceUnit = trs.getUnit();
    }

    /**
     * Null whenever the source gave no sync reference; both constructors set it.
     */
    public Long getOriginId() {
        return originId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Notes and reference read the same stored text, so both wire fields always carry equal
     * values.
     */
    public String getNotes() {
        return reference;
    }

    public String getReference() {
        return reference;
    }

    public Character getTransactionType() {
        return transactionType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public Long getDate() {
        return date;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public Integer getInstallmentCount() {
        return occurrences;
    }

    public Integer getInstallmentNumber() {
        return installmentNumber;
    }

    public Integer getInstallmentGroup() {
        return installmentGroup;
    }

    public Integer getRecurrenceCount() {
        return occurrences;
    }

    public Integer getTransferAccountId() {
        return transferAccountId;
    }

    public Integer getTransferId() {
        return transferId;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public Long getPaymentDate() {
        return paymentDate;
    }

    public Integer getRecurrenceInterval() {
        return recurrenceInterval;
    }

    public Character getRecurrenceUnit() {
        return recurrenceUnit;
    }

    /** The transaction table keeps no recurrence day. */
    public Integer getRecurrenceDay() {
        return null;
    }

    /** The transaction table keeps no recurrence month. */
    public Integer getRecurrenceMonth() {
        return null;
    }
}
