/*
 * Queues analytics events in the local dcbean table and uploads them in batches on a timer. The
 * event methods build a Bundle with a func name plus device and channel details, flatten it into a
 * URL-encoded query string and insert it as one row through DBDataCenter. init(context, countOnce,
 * duration) stores the context and starts a Timer whose task runs postData every mDuration ms.
 * postData reads the oldest rows, posts their info strings as a JSON array, and deletes those rows
 * only after the server reports success. mIsUploading and mIsLastSuccess carry state between timer
 * ticks and the HTTP callback.
 */
package com.qualemex.app.wsgs.debug;

import android.content.Context;
import android.os.Bundle;

import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.DCBean;
import com.qualemex.app.wsgs.models.HttpCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.net.HttpClient;
import com.qualemex.app.wsgs.net.Response;
import com.qualemex.app.wsgs.utils.DeviceUtils;
import com.qualemex.app.wsgs.utils.LogUtils;
import com.qualemex.app.wsgs.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * 数据收集中心，负责数据的策略
 */
public class DataCenter {
	/**
	 * 日志标识
	 */
	private static final String TAG = DataCenter.class.getSimpleName();
	
	/**
	 * 单例
	 */
	private static DataCenter instance;
	
	/**
	 * 最大单次请求上报数据条数
	 */
	private int mMaxCountOnce = 10;
	
	/**
	 * 每次上报时间间隔毫秒数
	 */
	private int mDuration = 10000;
	
	/**
	 * 记录定时器
	 */
	private Timer mTimer;
	
	/**
	 * 上下文
	 */
	private Context mContext;
	
	/**
	 * 在后台上报数据前，记录上报的数据列表
	 */
	private DCBean[] mBeanList;
	
	/**
	 * 标记是否正在上传
	 */
	private boolean mIsUploading = false;
	
	/**
	 * 上次上传是否成功
	 */
	private boolean mIsLastSuccess = true;
	
	private DataCenter(){
		
	}
	
	
	/**
	 * 获取实例
	 * @return
	 */
	public static DataCenter getInstance(){
		if(instance==null){
			instance = new DataCenter();
		}
		return instance;
	}
	
	/**
	 * 初始化
	 * @param context 上下文
	 */
	private void init(Context context){
		mContext = context;
		if(mContext==null){
			throw new NullPointerException("Context can not be null");
		}
	}
	
	/**
	 * 初始化
	 * @param context
	 * @param countOnce 单次提交数量
	 * @param duration 提交间隔毫秒数
	 */
	public void init(Context context,int countOnce,int duration){
		// Non-positive counts and intervals under one second keep the defaults: init(ctx, 0, 500)
		// leaves 10 rows per post every 10000 ms, while init(ctx, 20, 5000) gives 20 rows every 5
		// s.
		mMaxCountOnce = countOnce>0?countOnce:mMaxCountOnce;
		mDuration = duration>=1000?duration:mDuration;
		// The context is set before startPost() because the first tick runs at once and postData()
		// throws while mContext is null.
		init(context);
		startPost();
	}
	
