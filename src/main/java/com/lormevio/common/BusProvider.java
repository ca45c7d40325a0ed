package com.lormevio.common;

import com.squareup.c.b_2;

public class BusProvider {

    public static b_2 getBus(){
        return SingletonHolder.bus;
    }

    private static class SingletonHolder{
        private final static b_2 bus = new b_2();
    }
}
