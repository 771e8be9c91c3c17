/*
 * Holds one financial transaction: identity and sync fields, type and unit characters, a date,
 * description, category, source and target accounts, a BigDecimal amount, invoice and card-cycle
 * data, a payer, a paid flag and ordering fields. Besides plain getters and setters it offers
 * clone for a field copy and copyAsNew for a copy stripped of its id, sync state and group. It
 * also has a compareTo that orders by date and then keeps members of the same group next to each
 * other.
 */
package app.model;

import com.obnotec.utils.NullSafeComparator;
import java.math.BigDecimal;

public class Transaction implements Entity<Integer>, Comparable<Transaction>, Cloneable {

    private Integer transactionId;

    private Long timestamp;

    private Long syncId;

    private Long syncTimestamp;

    private Character type;

    /**
     * compareTo reads groupId and places a row at the smaller of its groupId and its
     * transactionId.
     */
    private Integer groupId;

    private Character unit;

    private Long date;

    private String description;

    private Integer categoryId;

    private Integer sourceAccountId;

    private Integer targetAccountId;

    private BigDecimal amount;

    private Integer invoiceId;

    private Long dueDate;

    private Long billingDate;

    private Long invoiceDate;

    private Long invoicePaymentDate;

    private Integer payerId;

    /**
     * New transactions start unpaid; copyAsNew keeps the paid flag of the source.
     */
    private boolean paid = false;

    /**
     * The Transaction constructor of SyncRecord copies this value, and copyAsNew clears it.
     */
    private Long syncReference;

    private String reference;

    private Integer dueDay;

    private Integer closingDay;

    /**
     * order is stored and exposed, but compareTo does not use it.
     */
    private Integer order;

    public Integer getTargetAccountId() {
        return targetAccountId;
    }

    public Integer getSourceAccountId() {
        return sourceAccountId;
    }

    public void setPayerId(final Integer payerId) {
        this.payerId = payerId;
    }

    public void setInvoicePaymentDate(final Long invoicePaymentDate) {
        this.invoicePaymentDate = invoicePaymentDate;
    }

    public Long getDate() {
        return date;
    }

    public void setClosingDay(final Integer closingDay) {
        this.closingDay = closingDay;
    }

    public void setDueDay(final Integer dueDay) {
        this.dueDay = dueDay;
    }

    public Long getInvoiceDate() {
        return invoiceDate;
    }

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setSyncReference(final Long syncReference) {
        this.syncReference = syncReference;
    }

    public Long getBillingDate() {
        return billingDate;
    }

    public void setSyncTimestamp(final Long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public void setType(final Character type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setGroupId(final Integer groupId) {
        this.groupId = groupId;
    }

    public void setUnit(final Character unit) {
        this.unit = unit;
    }

    public Integer getTransactionId() {
        return transactionId;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public Integer getInvoiceId() {
        return invoiceId;
    }

    public Integer getOrder() {
        return order;
    }

    public String getReference() {
        return reference;
    }

    public Long getInvoicePaymentDate() {
        return invoicePaymentDate;
    }

    public Integer getClosingDay() {
        return closingDay;
    }

    public Integer getDueDay() {
        return dueDay;
    }

    public Long getSyncId() {
        return syncId;
    }

    public Long getSyncReference() {
        return syncReference;
    }

    public Long getSyncTimestamp() {
        return syncTimestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Character getType() {
        return type;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public Character getUnit() {
        return unit;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setCategoryId(final Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setPaid(final boolean paid) {
        this.paid = paid;
    }

    public void setTargetAccountId(Integer targetAccountId) {
        this.targetAccountId = targetAccountId;
    }

    public void setSourceAccountId(Integer sourceAccountId) {
        this.sourceAccountId = sourceAccountId;
    }

    @Override
    public Transaction clone() {
        try {
            // Field-level copy. String and BigDecimal values are shared, which never leaks changes
            // because both are immutable, and the catch is not reached because the class
            // implements Cloneable.
            return (Transaction) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setDate(final Long date) {
        this.date = date;
    }

    public void setBillingDate(final Long billingDate) {
        this.billingDate = billingDate;
    }

    public void setDueDate(final Long dueDate) {
        this.dueDate = dueDate;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setTransactionId(final Integer transId) {
        this.transactionId = transId;
    }

    public void setInvoiceDate(final Long invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setOrder(final Integer order) {
        this.order = order;
    }

    public void setReference(final String reference) {
        this.reference = reference;
    }

    public void setInvoiceId(final Integer invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Transaction copyAsNew() {
        // Starts from clone, so every field not reset below carries over unchanged, such as the
        // date, amount, accounts, invoice data and paid flag.
        Transaction trans = this.clone();

        // Clearing the id and all sync fields leaves the copy with no local or remote identity.
        // groupId is cleared too, so the copy does not sort with the source's group in compareTo.
        trans.transactionId = null;
        trans.syncId = null;
        trans.timestamp = null;
        trans.syncTimestamp = null;
        trans.syncReference = null;
        trans.groupId = null;

        return trans;
    }

    /**
     * Ordena pela data e, em seguida, pelo grupo ou id do registro em ordem crescente.
     * Registros dentro do mesmo grupo sao ordenados pelo valor.
     */
    @Override
    public int compareTo(Transaction another) {
        // A null argument ranks below this one instead of throwing.
        if (another == null) {
            return 1;
        }

        int comp = NullSafeComparator.compareNullsFirst(date, another.date);

        if (comp != 0) {
            return comp;
        }

        Integer id1 = this.transactionId;
        Integer id2 = another.transactionId;
        Integer gid1 = this.groupId;
        Integer gid2 = another.groupId;

        // A row's position key is its groupId when that is smaller than its own id, and its id
        // otherwise. Example: row id 12 with groupId 10 gets key 10, while row id 11 with no group
        // keeps 11, so the two compare as 10 against 11. When groupId is set, transactionId must
        // be non-null, or Integer.compareTo throws NullPointerException.
        Integer ref1 = (gid1 != null && gid1.compareTo(id1) < 0) ? gid1 : id1;
        Integer ref2 = (gid2 != null && gid2.compareTo(id2) < 0) ? gid2 : id2;

        comp = NullSafeComparator.compareNullsFirst(ref1, ref2);

        if (comp != 0) {
            return comp;
        }
        // Equal keys are ordered by amount when both rows are grouped, and by id otherwise.
        // Example: id 10 with groupId 10 and id 12 with groupId 10 both key to 10 and compare by
        // amount. Id 10 with no group and id 12 with groupId 10 also key to 10, but compare by id,
        // 10 against 12.
        if (gid1 != null && gid2 != null) {
            comp = NullSafeComparator.compareNullsFirst(amount, another.amount);
        } else {
            comp = NullSafeComparator.compareNullsFirst(id1, id2);
        }

        return comp;
    }

    @Override
    public String toString() {
        // Debug text; groupId, invoiceId, the due and billing dates, payer, paid flag, reference,
        // due and closing days, order and timestamp are left out.
        return "id: " + transactionId + "\ntipo: " + type + "\ndata: " + date + "\ndescricao: " + description + "\nvalor: " + amount
                + "\nunidade: " + unit + "\ncategoriaId: " + categoryId + "\ncontaOrigemId: " + sourceAccountId + "\ncontaDestinoId: "
                + targetAccountId + "\ndataFatura: " + invoiceDate + "\npagamentoFatura: " + invoicePaymentDate + "\nsyncId: " + syncId
                + "\nsyncTimestamp: " + syncTimestamp + "\nsyncReferencia: " + syncReference;
    }

    public Integer getPayerId() {
        return payerId;
    }
}
