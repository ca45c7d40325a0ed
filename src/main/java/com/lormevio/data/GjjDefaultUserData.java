/*
 * Home balance card data: a list of AccountInfoEntity rows, each with scalar account fields and
 * its own list of UserBalanceEntity entries pairing a type with a cbalance. Every scalar field of
 * an account has a setter, so a row can be edited in place. balList and UserBalanceEntity have
 * getters only. All balances are kept as strings, not numbers.
 */
package com.lormevio.data;

import java.util.List;

/**
 * 首页余额卡片：已绑定的账户及各项余额
 */
public class GjjDefaultUserData {
    private List<AccountInfoEntity> accountList;

    public List<AccountInfoEntity> getAccountList() {
        return accountList;
    }

    public static class AccountInfoEntity {
        private int type;
        private int businessType;
        private int updateddays;
        private String caccount;
        private String caddressCode;
        private String caddressName;
        private String crealName;
        private String updatedate;
        private String cbalance;
        /**
         * Per-type balance rows, which have no setter, unlike the scalar fields above.
         */
        private List<UserBalanceEntity> balList;

        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public int getBusinessType() { return businessType; }
        public void setBusinessType(int businessType) { this.businessType = businessType; }
        public int getUpdateddays() { return updateddays; }
        public void setUpdateddays(int updateddays) { this.updateddays = updateddays; }
        public String getCaccount() { return caccount; }
        public void setCaccount(String caccount) { this.caccount = caccount; }
        public String getCaddressCode() { return caddressCode; }
        public void setCaddressCode(String caddressCode) { this.caddressCode = caddressCode; }
        public String getCaddressName() { return caddressName; }
        public void setCaddressName(String caddressName) { this.caddressName = caddressName; }
        public String getCrealName() { return crealName; }
        public void setCrealName(String crealName) { this.crealName = crealName; }
        public String getUpdatedate() { return updatedate; }
        public void setUpdatedate(String updatedate) { this.updatedate = updatedate; }
        public String getCbalance() { return cbalance; }
        public void setCbalance(String cbalance) { this.cbalance = cbalance; }
        public List<UserBalanceEntity> getBalList() { return balList; }
    }

    /**
     * Pairs a type code with its balance string; it has only getters, so its values must be set
     * from outside this code.
     */
    public static class UserBalanceEntity {
        private int type;
        private String cbalance;

        public int getType() { return type; }
        public String getCbalance() { return cbalance; }
    }
}
