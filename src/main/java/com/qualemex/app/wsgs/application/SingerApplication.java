/*
 * Runs once per process before any activity. It keeps a static reference to itself, sets up the
 * image loader, device info, DataCenter, server constants and crash reporting, and builds
 * Var.appConfig from cached JSON or from built-in menu entries. It then restores the saved config
 * version, token and uid. When a token exists, it fetches the user profile into Var.profile. Two
 * static helpers build image display options that differ only in caching.
 */
package com.qualemex.app.wsgs.application;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.qualemex.app.wsgs.consts.Consts;
import com.qualemex.app.wsgs.consts.Consts.Const;
import com.qualemex.app.wsgs.consts.Consts.Param;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.ServerConsts;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.debug.DataCenter;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.DeviceUtils;
import com.qualemex.app.wsgs.utils.SharedPUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 程序Application,用于自定义应用级别的内容
 * <p>
 * :注意下,该类必须要在Manifest中有相应配置,否则该类内容不会被调用
 */
public class SingerApplication extends Application {

    // 当前类实例
    public static Application application;

    /**
     * 获取当前应用实例
     */
    public static Application getApplication() {
        return application;
    }

    @Override
    public void onCreate() {

        // 父类创建
        super.onCreate();

        // 当前类实例
        application = this;

        // 初始化图片加载工具
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        DeviceUtils.initStaticInfo(this);

        DataCenter.getInstance().init(application, 50, 10000);
        DataCenter.getInstance().logActive();

        // 初始化当前服务器地址和log地址
        ServerConsts.init();

        // An empty cache means no newer config was ever saved by WelcomeActivity. The three
        // default menu entries are then appended to the existing buttonList, and their URLs come
        // from Var.server, so they follow the server setup above. Otherwise the parsed JSON
        // replaces the whole Var.appConfig.
        if (Utils.isNullOrEmpty(SharedPUtils.getString(this, "getAppConfig", ""))) {
            Var.appConfig.buttonList.add(new AppConfig.MenuInfo("现场回顾", Var.server.getBaseUrl() + "News/history/", "web", "drawable://2130837616", "drawable://2130837617", "1", "0", "bottom_button_baoming"));
            Var.appConfig.buttonList.add(new AppConfig.MenuInfo("听审报名", Var.server.getBaseUrl() + "User/adduser/", "web", "drawable://2130837611", "drawable://2130837612", "2", "1", "bottom_button_huigu"));
            Var.appConfig.buttonList.add(new AppConfig.MenuInfo("花絮新闻", Var.server.getBaseUrl() + "News/index/", "web", "drawable://2130837614", "drawable://2130837615", "3", "0", "bottom_button_huaxu"));
        } else {
            Var.appConfig = AppConfig.parse(SharedPUtils.getString(this, "getAppConfig", ""));
        }


        String savedConfigVersion = SharedPUtils.getString(getApplication(), Consts.App.APP_CONFIG_VERSION, "");
        // Var.appConfigVersion keeps its existing value unless a non-empty version was saved.
        if (!Utils.isNullOrEmpty(savedConfigVersion)) {
            Var.appConfigVersion = savedConfigVersion;
        }

        // bugly上报配置
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true);
        // Missing keys yield Const.EMPTY, which leaves the user logged out as far as the token
        // check below is concerned.
        Var.user.setToken(SharedPUtils.getString(this, Param.TOKEN, Const.EMPTY));
        Var.user.setUid(SharedPUtils.getString(this, "uid", Const.EMPTY));
        if (!Utils.isNullOrEmpty(Var.user.getToken())) {
            // 登陆状态下,尝试获取用户信息
            getInfo();
        }
    }

    private void getInfo() {
        Bundle bundle = new Bundle();
        bundle.putString(Param.TOKEN, Var.user.getToken());
        Core.getProfile(this, bundle, new CommonCallback() {
            @Override
            public void callback(Result result) {

                // A failed request leaves Var.profile as it was.
                if (result.isOK()) {

                    User.Profile profile = (User.Profile) result.getBundle().getSerializable("profile");

                    // 为防止后台返回null的情况,先人为创建一个,防止后续运行产生空指针
                    if (profile == null) {
                        profile = new User.Profile();
                    }

                    Var.profile = profile;
                }
            }
        });
    }

    /**
     * 获取简单配置
     */
    public static DisplayImageOptions getSimpleOptions(int defaultId) {

        // defaultId is shown while loading, for an empty URI and on failure. IN_SAMPLE_INT
        // downsamples by whole-number factors, and RGB_565 uses 2 bytes per pixel with no alpha,
        // which lowers memory use.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultId).showImageForEmptyUri(defaultId)
                .showImageOnFail(defaultId).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        return options;
    }

    /**
     * 获取不带缓存的加载配置
     */
    public static DisplayImageOptions getNoCacheOptions(int defaultId) {

        // Same options as getSimpleOptions except that memory and disk caching are off, so each
        // display loads the image again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultId).showImageForEmptyUri(defaultId)
                .showImageOnFail(defaultId).cacheInMemory(false).cacheOnDisk(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        return options;

    }
}
