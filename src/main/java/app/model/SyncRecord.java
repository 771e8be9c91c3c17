/*
 * Describes one sync entry for a local entity: the entity kind it refers to, the local row id, the
 * sync id, sync time and reference, a sync type character and a status. There is one constructor
 * per entity class, and each copies that object's identity and sync fields and stamps the matching
 * kind code, so callers build a record straight from the entity. The no-argument constructor
 * leaves every field null, to be filled through the setters.
 */
package app.model;

public class SyncRecord implements Entity<Integer> {

    private Integer recordId;

    /**
     * syncType is filled from the first argument of every typed constructor.
     */
    private Character syncType;

    // Entity type code: 1 transaction, 2 invoice, 3 installment, 4 account, 5 category, 6 year budget, 7 movement
    private Integer kind;

    private Long syncId;

    private Long syncTimestamp;

    private Long syncReference;

    private Integer localId;

    /**
     * No constructor sets status or recordId, so both start null until their setters run.
     */
    private Character status;

    public Integer getRecordId() {
        return recordId;
    }

    public Integer getLocalId() {
        return localId;
    }

    public Character getStatus() {
        return status;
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

    public Character getSyncType() {
        return syncType;
    }

    public Integer getKind() {
        return kind;
    }

    public void setRecordId(final Integer recordId) {
        this.recordId = recordId;
    }

    public void setLocalId(final Integer localId) {
        this.localId = localId;
    }

    public void setStatus(final Character status) {
        this.status = status;
    }

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setSyncReference(final Long syncReference) {
        this.syncReference = syncReference;
    }

    public void setSyncTimestamp(final Long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public void setSyncType(final Character syncType) {
        this.syncType = syncType;
    }

    public void setKind(final Integer kind) {
        this.kind = kind;
    }

    /**
     * Leaves all fields null, including kind.
     */
    public SyncRecord() {
    }

    /**
     * Each typed constructor follows the same pattern: it fixes kind, stores the type char and,
     * when the entity is null, sets localId to -1 and leaves the sync fields null. This
     * constructor is the only one that also copies syncReference, because Transaction is the only
     * entity here with that field.
     */
    public SyncRecord(char type, Transaction trans) {
        kind = 1;
        syncType = type;

        if (trans != null) {
            // If the transaction has no id yet, localId becomes null rather than -1; the value -1
            // appears only when the entity itself is null.
            localId = trans.getTransactionId();
            syncId = trans.getSyncId();
            syncTimestamp = trans.getSyncTimestamp();
            syncReference = trans.getSyncReference();
        } else {
            localId = -1;
        }
    }

    public SyncRecord(char type, Invoice invoice) {
        kind = 2;
        syncType = type;

        if (invoice != null) {
            localId = invoice.getInvoiceId();
            syncId = invoice.getSyncTimestamp();
            syncTimestamp = invoice.getUpdatedAt();
        } else {
            localId = -1;
        }
    }

    public SyncRecord(char type, Installment installment) {
        kind = 3;
        syncType = type;

        if (installment != null) {
            localId = installment.getInstallmentId();
            syncId = installment.getSyncId();
            syncTimestamp = installment.getSyncTimestamp();
        } else {
            localId = -1;
        }
    }

    public SyncRecord(char type, Account2 account) {
        kind = 4;
        syncType = type;

        if (account != null) {
            localId = account.getAccountId();
            syncId = account.getSyncId();
            syncTimestamp = account.getSyncTimestamp();
        } else {
            localId = -1;
        }
    }

    /**
     * The movement record takes localId from cardId, and its syncId and syncTimestamp.
     */
    public SyncRecord(char type, Movement movement) {
        kind = 7;
        syncType = type;

        if (movement != null) {
            localId = movement.getCardId();
            syncId = movement.getSyncId();
            syncTimestamp = movement.getSyncTimestamp();
        } else {
            localId = -1;
        }
    }


    public SyncRecord(char type, Category category) {
        kind = 5;
        syncType = type;

        if (category != null) {
            localId = category.getCategoryId();
            syncId = category.getSyncId();
            syncTimestamp = category.getSyncTimestamp();
        } else {
            localId = -1;
        }
    }

    public SyncRecord(char type, YearBudget yearBudget) {
        kind = 6;
        syncType = type;

        if (yearBudget != null) {
            localId = yearBudget.getBudgetId();
            syncId = yearBudget.getSyncId();
            syncTimestamp = yearBudget.getSyncTimestamp();
        } else {
            localId = -1;
        }
    }

    @Override
    public String toString() {
        // Multi-line debug text. kind is not printed, so records of different entity kinds that
        // have equal ids look alike.
        return "id: " + recordId + "\nlocalId: " + localId + "\nstatus: " + status + "\nsyncId: " + syncId
                + "\nsyncTipo: " + syncType + "\nsyncTimestamp: " + syncTimestamp + "\nsyncReferencia: " + syncReference;
    }
}
