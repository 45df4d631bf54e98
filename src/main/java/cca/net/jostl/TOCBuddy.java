/*
 * Holds one buddy's state as plain mutable fields, each with a getter and a setter, and performs
 * no checks, so any value set is returned unchanged. Only the name is fixed at construction; all
 * other state, including the group, can be changed later by whoever tracks the buddy.
 */
package cca.net.jostl;

/**
* One entry of the buddy list: a screen name, its group, its place on the
* permit or deny list and the presence that the server last reported for it.
*/
public class TOCBuddy {

    //---------------------------------------------------------------------
    // constants
    //---------------------------------------------------------------------
    /** The buddy is on the permit list. */
    public static final int PERMISSION_PERMIT = 1;
    /** The buddy is on the deny list. */
    public static final int PERMISSION_DENY = 2;

    //---------------------------------------------------------------------
    // fields
    //---------------------------------------------------------------------
    private String name;
    /**
     * May be null, as the constructor allows, and unlike name it can be replaced through setGroup.
     */
    private String group;
    /**
     * A single int holds the list membership, so a buddy can be on the permit list or the deny
     * list but never on both; 0 means neither.
     */
    private int permissionState = 0;
    /**
     * Starts false and stays false until a caller sets it, so a newly created buddy counts as
     * offline.
     */
    private boolean online = false;
    private boolean away = false;
    private int warningAmount = 0;
    /**
     * Stored as given with no unit conversion; the caller of setIdleTime decides that the value is
     * in minutes.
     */
    private int idleTime = 0;
    /**
     * A long is used because the value is seconds since the epoch; it stays 0 until setSignOnTime
     * is called.
     */
    private long signOnTime = 0;
    /**
     * Stays 0 until setService is called.
     */
    private int service = 0;

    /**
    * Creates a buddy that is offline and on neither the permit nor the deny list.
    * @param name the buddy's screen name
    * @param group the buddy list group, or null
    */
    public TOCBuddy(String name, String group) {
        this.name = name;
        this.group = group;
    }

    /** @return the buddy's screen name */
    public String getName() {
        return name;
    }

    /** @return the buddy list group of this buddy */
    public String getGroup() {
        return group;
    }

    /** @param group the buddy list group of this buddy */
    public void setGroup(String group) {
        this.group = group;
    }

    /** @return PERMISSION_PERMIT, PERMISSION_DENY or 0 when on neither list */
    public int getPermissionState() {
        return permissionState;
    }

    /** @param permissionState PERMISSION_PERMIT, PERMISSION_DENY or 0 */
    public void setPermissionState(int permissionState) {
        // No range check is made, so a value such as 5 is stored and returned as it is.
        this.permissionState = permissionState;
    }

    /** @return true if the buddy is signed on */
    public boolean isOnline() {
        return online;
    }

    /** @param online true if the buddy is signed on */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** @return true if the buddy is away */
    public boolean isAway() {
        return away;
    }

    /** @param away true if the buddy is away */
    public void setAway(boolean away) {
        this.away = away;
    }

    /** @return the buddy's warning level in percent */
    public int getWarningAmount() {
        return warningAmount;
    }

    /** @param warningAmount the buddy's warning level in percent */
    public void setWarningAmount(int warningAmount) {
        // The value is not limited to 0 through 100 here; any int is kept.
        this.warningAmount = warningAmount;
    }

    /** @return the buddy's idle time in minutes */
    public int getIdleTime() {
        return idleTime;
    }

    /** @param idleTime the buddy's idle time in minutes */
    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    /** @return the time the buddy signed on, in seconds since the epoch */
    public long getSignOnTime() {
        return signOnTime;
    }

    /** @param signOnTime the time the buddy signed on, in seconds since the epoch */
    public void setSignOnTime(long signOnTime) {
        this.signOnTime = signOnTime;
    }

    /** @return the service the buddy is on, from its user class */
    public int getService() {
        return service;
    }

    /** @param service the service the buddy is on, from its user class */
    public void setService(int service) {
        this.service = service;
    }
}
