package app.sync;

import app.model.SyncRecord;

/**
 * A local change waiting to be sent to the sync server: the queued sync record (its row id and
 * action code) plus the identity of the local row it names. SyncDao builds the subclasses, from the
 * queued record alone for deletes and reloads (the row may be gone) or from the current row
 * otherwise; SyncService turns them into protobuf items.
 */
abstract class PendingSync {

    private Integer recordId;
    private Character syncType;
    protected Integer id;
    protected Long syncId;
    protected Long version;

    PendingSync() {
    }

    PendingSync(SyncRecord record) {
        id = record.getLocalId();
        syncId = record.getSyncId();
        version = record.getSyncTimestamp();
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public void setSyncType(Character syncType) {
        this.syncType = syncType;
    }

    /** The queued record's row id: the cut-off SyncDao.markPending and deleteSynced take. */
    public int getUpdateId() {
        return recordId;
    }

    /** The queued action code (ActionType). */
    public Character getAction() {
        return syncType;
    }

    /** The local row id. */
    public Integer getId() {
        return id;
    }

    /** The server's id for the row, null while the server has not seen it. */
    public Long getSyncId() {
        return syncId;
    }

    /** The row's version on the server (its syncTimestamp column). */
    public Long getVersion() {
        return version;
    }
}
