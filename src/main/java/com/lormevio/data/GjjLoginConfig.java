/*
 * Models the login-form configuration for binding an account. A single results object carries a
 * maintenance flag and maintenance info, a location name, help questions, related links and
 * entries, and a list of login methods, each with its input fields. Values are read through
 * getters, except maintain, which is a public field.
 */
package com.lormevio.data;

import java.io.Serializable;
import java.util.List;

/**
 * 绑定账户的登录表单配置
 */
public class GjjLoginConfig {
    private ResultsEntity results;

    public ResultsEntity getResults() {
        return results;
    }

    /**
     * The outer class only wraps this object, so callers always go through getResults() first and
     * must handle it being null.
     */
    public static class ResultsEntity {
        private String maintainflag;
        private String locname;
        private List<GjjHomeEntryItemData> newquestions;
        private List<QuestionsEntity> questions;
        private List<RegardsEntity> regards;
        private List<ConfigEntity> config;
        /**
         * Public and without a getter, unlike its siblings, so callers read it directly; it holds
         * the maintenance code, button text, hint and URL.
         */
        public MaintainInfo maintain;

        public String getMaintainflag() { return maintainflag; }
        public String getLocname() { return locname; }
        public List<GjjHomeEntryItemData> getNewquestions() { return newquestions; }
        public List<QuestionsEntity> getQuestions() { return questions; }
        public List<RegardsEntity> getRegards() { return regards; }
        public List<ConfigEntity> getConfig() { return config; }

        /**
         * One help question: its text and its link.
         */
        public static class QuestionsEntity {
            private String ques;
            private String qlink;

            public String getQues() { return ques; }
            public String getQlink() { return qlink; }
        }

        /**
         * One related item with a title, a summary and a link.
         */
        public static class RegardsEntity {
            private String rtitle;
            private String rsummary;
            private String rlink;

            public String getRtitle() { return rtitle; }
            public String getRsummary() { return rsummary; }
            public String getRlink() { return rlink; }
        }

        /**
         * One login method with lname and lparam, plus the list of inputs its form needs.
         */
        public static class ConfigEntity {
            private String lname;
            private String lparam;
            private List<InputEntity> input;

            public String getLname() { return lname; }
            public String getLparam() { return lparam; }
            public List<InputEntity> getInput() { return input; }

            /**
             * Of the types here, only InputEntity is Serializable, which lets lists of it sit
             * inside the Serializable GjjLoginStepConfig and travel in an Intent or Bundle.
             */
            public static class InputEntity implements Serializable {
                private String paramname;
                private String paramsubmit;
                private String hint;
                private String btn;

                public String getParamname() { return paramname; }
                public String getParamsubmit() { return paramsubmit; }
                public String getHint() { return hint; }
                public String getBtn() { return btn; }
            }
        }
    }
}
