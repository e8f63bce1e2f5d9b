/*
 * Carries a user's profile, account figures and sign-in state as received in one JSON object, with
 * parseJson copying twenty-five keys into the twenty-five matching fields. Money and point values
 * (integral, balance, total_balance, payment_total) are kept as text, while flags come in two
 * shapes: is_push and is_online as ints, is_vip and is_sign as booleans. Snake_case keys map to
 * camelCase fields, and every missing key resets its field to 0, false or empty text instead of
 * keeping an earlier value.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 用户对像类
 */

public class UserInfo {
    private int id;
    private String uuid;
    private String mobile;
    private String nickname;
    private String alipay;
    private String avatar;
    private String introducer;
    private String inviteCode;
    /**
     * Integer sex code from optInt; 0 both by default and for a missing key.
     */
    private int sex;
    private String alias;
    private int level;
    private String lName;
    private String birth;
    private String integral;
    private String totalBalance;
    private String balance;
    private String auth;
    /**
     * Integer flag from is_push; optInt gives 0 when the key is missing or non-numeric, so 0 also
     * stands for an absent value.
     */
    private int isPush;
    private int isOnline;
    /**
     * Boolean flags use optBoolean, so a JSON 1 or 0 is not taken as a boolean and leaves false;
     * only true or the string "true" sets them.
     */
    private boolean isVip;
    private String paymentTotal;
    private String imei;
    private boolean isSign;
    /**
     * Day count from sign_days via optInt, 0 when absent.
     */
    private int signDays;
    /**
     * Kept as raw text from last_sign_time; no date parsing happens here.
     */
    private String lastSignTime;



    /**
     * Text fields start empty and numbers and flags at 0 or false, matching what parseJson writes
     * for absent keys, so getters return no null on a new object.
     */
    public UserInfo() {
        id = 0;
        uuid = "";
        mobile = "";
        nickname = "";
        alipay = "";
        avatar = "";
        introducer = "";
        inviteCode = "";
        sex = 0;
        alias = "";
        level = 0;
        lName = "";
        birth = "";
        integral = "";
        totalBalance = "";
        balance = "";
        auth = "";
        isPush = 0;
        isOnline = 0;
        isVip = false;
        isSign = false;
        paymentTotal = "";
        imei = "";
        lastSignTime = "";
        signDays = 0;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The setter drops the is prefix of the field; parseJson calls it with the is_vip value.
     */
    public void setVip(boolean vip) {
        isVip = vip;
    }

    /**
     * Each setter is called once per key, so the object is fully refreshed by one call; is_vip and
     * is_sign go through setVip and setSign, and l_name through setLName.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setUuid(jo.optString("uuid"));
        setMobile(jo.optString("mobile"));
        setNickname(jo.optString("nickname"));
        setAlipay(jo.optString("alipay"));
        setAvatar(jo.optString("avatar"));
        setIntroducer(jo.optString("introducer"));
        setInviteCode(jo.optString("invite_code"));
        setSex(jo.optInt("sex"));
        setAlias(jo.optString("alias"));
        setLevel(jo.optInt("level"));
        setLName(jo.optString("l_name"));
        setBirth(jo.optString("birth"));
        setIntegral(jo.optString("integral"));
        setTotalBalance(jo.optString("total_balance"));
        setBalance(jo.optString("balance"));
        setAuth(jo.optString("auth"));
        setIsPush(jo.optInt("is_push"));
        setIsOnline(jo.optInt("is_online"));
        setVip(jo.optBoolean("is_vip"));
        setPaymentTotal(jo.optString("payment_total"));
        setImei(jo.optString("imei"));

        // Sign-in state is read last: is_sign as a boolean, sign_days as an int and last_sign_time
        // as text.
        setSign(jo.optBoolean("is_sign"));
        setSignDays(jo.optInt("sign_days"));
        setLastSignTime(jo.optString("last_sign_time"));
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Like setVip, this drops the is prefix of the field it writes.
     */
    public void setSign(boolean sign) {
        isSign = sign;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public String getNickname() {
        return nickname;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }

    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }

    public String getAlipay() {
        return alipay;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setIntroducer(String introducer) {
        this.introducer = introducer;
    }

    public void setSignDays(int signDays) {
        this.signDays = signDays;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public int getSex() {
        return sex;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setLName(String lName) {
        this.lName = lName;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getBalance() {
        return balance;
    }

    public void setTotalBalance(String totalBalance) {
        this.totalBalance = totalBalance;
    }

    public String getAuth() {
        return auth;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public int getIsPush() {
        return isPush;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setPaymentTotal(String paymentTotal) {
        this.paymentTotal = paymentTotal;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLastSignTime(String lastSignTime) {
        this.lastSignTime = lastSignTime;
    }
}
