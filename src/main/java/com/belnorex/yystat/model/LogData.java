/*
 * Serializes one log's base data, event list and page list to a JSON string and parses it back.
 * toJsonString accepts null lists and writes them as empty arrays. fromJsonString requires both
 * arrays and the required fields of every entry, and throws if any is missing.
 */
package com.belnorex.yystat.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个日志文件的内容：设备信息、事件和页面记录，以 JSON 存储
 */
public class LogData {
    public BaseData baseData;
    public List<EventRecord> events;
    public List<PageRecord> pages;

    public String toJsonString() throws Exception {
        JSONObject json = new JSONObject();
        // A null baseData is put as null, which drops the key; on parsing, optJSONObject then
        // yields null and BaseData.fromJson returns null.
        json.put("baseData", baseData == null ? null : baseData.toJson());
        JSONArray eventArray = new JSONArray();
        if (events != null) {
            for (EventRecord e : events) {
                eventArray.put(new JSONObject().put("id", e.id).put("time", e.time).put("extra", e.extra));
            }
        }
        JSONArray pageArray = new JSONArray();
        if (pages != null) {
            for (PageRecord p : pages) {
                // Page keys differ from the field names: pageName is stored as page, enterTime as
                // enter and exitTime as exit.
                pageArray.put(new JSONObject().put("page", p.pageName).put("enter", p.enterTime)
                        .put("exit", p.exitTime).put("flag", p.flag));
            }
        }
        return json.put("events", eventArray).put("pages", pageArray).toString();
    }

    public static LogData fromJsonString(String str) throws Exception {
        JSONObject json = new JSONObject(str);
        LogData data = new LogData();
        data.baseData = BaseData.fromJson(json.optJSONObject("baseData"));
        JSONArray eventArray = json.getJSONArray("events");
        data.events = new ArrayList<EventRecord>();
        for (int i = 0; i < eventArray.length(); i++) {
            JSONObject e = eventArray.getJSONObject(i);
            data.events.add(new EventRecord(e.getString("id"), e.getLong("time"), e.optString("extra", null)));
        }
        JSONArray pageArray = json.getJSONArray("pages");
        data.pages = new ArrayList<PageRecord>();
        for (int i = 0; i < pageArray.length(); i++) {
            JSONObject p = pageArray.getJSONObject(i);
            // The three-argument constructor sets the enter time to the exit time, so the stored
            // enter time is assigned on the next line; flag is narrowed from int to byte.
            PageRecord record = new PageRecord(p.getString("page"), p.getLong("exit"), (byte) p.getInt("flag"));
            record.enterTime = p.getLong("enter");
            data.pages.add(record);
        }
        return data;
    }
}
