/*
 * Holds one account record as plain mutable fields: a local integer id, timestamp and sync fields,
 * display name, letter and color, a flag id, a type code and an initial BigDecimal value. Each
 * field is read and written through its own getter and setter with no checks. clone gives a
 * field-by-field copy, and compareTo supplies the natural order for sorting accounts, with the
 * active flag and the name as keys.
 */
package app.model;

import com.obnotec.utils.NullSafeComparator;
import java.math.BigDecimal;

public class Account2 implements Entity<Integer>, Comparable<Account2>, Cloneable {

    private Integer accountId;

    private Long timestamp;

    private Long syncId;

    private Long syncTimestamp;

    private String name;

    /**
     * New instances start active; only setActive changes this, and compareTo sorts on it before
     * the name.
     */
    private boolean active = true;

    private BigDecimal initialValue;

    private String letter;

    private String color;

    private Integer flagId;

    private Character typeCode;

    private Long updatedAt;

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public String getLetter() {
        return this.letter;
    }

    public String getName() {
        return this.name;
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

    public Character getTypeCode() {
        return typeCode;
    }

    public BigDecimal getInitialValue() {
        return initialValue;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFlagId(Integer flagId) {
        this.flagId = flagId;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setTypeCode(final Character typeCode) {
        this.typeCode = typeCode;
    }

    public void setInitialValue(final BigDecimal initialValue) {
        this.initialValue = initialValue;
    }

    @Override
    public Account2 clone() {
        // super.clone copies every field value into a new object, so name, initialValue and the
        // other references are shared rather than duplicated, which is harmless for String and
        // BigDecimal because both are immutable. Because the class implements Cloneable, the catch
        // branch is not reached in practice.
        try {
            return (Account2) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Ordena primeiro as ativas e, dentro delas, por ordem alfabetica.
     */
    @Override
    public int compareTo(Account2 another) {
        // The boolean fields are boxed and passed as (another, this), the reverse of the name step
        // below, so the active key runs in the opposite direction to the name key. A null argument
        // throws NullPointerException here, since another.active is read before any check.
        int comp = NullSafeComparator.compareNullsFirst(another.active, this.active);

        if (comp != 0) {
            return comp;
        }

        // Reached only when the active flags compare equal; the names are then passed in (this,
        // another) order, and null names go to the helper without any check here.
        return NullSafeComparator.compareNullsFirst(name, another.name);
    }

    @Override
    public String toString() {
        // Debug text with Portuguese labels; typeCode and updatedAt are left out.
        return "id: " + accountId + "     | timestamp: " + timestamp + "     | syncId: " + syncId + "     | syncTimestamp: "
                + syncTimestamp + "     | ativo: " + active + "     | valorInicial: " + initialValue + "     | letra: " + letter + "     | cor: "
                + color + "     | bandeira: " + flagId + "     | nome: " + name;
    }

    public Integer getFlagId() {
        return flagId;
    }

    public String getColor() {
        return color;
    }
}
