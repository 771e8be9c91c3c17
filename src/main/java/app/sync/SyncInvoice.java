package app.sync;

import app.model.Invoice;
import app.model.SyncRecord;

/**
 * A pending purchase change (table purchase), sent as SyncProto.SyncTag. The purchase row as
 * Invoice: invoiceId = _id, name = productId, description = provedor, type = status,
 * code = purchaseData, syncId = dataVencimento, syncTimestamp = syncId, updatedAt =
 * syncTimestamp. On the wire: image = purchaseData, targetDate = dataVencimento.
 */
public class SyncInvoice extends PendingSync {

    private String name;
    private String description;
    private Character type;
    private String image;
    private Long targetDate;

    public SyncInvoice(SyncRecord record) {
        super(record);
    }

    public SyncInvoice(Invoice purchase) {
        id = purchase.getInvoiceId();
        syncId = purchase.getSyncTimestamp();
        version = purchase.getUpdatedAt();
        name = purchase.getName();
        description = purchase.getDescription();
        type = purchase.getType();
        image = purchase.getCode();
        targetDate = purchase.getSyncId();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Character getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public Long getTargetDate() {
        return targetDate;
    }

    /** A purchase carries no amount. */
    public double getTargetAmount() {
        return 0;
    }
}
