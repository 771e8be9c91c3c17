/*
 * Holds one user's settings: email, password, device id and access code, the last update time and
 * id, switches for syncAuto, syncWifi and notifications, and a notification time. Field
 * initialisers give new instances their defaults, the getters and setters read and write the
 * fields directly, and toString prints every field.
 */
package app.model;

public class UserSettings implements Entity<Integer> {

    private Integer userId;

    private String email;

    private String password;

    private String deviceId;

    private String accessCode;

    private Long lastUpdate;

    private Long lastUpdateId;

    /**
     * Defaults: syncAuto, syncWifi and notifications start true, and notificationTime starts as
     * the string "09:00".
     */
    private boolean syncAuto = true;

    private boolean syncWifi = true;

    private boolean notifications = true;

    /**
     * The time is kept as a plain String; no format check is applied when it is set.
     */
    private String notificationTime = "09:00";

    public String getAccessCode() {
        return accessCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmail() {
        return email;
    }

    public String getNotificationTime() {
        return notificationTime;
    }

    public Integer getUserId() {
        return userId;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public Long getLastUpdateId() {
        return lastUpdateId;
    }

    public String getPassword() {
        return password;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public boolean isSyncAuto() {
        return syncAuto;
    }

    public boolean isSyncWifi() {
        return syncWifi;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNotificationTime(String notificationTime) {
        this.notificationTime = notificationTime;
    }

    public void setUserId(final Integer userId) {
        this.userId = userId;
    }

    public void setLastUpdate(final Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLastUpdateId(final Long lastUpdateId) {
        this.lastUpdateId = lastUpdateId;
    }

    public void setNotifications(final boolean notifications) {
        this.notifications = notifications;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "id: " + userId + "\nemail: " + email + "\nsenha: " + password + "\ndeviceId: " + deviceId + "\ncodAcesso: " + accessCode
                + "\nsyncAuto: " + syncAuto + "\nsyncWifi: " + syncWifi + "\nlastUpdate: " + lastUpdate + "\nlastUpdateId: " + lastUpdateId
                + "\nnotificacao: " + notifications + "\nhorarioNotif: " + notificationTime;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
     * NullPointerException; setNotifications, by contrast, takes a primitive boolean.
     */
    public void setSyncAuto(final Boolean syncAuto) {
        this.syncAuto = syncAuto;
    }

    public void setSyncWifi(final Boolean syncWifi) {
        this.syncWifi = syncWifi;
    }

}
