package app.sync;

import java.math.BigDecimal;

import app.model.Movement;
import app.model.SyncRecord;

/**
 * A pending credit card change (table cartaocredito), sent as SyncProto.SyncAccount. A card row
 * as Movement: sortOrder = _id, createdAt = syncId, updatedAt = syncTimestamp, colorId = the
 * card's account (contaId), accountId = the paying account (contaDebitoId), typeId = closing
 * day, iconId = due day, amount = limit, syncId = reference date (dataReferencia).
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
        id = card.getSortOrder();
        syncId = card.getCreatedAt();
        version = card.getUpdatedAt();
        accountId = card.getColorId();
        closingDay = card.getTypeId();
        dueDay = card.getIconId();
        limit = card.getAmount();
        date = card.getSyncId();
        paymentAccountId = card.getAccountId();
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
