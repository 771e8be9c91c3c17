package app.sync;

import java.math.BigDecimal;

import app.model.SyncRecord;
import app.model.YearBudget;

/**
 * A pending year budget change (table orcamento), sent as SyncProto.SyncGoal: month and
 * categoryId carry the year (ano), plannedAmount = despesaPrevista, actualAmount =
 * receitaPrevista.
 */
public class SyncBudget extends PendingSync {

    private Integer year;
    private BigDecimal plannedAmount;
    private BigDecimal actualAmount;

    public SyncBudget(SyncRecord record) {
        super(record);
    }

    public SyncBudget(YearBudget budget) {
        id = budget.getBudgetId();
        syncId = budget.getSyncId();
        version = budget.getSyncTimestamp();
        year = budget.getYear();
        plannedAmount = budget.getExpenseBudget();
        actualAmount = budget.getIncomeBudget();
    }

    public Integer getMonth() {
        return year;
    }

    public Integer getCategoryId() {
        return year;
    }

    public BigDecimal getPlannedAmount() {
        return plannedAmount;
    }

    public BigDecimal getActualAmount() {
        return actualAmount;
    }
}
