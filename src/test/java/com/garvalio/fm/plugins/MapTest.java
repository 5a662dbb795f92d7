/*
 * Exercises the map plugins' jobs end to end. Most tests hand a body to the inherited each helper
 * and call jobs with run, which returns the job's answer as a string. Results are checked on the
 * AMap model through map(), on the view through view(), or in events read with event. Touches are
 * synthesised with tap or dispatched MotionEvents, and positions go through the map's projection,
 * so the assertions depend on the view's size and camera. The last test loops over PLUGINS itself,
 * with its own host per plugin and an enabled GPS provider.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map plugins' view, camera, drawing and query jobs, against both. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends Maps {

    @Test
    public void viewSettings() throws Exception {
        each(() -> {
            // resize sets the view's layout width and moves its x to the page position.
            run("resize", "{\"x\":10,\"y\":20,\"width\":300,\"height\":500}");
            assertEquals(300, view().getLayoutParams().width);
            assertEquals(10f, view().getX(), 0);
            run("setMapVisible", "{\"visible\":\"gone\"}");
            assertEquals(View.GONE, view().getVisibility());
            run("setMapVisible", "{\"visible\":\"visible\"}");
            assertEquals(View.VISIBLE, view().getVisibility());
            // An invisible-then-visible round trip must leave alpha back at 1.
            run("setMapVisible", "{\"visible\":\"invisible\"}");
            run("setMapVisible", "{\"visible\":\"visible\"}");
            assertEquals(1f, view().getAlpha(), 0);
            // Type 1 maps to satellite and type 2 to night on the AMap model.
            run("setType", "{\"type\":1}");
            assertEquals(AMap.MAP_TYPE_SATELLITE, map().getMapType());
            run("setType", "{\"type\":2}");
            assertEquals(AMap.MAP_TYPE_NIGHT, map().getMapType());
            run("setTrafficEnabled", "{\"enable\":true}");
            assertTrue(map().isTrafficEnabled());
            run("setBuildingsEnabled", "{\"enable\":false}");
            assertFalse(map().isBuildingsEnabled());
            // The URL's three %d slots are filled in argument order: getTileUrl(3, 4, 5) yields
            // /tiles/3/4/5.png.
            run("setMapTile", "{\"tileurl\":\"http://127.0.0.1/tiles/%d/%d/%d.png\"}");
            assertEquals("http://127.0.0.1/tiles/3/4/5.png", map().getTileOverlays().get(0).getTileProvider().getTileUrl(3, 4, 5).toString());
            run("showScaleControl", "{\"isShow\":false}");
            assertFalse(map().getUiSettings().isScaleControlsEnabled());
            run("resetScale", "{\"width\":50,\"height\":60}");
            // The first Button found in the view is taken as the zoom-in control that resetScale
            // resized.
            android.widget.Button zoomIn = WebTest.find(view(), android.widget.Button.class);
            assertEquals(50, zoomIn.getLayoutParams().width);
            float zoom = map().getCameraPosition().zoom;
            // One click raises the zoom by exactly 1 and reports the new level in scaleChangeEnd.
            zoomIn.performClick();
            assertEquals(zoom + 1, map().getCameraPosition().zoom, 0);
            assertEquals(zoom + 1, event("scaleChangeEnd").getDouble("zoom"), 0);
            run("showZoomControls", "{\"isShow\":false}");
            assertEquals(View.GONE, zoomIn.getVisibility());
            // resetCompass carries no assertion; the job only has to complete.
            run("resetCompass", "{\"x\":5,\"y\":6,\"width\":30,\"height\":30}");
        });
    }

    @Test
    public void cameraJobsMoveTheCameraAndGiveEvents() throws Exception {
        each(() -> {
            run("setZoom", "{\"level\":12}");
            assertEquals(12f, map().getCameraPosition().zoom, 0);
            assertEquals(12, event("scaleChangeEnd").getInt("zoom"));
            // Each following camera job changes one property and keeps the others: setCenter keeps
            // zoom 12, and setRotation keeps latitude 31.2.
            run("setCenter", "{\"latitude\":31.2,\"longitude\":121.4}");
            assertEquals(31.2, map().getCameraPosition().target.latitude, 1e-9);
            assertEquals(12f, map().getCameraPosition().zoom, 0);
            run("setRotation", "{\"angle\":90}");
            assertEquals(90f, map().getCameraPosition().bearing, 0);
            assertEquals(31.2, map().getCameraPosition().target.latitude, 1e-9);
            run("setOverlook", "{\"angle\":30}");
            assertEquals(30f, map().getCameraPosition().tilt, 0);
            // The target must end east of 121.4 once screen point (300, 300) is made the centre.
            run("setCenterScreen", "{\"x\":300,\"y\":300}");
            assertTrue(map().getCameraPosition().target.longitude > 121.4);
            // Fitting the bounds centres the camera on their midpoint: (30 + 31) / 2 = 30.5 and
            // (120 + 121) / 2 = 120.5. Latitude gets a looser tolerance than longitude.
            run("setNewLatLngBounds", "{\"maxLatitude\":31,\"maxLongitude\":121,\"minLatitude\":30,\"minLongitude\":120}");
            LatLng center = map().getCameraPosition().target;
            assertEquals(30.5, center.latitude, 0.01);
            assertEquals(120.5, center.longitude, 1e-9);
            JSONObject corner = new JSONObject(run("mapPointForCoordinate", "{\"latitude\":31,\"longitude\":121}"));
            // The bounds' north-east corner lands at least 50 px in from the view's left and top
            // edges.
            assertTrue(corner.getInt("x") >= 50 && corner.getInt("y") >= 50);

            Point middle = new Point(200, 300);
            long down = SystemClock.uptimeMillis();
            // A leftward drag of 100 px, from x 200 to 100 at y 300, must raise both change events
            // and leave the target east of the fitted centre.
            view().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
            view().dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
            view().dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 100, 300, 0));
            view().dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 100, 300, 0));
            Host.idle();
            assertNotNull(event("targetChangeStart"));
            assertTrue(event("targetChangeEnd").getDouble("longitude") > center.longitude);
            assertNotNull(middle);
        });
    }

    @Test
    public void markersTextsAndTaps() throws Exception {
        each(() -> {
            assertEquals("m1", run("addMarker", "{\"tag\":\"m1\",\"title\":\"A\",\"latitude\":30.27,\"longitude\":120.13,"
                    + "\"icon\":\"icon_mark1.png\",\"xOffset\":0,\"yOffset\":0,\"extendData\":{\"k\":1}}"));
            Marker added = marker("A");
            Point at = map().getProjection().toScreenLocation(added.getPosition());
            // A tap 2 px off the marker's anchor still hits it. A third tap argument of 0 gives
            // markerClicked here, and 1000 gives longClicked below.
            tap(view(), new Point(at.x + 2, at.y + 2), 0);
            JSONObject clicked = event("markerClicked");
            assertEquals("m1", clicked.getString("tag"));
            assertEquals(1, clicked.getJSONObject("extendData").getInt("k"));
            // A tap 100 px right of the marker lands east of it. A held tap 100 px below it lands
            // south of it.
            tap(view(), new Point(at.x + 100, at.y), 0);
            assertTrue(event("clicked").getDouble("longitude") > 120.13);
            tap(view(), new Point(at.x, at.y + 100), 1000);
            assertTrue(event("longClicked").getDouble("latitude") < 30.27);

            run("addText", "{\"tag\":\"t0\",\"text\":\"x\",\"latitude\":30.2,\"longitude\":120.1}");
            // modifyMarker changes only the fields it is given: the title becomes B and the
            // latitude moves, while the longitude stays 120.13.
            run("modifyMarker", "{\"tag\":\"m1\",\"title\":\"B\",\"latitude\":30.2701}");
            assertEquals(30.2701, marker("B").getPosition().latitude, 1e-9);
            // changeMarker finds the marker by its current position, 30.2701 and 120.13 after the
            // modify, and moves it to the to coordinates.
            run("changeMarker", "{\"fromLatitude\":30.2701,\"fromLongitude\":120.13,\"toLatitude\":30.31,\"toLongitude\":120.14}");
            assertEquals(120.14, marker("B").getPosition().longitude, 1e-9);
            run("removeMarker", "{\"tag\":\"m1\"}");
            assertNull(marker("B"));

            assertEquals("t1", run("addText", "{\"tag\":\"t1\",\"text\":\"你好\",\"latitude\":30.2,\"longitude\":120.1,\"size\":20}"));
            // Text becomes an icon bitmap. A longer string widens it at the same height, and a
            // move without text keeps the width.
            int width = marker("t1").getIcons().get(0).getWidth();
            int height = marker("t1").getIcons().get(0).getHeight();
            run("modifyText", "{\"tag\":\"t1\",\"text\":\"你好你好你好\",\"latitude\":30.25}");
            Marker text = marker("t1");
            assertEquals(30.25, text.getPosition().latitude, 1e-9);
            assertTrue(text.getIcons().get(0).getWidth() > width);
            assertEquals(height, text.getIcons().get(0).getHeight());
            width = text.getIcons().get(0).getWidth();
            run("modifyText", "{\"tag\":\"t1\",\"longitude\":120.16}");
            assertEquals(width, marker("t1").getIcons().get(0).getWidth());
            // removeMarker leaves a text in place; only removeText removes it.
            run("removeMarker", "{\"tag\":\"t1\"}");
            assertNotNull(marker("t1"));
            run("removeText", "{\"tag\":\"t1\"}");
            assertNull(marker("t1"));
        });
    }

    @Test
    public void linesRoutesTracesAndPois() throws Exception {
        each(() -> {
            // A tap 3 px below the line's middle must still hit it, and polyLineClicked echoes
            // tag, isDot and extendData.
            run("drawLine", "{\"tag\":\"l1\",\"width\":12,\"color\":\"#ff0000\",\"isDot\":true,\"extendData\":{\"k\":2},"
                    + "\"points\":[" + point(30.27, 120.129) + "," + point(30.27, 120.131) + "]}");
            assertEquals(1, map().getPolylines().size());
            Point middle = map().getProjection().toScreenLocation(new LatLng(30.27, 120.1302));
            tap(view(), new Point(middle.x, middle.y + 3), 0);
            JSONObject clicked = event("polyLineClicked");
            assertEquals("l1", clicked.getString("tag"));
            assertTrue(clicked.getBoolean("isDot"));
            assertEquals(2, clicked.getJSONObject("extendData").getInt("k"));
            run("removeLine", "{\"tag\":\"l1\"}");
            assertTrue(map().getPolylines().isEmpty());

            int markers = map().getMarkers().size();
            // Each step has two points, so three steps join into one polyline of 6 points, and the
            // route adds four markers.
            String step = "{\"instruction\":\"走\",\"entrance\":" + point(30.271, 120.131) + ",\"points\":[" + point(30.27, 120.13) + "," + point(30.271, 120.131) + "]}";
            String route = "{\"tag\":\"r1\",\"starting\":" + point(30.27, 120.13) + ",\"terminal\":" + point(30.272, 120.132)
                    + ",\"wayPoints\":[{\"name\":\"经\",\"latitude\":30.271,\"longitude\":120.131}],\"steps\":[" + step + "," + step + "," + step + "]}";
            run("drawRouteLine", route);
            assertEquals(1, map().getPolylines().size());
            assertEquals(6, map().getPolylines().get(0).getPoints().size());
            assertEquals(markers + 4, map().getMarkers().size());
            // r1 is drawn twice. A single removeRouteLine afterwards must clear every polyline and
            // return the marker count to its starting value.
            run("drawRouteLine", route);
            Point start = map().getProjection().toScreenLocation(new LatLng(30.27, 120.13));
            tap(view(), new Point(start.x, start.y - 5), 0);
            // A tap just above the route's start hits a marker that carries no tag.
            assertTrue(event("markerClicked").isNull("tag"));
            run("removeRouteLine", "{\"tag\":\"r1\"}");
            assertTrue(map().getPolylines().isEmpty());
            assertEquals(markers, map().getMarkers().size());

            String trace = "{\"tag\":\"t1\",\"start_point\":" + point(30.1, 120.1) + ",\"end_point\":" + point(30.3, 120.3)
                    + ",\"points\":[" + point(30.15, 120.15) + "," + point(30.2, 120.2) + "]}";
            // drawTrace answers its tag. Drawn twice under one tag, it still leaves one polyline,
            // ordered start_point, points, end_point.
            assertEquals("t1", run("drawTrace", trace));
            assertEquals("t1", run("drawTrace", trace));
            assertEquals(1, map().getPolylines().size());
            assertEquals("[lat/lng: (30.1,120.1), lat/lng: (30.15,120.15), lat/lng: (30.2,120.2), lat/lng: (30.3,120.3)]",
                    map().getPolylines().get(0).getPoints().toString());
            run("removeTrace", "{\"tag\":\"t1\"}");
            assertTrue(map().getPolylines().isEmpty());

            String poi = run("drawPoiSearch", "{\"tag\":\"p\",\"data\":[{\"name\":\"店\",\"latitude\":30.27,\"longitude\":120.13,\"enabled\":true,\"tag\":\"p1\"},"
                    + "{\"name\":\"站\",\"latitude\":30.271,\"longitude\":120.13,\"enabled\":true,\"tag\":\"p2\"}]}");
            // drawPoiSearch answers the group tag p, and one removePoiSearch with that tag removes
            // both POI markers.
            assertEquals("p", poi);
            assertEquals(markers + 2, map().getMarkers().size());
            run("removePoiSearch", "{\"tag\":\"p\"}");
            assertEquals(markers, map().getMarkers().size());

            // draw takes an object of named operations, each with opera, type and data. Here one
            // call adds a line and a trace.
            run("draw", "{\"a\":{\"opera\":\"add\",\"type\":\"line\",\"data\":{\"tag\":\"l2\",\"points\":[" + point(30, 120) + "," + point(31, 121) + "]}},"
                    + "\"b\":{\"opera\":\"add\",\"type\":\"trace\",\"data\":" + trace + "}}");
            assertEquals(2, map().getPolylines().size());
            run("draw", "{\"a\":{\"opera\":\"remove\",\"type\":\"line\",\"data\":{\"tag\":\"l2\"}}}");
            assertEquals(1, map().getPolylines().size());
            // clear removes every remaining polyline, the trace included.
            run("clear", null);
            assertTrue(map().getPolylines().isEmpty());
        });
    }

    @Test
    public void buttonsAndQueries() throws Exception {
        each(() -> {
            run("addButton", "{\"tag\":\"b1\",\"text\":\"图层\",\"textColor\":\"#ff0000\",\"color\":\"#00ff00\",\"radius\":4,\"x\":10,\"y\":20,\"width\":80,\"height\":40}");
            com.garvalio.fm.plugins.gdmapview.StyleButton button = WebTest.find(view(), com.garvalio.fm.plugins.gdmapview.StyleButton.class);
            assertEquals("图层", button.getText().toString());
            button.performClick();
            // buttonClicked carries the button's tag as a plain string.
            assertEquals("b1", host.await("buttonClicked"));
            // changeButton with only a text keeps y at 20. A later call with x and y moves the
            // button to (40, 150).
            run("changeButton", "{\"tag\":\"b1\",\"text\":\"卫星\"}");
            assertEquals("卫星", button.getText().toString());
            assertEquals(20f, button.getY(), 0);
            run("changeButton", "{\"tag\":\"b1\",\"x\":40,\"y\":150}");
            assertEquals("40.0,150.0", button.getX() + "," + button.getY());
            run("removeButton", "{\"tag\":\"b1\"}");
            assertNull(button.getParent());
            run("addButton", "{\"tag\":\"b2\",\"text\":\"b2\"}");
            // removeButton with no tag removes the remaining button b2.
            run("removeButton", "{}");
            assertNull(WebTest.find(view(), com.garvalio.fm.plugins.gdmapview.StyleButton.class));

            run("addCustomButton", "{\"tag\":\"c1\",\"text\":\"定位\",\"icon\":\"icon_currentposition.png\",\"x\":10,\"y\":80}");
            com.garvalio.fm.plugins.gdmapview.StyleLinearLayout custom = WebTest.find(view(), com.garvalio.fm.plugins.gdmapview.StyleLinearLayout.class);
            custom.performClick();
            assertEquals("c1", host.await("buttonClicked"));
            run("changeCustomButton", "{\"tag\":\"c1\",\"text\":\"附近\"}");
            assertEquals("附近", WebTest.find(custom, android.widget.TextView.class).getText().toString());
            run("changeCustomButton", "{\"tag\":\"c1\",\"x\":30,\"y\":90}");
            assertEquals("30.0,90.0", custom.getX() + "," + custom.getY());
            run("removeTextImageButton", "{\"tag\":\"c1\"}");
            assertNull(custom.getParent());
            run("addCustomButton", "{\"tag\":\"c2\",\"text\":\"c2\"}");
            // removeTextImageButton with no tag likewise leaves no StyleLinearLayout behind.
            run("removeTextImageButton", "{}");
            assertNull(WebTest.find(view(), com.garvalio.fm.plugins.gdmapview.StyleLinearLayout.class));

            // updateLocation places the landian marker. After clear drops it, the next
            // updateLocation must create it again.
            run("updateLocation", "{\"latitude\":30.28,\"longitude\":120.15}");
            assertEquals(120.15, marker("landian").getPosition().longitude, 1e-9);
            run("clear", null);
            assertNull(marker("landian"));
            run("updateLocation", "{\"latitude\":30.29,\"longitude\":120.16}");
            assertEquals(120.16, marker("landian").getPosition().longitude, 1e-9);

            // Worked: GPS (30.27, 120.13) converts to about (30.2677, 120.1347), a shift of
            // -0.0023 and +0.0047.
            JSONObject converted = new JSONObject(run("convertGPS2AMap", point(30.27, 120.13)));
            assertEquals(30.2677, converted.getDouble("latitude"), 1e-3);
            assertEquals(120.1347, converted.getDouble("longitude"), 1e-3);
            JSONObject screen = new JSONObject(run("mapPointForCoordinate", point(30.27, 120.13)));
            assertEquals(200, screen.getInt("x"));
            // coordinateForMapPoint inverts mapPointForCoordinate to within 1e-4 degrees.
            JSONObject back = new JSONObject(run("coordinateForMapPoint", "{\"x\":" + screen.getInt("x") + ",\"y\":" + screen.getInt("y") + "}"));
            assertEquals(30.27, back.getDouble("latitude"), 1e-4);
            // 0.001 degree of latitude is about 0.001 × π / 180 × 6 371 000 ≈ 111.19 m.
            assertEquals(111.2, Double.parseDouble(run("getDistance", "{\"startLatitude\":30,\"startLongitude\":120,\"endLatitude\":30.001,\"endLongitude\":120}")), 0.5);
            // on a map moved to (10, 30) on the page, in a 300 × 500 view
            run("resize", "{\"x\":10,\"y\":30,\"width\":300,\"height\":500}");
            JSONArray bounds = new JSONArray(run("getScreenBounds", null));
            // Screen points are relative to the view, not the page. The first bounds corner maps
            // to (0, 500), bottom left, and the second to (300, 0), top right, despite the (10,
            // 30) offset.
            assertEquals("{\"x\":0,\"y\":500}", run("mapPointForCoordinate", bounds.getJSONObject(0).toString()));
            assertEquals("{\"x\":300,\"y\":0}", run("mapPointForCoordinate", bounds.getJSONObject(1).toString()));
            LatLng target = map().getCameraPosition().target;
            // With no x or y, the camera target stays where it is.
            run("setCenterScreen", "{}");
            assertEquals(target.latitude, map().getCameraPosition().target.latitude, 1e-6);
            assertEquals(target.longitude, map().getCameraPosition().target.longitude, 1e-6);
            String near = run("coordinateForMapPoint", "{\"x\":50,\"y\":50}");
            // setCenterScreen takes page coordinates: (60, 80) less the (10, 30) offset is view
            // point (50, 50), where near was read. That point moves to the centre (150, 250) of
            // the 300 × 500 view.
            run("setCenterScreen", "{\"x\":60,\"y\":80}");
            assertEquals("{\"x\":150,\"y\":250}", run("mapPointForCoordinate", near));
        });
    }

    @Test
    public void openWithPositionGivesTheUserLocationAndCloseRemovesTheMap() throws Exception {
        for (String name : PLUGINS) {
            // Selects the plugin by name for this pass, whose host gets storage and location
            // permissions.
            plugin = name;
            host = Host.start(Permission.STORAGE, Permission.LOCATION);
            LocationManager locations = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // With position true, the opened map registers a location listener. The view's default
            // width is 400.
            open(",\"position\":true");
            assertEquals(400, view().getLayoutParams().width);
            WebTest.until(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.28);
            fix.setLongitude(120.14);
            shadowOf(locations).simulateLocation(fix);
            Host.idle();
            // The simulated fix reaches the page as didUpdateUserLocation.
            JSONObject located = event("didUpdateUserLocation");
            assertEquals(30.28, located.getDouble("latitude"), 1e-6);

            run("close", null);
            assertNull(view());
            open(",\"position\":false");
            // A new page load also removes the map view, without a close.
            Model.getPluginManager().getPlugin(plugin).onPageStarted("http://127.0.0.1/next.html", null);
            Host.idle();
            assertNull(view());
            // Shuts the activity down so the next plugin's pass starts from a fresh host.
            host.controller.pause().stop().destroy();
        }
    }
}
