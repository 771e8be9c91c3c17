/*
 * Holds one installment record as mutable fields: an id, timestamp, creation, update and sync
 * times, number and quantity counts, a description and note, a status character, six BigDecimal
 * amounts, and due and payment dates. No amount is derived from another inside the class:
 * totalAmount, value, principal, fee, discount and interest are stored independently, so any
 * relation among them must be kept by the caller. clone gives a field copy whose fields can be
 * reassigned without affecting the source.
 */
package app.model;

import java.math.BigDecimal;

public class Installment implements Entity<Integer>, Cloneable {

    private Integer installmentId;

    private Long timestamp;

    private Long createdAt;

    private Long updatedAt;

    private Long syncId;

    private Long syncTimestamp;

    private Integer number;

    private Integer quantity;

    private String description;

    private String note;

    /**
     * status is a single character with no enforced set of values.
     */
    private Character status;

    private BigDecimal totalAmount;

    private BigDecimal value;

    private BigDecimal principal;

    private BigDecimal fee;

    private BigDecimal discount;

    private BigDecimal interest;

    /**
     * Due and payment dates are separate Long values; paymentDate has no default, so it stays null
     * until setPaymentDate is called.
     */
    private Long dueDate;

    private Long paymentDate;

    public Long getSyncTimestamp() {
        return syncTimestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public BigDecimal getInterest() {
        return interest;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setPaymentDate(Long paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The parameter is named id but fills installmentId, which SyncRecord reads as its localId.
     */
    public void setInstallmentId(Integer id) {
        this.installmentId = id;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setPrincipal(BigDecimal principal) {
        this.principal = principal;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public void setStatus(Character status) {
        this.status = status;
    }

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setSyncTimestamp(final Long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    @Override
    public Installment clone() {
        try {
            // Copies all nineteen fields into a new object. The BigDecimal and String fields are
            // shared references, and sharing them cannot leak a change because both types are
            // immutable. Since Cloneable is implemented, the catch is not reached in practice.
            return (Installment) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getNumber() {
        return number;
    }

    public void setInterest(BigDecimal interest) {
        this.interest = interest;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Long getPaymentDate() {
        return paymentDate;
    }

    public String getNote() {
        return note;
    }

    public Integer getInstallmentId() {
        return installmentId;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public BigDecimal getValue() {
        return value;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getPrincipal() {
        return principal;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public Character getStatus() {
        return status;
    }

    public Long getSyncId() {
        return syncId;
    }
}
