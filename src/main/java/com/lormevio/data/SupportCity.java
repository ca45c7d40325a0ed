/*
 * Serves only as a holder for ListEntity, a Serializable pair of city code and city name that can
 * travel as an Intent extra. AddAccountActivity reads one back from the CITY_SELECT extra.
 */
package com.lormevio.data;

import java.io.Serializable;

/**
 * 支持查询的城市
 */
public class SupportCity {

    public static class ListEntity implements Serializable {
        private String ccitycode;
        private String ccityname;

        public ListEntity() {
        }

        public ListEntity(String ccitycode, String ccityname) {
            this.ccitycode = ccitycode;
            this.ccityname = ccityname;
        }

        public String getCcitycode() { return ccitycode; }
        public String getCcityname() { return ccityname; }
    }
}
