/*
 * Lists the centers in one province; each CityEntry holds a name and a code and implements
 * Serializable, unlike the list itself.
 */
package com.lormevio.data;

import java.io.Serializable;
import java.util.List;

/**
 * 一个省份下的公积金中心
 */
public class CityList {
    private List<CityEntry> cities;

    public List<CityEntry> getCities() { return cities; }

    public static class CityEntry implements Serializable {
        private String name;
        private String code;

        public String getName() { return name; }
        public String getCode() { return code; }
    }
}
