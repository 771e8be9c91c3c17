/*
 * Stores transactions in the SQLite table transacao and reads them back, and turns recurring rows
 * into dated occurrences for listings, reminders and totals. toContentValues and criarDeCursor map
 * a Transaction to and from a row. Most list methods follow the same path: query rows, use
 * calcularOcorrencias to skip occurrences before the window, clone the row once per occurrence
 * while avancarData moves the date, drop rows dated after their account's updatedAt, then sort. A
 * transfer is kept as two rows with opposite amounts and swapped accounts, each pointing at the
 * other through transferenciaId. Inserts, updates and deletes can also write a sync record through
 * SyncDao.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.exception.ObjetoNaoEncontradoException;
import com.obnotec.utils.DateMoneyUtils;

import app.database.DatabaseHelper;
import app.billing.AccountManager2;
import app.model.Account2;
import app.model.Category;
import app.model.Transaction;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.CategoryType;
import com.obnotec.model.types.RecurrenceUnit;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ids are ints: the long row ids returned by insert are cast to int before being put back into a
 * Transaction or into transferenciaId.
 */
public class TransacaoDao extends BaseDao<Integer, Transaction> {

    /**
     * Used only to build the other DAOs and AccountManager2 that this class calls, and to get the
     * shared database in buscarPorId and existeLembrete.
     */
    private Context context;

    public TransacaoDao(Context context) {
        this.context = context;
    }

    /**
     * Reduces a bank-style description to a stable key for matching similar entries. It removes
     * times, digits, some punctuation, some fixed banking phrases and month abbreviations, then
     * trailing one-letter words. For example "Aluguel out 2023" loses "2023", then "out" becomes a
     * space, and the result is "Aluguel". "Tarifa referente pacote" becomes "pacote". It returns
     * "" when fewer than three characters are left.
     */
    private static String limparDescricao(String s) {
        // Collapses runs of whitespace first so the word-boundary patterns below see single spaces
        // between words.
        s = s.trim()
                .replaceAll("^\\s+", "")
                .replaceAll("\\s+", " ")
                .trim();

        // Remover horas
        s = s.replaceAll("[0-9]+:[0-9]+", "");

        // Remover números
        s = s.replaceAll("[0-9]", "");

        // Remover parênteses vazios
        s = s.replaceAll("\\([\\W]?\\)", "");

        // Remover pontuação
        s = s.replaceAll("[\\+\\.\\/\\*',=]", "");

        // Descrições específicas
        s = s.replaceAll("(?i)(\\bdata balanc\\b)|" +
                "(\\btarifa referente\\b)|" +
                "(\\bcompra com cartão\\b)|" +
                "(\\baplicação poupança\\b)|" +
                "(\\bpagamento de título\\b)|" +
                "(\\brecebimento de proventos\\b)", " ");

        // Meses abreviados
        s = s.replaceAll("(?i)(\\bjan\\b)|" +
                "(\\bfev\\b)|" +
                "(\\bmar\\b)|" +
                "(\\babr\\b)|" +
                "(\\bmai\\b)|" +
                "(\\bjun\\b)|" +
                "(\\bjul\\b)|" +
                "(\\bago\\b)|" +
                "(\\bset\\b)|" +
                "(\\bout\\b)|" +
                "(\\bnov\\b)|" +
                "(\\bdez\\b)", " ");

        // A second collapse and trim, because the removals above leave gaps and stray separators.
        // The pattern "\s.{1}$" runs twice, so up to two trailing one-character words are dropped:
        // "Mercado X" becomes "Mercado". Leading ":" or "-" separators are also removed.
        s = s.replaceAll("^\\s+", "")
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("\\(\\s+\\)", "")
                .replaceAll("\\s.{1}$", "")
                .replaceAll("^[:-]\\s?", "")
                .replaceAll("^[-:]\\s?", "")
                .replaceAll("\\s.{1}$", "")
                .replaceAll("^\\s+", "")
                .replaceAll("\\s+", " ")
                .trim();

        // Keys shorter than three characters become "", and buscarDescricoesSimilares then returns
        // an empty list instead of running a query that would match almost anything.
        return s.length() >= 3 ? s : "";
    }

    /**
     * Normalises free text for searching. Any character that is not a digit, an ASCII letter,
     * whitespace, a dot, a comma or one of the listed accented letters becomes a space. Spaces are
     * then collapsed and the text is lower-cased, so "R$ 12,50!" becomes "r 12,50".
     */
    private String limparTexto(String s) {
        final String PATTERN = "[^0-9a-zA-Z\\s\\.," +
                "àáâãäåèéêëìíîïòóôõöùúûüñçÀÁÂÃÄÅÈÉÊËÌÍÎÏÒÓÔÕÖÙÚÛÜÑÇ" +
                "]";

        return s.replaceAll(PATTERN, " ")
                .replaceAll("^\\s+", "")
                .replaceAll("\\s+$", "")
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase();
    }

