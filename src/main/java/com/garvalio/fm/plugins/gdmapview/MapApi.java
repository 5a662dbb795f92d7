/*
 * Drives an AMap MapView for a plugin that web pages call: it builds the map on request, lays it
 * over the activity window, and lets the page add, change and remove markers, text labels,
 * polylines, traces, route plans, POI markers and overlay buttons. Each drawn element is kept in a
 * HashMap under a caller-supplied tag, so later calls can find, replace or remove it. Gestures,
 * clicks, drags, camera moves and location fixes become named events passed to onResult as JSON,
 * with per-tag extra data taken from extendDataMap. Offline map lists from OfflineMapManager are
 * grouped when the activity is created and reported as JSON, along with download progress. open
 * must run before most drawing calls, because it creates mapView, gaodeMap and uiSettings; close
 * sets them back to null, and runs whenever the hosting page starts loading.
 */
package com.garvalio.fm.plugins.gdmapview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.plugins.gdmapview.picker.CardBean;
import com.garvalio.fm.plugins.gdmapview.picker.OptionsPickerBuilder;
import com.garvalio.fm.plugins.gdmapview.picker.OptionsPickerView;
import com.garvalio.fm.plugins.gdmapview.picker.listener.CustomListener;
import com.garvalio.fm.plugins.gdmapview.picker.listener.OnOptionsSelectListener;
import com.garvalio.fm.plugins.gdmapview.picker.wheelview.view.WheelView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin whose many fields below are shared between the request handlers and the SDK listener
 * callbacks; most handlers read a PluginRequest and schedule their map work through the base
 * class's async helper.
 */
final public class MapApi extends PluginBase {

    /**
     * Log tag passed to the Log.e calls in the error paths.
     */
    private final String TAG = "TAG:";

    /**
     * Null until open builds the map and again after close; many handlers return early while it is
     * null.
     */
    private MapView mapView;
    /**
     * Set together with mapView in open and cleared in close; handlers that skip the null check
     * need open to have run first.
     */
    private AMap gaodeMap; // 地图控制器
    private UiSettings uiSettings;
    /**
     * Width given to open, later used for the left margin of the zoom buttons in initGuideImg and
     * resetScale.
     */
    private int mapViewWidth;//地图宽度
    private int mapViewHeight;//地图高度
    /**
     * Compass image, created by initGuideImg and rotated by startIvCompass on every camera change.
     */
    private ImageView guideimg;
    /**
     * Zoom-out and zoom-in buttons created in initGuideImg; showZoomControls and resetScale do
     * nothing useful before then.
     */
    private Button shrinkbut;
    private Button putbut;
    /**
     * Icon bitmap of the current-position marker; setLocationData rebuilds the marker when this or
     * positioningMarker is null, and close sets it to null so the next open gets a new marker.
     */
    private Bitmap bitmap;
    /**
     * Last reported longitude; paired with currentlatitude so a location event goes out only when
     * both coordinates change.
     */
    private double currentlongitude;
    private AMapLocationClient mLocationClient = null;
    private AMapLocationListener aMapLocationListener;
    /**
     * Options object reused by setPositioningType, which writes all its settings and restarts the
     * client whenever the mode changes.
     */
    public AMapLocationClientOption mLocationOption = null;
    private double currentlatitude;
    /**
     * Set by setMapVisible; the location-failure toasts show only while the map is visible.
     */
    private boolean isMapVisible = true;//地图是否开启   默认开启
    /**
     * Map view rectangle in window pixels, status bar included in top; resize, setCenterScreen and
     * getScreenBounds read it to convert between page and map coordinates.
     */
    private Rect size = new Rect();// View 位置 尺寸

    /**
     * Marker for the device position, titled and snippeted "landian" so changeMarker can skip it.
     */
    private Marker positioningMarker;//定位marker

    /**
     * Positions passed through addMarker(request); the list only grows.
     */
    private ArrayList<LatLng> markerList = new ArrayList<>();

    /**
     * Overlay buttons by tag; each view carries a ButtonBean as its view tag so changeButton can
     * reapply icon and color.
     */
    private HashMap<String, StyleButton> buttons = new HashMap<>();
    /**
     * Icon-plus-text buttons by tag, built by addCustomButton.
     */
    private HashMap<String,StyleLinearLayout> imgAndTvButtons = new HashMap<>();
    /**
     * Markers by tag; the same key is the marker snippet, which the click listener uses to find
     * extendData.
     */
    private HashMap<String, Marker> markers = new HashMap<>();
    /**
     * Lines drawn by drawLine, keyed by tag; the polyline click listener scans it to map a clicked
     * line back to its tag.
     */
    private HashMap<String, Polyline> lineList = new HashMap<>();
    /**
     * Text-label markers keyed by tag, each holding a TextMarkerBean so modifyText can redraw it.
     */
    private HashMap<String, Marker> textMarkerMap = new HashMap<>();

    /**
     * Markers whose rotation follows the camera bearing, with the base angle to add to it in
     * onCameraChange.
     */
    private HashMap<String, MarkerOptionsBean> mAutoRotationList = new HashMap<>();

    /**
     * Ground overlays per POI tag; drawPoiSearch removes the overlays under a tag before drawing
     * it again and then stores a new map for that tag.
     */
    private HashMap<String, HashMap<GroundOverlay, LatLng>> poiList = new HashMap<>();

    /**
     * Markers added through addMarker(request), in creation order.
     */
    private ArrayList<Marker> gaodemarkers = new ArrayList<>();
    /**
     * POI markers and their positions; removePoiSearch empties both lists together.
     */
    private ArrayList<Marker> poiSearch = new ArrayList<>();
    private ArrayList<LatLng> poiSearchList = new ArrayList<>();
    /**
     * Route step and waypoint markers plus the single route polyline, replaced by drawRouteLine
     * and removed by removeRouteLine.
     */
    private ArrayList<Marker> routePlan = new ArrayList<>();
    private Polyline routeLine;

    private RotateAnimation rotateAnimation;

    // 缓存数据
    private OfflineMapManager amapManager;
    /**
     * Lists filled once by initOfflineMap from the SDK province list: single-city entries whose
     * name holds the overview string go to gaiyaotuList, other single-city entries to
     * zhixiashiList, and entries with another city count to ordinaryProvinceList.
     */
    ArrayList<OfflineMapCity> gangaoList = new ArrayList<>();
    ArrayList<OfflineMapCity> gaiyaotuList = new ArrayList<>();
    ArrayList<OfflineMapCity> zhixiashiList = new ArrayList<>();
    ArrayList<OfflineMapProvince> ordinaryProvinceList = new ArrayList<>();

    /**
     * Trace polylines by tag from drawTrace.
     */
    private HashMap<String, Polyline> traceLineList = new HashMap<>();
    /**
     * Extra JSON sent back with click events, keyed by the tag of the marker, line, text or button
     * that supplied it.
     */
    private HashMap<String, Object> extendDataMap = new HashMap<>();//标记点对应的扩展数据

    private Dialog bardialog;
    private PopupWindow mPopupWindow;

    /**
     * Pointer count of the last ACTION_MOVE touch, read by the camera listener to tell a
     * one-finger pan from a two-finger pinch and reset to 0 when a camera move finishes.
     */
    private int pointerCount = 0;
    /**
     * "start" until the first camera change of a pan or pinch, then "change", so the Start event
     * is sent once per gesture and the rest are Change events.
     */
    private String stTargetState = "start";
    private String stScaleState = "start";

    private TileOverlayOptions tileOverlayOptions;
    private TileOverlay mTileOverlay;

    /**
     * Set by the zoom buttons and marker clicks; it silences gesture events in onCameraChange and
     * forces scaleChangeEnd on the next camera finish, which then clears it.
     */
    private boolean isShrinkAndPutChange = false;
    /**
     * Integer zoom at the last finished camera move; starting at -1 means the first finish differs
     * from any zoom level, so it reports scaleChangeEnd.
     */
    private int mLastCameraPositionZoom = -1;
    /**
     * Set by setZoom so the next camera finish reports scaleChangeEnd.
     */
    private boolean isDrag = false;
    //无网络定位失败时是否还需要提示
    private boolean isPrompted = true;

    /**
     * Rounds coordinates to ten decimals before they are parsed back to double, so 30.123456789012
     * becomes "30.1234567890" and then 30.123456789.
     */
    private DecimalFormat formatFour = new DecimalFormat("0.0000000000");

    // 图例
    private LinearLayout legendLayout;
    /**
     * Legend position and size; kept between calls, so showLegend reuses values whose keys are
     * absent, and hideLegend slides from xLegend to minus widthLegend.
     */
    private int xLegend = 0;
    private int yLegend = 0;
    private int widthLegend = 0;
    private int heightLegend = 0;

    // 吐司
    private long lastShowTime = 0;
    /**
     * Last toast text and time; customShowToast drops the same text if it comes again within
     * TOAST_DURATION ms.
     */
    private String lastShowMsg = null;
    private String curShowMsg = null;
    private final int TOAST_DURATION = 2000;

    /**
     * Picker built in showPicker; its button handlers check it for null because it is assigned
     * only after build returns.
     */
    private OptionsPickerView pvCustomOptions = null;
    private int showPickerPosition = 0;

    /**
     * Builds lifecycle callbacks that create the offline map manager and ask for location
     * permission on create, and pass destroy, pause and resume on to the MapView and location
     * client.
     */
    public MapApi() {
        new ActivityEvent() {

            @Override
            public void onCreate() {
                super.onCreate();
                // The offline map manager is set up at activity creation, before any map is
                // opened, so the offline list methods work without a map.
                initOfflineMap();
                initPermission();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // The location client is torn down only inside the mapView check, then the
                // reference is dropped.
                if (mapView != null) {
                    mapView.onDestroy();//销毁时调用
                    if (null != mLocationClient) {
                        mLocationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
                        mLocationClient.onDestroy();//销毁定位客户端，同时销毁本地定位服务。
                    }
                    mLocationClient = null;
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                // MapView is told about pause and resume as the SDK requires; the null check
                // covers activities where open was never called.
                if (mapView != null) {
                    mapView.onPause();
                }
            }

            @Override
            public void onResume() {
                super.onResume();
                if (mapView != null) {
                    mapView.onResume();
                }
            }
        };
    }

    /**
     * Asks for the LOCATION group with request code 20; the result callback is empty, so a denial
     * is not handled here and location calls just get no fixes.
     */
    private void initPermission() {
        requestPermissions(Permission.LOCATION, 20, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {

            }
        });
    }

    // ---------------   H5 接口实现   ---------------

