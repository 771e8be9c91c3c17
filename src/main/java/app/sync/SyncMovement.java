package app.sync;

import java.math.BigDecimal;

import app.model.Movement;
import app.model.SyncRecord;

/**
 * A pending credit card change (table cartaocredito), sent as SyncProto.SyncAccount. A card row
 * as Movement: cardId = _id, accountId = the card's account (contaId), debitAccountId = the
 * paying account (contaDebitoId), closingDay, dueDay, limit, referenceDate = dataReferencia.
 */
public class SyncMovement extends PendingSync {

    private Integer accountId;
    private Integer closingDay;
    private Integer dueDay;
    private BigDecimal limit;
    private Long date;
    private Integer paymentAccountId;

    public SyncMovement(SyncRecord record) {
        super(record);
    }

    public SyncMovement(Movement card) {
        id = card.getCardId();
        syncId = card.getSyncId();
        version = card.getSyncTimestamp();
        accountId = card.getAccountId();
        closingDay = card.getClosingDay();
        dueDay = card.getDueDay();
        limit = card.getLimit();
        date = card.getReferenceDate();
        paymentAccountId = card.getDebitAccountId();
    }

    /** A card has no name of its own (it shows its account's). */
    public String getName() {
        return null;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public Integer getClosingDay() {
        return closingDay;
    }

    public Integer getDueDay() {
        return dueDay;
    }

    public BigDecimal getLimit() {
        return limit;
    }

    public Long getDate() {
        return date;
    }

    public Integer getPaymentAccountId() {
        return paymentAccountId;
    }
}