    /**
     * NFD splits an accented letter into its base letter and a combining mark, and the pattern
     * then deletes every non-ASCII character. So "ção" becomes "cao", and any other non-ASCII
     * character is removed entirely.
     */
    private String removeAccents(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("[^\\p{ASCII}]");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    /**
     * Moves date forward by x times the unit's length, in the Calendar field returned by getLimit.
     * For month-based steps, data holds the series start and restores its day of month where a
     * short month cut it down. For example, a start of 31 Jan becomes 28 Feb after one step, and
     * the next step gives 28 Mar. Because the original day 31 is greater than 28, the day is set
     * to min(31, 31), which is 31 Mar.
     */
    public static void avancarData(Calendar date, Calendar data, RecurrenceUnit unit, int x) {
        // The Calendar field to step, for example Calendar.DATE or Calendar.MONTH, as compared
        // against below.
        int field = unit.getLimit();

        date.add(field, unit.getLength() * x);

        // corrige data ao trabalhar com inicio do mês
        if (data != null && field == Calendar.MONTH) {

            int diaInicioOriginal = data.get(Calendar.DAY_OF_MONTH);
            int diaInicioAtual = date.get(Calendar.DAY_OF_MONTH);

            int diaMaximoMes = date.getActualMaximum(Calendar.DAY_OF_MONTH);

            // Only a day that was pulled back is changed. If the current day is already equal to
            // or later than the original day, the date is left as Calendar.add produced it.
            if (diaInicioOriginal > diaInicioAtual) {
                // valor igual ao final do mês ou o dia original
                diaMaximoMes = Math.min(diaInicioOriginal, diaMaximoMes);
                date.set(Calendar.DAY_OF_MONTH, diaMaximoMes);
            }

        }
    }

    /**
     * Counts the occurrences of a series that starts at the first Calendar and repeats every
     * interval × unit length, up to and including the second Calendar. It returns null when the
     * start is after the stop. Callers pass the day before their window start as the stop, so the
     * result is the number of occurrences to skip.
     */
    public static Integer calcularOcorrencias(Calendar cTarget, Calendar cStop, RecurrenceUnit unit, int interval) {

        // A null result tells callers that no occurrence falls before the stop date, so they start
        // at the series' own first date.
        if (cTarget.after(cStop)) return null;

        Integer qtd;

        if (unit.getLimit() == Calendar.DATE) {
            long diff = cStop.getTimeInMillis() - cTarget.getTimeInMillis();

            // The millisecond difference is divided by 8.64E07 (24 × 3600 × 1000 ms). Rounding
            // instead of truncating absorbs a day that is an hour short or long.
            long days = Math.round((double) diff / 8.64E07);

            // The step is scaled by the unit length. With a unit of length 7 and interval 1, start
            // 1 Jan and stop 15 Jan give 14 days / 7 = 2, and the method returns 3 (1, 8 and 15
            // Jan).
            if (unit.getLength() > 1) interval = interval * unit.getLength();

            qtd = (int) (days / interval);

        } else {
            int diaInicio = cTarget.get(Calendar.DAY_OF_MONTH);
            int mesInicio = cTarget.get(Calendar.MONTH) + 1;
            int anoInicio = cTarget.get(Calendar.YEAR);

            int diaFim = cStop.get(Calendar.DAY_OF_MONTH);

            int mesFim = cStop.get(Calendar.MONTH) + 1;
            int anoFim = cStop.get(Calendar.YEAR);

            // The whole-month distance uses calendar fields only. Start 15 Jan and stop 10 Mar
            // give (3 − 1) + 0 × 12 = 2.
            long diff = (mesFim - mesInicio) + ((anoFim - anoInicio) * 12);

            // verifica se o dia da data final é menor que o da data inicial
            // ou esta no final do mês por cauda do mes exemplo (28/02/2007)
            if (diaInicio > diaFim && cStop.getActualMaximum(Calendar.DAY_OF_MONTH) != diaFim) {
                // The last month is not complete when the stop day comes before the start day. In
                // the example, 15 > 10, so diff becomes 1 and the method returns 2. A stop on a
                // month's last day still counts, so start 31 Jan and stop 28 Feb keep diff 1.
                diff = diff - 1;
            }

            if (unit.getLength() > 1) interval = interval * unit.getLength();

            qtd = (int) (diff / interval);
        }

        // The +1 counts the starting occurrence itself. With a start equal to the stop, diff is 0
        // and the result is 1.
        return (qtd + 1);
    }

    /**
     * Returns the date of occurrence number iSequence, counting from 1, by adding length ×
     * interval × (iSequence − 1) units to the start. A monthly unit of length 1 with interval 1
     * and iSequence 12 gives the start plus 11 months. Unlike avancarData, it does not restore a
     * day of month that was cut by a short month.
     */
    public static long calcularDataParcela(long dInicio, char iUnit, int interval, int iSequence) {

        RecurrenceUnit unit = RecurrenceUnit.parse(iUnit);

        Calendar date = DateMoneyUtils.getCalendar(dInicio);

        int x = iSequence - 1;

        date.add(unit.getLimit(), unit.getLength() * (interval * x));

        return date.getTimeInMillis();
    }

    /**
     * Inserts a new row. When action is given, the generated id is put on trs before SyncDao
     * records it, so the sync record carries the real id. For a transfer, a mirror row is also
     * written and the two rows are linked to each other.
     */
    private long inserirComHistorico(SQLiteDatabase db, Transaction trs, ActionType action) {
        long id;

        ContentValues values = toContentValues(db, trs);

        id = insert(db, values);

        if (action != null) {
            // Set only when a sync record is written. Without an action, trs keeps a null id and
            // only the return value carries the new id.
            trs.setTransactionId((int) id);

            new SyncDao(context).saveTransaction(db, action, trs);
        }

        // The mirror copies every column of the first row, then negates the amount and swaps the
        // origin and destination accounts, so each account sees the transfer from its own side.
        if (AccountTransactionType.TRANSFERENCIA.matches(trs.getType())) {
            ContentValues valuesTransfe = new ContentValues(values);
            // _id is cleared so the mirror gets its own generated id instead of reusing whatever
            // toContentValues copied from trs.
            DateMoneyUtils.putInteger(valuesTransfe, "_id", null);

            DateMoneyUtils.putLong(valuesTransfe, "transferenciaId", id);
            DateMoneyUtils.putDecimal(valuesTransfe, "valor", trs.getAmount().negate());
            DateMoneyUtils.putInteger(valuesTransfe, "contaOrigemId", trs.getTargetAccountId());
            DateMoneyUtils.putInteger(valuesTransfe, "contaDestinoId", trs.getSourceAccountId());

            // The mirror's transferenciaId already points at the first row. The first row's values
            // are then written again with its real _id and the mirror's id, so both rows reference
            // each other.
            long idTransf = insert(db, valuesTransfe);

            // atualiza codigo gerado
            DateMoneyUtils.putInteger(values, "_id", (int) id);
            DateMoneyUtils.putLong(values, "transferenciaId", idTransf);
            insert(db, values);
        }

        return id;
    }

    /**
     * The steps add up by version. An upgrade from version 1 or 2 runs both blocks, and one from
     * version 3 to 9 only adds the two columns. ALTER TABLE ADD COLUMN fails if the column already
     * exists, so the column block must run only once per database.
     */
    public static void aplicarMigracao(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 2) {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_trs_01 ON transacao (contaOrigemId, data);");
        }

        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE transacao ADD COLUMN pgmFatura text;");
            db.execSQL("ALTER TABLE transacao ADD COLUMN dataFatura text;");
        }
    }

    /**
     * Several raw SQL strings in this class write "transacao" literally instead of calling this
     * method, so renaming the table means changing them too.
     */
    @Override
    public String getTableName() {
        return "transacao";
    }

    /**
     * Builds the column values for a row. Each referenced category or account id greater than 0
     * must exist, or ObjetoNaoEncontradoException is thrown before anything is written. Null or
     * non-positive ids leave that column out. The recurrence columns are written only when
     * getInvoiceId is non-null, and the end columns only when getPayerId is also non-null.
     */
    @Override
    protected ContentValues toContentValues(SQLiteDatabase db, Transaction trs) {
        ContentValues values = new ContentValues();

        DateMoneyUtils.putLong(values, "syncId", trs.getSyncId());
        DateMoneyUtils.putLong(values, "syncTimestamp", trs.getSyncTimestamp());
        DateMoneyUtils.putLong(values, "syncReferencia", trs.getSyncReference());

        DateMoneyUtils.putInteger(values, "_id", trs.getTransactionId());
        DateMoneyUtils.putString(values, "nota", trs.getReference());
        DateMoneyUtils.putCompactDate(values, "data", trs.getDate());
        DateMoneyUtils.putCharacter(values, "tipo", trs.getType());
        DateMoneyUtils.putDecimal(values, "valor", trs.getAmount());
        DateMoneyUtils.putInteger(values, "lembrete", trs.getOrder());
        // The timestamp is set to the current time on every build, so each insert or update
        // refreshes it, whatever value trs holds.
        DateMoneyUtils.putLong(values, "timestamp", new Date().getTime());
        DateMoneyUtils.putString(values, "descricao", trs.getDescription());
        DateMoneyUtils.putBoolean(values, "consolidado", trs.isPaid());
        DateMoneyUtils.putCompactDate(values, "dataFatura", trs.getInvoiceDate());
        DateMoneyUtils.putInteger(values, "transferenciaId", trs.getGroupId());
        DateMoneyUtils.putCompactDate(values, "pgmFatura", trs.getInvoicePaymentDate());

        // compareTo(0) > 0 treats 0 and negative ids as "none", so the lookup and the column are
        // skipped.
        if (trs.getCategoryId() != null && trs.getCategoryId().compareTo(0) > 0) {
            CategoryDao catDao = new CategoryDao(context);
            Category category = catDao.findById(db, trs.getCategoryId());

            if (category == null || category.getCategoryId() == null) {
                throw new ObjetoNaoEncontradoException();
            }

            DateMoneyUtils.putInteger(values, "categoriaId", trs.getCategoryId());
        }

        if (trs.getSourceAccountId() != null && trs.getSourceAccountId().compareTo(0) > 0) {
            AccountDao contaDao = new AccountDao(context);
            Account2 account = contaDao.findById(db, trs.getSourceAccountId());

            if (account == null || account.getAccountId() == null) {
                throw new ObjetoNaoEncontradoException();
            }

            DateMoneyUtils.putInteger(values, "contaOrigemId", trs.getSourceAccountId());
        }

        if (trs.getTargetAccountId() != null && trs.getTargetAccountId().compareTo(0) > 0) {
            AccountDao contaDao = new AccountDao(context);
            Account2 account = contaDao.findById(db, trs.getTargetAccountId());

            if (account == null || account.getAccountId() == null) {
                throw new ObjetoNaoEncontradoException();
            }

            DateMoneyUtils.putInteger(values, "contaDestinoId", trs.getTargetAccountId());
        }

        // getInvoiceId fills the intervalo column. Its presence is what every read path in this
        // class uses to tell a recurring row from a one-off one.
        if (trs.getInvoiceId() != null) {
            DateMoneyUtils.putCharacter(values, "unidade", trs.getUnit());
            DateMoneyUtils.putInteger(values, "intervalo", trs.getInvoiceId());

            if (trs.getPayerId() != null) {
                DateMoneyUtils.putInteger(values, "parcelaFim", trs.getClosingDay());
                DateMoneyUtils.putInteger(values, "nrOcorrencias", trs.getPayerId());
                DateMoneyUtils.putInteger(values, "parcelaInicio", trs.getDueDay());

                // dataFim is the date of the last occurrence. It is derived from the start date,
                // unit, interval and the occurrence count from getPayerId through
                // calcularDataParcela, so it is recomputed on every save and never taken from trs.
                Long dataFim = calcularDataParcela(trs.getDate(), trs.getUnit(), trs.getInvoiceId(), trs.getPayerId());
                DateMoneyUtils.putCompactDate(values, "dataFim", dataFim);
            }

        }

        return values;
    }

    /**
     * Mirrors toContentValues. Both date and due date get the stored data value. The recurrence
     * fields are read only when intervalo is non-null, and dataFim, parcelaFim and parcelaInicio
     * only when nrOcorrencias is also non-null, so a one-off row keeps those fields null.
     */
    protected Transaction criarDeCursor(Cursor cursor) {
        Transaction trs = new Transaction();

        trs.setSyncId(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncId")));
        trs.setSyncTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncTimestamp")));
        trs.setSyncReference(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncReferencia")));

        Long date = DateMoneyUtils.getParsedDateMillis(cursor, cursor.getColumnIndex("data"));
        trs.setDueDate(date);
        trs.setDate(date);

        trs.setTransactionId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id")));
        trs.setReference(DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("nota")));
        trs.setType(DateMoneyUtils.getCharacter(cursor, cursor.getColumnIndex("tipo")));
        trs.setAmount(DateMoneyUtils.getBigDecimal(cursor, cursor.getColumnIndex("valor")));
        trs.setTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("timestamp")));
        trs.setOrder(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("lembrete")));
        trs.setDescription(DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("descricao")));
        trs.setInvoiceDate(DateMoneyUtils.getParsedDateMillis(cursor, cursor.getColumnIndex("dataFatura")));
        trs.setPaid(DateMoneyUtils.getBoolean(cursor, cursor.getColumnIndex("consolidado")));
        trs.setCategoryId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("categoriaId")));
        trs.setSourceAccountId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("contaOrigemId")));
        trs.setTargetAccountId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("contaDestinoId")));
        trs.setGroupId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("transferenciaId")));
        trs.setInvoicePaymentDate(DateMoneyUtils.getParsedDateMillis(cursor, cursor.getColumnIndex("pgmFatura")));
        trs.setInvoiceId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("intervalo")));

        // Getting the unit only inside this branch is what lets the list methods call
        // RecurrenceUnit.parse(trs.getUnit()) safely once getInvoiceId is known to be non-null.
        if (trs.getInvoiceId() != null) {
            trs.setUnit(DateMoneyUtils.getCharacter(cursor, cursor.getColumnIndex("unidade")));
            trs.setPayerId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("nrOcorrencias")));

            if (trs.getPayerId() != null) {
                trs.setBillingDate(DateMoneyUtils.getParsedDateMillis(cursor, cursor.getColumnIndex("dataFim")));
                trs.setClosingDay(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("parcelaFim")));
                trs.setDueDay(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("parcelaInicio")));
            }

        }


        return trs;
    }

    /**
     * Suggests up to five past entries whose cleaned description contains the cleaned form of
     * desc. The search covers the last six months, counting back from the first day of the current
     * month, and leaves out the given categories. Each result holds only the description, account
     * and category, and repeated account/category/description combinations appear once.
     */
    public List<Transaction> buscarDescricoesSimilares(SQLiteDatabase db, String desc, int[] excludedCategoryIds) {
        Long hoje = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
        // The window starts six months before the first day of the current month, so a call in
        // mid-June searches from 1 Dec on.
        Long data = DateMoneyUtils.addMonthsAndDays(hoje, -6, 0);

        String semTags = limparDescricao(desc);

        if (semTags.length() == 0) return Collections.emptyList();

        // Pattern.quote treats the key as literal text, so dots or parentheses that survived
        // cleaning do not act as regex syntax.
        Pattern regex = Pattern.compile(Pattern.quote(semTags), Pattern.CASE_INSENSITIVE);

        String dataFormatada = DateMoneyUtils.formatCompactDate(data);
        // Arrays.toString gives "[3, 7]", and removing the brackets leaves "3, 7" for the NOT IN
        // list. Rows with a NULL categoriaId also drop out, because NOT IN on NULL is not true in
        // SQL.
        String semCategoria = Arrays.toString(excludedCategoryIds).replaceAll("[\\[\\]]", "");

        Cursor cur = null;
        List<Transaction> descricoesFiltradas = new ArrayList<>();
        List<String> resultadoFormatado = new ArrayList<>();

        try {

            // LIMIT 0,5 is applied before the Java-side matching and de-duplication, so fewer than
            // five suggestions can come back even when more rows exist.
            String sql = " SELECT trs.descricao, trs.categoriaId, trs.contaOrigemId" +
                    " FROM " + getTableName() + " trs " +
                    "     WHERE trs.data > " + dataFormatada +
                    "         AND trs.categoriaId NOT IN ( " + semCategoria + " ) " +
                    "         AND  trs.descricao LIKE '%" + semTags + "%' " +
                    "     ORDER BY trs._id DESC LIMIT 0,5 ";

            cur = db.rawQuery(sql, null);

            while (cur != null && cur.moveToNext()) {
                Transaction trs = new Transaction();

                String descricao = DateMoneyUtils.getNonEmptyString(cur, cur.getColumnIndex("descricao"));
                // The stored text goes through the same cleaning as the input, so the regex
                // compares two keys. A LIKE hit that only matched because of digits or months does
                // not count.
                descricao = limparDescricao(descricao);

                Matcher matcher = regex.matcher(descricao);

                if (matcher.find()) {

                    Integer categoriaId = DateMoneyUtils.getInteger(cur, cur.getColumnIndex("categoriaId"));
                    Integer contaId = DateMoneyUtils.getInteger(cur, cur.getColumnIndex("contaOrigemId"));

                    String formato = "%d_%d_%s";
                    // The de-duplication key is account_category_description with spaces removed
                    // and lower-cased. "Padaria Sao Jose" and "padaria saojose" on the same
                    // account and category count as one suggestion.
                    String strComparacao = String.format(DateMoneyUtils.getLocale(), formato, contaId, categoriaId, descricao.replaceAll("\\s", "").toLowerCase());

                    if (!resultadoFormatado.contains(strComparacao)) {

                        trs.setDescription(descricao);
                        trs.setSourceAccountId(contaId);
                        trs.setCategoryId(categoriaId);
                        descricoesFiltradas.add(trs);
                        resultadoFormatado.add(strComparacao);
                    }
                }
            }
        } finally {
            if (cur != null) cur.close();
        }

        return descricoesFiltradas;
    }

    /**
     * Returns the latest date among non-recurring rows, or null when there are none. Recurring
     * rows are left out because their stored date is only the start of the series.
     */
    public Long buscarDataMaisRecente(SQLiteDatabase db) {
        Cursor cur = null;

        try {
            String sql = " SELECT trs.data" +
                    "\t\tFROM transacao trs" +
                    "     WHERE trs.intervalo IS NULL " +
                    "\t\tORDER BY trs.data DESC LIMIT 1 ";

            cur = db.rawQuery(sql, null);

            if (cur != null && cur.moveToNext()) {
                return DateMoneyUtils.getParsedDateMillis(cur, cur.getColumnIndex("data"));
            }
        } finally {
            if (cur != null) cur.close();
        }

        return null;
    }

    /**
     * Same as buscarDataMaisRecente but in ascending order, so it gives the earliest non-recurring
     * date.
     */
    public Long buscarDataMaisAntiga(SQLiteDatabase db) {
        Cursor cur = null;

        try {
            String sql = " SELECT trs.data" +
                    "\t\tFROM transacao trs" +
                    "     WHERE trs.intervalo IS NULL " +
                    "\t\tORDER BY trs.data LIMIT 1 ";

            cur = db.rawQuery(sql, null);

            if (cur != null && cur.moveToNext()) {
                return DateMoneyUtils.getParsedDateMillis(cur, cur.getColumnIndex("data"));
            }
        } finally {
            if (cur != null) cur.close();
        }

        return null;
    }

    /**
     * Lists the transactions for a period, with recurring rows expanded into one entry per
     * occurrence. fim == -1 means no end date. dataFatura == -1 means no invoice filter; otherwise
     * rows on that invoice date are added. contaId ≤ 0 means all accounts.
     */
    public List<Transaction> listarPorPeriodo(SQLiteDatabase db, int contaId, long inicio, long fim, long dataFatura) {
        List<Transaction> trsList;
        Cursor cur = null;

        // localiza transações que fazem parte do período inicial e final ou ainda
        // sem que ultrapasse a fatura selecionada
        String where = " trs";
        where += " WHERE ( ";

        List<String> args = new ArrayList<>();

        // The placeholders are filled in the order they appear, so each args.add must match its
        // "?". The fim branch adds fim twice because both the one-off and the recurring clauses
        // use it.
        if (fim == -1) {
            args.add(DateMoneyUtils.formatCompactDate(inicio));
            where += " ( ( trs.intervalo IS NULL AND trs.data >= ?) " +
                    " OR " +
                    " ( trs.intervalo IS NOT NULL ) ) ";
        } else {
            args.add(DateMoneyUtils.formatCompactDate(inicio));
            args.add(DateMoneyUtils.formatCompactDate(fim));
            args.add(DateMoneyUtils.formatCompactDate(fim));
            where += " ( ( trs.intervalo IS NULL AND trs.data >= ? AND trs.data <= ? ) " +
                    " OR " +
                    " ( trs.intervalo IS NOT NULL AND trs.data <= ? ) ) ";
        }

        // The invoice clause sits inside the outer parentheses, so the account filter added later
        // applies to it as well.
        if (dataFatura != -1) {
            args.add(DateMoneyUtils.formatCompactDate(dataFatura));
            where += " OR ( trs.dataFatura IS NOT NULL AND trs.dataFatura = ? ) ";
        }


        where = where + " ) ";

        if (contaId > 0) {
            args.add(Integer.toString(contaId));
            where = where + " AND trs.contaOrigemId = ? ";
        }

        try {
            // Rows come back ordered by date, but the list is sorted again at the end because the
            // generated occurrences are not in date order.
            cur = queryWhere(db, where + " ORDER BY trs.data ", args.toArray(new String[]{}));
            trsList = new ArrayList<>();

            Calendar behold;

            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);

                Calendar newdate;

                // não é recorrente
                if (trs.getInvoiceId() == null) {

                    // With an invoice filter, a one-off row on another invoice date is dropped. A
                    // row with no invoice date stays, since it was selected by its own date.
                    if (dataFatura != -1) {
                        if (trs.getInvoiceDate() != null && trs.getInvoiceDate().compareTo(dataFatura) != 0) {
                            continue;
                        }
                    }

                    trsList.add(trs);
                    continue;
                }

                Integer intervalo = trs.getInvoiceId();
                Integer nrOcorrencias = trs.getPayerId();
                Integer contId = trs.getDueDay();

                RecurrenceUnit unit = RecurrenceUnit.parse(trs.getUnit());

                behold = DateMoneyUtils.getCalendar(trs.getDate());
                newdate = DateMoneyUtils.getCalendar(trs.getDate());

                // The stop is the day before inicio, so qtdOc counts the occurrences that fall
                // before the window. A monthly series from 10 Jan with inicio 1 Apr counts Jan,
                // Feb and Mar, which gives 3.
                Calendar cTarget = DateMoneyUtils.getCalendar(inicio);
                cTarget.add(Calendar.DATE, -1);


                Integer qtdOc = calcularOcorrencias(newdate, cTarget, unit, intervalo);

                if (qtdOc != null) {
                    // verifica o limite de ocorrencias da trs original
                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias)) > 0) {
                        // A series with a fixed number of occurrences cannot skip more than it
                        // has. If every occurrence is before the window, the next check drops the
                        // row.
                        qtdOc = nrOcorrencias;
                    }

                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias) == 0)) {
                        // todas as ocorrencias desta trs foram realizadas
                        // antes da data filtrada
                        continue;
                    }

                    // Jumps straight to the first occurrence in the window. The series start,
                    // behold, is passed so that month steps keep the original day of month.
                    avancarData(newdate, behold, unit, intervalo * qtdOc);

                    // contId is the running occurrence number and nrOcorrencias the count still to
                    // come. With 6 occurrences and 3 skipped, the first generated clone carries 3
                    // remaining and the number advanced by 3.
                    if (contId != null) contId = contId + qtdOc;
                    if (nrOcorrencias != null) nrOcorrencias = nrOcorrencias - qtdOc;
                }

                // sem data final e sem número de ocorrências gera apenas uma ocorrência
                do {

                    // verificar a data final e a quantidade de ocorrencias
                    if ((fim != -1L && newdate.getTimeInMillis() > fim)
                            || (nrOcorrencias != null && nrOcorrencias.compareTo(0) <= 0)) {
                        break;
                    }

                    // Each occurrence is a clone carrying its own date, number and remaining
                    // count. The due date is the series start. The loop stops once a date passes
                    // fim or the count runs out. With fim 30 Apr, the series above yields only 10
                    // Apr, because 10 May is past fim.
                    trs = trs.clone();
                    trs.setDueDay(contId);
                    trs.setPayerId(nrOcorrencias);
                    trs.setDate(newdate.getTimeInMillis());
                    trs.setDueDate(behold.getTimeInMillis());

                    if (contId != null) {
                        contId = (contId + 1);
                    }

                    if (nrOcorrencias != null) {
                        nrOcorrencias = nrOcorrencias - 1;
                    }

                    trsList.add(trs);

                    avancarData(newdate, behold, unit, intervalo);

                } while (fim != -1L || nrOcorrencias != null);

            }

            // Sorting uses Transaction's own compareTo, which merges the generated occurrences
            // with the one-off rows.
            Collections.sort(trsList);
        } finally {
            if (cur != null) cur.close();
        }

        return trsList;

    }

    /**
     * Returns the rows settled on the given invoice payment date for an account, where the account
     * is the origin or the destination. Only type 'R' rows and transfer rows with a positive
     * amount are included, sorted by Transaction's compareTo.
     */
    public List<Transaction> listarPorFatura(SQLiteDatabase db, int contaId, long dataFatura) {
        List<Transaction> trsList;
        Cursor cur = null;

        try {
            String sql = " trs  WHERE trs.pgmFatura = ? " +
                    "     AND (" +
                    "          trs.contaOrigemId = ? OR" +
                    "          trs.contaDestinoId = ? " +
                    "     ) AND ( " +
                    "\t\t  ( trs.tipo = 'R' )  OR " +
                    "\t\t  ( trs.tipo = 'T' AND trs.valor > 0 ) " +
                    " \t)";

            cur = queryWhere(db, sql, new String[]{DateMoneyUtils.formatCompactDate(dataFatura),
                    String.valueOf(contaId), String.valueOf(contaId)});

            trsList = new ArrayList<>();

            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);
                trsList.add(trs);
            }

            Collections.sort(trsList);
        } finally {
            if (cur != null) cur.close();
        }

        return trsList;
    }

    /**
     * Lists all accounts' transactions for the period with no invoice filter. It then drops every
     * entry dated after its source account's updatedAt, so accounts with an update date show
     * nothing past it.
     */
    public List<Transaction> listarFiltrandoContas(SQLiteDatabase db, long dataInicio, long dataFinal) {
        List<Transaction> trsList = listarPorPeriodo(db, -1, dataInicio, dataFinal, -1);

        // Maps account id to updatedAt. Accounts without an update date are not added, so their
        // transactions always pass the filter below.
        TreeMap<Integer, Long> contaAtualizacao = new TreeMap<>();

        for (Account2 account : new AccountManager2(context).loadAccounts(db)) {

            if (account.getUpdatedAt() != null) {
                contaAtualizacao.put(account.getAccountId(), account.getUpdatedAt());
            }
        }

        List<Transaction> trsFiltradas = new ArrayList<>();

        for (Transaction trs : trsList) {

            // ignora lançamentos posteriores à data registrada para a conta
            if (!contaAtualizacao.isEmpty()) {

                // A transaction whose date is exactly the account's updatedAt is kept. Only later
                // dates are skipped.
                Long uc = contaAtualizacao.get(trs.getSourceAccountId());

                if (uc != null && trs.getDate().compareTo(uc) > 0) {
                    continue;
                }
            }

            trsFiltradas.add(trs);
        }

        return trsFiltradas;
    }

    /**
     * Searches by amount or by text and returns the matches, with recurring rows expanded. They
     * are returned newest first after the account update-date filter. With pesquisarAteMaisUltima,
     * the expansion runs up to the latest date any match reaches; otherwise it stops at the last
     * day of the current month.
     */
    public List<Transaction> buscarPorTexto(SQLiteDatabase db, boolean pesquisarAteMaisUltima, String texto) {
        List<Transaction> trsList = new ArrayList<>();
        Cursor cur = null;

        Long maiorData = DateMoneyUtils.getCurrentLastDayOfMonthMillis();

        try {

            String sigla = limparTexto(texto);

            // Input that cleans down to nothing returns an empty list without querying.
            if (sigla.isEmpty()) return trsList;

            // The text is treated as an amount only when it has nothing but digits, dots and
            // commas. "12,50" qualifies, but "r 12,50" or "12 50" fall through to the text search.
            boolean sohValor = !Pattern.compile("[^\\d\\.,]").matcher(sigla).find();

            String sql = null;

            if (sohValor) {

                // Commas become dots and dots at either end are removed, so every separator is the
                // same character before the last one is chosen as the decimal point.
                String siglaValor = sigla.replaceAll(",", ".").replaceAll("^\\.+", "").replaceAll("\\.+$", "");

                int posicaoUltimoPonto = siglaValor.lastIndexOf('.');
                // decimalCount is the number of dots before the last one, which is how far the
                // last dot's index moves once the dots are removed. For "1.234.56", the split
                // gives 3 parts, so decimalCount is 1.
                int decimalCount = siglaValor.split("\\.").length - 2;

                String siglaAux = siglaValor.replaceAll("\\.", "");

                // The decimal point goes back at the shifted position. For "1.234.56", the digits
                // are "123456" and the index is 5 − 1 = 4, which gives "1234.56". Input with no
                // dot, such as "12", is left unchanged.
                if (posicaoUltimoPonto > 0) {
                    siglaAux = siglaAux.substring(0, posicaoUltimoPonto - decimalCount) +
                            "." + siglaAux.substring((posicaoUltimoPonto - decimalCount), siglaAux.length());
                }

                // Double.valueOf can fail, for example on "," which becomes "" after the dots are
                // stripped. The NumberFormatException path then falls back to the text search.
                try {
                    // testar o valor

                    sql = "   SELECT trs.* FROM " + getTableName() + " trs" +
                            "       WHERE" +
                            "         trs.valor = " + Double.valueOf(siglaAux) +
                            "      ORDER BY trs.data ASC ";

                } catch (NumberFormatException nfe) {
                    sql = null;
                }

            }

            if (sql == null) {
                // Spaces become SQL wildcards, so "padaria sao" becomes "%padaria%sao%" and
                // matches the words in order with anything between them.
                sigla = "%" + sigla.replaceAll("\\s+", "%") + "%";
                String sigla2 = removeAccents(sigla);

                sql = "   SELECT trs.* FROM " + getTableName() + " trs" +
                        "       LEFT JOIN categoria cat on cat._id = trs.categoriaId" +
                        "    WHERE ";

                // The accent-free clauses are added only when removing accents changed the
                // pattern. A search for "ção" then also matches "cao" in the description, the
                // category name or the note. The LEFT JOIN keeps uncategorised rows searchable by
                // description and note.
                if (!sigla.equals(sigla2)) {
                    sql += "      LOWER(trs.descricao) like '" + sigla2 + "' OR" +
                            "      LOWER(cat.nome) like '" + sigla2 + "' OR" +
                            "      LOWER(trs.nota) like '" + sigla2 + "' OR ";
                }

                sql += "          LOWER(trs.descricao) like '" + sigla + "' OR" +
                        "          LOWER(cat.nome) like '" + sigla + "' OR" +
                        "          LOWER(trs.nota) like '" + sigla + "'" +
                        "    ORDER BY trs.data ASC ";
            }


            cur = db.rawQuery(sql, null);

            // menorData starts at the end of the current month and is the upper date limit for
            // both the returned rows and the expansion.
            Long menorData = maiorData;

            List<Transaction> trsOrigemTmp = new ArrayList<>();

            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);

                if (pesquisarAteMaisUltima) {
                    Long auxDate = trs.getDate();

                    // For a series with a known count, its reach is the date of its last
                    // occurrence, not its start date.
                    if (trs.getPayerId() != null) {
                        auxDate = calcularDataParcela(trs.getDate(), trs.getUnit(), trs.getInvoiceId(), trs.getPayerId());
                    }

                    if (auxDate > menorData) {
                        menorData = auxDate;
                    }
                }

                trsOrigemTmp.add(trs);
            }

            // Keeps the limit at or after the end of the current month even when every match is
            // older.
            if (pesquisarAteMaisUltima) {
                menorData = Math.max(menorData, maiorData);
            }

            while (!trsOrigemTmp.isEmpty()) {

                Transaction trs = trsOrigemTmp.remove(0);

                // Rows that start after the limit contribute nothing, not even their first
                // occurrence.
                if (trs.getDate() > menorData) continue;

                if (trs.getInvoiceId() != null) {

                    Integer intervalo = trs.getInvoiceId();
                    Integer nrOcorrencias = trs.getPayerId();
                    Integer contId = trs.getDueDay();

                    RecurrenceUnit unit = RecurrenceUnit.parse(trs.getUnit());

                    Calendar behold = DateMoneyUtils.getCalendar(trs.getDate());
                    Calendar newdate = DateMoneyUtils.getCalendar(trs.getDate());
                    Calendar auxFimParcela = DateMoneyUtils.getCalendar(trs.getDate());

                    Calendar cTarget = DateMoneyUtils.getCalendar(trs.getDate());
                    cTarget.add(Calendar.DATE, -1);

                    Integer qtdOc = calcularOcorrencias(auxFimParcela, cTarget, unit, intervalo);

                    if (qtdOc != null) {
                        // verifica o limite de ocorrencias da trs original
                        if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias)) > 0) {
                            qtdOc = nrOcorrencias;
                        }

                        if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias) == 0)) {
                            // todas as ocorrencias desta trs foram realizadas
                            // antes da data filtrada
                            continue;
                        }

                        avancarData(newdate, behold, unit, intervalo * qtdOc);

                        if (contId != null) contId = contId + qtdOc;
                        if (nrOcorrencias != null) nrOcorrencias = nrOcorrencias - qtdOc;
                    }

                    // Occurrences are generated up to the limit or until the remaining count runs
                    // out. An open-ended series therefore fills every step up to menorData.
                    while (newdate.getTimeInMillis() <= menorData) {
                        // verificar a quantidade de ocorrencias
                        if (nrOcorrencias != null && nrOcorrencias.compareTo(0) <= 0) {
                            break;
                        }

                        trs = trs.clone();
                        trs.setDueDay(contId);
                        trs.setPayerId(nrOcorrencias);
                        trs.setDate(newdate.getTimeInMillis());
                        trs.setDueDate(auxFimParcela.getTimeInMillis());

                        if (contId != null) {
                            contId = (contId + 1);
                        }

                        if (nrOcorrencias != null) {
                            nrOcorrencias = nrOcorrencias - 1;
                        }

                        trsList.add(trs);

                        avancarData(newdate, behold, unit, intervalo);

                    }

                } else {
                    trsList.add(trs);
                }

            }

        } finally {
            if (cur != null) cur.close();
        }

        TreeMap<Integer, Long> contaAtualizacao = new TreeMap<>();

        for (Account2 account : new AccountManager2(context).loadAccounts(db)) {

            if (account.getUpdatedAt() != null) {
                contaAtualizacao.put(account.getAccountId(), account.getUpdatedAt());
            }
        }

        List<Transaction> trsFiltradas = new ArrayList<>();

        for (Transaction trs : trsList) {

            // ignora lançamentos posteriores à data registrada para a conta
            if (!contaAtualizacao.isEmpty()) {

                Long uc = contaAtualizacao.get(trs.getSourceAccountId());

                if (uc != null && trs.getDate().compareTo(uc) > 0) {
                    continue;
                }
            }

            trsFiltradas.add(trs);
        }

        // Reversing the ascending sort gives newest first.
        Collections.sort(trsFiltradas);
        Collections.reverse(trsFiltradas);

        return trsFiltradas;
    }

    /**
     * Lists an account's transactions from inicio, with recurring rows expanded. fim is compared
     * against invoice dates, not occurrence dates: with fim given, rows invoiced on or after fim
     * are also selected, and rows invoiced before fim are dropped.
     */
    public List<Transaction> listarPorContaPeriodo(SQLiteDatabase db, int contaId, long inicio, long fim) {
        List<Transaction> trsList;
        Cursor cur = null;

        // incluir transações que ocorreram até a data properiedade data
        // ou é uma transação recorrente de 01 a n ocorrencia (sem validar data final)
        String where = " trs WHERE ";

        List<String> args = new ArrayList<>();

        // The account filter comes first in the SQL, so its argument must be first in args, before
        // the inicio and fim dates.
        if (contaId > 0) {
            args.add(Integer.toString(contaId));
            where = where + " trs.contaOrigemId = ? ";
            where = where + " AND ";
        }

        where = where + " ( ";
        args.add(DateMoneyUtils.formatCompactDate(inicio));
        where = where + " ( ( trs.intervalo IS NULL AND trs.data >= ?)" +
                " OR " +
                " ( trs.intervalo IS NOT NULL ) ) ";

        // This OR widens the date clause so rows on a later invoice are selected even when their
        // own date is before inicio.
        if (fim != -1) {
            args.add(DateMoneyUtils.formatCompactDate(fim));
            where = where + " OR ( trs.dataFatura IS NOT NULL AND trs.dataFatura >= ? ) ";
        }

        where = where + " ) ";

        try {

            cur = queryWhere(db, where + " ORDER BY trs.data ", args.toArray(new String[]{}));

            trsList = new ArrayList<>();

            Calendar behold;

            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);

                // The Java-side check removes rows on an earlier invoice that the date clauses
                // still let through.
                if (fim != -1 && trs.getInvoiceDate() != null && trs.getInvoiceDate().compareTo(fim) < 0) {
                    continue;
                }

                Calendar newdate;

                // não é recorrente
                if (trs.getInvoiceId() == null) {
                    trsList.add(trs);
                    continue;
                }

                Integer intervalo = trs.getInvoiceId();
                Integer nrOcorrencias = trs.getPayerId();
                Integer contId = trs.getDueDay();

                RecurrenceUnit unit = RecurrenceUnit.parse(trs.getUnit());

                behold = DateMoneyUtils.getCalendar(trs.getDate());
                newdate = DateMoneyUtils.getCalendar(trs.getDate());

                Calendar cTarget = DateMoneyUtils.getCalendar(inicio);
                cTarget.add(Calendar.DATE, -1);

                // Occurrences before inicio are skipped exactly as in listarPorPeriodo.
                Integer qtdOc = calcularOcorrencias(newdate, cTarget, unit, intervalo);

                if (qtdOc != null) {
                    // verifica o limite de ocorrencias da trs original
                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias)) > 0) {
                        qtdOc = nrOcorrencias;
                    }

                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias) == 0)) {
                        // todas as ocorrencias desta trs foram realizadas
                        // antes da data filtrada
                        continue;
                    }

                    avancarData(newdate, behold, unit, intervalo * qtdOc);

                    if (contId != null) contId = contId + qtdOc;
                    if (nrOcorrencias != null) nrOcorrencias = nrOcorrencias - qtdOc;
                }

                // sem número de ocorrências gera apenas uma ocorrência
                do {

                    // verificar a quantidade de ocorrencias
                    if (nrOcorrencias != null && nrOcorrencias.compareTo(0) <= 0) {
                        break;
                    }

                    // The loop has no date limit. A series with a count yields all its remaining
                    // occurrences, and one without a count stops after a single clone because the
                    // loop condition is then false.
                    trs = trs.clone();
                    trs.setDueDay(contId);
                    trs.setPayerId(nrOcorrencias);
                    trs.setDate(newdate.getTimeInMillis());
                    trs.setDueDate(behold.getTimeInMillis());

                    if (contId != null) {
                        contId = (contId + 1);
                    }

                    if (nrOcorrencias != null) {
                        nrOcorrencias = nrOcorrencias - 1;
                    }

                    trsList.add(trs);

                    avancarData(newdate, behold, unit, intervalo);

                } while (nrOcorrencias != null);

            }

            Collections.sort(trsList);
        } finally {
            if (cur != null) cur.close();
        }

        return trsList;

    }

    /**
     * Returns the upcoming entries that fall on the next camasMaximas distinct dates from today,
     * with unpaid recurring series expanded. Entries dated after their account's updatedAt are
     * then removed. A "layer" is one distinct date, and the final trim counts layers rather than
     * entries.
     */
    public List<Transaction> listarProximosLancamentos(SQLiteDatabase db, int camasMaximas) {
        List<Transaction> trsLista = new ArrayList<>();

        Cursor cur = null;

        // pegar as proximas datas
        Long iniData = DateMoneyUtils.getToday().getTimeInMillis();

        try {

            String sql = "SELECT trs.data FROM " + getTableName() + " " +
                    " trs " +
                    "\tWHERE trs.data >= ? " +
                    "\tGROUP BY trs.data " +
                    "\tORDER BY trs.data ASC LIMIT ? ";

            // localizar o tempo em que começas a camadas de vencimento
            cur = db.rawQuery(sql, new String[]{DateMoneyUtils.formatCompactDate(iniData), String.valueOf(camasMaximas)});

            // The first and last of the next camasMaximas distinct dates form the window for
            // one-off rows. When there are no future dates, no one-off rows are loaded, but
            // recurring series are still expanded below.
            if (cur != null && cur.moveToFirst()) {
                Long dInicio = DateMoneyUtils.getParsedDateMillis(cur, 0);

                // moveToLast reads the last of the LIMITed dates, which is the far edge of the
                // window.
                cur.moveToLast();
                Long dLimite = DateMoneyUtils.getParsedDateMillis(cur, 0);

                // buscar todas as transacoes não recorrentes neste período
                if (dInicio != null && dLimite != null) {
                    // The date cursor is closed before its variable is reused, because the finally
                    // block only closes the last cursor assigned.
                    cur.close();
                    cur = queryWhere(db,
                            " trs " +
                                    "\tWHERE trs.unidade IS NULL " +
                                    "\t\tAND trs.data >= ? " +
                                    "\t\tAND trs.data <= ? ",
                            new String[]{DateMoneyUtils.formatCompactDate(dInicio),
                                    DateMoneyUtils.formatCompactDate(dLimite)});

                    while (cur != null && cur.moveToNext()) {
                        trsLista.add(criarDeCursor(cur));
                    }
                }
            }

            if (cur != null) cur.close();
            // Only unpaid recurring rows are expanded here. The earlier date query did not filter
            // on consolidado, so paid rows can still define the layer dates.
            cur = queryWhere(db,
                    " trs " +
                            "\tWHERE trs.consolidado = 0" +
                            "\t\tAND trs.unidade IS NOT NULL ", null);

            // maiorData is 0 until one series has filled its quota. From then on, later series
            // only produce dates up to where that series stopped.
            long maiorData = 0;

            while (cur != null && cur.moveToNext()) {


                Transaction trs = criarDeCursor(cur);

                if (trs.getInvoiceId() == null) continue;

                Integer intervalo = trs.getInvoiceId();
                Integer camada = 0;

                Integer nrOcorrencias = trs.getPayerId();
                Integer contId = trs.getDueDay();

                RecurrenceUnit unit = RecurrenceUnit.parse(trs.getUnit());

                Calendar newdate = DateMoneyUtils.getCalendar(trs.getDate());
                Calendar behold = DateMoneyUtils.getCalendar(trs.getDate());
                Calendar auxFimParcela = DateMoneyUtils.getCalendar(trs.getDate());

                Calendar cTarget = DateMoneyUtils.getCalendar(iniData);
                cTarget.add(Calendar.DATE, -1);

                Integer qtdOc = calcularOcorrencias(auxFimParcela, cTarget, unit, intervalo);

                if (qtdOc != null) {
                    // verifica o limite de ocorrencias da trs original
                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias)) > 0) {
                        qtdOc = nrOcorrencias;
                    }

                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias) == 0)) {
                        // todas as ocorrencias desta trs foram realizadas
                        // antes da data filtrada
                        continue;
                    }

                    avancarData(newdate, behold, unit, intervalo * qtdOc);

                    if (contId != null) contId = contId + qtdOc;
                    if (nrOcorrencias != null) nrOcorrencias = nrOcorrencias - qtdOc;
                }

                // camada starts at 0 and the test is <=, so one series can produce up to
                // camasMaximas + 1 occurrences. This loop can generate more entries than the final
                // trim keeps.
                while (camada <= camasMaximas
                        && (maiorData == 0 || newdate.getTimeInMillis() <= maiorData)) {
                    // verificar a quantidade de ocorrencias
                    if (nrOcorrencias != null && nrOcorrencias.compareTo(0) <= 0) {
                        break;
                    }

                    trs = trs.clone();
                    trs.setDueDay(contId);
                    trs.setPayerId(nrOcorrencias);
                    trs.setDate(newdate.getTimeInMillis());
                    trs.setDueDate(auxFimParcela.getTimeInMillis());

                    if (contId != null) {
                        contId = (contId + 1);
                    }

                    if (nrOcorrencias != null) {
                        nrOcorrencias = nrOcorrencias - 1;
                    }

                    camada = camada + 1;

                    trsLista.add(trs);

                    avancarData(newdate, behold, unit, intervalo);

                }


                // Records the next date the full series would have used. With a weekly series and
                // camasMaximas 3, this is the date after its fourth generated occurrence, and it
                // caps every series processed after it.
                if (camada >= camasMaximas) {
                    maiorData = newdate.getTimeInMillis();
                }

            }

        } finally {
            if (cur != null) cur.close();
        }

        Collections.sort(trsLista);

        // Walks the sorted list and counts distinct dates, keeping entries until a new date would
        // be layer camasMaximas + 1. With camasMaximas 2 and dates 5, 5, 8, 9, the first three
        // entries are kept.
        long data = 0;
        int contatCamada = 0;
        int ultimaPosicao = 0;

        for (Transaction trs : trsLista) {

            // delimitar com as camadas de vencimentos.
            if (trs.getDate() != data) {
                if (contatCamada == camasMaximas) {
                    break;
                }

                data = trs.getDate().longValue();
                contatCamada += 1;
            }

            ultimaPosicao++;
        }

        // subList keeps the prefix found above and works on the same list, not a copy.
        trsLista = trsLista.subList(0, ultimaPosicao);

        // Same account update-date filter as listarFiltrandoContas, applied after the layer trim.
        // Removed entries are not replaced, so fewer layers can remain.
        TreeMap<Integer, Long> contaAtualizacao = new TreeMap<>();

        for (Account2 account : new AccountManager2(context).loadAccounts(db)) {

            if (account.getUpdatedAt() != null) {
                contaAtualizacao.put(account.getAccountId(), account.getUpdatedAt());
            }
        }

        List<Transaction> trsFiltradas = new ArrayList<>();

        for (Transaction trs : trsLista) {

            // ignora lançamentos posteriores à data registrada para a conta
            if (!contaAtualizacao.isEmpty()) {

                Long uc = contaAtualizacao.get(trs.getSourceAccountId());

                if (uc != null && trs.getDate().compareTo(uc) > 0) {
                    continue;
                }
            }

            trsFiltradas.add(trs);
        }

        return trsFiltradas;
    }

    /**
     * Returns one-off rows with no invoice date, dated before menorData and linked to the account
     * as origin or destination. Transfer rows are kept only when their amount is negative. The
     * result is sorted by Transaction's compareTo.
     */
    public List<Transaction> listarNaoFaturadas(SQLiteDatabase db, int contaId, long menorData) {
        List<Transaction> trsList;
        Cursor cur = null;

        try {

            String sql = " trs  WHERE trs.dataFatura IS NULL " +
                    "\t\tAND trs.unidade IS NULL " +
                    "\t\tAND trs.data < ? " +
                    "     AND (" +
                    "          trs.contaOrigemId = ? OR" +
                    "          trs.contaDestinoId = ? " +
                    "     ) AND ( " +
                    "\t\t    trs.tipo != 'T' OR " +
                    "\t\t    trs.valor < 0 " +
                    " \t)";

            cur = queryWhere(db, sql, new String[]{DateMoneyUtils.formatCompactDate(menorData), String.valueOf(contaId), String.valueOf(contaId)});

            trsList = new ArrayList<>();

            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);
                trsList.add(trs);
            }

            Collections.sort(trsList);
        } finally {
            if (cur != null) cur.close();
        }

        return trsList;
    }

    /**
     * Returns up to 50 recent rows for the given accounts, or for the active unblocked accounts
     * when the list is null or empty. Rows without a sync timestamp come first, then by newest
     * sync timestamp.
     */
    public List<Transaction> listarUltimasPorContas(SQLiteDatabase db, List<Integer> codigoConta) {
        List<Transaction> trsList = new ArrayList<>();

        Cursor cur = null;

        try {

            String sql = " trs " +
                    "\tWHERE trs.contaOrigemId IN ( ? ) " +
                    "\t\tORDER BY CASE WHEN trs.syncTimestamp IS NULL THEN 0 ELSE 1 END, " +
                    "         trs.syncTimestamp DESC, trs.data DESC LIMIT 50; ";

            // Does not change the caller's list; the variable is pointed at a new list instead.
            if (codigoConta == null || codigoConta.isEmpty()) {
                AccountDao contaDao = new AccountDao(context);
                codigoConta = contaDao.findActiveUnblockedIds(db);
            }

            // The id list is written into the SQL instead of being bound, because one "?" cannot
            // stand for several values. String.valueOf gives "[1, 4]", and the brackets are
            // removed to leave "1, 4".
            sql = sql.replaceFirst("\\?", String.valueOf(codigoConta).replaceAll("[\\[\\]]", ""));

            cur = queryWhere(db, sql, null);

            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);
                trsList.add(trs);
            }
        } finally {
            if (cur != null) cur.close();
        }

        // Re-sorts the 50 rows in Java. Two stamped rows are ordered by newest timestamp, two
        // unstamped rows by newest date, and an unstamped row always comes before a stamped one
        // (−1 when o1 lacks a timestamp).
        Collections.sort(trsList, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction o1, Transaction o2) {
                // mais recente acima
                if ((o1.getSyncTimestamp() != null) && (o2.getSyncTimestamp() != null)) {
                    return (o2.getSyncTimestamp().compareTo(o1.getSyncTimestamp()));
                }

                if (o1.getSyncTimestamp() == null && o2.getSyncTimestamp() == null) {
                    return (o2.getDate().compareTo(o1.getDate()));
                }

                if (o1.getSyncTimestamp() == null) {
                    return -1;
                }

                return 1;
            }
        });

        return trsList;
    }

    /**
     * Returns unpaid entries dated up to data, newest first, with recurring rows expanded. The
     * window starts at the oldest date that has an unpaid row. Entries after their account's
     * updatedAt are removed.
     */
    public List<Transaction> listarPendentesAte(SQLiteDatabase db, long data) {
        List<Transaction> trsList = new ArrayList<>();

        Cursor cur = null;

        try {
            // localiza as datas com transações não consolidadas até a data informada
            String sql = "SELECT trs.data FROM " + getTableName() + " " +
                    " trs " +
                    "\tWHERE trs.consolidado = 0" +
                    "\t\tAND trs.data <= ? " +
                    "\tGROUP BY trs.data " +
                    "\tORDER BY trs.data DESC ";

            // Dates are ordered DESC, so moveToLast below gives the oldest unpaid date, which
            // becomes the window start.
            cur = db.rawQuery(sql, new String[]{DateMoneyUtils.formatCompactDate(data)});

            if (cur != null && cur.moveToFirst()) {

                // An empty result skips everything below, and the empty list is returned.
                cur.moveToLast();
                Long dInicio = DateMoneyUtils.getParsedDateMillis(cur, 0);

                if (dInicio == null) return trsList;

                cur.close();
                // One-off unpaid rows are picked directly by date range. Recurring rows go through
                // the expansion below instead.
                cur = queryWhere(db,
                        " trs " +
                                "\tWHERE trs.consolidado = 0 " +
                                "\t\tAND trs.unidade IS NULL " +
                                "\t\tAND trs.data >= ? " +
                                "\t\tAND trs.data <= ? ",
                        new String[]{DateMoneyUtils.formatCompactDate(dInicio), DateMoneyUtils.formatCompactDate(data)});

                while (cur != null && cur.moveToNext()) {
                    trsList.add(criarDeCursor(cur));
                }

                if (cur != null) cur.close();

                // A recurring row is selected when its series started on or before data. Its
                // occurrences before dInicio are skipped below.
                cur = queryWhere(db,
                        " trs " +
                                "\tWHERE trs.consolidado = 0 " +
                                "\t\tAND trs.unidade IS NOT NULL " +
                                "\t\tAND trs.data <= ? ",
                        new String[]{DateMoneyUtils.formatCompactDate(data)});

                while (cur != null && cur.moveToNext()) {
                    Transaction trs = criarDeCursor(cur);

                    if (trs.getInvoiceId() == null) continue;

                    Integer intervalo = trs.getInvoiceId();
                    Integer nrOcorrencias = trs.getPayerId();
                    Integer contId = trs.getDueDay();

                    RecurrenceUnit unit = RecurrenceUnit.parse(trs.getUnit());

                    Calendar behold = DateMoneyUtils.getCalendar(trs.getDate());
                    Calendar newdate = DateMoneyUtils.getCalendar(trs.getDate());
                    Calendar auxFimParcela = DateMoneyUtils.getCalendar(trs.getDate());

                    // The stop is the day before dInicio, so occurrences dated on dInicio are
                    // kept.
                    Calendar cTarget = DateMoneyUtils.getCalendar(dInicio);
                    cTarget.add(Calendar.DATE, -1);

                    Integer qtdOc = calcularOcorrencias(auxFimParcela, cTarget, unit, intervalo);

                    if (qtdOc != null) {
                        // verifica o limite de ocorrencias da trs original
                        if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias)) > 0) {
                            qtdOc = nrOcorrencias;
                        }

                        if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias) == 0)) {
                            continue;
                        }

                        avancarData(newdate, behold, unit, intervalo * qtdOc);

                        if (contId != null) contId = contId + qtdOc;
                        if (nrOcorrencias != null) nrOcorrencias = nrOcorrencias - qtdOc;
                    }

                    // Occurrences are generated up to and including data, or until the remaining
                    // count runs out.
                    while (newdate.getTimeInMillis() <= data) {
                        // verificar a quantidade de ocorrencias
                        if (nrOcorrencias != null && nrOcorrencias.compareTo(0) <= 0) {
                            break;
                        }

                        trs = trs.clone();
                        trs.setDueDay(contId);
                        trs.setPayerId(nrOcorrencias);
                        trs.setDate(newdate.getTimeInMillis());
                        trs.setDueDate(auxFimParcela.getTimeInMillis());

                        if (contId != null) {
                            contId = (contId + 1);
                        }

                        if (nrOcorrencias != null) {
                            nrOcorrencias = nrOcorrencias - 1;
                        }

                        trsList.add(trs);

                        avancarData(newdate, behold, unit, intervalo);

                    }
                }

            }

        } finally {
            if (cur != null) cur.close();
        }

        TreeMap<Integer, Long> contaAtualizacao = new TreeMap<>();

        for (Account2 account : new AccountManager2(context).loadAccounts(db)) {

            if (account.getUpdatedAt() != null) {
                contaAtualizacao.put(account.getAccountId(), account.getUpdatedAt());
            }
        }

        List<Transaction> trsFiltradas = new ArrayList<>();

        for (Transaction trs : trsList) {

            // ignora lançamentos posteriores à data registrada para a conta
            if (!contaAtualizacao.isEmpty()) {

                Long uc = contaAtualizacao.get(trs.getSourceAccountId());

                if (uc != null && trs.getDate().compareTo(uc) > 0) {
                    continue;
                }
            }

            trsFiltradas.add(trs);
        }


        // Sort then reverse gives newest first, the same as buscarPorTexto.
        Collections.sort(trsFiltradas);
        Collections.reverse(trsFiltradas);

        return trsFiltradas;
    }

    /**
     * Returns the entries whose reminder date falls between inicio and fim, where the reminder
     * date is the entry date minus lembrete days. One-off rows are filtered in SQL. Recurring rows
     * are expanded in Java, and each occurrence is checked the same way. The result is ordered by
     * reminder date, latest first.
     */
    public List<Transaction> listarLembretes(SQLiteDatabase db, long inicio, long fim) {
        List<Transaction> trsList = new ArrayList<>();

        Calendar cInicio = DateMoneyUtils.getCalendar(inicio); // data referência
        Calendar cFinal = DateMoneyUtils.getCalendar(fim);

        Calendar cAux = DateMoneyUtils.getCalendar(fim);
        // Entries up to eight days after fim are searched so that one due shortly after fim, whose
        // reminder falls inside the window, is still found.
        cAux.add(Calendar.DATE, 8); // usado para pesquisar um período a mais

        Cursor cur = null;

        try {

            // The substr calls split data as four year digits, two month digits and the day.
            // julianday then subtracts lembrete days, and the result is compared with
            // ISO-formatted bounds.
            String sql = " trs " +
                    "\tWHERE trs.lembrete > 0 " +
                    "\t\tAND trs.unidade IS NULL " +
                    "\t\tAND trs.data > ? " +
                    "\t\tAND trs.data < ? " +
                    "\t\tAND date( julianday( substr(trs.data, 1, 4) || '-' || " +
                    "\t\t\t\tsubstr(trs.data, 5, 2)  || '-' ||  substr(trs.data, 7) ) - trs.lembrete ) BETWEEN ? AND ? ";

            cur = queryWhere(db, sql,
                    new String[]{DateMoneyUtils.formatCompactDate(cInicio.getTimeInMillis()),
                            DateMoneyUtils.formatCompactDate(cAux.getTimeInMillis()),
                            DateMoneyUtils.formatIsoDate(cInicio.getTimeInMillis()),
                            DateMoneyUtils.formatIsoDate(cFinal.getTimeInMillis())});

            while (cur != null && cur.moveToNext()) {
                trsList.add(criarDeCursor(cur));
            }

            if (cur != null) cur.close();


            // For recurring rows the SQL only checks that the series' first reminder is on or
            // before fim. Which occurrences actually fit is decided below.
            sql = " trs " +
                    "\tWHERE trs.lembrete > 0 " +
                    "\t\tAND trs.unidade IS NOT NULL " +
                    "\t\tAND trs.data < ? " +
                    "\t\tAND date( julianday( substr(trs.data, 1, 4) || '-' || " +
                    "\t\t\t\tsubstr(trs.data, 5, 2)  || '-' ||  substr(trs.data, 7) ) - trs.lembrete ) <= ? ";

            cur = queryWhere(db, sql,
                    new String[]{DateMoneyUtils.formatCompactDate(cAux.getTimeInMillis()),
                            DateMoneyUtils.formatIsoDate(cFinal.getTimeInMillis())});

            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);

                if (trs.getInvoiceId() == null) continue;

                Integer dias = trs.getOrder();
                Integer intervalo = trs.getInvoiceId();
                Integer nrOcorrencias = trs.getPayerId();
                Integer contId = trs.getDueDay();

                RecurrenceUnit unit = RecurrenceUnit.parse(trs.getUnit());

                Calendar behold = DateMoneyUtils.getCalendar(trs.getDate());
                Calendar newdate = DateMoneyUtils.getCalendar(trs.getDate());
                Calendar auxFimParcela = DateMoneyUtils.getCalendar(trs.getDate());

                // The stop here is cInicio itself, not the day before, so an occurrence dated
                // exactly on inicio counts among the skipped ones.
                Integer qtdOc = calcularOcorrencias(auxFimParcela, cInicio, unit, intervalo);

                if (qtdOc != null) {
                    // verifica o limite de ocorrencias da trs original
                    if (nrOcorrencias != null && qtdOc > nrOcorrencias) {
                        qtdOc = nrOcorrencias;
                    }

                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias) == 0)) {
                        continue;
                    }

                    avancarData(newdate, behold, unit, intervalo * qtdOc);

                    if (contId != null) contId = contId + qtdOc;
                    if (nrOcorrencias != null) nrOcorrencias = nrOcorrencias - qtdOc;
                }

                // Occurrences are walked up to fim + lembrete days, the latest due date whose
                // reminder can still fall on fim. lembrete is greater than 0 by the query, so dias
                // is never null.
                Calendar limiteParcela = DateMoneyUtils.getCalendar(cFinal.getTimeInMillis());
                limiteParcela.add(Calendar.DATE, dias);

                while (newdate.compareTo(limiteParcela) <= 0) {

                    // verificar a quantidade de ocorrencias
                    if (nrOcorrencias != null && nrOcorrencias.compareTo(0) <= 0) {
                        break;
                    }

                    trs = trs.clone();
                    trs.setDueDay(contId);
                    trs.setPayerId(nrOcorrencias);
                    trs.setDate(newdate.getTimeInMillis());
                    trs.setDueDate(auxFimParcela.getTimeInMillis());

                    Calendar cAux2 = DateMoneyUtils.getCalendar(newdate.getTimeInMillis());
                    cAux2.add(Calendar.DATE, -dias);

                    // Only occurrences whose reminder date is inside the window are kept. With
                    // dias 3 and fim 20 Jun, an occurrence on 22 Jun has its reminder on 19 Jun
                    // and is included.
                    if (cAux2.compareTo(cInicio) >= 0 && cAux2.compareTo(cFinal) <= 0) {
                        trsList.add(trs);
                    }

                    if (contId != null) {
                        contId = (contId + 1);
                    }

                    if (nrOcorrencias != null) {
                        nrOcorrencias = nrOcorrencias - 1;
                    }

                    avancarData(newdate, behold, unit, intervalo);

                }


            }

        } finally {
            if (cur != null) cur.close();
        }

        // Orders by reminder date, latest first (the comparison is negated), and breaks ties with
        // Transaction's compareTo.
        Collections.sort(trsList, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction o1, Transaction o2) {

                if (o2 == null) return 1;

                Calendar c1 = DateMoneyUtils.getCalendar(o1.getDate());
                int int1 = o1.getOrder();
                c1.add(Calendar.DATE, -int1);

                Calendar c2 = DateMoneyUtils.getCalendar(o2.getDate());
                int int2 = o2.getOrder();
                c2.add(Calendar.DATE, -int2);

                int cmp = c1.compareTo(c2);

                if (cmp != 0) return cmp * -1;

                return o1.compareTo(o2);
            }
        });

        return trsList;
    }

    /**
     * Inserts when trs has no id. Otherwise it loads the stored row, records the sync action and
     * rewrites the row. A transfer counterpart is created, updated or deleted so that the pair
     * stays consistent with the new type. The return value is the result of the final insert.
     */
    public long salvar(SQLiteDatabase db, Transaction trs, ActionType action) {
        if (trs.getTransactionId() == null) {
            return inserirComHistorico(db, trs, action);
        } else {
            // The stored row, not trs, tells whether the entry was a transfer before this edit and
            // which counterpart it was linked to.
            Transaction trsUpdate = buscarPorIdNoBanco(db, trs.getTransactionId());

            // For updates, the sync record is written before the counterpart changes. The group id
            // seen by SyncDao is therefore the one trs had on entry.
            if (action != null) {
                new SyncDao(context).saveTransaction(db, action, trs);
            }

            ContentValues values = toContentValues(db, trs);

            AccountTransactionType tpTransfeAux = AccountTransactionType.TRANSFERENCIA;
            // Counterpart work is needed when the entry was a transfer, is becoming one, or both.
            boolean editarTransferencia = tpTransfeAux.matches(trsUpdate.getType())
                    || tpTransfeAux.matches(trs.getType());

            if (editarTransferencia) {
                Transaction trsTransferencia = null;

                // The counterpart is found through the stored row's transferenciaId, not through
                // trs, which may carry a stale or empty group id.
                if (tpTransfeAux.matches(trsUpdate.getType())) {
                    trsTransferencia = buscarPorIdNoBanco(db, trsUpdate.getGroupId());
                }

                // A transfer changed into another type loses its counterpart row. Its own row is
                // then rewritten below as an ordinary entry.
                if (trsTransferencia != null && !tpTransfeAux.matches(trs.getType())) {
                    String where = "_id=?";
                    String[] args = new String[]{String.valueOf(trsTransferencia.getTransactionId())};
                    deleteWhere(db, where, args);
                } else {
                    // insere ou substitui a transação de contrapartida
                    ContentValues valuesTransfe = new ContentValues(values);
                    // The counterpart is rebuilt from the edited values: the amount is negated,
                    // the accounts are swapped, and it links back to this entry's id.
                    DateMoneyUtils.putDecimal(valuesTransfe, "valor", trs.getAmount().negate());
                    DateMoneyUtils.putLong(valuesTransfe, "transferenciaId", trs.getTransactionId().longValue());
                    DateMoneyUtils.putInteger(valuesTransfe, "contaOrigemId", trs.getTargetAccountId());
                    DateMoneyUtils.putInteger(valuesTransfe, "contaDestinoId", trs.getSourceAccountId());

                    Integer id_transf = null;

                    if (trsTransferencia != null) {
                        id_transf = trsTransferencia.getTransactionId();
                    }

                    // Reusing the existing counterpart's _id and syncId rewrites that row in
                    // place. A null _id creates a new counterpart when an ordinary entry becomes a
                    // transfer.
                    DateMoneyUtils.putInteger(valuesTransfe, "_id", id_transf);
                    DateMoneyUtils.putLong(valuesTransfe, "syncId", (trsTransferencia != null ? trsTransferencia.getSyncId() : null));

                    long idTransf = insert(db, valuesTransfe);

                    // The counterpart's id becomes this entry's group id, on trs and in the values
                    // written next, so the link runs both ways.
                    trs.setGroupId((int) idTransf);

                    DateMoneyUtils.putInteger(values, "transferenciaId", trs.getGroupId());

                }

            }

            return insert(db, values);
        }
    }

    /**
     * A yes/no form of listarLembretes limited to the active unblocked accounts. It runs on the
     * shared database from DatabaseHelper and returns true at the first one-off row or generated
     * occurrence whose reminder date falls in the window.
     */
    public boolean existeLembrete(long inicio, long fim) {

        SQLiteDatabase db = DatabaseHelper.getInstance(context);

        Calendar cInicio = DateMoneyUtils.getCalendar(inicio); // data referência
        Calendar cFinal = DateMoneyUtils.getCalendar(fim);

        Calendar cAux = DateMoneyUtils.getCalendar(fim);
        cAux.add(Calendar.DATE, 8); // usado para pesquisar um período a mais

        Cursor cur = null;

        try {

            AccountDao contaDao = new AccountDao(context);
            List<Integer> codigoConta = contaDao.findActiveUnblockedIds(db);

            String sql = " trs " +
                    "\tWHERE trs.lembrete > 0 " +
                    "\t\tAND trs.unidade IS NULL " +
                    "\t\tAND trs.contaOrigemId IN ( ? ) " +
                    "\t\tAND trs.data > ? " +
                    "\t\tAND trs.data < ? " +
                    "\t\tAND date( julianday( substr(trs.data, 1, 4) || '-' || " +
                    "\t\t\t\tsubstr(trs.data, 5, 2)  || '-' ||  substr(trs.data, 7) ) - trs.lembrete ) BETWEEN ? AND ? ";

            // The account id list replaces only the first "?", so the remaining four placeholders
            // still line up with the four bound arguments.
            sql = sql.replaceFirst("\\?", String.valueOf(codigoConta).replaceAll("[\\[\\]]", ""));

            cur = queryWhere(db, sql,
                    new String[]{DateMoneyUtils.formatCompactDate(cInicio.getTimeInMillis()),
                            DateMoneyUtils.formatCompactDate(cAux.getTimeInMillis()),
                            DateMoneyUtils.formatIsoDate(cInicio.getTimeInMillis()),
                            DateMoneyUtils.formatIsoDate(cFinal.getTimeInMillis())});

            // getCount is enough here, since any one-off row returned already satisfies the
            // reminder window in SQL.
            if (cur != null && cur.getCount() > 0) {
                return true;
            }

            if (cur != null) cur.close();

            sql = " trs " +
                    "\tWHERE trs.lembrete > 0 " +
                    "\t\tAND trs.unidade IS NOT NULL " +
                    "\t\tAND trs.contaOrigemId IN ( ? ) " +
                    "\t\tAND trs.data < ? " +
                    "\t\tAND date( julianday( substr(trs.data, 1, 4) || '-' || " +
                    "\t\t\t\tsubstr(trs.data, 5, 2)  || '-' ||  substr(trs.data, 7) ) - trs.lembrete ) <= ? ";

            sql = sql.replaceFirst("\\?", String.valueOf(codigoConta).replaceAll("[\\[\\]]", ""));

            cur = queryWhere(db, sql,
                    new String[]{DateMoneyUtils.formatCompactDate(cAux.getTimeInMillis()),
                            DateMoneyUtils.formatIsoDate(cFinal.getTimeInMillis())});


            while (cur != null && cur.moveToNext()) {
                Transaction trs = criarDeCursor(cur);

                if (trs.getInvoiceId() == null) continue;

                Integer dias = trs.getOrder();
                Integer intervalo = trs.getInvoiceId();
                Integer nrOcorrencias = trs.getPayerId();
                Integer contId = trs.getDueDay();

                RecurrenceUnit unit = RecurrenceUnit.parse(trs.getUnit());

                Calendar behold = DateMoneyUtils.getCalendar(trs.getDate());
                Calendar newdate = DateMoneyUtils.getCalendar(trs.getDate());
                Calendar auxFimParcela = DateMoneyUtils.getCalendar(trs.getDate());

                Integer qtdOc = calcularOcorrencias(auxFimParcela, cInicio, unit, intervalo);

                if (qtdOc != null) {
                    // verifica o limite de ocorrencias da trs original
                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias)) > 0) {
                        qtdOc = nrOcorrencias;
                    }

                    if (nrOcorrencias != null && (qtdOc.compareTo(nrOcorrencias) == 0)) {
                        continue;
                    }

                    avancarData(newdate, behold, unit, intervalo * qtdOc);

                    if (contId != null) contId = contId + qtdOc;
                    if (nrOcorrencias != null) nrOcorrencias = nrOcorrencias - qtdOc;
                }

                Calendar limiteParcela = DateMoneyUtils.getCalendar(cFinal.getTimeInMillis());
                limiteParcela.add(Calendar.DATE, dias);

                while (newdate.compareTo(limiteParcela) <= 0) {

                    // verificar a quantidade de ocorrencias
                    if (nrOcorrencias != null && nrOcorrencias.compareTo(0) <= 0) {
                        break;
                    }

                    trs = trs.clone();
                    trs.setDueDay(contId);
                    trs.setPayerId(nrOcorrencias);
                    trs.setDate(newdate.getTimeInMillis());
                    trs.setDueDate(auxFimParcela.getTimeInMillis());

                    Calendar cAux2 = DateMoneyUtils.getCalendar(newdate.getTimeInMillis());
                    cAux2.add(Calendar.DATE, -dias);

                    // Returning from inside the loop still closes the cursor, through the finally
                    // block.
                    if (cAux2.compareTo(cInicio) >= 0 && cAux2.compareTo(cFinal) <= 0) {
                        return true;
                    }

                    if (contId != null) {
                        contId = (contId + 1);
                    }

                    if (nrOcorrencias != null) {
                        nrOcorrencias = nrOcorrencias - 1;
                    }

                    avancarData(newdate, behold, unit, intervalo);

                }

            }

        } finally {
            if (cur != null) cur.close();
        }

        return false;
    }

    /**
     * Moves every row in a category to the category of type SEM_CATEGORIA. This is done with one
     * UPDATE, so no sync records are written.
     */
    public void moverParaSemCategoria(SQLiteDatabase db, long categoriaId) {
        CategoryDao categoryDao = new CategoryDao(context);

        Integer semCategoriaId = categoryDao.findByType(db, CategoryType.SEM_CATEGORIA.getCode())
                .getCategoryId();

        String sql = "UPDATE transacao SET categoriaId = " + semCategoriaId +
                " WHERE categoriaId = " + categoriaId + ";";

        db.execSQL(sql);
    }

    /**
     * Deletes one entry, or both rows of a transfer. A sync record is written only when the entry
     * has both a sync id and a sync timestamp. The result is true only when the expected number of
     * rows was deleted.
     */
    public boolean excluir(SQLiteDatabase db, Transaction trs) {

        if (trs.getSyncId() != null && trs.getSyncTimestamp() != null) {
            new SyncDao(context).saveTransaction(db, ActionType.DELETAR, trs);
        }

        if (AccountTransactionType.TRANSFERENCIA.matches(trs.getType())) {

            // Deletes the entry and its counterpart through the group id in one statement, and
            // reports success only when both rows went.
            int deletedRows = deleteWhere(db, "_id IN (?,?)", new String[]{String.valueOf(trs.getTransactionId()),
                    String.valueOf(trs.getGroupId())});

            return deletedRows == 2;
        }

        int deletedRows = deleteById(db, trs.getTransactionId());

        return deletedRows == 1;
    }

    public void removerPorConta(SQLiteDatabase db, long contaId) {

        // Runs before the update below, so once it is done no row has this account as origin. The
        // update then only touches rows held by other accounts.
        deleteWhere(db, "contaOrigemId = " + contaId, null);

        CategoryDao categoryDao = new CategoryDao(context);

        Integer semCategoriaId = categoryDao.findByType(db, CategoryType.SEM_CATEGORIA.getCode())
                .getCategoryId();

        // Rows in other accounts that still point at the deleted account become ordinary entries.
        // The link and destination are cleared, the category becomes SEM_CATEGORIA, and the sign
        // becomes the type: a −50 row becomes type 'D' with value 50, and a positive row becomes
        // 'R'.
        String sql = "UPDATE transacao SET " +
                "\t\tcontaDestinoId = null, " +
                "\t\ttransferenciaId = null, " +
                "\t\tcategoriaId = " + semCategoriaId + ", " +
                " \ttipo = CASE WHEN valor < 0 THEN 'D' ELSE 'R' END, " +
                " \tvalor = CASE WHEN valor < 0 THEN (valor * -1) ELSE valor END " +
                "   WHERE _id in ( " +
                " \tSELECT trs._id FROM transacao trs " +
                " \t\tWHERE trs.contaDestinoId = " + contaId +
                "   ); ";

        db.execSQL(sql);
    }

    /**
     * Deletes the row whose syncId equals the argument and, when that row is a transfer, the row
     * named in its transferenciaId. The parameter is compared with syncId even though it is named
     * groupId.
     */
    public void excluirPorSyncId(SQLiteDatabase db, Long groupId) {

        deleteWhere(db, " _id = ( " +
                " select t.transferenciaId from transacao t " +
                "\t\tWHERE t.tipo = 'T' AND t.syncId = ? " +
                " ) OR syncId = ? ", new String[]{String.valueOf(groupId), String.valueOf(groupId)});
    }

    /**
     * Sets syncId on every row whose transferenciaId equals groupId, that is, the rows linked to
     * that id.
     */
    public void atualizarSyncId(SQLiteDatabase db, long groupId, long syncId) {
        ContentValues values = new ContentValues();

        DateMoneyUtils.putLong(values, "syncId", syncId);

        db.update("transacao", values, "transferenciaId = ?",
                new String[]{String.valueOf(groupId)});
    }

    /**
     * Net balance of an account's one-off rows dated from inicioPeriodo up to, but not including,
     * fimPeriodo. DESPESA rows are subtracted and every other type is added with its stored sign.
     * For example, income 100, expense 30 and a transfer row of −20 give 100 − 30 − 20 = 50.
     */
    public BigDecimal calcularSaldoPeriodo(SQLiteDatabase db, int contaId, long inicioPeriodo, long fimPeriodo) {
        Cursor cur = null;
        BigDecimal bdTotal = new BigDecimal("0.00");

        try {
            String sql = " trs " +
                    "\tWHERE trs.intervalo IS NULL " +
                    "     AND trs.contaOrigemId = ? " +
                    "\t\tAND trs.data >= ? " +
                    "\t\tAND trs.data < ? ";

            cur = queryWhere(db, sql, new String[]{String.valueOf(contaId),
                    DateMoneyUtils.formatCompactDate(inicioPeriodo),
                    DateMoneyUtils.formatCompactDate(fimPeriodo)});

            while (cur.moveToNext()) {
                Character tipo_aux = DateMoneyUtils.getCharacter(cur, cur.getColumnIndex("tipo"));

                BigDecimal valorTrs = DateMoneyUtils.getBigDecimal(cur, cur.getColumnIndex("valor"));

                // Transfers are not DESPESA, so they go through add, and a negative stored value
                // reduces the total.
                if (AccountTransactionType.DESPESA.matches(tipo_aux)) {
                    bdTotal = bdTotal.subtract(valorTrs);
                } else {
                    bdTotal = bdTotal.add(valorTrs);
                }

            }
        } finally {
            if (cur != null) cur.close();
        }

        return bdTotal;
    }

    /**
     * Net total of an account's one-off rows dated after dataInicio whose invoice date is on or
     * before dataFim, with the same sign rule as calcularSaldoPeriodo.
     */
    public BigDecimal calcularTotalFaturado(SQLiteDatabase db, int contaId, long dataInicio, long dataFim) {
        Cursor cur = null;
        BigDecimal bdTotal = new BigDecimal("0.00");

        try {


            String sql = " trs  WHERE trs.intervalo IS NULL " +
                    "     AND trs.contaOrigemId = ? " +
                    "     AND trs.data > ? " +
                    "     AND trs.dataFatura IS NOT NULL AND trs.dataFatura <= ? ";

            cur = queryWhere(db, sql, new String[]{Integer.toString(contaId),
                            DateMoneyUtils.formatCompactDate(dataInicio),
                            DateMoneyUtils.formatCompactDate(dataFim)});

            while (cur.moveToNext()) {
                Character tipo_aux = DateMoneyUtils.getCharacter(cur, cur.getColumnIndex("tipo"));

                BigDecimal valorTrs = DateMoneyUtils.getBigDecimal(cur, cur.getColumnIndex("valor"));

                if (AccountTransactionType.DESPESA.matches(tipo_aux)) {
                    bdTotal = bdTotal.subtract(valorTrs);
                } else {
                    bdTotal = bdTotal.add(valorTrs);
                }

            }
        } finally {
            if (cur != null) cur.close();
        }

        return bdTotal;
    }

    /**
     * Net total of an account's one-off rows dated on or before dataInicio whose invoice date is
     * after dataFim. The first bound argument limits the row date and the second limits the
     * invoice date.
     */
    public BigDecimal calcularTotalPendenteFatura(SQLiteDatabase db, int contaId, long dataInicio, long dataFim) {
        Cursor cur = null;
        BigDecimal bdTotal = new BigDecimal("0.00");

        try {

            String sql = " trs  WHERE trs.intervalo IS NULL " +
                    "     AND trs.contaOrigemId = ? " +
                    "     AND trs.data <= ? " +
                    "     AND trs.dataFatura IS NOT NULL AND trs.dataFatura > ? ";

            cur = queryWhere(db, sql, new String[]{Integer.toString(contaId),
                            DateMoneyUtils.formatCompactDate(dataInicio),
                            DateMoneyUtils.formatCompactDate(dataFim)});

            while (cur.moveToNext()) {
                Character tipo_aux = DateMoneyUtils.getCharacter(cur, cur.getColumnIndex("tipo"));

                BigDecimal valorTrs = DateMoneyUtils.getBigDecimal(cur, cur.getColumnIndex("valor"));

                if (AccountTransactionType.DESPESA.matches(tipo_aux)) {
                    bdTotal = bdTotal.subtract(valorTrs);
                } else {
                    bdTotal = bdTotal.add(valorTrs);
                }

            }
        } finally {
            if (cur != null) cur.close();
        }

        return bdTotal;
    }

    /**
     * Sums recurring rows for an account up to dataFinal. Each row adds its amount times the
     * number of occurrences through dataFinal, capped by nrOcorrencias, and DESPESA rows subtract.
     * A monthly 100 expense from 5 Jan with dataFinal 20 Mar counts 3 occurrences, giving −300, or
     * −200 if it has only 2 occurrences.
     */
    public BigDecimal calcularTotalRecorrentes(SQLiteDatabase db, int contaId, long dataFinal) {

        Cursor cur = null;
        BigDecimal bdTotal = new BigDecimal("0.00");

        try {

            String sql = " trs " +
                    "\tWHERE trs.intervalo IS NOT NULL " +
                    "AND trs.contaOrigemId = ? " +
                    "AND trs.data <= ? ";

            cur = queryWhere(db, sql, new String[]{String.valueOf(contaId),
                    DateMoneyUtils.formatCompactDate(dataFinal)});

            while (cur.moveToNext()) {

                Calendar cTarget = DateMoneyUtils.getCalendar(dataFinal);

                Integer ocorrencia_aux = DateMoneyUtils.getInteger(cur, cur.getColumnIndex("intervalo"));

                // Unlike the list methods, the stop is dataFinal itself, so this counts the
                // occurrences up to and including it, not the ones before a window.
                Integer qtdOc = calcularOcorrencias(DateMoneyUtils.getCalendar(DateMoneyUtils.getParsedDateMillis(cur, cur.getColumnIndex("data"))),
                        cTarget,
                        RecurrenceUnit.parse(DateMoneyUtils.getCharacter(cur, cur.getColumnIndex("unidade"))),
                        ocorrencia_aux);

                if (qtdOc != null) {

                    Character tipo_aux = DateMoneyUtils.getCharacter(cur, cur.getColumnIndex("tipo"));

                    BigDecimal valorTrs = DateMoneyUtils.getBigDecimal(cur, cur.getColumnIndex("valor"));

                    ocorrencia_aux = DateMoneyUtils.getInteger(cur, cur.getColumnIndex("nrOcorrencias"));

                    // limita ao número de ocorrências da transação
                    if (ocorrencia_aux != null && qtdOc > ocorrencia_aux) {
                        // The same variable first holds intervalo for the count, then
                        // nrOcorrencias for the cap.
                        qtdOc = ocorrencia_aux;
                    }

                    if (AccountTransactionType.DESPESA.matches(tipo_aux)) {
                        bdTotal = bdTotal.subtract((valorTrs.multiply(new BigDecimal(qtdOc))));
                    } else {
                        bdTotal = bdTotal.add((valorTrs.multiply(new BigDecimal(qtdOc))));
                    }
                }

            }
        } finally {
            if (cur != null) cur.close();
        }

        return bdTotal;

    }

    /**
     * Uses the shared database from DatabaseHelper, for callers that have no SQLiteDatabase at
     * hand.
     */
    public Transaction buscarPorId(int id) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return buscarPorIdNoBanco(db, id);
    }

    /**
     * Returns null when no row has that id.
     */
    public Transaction buscarPorIdNoBanco(SQLiteDatabase db, int id) {
        Cursor cur = null;
        Transaction trs = null;

        try {
            cur = queryById(db, id);

            if (cur != null && cur.moveToNext()) {
                trs = criarDeCursor(cur);
            }
        } finally {
            if (cur != null) cur.close();
        }

        return trs;
    }

    /**
     * Loads one row by id and swaps its group id for the counterpart's syncId, found through the
     * self join on transferenciaId. Callers therefore get the counterpart's sync identity, not its
     * local id. Returns null when the row does not exist; the group id is null when there is no
     * counterpart.
     */
    public Transaction buscarComSyncTransferencia(SQLiteDatabase db, Integer id) {
        Cursor cursor = null;
        Transaction trs;

        try {
            String sql = " SELECT trs.*, " +
                    "\t\t   transf.syncId AS transfSyncId " +
                    "\t\tFROM transacao trs " +
                    "\tLEFT JOIN transacao transf ON transf._id = trs.transferenciaId " +
                    "\t\tWHERE trs._id = ? LIMIT 1 ";


            cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});

            if (cursor != null && cursor.moveToNext()) {
                trs = criarDeCursor(cursor);
                trs.setGroupId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("transfSyncId")));
            } else {
                return null;
            }

        } finally {
            if (cursor != null) cursor.close();
        }

        return trs;
    }

    /**
     * Finds a row by sync id. A non-zero relatedIdSync also accepts a row with that sync id. With
     * no ORDER BY, the query does not fix which of two matching rows is returned.
     */
    public Transaction buscarPorSyncId(SQLiteDatabase db, long idSync, long relatedIdSync) {
        Cursor cur = null;
        Transaction trs = null;

        try {

            // 0 means there is no related id, so only idSync is matched.
            if (relatedIdSync == 0) {
                cur = queryWhere(db,
                        " trs " +
                                "\tWHERE trs.syncId = ? LIMIT 1 ",
                        new String[]{String.valueOf(idSync)});
            } else {
                cur = queryWhere(db,
                        " trs " +
                                "\tWHERE trs.syncId IN (?,?) LIMIT 1 ",
                        new String[]{String.valueOf(idSync), String.valueOf(relatedIdSync)});
            }


            if (cur != null && cur.moveToNext()) {
                trs = criarDeCursor(cur);
            }

        } finally {
            if (cur != null) cur.close();
        }

        return trs;
    }

}
