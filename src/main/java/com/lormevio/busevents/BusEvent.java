package com.lormevio.busevents;

public class BusEvent {

    private int code = -1;

    private String message;

    private String extra;

    public BusEvent(){}

    public BusEvent(int code,String message,String extra){
        this.code = code;
        this.message = message;
        this.extra = extra;
    }

    public BusEvent(String message,String extra){
        this.message = message;
        this.extra = extra;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }
}
