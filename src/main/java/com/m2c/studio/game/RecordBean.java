/*
 * Record of one saved recording, set only through its constructor; having no getters, its field
 * names are what appear in serialized JSON, for example "roleName":"Monster".
 */
package com.m2c.studio.game;

public class RecordBean {
    private String roleName;
    private String saveName;
    private String detail;
    private long time;
    private int duration;

    public RecordBean(String roleName, String saveName, String detail, long time, int duration) {
        this.roleName = roleName;
        this.saveName = saveName;
        this.detail = detail;
        this.time = time;
        this.duration = duration;
    }
}
