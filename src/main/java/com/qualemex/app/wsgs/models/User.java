/*
 * Session state with nested Profile and Tag types. User holds uid and token, Profile holds
 * editable personal details with Tag icons, and Tag holds one icon path. Login status depends only
 * on the token.
 */
package com.qualemex.app.wsgs.models;

import java.io.Serializable;

/**
 * 登录用户；有 token 即为已登录。
 */
public class User implements Serializable {
    private String uid;
    private String token;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Both null and the empty string count as logged out, so setting the token to "" is enough to
     * make isLogin false.
     */
    public boolean isLogin() {
        return token != null && token.length() > 0;
    }

    /**
     * 个人资料。
     */
    public static class Profile implements Serializable {
        /**
         * Every field except tags has a setter, so a profile can be edited locally before it is
         * saved.
         */
        private String nickname;
        private String gender;
        private String avatar;
        private String address;
        private String signature;
        /**
         * May be null when the user has no tags.
         */
        private Tag[] tags;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public Tag[] getTags() {
            return tags;
        }
    }

    /**
     * 用户标签（图标）。
     */
    public static class Tag implements Serializable {
        private String tagicon;

        public String getTagicon() {
            return tagicon;
        }
    }
}
