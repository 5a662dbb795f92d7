/*
 * Reports the device's connection class as an int from -1 to 4 (none, unknown, Wi-Fi, 2G, 3G, 4G)
 * to one registered callback. getNetStatusResult pushes the current value on demand. Between
 * registerReceiver and unRegisterReceiver, the broadcast receiver also pushes a fresh value on
 * every connectivity-change broadcast. Both paths go through getNetworkClass(Context), which asks
 * ConnectivityManager for the active network and, for mobile links only, maps the telephony
 * network type through getNetStatus and the switch in getNetworkClass(int).
 */
package com.garvalio.fm.plugins.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 说明：监听网络状态改变
 */
final class NetStatus {

    //网络状态回调
    private NetStatusResult netStatusResult;
    //监听网络状态
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =intent.getAction();
            // Any other action is ignored, so only connectivity changes cause a recompute.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){//如果是网络状态改变
                int netWorkState = getNetworkClass(context);
                // The callback is read at delivery time, so one set after registering still
                // receives later events; with none set the computed value is dropped.
                if (netStatusResult!=null){
                    netStatusResult.statusChanged(netWorkState);
                }
            }
        }
    };

    interface NetStatusResult{//接口回调
        void statusChanged(int status);
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    void setNetStatusResult(NetStatusResult netStatusResult) {
        this.netStatusResult = netStatusResult;
    }

    /**
     * Runs synchronously, so the callback fires on the caller's thread before this returns.
     */
    void getNetStatusResult(Context context){//获取当前网络状态
        int  netWorkState =getNetworkClass(context);
        if (netStatusResult!=null){
            netStatusResult.statusChanged(netWorkState);
        }
    }

    /**
     * The same receiver instance must be passed to unRegisterReceiver, since Android matches
     * registrations by instance.
     */
    void registerReceiver(Context context){//注册监听网络状态改变
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(broadcastReceiver, filter);
    }

    void unRegisterReceiver(Context context){//销毁
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * These are the values delivered to statusChanged.
     */
    private final int NETWORK_CLASS_NONE = -1;//无网络
    private final int NETWORK_CLASS_UNKNOWN = 0;//未知网络
    private final int NETWORK_CLASS_WIFI = 1;//WIFI
    private final int NETWORK_CLASS_2_G = 2;//2G
    private final int NETWORK_CLASS_3_G = 3;//3G
    private final int NETWORK_CLASS_4_G = 4;//4G

    /**
     * The result stays NONE when there is no connectivity service, no active network, or it is not
     * available, and also for a network that is neither Wi-Fi nor mobile.
     */
    private int getNetworkClass(Context context){//获取当前网络
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo= null;
        if (manager !=null){
            networkInfo =manager.getActiveNetworkInfo();
        }
        TelephonyManager telephonyManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int netWorkState = NETWORK_CLASS_NONE;
        if (networkInfo != null && networkInfo.isAvailable()){
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netWorkState = NETWORK_CLASS_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && telephonyManager != null) {
                Log.e("TAG", "getNetworkType-------:"+telephonyManager.getNetworkType());
                netWorkState = getNetStatus(telephonyManager.getNetworkType());
            }
        }
        return netWorkState;
    }

    /**
     * A telephony type of unknown maps to class 0 directly; every other code goes to the switch,
     * whose default also yields 0.
     */
    private int getNetStatus(int type){
        if (type==TelephonyManager.NETWORK_TYPE_UNKNOWN){
            return NETWORK_CLASS_UNKNOWN;
        }else {
            return getNetworkClass(type);
        }
    }

    /**
     * Local copies of the telephony type codes, used as the switch labels below.
     */
    private final int NETWORK_TYPE_UNKNOWN = 0;//未知
    private final int NETWORK_TYPE_GPRS = 1;
    private final int NETWORK_TYPE_EDGE = 2;
    private final int NETWORK_TYPE_UMTS = 3;
    private final int NETWORK_TYPE_CDMA = 4;
    private final int NETWORK_TYPE_EVDO_0 = 5;
    private final int NETWORK_TYPE_EVDO_A = 6;
    private final int NETWORK_TYPE_1xRTT = 7;
    private final int NETWORK_TYPE_HSDPA = 8;
    private final int NETWORK_TYPE_HSUPA = 9;
    private final int NETWORK_TYPE_HSPA = 10;
    private final int NETWORK_TYPE_IDEN = 11;
    private final int NETWORK_TYPE_EVDO_B = 12;
    private final int NETWORK_TYPE_LTE = 13;
    private final int NETWORK_TYPE_EHRPD = 14;
    private final int NETWORK_TYPE_HSPAP = 15;
    private final int NETWORK_TYPE_GSM = 16;

    /**
     * Groups a raw type code into a class: for example 13 returns 4, 8 returns 3, 16 returns 2,
     * and an unlisted code such as 20 returns 0.
     */
    private int getNetworkClass(int type){
        switch (type) {
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
            case NETWORK_TYPE_GSM:
                return NETWORK_CLASS_2_G;

            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
                return NETWORK_CLASS_3_G;

            case NETWORK_TYPE_LTE:
                return NETWORK_CLASS_4_G;
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }
}
