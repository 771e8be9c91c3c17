/*
 * Holds one category record: a local id, timestamp and sync fields, a one-character type, a name,
 * color and icon id, and a parentId that names another category by its id. The class is a plain
 * holder, with a getter and setter for each field and no checks. Nesting of categories is
 * expressed only through that bare id. toString produces a labelled debug line.
 */
package app.model;

public class Category implements Entity<Integer> {

    private Integer categoryId;

    private Long timestamp;

    private Long syncId;

    private Long syncTimestamp;

    private Character type;

    private String name;

    /**
     * Links to another category through its categoryId value; the link is stored as a bare id, not
     * as an object reference.
     */
    private Integer parentId;

    private String color;

    private Integer iconId;

    public Integer getParentId() {
        return parentId;
    }

    public Long getSyncId() {
        return syncId;
    }

    public Long getSyncTimestamp() {
        return syncTimestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Character getType() {
        return type;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    public void setCategoryId(final Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(final Integer parentId) {
        this.parentId = parentId;
    }

    public void setSyncId(final Long syncId) {
        this.syncId = syncId;
    }

    public void setSyncTimestamp(final Long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(final Character type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public Integer getIconId() {
        return iconId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Labels are in Portuguese; every field appears, and each is separated by a padded pipe.
        return "id: " + categoryId + "     | timestamp: " + timestamp + "     | syncId: " + syncId + "     | syncTimestamp: "
                + syncTimestamp + "     | tipo: " + type + "     | paiId: " + parentId + "     | cor: " + color + "     | iconeId: "
                + iconId + "     | nome: " + name;
    }
}
