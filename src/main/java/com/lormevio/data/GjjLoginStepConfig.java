/*
 * Holds the extra verification step's results: city, business type, tip, an lparam value and the
 * inputs still to be filled in, reusing GjjLoginConfig's InputEntity. Every level is Serializable,
 * so the whole config can be put in an Intent or Bundle.
 */
package com.lormevio.data;

import java.io.Serializable;
import java.util.List;

/**
 * 绑定账户的第二步验证（返回码 -4）：提示与需要补充填写的输入项
 */
public class GjjLoginStepConfig implements Serializable {
    private ResultsEntity results;

    public ResultsEntity getResults() {
        return results;
    }

    public static class ResultsEntity implements Serializable {
        private String city;
        private int businessType;
        private String tip;
        private String lparam;
        private List<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity> input;

        public String getCity() { return city; }
        public int getBusinessType() { return businessType; }
        public String getTip() { return tip; }
        public String getLparam() { return lparam; }
        /**
         * lparam is the only field with a setter, so callers can replace it after parsing while
         * the rest stays as read.
         */
        public void setLparam(String lparam) { this.lparam = lparam; }
        public List<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity> getInput() { return input; }
    }
}
