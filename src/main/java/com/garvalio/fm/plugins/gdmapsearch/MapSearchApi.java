/*
 * Answers four district queries against the AMap DistrictSearch service: the boundary of one
 * adcode, the cities under a province, the districts under a city, and all provinces of China.
 * Each handler runs inside an async block with the caller's response. It builds its own
 * DistrictSearch and query, registers a listener and only then starts the search, so nothing is
 * shared between calls. The listener checks the error code and takes the first matched
 * DistrictItem. It then returns either the item's boundary strings or its sub-districts as
 * CityBean objects sorted by the first-letter pinyin from PinYin. Results go back as JSON through
 * response.onSuccess, and failures through response.onError.
 */
package com.garvalio.fm.plugins.gdmapsearch;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高德MapSearch插件, 封装了方法供业务使用.
 */
public final class MapSearchApi extends PluginBase {

    /**
     * 根据adcode查询行政区边界
     */
    private void getBoundaryByAdcode(final PluginRequest request,
                                     final PluginResponse response) {
        // Reads an adcode and returns the boundary of the first matching district as {polylines:
        // [...]}. The whole search setup runs inside the block handed to async together with
        // response.
        async(new AsyncBlock() {
            @Override
            public void run() {
                // A missing adcode falls back to the empty string, which is still sent as the
                // search keyword.
                String adcode = request.getString("adcode", "");

                // A fresh DistrictSearch per call keeps concurrent requests from sharing a query
                // or listener.
                DistrictSearch mDistrictSearch = new DistrictSearch(context);
                DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                districtSearchQuery.setKeywords(adcode);//传入关键字
                // Needed here because the callback reads districtBoundary() from the match.
                districtSearchQuery.setShowBoundary(true);//是否返回边界值
                mDistrictSearch.setQuery(districtSearchQuery);
                // The listener is registered before searchDistrictAnsy starts the search, because
                // the result reaches this handler only through this callback.
                mDistrictSearch
                        .setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
                            @Override
                            public void onDistrictSearched(DistrictResult districtResult) {
                                // 1000 表示查询成功
                                if (AMapException.CODE_AMAP_SUCCESS == districtResult
                                        .getAMapException().getErrorCode()) {

                                    ArrayList<DistrictItem> districtItemList = districtResult
                                            .getDistrict();
                                    // A successful search can still match nothing; that case goes
                                    // to onError with a message instead of an empty result.
                                    if (districtItemList.isEmpty()) {// 查询成功但没有匹配的行政区
                                        response.onError("district not found");
                                        return;
                                    }
                                    // Only the first match is used; any further districts matched
                                    // by the same keyword are ignored.
                                    DistrictItem mCityDistrictItem = districtItemList
                                            .get(0);

                                    // Created before the try so that onSuccess can send it even
                                    // when filling it fails.
                                    JSONObject result = new JSONObject();
                                    try {
                                        String[] strings = mCityDistrictItem.districtBoundary();

                                        JSONArray polylines = new JSONArray();
                                        // Each boundary string is copied unchanged, so polylines
                                        // has exactly strings.length elements, in the same order.
                                        for (int i = 0; i < strings.length; i++) {
                                            polylines.put(strings[i]);
                                        }

                                        result.put("polylines", polylines);
                                    } catch (JSONException e) {
                                        // A JSONException is only printed; onSuccess below still
                                        // runs with whatever result holds by then.
                                        e.printStackTrace();
                                    }
                                    response.onSuccess(result);
                                } else {
                                    // Any code other than success is passed straight to onError.
                                    response.onError(districtResult.getAMapException().getErrorCode());
                                }
                            }
                        });
                // Started last, once the query and listener are in place; run() then returns and
                // the outcome arrives later in onDistrictSearched.
                mDistrictSearch.searchDistrictAnsy();// 异步搜索
            }
        }, response);
    }

    /**
     * 查询省下城市
     */
    private void getCityByProvince(final PluginRequest request,
                                   final PluginResponse response) {
        // Returns the sub-districts of the first district matching the request's adcode as {citys:
        // [{adcode, name}, ...]}, ordered by the first pinyin letter of each name.
        async(new AsyncBlock() {
            @Override
            public void run() {

                // Empty default as in the boundary handler; the keyword alone selects the
                // district.
                String adcode = request.getString("adcode", "");

                DistrictSearch mDistrictSearch = new DistrictSearch(context);
                DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                districtSearchQuery.setKeywords(adcode);//传入关键字
                districtSearchQuery.setShowBoundary(true);//是否返回边界值
                mDistrictSearch.setQuery(districtSearchQuery);
                mDistrictSearch
                        .setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
                            @Override
                            public void onDistrictSearched(DistrictResult districtResult) {
                                // 1000 表示查询成功
                                if (AMapException.CODE_AMAP_SUCCESS == districtResult
                                        .getAMapException().getErrorCode()) {

                                    ArrayList<DistrictItem> districtItemList = districtResult
                                            .getDistrict();
                                    // No match is an error, while a match with no sub-districts
                                    // yields an empty citys array that is reported as success.
                                    if (districtItemList.isEmpty()) {// 查询成功但没有匹配的行政区
                                        response.onError("district not found");
                                        return;
                                    }
                                    DistrictItem mCityDistrictItem = districtItemList
                                            .get(0);
                                    // These are the children the service returned with the match;
                                    // only their adcode and name are read.
                                    List<DistrictItem> mCityList = mCityDistrictItem
                                            .getSubDistrict();

                                    List<CityBean> listCities = new ArrayList<CityBean>();
                                    for (int i = 0; i < mCityList.size(); i++) {
                                        // The sort key is PinYin applied to the first character of
                                        // the name. For example, a name starting with 北 gets b,
                                        // and one starting with a Latin letter keeps that letter.
                                        // The name must be non-empty for substring(0, 1).
                                        CityBean bean = new CityBean(mCityList.get(i).getAdcode(), mCityList.get(i).getName(), PinYin.getSpells(mCityList.get(i).getName().substring(0, 1)));
                                        listCities.add(bean);
                                    }

                                    //排序
                                    Collections.sort(listCities, new Comparator<CityBean>() {
                                        @Override
                                        public int compare(CityBean cityBean, CityBean t1) {
                                            // Keys are single characters, so cities are ordered by
                                            // first letter only. Collections.sort is stable, so
                                            // names sharing a letter keep the service's order.
                                            // Comparison is by char value, so an uppercase A would
                                            // sort before b.
                                            return cityBean.pinyin.compareTo(t1.pinyin);
                                        }
                                    });

                                    JSONArray result = new JSONArray();
                                    for (int i = 0; i < listCities.size(); i++) {

                                        String adcode = listCities.get(i).adcode;
                                        String name = listCities.get(i).name;
                                        // A few adcodes get a fixed output name; for example,
                                        // 110100 is written as 北京市 whatever the service called it,
                                        // and every other adcode keeps its own name. This happens
                                        // after sorting, so the position still follows the
                                        // service's name.
                                        if (adcode.equals("110100")) {
                                            name = "北京市";
                                        } else if (adcode.equals("120100")) {
                                            name = "天津市";
                                        } else if (adcode.equals("310100")) {
                                            name = "上海市";
                                        } else if (adcode.equals("500100")) {
                                            name = "重庆市";
                                        } else if (adcode.equals("810000")) {
                                        } else if (adcode.equals("820000")) {
                                        }

                                        // A failure on one item is printed and only that item is
                                        // left out; the loop goes on with the rest.
                                        try {
                                            JSONObject item = new JSONObject();
                                            item.put("adcode", adcode);
                                            item.put("name", name);
                                            result.put(item);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    JSONObject item = new JSONObject();
                                    try {
                                        // The list is wrapped under the key citys, the same key
                                        // every list handler in this class uses.
                                        item.put("citys", result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    response.onSuccess(item);
                                } else {
                                    // Error codes are forwarded unchanged, as in the other
                                    // handlers.
                                    response.onError(districtResult.getAMapException().getErrorCode());
                                }
                            }
                        });
                mDistrictSearch.searchDistrictAnsy();// 异步搜索
            }
        }, response);
    }

    /**
     * 查询城市下区/县
     */
    private void getDistrictByCity(final PluginRequest request, final PluginResponse response) {
        // Same pipeline as the province-to-city handler, applied to a city's adcode. The first
        // match's sub-districts come back as a citys list sorted by first pinyin letter, with the
        // same fixed names for the listed adcodes.
        async(new AsyncBlock() {
            @Override
            public void run() {
                String adcode = request.getString("adcode", "");

                DistrictSearch mDistrictSearch = new DistrictSearch(context);
                DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                districtSearchQuery.setKeywords(adcode);//传入关键字
                districtSearchQuery.setShowBoundary(true);//是否返回边界值
                mDistrictSearch.setQuery(districtSearchQuery);
                mDistrictSearch
                        .setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
                            @Override
                            public void onDistrictSearched(DistrictResult districtResult) {
                                // 1000 表示查询成功
                                if (AMapException.CODE_AMAP_SUCCESS == districtResult
                                        .getAMapException().getErrorCode()) {

                                    ArrayList<DistrictItem> districtItemList = districtResult
                                            .getDistrict();
                                    // Reported as an error, so an unknown adcode can be told apart
                                    // from a city with no districts, which gives an empty list.
                                    if (districtItemList.isEmpty()) {// 查询成功但没有匹配的行政区
                                        response.onError("district not found");
                                        return;
                                    }
                                    DistrictItem mCityDistrictItem = districtItemList
                                            .get(0);
                                    List<DistrictItem> mCityList = mCityDistrictItem
                                            .getSubDistrict();


                                    List<CityBean> listCities = new ArrayList<CityBean>();
                                    for (int i = 0; i < mCityList.size(); i++) {

                                        // Each district gets the first pinyin letter of its name
                                        // as its key; the PinYin lookup sees only that one
                                        // character.
                                        CityBean bean = new CityBean(mCityList.get(i).getAdcode(), mCityList.get(i).getName(), PinYin.getSpells(mCityList.get(i).getName().substring(0, 1)));

                                        listCities.add(bean);
                                    }

                                    //排序
                                    Collections.sort(listCities, new Comparator<CityBean>() {
                                        @Override
                                        public int compare(CityBean cityBean, CityBean t1) {
                                            // Orders by one-letter keys; because the sort is
                                            // stable, districts that share a letter stay in
                                            // service order.
                                            return cityBean.pinyin.compareTo(t1.pinyin);
                                        }
                                    });

                                    JSONArray citys = new JSONArray();
                                    for (int i = 0; i < listCities.size(); i++) {

                                        String adcode = listCities.get(i).adcode;
                                        String name = listCities.get(i).name;
                                        // The replacement table is the same as in the province
                                        // handler and is applied after sorting.
                                        if (adcode.equals("110100")) {
                                            name = "北京市";
                                        } else if (adcode.equals("120100")) {
                                            name = "天津市";
                                        } else if (adcode.equals("310100")) {
                                            name = "上海市";
                                        } else if (adcode.equals("500100")) {
                                            name = "重庆市";
                                        } else if (adcode.equals("810000")) {
                                        } else if (adcode.equals("820000")) {
                                        }

                                        try {
                                            JSONObject item = new JSONObject();
                                            item.put("adcode", adcode);
                                            item.put("name", name);
                                            citys.put(item);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Built only after the loop, so the response holds every item
                                    // that was added without error.
                                    JSONObject result = new JSONObject();
                                    try {
                                        result.put("citys", citys);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    response.onSuccess(result);
                                } else {
                                    response.onError(districtResult.getAMapException().getErrorCode());
                                }
                            }
                        });
                mDistrictSearch.searchDistrictAnsy();// 异步搜索
            }
        }, response);
    }

    /**
     * 查询中国所有省
     */
    private void getProvince(final PluginRequest request,
                             final PluginResponse response) {
        // Lists the provinces under the fixed keyword 中国. The first match's sub-districts become
        // {citys: [{adcode, name}, ...]}, sorted by first pinyin letter, with names exactly as the
        // service returns them.
        async(new AsyncBlock() {
            @Override
            public void run() {
                DistrictSearch mDistrictSearch = new DistrictSearch(context);
                DistrictSearchQuery districtSearchQuery = new DistrictSearchQuery();
                // With a fixed keyword the request is not read, so every call sends the same
                // query.
                districtSearchQuery.setKeywords("中国");//传入关键字
                districtSearchQuery.setShowBoundary(true);//是否返回边界值
                mDistrictSearch.setQuery(districtSearchQuery);
                mDistrictSearch
                        .setOnDistrictSearchListener(new DistrictSearch.OnDistrictSearchListener() {
                            @Override
                            public void onDistrictSearched(DistrictResult districtResult) {
                                // 1000 表示查询成功
                                if (AMapException.CODE_AMAP_SUCCESS == districtResult
                                        .getAMapException().getErrorCode()) {
                                    JSONArray citys = new JSONArray();
                                    ArrayList<DistrictItem> districtItemList = districtResult
                                            .getDistrict();
                                    if (districtItemList.isEmpty()) {// 查询成功但没有匹配的行政区
                                        response.onError("district not found");
                                        return;
                                    }
                                    DistrictItem mCityDistrictItem = districtItemList
                                            .get(0);
                                    // Whatever the service nests under the matched country is
                                    // listed; this handler does not filter by level.
                                    List<DistrictItem> mCityList = mCityDistrictItem
                                            .getSubDistrict();

                                    List<CityBean> listCities = new ArrayList<CityBean>();
                                    for (int i = 0; i < mCityList.size(); i++) {
                                        // Same key rule as the other list handlers: one letter
                                        // taken from the first character of each name.
                                        CityBean bean = new CityBean(mCityList.get(i).getAdcode(), mCityList.get(i).getName(), PinYin.getSpells(mCityList.get(i).getName().substring(0, 1)));
                                        listCities.add(bean);
                                    }

                                    //排序
                                    Collections.sort(listCities, new Comparator<CityBean>() {
                                        @Override
                                        public int compare(CityBean cityBean, CityBean t1) {
                                            return cityBean.pinyin.compareTo(t1.pinyin);
                                        }
                                    });

                                    // Unlike the city and district handlers, no adcode receives a
                                    // replacement name here.
                                    for (int i = 0; i < listCities.size(); i++) {
                                        try {
                                            JSONObject item = new JSONObject();
                                            item.put("adcode", listCities.get(i).adcode);
                                            item.put("name", listCities.get(i).name);
                                            citys.put(item);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    JSONObject result = new JSONObject();
                                    try {
                                        result.put("citys", citys);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Sent even if wrapping failed, in which case result is an
                                    // empty object.
                                    response.onSuccess(result);
                                } else {
                                    response.onError(districtResult.getAMapException().getErrorCode());
                                }
                            }
                        });
                mDistrictSearch.searchDistrictAnsy();// 异步搜索
            }
        }, response);
    }

    @Override
    public String name() {
        // Overrides PluginBase.name(); the returned string identifies this plugin.
        return "fm.mapsearchgd";
    }
}
