/*
 * Holds one account's profile as mutable fields that the constructor fills in a single call. Every
 * field has a getter, and every field except identity has a setter, so identity can only come from
 * the constructor. The linked-login ids are plain strings, and hasFacebookConnection reads
 * facebookId to decide whether a link exists.
 */
package com.lorrelin.object;

public class AccountUserObject {

    final String TAG = "AccountUserObject";

    private String account;
    private String realName;
    private String userName;
    private String statusMessage;
    private String birthday;

    /**
     * gender and identity are raw ints, and this class checks no range for either.
     */
    private int gender;
    private int identity;
    private String email;
    private String facebookId;
    private String googleId;
    private String pixnetId;
    private boolean emailReceive;
    private String imageUrl;

    /**
     * The parameter order differs from the field order: email comes sixth, after birthday and
     * before gender and identity, so positional arguments must follow this list. Every argument is
     * stored as given, with no null or range checks.
     */
    public AccountUserObject(String account, String realName, String userName, String statusMessage, String birthday, String email, int gender,
                             int identity, String facebookId, String googleId, String pixnetId, boolean emailReceive, String imageUrl) {
        this.account = account;
        this.realName = realName;
        this.userName = userName;
        this.statusMessage = statusMessage;
        this.birthday = birthday;
        this.email = email;
        this.gender = gender;
        this.identity = identity;
        this.facebookId = facebookId;
        this.googleId = googleId;
        this.pixnetId = pixnetId;
        this.emailReceive = emailReceive;
        this.imageUrl = imageUrl;
    }

    public String getAccount() {
        return account;
    }

    public String getRealName() {
        return realName;
    }

    public String getUserName() {
        return userName;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getGender() {
        return gender;
    }

    public int getIdentity() {
        return identity;
    }

    public String getEmail() {
        return email;
    }

    /**
     * True only when facebookId is non-null and at least one character long, so null and "" both
     * count as no connection. googleId and pixnetId have no matching check.
     */
    public boolean hasFacebookConnection() {
        return (facebookId != null && facebookId.length() > 0);
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getPixnetId() {
        return pixnetId;
    }

    public boolean getEmailReceive() {
        return emailReceive;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Replaces the flag that getEmailReceive returns; no other method in this class reads it.
     */
    public void setEmailReceive(boolean check) {
        this.emailReceive = check;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setFacebookId(String fbId) {
        this.facebookId = fbId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setPixnetId(String pixnetId) {
        this.pixnetId = pixnetId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
