/*
 * Checks the offline map lists and the offline download lifecycle against both map plugins by way
 * of each(). Progress is followed through offlineDownloading events. downloading() consumes these
 * events one by one and discards any whose city name and status differ from the ones wanted, so a
 * wait ends only when that exact state is reported.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map plugins' offline maps, against both. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest extends Maps {

    private static String city(String code) {
        // Builds the argument from an adcode string, e.g. city("440100") gives
        // {"cityID":"440100"}.
        return "{\"cityID\":\"" + code + "\"}";
    }

    // The next "offlineDownloading" event of the city with that status.
    private JSONObject downloading(String name, int status) throws Exception {
        JSONObject event;
        do {
            // Each await consumes an event, so events skipped here are gone for later waits;
            // waiting for an earlier status after a later one has passed never matches.
            event = event("offlineDownloading");
        } while (!name.equals(event.getString("name")) || event.getInt("status") != status);
        return event;
    }

    private void download(String code, String name) throws Exception {
        run("startDownload", city(code));
        // Returns only at status 6, after which the lifecycle test sees isDownloading report false
        // and the city appear in the complete list.
        downloading(name, 6);
    }

    @Test
    public void theListsOfOfflineMaps() throws Exception {
        each(() -> {
            // The expected counts and names are those of the plugins' offline city data: one
            // nationwide entry, three provinces, two municipalities and seven cities.
            JSONArray nation = new JSONArray(run("getMapListByNationWide", null));
            assertEquals(1, nation.length());
            assertEquals("全国概要图", nation.getJSONObject(0).getString("name"));
            JSONArray provinces = new JSONArray(run("getMapListProvinces", null));
            assertEquals(3, provinces.length());
            assertEquals("直辖市", provinces.getJSONObject(0).getString("name"));
            assertEquals("广东省", provinces.getJSONObject(1).getString("name"));
            assertEquals(2, provinces.getJSONObject(1).getJSONArray("cities").length());
            JSONArray municipalities = new JSONArray(run("getMapListMunicipalities", null));
            assertEquals(2, municipalities.length());
            assertEquals("北京市", municipalities.getJSONObject(0).getString("name"));
            assertEquals(7, new JSONArray(run("getMapListCities", null)).length());
        });
    }

    @Test
    public void downloadPauseCancelDeleteAndClear() throws Exception {
        each(() -> {
            // Guangzhou must report statuses 0, 1, 2 and 6 in that order, because each wait below
            // consumes everything before its match.
            run("startDownload", city("440100"));
            JSONObject waiting = downloading("广州市", 0);
            assertEquals("440100", waiting.getString("adcode"));
            downloading("广州市", 1);
            assertEquals("true", run("isDownloading", city("440100")));
            JSONObject progress = downloading("广州市", 2);
            assertTrue(progress.getDouble("progress") > 0);
            downloading("广州市", 6);
            assertEquals("false", run("isDownloading", city("440100")));
            JSONArray complete = new JSONArray(run("getOfflineDownloadComplete", null));
            assertEquals("广州市", complete.getJSONObject(0).getJSONArray("cities").getJSONObject(0).getString("name"));

            run("startDownload", city("440300"));
            downloading("深圳市", 1);
            // Pausing after status 1 yields status 4, and the paused city stays in the downloading
            // list.
            run("pauseDownload", city("440300"));
            downloading("深圳市", 4);
            assertEquals("深圳市", new JSONArray(run("getOfflineDownloading", null)).getJSONObject(0).getString("name"));
            // cancelDownload takes no city argument and empties the downloading list.
            run("cancelDownload", null);
            assertEquals(0, new JSONArray(run("getOfflineDownloading", null)).length());

            // The delete result is read only after the deleteCompleted event, which carries an
            // empty string.
            run("deleteOfflineItem", city("440100"));
            assertEquals("", host.await("deleteCompleted"));
            assertEquals(0, new JSONArray(run("getOfflineDownloadComplete", null)).length());

            download("110000", "北京市");
            download("330100", "杭州市");
            download("330200", "宁波市");
            // Three finished cities appear as two entries here, since entries of this list hold a
            // cities array, as read for Guangzhou above.
            assertEquals(2, new JSONArray(run("getOfflineDownloadComplete", null)).length());
            // clearOfflineItem, called with null, removes all completed downloads.
            run("clearOfflineItem", null);
            assertEquals(0, new JSONArray(run("getOfflineDownloadComplete", null)).length());
        });
    }
}
