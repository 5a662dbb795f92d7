// Stand-in for the AMap search SDK's DistrictItem: a district, its next level and its boundary.
package com.amap.api.services.district;

import java.util.ArrayList;
import java.util.List;

public class DistrictItem {

    private final String name;
    private final String adcode;
    private final List<DistrictItem> subDistrict;
    private final String[] boundary;

    DistrictItem(String name, String adcode, List<DistrictItem> subDistrict, String[] boundary) {
        this.name = name;
        this.adcode = adcode;
        this.subDistrict = subDistrict;
        this.boundary = boundary;
    }

    public String getName() {
        return name;
    }

    public String getAdcode() {
        return adcode;
    }

    public List<DistrictItem> getSubDistrict() {
        return new ArrayList<>(subDistrict);
    }

    public String[] districtBoundary() {
        return boundary;
    }
}
