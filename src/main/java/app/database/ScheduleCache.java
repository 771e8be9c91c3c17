package app.database;

import android.database.sqlite.SQLiteDatabase;

import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.utils.DateMoneyUtils;

import app.dao.AccountDao;
import app.dao.SaldoDao;
import app.dao.TransacaoDao;
import app.model.Account2;
import app.model.BalanceEntry;
import app.model.Transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects, per transaction session, the accounts and months whose monthly balance rows in saldo
 * must be recalculated.
 */
public class ScheduleCache {

    /**
     * Indica, por sessão, todas as contas e seus vários meses para as quais precisa ser executada
     * a atualização do cache de saldos.
     * */
    private static Map<Long, Map<Integer, Set<Long>>> scheduleCache;

    /**
     * Agenda, na sessão, os meses das contas de origem e destino das transações informadas.
     * */
    public static void registerTransactions(long sessionId, Transaction tA, Transaction tB) {
        Map<Integer, Set<Long>> schedule = getMonthMap(sessionId);
        // Transactions with an invoice id, no date, or no source account are not scheduled. A
        // transfer schedules the same month on both accounts.
        if (tA != null && tA.getInvoiceId() == null && tA.getDate() != null && tA.getSourceAccountId() != null) {
            addDate(schedule, tA.getSourceAccountId(), tA.getDate());
            if (tA.getTargetAccountId() != null) {
                addDate(schedule, tA.getTargetAccountId(), tA.getDate());
            }
        }
        if (tB != null && tB.getInvoiceId() == null && tB.getDate() != null && tB.getSourceAccountId() != null) {
            addDate(schedule, tB.getSourceAccountId(), tB.getDate());
            if (tB.getTargetAccountId() != null) {
                addDate(schedule, tB.getTargetAccountId(), tB.getDate());
            }
        }
    }

    /**
     * Creates the session entry on first use, so the result is never null. Month sets are
     * TreeSets, so repeated dates collapse into a single month.
     */
    public static Map<Integer, Set<Long>> getMonthMap(long sessionId) {
        if (ScheduleCache.scheduleCache == null) {
            ScheduleCache.scheduleCache = new TreeMap<Long, Map<Integer, Set<Long>>>();
        }
        Map<Integer, Set<Long>> val = ScheduleCache.scheduleCache.get(sessionId);
        if (val == null) {
            val = new TreeMap<Integer, Set<Long>>();
            ScheduleCache.scheduleCache.put(sessionId, val);
        }
        return val;
    }

    /**
     * Descarta o agendamento da sessão.
     * */
    static void clearAccount(long sessionId) {
        if (ScheduleCache.scheduleCache != null && ScheduleCache.scheduleCache.containsKey(sessionId)) {
            Map<Integer, Set<Long>> map = ScheduleCache.scheduleCache.remove(sessionId);
            map.size();
        }
    }

    /**
     * Agenda todos os meses entre a primeira e a última transação para todas as contas
     * e recalcula os saldos mensais.
     * */
    public static void buildSchedule(SQLiteDatabase db) {
        // If there are no transactions at all, both the schedule and the recalculation are
        // skipped.
        Long minDate = new TransacaoDao(MeconApplication.getAppContext()).buscarDataMaisAntiga(db);
        if (minDate == null) {
            return;
        }
        Long maxDate = new TransacaoDao(MeconApplication.getAppContext()).buscarDataMaisRecente(db);
        if (maxDate == null) {
            return;
        }
        Calendar cal1 = DateMoneyUtils.getFirstDayOfMonth(minDate);
        Calendar cal2 = DateMoneyUtils.getFirstDayOfMonth(maxDate);
        Set<Long> monthList = new TreeSet<Long>();
        // The interval is inclusive. For example, a first date in Jan and a last date in Mar give
        // Jan, Feb and Mar.
        while (cal1.compareTo(cal2) <= 0) {
            monthList.add(cal1.getTimeInMillis());
            cal1.add(Calendar.MONTH, 1);
        }
        // Session -1 can never collide with ids from beginTransaction, which are always 1 or more.
        Map<Integer, Set<Long>> accountScheduleMap = getMonthMap(-1);
        // Cada conta deve ser atualizada
        AccountDao accountDao = new AccountDao(MeconApplication.getAppContext());
        List<Account2> accountList = accountDao.findAll(db);
        for (Account2 account : accountList) {
            // Every account shares the same month set instance.
            accountScheduleMap.put(account.getAccountId(), monthList);
        }
        // Recalcula os saldos e descarta o agendamento
        flushAccount(db, -1);
        // The flush is followed by an immediate clear, so the -1 entry never outlives this call.
        clearAccount(-1);
    }

    private static void addDate(Map<Integer, Set<Long>> schedule, int accountId, long date) {
        Set<Long> records = schedule.get(accountId);
        if (records == null) {
            records = new TreeSet<Long>();
            schedule.put(accountId, records);
        }
        // Dates are stored as the first millisecond of their month, so every date in a month maps
        // to one key.
        long month = DateMoneyUtils.getFirstDayOfMonthMillis(date);
        records.add(month);
    }

