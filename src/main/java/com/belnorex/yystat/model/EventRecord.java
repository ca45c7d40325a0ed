/*
 * Holds one event: its id, a long time and an optional extra string, which LogData stores under
 * the same key names.
 */
package com.belnorex.yystat.model;

public class EventRecord {
    public String id;
    public long time;
    public String extra;

    public EventRecord(String id, long time, String extra) {
        this.id = id;
        this.time = time;
        this.extra = extra;
    }
}
