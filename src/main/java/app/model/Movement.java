package app.model;

import java.math.BigDecimal;

/**
 * Shallow-cloneable record; BigDecimal and boxed fields are immutable, so a clone shares no
 * mutable state.
 */
public class Movement implements Entity<Integer>, Cloneable {

    private Integer sortOrder;

    private Long timestamp;

    private Long syncId;

    private Integer typeId;

    private Integer accountId;

    private Integer colorId;

    private Integer iconId;

    private BigDecimal amount;

    private Long createdAt;

    private Long updatedAt;

    public void setCreatedAt(final Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(final Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Cannot return null here: the class implements Cloneable, so super.clone() does not throw.
     */
    @Override
    public Movement clone() {
        try {
            return (Movement) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public Integer getColorId() {
        return colorId;
    }

    public Long getSyncId() {
        return syncId;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public Integer getIconId() {
        return iconId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAccountId(final Integer accountId) {
        this.accountId = accountId;
    }

    public void setColorId(final Integer colorId) {
        this.colorId = colorId;
    }

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setTypeId(final Integer typeId) {
        this.typeId = typeId;
    }

    public void setIconId(final Integer iconId) {
        this.iconId = iconId;
    }

    public void setSortOrder(final Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
