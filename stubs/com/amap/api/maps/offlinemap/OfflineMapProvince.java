// Stand-in for the AMap 3D map SDK's OfflineMapProvince: a province and its cities; done (4) when
// all its cities are, else not downloaded (6).
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince {

    private final String provinceName;
    private final String provinceCode;
    private final ArrayList<OfflineMapCity> cityList;

    OfflineMapProvince(String provinceName, String provinceCode, ArrayList<OfflineMapCity> cityList) {
        this.provinceName = provinceName;
        this.provinceCode = provinceCode;
        this.cityList = cityList;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public ArrayList<OfflineMapCity> getCityList() {
        return cityList;
    }

    public long getSize() {
        long size = 0;
        for (OfflineMapCity city : cityList) {
            size += city.getSize();
        }
        return size;
    }

    public int getState() {
        for (OfflineMapCity city : cityList) {
            if (city.state != 4) {
                return 6;
            }
        }
        return 4;
    }

    @Override
    public String toString() {
        return provinceName + "(" + provinceCode + ") " + cityList;
    }
}
