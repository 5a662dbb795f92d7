// Stand-in for the AMap location SDK's AMapLocationClient. AMap's positioning needs the device and
// AMap's servers; this client hands on to the platform LocationManager (GPS, or the network
// provider in Battery_Saving mode, updates at the option's interval) and to Geocoder for the
// address (its extras may carry the adcode). No fix means no callback; a disabled provider answers an error location.
// In Hight_Accuracy mode the WGS-84 fix is given as GCJ-02, as AMap gives it, through the maps
// stand-in's CoordinateConverter (the conversion is not written twice); in Device_Sensors it stays WGS-84.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Geocoder geocoder;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener systemListener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(this.context, Locale.CHINA);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        String provider = (option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
        if (!manager.isProviderEnabled(provider)) {
            listener.onLocationChanged(new AMapLocation(provider, AMapLocation.ERROR_CODE_FAILURE_LOCATION,
                    "定位失败，" + provider + " 定位服务未开启"));
            return;
        }
        systemListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAMapLocation(location));
            }
        };
        try {
            manager.requestLocationUpdates(provider, option.getInterval(), 0, systemListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            systemListener = null;
            listener.onLocationChanged(new AMapLocation(provider, AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, e.toString()));
        }
    }

    public void stopLocation() {
        if (systemListener != null) {
            manager.removeUpdates(systemListener);
            systemListener = null;
        }
    }

    public void onDestroy() {
        stopLocation();
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation result = new AMapLocation(location);
        if (option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Hight_Accuracy) {
            LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
            result.setLatitude(gcj.latitude);
            result.setLongitude(gcj.longitude);
        }
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    result.setAddress(address.getAdminArea(), address.getLocality(), address.getSubLocality(),
                            address.getThoroughfare(), address.getExtras() != null ? address.getExtras().getString("adcode", "") : "");
                }
            } catch (Exception ignore) {
            }
        }
        return result;
    }
}
