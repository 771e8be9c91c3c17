package app.sync;

import app.model.Category;
import app.model.SyncRecord;

/**
 * A pending category change (table categoria), sent as SyncProto.SyncCategory; icon = iconeId,
 * parentId = paiId (a local id, turned into the parent's sync id by SyncService). Sorted
 * top-level categories first, then in the order they were queued.
 */
public class SyncCategory extends PendingSync implements Comparable<SyncCategory> {

    private String name;
    private String color;
    private Character type;
    private Integer parentId;
    private Integer icon;

    public SyncCategory(SyncRecord record) {
        super(record);
    }

    public SyncCategory(Category category) {
        id = category.getCategoryId();
        syncId = category.getSyncId();
        version = category.getSyncTimestamp();
        name = category.getName();
        color = category.getColor();
        type = category.getType();
        parentId = category.getParentId();
        icon = category.getIconId();
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public Character getType() {
        return type;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Integer getIcon() {
        return icon;
    }

    /** The category table keeps no position. */
    public Integer getPosition() {
        return null;
    }

    @Override
    public int compareTo(SyncCategory other) {
        boolean top = parentId == null;
        boolean otherTop = other.parentId == null;
        if (top != otherTop) {
            return top ? -1 : 1;
        }
        return Integer.compare(getUpdateId(), other.getUpdateId());
    }
}
