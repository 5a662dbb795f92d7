/*
 * Queries the fm.mapsearchgd plugin's region data through a fresh Host per test. It covers
 * province, city and district lists by adcode, boundary polylines, and the error reply for an
 * adcode the plugin doesn't know.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;

import com.garvalio.fm.core.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

    private Host host;

    @Before
    public void start() {
        host = Host.start();
    }

    /**
     * Runs method with the given adcode, using the method name as callback id. It joins the names
     * in data.citys with a comma after each, so an empty list gives an empty string.
     */
    private String names(String method, String adcode) throws Exception {
        host.run("fm.mapsearchgd", method, "{\"adcode\":\"" + adcode + "\"}", method);
        JSONArray citys = host.result(method).getJSONObject("data").getJSONArray("citys");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < citys.length(); i++) {
            names.append(citys.getJSONObject(i).getString("name")).append(',');
        }
        return names.toString();
    }

    @Test
    public void provincesCitiesAndDistrictsSortedByPinyin() throws Exception {
        // An empty adcode lists the provinces.
        assertEquals("安徽省,北京市,广东省,湖南省,上海市,香港特别行政区,重庆市,浙江省,", names("getProvince", ""));
        assertEquals("广州市,深圳市,", names("getCityByProvince", "440000"));
        assertEquals("北京市,", names("getCityByProvince", "110000"));
        assertEquals("福田区,南山区,", names("getDistrictByCity", "440300"));
    }

    @Test
    public void boundariesAndAnUnknownAdcode() throws Exception {
        host.run("fm.mapsearchgd", "getBoundaryByAdcode", "{\"adcode\":\"330100\"}", "b");
        JSONArray polylines = host.result("b").getJSONObject("data").getJSONArray("polylines");
        // Each polyline is a string of longitude,latitude pairs joined by semicolons. The first
        // one closes on its starting point: five pairs for four corners.
        assertEquals(2, polylines.length());
        assertEquals("119.5,29.8;120.7,29.8;120.7,30.6;119.5,30.6;119.5,29.8", polylines.getString(0));

        host.run("fm.mapsearchgd", "getBoundaryByAdcode", "{\"adcode\":\"999999\"}", "b");
        JSONObject error = host.result("b");
        assertEquals(-1, error.getInt("status"));
        // An unknown adcode answers status -1 with a numeric code in data instead of a polylines
        // object.
        assertEquals(1901, error.getInt("data"));
    }
}
