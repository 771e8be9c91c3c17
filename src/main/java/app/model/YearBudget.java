/*
 * Holds the planned income and expense for one year as BigDecimal fields, together with a local
 * id, timestamp and sync fields. Budgets sort by year through compareTo, clone gives a field copy,
 * and toString prints the values through the getters.
 */
package app.model;

import com.obnotec.utils.NullSafeComparator;
import java.math.BigDecimal;

public class YearBudget implements Entity<Integer>, Comparable<YearBudget>, Cloneable {

    private Integer budgetId;

    private Long timestamp;

    private Long syncId;

    private Long syncTimestamp;

    /**
     * year is the only sort key, so two budgets for the same year compare as 0.
     */
    private Integer year;

    private BigDecimal incomeBudget;

    private BigDecimal expenseBudget;

    public Integer getBudgetId() {
        return budgetId;
    }

    public BigDecimal getIncomeBudget() {
        return incomeBudget;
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

    public void setYear(final Integer year) {
        this.year = year;
    }

    public void setExpenseBudget(final BigDecimal expenseBudget) {
        this.expenseBudget = expenseBudget;
    }

    public void setBudgetId(final Integer budgetId) {
        this.budgetId = budgetId;
    }

    public void setIncomeBudget(final BigDecimal incomeBudget) {
        this.incomeBudget = incomeBudget;
    }

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setSyncTimestamp(final Long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public YearBudget clone() {
        try {
            // Shallow copy; the BigDecimal budgets are shared, which never leaks changes because
            // BigDecimal is immutable.
            return (YearBudget) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int compareTo(YearBudget another) {
        // Reads year through getYear on both sides. A null argument throws NullPointerException,
        // unlike the null checks in Transaction and BalanceEntry.
        return NullSafeComparator.compareNullsFirst(getYear(), another.getYear());
    }

    @Override
    public String toString() {
        // Goes through the getters rather than the fields, so overriding a getter would change
        // this output.
        return "id: " + getBudgetId() + "\ntimestamp: " + getTimestamp() + "\nano: " + getYear() + "\nreceitaPrevista: "
                + getIncomeBudget() + "\ndespesaPrevista: " + getExpenseBudget() + "\nsyncId: " + getSyncId() + "\nsyncTimestamp: "
                + getSyncTimestamp();
    }

    public Integer getYear() {
        return year;
    }

    public BigDecimal getExpenseBudget() {
        return expenseBudget;
    }
}
