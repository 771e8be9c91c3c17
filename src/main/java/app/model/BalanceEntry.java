/*
 * Records a balance entry for one account: an initial value and a delta as BigDecimal, plus a date
 * held as a Long, keyed by entryId. Entries sort by date, and toString formats the date through a
 * shared helper for log output.
 */
package app.model;

import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.NullSafeComparator;
import java.math.BigDecimal;

public class BalanceEntry implements Entity<Integer>, Comparable<BalanceEntry> {

    private Integer entryId;

    private Integer accountId;

    private BigDecimal initialValue;

    private BigDecimal deltaValue;

    private Long date;

    /**
     * Sort by date first and use id as tie-breaker for deterministic ordering.
     */
    @Override
    public int compareTo(BalanceEntry another) {
        // A null argument counts as smaller, so this entry sorts after it instead of throwing.
        if (another == null) {
            return 1;
        }

        int comp = NullSafeComparator.compareNullsFirst(date, another.date);

        if (comp != 0) {
            return comp;
        }

        // Reached only when the dates compare equal; entryId then decides, and two entries with
        // the same date and the same id compare as 0.
        return NullSafeComparator.compareNullsFirst(entryId, another.entryId);
    }

    public Integer getAccountId() {
        return accountId;
    }

    public Long getDate() {
        return date;
    }

    public Integer getEntryId() {
        return entryId;
    }

    public BigDecimal getDeltaValue() {
        return deltaValue;
    }

    public BigDecimal getInitialValue() {
        return initialValue;
    }

    public void setAccountId(final Integer accountId) {
        this.accountId = accountId;
    }

    public void setDate(final Long date) {
        this.date = date;
    }

    public void setEntryId(final Integer entryId) {
        this.entryId = entryId;
    }

    public void touchDate(Long timestamp) {
        // Intentionally empty.
    }

    @Override
    public String toString() {
        return "contaId: " + accountId + " -> valorInicial: " + initialValue + " -> valorDelta: " + deltaValue + " -> data: " + DateMoneyUtils.formatMediumDateMillis(date);
    }

    public void setDeltaValue(final BigDecimal deltaValue) {
        this.deltaValue = deltaValue;
    }

    public void setInitialValue(final BigDecimal initialValue) {
        this.initialValue = initialValue;
    }
}
