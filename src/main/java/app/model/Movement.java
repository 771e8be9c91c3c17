/*
 * Holds card-related settings as mutable fields: a cardId that serves as its key, a reference
 * date, closing and due days, the account and debit account it links to, a BigDecimal limit, and
 * timestamp and sync fields. It has no ordering or toString, and clone gives a field copy that can
 * be edited apart from the source.
 */
package app.model;

import java.math.BigDecimal;

public class Movement implements Entity<Integer>, Cloneable {

    /**
     * No separate id field exists; cardId is the only integer key on this class.
     */
    private Integer cardId;

    private Long timestamp;

    private Long referenceDate;

    /**
     * closingDay and dueDay are Integers with no range check, while referenceDate is a Long.
     */
    private Integer closingDay;

    private Integer debitAccountId;

    private Integer accountId;

    private Integer dueDay;

    private BigDecimal limit;

    private Long syncId;

    private Long syncTimestamp;

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setSyncTimestamp(final Long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLimit(final BigDecimal limit) {
        this.limit = limit;
    }

    @Override
    public Movement clone() {
        try {
            // Shallow copy; the BigDecimal limit is shared, which cannot leak changes because
            // BigDecimal is immutable.
            return (Movement) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public Integer getDebitAccountId() {
        return debitAccountId;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public Long getReferenceDate() {
        return referenceDate;
    }

    public Integer getClosingDay() {
        return closingDay;
    }

    public Integer getDueDay() {
        return dueDay;
    }

    public Integer getCardId() {
        return cardId;
    }

    public Long getSyncId() {
        return syncId;
    }

    public Long getSyncTimestamp() {
        return syncTimestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public BigDecimal getLimit() {
        return limit;
    }

    public void setDebitAccountId(final Integer debitAccountId) {
        this.debitAccountId = debitAccountId;
    }

    public void setAccountId(final Integer accountId) {
        this.accountId = accountId;
    }

    public void setReferenceDate(final Long referenceDate) {
        this.referenceDate = referenceDate;
    }

    public void setClosingDay(final Integer closingDay) {
        this.closingDay = closingDay;
    }

    public void setDueDay(final Integer dueDay) {
        this.dueDay = dueDay;
    }

    public void setCardId(final Integer cardId) {
        this.cardId = cardId;
    }
}
