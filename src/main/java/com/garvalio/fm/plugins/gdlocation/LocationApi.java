/*
 * Streams device location and compass heading to plugin listeners. startLocation asks for location
 * permission, then builds a fresh location client whose mode comes from the request, sets it to
 * report every second with addresses, and registers magnetic and accelerometer listeners. Each
 * successful fix is passed to response.onSuccess and also sent as a positionChanged event. Each
 * sensor update recomputes the heading and emits orientationChanged when it differs by more than
 * one degree from the last value sent. stopLocation halts the client and unregisters this object
 * from the sensors.
 */
package com.garvalio.fm.plugins.gdlocation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationApi extends PluginBase implements SensorEventListener {

    /**
     * initPositioning stops the current client before replacing it.
     */
    public AMapLocationClient mLocationClient = null;
    private AMapLocationListener aMapLocationListener;
    private AMapLocationClientOption mLocationOption;
    private SensorManager sensorManager;
    /**
     * Each sensor event replaces these by reference with the event's values array.
     */
    private float[] magneticValues = new float[3];
    private float[] accelerometerValues = new float[3];
    /**
     * Last reported heading in degrees, starting at 0, so the first reported heading is one more
     * than a degree from 0.
     */
    private float lastOrientation = 0;

    @Override
    public String name() {
        return "fm.locationgd";
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // An update from either sensor triggers a recompute using the latest stored reading of the
        // other.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // 记录磁场传感器测得的磁场各轴分量
                magneticValues = event.values;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // 记录加速度传感器测得的重力各轴分量
                accelerometerValues = event.values;
                break;
            default:
                break;
        }
        // 根据加速度和磁场各轴分量计算方位角
        calculateDegrees();
    }


    // 计算设备与正北之间的方位角
    private void calculateDegrees() {
        float[] values = new float[3];
        float[] rotation = new float[9];
        // 根据加速度传感器和地磁传感器获取旋转矩阵
        SensorManager.getRotationMatrix(rotation, null, accelerometerValues, magneticValues);
        // values[0] is the azimuth around the Z axis in radians.
        SensorManager.getOrientation(rotation, values);
        // 将绕Z轴的旋转角转换成角度
        float orientation = (float) Math.toDegrees(values[0]);
        // For example, -π/2 rad is -90 degrees and becomes 270.
        if (orientation < 0) {
            //value的取值区间是(-π~π)即（-180~180）
            orientation = 360 + orientation;//将value值转换为0~360的表示
        }
        if (orientation > 360) {
            orientation = orientation - 360;
        }

        // The difference is plain subtraction, so turning from 359.5 to 0.5 counts as 359 degrees
        // and is reported.
        if (Math.abs(lastOrientation - orientation) > 1) {
            onResult("orientationChanged", orientation);
            lastOrientation = orientation;// 只在报告时更新基准，缓慢转动累积超过 1 度也会报告
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // 获取磁场和加速度传感器，并注册监听
    private void getOrientation() {
        // 获取传感器管理器的实例
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registers this object for both sensors at game rate, and stopLocation's
        // unregisterListener call removes it from every sensor at once.
        if (sensorManager != null) {
            Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // 注册listener，第三个参数是检测的精确度
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        }

    }

    /**
     * 开启定位
     *
     * @param request
     * @param response
     */
    private void startLocation(PluginRequest request, PluginResponse response) {
        // On denial only a log entry is written, and the response receives neither success nor
        // error.
        requestPermissions(Permission.LOCATION, 20, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean isGranted) {
                if (!isGranted) {
                    FmLog.e("permission denied");
                    return;
                }

                async(new AsyncBlock() {
                    @Override
                    public void run() {
                        // A mode of Gaode, which is also the default when absent, selects
                        // Hight_Accuracy, and any other value selects Device_Sensors.
                        initPositioning("Gaode".equals(request.getString("mode", "Gaode")) ? AMapLocationClientOption.AMapLocationMode.Hight_Accuracy : AMapLocationClientOption.AMapLocationMode.Device_Sensors, response);
                    }
                }, null);
            }
        });
    }

    private void stopLocation() {
        async(new AsyncBlock() {
            @Override
            public void run() {
                // The null checks make a stop before any start do nothing.
                if (mLocationClient != null) mLocationClient.stopLocation();
                if (sensorManager != null) sensorManager.unregisterListener(LocationApi.this);
            }
        }, null);
    }

    /**
     * The listener captures this call's mode and response, so each client reports through the
     * response of the start that created it, once per fix.
     */
    public void initPositioning(final AMapLocationClientOption.AMapLocationMode aMapLocationMode, PluginResponse response) {
        //异步获取定位结果
        aMapLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Null locations are dropped, and failed fixes go to response.onError with the
                // error info.
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        JSONObject result = new JSONObject();
                        JSONObject address = new JSONObject();
                        try {
                            address.put("province", aMapLocation.getProvince());//省信息;
                            address.put("city", aMapLocation.getCity());//城市信息
                            address.put("district", aMapLocation.getDistrict());//城区信息
                            address.put("street", aMapLocation.getStreet());//街道信息
                            address.put("adcode", aMapLocation.getAdCode());//地区编码
                            result.put("latitude", aMapLocation.getLatitude());//获取纬度
                            result.put("longitude", aMapLocation.getLongitude());//获取经度
                            result.put("altitude", aMapLocation.getAltitude());//获取海拔
                            result.put("bearing", aMapLocation.getBearing());//获取方向角
                            result.put("address", address);//获取地址
                            result.put("speed", aMapLocation.getSpeed());
                            // time is the device clock in milliseconds when the result is built,
                            // not a time read from the location.
                            result.put("time", System.currentTimeMillis());
                            // coordType follows the requested mode, and for any other mode the key
                            // is left out.
                            if (aMapLocationMode == AMapLocationClientOption.AMapLocationMode.Hight_Accuracy) {
                                result.put("coordType", "Gaode");
                            } else if (aMapLocationMode == AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
                                result.put("coordType", "Gps");
                            }

                            response.onSuccess(result);
                            onResult("positionChanged", result);//回调监听
                        } catch (JSONException e) {
                            Log.e("TAG", "初始化定位解析错误 initPositioning：" + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    } else {
                        response.onError(aMapLocation.getErrorInfo().toString());
                        Log.e("AMapLocationListener", "aMapLocation" + aMapLocation.toString());
                    }
                }
            }
        };
        //初始化定位（再次开启时先停掉前一个）
        if (mLocationClient != null) mLocationClient.stopLocation();
        // A new client is built on each start, and stopLocation acts on whichever is current.
        mLocationClient = new AMapLocationClient(context);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位回调监听
        mLocationClient.setLocationListener(aMapLocationListener);
        // setPositioningType uses mLocationOption and mLocationClient as set above, so calling it
        // on its own before any initPositioning would dereference null.
        setPositioningType(aMapLocationMode);
    }

    //设置定位类型，传入AMapLocationMode.Hight_Accuracy、AMapLocationMode.Device_Sensors或AMapLocationMode.Battery_Saving
    public void setPositioningType(AMapLocationClientOption.AMapLocationMode aMapLocationMode) {
        //设置超时时间，单位毫秒
        mLocationOption.setHttpTimeOut(1000);
        //设置定位模式，Hight_Accuracy为高精度模式，Battery_Saving为低功耗模式,Device_Sensors仅设备模式
        mLocationOption.setLocationMode(aMapLocationMode);
        //设置定位间隔,单位毫秒。
        mLocationOption.setInterval(1000);
        //设置返回地址信息。
        mLocationOption.setNeedAddress(true);
        //设置不允许模拟位置。
        mLocationOption.setMockEnable(false);
        //关闭缓存机制
        mLocationOption.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数。
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位。
        mLocationClient.startLocation();
        // Compass listening starts together with location, so stopLocation shuts down both.
        getOrientation();
    }
}
