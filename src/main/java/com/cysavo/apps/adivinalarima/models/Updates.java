package com.cysavo.apps.adivinalarima.models;

/**
 * One changelog entry of the Remote Config "Updates" array; both texts may hold HTML.
 */
public class Updates {

    private String date;
    private String changes;

    public Updates() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getChanges() {
        return changes;
    }

    public void setChanges(String changes) {
        this.changes = changes;
    }
}
