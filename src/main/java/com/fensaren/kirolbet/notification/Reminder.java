/*
 * Holds one reminder as a label, message, trigger time, tag and enabled flag, all set once by the
 * constructor and only read afterwards through getters. There are no setters.
 */
package com.fensaren.kirolbet.notification;

public class Reminder {
    private String label;
    /**
     * This initializer and the one on message are always overwritten by the constructor.
     */
    private long triggerTime = 0;
    private boolean enabled;
    private String message = "";
    private String tag;

    public Reminder(String label, String message, long triggerTime, String tag, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
        this.message = message;
        this.triggerTime = triggerTime;
        this.tag = tag;
    }

    public String getLabel() {
        return this.label;
    }

    public long getTriggerTime() {
        return this.triggerTime;
    }

    public String getTag() {
        return this.tag;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getMessage() {
        return this.message;
    }
}
