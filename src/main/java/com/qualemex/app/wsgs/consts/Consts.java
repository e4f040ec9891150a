/*
 * Groups the app's string and integer constants into nested static holders. They cover the empty
 * string, numeric result codes, result messages, parameter names and app-level storage keys. The
 * shown code uses them as Bundle and SharedPreferences keys. For example, Param.TOKEN is both the
 * profile request parameter and the stored login token key, and App.APP_CONFIG_VERSION is written
 * by the welcome screen and read at application start. No behaviour lives here.
 */
package com.qualemex.app.wsgs.consts;

/**
 * 存放常量
 */
public class Consts {

    /**
     * 字符常量
     *
     */
    public static class Const {

        /** 空字符串 */
        public static final String EMPTY = "";

    }

    /**
     * 错误码
     *
     */
    public static class Code {

        /**
         * Success is 0 and every failure is a distinct negative value from -1 to -7, so a check
         * for success can compare against zero alone.
         */
        public static final int SUCCUESS = 0;
        public static final int UNKNOWN = -1;
        public static final int PARAM_ERROR = -2;
        public static final int DATA_NOT_JSON = -3;
        public static final int UNKNOWN_HOST = -4;
        public static final int NET_IO_ERR = -5;
        public static final int NET_UNKNOWN_ERR = -6;
        public static final int NET_TIMEOUT = -7;

    }

    /**
     * 错误信息
     *
     */
    public static class Info {

        /**
         * These strings pair with the codes above by name only; nothing here links a code to a
         * message. The Chinese texts tell the user that the network connection failed, mention an
         * invalid data format or a timeout, and ask them to check the connection.
         */
        public static final String SUCCESS = "Success";
        public static final String UNKNOWN = "Unknown Error";
        public static final String PARAM_ERROR = "Params is illegal";
        public static final String DATA_INVALID = "网络连接失败，请检查网络连接(数据格式非法)";
        public static final String NETWORK_CONN_ERROR = "网络连接失败，请检查网络连接";
        public static final String NETWORK_CONN_TIMEOUT = "网络操作超时，请检查网络连接";

    }

    /**
     * 参数名
     *
     */
    public static class Param {

        public static final String ID = "id";
        /**
         * SingerApplication reads the saved login token under this key and also passes it under
         * this key in the profile request Bundle.
         */
        public static final String TOKEN = "token";
        public static final String PAGE = "page";
        public static final String DATA = "data";
        public static final String ERRNO = "errno";
        public static final String ERRMSG = "errmsg";
        public static final String SORT = "sort";
        public static final String ORDER = "order";


        public static final String PERPAGE = "perpage";
        public static final String VIDEO= "video";

        public static final String FUNC = "func";

        public static final String TOPICID = "topicid";

        public static final String LIKE_SINGER = "likeSinger";
        public static final String LIKE_SONG = "likeSong";
        public static final String CN_NAME = "cnname";
        public static final String SEX = "sex";
        public static final String AGE = "age";
        public static final String SCHOOL = "school";
        public static final String CARD_TYPE = "cardType";
        public static final String CARD_NUM = "cardNum";
        public static final String COUNTRY = "country";
        public static final String NATIVRE_PLACE = "nativePlace";
        public static final String ADDRESS = "address";
        public static final String JOB_COMPANY = "jobCompany";
        public static final String SIGN_REASON = "signReason";
        public static final String SINGER_COND = "singerCond";
        public static final String SINGER_VOTE_COND = "singerVoteCond";
        public static final String GURADIAN_NAME = "guardianName";
        public static final String GURADIAN_MOBILE = "guardianMobile";
        public static final String GURADIAN_CARD_TYPE = "guardianCardType";
        public static final String GURADIAN_CARD_NUM = "guardianCardNum";
        public static final String GURADIAN_AGE = "guardianAge";
        public static final String GURADIAN_RELATE = "guardianRelate";
        /**
         * The keys from here down name device and app details such as device id, OS version,
         * model, timestamp and app version.
         */
        public static final String DEVICE_ID = "deviceId";
        public static final String OS_VERSION = "osVersion";
        public static final String DEVICE_TYPE = "deviceType";
        public static final String DEVICE_MODEL = "deviceModel";
        public static final String DEVICE_IMEI = "imei";
        public static final String MAC_ADDRESS = "macAdress";
        public static final String WIFI_SSID = "wifiSsid";
        public static final String TIMESTAMP = "timestamp";
        public static final String APP_VERSION = "appVersion";
        public static final String BUNDLE_ID = "bundleId";
        public static final String APP_NAME = "appName";

    }

    /**
     * 应用信息
     *
     */
    public static class App {

        public static final String HAS_LOGIN = "has_login";

        /**
         * WelcomeActivity writes the version of a newly received config under this key, and
         * SingerApplication copies it into Var.appConfigVersion at startup when it is not empty.
         */
        public static final String APP_CONFIG_VERSION = "app_config_version";

        /** 匹配清除图片标签的正则表达式 */
        public static final String IMAGE_REGEX = "<img src=(.*?)/>";

    }
}
