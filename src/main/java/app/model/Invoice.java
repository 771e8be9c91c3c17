/*
 * Holds one invoice record: a local id, timestamp, an updatedAt time, a sync id and sync time, a
 * name, description, code and a one-character type. It has plain getters and setters only, with no
 * clone, ordering or toString, and SyncRecord builds its kind-2 entries from an instance of this
 * class.
 */
package app.model;

public class Invoice implements Entity<Integer> {

    private Integer invoiceId;

    private Long timestamp;

    private Long updatedAt;

    private Long syncId;

    private Long syncTimestamp;

    private String name;

    private String description;

    /**
     * code is a free String; no format or uniqueness rule is enforced here.
     */
    private String code;

    private Character type;

    public Long getSyncId() {
        return syncId;
    }

    public Integer getInvoiceId() {
        return invoiceId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public Character getType() {
        return type;
    }

    public Long getSyncTimestamp() {
        return syncTimestamp;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setInvoiceId(final Integer invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setType(final Character type) {
        this.type = type;
    }

    public void setSyncTimestamp(final Long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public void setUpdatedAt(final Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }
}