    /**
     * Recalcula os saldos mensais das contas agendadas na sessão, a partir do primeiro
     * mês agendado de cada conta.
     * */
    static void flushAccount(SQLiteDatabase db, long sessionId) {
        SaldoDao saldoDao = new SaldoDao(MeconApplication.getAppContext());
        AccountDao accountDao = new AccountDao(MeconApplication.getAppContext());
        Map<Integer, Set<Long>> accountScheduleMap = getMonthMap(sessionId);

        // Para cada conta...
        for (int accountId : accountScheduleMap.keySet()) {
            // Accounts that no longer exist are skipped, and their scheduled months are simply
            // ignored.
            Account2 account = accountDao.findById(db, accountId);
            if (account == null || account.getAccountId() == null) {
                continue;
            }

            // Obtém os meses que precisam ter suas somas refeitas
            List<Long> months = new ArrayList<Long>(accountScheduleMap.get(accountId));

            // Ordena para que o primeiro mês seja atualizado primeiro
            Collections.sort(months);

            // Prepara para atualizar a lista inteira de meses desta conta
            BigDecimal previousTotal = new BigDecimal("0.00");
            // Saldos existentes a partir do primeiro mês agendado
            List<BalanceEntry> balanceList = saldoDao.findByAccountFrom(db, accountId, months.get(0));
            // The running total is seeded from the first existing row on or after the first
            // scheduled month, or else from the closing value of the previous row (initial plus
            // delta), or else 0. For example, previous Dec initial 100 and delta 20 gives a Jan
            // start of 120.
            if (balanceList != null && !balanceList.isEmpty()) {
                // O saldo existe, o saldo deve ser atualizado à partir do primeiro item
                BalanceEntry balance = balanceList.get(0);
                // O valor inicial calculado é o inicial da tabela de saldo
                previousTotal = balance.getInitialValue();
            } else {
                // Como o saldo não existe, ele deve ser criado à partir do mês anterior, ou começar em 0
                balanceList = new ArrayList<BalanceEntry>();
                BalanceEntry balance = saldoDao.findLatestBefore(db, accountId, months.get(0));
                if (balance != null) {
                    previousTotal = balance.getInitialValue().add(balance.getDeltaValue());
                }
            }

            // Faz cálculo do saldo à partir do mês agendado
            while (!balanceList.isEmpty() || !months.isEmpty()) {
                // A value of 0 stands for an exhausted list.
                long nextBalanceDate = months.isEmpty() ? 0 : months.get(0);
                long nextCalculatedDate = balanceList.isEmpty() ? 0 : balanceList.get(0).getDate();

                BalanceEntry balance;
                int validRegs;
                BigDecimal deltaTotal = new BigDecimal("0.00");

                // When a scheduled month and an existing row fall on the same date, the row is
                // reused, so the month is recalculated without creating a duplicate.
                if (nextBalanceDate != 0) {
                    if (nextCalculatedDate != 0 && nextCalculatedDate < nextBalanceDate) {
                        // Saldo existente anterior ao próximo mês agendado: mantém a soma do período
                        balance = balanceList.get(0);
                        balanceList.remove(0);
                        deltaTotal = balance.getDeltaValue();
                        validRegs = 1;
                    } else {
                        if (nextBalanceDate == nextCalculatedDate) {
                            balance = balanceList.get(0);
                            balanceList.remove(0);
                        } else {
                            balance = new BalanceEntry();
                            balance.setAccountId(accountId);
                            balance.setDate(nextBalanceDate);
                        }
                        months.remove(0);
                        Object[] obj = saldoDao.summarizeTransactions(db, accountId,
                                nextBalanceDate, DateMoneyUtils.getLastDayOfMonthMillis(nextBalanceDate));
                        // Anything other than a two-element result with no null elements is
                        // treated as an empty month.
                        if (obj != null && obj.length == 2 && obj[0] != null && obj[1] != null) {
                            validRegs = (Integer) obj[0];
                            deltaTotal = (BigDecimal) obj[1];
                        } else {
                            deltaTotal = new BigDecimal("0.00");
                            validRegs = 0;
                        }
                    }
                } else {
                    balance = balanceList.get(0);
                    balanceList.remove(0);
                    deltaTotal = balance.getDeltaValue();
                    validRegs = 1;
                }

                // Atualiza o saldo inicial
                balance.setInitialValue(previousTotal);
                // Atualiza a soma do período
                balance.setDeltaValue(deltaTotal);
                // Guarda o saldo para a próxima execução
                previousTotal = previousTotal.add(deltaTotal);

                // Se há ao menos 1 registro neste mês
                if (validRegs > 0) {
                    // Insere ou atualiza
                    saldoDao.save(db, balance);
                } else {
                    // Mês sem registros, o saldo existente deve ser removido
                    if (balance.getEntryId() != null) {
                        saldoDao.deleteById(db, balance.getEntryId());
                    }
                }
            }
        }
    }

}
