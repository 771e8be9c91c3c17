/*
 * Manages yearly budget goals through OrcamentoDao. Public methods open the shared database and
 * run a private helper inside a begin/commit/rollback transaction, and each write is also queued
 * through SyncDao. Reads return GoalProgress objects, which copy a YearBudget and precompute how
 * much of the income budget remains after the expense budget.
 */
package app.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.exception.ObjetoNaoEncontradoException;

import app.database.DatabaseHelper;
import app.dao.OrcamentoDao;
import app.dao.SyncDao;
import app.model.YearBudget;
import com.obnotec.model.types.ActionType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class GoalManager {

    private Context context;

    public GoalManager(Context context) {
        this.context = context;
    }

    /**
     * Clearing keeps the row and sets both budgets to 0.00. ATUALIZAR is queued only when the
     * budget already has a sync id and a sync timestamp, and an unknown id throws
     * ObjetoNaoEncontradoException.
     */
    private void resetGoal(SQLiteDatabase db, int budgetId) {
        OrcamentoDao dao = new OrcamentoDao(context);
        YearBudget year = dao.findById(db, budgetId);
        if (year != null && year.getBudgetId() != null) {
            year.setExpenseBudget(new BigDecimal("0.00"));
            year.setIncomeBudget(new BigDecimal("0.00"));
            dao.save(db, year);
            if (year.getSyncId() != null && year.getSyncTimestamp() != null) {
                SyncDao syncDao = new SyncDao(context);
                syncDao.saveYearBudget(db, ActionType.ATUALIZAR, year);
            }
        } else {
            throw new ObjetoNaoEncontradoException();
        }
    }

    /**
     * Never returns null: a year with no budget yields an empty GoalProgress with percent 0.
     */
    private GoalProgress loadGoal(SQLiteDatabase db, int year) {
        OrcamentoDao dao = new OrcamentoDao(context);
        YearBudget goal = dao.findByYear(db, year);
        return new GoalProgress(goal);
    }

    private GoalProgress findGoalProgress(SQLiteDatabase db, int budgetId) {
        OrcamentoDao dao = new OrcamentoDao(context);
        YearBudget goal = dao.findById(db, budgetId);
        return new GoalProgress(goal);
    }

    /**
     * No name or year check comes before the save. Sync id and timestamp are taken from the stored
     * row, or from a fresh YearBudget for a new goal. The id returned by save is written back, and
     * INSERIR or ATUALIZAR is queued depending on whether a sync id exists.
     */
    private long persistGoal(SQLiteDatabase db, YearBudget goal) {
        OrcamentoDao dao = new OrcamentoDao(context);
        YearBudget oldGoal = null;
        if (goal.getBudgetId() != null) {
            oldGoal = dao.findById(db, goal.getBudgetId());
        } else {
            oldGoal = new YearBudget();
        }
        goal.setSyncId(oldGoal.getSyncId());
        goal.setSyncTimestamp(oldGoal.getSyncTimestamp());
        long result = dao.save(db, goal);
        goal.setBudgetId(Long.valueOf(result).intValue());
        SyncDao syncDao = new SyncDao(context);
        syncDao.saveYearBudget(db, goal.getSyncId() == null ? ActionType.INSERIR : ActionType.ATUALIZAR, goal);
        return result;
    }

    public void clearGoal(int budgetId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long ret = -1;
        try {
            ret = DatabaseHelper.beginTransaction(db);
            resetGoal(db, budgetId);
            DatabaseHelper.commitTransaction(db, ret);
        } finally {
            DatabaseHelper.rollbackTransaction(db, ret);
        }
    }

    public GoalProgress getGoal(int year) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return loadGoal(db, year);
    }

    public GoalProgress getGoalProgress(int budgetId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return findGoalProgress(db, budgetId);
    }

    /**
     * Takes the caller's database and opens no transaction, so it can run inside one the caller
     * holds.
     */
    public List<GoalProgress> listGoals(SQLiteDatabase db) {
        OrcamentoDao dao = new OrcamentoDao(context);
        List<YearBudget> years = dao.findAll(db);

        List<GoalProgress> goals = new ArrayList<GoalProgress>();
        for (YearBudget year : years) {
            goals.add(new GoalProgress(year));
        }

        return goals;
    }

    public void saveGoal(YearBudget goal) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long ret = -1;
        try {
            ret = DatabaseHelper.beginTransaction(db);
            persistGoal(db, goal);
            DatabaseHelper.commitTransaction(db, ret);
        } finally {
            DatabaseHelper.rollbackTransaction(db, ret);
        }
    }

    public static class GoalProgress extends YearBudget implements Cloneable {

        private int percent = 0;

        public GoalProgress() {
            /* empty */
        }

        private GoalProgress(YearBudget goal) {
            if (goal == null)
                return;
            this.setBudgetId(goal.getBudgetId());
            this.setTimestamp(goal.getTimestamp());
            this.setYear(goal.getYear());
            this.setExpenseBudget(goal.getExpenseBudget());
            this.setIncomeBudget(goal.getIncomeBudget());
            this.setSyncId(goal.getSyncId());
            this.setSyncTimestamp(goal.getSyncTimestamp());

            // percent = (income − expense) × 100 / income, rounded half up to a whole number.
            // Income 5000.00 and expense 3500.00 give 30, income 3 and expense 2 give 33, and an
            // expense above income gives a negative value, e.g. 1000 and 1250 give −25. An income
            // budget of zero or less leaves percent at 0, which also avoids dividing by zero.
            if (this.getIncomeBudget().signum() > 0) {
                percent = this.getIncomeBudget().subtract(this.getExpenseBudget())
                        .multiply(new BigDecimal(100))
                        .divide(this.getIncomeBudget(), 0, RoundingMode.HALF_UP)
                        .intValue();
            }
        }

        public int getPercent() {
            return percent;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        @Override
        public GoalProgress clone() {
            return (GoalProgress) super.clone();
        }
    }

}
