/*
 * Wraps the supported-city list that AddAccountActivity parses from the results object.
 */
package com.lormevio.data;

import java.util.List;

public class SupportCityList {
    private List<SupportCity.ListEntity> list;

    public List<SupportCity.ListEntity> getList() {
        return list;
    }
}