	/**
	 * 启动定时器上报数据
	 */
	public void startPost(){
		// A cancelled Timer cannot be scheduled again, so any old one is stopped and a new one
		// created; this keeps repeated calls from running two upload loops.
		stopPost();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				postData();
			}
		}, 0, mDuration);
	}
	
	/**
	 * 停止定时器
	 */

	public void stopPost(){
		if(mTimer!=null)
			mTimer.cancel();
	}
	
	/**
	 * 上报数据
	 */
	private void postData(){
		checkHasInited();
		// Skips the tick while a post is in flight; the flag is cleared only in onResponse.
		if(!mIsUploading){
			// After a failed post mBeanList still holds the previous batch, so the same rows are
			// sent again instead of re-querying.
			if(mIsLastSuccess){
				mBeanList = DBDataCenter.queryRecent(DBHelper.getInstance(mContext), mMaxCountOnce);
			}
			// With no queued rows, or a failed query returning null, the tick ends without setting
			// mIsUploading.
			if(mBeanList==null||mBeanList.length==0)
				return;
			mIsUploading = true;
			JSONArray array = new JSONArray();
			for(DCBean bean:mBeanList){
				array.put(bean.getInfo());
			}
			Bundle bundle = new Bundle();
			bundle.putString("data",array.toString());
			/**
			 * 提交数据
			 */
			new HttpClient().postAsync(Var.server.getLogUrl(), bundle, new HttpCallback() {
				
				@Override
				public void onResponse(Response resp) {
					mIsUploading = false;
					Result result = resp.getResult();
					if(result.isOK()){
						mIsLastSuccess = true;
						// Deletes by _id exactly the rows that were sent, so events added while
						// the post was in flight stay queued for the next tick.
						DBDataCenter.delete(DBHelper.getInstance(mContext), mBeanList);
					}else{
						mIsLastSuccess = false;
					}
				}
			});
			
		}
	}
	
	private void checkHasInited(){
		if(mContext==null){
			throw new RuntimeException("DBDataCenter has not been inited,Context is null");
		}
	}
	
	public void onResume(){
		Bundle bundle = new Bundle();
		bundle.putString("func", "onResume");
		addCommonInfo(bundle);
		DCBean bean = new DCBean(Utils.timestamp(),getBundleString(bundle));
		DBDataCenter.add(DBHelper.getInstance(mContext), bean);
	}
	
	public void onPause(){
		Bundle bundle = new Bundle();
		bundle.putString("func", "onPause");
		addCommonInfo(bundle);
		DCBean bean = new DCBean(Utils.timestamp(),getBundleString(bundle));
		DBDataCenter.add(DBHelper.getInstance(mContext), bean);
	}
	
	public void logActive(){
		Bundle bundle = new Bundle();
		bundle.putString("func", "logActive");
		addCommonInfo(bundle);
		DCBean bean = new DCBean(Utils.timestamp(),getBundleString(bundle));
		DBDataCenter.add(DBHelper.getInstance(mContext), bean);
	}
	
	public void onClick(String buttonName){
		Bundle bundle = new Bundle();
		bundle.putString("func", "click");
		bundle.putString("buttonName", buttonName);
		addCommonInfo(bundle);
		DCBean bean = new DCBean(Utils.timestamp(),getBundleString(bundle));
		DBDataCenter.add(DBHelper.getInstance(mContext), bean);
	}
	
	/**
	 * Builds func=value& first, then removes func from the bundle (changing the caller's bundle)
	 * and appends each remaining key as key=encodedValue&, with null values as empty strings, then
	 * drops the last &. For func click and buttonName "a b" the output starts func=click& and
	 * contains buttonName=a+b; the other keys come in keySet order. An empty bundle returns an
	 * empty string.
	 */
	private static String getBundleString(Bundle bundle) {
		if (bundle == null||bundle.isEmpty()) {
			return "";
		}
		String charset = "UTF-8";
		StringBuffer params = new StringBuffer();
		try {
			params.append("func").append("=").append(
					URLEncoder.encode((String) bundle.get("func"), charset))
					.append("&");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		bundle.remove("func");
		for (String paramName:bundle.keySet()) {

			try {
				String value = (String) bundle.get(paramName);
				params.append(paramName).append("=")
						.append(URLEncoder.encode(value == null ? "" : value, charset)).append("&");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		/**
		 * 删除string类型 尾部的&
		 */
		String encodedParams = params.substring(0, params.length() - 1);
		LogUtils.d(TAG, encodedParams);
		return encodedParams;
	}
	
	/**
	 * 添加log公共信息，包括Ip，渠道
	 * @param params
	 */
	private static void addCommonInfo(Bundle params) {
		// Every event carries these device, network and app fields plus its own timestamp string,
		// separate from the DCBean timestamp stored with the row.
		params.putString("ip", DeviceUtils.getIPAddress(true));
		params.putString("adChannelId", Var.adChannelId);
		params.putString("deviceId", DeviceUtils.getOpenUDID(SingerApplication.getApplication()));
		params.putString("deviceType", "1");
		params.putString("deviceModel", DeviceUtils.getDeviceModel());
		params.putString("macAdress", DeviceUtils.getMACAddress(null));
		params.putString("osVersion", DeviceUtils.getDeviceVersion());
		params.putString("appVersion", DeviceUtils.getAppVersion(SingerApplication.getApplication()));
		params.putString("bundleId", DeviceUtils.getAppPkgName(SingerApplication.getApplication()));
		params.putString("wifiSsid", DeviceUtils.getWifiSSID(SingerApplication.getApplication()));
		params.putString("imei", DeviceUtils.getLocalDeviceId(SingerApplication.getApplication()));
		params.putString("appName", "singer");
		params.putString("timestamp", Utils.timestamp());
	}
	
}
