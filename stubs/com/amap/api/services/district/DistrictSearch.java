// Stand-in for the AMap search SDK's DistrictSearch, a client of AMap's web service, which can't
// be had here. It searches districts.json beside it (China, some provinces with their cities and
// districts, a few boundaries) by name or adcode and answers, on a thread of its own, the match
// with its next level; a keyword it can't find answers error 1901.
package com.amap.api.services.district;

import android.content.Context;

import com.amap.api.services.core.AMapException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistrictSearch {

    private DistrictSearchQuery query = new DistrictSearchQuery();
    private OnDistrictSearchListener listener;

    public DistrictSearch(Context context) {
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    public void setOnDistrictSearchListener(OnDistrictSearchListener listener) {
        this.listener = listener;
    }

    public void searchDistrictAnsy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onDistrictSearched(search());
            }
        }).start();
    }

    private DistrictResult search() {
        ArrayList<DistrictItem> found = new ArrayList<>();
        try (InputStream in = DistrictSearch.class.getResourceAsStream("districts.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            find(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)), found);
        } catch (Exception e) {
            return new DistrictResult(found, new AMapException(e.toString(), AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER));
        }
        if (found.isEmpty()) {
            return new DistrictResult(found, new AMapException("no district " + query.keywords,
                    AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER));
        }
        return new DistrictResult(found, new AMapException("success", AMapException.CODE_AMAP_SUCCESS));
    }

    private void find(JSONObject district, List<DistrictItem> found) throws Exception {
        if (query.keywords.equals(district.getString("name")) || query.keywords.equals(district.getString("adcode"))) {
            List<DistrictItem> subDistrict = new ArrayList<>();
            JSONArray children = district.optJSONArray("districts");
            for (int i = 0; children != null && i < children.length(); i++) {
                subDistrict.add(item(children.getJSONObject(i), new ArrayList<DistrictItem>()));
            }
            found.add(item(district, subDistrict));
        }
        JSONArray children = district.optJSONArray("districts");
        for (int i = 0; children != null && i < children.length(); i++) {
            find(children.getJSONObject(i), found);
        }
    }

    private DistrictItem item(JSONObject district, List<DistrictItem> subDistrict) throws Exception {
        JSONArray boundary = district.optJSONArray("boundary");
        String[] polylines = new String[(query.showBoundary && boundary != null) ? boundary.length() : 0];
        for (int i = 0; i < polylines.length; i++) {
            polylines[i] = boundary.getString(i);
        }
        return new DistrictItem(district.getString("name"), district.getString("adcode"), subDistrict, polylines);
    }

    public interface OnDistrictSearchListener {
        void onDistrictSearched(DistrictResult result);
    }
}
