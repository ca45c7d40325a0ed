/*
 * Holds the user's icon, mobile number, real name and nickname. fromJson fills these from JSON,
 * and callers read them through upper-case getters.
 */
package com.lormevio.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料：头像、手机号、姓名、昵称
 */
public class GjjUserInfo {
    private String cicon;
    private String cmobileno;
    private String crealname;
    private String nickname;

    public void fromJson(JSONObject json) throws JSONException {
        cicon = json.optString("cicon");
        // The mobile number is required: getString throws JSONException if cmobileno is absent,
        // after cicon is already set. The nickname is read from the key cnickname.
        cmobileno = json.getString("cmobileno");
        crealname = json.optString("crealname");
        nickname = json.optString("cnickname");
    }

    public String getCICON() {
        return cicon;
    }

    public String getCMOBILENO() {
        return cmobileno;
    }

    public String getCREALNAME() {
        return crealname;
    }

    public String getUserNickName() {
        return nickname;
    }
}
