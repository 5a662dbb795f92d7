/*
 * Drives the fm.locationgd plugin through a Robolectric host. Each test starts a Host, sends
 * startLocation or stopLocation through host.run, and feeds in fake GPS fixes, geocoder answers,
 * sensor events or a permission answer through Robolectric shadows. Replies come back under the
 * callback id given to run and are read with host.result. Pushed events such as positionChanged
 * and orientationChanged are read with host.await. start must run before any fix is simulated.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.plugins.gdlocation.LocationApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Set by each test through Host.start. The permissions passed decide whether startLocation
     * must first ask for them.
     */
    private Host host;

    private LocationManager locationManager() {
        return (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Sends startLocation under callback id loc, then blocks until the plugin's mLocationClient is
     * non-null, so the following steps don't race the client's creation. On a repeated start the
     * field may already be set, so the second start in
     * aDisabledProviderIsAnErrorAndOtherModesAreGps waits on the listener list instead.
     */
    private void start(String mode) throws Exception {
        host.run("fm.locationgd", "startLocation", "{\"mode\":\"" + mode + "\"}", "loc");
        LocationApi api = (LocationApi) Model.getPluginManager().getPlugin("fm.locationgd");
        WebTest.until(() -> api.mLocationClient != null);
    }

    /**
     * Builds a GPS-provider fix with altitude 12, bearing 90 and speed 3, stamped with the current
     * time. The reply echoes altitude and bearing unchanged.
     */
    private Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(12);
        location.setBearing(90);
        location.setSpeed(3);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aFixGivesThePositionAndAddress() throws Exception {
        host = Host.start(Permission.LOCATION);
        // With the provider disabled, startLocation answers status -1, as the next test shows.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start("Gaode");
        // Waits for the client's listener to register before any fix is simulated.
        WebTest.until(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // Gaode mode asks for a GPS update every 1000 ms.
        assertEquals(1000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("浙江省");
        address.setLocality("杭州市");
        address.setSubLocality("西湖区");
        address.setThoroughfare("文三路");
        Bundle extras = new Bundle();
        extras.putString("adcode", "330106");
        address.setExtras(extras);
        Object client = ((LocationApi) Model.getPluginManager().getPlugin("fm.locationgd")).mLocationClient;
        // The client's geocoder is private, so reflection fetches it and its shadow is loaded with
        // one canned address. The reverse lookup for the fix then yields this address.
        Field field = client.getClass().getDeclaredField("geocoder");
        field.setAccessible(true);
        shadowOf((Geocoder) field.get(client)).setFromLocation(Collections.singletonList(address));

        assertFalse(host.has("loc"));
        shadowOf(locationManager()).simulateLocation(fix(22.543096, 114.057865));
        // Runs queued main-looper work so the fix, the geocoding and the reply finish before they
        // are read.
        Host.idle();
        JSONObject result = host.result("loc").getJSONObject("data");
        // WGS-84 in, GCJ-02 out
        assertEquals(22.54038, result.getDouble("latitude"), 1e-4);
        assertEquals(114.06301, result.getDouble("longitude"), 1e-4);
        assertEquals(12, result.getDouble("altitude"), 1e-9);
        assertEquals(90, result.getDouble("bearing"), 1e-9);
        assertEquals("Gaode", result.getString("coordType"));
        // district comes from the address's subLocality, and adcode comes from its extras bundle.
        assertEquals("西湖区", result.getJSONObject("address").getString("district"));
        assertEquals("330106", result.getJSONObject("address").getString("adcode"));
        // The positionChanged event carries the same converted position as the loc reply.
        assertEquals(result.getDouble("latitude"), ((JSONObject) host.await("positionChanged")).getDouble("latitude"), 1e-9);

        host.run("fm.locationgd", "stopLocation", null, null);
        // Gives the stop time to take effect before the next fix.
        Thread.sleep(200);
        shadowOf(locationManager()).simulateLocation(fix(31, 121));
        Host.idle();
        // A fix after stopLocation must bring no further loc reply.
        assertFalse(host.has("loc"));
    }

    @Test
    public void aDisabledProviderIsAnErrorAndOtherModesAreGps() throws Exception {
        host = Host.start(Permission.LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start("Gps");
        assertEquals(-1, host.result("loc").getInt("status"));

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start("Gps");
        WebTest.until(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager()).simulateLocation(fix(22.543096, 114.057865));
        Host.idle();
        JSONObject result = host.result("loc").getJSONObject("data");
        // Gps mode applies no conversion: the reply repeats the raw fix to within 1e-9.
        assertEquals("Gps", result.getString("coordType"));
        assertEquals(22.543096, result.getDouble("latitude"), 1e-9);
        assertEquals(114.057865, result.getDouble("longitude"), 1e-9);

        // a second start: its client's listener comes in place of the first one's
        List<LocationListener> first = new ArrayList<>(shadowOf(locationManager()).getLocationUpdateListeners());
        host.run("fm.locationgd", "startLocation", "{\"mode\":\"Gps\"}", "loc");
        // Waits for a listener not in the snapshot, which means the new client has registered. The
        // count check after idling then proves that the first client's listener was dropped, not
        // kept alongside the new one.
        WebTest.until(() -> !first.containsAll(shadowOf(locationManager()).getLocationUpdateListeners()));
        Host.idle();
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
    }

    @Test
    public void theCompassGivesOrientationInDegrees() throws Exception {
        host = Host.start(Permission.LOCATION);
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(magnetic);
        shadowOf(sensors).addSensor(accelerometer);
        start("Gaode");
        LocationApi api = (LocationApi) Model.getPluginManager().getPlugin("fm.locationgd");
        // Waits until the plugin object itself is a registered sensor listener.
        WebTest.until(() -> shadowOf(sensors).hasListener(api));
        // flat, facing east: the field points west of the device's y axis
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-30, 0, -40}).build());
        // The first reading, a field of (-30, 0, -40) with gravity on z, gives 90 degrees within
        // half a degree.
        assertEquals(90f, (Float) host.await("orientationChanged"), 0.5f);
        // Turns the horizontal field by heading h as (-30 sin h, 30 cos h), so h = 90 reproduces
        // (-30, 0). The loop sends 90.6, 91.2 and 91.8 and stops before 92.4. At 91.2 the field is
        // about (-29.993, -0.628, -40).
        for (double heading = 90.6; heading < 92; heading += 0.6) {
            float[] field = {(float) (-30 * Math.sin(Math.toRadians(heading))), (float) (30 * Math.cos(Math.toRadians(heading))), -40};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, field).build());
        }
        // The awaited value is 91.2, not 91.8, the last heading sent.
        assertEquals(91.2f, (Float) host.await("orientationChanged"), 0.1f);

        host.run("fm.locationgd", "stopLocation", null, null);
        // Once the plugin is unregistered, a magnetic event must raise no orientationChanged.
        WebTest.until(() -> !shadowOf(sensors).hasListener(api));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0, 30, -40}).build());
        assertFalse(host.has("orientationChanged"));
    }

    @Test
    public void aRefusedPermissionLogsDenied() throws Exception {
        host = Host.start();
        host.run("fm.locationgd", "startLocation", "{}", "loc");
        // Answers the permission request with code 20 and both grants denied.
        host.fragment().onRequestPermissionsResult(20, Permission.LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.idle();
        JSONObject logged = (JSONObject) host.await("logged");
        assertEquals("permission denied", logged.getString("message"));
        // The denial is also written to the Android log under tag FmError.
        assertTrue(ShadowLog.getLogsForTag("FmError").size() > 0);
    }
}
