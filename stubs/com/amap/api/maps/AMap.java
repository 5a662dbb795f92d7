// Stand-in for the AMap 3D map SDK's AMap, the map controller. The SDK draws with a native OpenGL
// renderer, which can't run here; this controller keeps the camera, markers, lines and overlays in
// memory, computes the projection and scale for real, and reports camera changes, taps and the
// first layout to its listeners (MapView feeds it the touches).
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Overlays;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;
    public static final int MAP_TYPE_NAVI = 4;
    public static final int MAP_TYPE_BUS = 5;

    private final MapView mapView;
    private final Overlays overlays = new Overlays();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private Location myLocation;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    MapView getMapView() {
        return mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this, camera), true);
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once with no animation, unlike AMap, which animates the camera. The listener
        // gets the change and the finish together.
        moveCamera(update);
    }

    void setCamera(CameraPosition position, boolean finished) {
        camera = position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            if (finished) {
                cameraChangeListener.onCameraChangeFinish(camera);
            }
        }
    }

    void cameraChangeFinished() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    // Metres a pixel stands for at the camera's target.
    public float getScalePerPixel() {
        return (float) (2 * Math.PI * 6378137 * Math.cos(Math.toRadians(camera.target.latitude)) / (256 * Math.pow(2, camera.zoom)));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(overlays, options);
        overlays.markers.add(marker);
        return marker;
    }

    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<>();
        // moveToCenter is ignored here. AMap moves the camera to the added markers when it is
        // true.
        for (MarkerOptions option : options) {
            added.add(addMarker(option));
        }
        return added;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(overlays, overlays.nextId("Polyline"), options);
        overlays.polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(overlays, options);
        overlays.tileOverlays.add(overlay);
        return overlay;
    }

    // Markers whose position is inside the view.
    public List<Marker> getMapScreenMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker marker : overlays.markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            if (point.x >= 0 && point.y >= 0 && point.x <= mapView.viewWidth() && point.y <= mapView.viewHeight()) {
                shown.add(marker);
            }
        }
        return shown;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(overlays.markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(overlays.polylines);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(overlays.tileOverlays);
    }

    public void clear() {
        overlays.clear();
    }

    public void reloadMap() {
    }

    /**
     * Only stored: nothing is drawn, so map type, traffic and buildings change no imagery here,
     * unlike AMap.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void showBuildings(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Nothing in this stub sets myLocation, so this returns null even when location is enabled,
     * unlike AMap, which locates the device.
     */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    void mapLoaded() {
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    void touched(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
    }

    // A tap: the top marker whose icon is under it, else a line within reach, else the map.
    void tapped(int x, int y) {
        List<Marker> markers = new ArrayList<>(overlays.markers);
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(b.getZIndex(), a.getZIndex());
            }
        });
        for (Marker marker : markers) {
            if (marker.isClickable() && !marker.getIcons().isEmpty()) {
                Point anchor = projection.toScreenLocation(marker.getPosition());
                int width = marker.getIcons().get(0).getWidth();
                int height = marker.getIcons().get(0).getHeight();
                float left = anchor.x - marker.getAnchorU() * width;
                float top = anchor.y - marker.getAnchorV() * height;
                if (x >= left && x <= left + width && y >= top && y <= top + height) {
                    if (markerClickListener != null) {
                        markerClickListener.onMarkerClick(marker);
                    }
                    return;
                }
            }
        }
        for (Polyline polyline : overlays.polylines) {
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i + 1 < points.size(); i++) {
                Point a = projection.toScreenLocation(points.get(i));
                Point b = projection.toScreenLocation(points.get(i + 1));
                if (distance(x, y, a, b) <= Math.max(polyline.getWidth() / 2, 10)) {
                    if (polylineClickListener != null) {
                        polylineClickListener.onPolylineClick(polyline);
                    }
                    return;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    void longPressed(int x, int y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    private static double distance(int x, int y, Point a, Point b) {
        double length = Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2);
        double t = (length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / length)));
        return Math.hypot(x - (a.x + t * (b.x - a.x)), y - (a.y + t * (b.y - a.y)));
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Stored but never called: markers cannot be dragged here, unlike AMap, which reports drags of
     * draggable markers.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    /**
     * Never called here, as no location source feeds this stub.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }
}
