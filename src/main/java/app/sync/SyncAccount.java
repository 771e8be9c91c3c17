package app.sync;

import java.math.BigDecimal;

import app.model.Account2;
import app.model.SyncRecord;

/**
 * A pending account change (table conta), sent as SyncProto.SyncBudget. Fields as the server
 * knows them: icon = bandeira, balance = valorInicial, type = tipo, status = ativo ("A" active,
 * "I" inactive), notes = letra.
 */
public class SyncAccount extends PendingSync {

    private String name;
    private String color;
    private Integer icon;
    private BigDecimal balance;
    private Character type;
    private String status;
    private String notes;

    public SyncAccount(SyncRecord record) {
        super(record);
    }

    public SyncAccount(Account2 account) {
        id = account.getAccountId();
        syncId = account.getSyncId();
        version = account.getSyncTimestamp();
        name = account.getName();
        color = account.getColor();
        icon = account.getFlagId();
        balance = account.getInitialValue();
        type = account.getTypeCode();
        status = account.isActive() ? "A" : "I";
        notes = account.getLetter();
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /** 0 when the account has no flag (stored back as none). */
    public int getIcon() {
        return icon != null ? icon : 0;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public Character getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getNotes() {
        return notes;
    }

    /** The account table keeps no bank. */
    public Long getBankId() {
        return null;
    }

    /** The account table keeps no position. */
    public Integer getPosition() {
        return null;
    }
}
