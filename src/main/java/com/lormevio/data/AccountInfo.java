/*
 * Read-only model of a login configuration response: a code, a message and a LoginConfig with a
 * city name, hints, help links and the login types offered. Each LoginType lists the input fields
 * it needs, and each field carries a label, key and hint. No class here has setters or a
 * constructor that takes values.
 */
package com.lormevio.data;

import java.util.List;

/**
 * 旧版绑定账户页的登录配置
 */
public class AccountInfo {
    private int code;
    private String message;
    private LoginConfig config;

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public LoginConfig getConfig() { return config; }

    public static class LoginConfig {
        private String nonSupport;
        private String cityName;
        private String hint;
        private String hintUrl;
        private List<LoginType> loginTypes;
        private List<LoginHelp> helps;

        public String getNonSupport() { return nonSupport; }
        public String getCityName() { return cityName; }
        public String getHint() { return hint; }
        public String getHintUrl() { return hintUrl; }
        public List<LoginType> getLoginTypes() { return loginTypes; }
        public List<LoginHelp> getHelps() { return helps; }

        /**
         * A help entry pairing a title with a url.
         */
        public static class LoginHelp {
            private String title;
            private String url;

            public String getTitle() { return title; }
            public String getUrl() { return url; }
        }

        public static class LoginType {
            private String name;
            private String type;
            private List<LoginField> fields;

            public String getName() { return name; }
            public String getType() { return type; }
            public List<LoginField> getFields() { return fields; }

            /**
             * One input on a login form: the label shown, the key identifying it, and its hint
             * text.
             */
            public static class LoginField {
                private String label;
                private String key;
                private String hint;

                public String getLabel() { return label; }
                public String getKey() { return key; }
                public String getHint() { return hint; }
            }
        }
    }
}
