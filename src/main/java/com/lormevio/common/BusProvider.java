package com.lormevio.common;

import com.squareup.otto.Bus;

public class BusProvider {

    public static Bus getBus(){
        return SingletonHolder.bus;
    }

    private static class SingletonHolder{
        private final static Bus bus = new Bus();
    }
}
