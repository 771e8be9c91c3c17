package app.sync;

import java.math.BigDecimal;

import app.model.Installment;
import app.model.SyncRecord;

/**
 * A pending goal ("sonho") change, sent as SyncProto.SyncTransaction. The goal row as
 * Installment (see model-names): description = nome, note = descricao, status = status,
 * number = categoriaSonhoId, quantity = imagemId, createdAt = dataAtual, updatedAt = dataInicio,
 * dueDate = dataFim, paymentDate = dataRealizado, interest = valorTotal, principal = mensalAtual,
 * totalAmount = mensalFuturo, fee = previstoAtual, discount = realizadoAtual, value = juros.
 * On the wire: type = status, cardId = categoriaSonhoId, purchaseDate = dataAtual,
 * firstDueDate = dataInicio, lastDueDate = dataFim, settledDate = dataRealizado,
 * totalAmount = valorTotal, installmentAmount = mensalAtual, entryAmount = mensalFuturo,
 * feeAmount = previstoAtual, paidAmount = realizadoAtual, balanceAmount = juros.
 */
public class SyncInstallment extends PendingSync {

    private String description;
    private String notes;
    private Character type;
    private Long purchaseDate;
    private Long firstDueDate;
    private Long lastDueDate;
    private Long settledDate;
    private BigDecimal totalAmount;
    private BigDecimal installmentAmount;
    private BigDecimal entryAmount;
    private BigDecimal feeAmount;
    private BigDecimal paidAmount;
    private BigDecimal balanceAmount;
    private Integer cardId;

    public SyncInstallment(SyncRecord record) {
        super(record);
    }

    public SyncInstallment(Installment goal) {
        id = goal.getInstallmentId();
        syncId = goal.getSyncId();
        version = goal.getSyncTimestamp();
        description = goal.getDescription();
        notes = goal.getNote();
        type = goal.getStatus();
        purchaseDate = goal.getCreatedAt();
        firstDueDate = goal.getUpdatedAt();
        lastDueDate = goal.getDueDate();
        settledDate = goal.getPaymentDate();
        totalAmount = goal.getInterest();
        installmentAmount = goal.getPrincipal();
        entryAmount = goal.getTotalAmount();
        feeAmount = goal.getFee();
        paidAmount = goal.getDiscount();
        balanceAmount = goal.getValue();
        cardId = goal.getNumber();
    }

    public String getDescription() {
        return description;
    }

    public String getNotes() {
        return notes;
    }

    public Character getType() {
        return type;
    }

    public Long getPurchaseDate() {
        return purchaseDate;
    }

    public Long getFirstDueDate() {
        return firstDueDate;
    }

    public Long getLastDueDate() {
        return lastDueDate;
    }

    public Long getSettledDate() {
        return settledDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getInstallmentAmount() {
        return installmentAmount;
    }

    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    public BigDecimal getFeeAmount() {
        return feeAmount;
    }

    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public Integer getCardId() {
        return cardId;
    }

    /** Goals carry no reference text. */
    public String getReference() {
        return null;
    }
}