    /**
     * 添加标记
     *
     * @param request
     * @return
     */
    private String addMarker(final PluginRequest request) {
        // Reads marker options from the request, applies defaults for absent keys, and hands them
        // to the asynchronous overload; the tag is returned at once, before the marker exists on
        // the map.
        String title;
        final String markerTag = request.getString("tag", "");
        if (request.has("title")) {
            title = request.getString("title", "");
        } else {
            title = "";
        }

        final boolean draggable;
        // Draggable only when the key is present and true; a missing key gives false, unlike the
        // other flags whose default is true.
        if (!request.has("draggable") || !request.getBoolean("draggable", true)) {
            draggable = false;
        } else {
            draggable = true;
        }

        final float xOffset;
        final float yOffset;
        // With neither offset given the anchor is (0, 0). Otherwise y is negated unless exactly
        // 0.5, then values above 1 get 0.5 added and values below -1 get 1 subtracted: 0.5 stays
        // 0.5, 1 becomes -1, 2 becomes -3, and -2 becomes 2.5. A lone yOffset leaves xOffset at 0.
        if (!request.has("xOffset") && !request.has("yOffset")) {
            xOffset = 0;
            yOffset = 0;
        } else {
            xOffset = (float) request.getDouble("xOffset", 0);
            float yOffsetDouble = (float) request.getDouble("yOffset", 0);
            if (yOffsetDouble != 0.5) {
                yOffsetDouble = -yOffsetDouble;
            }
            if (yOffsetDouble > 1) {
                yOffsetDouble = 0.5f + yOffsetDouble;
            }
            if (yOffsetDouble < -1) {
                yOffsetDouble = yOffsetDouble - 1;
            }
            yOffset = yOffsetDouble;
        }

        final float rotate;
        if (request.has("rotate")) {
            // The page angle is stored negated, so a request rotate of 90 gives a marker
            // rotateAngle of -90.
            rotate = request.getFloat("rotate", 0) * -1;
        } else {
            rotate = 0;
        }

        final String text;
        if (request.has("text")) {
            text = request.getString("text", "");
        } else {
            text = "";
        }

        final float textSize;
        if (request.has("textSize")) {
            textSize = request.getFloat("textSize", 30.0f);
        } else {
            textSize = 30.0f;
        }

        final String textColor;
        if (request.has("textColor")) {
            textColor = request.getString("textColor", "");
        } else {
            // Black is used only when the key is absent; a present but empty textColor is passed
            // on as is.
            textColor = "#000000";
        }

        final boolean isSpan;
        if (request.has("isSpan")) {
            isSpan = request.getBoolean("isSpan", true);
        } else {
            isSpan = true;
        }

        final int titleOffset;
        if (request.has("titleOffset")) {
            titleOffset = request.getInt("titleOffset", 0);
        } else {
            titleOffset = 0;
        }

        final boolean enabled;
        if (request.has("enabled")) {
            enabled = request.getBoolean("enabled", true);
        } else {
            enabled = true;
        }

        final int level;
        if (request.has("level")) {
            level = request.getInt("level", 0);
        } else {
            level = 0;
        }

        final boolean isShowTitle;
        if (!request.has("isShowTitle") || !request.getBoolean("isShowTitle", true)) {
            isShowTitle = false;
        } else {
            isShowTitle = true;
        }
        // Same value as markerTag; it becomes the key in markers and the marker snippet.
        final String markerId = request.getString("tag", "");

        // Registers the base angle so onCameraChange keeps adding the camera bearing to it; the
        // entry stays until the marker is removed.
        if (request.getBoolean("autoRotation", false)) {
            MarkerOptionsBean markerOptionsBean = new MarkerOptionsBean();
            markerOptionsBean.setMarkerId(markerId);
            markerOptionsBean.setRotateAngle(rotate);
            mAutoRotationList.put(markerId, markerOptionsBean);
        }
        // Missing coordinates default to 0, placing the marker at latitude 0, longitude 0.
        LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));

        addMarker(latLng, request.getString("icon", ""), title, draggable, xOffset, yOffset, rotate,
                isShowTitle, text, textSize, textColor, isSpan, titleOffset, gaodemarkers, markerList, enabled, markerId,
                level);
        // extendData is stored under the tag read again with a null default; the marker click
        // listener matches it against the snippet.
        extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
        return markerTag;
    }

    /**
     * Loads the drawable, stamps the text on it, and adds a marker, replacing any marker already
     * stored under the same id. Besides the shared markers map, the new marker and its position go
     * into the lists the caller passes, which is how POI markers stay apart from ordinary ones.
     */
    private void addMarker(final LatLng latLng, final String icon, final String title, final boolean draggable, final float xOffset, final float yOffset,
                           final float rotate, final boolean isShowTitle, final String text, final float textSize, final String textColor,
                           final boolean isSpan, final int titleOffset, final List<Marker> gdMarkers, final List<LatLng> latLngList,
                           final boolean clickable, final String markerId, final int level) {
        this.async(null, new AsyncBlock() {
            private Bitmap mBitmap;

            @Override
            public void run() {
                try {
                    // The regex strips the last extension, so "icon_mark1.png" is looked up as the
                    // drawable "icon_mark1".
                    mBitmap = getDrawableImage(context, icon.replaceAll("\\.[^\\.]*$", ""));

                    // With empty text getTextBitmap returns the same bitmap; otherwise it returns
                    // a copy with the text and recycles the source.
                    mBitmap = getTextBitmap(mBitmap, text, textSize, textColor);

                    // A missing drawable leaves mBitmap null, and then nothing is added or
                    // recorded.
                    if (mBitmap != null) {
                        // The position is recorded before the map check, so the list also grows
                        // when gaodeMap is null.
                        latLngList.add(latLng);
                        MarkerOptions markerOption = new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(mBitmap))
                                .title(title)
                                .draggable(draggable)
                                .anchor(xOffset, yOffset)
                                .rotateAngle(rotate)
                                .zIndex(level)
                                .snippet(markerId);

                        if (gaodeMap != null) {
                            // Removing the old marker first keeps one marker per id on the map,
                            // because the map entry is overwritten below.
                            if (markers.get(markerId) != null) {
                                markers.get(markerId).remove();//手动移除marker并回收资源
                                markers.remove(markerId);
                            }
                            Marker mapMarker = gaodeMap.addMarker(markerOption);
                            mapMarker.setClickable(clickable);
                            // MarkerBean keeps text, color, size and icon name so modifyMarker can
                            // rebuild the icon from its parts.
                            mapMarker.setObject(new MarkerBean(text, textColor, textSize, icon));
                            markers.put(markerId, mapMarker);
                            gdMarkers.add(mapMarker);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "添加标签错误 addMarker :" + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds markers currently reported on screen whose position exactly equals the from
     * coordinates, then applies any changes present in the request. Matching uses exact double
     * equality, so from values must equal the stored position to the last bit.
     */
    private void changeMarker(final PluginRequest request) {
        logError("TAG", "changeMarker----------------");

        final LatLng startLatLng = new LatLng(request.getDouble("fromLatitude", 0),
                request.getDouble("fromLongitude", 0));

        final List<Marker> matches = new ArrayList<>();
        LatLngBounds markerBounds = new LatLngBounds.Builder()
                .include(startLatLng)
                .build();

        // Matching is done here, before the async block, and only the found markers are passed
        // into it.
        List<Marker> mapScreenMarkers = gaodeMap.getMapScreenMarkers();
        for (Marker screenMarker : mapScreenMarkers) {

            // Title "landian" is the current-position marker from setLocationData, which is left
            // alone.
            if ("landian".equals(screenMarker.getTitle())) {
            } else {
                if ((screenMarker.getPosition().longitude == request.getDouble("fromLongitude", 0)) && (screenMarker.getPosition().latitude == request.getDouble("fromLatitude", 0))) {
                    matches.add(screenMarker);
                }
            }
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker found : matches) {
                    if (request.has("toLatitude") && request.has("toLongitude")) {
                        LatLng latLng = new LatLng(request.getDouble("toLatitude", 0), request.getDouble("toLongitude", 0));
                        found.setPosition(latLng);
                    }

                    if (request.has("title")) {
                        found.setTitle(request.getString("title", ""));
                    }
                    if (request.has("draggable")) {
                        found.setDraggable(request.getBoolean("draggable", true));
                    }
                    if (request.has("icon")) {
                        // The icon is loaded from assets by full file name, unlike addMarker,
                        // which looks up a drawable without its extension.
                        found.setIcon(BitmapDescriptorFactory.fromAsset(request.getString("icon", "")));
                    }
                    // The anchor is set raw here, without the y transform that addMarker and
                    // modifyMarker apply.
                    if (request.has("xOffset") && request.has("yOffset")) {
                        found.setAnchor((float) request.getDouble("xOffset", 0.0), (float) request.getDouble("yOffset", 0.0));
                    }
                    if (request.has("rotate")) {
                        // Negated to match the sign used when the marker was added.
                        found.setRotateAngle(-(float) request.getDouble("rotate", 0.0));
                    }

                    if (request.has("text")) {
                        String markerText = request.getString("text", "");
                        // Defaults here are 20 and black, while addMarker defaults to a text size
                        // of 30.
                        float textSize = 20;
                        if (request.has("textSize")) {
                            textSize = (float) request.getDouble("textSize", 0.0);
                        }
                        String textColor = "#000000";
                        if (request.has("textColor")) {
                            textColor = request.getString("textColor", "");
                        }
                        // Text is drawn over the marker's current first icon bitmap; getTextBitmap
                        // works on a copy and recycles this source.
                        Bitmap mBitmap = (found.getIcons().get(0)).getBitmap();
                        mBitmap = getTextBitmap(mBitmap, markerText, textSize, textColor);
                        if (mBitmap != null) {
                            found.setIcon(BitmapDescriptorFactory.fromBitmap(mBitmap));
                        }

                    }
                }
            }
        });
    }


    /**
     * 修改标签
     *
     * @param request
     * @return
     */
    private String modifyMarker(final PluginRequest request) {
        //标记id
        final String markerId = request.getString("tag", "");

        // For a known tag, each property starts from the marker's current options or MarkerBean
        // and changes only when its key is present; an unknown tag is handed to
        // addMarker(request), so draw can use this for both adding and updating.
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {

                if (markerId == null) {
                    return;
                } else {
                    // Unknown ids fall through to a full add, which also reads every default that
                    // addMarker applies.
                    if (!markers.containsKey(markerId)) {
                        addMarker(request);
                        return;
                    }
                    Marker marker = markers.get(markerId);
                    MarkerOptions markerOptions = marker.getOptions();
                    MarkerBean markerObject = (MarkerBean) marker.getObject();

                    String title = markerOptions.getTitle();
                    if (request.has("title")) {
                        title = request.getString("title", markerOptions.getTitle());
                        marker.setTitle(title);
                    }

                    boolean draggable = markerOptions.isDraggable();
                    if (request.has("draggable")) {
                        draggable = request.getBoolean("draggable", markerOptions.isDraggable());
                        marker.setDraggable(draggable);
                    }

                    // Uses the same y transform as addMarker. A missing key takes the current
                    // anchor value, which then goes through the transform too, so a current V of
                    // 0.5 stays 0.5.
                    if (request.has("xOffset") || request.has("yOffset")) {
                        float xOffsetDouble = (float) request.getDouble("xOffset", markerOptions.getAnchorU());
                        float yOffsetDouble = (float) request.getDouble("yOffset", markerOptions.getAnchorV());
                        if (yOffsetDouble != 0.5) {
                            yOffsetDouble = -yOffsetDouble;
                        }
                        if (yOffsetDouble > 1) {
                            yOffsetDouble = 0.5f + yOffsetDouble;
                        }
                        if (yOffsetDouble < -1) {
                            yOffsetDouble = yOffsetDouble - 1;
                        }
                        marker.setAnchor(xOffsetDouble, yOffsetDouble);
                    }

                    float rotate = markerOptions.getRotateAngle();
                    if (request.has("rotate")) {
                        rotate = request.getFloat("rotate", markerOptions.getRotateAngle()) * -1;
                        marker.setRotateAngle(rotate);
                    }

                    // Re-registers auto-rotation with the new angle, or the current angle negated;
                    // a false or missing autoRotation leaves an earlier entry in place.
                    if (request.getBoolean("autoRotation", false)) {
                        MarkerOptionsBean markerOptionsBean = new MarkerOptionsBean();
                        markerOptionsBean.setMarkerId(markerId);
                        markerOptionsBean.setRotateAngle(request.getFloat("rotate", markerOptions.getRotateAngle()) * -1);
                        mAutoRotationList.put(markerId, markerOptionsBean);
                    }

                    if (request.has("level")) {
                        marker.setZIndex(request.getInt("level", (int) markerOptions.getZIndex()));
                    }

                    if (request.has("latitude") || request.has("longitude")) {
                        marker.setPosition(new LatLng(request.getDouble("latitude", markerOptions.getPosition().latitude),
                                request.getDouble("longitude", markerOptions.getPosition().longitude)));
                    }

                    // Icon and text fall back to the values saved in MarkerBean when the request
                    // omits them.
                    String icon = markerObject.icon;
                    if (request.has("icon")) {
                        icon = request.getString("icon", markerObject.icon);
                    }
                    String text = markerObject.text;
                    if (request.has("text")) {
                        text = request.getString("text", markerObject.text);
                    }
                    float textSize = markerObject.textSize;
                    if (request.has("textSize")) {
                        textSize = request.getFloat("textSize", markerObject.textSize);
                    }
                    String textColor = markerObject.textColor;
                    if (request.has("textColor")) {
                        textColor = request.getString("textColor", markerObject.textColor);
                    }
                    // The icon is rebuilt from the plain drawable each time, so earlier text is
                    // not drawn twice.
                    Bitmap mBitmap = getDrawableImage(context, icon.replaceAll("\\.[^\\.]*$", ""));
                    mBitmap = getTextBitmap(mBitmap, text, textSize, textColor);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(mBitmap));

                    marker.setSnippet(markerId);
                    // Clickability, extendData and the MarkerBean are updated only while the map
                    // exists.
                    if (gaodeMap != null) {
                        if (request.has("enabled")) {
                            marker.setClickable(request.getBoolean("enabled", marker.isClickable()));
                        }
                        extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                        marker.setObject(new MarkerBean(text, textColor, textSize, icon));
                        markers.put(markerId, marker);
                    }

                }
            }
        });
        return markerId;
    }

    /**
     * 移除标签
     *
     * @param request
     * @return
     */
    private void removeMarker(final PluginRequest request) {
        //标记id
        final String markerId = request.getString("tag", null);

        // Runs on the UI thread. A null tag removes every marker in markers and clears
        // auto-rotation; a given tag removes just that one. extendDataMap is left as it is.
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gaodeMap == null) return;
                if (markerId != null) {
                    Marker marker = markers.get(markerId);
                    if (marker != null) {
                        marker.remove();
                        markers.remove(markerId);
                        mAutoRotationList.remove(markerId);
                    }
                } else {
                    // The map is cleared after the loop rather than inside it, so its key set is
                    // not changed while being iterated.
                    for (String tag : markers.keySet()) {
                        markers.get(tag).remove();
                    }
                    markers.clear();
                    mAutoRotationList.clear();
                }
            }
        });

    }


    /**
     * 开始定位
     */
    private void initPositioning() {

        // Listener for the location client: a successful fix whose latitude and longitude both
        // differ from the last ones is rounded and sent as didUpdateUserLocation, while error
        // codes 14 and 4 lead to toasts.
        aMapLocationListener = new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation location) {
                if (null != location) {
                    if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {

                        // Both coordinates must change; a fix that moves only in latitude is not
                        // reported.
                        if (location.getLatitude() != currentlatitude && location.getLongitude() != currentlongitude) {
                            currentlatitude = location.getLatitude();
                            currentlongitude = location.getLongitude();

                            JSONObject locationInfo = new JSONObject();
                            try {
                                // 坐标点
                                locationInfo.put("latitude", convertToDouble(formatFour.format(location.getLatitude()), 0.0));
                                locationInfo.put("longitude", convertToDouble(formatFour.format(location.getLongitude()), 0.0));
                                // 海拔
                                locationInfo.put("altitude", location.getAltitude());
                                onResult("didUpdateUserLocation", locationInfo.toString());
                            } catch (JSONException e) {
                                Log.e(TAG, "初始化定位解析错误 initPositioning：" + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }

                    } else if (location.getErrorCode() == 14) {
                        if (!isNetworkConnected(context)) {
                            if (isMapVisible) {
                                customShowToast(context, "当前设备GPS信号差，检测到无网络，无法进行定位!");
                            }
                        } else {
                            if (isMapVisible) {
                                customShowToast(context, "由于设备当前 GPS 状态差,切换为网络定位!");
                            }
                        }
                        setPositioningType(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

                    } else if (location.getErrorCode() == 4) {
                        if (!isNetworkConnected(context) && isMapVisible) {
                            if (isPrompted) {
                                isPrompted = false;
                                customShowToast(context, "检测到无网络，无法进行定位!");
                            }
                        }
                    }
                }
            }
        };

        // The client is created with the listener and then started in Device_Sensors mode;
        // failures of that mode can switch it to Hight_Accuracy.
        mLocationClient = new AMapLocationClient(context);
        mLocationOption = new AMapLocationClientOption();
        mLocationClient.setLocationListener(aMapLocationListener);
        setPositioningType(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
    }

    /**
     * 设定定位参数
     *
     * @param type
     */
    public void setPositioningType(AMapLocationClientOption.AMapLocationMode type) {
        //设置请求超时时间
        mLocationOption.setHttpTimeOut(1000);
        //设置定位模式
        mLocationOption.setLocationMode(type);
        //设置定位时间间隔
        mLocationOption.setInterval(1000);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        //关闭缓存机制
        mLocationOption.setLocationCacheEnable(false);
        //重启定位
        mLocationClient.setLocationOption(mLocationOption);
        // Applies the options and restarts location; mLocationClient and mLocationOption must
        // already exist, so initPositioning has to run first.
        mLocationClient.startLocation();
    }

    /**
     * 设置位置信息
     *
     * @param latitude
     * @param longitude
     * @param direction
     * @param radius
     */
    private void setLocationData(double latitude, double longitude, double direction, double radius) {
        // Creates the position marker once and then only moves it. The marker is centered on the
        // point, sits at zIndex 9 and is not clickable; any exception, such as a null gaodeMap, is
        // caught and printed.
        try {
            // Rebuilt when either part is missing, which is the case after close sets bitmap to
            // null.
            if (positioningMarker == null || bitmap == null) {
                String marker = "landian";
                String iconName = "icon_currentposition.png";

                // "icon_currentposition.png" becomes the drawable name "icon_currentposition".
                bitmap = getDrawableImage(context, iconName.replaceAll("\\.[^\\.]*$", ""));

                MarkerOptions markerOption = new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .anchor(0.5f, 0.5f)
                        .zIndex(9.f)
                        .snippet("landian")
                        .title(marker);

                positioningMarker = gaodeMap.addMarker(markerOption);
                positioningMarker.setClickable(false);//设置Marker是否可点击 默认true可点击
            } else {
                positioningMarker.setPosition(new LatLng(latitude, longitude));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新定位点位置
     *
     * @param request
     */
    private void updateLocation(final PluginRequest request) {
        // Moves or creates the position marker; missing coordinates default to 0 and radius to
        // 500.
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
                double direction = request.getDouble("direction", 0);
                double radius = request.getDouble("radius", 500);
                setLocationData(latLng.latitude, latLng.longitude, direction, radius);
            }
        });
    }

    /**
     * 批量绘制或移除地图元素
     *
     * @param request
     * @return
     */
    private String draw(final PluginRequest request) {
        // Runs a batch in one call: each value in the request args is an object with opera, type
        // and data. opera "remove" routes to the remove handler for that type, and any other opera
        // routes to the add or modify handler; unknown types are skipped. A missing opera, type or
        // data key throws JSONException out of the block and skips the remaining items.
        return this.sync(null, new SyncBlock() {
            @Override
            public String run() throws JSONException {
                JSONObject args = request.getArgs();
                Iterator<String> keys = args.keys();
                while (keys.hasNext()) {
                    JSONObject item = args.getJSONObject(keys.next());
                    String opera = item.getString("opera");
                    String type = item.getString("type");
                    PluginRequest itemRequest = new PluginRequest((JSONObject) item.get("data"));
                    // Each handler schedules its own work, so the batch returns "" before the map
                    // reflects it.
                    if ("remove".equals(opera)) {
                        if ("marker".equals(type)) {
                            removeMarker(itemRequest);
                        } else if ("line".equals(type)) {
                            removeLine(itemRequest);
                        } else if ("route".equals(type)) {
                            removeRouteLine(itemRequest);
                        } else if ("trace".equals(type)) {
                            removeTrace(itemRequest);
                        } else if ("text".equals(type)) {
                            removeText(itemRequest);
                        } else if ("poi".equals(type)) {
                            removePoiSearch(itemRequest);
                        } else if ("button".equals(type)) {
                            removeButton(itemRequest);
                        }
                    } else {
                        if ("marker".equals(type)) {
                            modifyMarker(itemRequest);
                        } else if ("line".equals(type)) {
                            drawLine(itemRequest);
                        } else if ("route".equals(type)) {
                            drawRouteLine(itemRequest);
                        } else if ("trace".equals(type)) {
                            drawTrace(itemRequest);
                        } else if ("text".equals(type)) {
                            modifyText(itemRequest);
                        } else if ("poi".equals(type)) {
                            drawPoiSearch(itemRequest);
                        } else if ("button".equals(type)) {
                            addButton(itemRequest);
                        }
                    }
                }
                return "";
            }
        });
    }

    /**
     * 绘制轨迹
     *
     * @param request
     * @return
     */
    private String drawTrace(final PluginRequest request) {
        // Returns "" without drawing when no map exists.
        if (mapView == null) {
            return "";
        }

        // Without a tag a timestamp tag is made, so each untagged trace is new and the caller
        // needs the returned tag to remove it.
        final String tag = request.getString("tag", "trace_" + System.currentTimeMillis());

        final int level;
        if (request.has("level")) {
            level = request.getInt("level", 0);
        } else {
            level = 0;
        }


        // A trace already under this tag is removed from the list and the map right away, before
        // the new one is drawn.
        if (traceLineList.containsKey(tag)) {
            traceLineList.remove(tag).remove();
        }

        JSONObject startPoint = request.getJSONObject("start_point", new JSONObject());
        JSONObject endPoint = request.getJSONObject("end_point", new JSONObject());
        // Points run start, then points, then end; a missing coordinate stops parsing, and the
        // points read so far are still drawn.
        JSONArray points = request.getJSONArray("points", new JSONArray());

        final List<LatLng> latLngList = new ArrayList<>();
        try {
            latLngList.add(new LatLng(startPoint.getDouble("latitude"), startPoint.getDouble("longitude")));
            for (int i = 0; i < points.length(); i++) {
                JSONObject pointsObject = points.getJSONObject(i);
                latLngList.add(new LatLng(pointsObject.getDouble("latitude"), pointsObject.getDouble("longitude")));
            }
            latLngList.add(new LatLng(endPoint.getDouble("latitude"), endPoint.getDouble("longitude")));
        } catch (JSONException e) {
            Log.e(TAG, "根据数据在地图画轨迹错误信息 drawTrace: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        final PolylineOptions polyLineOptions = new PolylineOptions();
        // Color.parseColor throws IllegalArgumentException for a malformed color, which is thrown
        // out of this method.
        polyLineOptions.addAll(latLngList).color(Color.parseColor(request.getString("color", "#000000")))
                .width(12f)
                .zIndex(level)
                .setDottedLine(request.getBoolean("isDot", false));
        // Only adding the polyline is deferred; the options were built on the calling thread.
        this.async(null, new AsyncBlock() {
            private Polyline mPolyline;

            @Override
            public void run() {
                if (gaodeMap == null) return;
                mPolyline = gaodeMap.addPolyline(polyLineOptions);
                traceLineList.put(tag, mPolyline);
            }
        });
        return tag;
    }

    /**
     * 移除轨迹
     *
     * @param request
     * @return
     */
    private void removeTrace(final PluginRequest request) {
        // Takes the polylines off the map, for one tag or for all; their entries stay in
        // traceLineList until drawTrace reuses the tag or clear() empties it.
        final String trackId = request.getString("tag", null);
        if (mapView == null) {
            return;
        }

        if (request == null) {
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (trackId != null) {
                    for (String tag : traceLineList.keySet()) {
                        if (trackId.equals(tag)) {
                            traceLineList.get(tag).remove();
                        }
                    }
                } else {
                    for (String tag : traceLineList.keySet()) {
                        traceLineList.get(tag).remove();
                    }
                }
            }
        });
    }

    /**
     * 是否显示比例尺
     *
     * @param request
     * @return
     */
    private void showScaleControl(final PluginRequest request) {
        // Toggles the SDK scale bar; isShow defaults to true.
        if (mapView == null) {
            return;
        }

        async(null, new AsyncBlock() {
            @Override
            public void run() {
                final boolean isFlag = request.getBoolean("isShow", true);
                uiSettings.setScaleControlsEnabled(isFlag);
            }
        });
    }

    /**
     * 是否显示放大缩小按钮,默认为显示
     *
     * @param request
     * @return
     */
    private void showZoomControls(final PluginRequest request) {
        if (mapView == null) {
            return;
        }

        async(null, new AsyncBlock() {
            @Override
            public void run() {
                // The buttons exist only after initGuideImg, so this does nothing before the map
                // is opened.
                if (shrinkbut == null || putbut == null) return;
                if (request.getBoolean("isShow", true)) {
                    shrinkbut.setVisibility(View.VISIBLE);
                    putbut.setVisibility(View.VISIBLE);
                } else {
                    shrinkbut.setVisibility(View.GONE);
                    putbut.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 添加POI检索
     */
    private String drawPoiSearch(final PluginRequest request) {
        // Draws up to ten POI markers from data, each with its own numbered icon; items need name,
        // latitude, longitude, enabled and tag keys, or JSONException ends the block.
        final String tag = request.getString("tag", "poi_" + System.currentTimeMillis());

        this.async(null, new AsyncBlock() {

            @Override
            public void run() throws JSONException {
                // Overlays stored under the same tag are removed before redrawing.
                if (poiList.containsKey(tag)) {
                    HashMap<GroundOverlay, LatLng> groundOverlays = poiList.get(tag);
                    for (GroundOverlay groundOverlay : groundOverlays.keySet()) {
                        groundOverlay.remove();
                    }
                }

                //级别
                int level;
                if (request.has("level")) {
                    level = request.getInt("level", 0);
                } else {
                    level = 0;
                }
                final HashMap<GroundOverlay, LatLng> groundLatLngList = new HashMap<>();
                // POI检索
                final JSONArray featuresArray = request.getJSONArray("data", new JSONArray());
                for (int i = 0; i < featuresArray.length(); i++) {
                    JSONObject pointObject = featuresArray.getJSONObject(i);
                    // Index 10 and above stop the loop, so icons run from "icon_mark1.png" to
                    // "icon_mark10.png".
                    if (i > 9) {
                        //地图上只显示前10个
                        break;
                    }
                    String marker = pointObject.getString("name");
                    double latitude = pointObject.getDouble("latitude");
                    double longitude = pointObject.getDouble("longitude");
                    boolean isClicked = pointObject.getBoolean("enabled");
                    String id = pointObject.getString("tag");
                    // Each POI tag becomes a marker id, so it also goes into markers and replaces
                    // a marker already stored under that id.
                    addMarker(new LatLng(latitude, longitude), "icon_mark" + (i + 1) + ".png", marker, false, 0.5f, 0.5f, 0, true,
                            "", 20, "#000000", true, 0, poiSearch, poiSearchList, isClicked, id, level);
                }

                //标记点集合加入map
                poiList.put(tag, groundLatLngList);
            }
        });
        return tag;
    }

    /**
     * 删除POI检索
     */
    private void removePoiSearch(final PluginRequest request) {
        // Needs a non-null tag, yet clears every POI marker and position, whatever the tag.
        final String tag = request.getString("tag", null);
        if (mapView == null || tag == null) {
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker marker : poiSearch) {
                    marker.remove();
                }
                poiSearch.clear();
                poiSearchList.clear();
            }
        });
    }

    /**
     * 绘制路线规划
     *
     * @param request
     * @return
     */
    private String drawRouteLine(final PluginRequest request) {
        // Draws the route polyline and its markers. Waypoints get Icon_pass.png, the first step
        // gets a start marker at starting, the last step an end marker at terminal, and steps in
        // between get node icons rotated by their direction.
        if (mapView == null) {
            return "";
        }
        // The tag is returned but not stored; one route is held at a time in routePlan and
        // routeLine.
        final String tag = request.getString("tag", "route_" + System.currentTimeMillis());

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {

                try {
                    JSONObject startingJSONObject = request.getJSONObject("starting", new JSONObject());
                    JSONObject terminalJsonObject = request.getJSONObject("terminal", new JSONObject());

                    final int distance = request.getInt("distance", 0);
                    final int duration = request.getInt("duration", 0);

                    //级别
                    int level;
                    if (request.has("level")) {
                        level = request.getInt("level", 0);
                    } else {
                        level = 0;
                    }

                    final List<LatLng> latLngList = new ArrayList<>();
                    final ArrayList<MarkerOptions> markerOptionsList = new ArrayList<>();

                    // Waypoint icons come from assets and take the request level as zIndex; step
                    // markers use a fixed zIndex of 10.
                    if (request.has("wayPoints")) {
                        JSONArray wayPointsJSONArray = request.getJSONArray("wayPoints");
                        for (int i = 0; i < wayPointsJSONArray.length(); i++) {
                            JSONObject wayPointsObject = wayPointsJSONArray.getJSONObject(i);
                            String markerName = wayPointsObject.getString("name");
                            LatLng latLng = new LatLng(wayPointsObject.getDouble("latitude"), wayPointsObject.getDouble("longitude"));
                            markerOptionsList.add(new MarkerOptions().title(markerName)
                                    .icon(BitmapDescriptorFactory.fromAsset("Icon_pass.png"))
                                    .zIndex(level)
                                    .anchor(0.5f, 0.5f)
                                    .position(latLng));
                        }
                    }

                    // steps is required; without it JSONException is caught below and nothing is
                    // drawn.
                    JSONArray stepsJSONArray = request.getJSONArray("steps");
                    for (int i = 0; i < stepsJSONArray.length(); i++) {
                        JSONObject stepsObject = stepsJSONArray.getJSONObject(i);

                        int direction = 0;
                        if (stepsObject.has("direction")) {
                            direction = stepsObject.getInt("direction");
                        }
                        // The direction is flipped into the marker rotation, so 90 becomes 270 and
                        // 0 becomes 360.
                        final int directionDouble = 360 - direction;
                        JSONObject entranceObject = stepsObject.getJSONObject("entrance");
                        String instruction = stepsObject.getString("instruction");
                        MarkerOptions markerOptions = new MarkerOptions().zIndex(10f);
                        // With three steps, i = 0 gets the start marker, i = 2 the end marker and
                        // i = 1 a node. With one step, only the start branch runs. The start title
                        // shows the formatted distance and the minutes: distance 12345 and
                        // duration 1800 give "12.35Km" and 30.
                        if (i < 1) {
                            markerOptions.position(new LatLng(startingJSONObject.getDouble("latitude"), startingJSONObject.getDouble("longitude")))
                                    .icon(BitmapDescriptorFactory.fromAsset("Icon_start.png"))
                                    .title(String.format(Locale.CHINA, "开始出发,全程%s,大约需要%.0f分钟", formatLength(distance + ""), (float) duration / 60f));
                        } else if (i > stepsJSONArray.length() - 2) {
                            markerOptions.position(new LatLng(terminalJsonObject.getDouble("latitude"), terminalJsonObject.getDouble("longitude")))
                                    .icon(BitmapDescriptorFactory.fromAsset("Icon_end.png"))
                                    .title("到达终点");
                        } else {
                            String markerIcon = "Icon_line_node.png";
                            if (stepsObject.has("stepType")) {
                                int stepType = stepsObject.getInt("stepType");
                                // stepType 0, 1 and 2 pick the bus, subway and walk icons; other
                                // values keep the generic node icon.
                                switch (stepType) {
                                    //公交路线
                                    case 0:
                                        markerIcon = "Icon_bus_station.png";
                                        break;
                                    //地铁路线
                                    case 1:
                                        markerIcon = "Icon_subway_station.png";
                                        break;
                                    //步行路线
                                    case 2:
                                        markerIcon = "Icon_walk_route.png";
                                        break;
                                }
                            }
                            markerOptions.title(instruction).position(new LatLng(entranceObject.getDouble("latitude"),
                                    entranceObject.getDouble("longitude")))
                                    .rotateAngle(directionDouble)
                                    .icon(BitmapDescriptorFactory.fromAsset(markerIcon));
                        }
                        markerOptionsList.add(markerOptions);

                        // The points of every step go into one list, giving a single continuous
                        // polyline.
                        JSONArray pointsJSONArray = stepsObject.getJSONArray("points");
                        for (int j = 0; j < pointsJSONArray.length(); j++) {
                            JSONObject pointsObject = pointsJSONArray.getJSONObject(j);
                            LatLng latLng = new LatLng(pointsObject.getDouble("latitude"), pointsObject.getDouble("longitude"));
                            latLngList.add(latLng);
                        }
                    }

                    PolylineOptions polylineOptions = new PolylineOptions();
                    // The route line is yellow, width 8 and zIndex 10; the request level is not
                    // applied to it.
                    polylineOptions.color(Color.YELLOW).zIndex(10f).width(8f).setPoints(latLngList);
                    if (routeLine != null) routeLine.remove();// 新路线替换前一条线，否则它再也删不掉
                    routeLine = gaodeMap.addPolyline(polylineOptions);
                    // New markers are appended to routePlan, so removeRouteLine can take off
                    // everything drawn since the last removal.
                    routePlan.addAll(gaodeMap.addMarkers(markerOptionsList, false));
                } catch (JSONException e) {
                    Log.e(TAG, "绘制路线规划错误信息 run: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
        return tag;
    }

    /**
     * 删除路线规划
     *
     * @param request
     * @return
     */
    private void removeRouteLine(final PluginRequest request) {
        // Needs a non-null tag, then removes every route marker and the route line.
        final String tag = request.getString("tag", null);
        if (mapView == null || tag == null) {
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker marker : routePlan) {
                    marker.remove();
                }
                routePlan.clear();
                if (routeLine != null) {
                    routeLine.remove();
                }
            }
        });
    }

    /**
     * 绘制线
     *
     * @param request
     * @return
     */
    private String drawLine(final PluginRequest request) {
        if (mapView == null) {
            return "";
        }

        //获取标记
        if (request == null) {
            return "";
        }
        // A missing tag gives null, which HashMap accepts as a key, so untagged lines replace one
        // another.
        final String tag = request.getString("tag", null);
        async(null, new AsyncBlock() {

            private Polyline polyline;

            @Override
            public void run() {

                JSONArray latlngJsonArray = request.getJSONArray("points", new JSONArray());
                int width;
                // Width defaults to 12 and level to 1 here, while other drawing methods default
                // level to 0.
                if (request.has("width")) {
                    width = request.getInt("width", 12);
                } else {
                    width = 12;
                }

                ArrayList<LatLng> list = new ArrayList<>();
                try {
                    for (int i = 0; i < latlngJsonArray.length(); i++) {
                        JSONObject latlngJsonObject = latlngJsonArray.getJSONObject(i);
                        LatLng latLng = new LatLng(latlngJsonObject.getDouble("latitude"), latlngJsonObject.getDouble("longitude"));
                        list.add(latLng);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "根据坐标划线错误信息 run: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                //级别
                int level;
                if (request.has("level")) {
                    level = request.getInt("level", 0);
                } else {
                    level = 1;
                }

                // A line already under the tag is removed from the map before the new one is
                // added.
                if (lineList.containsKey(tag)) {
                    lineList.get(tag).remove();
                    lineList.remove(tag);
                }
                polyline = gaodeMap.addPolyline(new PolylineOptions()
                        .addAll(list)
                        .width(width)
                        .zIndex(level)
                        .color(Color.parseColor(request.getString("color", "#000000")))
                        .setDottedLine(request.getBoolean("isDot", false)));

                lineList.put(tag, polyline);
                // Stored so the polyline click listener can return this data with the tag.
                extendDataMap.put(tag, request.getJSONObject("extendData"));
            }
        });
        return tag;
    }

    /**
     * 删除线
     *
     * @param request
     * @return
     */
    private void removeLine(final PluginRequest request) {
        if (mapView == null) {
            return;
        }

        // A null tag removes every line; a given tag removes that one and drops its entry.
        final String tag = request.getString("tag", null);

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (lineList != null) {
                    if (tag != null) {
                        if (lineList.get(tag) != null) lineList.get(tag).remove();
                        lineList.remove(tag);
                    } else {
                        for (String key : lineList.keySet()) {
                            lineList.get(key).remove();
                        }
                        lineList.clear();
                    }
                }
            }
        });
    }

    /**
     * 绘制按钮
     *
     * @param request
     * @return
     */
    private void addButton(final PluginRequest request) {
        // Builds a StyleButton on the map from the request and records its style in a ButtonBean
        // for changeButton. The default tag is "", so untagged buttons replace one another.
        final String tag = request.getString("tag", "");
        this.async(null, new AsyncBlock() {

            @Override
            public void run() {
                final ButtonBean buttonBean = new ButtonBean();
                if (buttons.containsKey(tag)) {
                    // The old view under this tag is taken off the map before the new button is
                    // added.
                    mapView.removeView(buttons.get(tag));
                }
                final StyleButton button = new StyleButton(context);
                if (request.has("text")) {
                    button.setText(request.getString("text", ""));
                    buttonBean.text = request.getString("text", "");
                }
                if (request.has("textColor")) {
                    button.setTextNormalPressedcolor(Color.parseColor(request.getString("textColor", "")));
                    buttonBean.textColor = request.getString("textColor", "");
                }
                if (request.has("radius")) {
                    button.setRadius((int) request.getDouble("radius", 0));
                    buttonBean.radius = request.getDouble("radius", 0);
                }
                float textSize = 12;
                if (request.has("textSize")) {
                    // textSize is in pixels and converted to sp: at a scaledDensity of 3, 36 px
                    // gives (int)(12 + 0.5) = 12.
                    textSize = px2sp((int) request.getFloat("textSize", 0f));
                    buttonBean.textSize = request.getFloat("textSize", 0f);
                }
                button.setTextSize(textSize);
                if (request.has("icon")) {
                    // An icon sets the background drawable; only without an icon is the color
                    // applied, white by default.
                    String iconName = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    button.setBackgroundResource(context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));

                    buttonBean.icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                } else {
                    if (request.has("color")) {
                        button.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                        buttonBean.color = request.getString("color", "#ffffff");
                    } else {
                        button.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                    }
                }

                if (request.has("rotate")) {
                    button.setRotation(request.getFloat("rotate", 0));
                    buttonBean.rotate = request.getFloat("rotate", 0);
                }

                //是否启用可点击，默认为true
                boolean enabled = true;
                if (request.has("isEnabled")) {
                    enabled = request.getBoolean("isEnabled", true);
                }

                button.setGravity(Gravity.CENTER);
                button.setPadding(0, 0, 0, 0);

                int x = request.getInt("x", 0);
                int y = request.getInt("y", 0);
                // Missing sizes fall back to WRAP_CONTENT, and x and y are pixels inside the map
                // view.
                int width = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                int height = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);

                insertMapView(button, width, height, x, y);
                button.setTag(buttonBean);
                buttons.put(tag, button);

                // A button tagged "center" is shown but disabled.
                if (tag.equals("center")) {
                    button.setEnabled(false);
                    button.setClickable(false);
                }

                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                // A click sends buttonClicked with the tag; isEnabled false only skips the
                // listener.
                if (enabled) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onResult("buttonClicked", tag);
                        }
                    });
                }
            }
        });
    }


    /**
     * Builds a vertical layout with an icon above a text line and places it on the map. The child
     * order, image at 0 and text at 1, is what changeCustomButton relies on, and the view tag is
     * the plain tag string.
     */
    private void addCustomButton(final PluginRequest request){
        final String tag = request.getString("tag", "");
        this.async(null, new AsyncBlock() {

            @Override
            public void run() {
                // Replaces any earlier button under the same tag.
                if (imgAndTvButtons.containsKey(tag)){
                    mapView.removeView(imgAndTvButtons.get(tag));
                }
                final  StyleLinearLayout linearLayout = new StyleLinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER);
                if (request.has("color")) {
                    linearLayout.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));

                } else {
                    linearLayout.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                }

                if (request.has("radius")){
                    linearLayout.setRadius((int) request.getDouble("radius",0));
                }

                ImageView iconImg = new ImageView(context);
                if (request.has("icon")){
                    String iconImgName = request.getString("icon","").replaceAll("\\.[^\\.]*$","");
                    iconImg.setBackgroundResource(context.getResources().getIdentifier(iconImgName, "drawable", context.getPackageName()));
                }
                int  iconWidth = request.getInt("iconWidth",ViewGroup.LayoutParams.WRAP_CONTENT);
                int  iconHeight = request.getInt("iconHeight",ViewGroup.LayoutParams.WRAP_CONTENT);
                iconImg.setLayoutParams(new LinearLayout.LayoutParams(iconWidth,iconHeight));

                TextView text = new TextView(context);
                if (request.has("text")) {
                    text.setText(request.getString("text", ""));

                }
                if (request.has("textColor")) {
                    text.setTextColor(Color.parseColor(request.getString("textColor", "")));

                }
                float textSize = 12;
                if (request.has("textSize")) {
                    // Same px-to-sp conversion as addButton; the default is 12 sp.
                    textSize = px2sp((int) request.getFloat("textSize", 0f));
                }
                text.setTextSize(textSize);
                text.setGravity(Gravity.CENTER);
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.addView(iconImg);
                linearLayout.addView(text);

                if (request.has("rotate")) {
                    linearLayout.setRotation(request.getFloat("rotate", 0));

                }

                //是否启用可点击，默认为true
                boolean enabled = true;
                if (request.has("isEnabled")) {
                    enabled = request.getBoolean("isEnabled", true);
                }

                int  x = request.getInt("x",0);
                int  y = request.getInt("y",0);
                int  width = request.getInt("width",ViewGroup.LayoutParams.WRAP_CONTENT);
                int  height = request.getInt("height",ViewGroup.LayoutParams.WRAP_CONTENT);
                insertMapView(linearLayout,width,height,x,y);




                linearLayout.setTag(tag);
                imgAndTvButtons.put(tag,linearLayout);
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));

                if (enabled) {
                     linearLayout.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             onResult("buttonClicked", tag);
                         }
                     });
                }

            }
        });
    }

    /**
     * 移除按钮
     *
     * @param request
     * @return
     */
    private void removeButton(final PluginRequest request) {
        // A null or blank tag removes every overlay button; otherwise only the matching one is
        // removed. The tag's extendData entry is then dropped, which for null is the null key.
        final String tag = request.getString("tag", null);
        if (mapView == null) {
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (tag == null || TextUtils.isEmpty(tag.trim())) {
                    for (String key : buttons.keySet()) {
                        removeMapView(buttons.get(key));
                    }
                    buttons.clear();
                } else {
                    if (buttons.containsKey(tag)) {
                        removeMapView(buttons.get(tag));
                        buttons.remove(tag);
                    }
                }

                extendDataMap.remove(tag);
            }
        });
    }

    /**
     * Same removal rules as removeButton, applied to the icon-plus-text buttons.
     */
    private void removeTextImageButton(final PluginRequest request){
        final String tag  = request.getString("tag",null);
        if (mapView == null){
            return;
        }

        this.async(null,  new AsyncBlock() {
            @Override
            public void run() {
                if (tag == null || TextUtils.isEmpty(tag.trim())) {
                    for (String key : imgAndTvButtons.keySet()) {
                        removeMapView(imgAndTvButtons.get(key));
                    }
                    imgAndTvButtons.clear();
                } else {

                    if (imgAndTvButtons.containsKey(tag)) {
                        removeMapView(imgAndTvButtons.get(tag));
                        imgAndTvButtons.remove(tag);
                    }
                }

                extendDataMap.remove(tag);
            }
        });

    }

    /**
     * 改变按钮
     *
     * @param request
     * @return
     */
    private void changeButton(final PluginRequest request) {
        // Changes an existing button in place; an unknown tag does nothing.
        if (mapView == null) {
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                String tag = request.getString("tag", "");
                StyleButton button = buttons.get(tag);

                // The ButtonBean stored as the view tag by addButton holds the icon and color that
                // are reapplied when the request leaves them out.
                ButtonBean buttonBean = button != null ? (ButtonBean) button.getTag() : null;
                if (button != null) {
                    // Text keeps its current value when the key is absent.
                    button.setText(request.getString("text", button.getText().toString()));

                    if (request.has("icon")) {
                        String iconName = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                        button.setBackgroundResource(context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
                        buttonBean.icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    } else if (buttonBean.icon != "" && buttonBean.icon != null) {
                        int resId = context.getResources().getIdentifier(buttonBean.icon, "drawable", context.getPackageName());
                        button.setBackgroundResource(resId);
                    }

                    if (request.has("textColor")) {
                        button.setTextNormalPressedcolor(Color.parseColor(request.getString("textColor", "")));
                    }
                    if (request.has("textSize")) {
                        // textSize is passed to setTextSize as given, without the px2sp conversion
                        // that addButton applies.
                        button.setTextSize(request.getFloat("textSize", 0));
                    }
                    if (request.has("radius")) {
                        button.setRadius((int) request.getDouble("radius", 0));
                    }

                    if (request.has("color")) {
                        button.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                        buttonBean.color = request.getString("color", "#ffffff");
                    } else if (buttonBean.color != "" && buttonBean.color != null) {
                        button.setBgNormalPressedcolor(Color.parseColor(buttonBean.color));
                    }

                    // Rotation and position default to the current values; x and y are pixels
                    // within the map view.
                    float rotation = request.getFloat("rotate", button.getRotation());
                    button.setRotation(rotation);
                    float x = request.getFloat("x", button.getX());
                    float y = request.getFloat("y", button.getY());

                    button.setX(x);
                    button.setY(y);//与 addButton 相同，位置在地图内

                    // Width and height default to the measured size of the button.
                    button.setWidth(request.getInt("width", button.getWidth()));
                    button.setHeight(request.getInt("height", button.getHeight()));

                    button.setTag(buttonBean);
                    buttons.put(tag, button);
                }
            }
        });
    }


    /**
     * Changes an icon-plus-text button found by tag; an unknown tag does nothing.
     */
    private void changeCustomButton(final PluginRequest request){
        if (mapView == null){
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                String tag = request.getString("tag","");
                StyleLinearLayout  layout =imgAndTvButtons.get(tag);
                ImageView  iconImg = null;
                TextView text =null;

                if (request.has("radius") && layout != null) {
                    layout.setRadius((int) request.getDouble("radius", 0));
                }


                if (layout != null){
                    iconImg = (ImageView) layout.getChildAt(0);
                    // Children are read by index, so the order set in addCustomButton must stay
                    // image first, then text.
                    text = (TextView) layout.getChildAt(1);   //text  这里的索引值  根据具体创建子控件的先后顺序决定
                    // A missing color resets the background to white instead of keeping the old
                    // color.
                    if (request.has("color")) {
                        layout.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                    } else {
                        layout.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                    }
                }

                if (iconImg != null && request.has("icon")) {
                    String iconName = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    iconImg.setBackgroundResource(context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));

                }

                // Rotation, position and size are also updated inside this branch, which runs only
                // when the text child was found.
                if (text != null){
                    text.setText(request.getString("text",text.getText().toString()));
                    if (request.has("textColor")) {
                       text.setTextColor(getColor(request.getString("textColor", "")));
                     }
                    if (request.has("textSize")) {
                        text.setTextSize(request.getFloat("textSize", 0));
                    }

                    float rotation = request.getFloat("rotate", layout.getRotation());
                    layout.setRotation(rotation);
                    float x = request.getFloat("x", layout.getX());
                    float y = request.getFloat("y", layout.getY());//与 addCustomButton 相同，按钮本身在地图内定位

                    layout.setX(x);
                    layout.setY(y);

                    // Width and height are changed through the existing layout params, so missing
                    // keys keep their current values.
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    params.width = request.getInt("width", params.width);
                    params.height = request.getInt("height", params.height);
                    layout.setLayoutParams(params);
                    imgAndTvButtons.put(tag, layout);

                }
            }
        });


    }

    /**
     * 绘制文字
     *
     * @param request
     * @return
     */
    private String addText(final PluginRequest request) {
        // Draws text into a bitmap from the marker_text layout, using a filled TextView with an
        // optional outline TextView, and places it as a non-draggable marker keyed by tag.
        if (mapView == null) {
            return "";
        }
        //标记id
        final String tag = request.getString("tag", null);
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                //级别
                int level;
                if (request.has("level")) {
                    level = request.getInt("level", 0);
                } else {
                    level = 0;
                }
                boolean isStroke = request.getBoolean("isStroke", false);
                String color = request.getString("color", "#000000");
                String text = request.getString("text", "");

                int size = request.getInt("size", 30);
                int strokeWidth = request.getInt("strokeWidth", 2);
                String strokeColor = request.getString("strokeColor", "#ffffff");
                // By default the anchor works out to (0.5, 0.5), centering the label on its point.
                // A yOffset above 1 has 1 subtracted before negation: 1.5 becomes 0.5, giving a V
                // anchor of -0.5.
                float xOffset = -0.5f, yOffset = -0.5f;
                if (request.has("xOffset") || request.has("yOffset")) {
                    xOffset = (float) request.getDouble("xOffset", -0.5);

                    yOffset = (float) request.getDouble("yOffset", -0.5);
                    if (yOffset > 1) {
                        yOffset = yOffset - 1;
                    }
                }

                View view = View.inflate(context, R.layout.marker_text, null);

                TextView textBg = view.findViewById(R.id.text_bg);
                TextPaint textPaint = textBg.getPaint();
                TextView textSide = view.findViewById(R.id.text_side);
                TextPaint sidePaint = textSide.getPaint();
                // The second TextView paints with STROKE style, giving an outline when it is
                // shown.
                sidePaint.setStyle(Paint.Style.STROKE);

                textBg.setTextColor(getColor(color));
                textBg.setText(text);
                textPaint.setTextSize(size);

                sidePaint.setStrokeWidth(strokeWidth);
                textSide.setTextColor(getColor(strokeColor));
                sidePaint.setTextSize(size);

                textSide.setText(text);
                textSide.setVisibility(isStroke ? View.VISIBLE : View.GONE);
                // Empty text is replaced by a placeholder drawn in a fully transparent color,
                // which gives the view a measurable size while nothing shows.
                if (text == "" || "".equals(text)) {
                    textBg.setText("文字为空");
                    textSide.setText("文字为空");
                    textBg.setTextColor(getColor("#00000000"));
                    textSide.setTextColor(getColor("#00000000"));
                }
                // The view is measured and laid out off screen to build the bitmap.
                Bitmap bitmap = convertViewToBitmap(view);

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)))
                        .rotateAngle(request.getFloat("rotate", 0) * -1)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).zIndex(level)
                        .anchor(-xOffset, -yOffset)//设置锚点
                        .snippet(tag)
                        .draggable(false);//设置Marker不可拖动

                // Replaces any earlier label under this tag.
                if (textMarkerMap.get(tag) != null) {
                    textMarkerMap.get(tag).remove();
                    textMarkerMap.remove(tag);
                }
                Marker markers = gaodeMap.addMarker(markerOptions);
                // TextMarkerBean keeps the style so modifyText can rebuild the label from it.
                markers.setObject(new TextMarkerBean(markers, text, color, size, strokeColor, strokeWidth, isStroke));
                request.getBoolean("clickable", false);
                // Text markers are made non-clickable; the clickable key does not change this.
                markers.setClickable(false);


                textMarkerMap.put(tag, markers);
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
            }
        });
        return tag;
    }

    /**
     * 修改文字
     */
    private String modifyText(final PluginRequest request) {
        //标记id
        final String markerId = request.getString("tag", "");

        // Rebuilds a label from the stored TextMarkerBean merged with the request keys; an unknown
        // tag goes to addText.
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {

                if (!textMarkerMap.containsKey(markerId)) {
                    addText(request);
                    return;
                }

                Marker marker = textMarkerMap.get(markerId);
                MarkerOptions markerOptions = marker.getOptions();
                TextMarkerBean markerObject = (TextMarkerBean) marker.getObject();
                View view = View.inflate(context, R.layout.marker_text, null);
                TextView textBg = view.findViewById(R.id.text_bg);
                TextPaint textPaint = textBg.getPaint();
                TextView textSide = view.findViewById(R.id.text_side);
                TextPaint sidePaint = textSide.getPaint();
                sidePaint.setStyle(Paint.Style.STROKE);
                //文字
                String text = markerObject.text;
                if (request.has("text")) {
                    text = request.getString("text", markerObject.text);
                }
                textBg.setText(text);
                textSide.setText(text);
                //文字尺寸
                int size = markerObject.size;
                if (request.has("size")) {
                    size = request.getInt("size", markerObject.size);
                }
                textPaint.setTextSize(size);
                sidePaint.setTextSize(size);
                //文字颜色
                String color = markerObject.color;
                if (request.has("color")) {
                    color = request.getString("color", markerObject.color);
                }
                textBg.setTextColor(getColor(color));
                //描边颜色
                String strokeColor = markerObject.strokeColor;
                if (request.has("strokeColor")) {
                    strokeColor = request.getString("strokeColor", markerObject.strokeColor);
                }
                textSide.setTextColor(getColor(strokeColor));
                //描边宽度
                int strokeWidth = markerObject.strokeWidth;
                if (request.has("strokeWidth")) {
                    strokeWidth = request.getInt("strokeWidth", markerObject.strokeWidth);
                }
                sidePaint.setStrokeWidth(strokeWidth);
                //是否显示描边
                boolean isStroke = markerObject.isStroke;
                if (request.has("isStroke")) {
                    isStroke = request.getBoolean("isStroke", markerObject.isStroke);
                }
                textSide.setVisibility(isStroke ? View.VISIBLE : View.GONE);
                //级别
                if (request.has("level")) {
                    // Each changed property is written to both the marker and its options object.
                    float level = request.getInt("level", (int) marker.getOptions().getZIndex());
                    markerOptions.zIndex(level);
                    marker.setZIndex(level);
                }
                //坐标点
                if (request.has("latitude") || request.has("longitude")) {
                    LatLng latLng = new LatLng(request.getDouble("latitude", marker.getOptions().getPosition().latitude),
                            request.getDouble("longitude", marker.getOptions().getPosition().longitude));
                    markerOptions.position(latLng);
                    marker.setPosition(latLng);
                }
                //角度
                if (request.has("rotate")) {
                    float rotate = request.getFloat("rotate", marker.getOptions().getRotateAngle()) * -1;
                    markerOptions.rotateAngle(rotate);
                    marker.setRotateAngle(rotate);
                }
                //横向偏移
                //纵向偏移
                if (request.has("xOffset") || request.has("yOffset")) {
                    // A lone xOffset or yOffset leaves the other at -0.5, not at its current
                    // value; the same subtract-1 rule as addText applies.
                    float xOffset = (float) request.getDouble("xOffset", -0.5);
                    float yOffset = (float) request.getDouble("yOffset", -0.5);
                    if (yOffset > 1) {
                        yOffset = yOffset - 1;
                    }
                    markerOptions.anchor(-xOffset, -yOffset);
                    marker.setAnchor(-xOffset, -yOffset);
                }
                // The bitmap is built after every paint setting is in place, so the new size and
                // stroke are included.
                Bitmap bitmap = convertViewToBitmap(view);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                markerOptions.snippet(markerId);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                marker.setObject(new TextMarkerBean(marker, text, color, size, strokeColor, strokeWidth, isStroke));
                textMarkerMap.put(markerId, marker);
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));

            }
        });
        return markerId;
    }

    /**
     * 删除文字
     */
    private void removeText(final PluginRequest request) {
        if (mapView == null) {
            return;
        }

        final String tag = request.getString("tag", null);
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (gaodeMap == null) {
                    return;
                }
                if (tag != null) {
                    // The break right after removing the entry ends the loop, so iteration does
                    // not go on over a changed map.
                    for (String key : textMarkerMap.keySet()) {
                        if (tag.equals(key)) {
                            textMarkerMap.get(key).remove();
                            textMarkerMap.remove(key);
                            break;
                        }
                    }
                } else {
                    for (String key : textMarkerMap.keySet()) {
                        textMarkerMap.get(key).remove();
                    }
                    textMarkerMap.clear();
                }
            }
        });
    }

    /**
     * 移除所有地图元素
     */
    private void clear() {
        // Empties these five tracking maps and every overlay on the map. Buttons, routePlan, the
        // POI lists, auto-rotation entries and extendData are left in place.
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                    markers.clear();
                    lineList.clear();
                    traceLineList.clear();
                    poiList.clear();
                    textMarkerMap.clear();
                    if (gaodeMap != null) gaodeMap.clear();// open 先清除，此时地图可能还未创建
                    // The marker went with gaodeMap.clear, so the field is nulled and
                    // setLocationData creates a new one.
                    positioningMarker = null;//定位 marker 已随地图清除
            }
        });
    }

    /**
     * 获取离线地图
     *
     * @return
     */
    public String getMapListCities() {
        // Lists every offline city. The SDK state values 6, 1002, 4 and 7 become 0, 1, 2 and 3,
        // and any other value stays 0; size is sent as a string.
        if (amapManager == null) {
            return null;
        }

        ArrayList<OfflineMapCity> cityList = amapManager.getOfflineMapCityList();

        JSONArray mapList = new JSONArray();

        for (int i = 0; i < cityList.size(); i++) {
            JSONObject cityObject = new JSONObject();
            try {
                int state = 0;
                if (cityList.get(i).getState() == 6) {
                    state = 0;
                } else if (cityList.get(i).getState() == 1002) {
                    state = 1;
                } else if (cityList.get(i).getState() == 4) {
                    state = 2;
                } else if (cityList.get(i).getState() == 7) {
                    state = 3;
                }

                cityObject.put("name", cityList.get(i).getCity());
                cityObject.put("adcode", cityList.get(i).getCode());
                cityObject.put("size", String.valueOf(cityList.get(i).getSize()));
                cityObject.put("status", state);
            } catch (JSONException e) {
                Log.e(TAG, "获取所有城市离线地图数据，返回所有城市地图离线数据数组字符串错误信息 getMapListCities: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            mapList.put(cityObject);
        }
        return mapList.toString();
    }

    /**
     * 获取直辖市离线地图
     *
     * @return
     */
    public String getMapListMunicipalities() {
        // Same fields and state mapping as getMapListCities, for the single-city entries gathered
        // by initOfflineMap.
        if (amapManager == null) {
            return null;
        }
        JSONArray mapList = new JSONArray();

        for (int i = 0; i < zhixiashiList.size(); i++) {
            JSONObject cityObject = new JSONObject();
            try {
                int state = 0;
                if (zhixiashiList.get(i).getState() == 6) {
                    state = 0;
                } else if (zhixiashiList.get(i).getState() == 1002) {
                    state = 1;
                } else if (zhixiashiList.get(i).getState() == 4) {
                    state = 2;
                } else if (zhixiashiList.get(i).getState() == 7) {
                    state = 3;
                }

                cityObject.put("name", zhixiashiList.get(i).getCity());
                cityObject.put("adcode", zhixiashiList.get(i).getCode());
                cityObject.put("size", String.valueOf(zhixiashiList.get(i).getSize()));
                cityObject.put("status", state);
            } catch (JSONException e) {
                Log.e(TAG, "获取直辖市离线地图数据，返回所有直辖市地图离线数据数组字符串错误信息 getMapListMunicipalities: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            mapList.put(cityObject);
        }
        return mapList.toString();
    }

    /**
     * 省份地图
     *
     * @return
     */
    public String getMapListProvinces() {
        // The first entry is a group of the single-city entries with an empty adcode and no
        // status; each ordinary province follows with its own cities.
        if (amapManager == null) {
            return null;
        }
        JSONArray mapList = new JSONArray();

        ArrayList<OfflineMapProvince> provinceList = ordinaryProvinceList;
        JSONObject municipalityObject = new JSONObject();
        try {
            municipalityObject.put("name", "直辖市");
            municipalityObject.put("adcode", "");
            municipalityObject.put("cities", toCityArray(zhixiashiList));
            mapList.put(municipalityObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < provinceList.size(); i++) {
            JSONObject provinceObject = new JSONObject();
            try {
                int state = 0;
                if (provinceList.get(i).getState() == 6) {
                    state = 0;
                } else if (provinceList.get(i).getState() == 1002) {
                    state = 1;
                } else if (provinceList.get(i).getState() == 4) {
                    state = 2;
                } else if (provinceList.get(i).getState() == 7) {
                    state = 3;
                }
                provinceObject.put("name", provinceList.get(i).getProvinceName());
                provinceObject.put("adcode", provinceList.get(i).getProvinceCode());
                provinceObject.put("size", String.valueOf(provinceList.get(i).getSize()));
                provinceObject.put("status", state);
                provinceObject.put("cities", toCityArray(provinceList.get(i).getCityList()));
            } catch (JSONException e) {
                Log.e(TAG, "获取省份地图(包含城市)，返回所有省份及城市地图离线数据数组字符串错误信息 getMapListProvinces: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            mapList.put(provinceObject);
        }
        return mapList.toString();
    }

    /**
     * 获取下载中的地图（不包括省份）
     *
     * @return
     */
    public String getOfflineDownloading() {
        if (amapManager == null) {
            return null;
        }
        JSONArray city = new JSONArray();
        // downloadedSize carries the same getSize value as size, but as a number instead of a
        // string.
        ArrayList<OfflineMapCity> downloadCity = amapManager.getDownloadingCityList();
        for (int i = 0; i < downloadCity.size(); i++) {
            JSONObject downloadJsonObject = new JSONObject();
            try {
                int state = 0;
                if (downloadCity.get(i).getState() == 6) {
                    state = 0;
                } else if (downloadCity.get(i).getState() == 1002) {
                    state = 1;
                } else if (downloadCity.get(i).getState() == 4) {
                    state = 2;
                } else if (downloadCity.get(i).getState() == 7) {
                    state = 3;
                }

                downloadJsonObject.put("name", downloadCity.get(i).getCity());
                downloadJsonObject.put("adcode", downloadCity.get(i).getCode());
                downloadJsonObject.put("status", state);
                downloadJsonObject.put("size", String.valueOf(downloadCity.get(i).getSize()));
                downloadJsonObject.put("downloadedSize", downloadCity.get(i).getSize());
            } catch (JSONException e) {
                Log.e(TAG, "获取下载中的地图（不包括省份）错误信息 getOfflineDownloading: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            city.put(downloadJsonObject);
        }
        return city.toString();
    }

    /**
     * 获取已下载完成的地图（包括省份）
     *
     * @return
     */
    public String getOfflineDownloadComplete() {
        // Matches downloaded cities by code against the single-city list and against each ordinary
        // province's cities, and lists only groups that have matches.
        if (amapManager == null) {
            return null;
        }
        JSONArray province = new JSONArray();
        ArrayList<OfflineMapCity> downloadCity = amapManager.getDownloadOfflineMapCityList();

        ArrayList<OfflineMapCity> zhixia = new ArrayList<>();
        ArrayList<OfflineMapCity> sheng = new ArrayList<>();

        for (int i = 0; i < zhixiashiList.size(); i++) {
            for (int j = 0; j < downloadCity.size(); j++) {
                if (zhixiashiList.get(i).getCode().equals(downloadCity.get(j).getCode())) {
                    zhixia.add(downloadCity.get(j));
                }
            }
        }

        for (int i = 0; i < ordinaryProvinceList.size(); i++) {
            ArrayList<OfflineMapCity> listCity = ordinaryProvinceList.get(i).getCityList();
            JSONObject provinceObject = new JSONObject();
            JSONObject municipalityObject = new JSONObject();
            for (int j = 0; j < listCity.size(); j++) {
                for (int k = 0; k < downloadCity.size(); k++) {
                    if (listCity.get(j).getCode().equals(downloadCity.get(k).getCode())) {
                        sheng.add(downloadCity.get(k));
                    }
                }
            }
            int state = 0;
            if (ordinaryProvinceList.get(i).getState() == 6) {
                state = 0;
            } else if (ordinaryProvinceList.get(i).getState() == 1002) {
                state = 1;
            } else if (ordinaryProvinceList.get(i).getState() == 4) {
                state = 2;
            } else if (ordinaryProvinceList.get(i).getState() == 7) {
                state = 3;
            }
            // The single-city group is emitted in the first loop pass where it has matches and is
            // then cleared, so it appears once, with the size and status of the province from that
            // pass.
            if (zhixia.size() != 0) {
                try {
                    municipalityObject.put("name", "直辖市");
                    municipalityObject.put("adcode", "");
                    municipalityObject.put("cities", toCityArray(zhixia));
                    municipalityObject.put("size", String.valueOf(ordinaryProvinceList.get(i).getSize()));
                    municipalityObject.put("status", state);
                    province.put(municipalityObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                zhixia.clear();
            }

            // A province is listed only when at least one of its cities was downloaded.
            if (sheng.size() != 0) {
                try {
                    provinceObject.put("name", ordinaryProvinceList.get(i).getProvinceName());
                    provinceObject.put("adcode", ordinaryProvinceList.get(i).getProvinceCode());
                    provinceObject.put("cities", toCityArray(sheng));
                    provinceObject.put("size", String.valueOf(ordinaryProvinceList.get(i).getSize()));
                    provinceObject.put("status", state);
                    province.put(provinceObject);
                } catch (JSONException e) {
                    Log.e(TAG, "获取已下载完成的地图（包括省份）错误信息 getOfflineDownloadComplete: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                sheng.clear();
            }
        }
        return province.toString();
    }

    /**
     * 返回该省内市的信息
     *
     * @param arrayList
     * @return
     */
    public JSONArray toCityArray(ArrayList<OfflineMapCity> arrayList) {
        // Same state mapping and fields as the list getters; an entry that fails to serialize is
        // skipped.
        JSONArray cities = new JSONArray();
        for (int i = 0; i < arrayList.size(); i++) {
            JSONObject cityObject = new JSONObject();
            try {
                int state = 0;
                if (arrayList.get(i).getState() == 6) {
                    state = 0;
                } else if (arrayList.get(i).getState() == 1002) {
                    state = 1;
                } else if (arrayList.get(i).getState() == 4) {
                    state = 2;
                } else if (arrayList.get(i).getState() == 7) {
                    state = 3;
                }
                cityObject.put("name", arrayList.get(i).getCity());
                cityObject.put("adcode", arrayList.get(i).getCode());
                cityObject.put("size", String.valueOf(arrayList.get(i).getSize()));
                cityObject.put("status", state);
                cities.put(cityObject);
            } catch (JSONException e) {
                Log.e(TAG, "返回该省内市的信息错误信息错误信息 fin: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return cities;
    }

    /**
     * 全国概要图地图
     *
     * @return
     */
    private String getMapListByNationWide() {
        if (amapManager == null) {
            return null;
        }
        JSONArray mapList = new JSONArray();

        // One JSONObject is reused, so every province whose name holds the overview string adds
        // the same object, which ends with the last match's values.
        ArrayList<OfflineMapProvince> provinceList = amapManager.getOfflineMapProvinceList();
        JSONObject nationWideObject = new JSONObject();

        for (int i = 0; i < provinceList.size(); i++) {
            try {
                int state = 0;
                if (provinceList.get(i).getState() == 6) {
                    state = 0;
                } else if (provinceList.get(i).getState() == 1002) {
                    state = 1;
                } else if (provinceList.get(i).getState() == 4) {
                    state = 2;
                } else if (provinceList.get(i).getState() == 7) {
                    state = 3;
                }

                if (provinceList.get(i).getProvinceName().contains("全国概要图")) {
                    nationWideObject.put("name", provinceList.get(i).getProvinceName());
                    nationWideObject.put("adcode", provinceList.get(i).getProvinceCode());
                    nationWideObject.put("size", String.valueOf(provinceList.get(i).getSize()));
                    nationWideObject.put("status", state);
                    mapList.put(nationWideObject);
                }
            } catch (JSONException e) {
                Log.e(TAG, "获取全国概要图，返回全国概要地图离线数据字符串错误信息 getMapListByNationWide: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return mapList.toString();
    }

    /**
     * 地图下载
     *
     * @param request
     * @return
     */
    private void startDownload(final PluginRequest request) {
        if (amapManager == null) {
            return;
        }
        this.async(new AsyncBlock() {
            @Override
            public void run() {
                // Starts a download by city code from cityID, which defaults to an empty string.
                amapManager.downloadByCityCode(request.getString("cityID", ""));
            }
        }, null);
    }


    /**
     * 暂停下载
     *
     * @param request
     * @return
     */
    private void pauseDownload(final PluginRequest request) {
        if (amapManager == null) {
            return;
        }
        this.async(new AsyncBlock() {
            @Override
            public void run() {
                // pause() takes no city, so it is called when cityID matches any city now
                // downloading.
                String cityCode = request.getString("cityID", "");
                ArrayList<OfflineMapCity> downLoadCity = amapManager.getDownloadingCityList();
                for (int i = 0; i < downLoadCity.size(); i++) {
                    if (cityCode.equals(downLoadCity.get(i).getCode())) {
                        amapManager.pause();
                    }
                }
            }
        }, null);
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        // Calls stop() without a null check, so initOfflineMap must have run first.
        amapManager.stop();
    }

    /**
     * 判断图正不正在下
     *
     * @param request
     * @return
     */
    public boolean isDownloading(final PluginRequest request) {
        if (amapManager == null) {
            return false;
        }
        // True as soon as one downloading city has this code, because the loop breaks on the first
        // match.
        String cityCode = request.getString("cityID", "");
        boolean isCity = false;
        ArrayList<OfflineMapCity> downLoadCity = amapManager.getDownloadingCityList();
        for (int i = 0; i < downLoadCity.size(); i++) {
            if (downLoadCity.get(i).getCode().equals(cityCode)) {
                isCity = true;
                break;
            } else {
                isCity = false;
            }
        }
        return isCity;
    }

    /**
     * 删除离线地图
     *
     * @param request
     * @return
     */
    public void deleteOfflineItem(final PluginRequest request) {
        if (amapManager == null) {
            return;
        }
        // Removes a downloaded city by name when its code matches, then also passes the raw code
        // to remove.
        String code = request.getString("cityID", "");
        ArrayList<OfflineMapCity> list = amapManager.getDownloadOfflineMapCityList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCode().equals(code)) {
                amapManager.remove(list.get(i).getCity());
            }
        }
        amapManager.remove(code);
    }

    /**
     * 清空所有已下载地图
     */
    public void clearOfflineItem() {
        if (amapManager == null) {
            return;
        }

        // Both lists are read before removing anything, so removals do not change the lists being
        // walked.
        ArrayList<OfflineMapProvince> list = amapManager.getDownloadOfflineMapProvinceList();
        ArrayList<OfflineMapCity> downloadedCities = amapManager.getDownloadOfflineMapCityList();
        for (int i = 0; i < list.size(); i++) {
            amapManager.remove(list.get(i).getProvinceName());
        }

        for (int j = 0; j < downloadedCities.size(); j++) {
            amapManager.remove(downloadedCities.get(j).getCity());
        }
    }

    /**
     * Creates the offline manager with a progress listener, then sorts the SDK province list into
     * the three groups.
     */
    private void initOfflineMap() {
        amapManager = new OfflineMapManager(context, new OfflineMapManager.OfflineMapDownloadListener() {
            private String adcode;
            private String downSize;
            private String totalSize;
            // True when the next status 0 should be reported as a new download; the first 0 clears
            // it, and statuses 4, 3, -1 and 1002 set it back.
            private boolean butState = true;

            @Override
            public void onDownload(int status, int completeCode, String downName) {
                OfflineMapCity offlineMapCity = amapManager.getItemByCityName(downName);
                int state = 0;
                // SDK status values map to page states: 2 to 0, first 0 to 1 and later 0s to 2, 1
                // to 5, 4 to 6, 3 to 4, and -1 or 1002 to 7. Anything else stays 0.
                switch (status) {
                    case 2:
                        state = 0;
                        break;
                    case 0:
                        if (butState) {
                            //开始下载
                            state = 1;
                            butState = false;
                        } else {
                            //下载进度
                            state = 2;
                        }
                        break;
                    case 1:
                        state = 5;
                        break;
                    case 4:
                        state = 6;
                        butState = true;
                        break;
                    case 3:
                        state = 4;
                        butState = true;
                        break;
                    case -1:
                    case 1002:
                        state = 7;
                        butState = true;
                        break;
                }
                // getItemByCityName must find downName, or the calls on offlineMapCity throw.
                adcode = offlineMapCity.getCode();
                // The downloaded amount uses the city's stored completeCode: a size of 12345678 at
                // 50 gives 12345678 / 100 * 50 = 6172800, which formats as "5.89MB".
                downSize = formatSize(offlineMapCity.getSize() / 100 * offlineMapCity.getcompleteCode() + "");
                totalSize = formatSize(offlineMapCity.getSize() + "");
                Float completeCodeFloat = completeCode * 1.0f;
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                // Progress is completeCode divided by 100 with two decimals, so 50 becomes "0.50".
                String completeCodes = decimalFormat.format(completeCodeFloat / 100.0f);

                try {
                    JSONObject downloading = new JSONObject();
                    downloading.put("name", downName);
                    downloading.put("adcode", adcode);
                    downloading.put("downSize", downSize);
                    downloading.put("totalSize", totalSize);
                    downloading.put("status", state);
                    downloading.put("progress", completeCodes);
                    onResult("offlineDownloading", downloading.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "初始化离线地图错误信息 onDownload: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onCheckUpdate(boolean hasNew, String name) {

            }

            @Override
            public void onRemove(boolean success, String name, String describe) {
                // Only successful removals send deleteCompleted.
                if (success) {
                    onResult("deleteCompleted", "");
                }
            }
        });

        ArrayList<OfflineMapProvince> provinceList = amapManager.getOfflineMapProvinceList();

        //按城市数量分出普通省份、全国概要图和直辖市
        for (int i = 0; i < provinceList.size(); i++) {
            OfflineMapProvince offlineMapProvince = provinceList.get(i);
            if (offlineMapProvince.getCityList().size() != 1) {
                ordinaryProvinceList.add(offlineMapProvince);
            } else if (offlineMapProvince.getProvinceName().contains("全国概要图")) {
                gaiyaotuList.addAll(offlineMapProvince.getCityList());
            }
            else {
                zhixiashiList.addAll(offlineMapProvince.getCityList());
            }
        }
    }

    /**
     * 设置地图位置 更新地图状态
     */
    private void setStatus(final LatLng target, final float overlook, final float bearing, final float zoom, final Point point) {
        // Chooses the camera center from the screen point first, then the target, then the current
        // center; a zoom of 0 or below keeps the current zoom. Tilt and bearing are always
        // replaced, so setCenter, which passes 1 and 360, also resets them.
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                CameraPosition current = gaodeMap.getCameraPosition();
                LatLng center = point != null ? gaodeMap.getProjection().fromScreenLocation(point) : target != null ? target : current.target;
                gaodeMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, zoom > 0 ? zoom : current.zoom, overlook, bearing)));
            }
        });
    }

    /**
     * 设置地图监听器
     */
    private void setListener() {

        //点地图监听器
        gaodeMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng location) {
                // Coordinates go through formatFour before they are sent.
                onResult("clicked", getJSONObject(new String[]{"latitude", "longitude"},
                        new Double[]{convertToDouble(formatFour.format(location.latitude), 0.0), convertToDouble(formatFour.format(location.longitude), 0.0)}).toString());
            }
        });

        //手势监听器
        gaodeMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                int pointerCount = motionEvent.getPointerCount();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // ACTION_MOVE carries no pointer index bits, so the plain action matches
                        // two-finger moves too; the count is kept for the camera listener.
                        MapApi.this.pointerCount = pointerCount;
                        break;
                }
            }
        });

        gaodeMap.setOnPolylineClickListener(new AMap.OnPolylineClickListener() {
            private JSONObject polylineExtendData;

            @Override
            public void onPolylineClick(Polyline polyline) {
                // Finds the tag by comparing polyline ids with the lines in lineList; lines from
                // drawTrace and drawRouteLine are not stored there.
                String tag = null;
                for (String key : lineList.keySet()) {
                    if (polyline.getId().equals(lineList.get(key).getId())) {
                        polylineExtendData = (JSONObject) extendDataMap.get(key);
                        tag = key;
                    }
                }

                onResult("polyLineClicked", getJSONObject(new String[]{"color", "width", "isDot", "points", "tag", "extendData"},
                        new Object[]{polyline.getColor(), polyline.getWidth(), polyline.isDottedLine(), listToJson(polyline.getPoints()), tag, polylineExtendData}).toString());
            }
        });

        //拖拽监听器
        gaodeMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDrag(Marker marker) {
                onResult("markerDragging", getJSONObject(new String[]{"title", "latitude", "longitude"},
                        new Object[]{marker.getTitle(), convertToDouble(formatFour.format(marker.getPosition().latitude), 0.0), convertToDouble(formatFour.format(marker.getPosition().longitude), 0.0)}).toString());
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                onResult("markerDragEnd", getJSONObject(new String[]{"title", "latitude", "longitude"},
                        new Object[]{marker.getTitle(), convertToDouble(formatFour.format(marker.getPosition().latitude), 0.0), convertToDouble(formatFour.format(marker.getPosition().longitude), 0.0)}).toString());
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                // The drag start event sends raw coordinates, while the drag and drag end events
                // send them rounded.
                onResult("markerDragged", getJSONObject(new String[]{"title", "latitude", "longitude"},
                        new Object[]{marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude}).toString());
            }
        });

        //标注 点击监听器
        gaodeMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            private JSONObject markerExtendData;

            @Override
            public boolean onMarkerClick(Marker marker) {
                // The clicked marker's zIndex is set to 1.
                marker.setZIndex(1.0f);
                //目标点
                LatLng coordinate = marker.getPosition();
                String tag = null;
                // The snippet holds the tag, so extendData is found by matching it against the
                // extendDataMap keys.
                for (String temp : extendDataMap.keySet()) {
                    if (marker.getSnippet() != null && marker.getSnippet().equals(temp)) {
                        tag = temp;
                        markerExtendData = (JSONObject) extendDataMap.get(temp);
                    }
                }
                // Makes the next camera finish report scaleChangeEnd and mutes gesture events
                // until then.
                isShrinkAndPutChange = true;
                onResult("markerClicked", getJSONObject(new String[]{"latitude", "longitude", "title", "tag", "extendData"},
                        new Object[]{convertToDouble(formatFour.format(coordinate.latitude), 0.0), convertToDouble(formatFour.format(coordinate.longitude), 0.0), marker.getTitle(), tag, markerExtendData}).toString());


                // Returning true tells the SDK the click has been handled.
                return true;
            }
        });

        // 长按事件
        gaodeMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng location) {
                onResult("longClicked", getJSONObject(new String[]{"latitude", "longitude"},
                        new Object[]{convertToDouble(formatFour.format(location.latitude), 0.0), convertToDouble(formatFour.format(location.longitude), 0.0)}).toString());
            }
        });

        // 位置变化事件
        gaodeMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (null != location) {
                    // Same both-coordinates-changed filter as the location client listener,
                    // sending the same event name.
                    if (location.getLatitude() != currentlatitude && location.getLongitude() != currentlongitude) {
                        currentlatitude = location.getLatitude();
                        currentlongitude = location.getLongitude();

                        JSONObject locationInfo = new JSONObject();
                        try {
                            // 坐标点
                            locationInfo.put("latitude", convertToDouble(formatFour.format(location.getLatitude()), 0.0));
                            locationInfo.put("longitude", convertToDouble(formatFour.format(location.getLongitude()), 0.0));
                            // 海拔
                            locationInfo.put("altitude", location.getAltitude());
                            onResult("didUpdateUserLocation", locationInfo.toString());
                        } catch (JSONException e) {
                            Log.e(TAG, "用户位置或者设备方向更新后，会调用此函数错误信息 onMyLocationChange: " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                } else {
                    logError("TAG", "location == null");
                }
            }
        });


        // 地图加载完毕监听
        gaodeMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                onResult("loaded", "");
            }
        });

        // The camera listener is installed last, after the map events above.
        sameraChange();
    }

    /**
     * 地图变化监听器
     */
    public void sameraChange() {
        // Installs the camera listener that rotates auto-rotation markers, sends pan and pinch
        // events in Start, Change and End phases, and turns the compass.
        gaodeMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (uiSettings.isRotateGesturesEnabled()) {
                    for (String key : mAutoRotationList.keySet()) {
                        Marker marker = markers.get(mAutoRotationList.get(key).getMarkerId());
                        // The bearing is added to the stored base angle and values over 360 wrap:
                        // bearing 300 plus base 90 gives 390, which becomes 30.
                        float rotateAngle = cameraPosition.bearing + mAutoRotationList.get(key).getRotateAngle();
                        if (rotateAngle > 360) {
                            rotateAngle = rotateAngle - 360;
                        }
                        if (marker != null) {
                            marker.setRotateAngle(rotateAngle);
                        }
                    }
                }
                LatLng location = cameraPosition.target;
                double latitude = location.latitude;
                double longitude = location.longitude;
                JSONObject positionObject = new JSONObject();
                try {
                    positionObject.put("latitude", convertToDouble(formatFour.format(latitude), 0.0));
                    positionObject.put("longitude", convertToDouble(formatFour.format(longitude), 0.0));
                    if (gaodeMap.getMyLocation() != null) {
                        positionObject.put("altitude", gaodeMap.getMyLocation().getAltitude());
                    }
                    positionObject.put("zoom", cameraPosition.zoom);
                    // A two-finger move with zoom gestures on counts as a pinch; a one-finger move
                    // with scroll gestures on counts as a pan. Each resets the other's phase.
                    if (!isShrinkAndPutChange) {
                        if (pointerCount == 2 && uiSettings.isZoomGesturesEnabled()) {
                            stTargetState = "start";
                            if (stScaleState.equals("start")) {
                                stScaleState = "change";
                                onResult("scaleChangeStart", positionObject.toString());
                            } else {
                                onResult("scaleChangeChange", positionObject.toString());
                            }

                        } else if (uiSettings.isScrollGesturesEnabled() && pointerCount == 1) {
                            stScaleState = "start";
                            if (stTargetState.equals("start")) {
                                stTargetState = "change";
                                onResult("targetChangeStart", positionObject.toString());
                            } else {
                                onResult("targetChangeChange", positionObject.toString());
                            }

                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "地图缩放移动监听器解析数据失败onCameraChange: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // The compass turns on every camera change, including moves made by code.
                startIvCompass(cameraPosition.bearing);
            }


            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                LatLng location = cameraPosition.target;
                double latitude = location.latitude;
                double longitude = location.longitude;
                JSONObject locationObject = new JSONObject();
                try {
                    locationObject.put("latitude", convertToDouble(formatFour.format(latitude), 0.0));
                    locationObject.put("longitude", convertToDouble(formatFour.format(longitude), 0.0));
                    if (gaodeMap.getMyLocation() != null) {
                        locationObject.put("altitude", gaodeMap.getMyLocation().getAltitude());
                    }
                    locationObject.put("zoom", cameraPosition.zoom);
                    // A button zoom, setZoom or a change in integer zoom reports scaleChangeEnd;
                    // otherwise a one-finger pan reports targetChangeEnd. From zoom 15 to 15.7 the
                    // integer stays 15, so that counts as a pan.
                    if (isShrinkAndPutChange || isDrag || mLastCameraPositionZoom != (int) cameraPosition.zoom) {
                        stScaleState = "start";
                        onResult("scaleChangeEnd", locationObject.toString());
                    } else {
                        if (uiSettings.isScrollGesturesEnabled() && pointerCount == 1) {
                            stTargetState = "start";
                            onResult("targetChangeEnd", locationObject.toString());
                        }
                    }
                    // Gesture state is reset here so the next move starts from "start".
                    pointerCount = 0;
                    isShrinkAndPutChange = false;
                    isDrag = false;
                    mLastCameraPositionZoom = (int) cameraPosition.zoom;
                } catch (JSONException e) {
                    Log.e(TAG, "地图缩放移动监听器解析数据失败onCameraChangeFinish: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 开启地图
     *
     * @param request
     * @return
     */
    private void open(final PluginRequest request) {
        // Creates the map on first call and places it over the window; if a map already exists it
        // only clears it.
        Log.e(TAG, "open------------------------qqq");

        // clear() runs before the map exists too, so it checks gaodeMap for null.
        clear();
        //提取相关参数
        if (mapView == null) {
            this.async(null, new AsyncBlock() {
                @Override
                public void run() {
                    //地图view
                    mapView = new MapView(context);
                    //必须要写
                    mapView.onCreate(new Bundle());
                    //创建地图控制器
                    gaodeMap = mapView.getMap();
                    //设置UI
                    uiSettings = gaodeMap.getUiSettings();

                    int mapWidth = context.getResources().getDisplayMetrics().widthPixels;

                    // The logo's bottom margin depends on whether the screen is wider than 1000
                    // pixels.
                    if (mapWidth > 1000) {
                        uiSettings.setLogoBottomMargin(-55);
                    } else {
                        uiSettings.setLogoBottomMargin(-40);
                    }

                    uiSettings.setScaleControlsEnabled(true);

                    uiSettings.setLogoLeftMargin(45);
                    uiSettings.setCompassEnabled(false);
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setMyLocationButtonEnabled(false);

                    //是否显示当前位置，默认开启
                    boolean position = true;
                    // position defaults to true; when true the location client starts right away.
                    if (request.has("position")) {
                        position = request.getBoolean("position", false);
                    }

                    logError("TAG:", "是否定位：：：：：：：" + position);
                    if (position) {
                        initPositioning();
                    }

                    if (request.has("latitude") && request.has("longitude")) {
                        double latitude = request.getDouble("latitude", 0);
                        double longitude = request.getDouble("longitude", 0);

                        // With coordinates given, a position marker is placed and the camera moves
                        // there at zoom 17.
                        setLocationData(latitude, longitude, 0, 500);
                        setStatus(new LatLng(latitude, longitude), 1, 360, 17.0f, null);
                    }

                    int statusBarHeight = getStatusBarHeight();
                    //地图逻辑显示
                    int width = request.getInt("width", getScreenWidth());
                    int height = request.getInt("height", getScreenHeight());
                    mapViewWidth = width;
                    mapViewHeight = height;
                    int x = request.getInt("x", 0);
                    // The page's y is measured below the status bar, so its height is added to get
                    // window coordinates.
                    int y = request.getInt("y", 0) + statusBarHeight;

                    size.set(x, y, x + width, y + height);
                    insertView(mapView, width, height, x, y);
                    // Listeners need gaodeMap, and initGuideImg needs mapViewWidth, so both follow
                    // the setup above.
                    setListener();
                    initGuideImg();
                }
            });
        } else {
            clear();
        }
    }

    /**
     * Adds the compass image and the two zoom buttons to the map view.
     */
    public void initGuideImg() {
        //指南针  初始化
        guideimg = new ImageView(context);
        guideimg.setImageResource(R.drawable.zhinan);
        int width = context.getResources().getDimensionPixelSize(R.dimen.guide_margin_left);
        int top = context.getResources().getDimensionPixelSize(R.dimen.guide_margin_top);

        FrameLayout.LayoutParams guideParams = new FrameLayout.LayoutParams(width, top);
        // The left margin is the dimension converted from px to dp, while the width uses the raw
        // dimension.
        guideParams.setMargins(px2dip(width), 0, 0, 0);
        guideimg.setLayoutParams(guideParams);
        mapView.addView(guideimg);
        guideimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the bearing; 360 points north the same as 0.
                gaodeMap.moveCamera(CameraUpdateFactory.changeBearing(360));
            }
        });

        //放大缩小按钮
        shrinkbut = new Button(context);
        putbut = new Button(context);
        putbut.setBackgroundResource(R.drawable.icon_mapput);
        shrinkbut.setBackgroundResource(R.drawable.icon_mapshrink);
        putbut.setText("放大");
        shrinkbut.setText("缩小");

        FrameLayout.LayoutParams putlayout = new FrameLayout.LayoutParams(96, 96);
        // The buttons are 96 px square with a left margin of mapViewWidth minus 132, so on a 1080
        // px map that is 948; bottom margins of 136 and 30 stack them.
        putlayout.setMargins(mapViewWidth - 132, 0, 30, 136);
        putlayout.gravity = Gravity.BOTTOM;

        FrameLayout.LayoutParams shrinklayout = new FrameLayout.LayoutParams(96, 96);
        shrinklayout.setMargins(mapViewWidth - 132, 0, 30, 30);
        shrinklayout.gravity = Gravity.BOTTOM;

        mapView.addView(putbut, putlayout);
        mapView.addView(shrinkbut, shrinklayout);

        putbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShrinkAndPutChange = true;
                // Saves the integer of the new zoom, so zoom 15.6 becomes 16 here while the camera
                // goes to 16.6.
                mLastCameraPositionZoom = (int) (gaodeMap.getCameraPosition().zoom + 1);
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(gaodeMap.getCameraPosition().zoom + 1));
            }
        });
        shrinkbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShrinkAndPutChange = true;
                mLastCameraPositionZoom = (int) (gaodeMap.getCameraPosition().zoom - 1);
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(gaodeMap.getCameraPosition().zoom - 1));

            }
        });

    }

    /**
     * 关闭地图
     *
     * @return
     */
    private void close() {
        // Clears the tracking maps and overlays, destroys the map view and takes it off the
        // window, then stops the location client.
        if (gaodeMap == null || mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                markers.clear();
                lineList.clear();
                traceLineList.clear();
                poiList.clear();
                textMarkerMap.clear();
                buttons.clear();
                gaodeMap.setMyLocationEnabled(false);

                gaodeMap.clear();
                // gaodeMap is nulled before the view is removed, so handlers that check it stop at
                // once.
                gaodeMap = null;
                mapView.onDestroy();
                removeView(mapView);
                mapView = null;
                // The compass is a child of the removed map view; hiding it is for when the same
                // image is reused.
                guideimg.setVisibility(View.GONE);
                // Zeroing the last fix lets the first fix after the next open be reported.
                currentlongitude = 0.0;
                currentlatitude = 0.0;
                // A null bitmap makes setLocationData build a new position marker on the next map.
                bitmap = null;
                if (positioningMarker != null) {
                    positioningMarker.remove();
                }
                // The client is destroyed but its reference is kept; the next open with position
                // makes a new one.
                if (mLocationClient != null) {
                    mLocationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
                    mLocationClient.onDestroy();
                }
            }
        });
    }

    /**
     * Converts a GPS coordinate into the AMap coordinate system and returns it at once as JSON.
     */
    private String convertGPS2AMap(final PluginRequest request) {
        return this.sync(null, new SyncBlock() {
            @Override
            public String run() {
                //转化坐标 GPS->高德
                CoordinateConverter converter = new CoordinateConverter(context);
                double latitude = request.getDouble("latitude", 0);
                double longitude = request.getDouble("longitude", 0);

                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(new LatLng(latitude, longitude));
                LatLng latLng = converter.convert();

                return getJSONObject(new String[]{"latitude", "longitude"},
                        new Double[]{latLng.latitude, latLng.longitude}).toString();
            }
        });
    }

    /**
     * 把控件加到当前窗口
     */
    private void insertView(View view, int width, int height, int x, int y) {
        // A view that already has a parent is left alone, which avoids the IllegalStateException
        // Android throws when a view is added twice.
        if (view != null && view.getParent() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            view.setX(x);
            view.setY(y);
            ((ViewGroup) context.getWindow().getDecorView()).addView(view);
        }
    }

    /**
     * 把控件加到地图上
     */
    private void insertMapView(View view, int width, int height, int x, int y) {
        // Like insertView, but adds into the map view, so x and y are relative to the map.
        if (view != null && view.getParent() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            view.setX(x);
            view.setY(y);
            mapView.addView(view);
        }
    }

    /**
     * 把地图控件从当前视图移除
     *
     * @param view
     */
    private void removeView(View view) {
        // Removes the view from the decor view only when it is attached.
        if (view != null && null != view.getParent()) {
            ((ViewGroup) context.getWindow().getDecorView()).removeView(view);
        }
    }

    private void removeMapView(View view) {
        if (view != null && null != view.getParent()) {
            mapView.removeView(view);
        }
    }

    /**
     * 调整地图
     *
     * @param request
     * @return
     */
    private void resize(final PluginRequest request) {
        // Moves and resizes the map; missing keys keep the current rectangle. With size.top 100
        // and a 60 px status bar, the default y is 40 + 60 = 100.
        if (mapView == null) {
            return;
        }
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                int statusBarHeight = getStatusBarHeight();
                int x = request.getInt("x", size.left);
                int y = request.getInt("y", size.top - statusBarHeight) + statusBarHeight;
                int width = request.getInt("width", size.width());
                int height = request.getInt("height", size.height());
                size.set(x, y, x + width, y + height);
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
                mapView.setLayoutParams(layout);
                mapView.setX(x);
                mapView.setY(y);

            }
        });
    }

    /**
     * 设置中心点
     *
     * @param request
     * @return
     */
    private void setCenter(final PluginRequest request) {
        // Recenters while keeping the zoom; tilt and bearing reset through setStatus.
        this.async(null, new AsyncBlock() {

            @Override
            public void run() {
                LatLng center = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
                setStatus(center, 1, 360, gaodeMap.getCameraPosition().zoom, null);
            }
        });
    }


    /**
     * Resizes and moves the zoom buttons. The new params carry no gravity, so the top margins from
     * enlargeY and shrinkY place them, defaulting to the map height.
     */
    private void resetScale(final PluginRequest request){
        if (mapView == null){
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                int width =request.getInt("width",96);
                int height = request.getInt("height",96);
                int putTop = request.getInt("enlargeY",mapViewHeight);
                int shrinkTop = request.getInt("shrinkY",mapViewHeight);

                FrameLayout.LayoutParams putlayout = new FrameLayout.LayoutParams(width, height);
                putlayout.setMargins(mapViewWidth - 132, putTop, 30, 136);
                putbut.setLayoutParams(putlayout);

                FrameLayout.LayoutParams shrinklayout = new FrameLayout.LayoutParams(width, height);
                shrinklayout.setMargins(mapViewWidth - 132, shrinkTop, 30, 30);
                shrinkbut.setLayoutParams(shrinklayout);
            }
        });

    }

    /**
     * Without width or height the compass takes the full screen size; the margins default to the
     * guide dimensions.
     */
    private void resetCompass(final PluginRequest request){
        if (mapView == null){
            return;
        }

        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                int width = request.getInt("width",getScreenWidth());
                int height = request.getInt("height",getScreenHeight());
                int left = request.getInt("x",context.getResources().getDimensionPixelSize(R.dimen.guide_margin_left));
                int top = request.getInt("y",context.getResources().getDimensionPixelSize(R.dimen.guide_margin_top));

                FrameLayout.LayoutParams guideParams = new FrameLayout.LayoutParams(width, height);
                guideParams.setMargins(left, top, 0, 0);
                guideimg.setLayoutParams(guideParams);
            }
        });
    }

    /**
     * 设置中心点
     *
     * @param request
     * @return
     */
    private void setCenterScreen(final PluginRequest request) {
        // Converts a page point to map view pixels and centers the map there. With size (0, 60,
        // 1080, 1860) and a 60 px status bar, the default is (540, 900), and a given y of 300
        // stays 300.
        this.async(null, new AsyncBlock() {

            @Override
            public void run() {
                int statusBarHeight = getStatusBarHeight();
                // 页面坐标转为地图 View 内的坐标
                int x = request.getInt("x", (int) (size.left + size.width() * 0.5)) - size.left;
                int y = request.getInt("y", (int) (size.top + size.height() * 0.5) - statusBarHeight) + statusBarHeight - size.top;
                setStatus(null, 1, 360, 0, new Point(x, y));
            }
        });
    }

    /**
     * 获取坐标点对应的地图像素坐标
     *
     * @param request
     * @return
     */
    private String mapPointForCoordinate(final PluginRequest request) {
        // Runs on the calling thread and uses gaodeMap directly, so the map must be open; the
        // point is in map view pixels.
        LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
        Point point = gaodeMap.getProjection().toScreenLocation(latLng);
        JSONObject object = getJSONObject(new String[]{"x", "y"}, new Integer[]{point.x, point.y});
        return object.toString();
    }

    /**
     * 获取地图像素对应的坐标点
     *
     * @param request
     * @return
     */
    private String coordinateForMapPoint(final PluginRequest request) {
        Point point = new Point();
        // Doubles are cut to int before projection, so 10.9 becomes 10.
        point.x = (int) request.getDouble("x", 0);
        point.y = (int) request.getDouble("y", 0);
        LatLng latLng = gaodeMap.getProjection().fromScreenLocation(point);
        JSONObject object = getJSONObject(new String[]{"latitude", "longitude"}, new Double[]{latLng.latitude, latLng.longitude});
        return object.toString();
    }

    /**
     * 地图缩放范围
     *
     * @param request
     * @return
     */
    private void setZoom(final PluginRequest request) {
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                // isDrag makes the next camera finish report scaleChangeEnd; the level defaults to
                // 15.
                isDrag = true;
                int level = request.getInt("level", 15);
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(level));
            }
        });
    }

    /**
     * 设置新的新的地图范围
     *
     * @param request
     * @return
     */
    private void setNewLatLngBounds(final PluginRequest request) {
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                // Builds the bounds from the two corners and animates to them with 50 px padding;
                // missing values default to 0.
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .include(new LatLng(request.getDouble("maxLatitude", 0), request.getDouble("maxLongitude", 0)))
                        .include(new LatLng(request.getDouble("minLatitude", 0), request.getDouble("minLongitude", 0)))
                        .build();
                gaodeMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
            }
        });
    }

    /**
     * 旋转角度
     *
     * @param request
     * @return
     */
    private void setRotation(final PluginRequest request) {
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                // Defaults to 180, and setStatus also sets tilt back to 1.
                float angle = request.getFloat("angle", 180);
                setStatus(null, 1, angle, 0, null);
            }
        });
    }

    /**
     * 俯仰角度
     *
     * @param request
     * @return
     */
    private void setOverlook(final PluginRequest request) {
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                // Tilt only; the bearing is reset to 360.
                float angle = request.getFloat("angle", 0);
                setStatus(null, angle, 360, 0, null);
            }
        });
    }

    /**
     * 是否显示建筑物
     *
     * @param request
     * @return
     */
    private void setBuildingsEnabled(final PluginRequest request) {
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                boolean isFlag = request.getBoolean("enable", true);
                gaodeMap.showBuildings(isFlag);
            }
        });
    }

    /**
     * 是否显示路况
     *
     * @param request
     * @return
     */
    private void setTrafficEnabled(final PluginRequest request) {
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                boolean isFlag = request.getBoolean("enable", true);
                gaodeMap.setTrafficEnabled(isFlag);
            }
        });
    }

    /**
     * 卫星地图1      标准地图0
     *
     * @param request
     * @return
     */
    private void setType(final PluginRequest request) {
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                // 0 is normal, 1 satellite, and any other value night.
                int type = request.getInt("type", 0);
                switch (type) {
                    case 0:
                        gaodeMap.setMapType(gaodeMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        gaodeMap.setMapType(gaodeMap.MAP_TYPE_SATELLITE);
                        break;
                    default:
                        gaodeMap.setMapType(gaodeMap.MAP_TYPE_NIGHT);
                        break;
                }
            }
        });
    }

    /**
     * 显示/隐藏地图
     *
     * @param request
     * @return
     */
    private String setMapVisible(final PluginRequest request) {

        // "visible" shows the map, "gone" hides it and mutes location toasts, and any other value,
        // null included, only sets alpha to 0 so it keeps its layout space.
        final String visible = request.getString("visible", null);
        if (mapView != null) {
            this.async(null, new AsyncBlock() {
                @Override
                public void run() {
                    if ("visible".equals(visible)) {
                        isMapVisible = true;
                        mapView.setAlpha(1f);
                        mapView.setVisibility(View.VISIBLE);
                        gaodeMap.reloadMap();
                        if (!(guideimg == null)) {
                            mapView.setVisibility(View.VISIBLE);
                        }

                    } else if ("gone".equals(visible)) {
                        isMapVisible = false;
                        mapView.setVisibility(View.GONE);
                        gaodeMap.reloadMap();
                    } else {
                        mapView.setAlpha(0f);
                    }
                }
            });
        }
        return visible;
    }

    /**
     * 设置地图瓦片加载
     *
     * @param request
     * @return
     */
    private String setMapTile(final PluginRequest request) {
        // The old overlay is removed before the new one is built.
        if (mTileOverlay != null) {
            mTileOverlay.remove();
        }
        this.async(null, new AsyncBlock() {
            @Override
            public void run() {
                tileOverlayOptions = new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
                    @Override
                    public URL getTileUrl(int x, int y, int z) {
                        try {
                            // The format placeholders receive x, y and z in that order; a
                            // malformed result returns null for that tile.
                            String urlString = request.getString("tileurl", "");
                            return new URL(String.format(urlString, x, y, z));
                        } catch (MalformedURLException e) {
                            logError(TAG, "显示谷歌地图瓦片错误 getTileUrl: " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                tileOverlayOptions.diskCacheEnabled(true).diskCacheDir("/storage/emulated/0/amap/OMCcache").diskCacheSize(100000).memoryCacheEnabled(true).memCacheSize(100000);
                // zIndex -9999 places the tiles below overlays with higher zIndex.
                tileOverlayOptions.zIndex(-9999);
                mTileOverlay = gaodeMap.addTileOverlay(tileOverlayOptions);
            }
        });
        return "";
    }

    /**
     * 全程查询具体信息(起始点距离)
     *
     * @return
     */
    private String getDistance(final PluginRequest request) {
        // Straight-line distance in meters between the two points, returned as a string; missing
        // coordinates default to 0.
        LatLng latLngOne = new LatLng(request.getDouble("startLatitude", 0),
                request.getDouble("startLongitude", 0));

        LatLng latLngTwo = new LatLng(request.getDouble("endLatitude", 0),
                request.getDouble("endLongitude", 0));
        float distance = (AMapUtils.calculateLineDistance(latLngOne, latLngTwo));
        return Float.toString(distance);
    }

    /**
     * 查询某点到这直线上是否存在最近的点
     *
     * @param request
     * @return
     */
    private String getNearestPointFromLine(String myQueryLine, final PluginRequest request) {
        // Only the nearest point is returned; the distance in the Pair is dropped.
        List<LatLng> aimLatLngList = new ArrayList<>();
        JSONArray latlngJsonArray = request.getJSONArray("points", new JSONArray());
        try {
            for (int i = 0; i < latlngJsonArray.length(); i++) {
                JSONObject latlngJsonObject = latlngJsonArray.getJSONObject(i);
                LatLng latLng = new LatLng(latlngJsonObject.getDouble("latitude"), latlngJsonObject.getDouble("longitude"));
                aimLatLngList.add(i, latLng);
            }
        } catch (JSONException e) {
            Log.e(TAG, "获取折线外某点到这线上距离最近的点错误信息 getNearestPointFromLine: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        Pair<Double, LatLng> value = SpatialRelationUtil.calShortestDistancePoint(aimLatLngList, new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)));
        JSONObject object = getJSONObject(new String[]{"latitude", "longitude"},
                new Object[]{value.second.latitude,
                        value.second.longitude});
        return object.toString();
    }

    /**
     * 地图范围
     *
     * @return
     */
    private String getScreenBounds() {
        // Returns southwest from the bottom-left pixel and northeast from the top-right, using the
        // size of the map rectangle, or "[]" when no map exists.
        if (gaodeMap != null) {
            return this.sync(null, new SyncBlock() {
                @Override
                public String run() {
                    Projection projection = gaodeMap.getProjection();
                    LatLng southwest = projection.fromScreenLocation(new Point(0, size.height()));
                    LatLng northeast = projection.fromScreenLocation(new Point(size.width(), 0));

                    JSONObject southwestJson = getJSONObject(new String[]{"latitude", "longitude"},
                            new Object[]{southwest.latitude,
                                    southwest.longitude});
                    JSONObject northeastJson = getJSONObject(new String[]{"latitude", "longitude"},
                            new Object[]{northeast.latitude,
                                    northeast.longitude});
                    JSONArray array = new JSONArray();
                    array.put(southwestJson);
                    array.put(northeastJson);

                    return array.toString();
                }
            });
        }
        return "[]";
    }

    // ------------------   Tool Function   ------------------

    /**
     * 字符串转double，为空或解析失败时返回默认值
     *
     * @param value
     * @param defaultValue
     * @return
     */
    public static double convertToDouble(String value, double defaultValue) {
        // Null, empty and unparsable strings give the default.
        if (TextUtils.isEmpty(value))
            return defaultValue;
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 格式化距离（米）
     *
     * @param length
     * @return
     */
    private String formatLength(String length) {
        // Thresholds are strict: "12345" gives "12.35Km" and "1000" gives "1000.00m".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        double value = Double.valueOf(length);
        String unit;
        if (value > 1e12) {
            value /= 1e12;
            unit = "Tm";
        } else if (value > 1e9) {
            value /= 1e9;
            unit = "Gm";
        } else if (value > 1e6) {
            value /= 1e6;
            unit = "Mm";
        } else if (value > 1000) {
            value /= 1000;
            unit = "Km";
        } else {
            unit = "m";
        }
        return decimalFormat.format(value) + unit;
    }

    /**
     * 格式化文件大小（字节）
     *
     * @param size
     * @return
     */
    private String formatSize(String size) {
        // Powers of two with strict thresholds: 1536 gives "1.50KB" and 1024 stays "1024.00B". The
        // input is parsed as an int.
        int value = Integer.valueOf(size);
        String result = value + ".00B";
        double bytes = value;
        if (bytes > Math.pow(2, 30)) {
            result = String.format(Locale.CHINA, "%.2fGB", bytes / Math.pow(2, 30));
        } else if (bytes > Math.pow(2, 20)) {
            result = String.format(Locale.CHINA, "%.2fMB", bytes / Math.pow(2, 20));
        } else if (bytes > Math.pow(2, 10)) {
            result = String.format(Locale.CHINA, "%.2fKB", bytes / Math.pow(2, 10));
        }
        return result;
    }

    /**
     * 解析颜色，为空时返回黄色
     *
     * @param color
     * @return
     */
    private int getColor(String color) {
        // Null or empty gives yellow; other strings must be valid for Color.parseColor.
        return color != null && color.length() > 0 ? Color.parseColor(color) : Color.YELLOW;
    }

    /**
     * @param bitmap
     * @return
     * @description 在bitmap上面加文字
     */
    private Bitmap getTextBitmap(Bitmap bitmap, String text, float textSize, String textColor) {
        // Null bitmap or empty text returns the input unchanged and unrecycled.
        if (bitmap == null || text.isEmpty()) {
            return bitmap;
        }

        Bitmap opbitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas canvas = new Canvas(opbitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setTextSize(Math.round(textSize));
        paint.setColor(Color.parseColor(textColor));

        Rect rect = new Rect();
        text = substringForWidth(text);
        paint.getTextBounds(text, 0, text.length(), rect);
        int wordWidth = rect.width();

        // Centers the text: on a 100x60 bitmap with 40x20 text bounds, x = (100 - 40 - 2) / 2 = 29
        // and baseline y = (60 + 20) / 2 = 40.
        canvas.drawText(text, (bitmap.getWidth() - wordWidth - 2) / 2f, (bitmap.getHeight() + rect.height()) / 2f, paint);

        // The source is recycled, so callers must use only the returned copy.
        bitmap.recycle();
        return opbitmap;
    }

    /**
     * 将View转化为bitmap
     *
     * @param view
     * @return
     */
    public static Bitmap convertViewToBitmap(View view) {
        // The view is measured with no limits and laid out at its natural size before the drawing
        // cache is read.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        return view.getDrawingCache();
    }

    public String substringForWidth(String input) {
        // Returns the input as is; getTextBitmap passes every label through it.
        return input;
    }

    /**
     * 把资源图片转化成Bitmap类型
     *
     * @param context
     * @param name
     */
    public static Bitmap getDrawableImage(Context context, String name) {

        ApplicationInfo appInfo = context.getApplicationInfo();
        Resources resources = context.getResources();
        // Resources are looked up as drawables by name without extension; a name with no match
        // yields id 0.
        int resId = resources.getIdentifier(name, "drawable", appInfo.packageName);

        return BitmapFactory.decodeResource(resources, resId, new BitmapFactory.Options());
    }

    /**
     * 设置指南针方向
     *
     * @return
     */
    private void startIvCompass(float visix) {
        // The compass turns from the last angle to 360 minus the bearing: bearing 30 gives 330,
        // and fill-after holds it there.
        final float toDegree = 360 - visix;
        rotateAnimation = new RotateAnimation(lastBearing, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        guideimg.startAnimation(rotateAnimation);

        lastBearing = toDegree;
    }

    /**
     * Start angle of the next compass animation.
     */
    private float lastBearing = 0;

    /**
     * Loading图
     * BusyDialog
     */
    private void showBusyDialog(final PluginRequest request) {
        // One loading dialog is reused; later calls only update the message and its visibility.
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (bardialog == null) {
                    bardialog = new Dialog(context, R.style.progress_dialog);
                    bardialog.setContentView(R.layout.dialog_load);
                    TextView tv_loadingmsg = bardialog.findViewById(R.id.tv_loadingmsg);
                    String title = request.getString("title", "");
                    tv_loadingmsg.setText(title);
                    if (TextUtils.isEmpty(title)) {
                        tv_loadingmsg.setVisibility(View.GONE);
                    }
                    bardialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    bardialog.setCanceledOnTouchOutside(false);

                } else {
                    TextView tv_loadingmsg = bardialog.findViewById(R.id.tv_loadingmsg);
                    String title = request.getString("title", "");
                    tv_loadingmsg.setText(title);
                    if (TextUtils.isEmpty(title)) {
                        tv_loadingmsg.setVisibility(View.GONE);
                    } else {
                        tv_loadingmsg.setVisibility(View.VISIBLE);
                    }
                }
                bardialog.show();
            }
        });
    }

    /**
     * 关闭Loading图
     *
     * @param
     */
    private void hideBusyDialog() {
        if (bardialog != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bardialog.dismiss();
                }
            });
        }
    }

    /**
     * 改自定义的alertview
     *
     * @return
     */
    private void showBox(final PluginRequest request) {


        // Two-button prompt; clicks send alertViewClicked with the button text and index 0 or 1,
        // then dismiss.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = request.getString("title", "");
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_prompt);
                dialog.show();

                final Button button_a = dialog.findViewById(R.id.but_a);
                final Button button_b = dialog.findViewById(R.id.but_b);
                TextView tv_title = dialog.findViewById(R.id.tv_title);
                tv_title.setText(title);
                button_a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(new String[]{"title", "index"},
                                new Object[]{button_a.getText().toString(), 0}).toString());
                        dialog.dismiss();
                    }
                });

                button_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(new String[]{"title", "index"},
                                new Object[]{button_b.getText().toString(), 1}).toString());
                        dialog.dismiss();

                    }
                });

                // The window width is set to the display width after show.
                Display d = context.getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
                p.width = d.getWidth();
                dialog.getWindow().setAttributes(p);
            }
        });
    }

    /**
     * 判断当前app是否处于前台
     */

    private boolean isForeground(Context context) {
        // Foreground means the app's own process reports IMPORTANCE_FOREGROUND.
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                if (appProcess.processName.equals(context.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * APP端INFO框
     *
     * @param
     */
    private void showInfo(final PluginRequest request) {
        // Shows the title as a throttled toast.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = request.getString("title", "");
                customShowToast(context, title);
            }
        });
    }


    /**
     * 智能模式
     */
    private void showSwitchMode(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content = request.getString("title", "");
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_smart_mode);
                dialog.show();

                final Button button_a = dialog.findViewById(R.id.but_a);
                TextView textView = dialog.findViewById(R.id.tv_content);
                final CheckBox cb_prompt = dialog.findViewById(R.id.cb_prompt);
                textView.setText(content);
                button_a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends tip "YES" or "NO" from the checkbox.
                        onResult("alertViewClicked", getJSONObject(new String[]{"tip"},
                                new Object[]{cb_prompt.isChecked() ? "YES" : "NO"}).toString());
                        dialog.dismiss();
                    }
                });

                Display d = context.getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
                p.width = d.getWidth();
                dialog.getWindow().setAttributes(p);
            }
        });
    }


    /**
     * SyncDialog
     *
     * @param
     */
    private void showAlertView() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog synchronize = new Dialog(context, R.style.DialogTheme);
                synchronize.setContentView(R.layout.dialog_synchronize);

                final CheckBox cb_upload = synchronize.findViewById(R.id.cb_upload);
                final CheckBox cb_download = synchronize.findViewById(R.id.cb_download);
                final CheckBox cb_share = synchronize.findViewById(R.id.cb_share);
                final CheckBox cb_update = synchronize.findViewById(R.id.cb_update);
                Button but_cancel = synchronize.findViewById(R.id.but_cancel);
                Button but_determine = synchronize.findViewById(R.id.but_determine);

                // Checking one box unchecks the others; unchecking does nothing, so the resets do
                // not cascade.
                cb_upload.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            cb_download.setChecked(false);
                            cb_share.setChecked(false);
                            cb_update.setChecked(false);
                        }
                    }
                });
                cb_download.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            cb_upload.setChecked(false);
                            cb_share.setChecked(false);
                            cb_update.setChecked(false);

                        }
                    }
                });
                cb_share.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            cb_upload.setChecked(false);
                            cb_download.setChecked(false);
                            cb_update.setChecked(false);

                        }
                    }
                });
                cb_update.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            cb_upload.setChecked(false);
                            cb_download.setChecked(false);
                            cb_share.setChecked(false);

                        }
                    }
                });


                but_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in order and a later one overrides, but the listeners
                        // leave at most one box checked.
                        String selected = null;
                        if (cb_download.isChecked()) {
                            selected = "download";
                        }
                        if (cb_upload.isChecked()) {
                            selected = "upload";
                        }
                        if (cb_share.isChecked()) {
                            selected = "share";
                        }
                        if (cb_update.isChecked()) {
                            selected = "update";
                        }

                        onResult("alertViewClicked", getJSONObject(new String[]{"index", "selected"},
                                new Object[]{0, selected}).toString());

                        synchronize.dismiss();
                    }
                });

                but_determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selected = null;
                        if (cb_download.isChecked()) {
                            selected = "download";
                        }
                        if (cb_upload.isChecked()) {
                            selected = "upload";
                        }
                        if (cb_share.isChecked()) {
                            selected = "share";
                        }
                        if (cb_update.isChecked()) {
                            selected = "update";
                        }

                        onResult("alertViewClicked", getJSONObject(new String[]{"index", "selected"},
                                new Object[]{1, selected}).toString());

                        synchronize.dismiss();
                    }
                });

                synchronize.show();

                Display d = context.getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams p = synchronize.getWindow().getAttributes();  //获取对话框当前的参数值
                p.width = d.getWidth();
                synchronize.getWindow().setAttributes(p);
            }
        });
    }


    /**
     * showPicker
     * 一级联动选择器
     */
    private void showPicker(final PluginRequest request) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A malformed item stops parsing, and the items read so far are still shown.
                final ArrayList<CardBean> cardItem = new ArrayList<>();
                try {
                    JSONArray jsonArray = request.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject bean = jsonArray.getJSONObject(i);
                        String id = bean.getString("id");
                        String name = bean.getString("name");
                        String lat = "";
                        if (bean.has("lat")) {
                            lat = bean.getString("lat");
                        }
                        String lon = "";
                        if (bean.has("lon")) {
                            lon = bean.getString("lon");
                        }
                        cardItem.add(new CardBean(id, name, lat, lon));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析一级联动数据失败：" + e.getLocalizedMessage());
                    e.printStackTrace();
                }

                pvCustomOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("id", cardItem.get(options1).getId());
                            json.put("name", cardItem.get(options1).getCardNo());
                            json.put("lat", cardItem.get(options1).getLat());
                            json.put("lon", cardItem.get(options1).getLon());
                        } catch (JSONException e) {
                            Log.e("TAG", "一级联动返回数据转json失败：" + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        // The result is passed as a JSONObject, not a string like the other
                        // events.
                        onResult("alertViewClicked", json);
                    }
                })
                        .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                            @Override
                            public void customLayout(View v) {
                                final TextView tvSubmit = v.findViewById(R.id.tv_finish);
                                final TextView tvCancel = v.findViewById(R.id.tv_cancel);
                                tvSubmit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (pvCustomOptions != null) {
                                            pvCustomOptions.returnData();
                                            pvCustomOptions.dismiss();
                                        }

                                    }
                                });
                                tvCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (pvCustomOptions != null) {
                                            pvCustomOptions.dismiss();
                                        }
                                    }
                                });
                            }
                        })
                        .isDialog(true)
                        .setOutSideCancelable(false)
                        .setSelectOptions(cardItem.size() / 2)
                        .setDividerType(WheelView.DividerType.FILL_MAEGIN)
                        .build();

                // The wheel starts at the middle item: five items select index 2.
                pvCustomOptions.setPicker(cardItem);

                Window window = pvCustomOptions.getDialog().getWindow();
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.width = context.getWindowManager().getDefaultDisplay().getWidth();
                window.setGravity(Gravity.BOTTOM);
                window.setAttributes(windowParams);

                pvCustomOptions.show();
            }
        });
    }

    /**
     * 距离显示图例
     *
     * @return
     */
    private void showLegend(final PluginRequest request) {

        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (request.has("width")) {
                    widthLegend = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (request.has("height")) {
                    heightLegend = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (request.has("x")) {
                    xLegend = request.getInt("x", ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (request.has("y")) {
                    yLegend = request.getInt("y", ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // The legend is rebuilt on each call and the old layout removed before the new one
                // is added at child index 1.
                View view = LinearLayout.inflate(context, R.layout.animator_xml, null);
                mapView.removeView(legendLayout);
                legendLayout = new LinearLayout(context);
                legendLayout.setOrientation(LinearLayout.VERTICAL);
                legendLayout.addView(view);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthLegend, heightLegend);
                legendLayout.setX(xLegend);
                legendLayout.setY(yLegend);
                legendLayout.setLayoutParams(params);

                mapView.addView(legendLayout, 1);
                // Slides in from translationX 40 to xLegend; y stays at yLegend.
                ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(legendLayout, "translationX", 40, xLegend);

                ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(legendLayout, "translationY", yLegend, yLegend);

                AnimatorSet animatorSet = new AnimatorSet();  //组合动画
                animatorSet.setDuration(200);  //设置动画时间
                animatorSet.playTogether(objectAnimatorX, objectAnimatorY);  //设置动画
                animatorSet.start();  //启动
            }
        });
    }

    /**
     * 隐藏图例
     *
     * @return
     */
    private void hideLegend() {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Slides the legend left to minus its width; showLegend must have run so
                // legendLayout exists.
                ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(legendLayout, "translationX", xLegend, -widthLegend);

                ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(legendLayout, "translationY", yLegend, yLegend);

                AnimatorSet animatorSet = new AnimatorSet();  //组合动画
                animatorSet.setDuration(200);  //设置动画时间
                animatorSet.playTogether(objectAnimatorX, objectAnimatorY);  //设置动画
                animatorSet.start();  //启动
            }
        });
    }

    private void customShowToast(Context context,String message){
        // Nothing shows while the app is in the background. Repeats of the same text are dropped
        // for 2000 ms: sent at 0 and 1500 ms it shows once, and at 2500 ms it shows again.
        if (!isForeground(context))
            return;
        long currentTime = System.currentTimeMillis();
        if (!message.equals(lastShowMsg) || (currentTime - lastShowTime) > TOAST_DURATION){
            Toast toast = Toast.makeText(context,message,Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            lastShowTime = currentTime;
            lastShowMsg = message;
        }
    }



    // ------------------   Convert Value   ------------------
    @Override
    public String name() {
        // Name the page uses to reach this plugin.
        return "fm.mapgd";
    }

    private JSONArray listToJson(List<LatLng> latLngList) {
        JSONArray jsonArray = new JSONArray();
        for (LatLng latLng : latLngList) {
            jsonArray.put(getJSONObject(new String[]{"latitude", "longitude"},
                    new Object[]{latLng.latitude, latLng.longitude}));
        }
        return jsonArray;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        super.onPageStarted(url, favicon);
        // Closes the map when a new page starts loading, so the map does not carry over to the
        // next page.
        close();
        FmLog.e("onPageStarted");
    }

    /**
     * Rounds to nearest: at a density of 3, 90 px gives 30.
     */
    public int px2sp(float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public int px2dip(float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public int sp2px(float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected int getScreenWidth() {
        return super.getScreenWidth();
    }

    @Override
    protected int getScreenHeight() {
        return super.getScreenHeight();
    }

    @Override
    protected int getStatusBarHeight() {
        return super.getStatusBarHeight();
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }


    /**
     * 判断当前设备是否处于联网状态  是否没有网络
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // True only when an active network exists and reports available.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
            return false;
        } else {
            return false;
        }
    }
}
