/*
 * Lists the server environments. Each constant pairs a base URL for requests with a log URL, and
 * TEST and DEV share the same log URL.
 */
package com.qualemex.app.wsgs.consts;

/**
 * 枚举集合类
 */
public class EnumHub {

    /**
     * 服务器枚举
     */
    public static enum Server {

        /**
         * Arguments are the base URL first, then the log URL.
         */
        TEST("http://beta.app.example/", "http://log.beta.example/Applog/log/"),
        CN("http://app.example/", "http://log.example/Applog/log/"),
        DEV("http://dev.app.example/", "http://log.beta.example/Applog/log/");

        // 基础访问路径
        String baseUrl;

        // 日志接口路径
        String logUrl;

        /**
         * 构造函数,需要传入基础路径和日志路径
         */
        private Server(String baseUrl, String logUrl) {

            this.baseUrl = baseUrl;
            this.logUrl = logUrl;

        }

        /**
         * 获取基础路径
         */
        public String getBaseUrl() {
            return baseUrl;
        }

        /**
         * 获取日志路径
         */
        public String getLogUrl() {
            return logUrl;
        }
    }
}
