// Stand-in for the AMap 3D map SDK's OfflineMapCity: a city's offline map and its download state
// (the SDK's OfflineMapStatus values: 6 not downloaded, 2 waiting, 0 loading, 1 unzipping,
// 3 paused, 4 done).
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {

    private final String city;
    private final String code;
    private final long size;
    volatile int state = 6;
    volatile int completeCode;

    OfflineMapCity(String city, String code, long size) {
        this.city = city;
        this.code = code;
        this.size = size;
    }

    public String getCity() {
        return city;
    }

    public String getCode() {
        return code;
    }

    public long getSize() {
        return size;
    }

    public int getState() {
        return state;
    }

    public int getcompleteCode() {
        return completeCode;
    }

    @Override
    public String toString() {
        return city + "(" + code + ") state " + state + " " + completeCode + "%";
    }
}
