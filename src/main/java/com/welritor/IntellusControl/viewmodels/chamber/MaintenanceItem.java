/*
 * Holds one named maintenance task with its interval and last-cleaned time, and reports whether
 * the task is overdue at a given moment.
 */
package com.welritor.IntellusControl.viewmodels.chamber;

public class MaintenanceItem {

    private String name;
    private long interval;
    private long lastCleaned;
    private String title;
    private String message;

    MaintenanceItem(String name, long interval, long lastCleaned, String title, String message) {
        this.name = name;
        this.interval = interval;
        this.lastCleaned = lastCleaned;
        this.title = title;
        this.message = message;
    }

    /**
     * Overdue only strictly after lastCleaned plus interval: with 100 and 50, now 150 gives false
     * and now 151 gives true.
     */
    public boolean maintenanceOverDo(long now) {
        long nextCleaned = this.lastCleaned + this.interval;
        return nextCleaned < now;
    }

    public String getName() {
        return name;
    }

    public String getTitle() { return title; }

    public String getMessage() { return message; }
}
