// Stand-in for the AMap 3D map SDK's OfflineMapManager. AMap's download server can't be had: the
// province and city list is offline_cities.json beside this file, and a download is a walk, on a
// thread of its own, through waiting, loading (progress in steps), unzipping and done, each step
// reported to the listener; pause, stop and remove act on that state.
package com.amap.api.maps.offlinemap;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads run one at a time, since each thread waits on the manager's lock, and a city stopped
 * while it waits is skipped. From completeCode the loop reports LOADING in steps of 25, about 100
 * ms apart (0, 25, 50, 75, 100 for a new city), then UNZIP and SUCCESS. pause halts only the city
 * holding the lock, which later resumes from its last reported step. stop resets waiting, loading
 * and paused cities with no listener call. remove clears only downloaded cities whose own or
 * province name matches. A missing or malformed offline_cities.json makes the constructor throw
 * IllegalStateException.
 */
public class OfflineMapManager {

    private static final int LOADING = 0, UNZIP = 1, WAITING = 2, PAUSE = 3, SUCCESS = 4, NOT_DOWNLOADED = 6;
    private static final long STEP_MILLIS = 100;

    private final OfflineMapDownloadListener listener;
    private final ArrayList<OfflineMapProvince> provinces = new ArrayList<>();
    private final ArrayList<OfflineMapCity> cities = new ArrayList<>();
    private volatile OfflineMapCity loading;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
        try (InputStream in = OfflineMapManager.class.getResourceAsStream("offline_cities.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            JSONArray list = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject province = list.getJSONObject(i);
                ArrayList<OfflineMapCity> cityList = new ArrayList<>();
                JSONArray cityArray = province.getJSONArray("cities");
                for (int j = 0; j < cityArray.length(); j++) {
                    JSONObject city = cityArray.getJSONObject(j);
                    cityList.add(new OfflineMapCity(city.getString("city"), city.getString("code"), city.getLong("size")));
                }
                cities.addAll(cityList);
                provinces.add(new OfflineMapProvince(province.getString("province"), province.getString("code"), cityList));
            }
        } catch (Exception e) {
            throw new IllegalStateException("offline_cities.json", e);
        }
    }

    public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        return new ArrayList<>(provinces);
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return new ArrayList<>(cities);
    }

    public OfflineMapCity getItemByCityName(String name) {
        for (OfflineMapCity city : cities) {
            if (city.getCity().equals(name)) {
                return city;
            }
        }
        return null;
    }

    private OfflineMapCity byCode(String code) {
        for (OfflineMapCity city : cities) {
            if (city.getCode().equals(code)) {
                return city;
            }
        }
        return null;
    }

    public ArrayList<OfflineMapCity> getDownloadingCityList() {
        ArrayList<OfflineMapCity> list = new ArrayList<>();
        for (OfflineMapCity city : cities) {
            if (city.state == LOADING || city.state == UNZIP || city.state == WAITING || city.state == PAUSE) {
                list.add(city);
            }
        }
        return list;
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        ArrayList<OfflineMapCity> list = new ArrayList<>();
        for (OfflineMapCity city : cities) {
            if (city.state == SUCCESS) {
                list.add(city);
            }
        }
        return list;
    }

    public ArrayList<OfflineMapProvince> getDownloadOfflineMapProvinceList() {
        ArrayList<OfflineMapProvince> list = new ArrayList<>();
        for (OfflineMapProvince province : provinces) {
            if (province.getState() == SUCCESS) {
                list.add(province);
            }
        }
        return list;
    }

    private void report(OfflineMapCity city, int state, int completeCode) {
        city.state = state;
        city.completeCode = completeCode;
        listener.onDownload(state, completeCode, city.getCity());
    }

    public void downloadByCityCode(String code) {
        final OfflineMapCity city = byCode(code);
        if (city == null || city.state == SUCCESS || city.state == LOADING || city.state == WAITING) {
            return;
        }
        report(city, WAITING, city.completeCode);
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (OfflineMapManager.this) {
                    if (city.state != WAITING) {
                        return;
                    }
                    loading = city;
                    for (int progress = city.completeCode; progress <= 100 && city.state != PAUSE && city.state != NOT_DOWNLOADED; progress += 25) {
                        report(city, LOADING, progress);
                        try {
                            Thread.sleep(STEP_MILLIS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (city.state == LOADING) {
                        report(city, UNZIP, 100);
                        report(city, SUCCESS, 100);
                    }
                    loading = null;
                }
            }
        }).start();
    }

    public void pause() {
        OfflineMapCity city = loading;
        if (city != null && city.state == LOADING) {
            report(city, PAUSE, city.completeCode);
        }
    }

    public void stop() {
        for (OfflineMapCity city : getDownloadingCityList()) {
            city.state = NOT_DOWNLOADED;
            city.completeCode = 0;
        }
    }

    // By city or province name; answers onRemove.
    public void remove(String name) {
        boolean removed = false;
        for (OfflineMapProvince province : provinces) {
            for (OfflineMapCity city : province.getCityList()) {
                if ((name.equals(city.getCity()) || name.equals(province.getProvinceName())) && city.state == SUCCESS) {
                    city.state = NOT_DOWNLOADED;
                    city.completeCode = 0;
                    removed = true;
                }
            }
        }
        listener.onRemove(removed, name, removed ? "" : "not downloaded");
    }

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }
}
