/*
 * Wraps one API response. The JSON constructor keeps the whole object as result and copies code
 * and desc out of it, while resultStr and updateTime are set only through setters.
 */
package com.lormevio.data;

import org.json.JSONObject;

/**
 * 接口返回：{"code":1,"desc":"...","results":{...}}，code 为 1 表示成功
 */
public class RequestMsg {
    private int code;
    private String desc;
    private JSONObject result;
    private String resultStr;
    private String updateTime;

    public RequestMsg() {
    }

    public RequestMsg(JSONObject json) {
        this.result = json;
        if (json != null) {
            // A missing code becomes -1 and a missing desc stays null, so a reply without code
            // never reads as success (1). A null json, like the no-argument constructor, leaves
            // code at 0 and desc null.
            this.code = json.optInt("code", -1);
            this.desc = json.optString("desc", null);
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 整个返回的 JSON，调用方再取 "results"
     */
    public JSONObject getResult() {
        return result;
    }

    public String getResultStr() {
        return resultStr;
    }

    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
