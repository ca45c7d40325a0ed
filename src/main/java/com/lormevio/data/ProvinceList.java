/*
 * Wraps a list of provinces, each with a string id and name; both levels expose getters only.
 */
package com.lormevio.data;

import java.util.List;

/**
 * 省份列表
 */
public class ProvinceList {
    private List<Province> provinces;

    public List<Province> getProvinces() { return provinces; }

    public static class Province {
        private String id;
        private String name;

        public String getId() { return id; }
        public String getName() { return name; }
    }
}
