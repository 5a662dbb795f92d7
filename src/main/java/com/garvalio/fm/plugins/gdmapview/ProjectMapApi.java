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
import com.amap.api.maps.model.BitmapDescriptor;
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

public final class ProjectMapApi extends PluginBase {
    /**
     * Compass image that initGuideImg adds inside mapView; startIvCompass rotates it on every
     * camera change and a tap sets the map bearing back to 360. close hides it but keeps the
     * reference.
     */
    private ImageView guideimg;
    private RotateAnimation rotateAnimation;
    /**
     * Icon of the positioning marker. setLocationData only moves the existing marker when both
     * this and positioningMarker are non-null, so close setting it to null makes the next location
     * update build a fresh marker and icon.
     */
    private Bitmap bitmap;
    private UiSettings uiSettings;
    /**
     * Marker for the supplied current position, created in setLocationData with title and snippet
     * "landian"; changeMarker skips markers with that title, so its position edits never move this
     * one.
     */
    private Marker positioningMarker;
    private MapView mapView;
    /**
     * Null until open creates the map and null again after close; many handlers use it without a
     * check, so they rely on open having run first.
     */
    private AMap gaodeMap;
    /**
     * Last position sent as didUpdateUserLocation; both location callbacks send a new event only
     * when the latitude and the longitude each differ from these values, and close sets them back
     * to 0 so the first fix after reopening is sent.
     */
    private double currentlatitude, currentlongitude;
    /**
     * Loading dialog built on the first showBusyDialog call and reused afterwards, so later calls
     * only swap its message.
     */
    private Dialog bardialog;
    /**
     * Legend container that showLegend adds to mapView; each showLegend call removes the previous
     * one before building a new one, while hideLegend only slides it away.
     */
    private LinearLayout legendLayout;
    private PopupWindow mPopupWindow;
    /**
     * Current URL tile overlay; setMapTile removes it before adding its replacement, so only one
     * custom tile layer is tracked at a time.
     */
    private TileOverlay mTileOverlay;
    private TileOverlayOptions tileOverlayOptions;
    /**
     * Phase flags for pan (target) and pinch (scale) event runs: "start" means the next camera
     * change sends a Start event and flips the flag to "change", after which Change events follow
     * until the finish handler or the other gesture sets it back to "start".
     */
    private String stTargetState;
    private String stScaleState;
    //地图放大缩小相关bug记录变量
    private boolean isShrinkAndPutChange;
    private int mLastCameraPositionZoom;
    private boolean isDrag;
    private int pointerCount;
    //位置信息提示气泡
    private boolean isPrompted;
    //小数保留十位
    private DecimalFormat formatFour;
    //图例的位置
    private int xLegend = 0;
    private int yLegend = 0;
    //图例的宽高
    private int widthLegend = 0;
    private int heightLegend = 0;
    private final String TAG = "TAG:";

    {
        // Instance initializer runs before the constructor body and puts the gesture tracking in
        // its idle state: both phases at "start", no pending button zoom, no drag and no counted
        // pointers.
        stTargetState = "start";
        stScaleState = "start";
        // isShrinkAndPutChange marks a camera move caused by a zoom button or a marker click;
        // while set, onCameraChange sends no gesture events and the next finish reports
        // scaleChangeEnd, after which the finish handler clears it.
        isShrinkAndPutChange = false;
        // No truncated camera zoom equals -1, so the first camera finish after construction is
        // reported as scaleChangeEnd.
        mLastCameraPositionZoom = -1;
        isDrag = false;
        pointerCount = 0;
        // isPrompted lets the no-network toast for location error code 4 appear once; the code
        // only ever sets it to false, never back to true.
        isPrompted = true;
        // Ten-decimal pattern used with convertToDouble to round every reported coordinate:
        // 116.123456789012 formats as "116.1234567890" and parses back as 116.123456789.
        formatFour = new DecimalFormat("0.0000000000");
    }

    /**
     * Map size as passed to open, without the status-bar shift; initGuideImg and resetScale place
     * the zoom buttons with a left margin of mapViewWidth - 132, and resetScale uses the height as
     * its default vertical position.
     */
    private int mapViewHeight;//地图view的高
    private int mapViewWidth;//地图view的宽
    /**
     * Zoom-out and zoom-in buttons created by initGuideImg; resetScale and showZoomControls act on
     * them, and showZoomControls returns early while either is still null.
     */
    private Button shrinkbut, putbut;

    //定位功能相关
    private boolean isMapVisible = true;
    /**
     * Receives fixes from mLocationClient once initPositioning has run; it reports new positions
     * and answers certain location error codes with toasts or a switch of positioning mode.
     */
    private AMapLocationListener aMapLocationListener;
    private AMapLocationClient mLocationClient = null;
    /**
     * Options object that every setPositioningType call mutates and reapplies, so a change of mode
     * keeps the other settings made earlier.
     */
    public AMapLocationClientOption mLocationOption = null;

    //地图view屏幕的四个点坐标
    private Rect size = new Rect();
    //地图上的所有标签
    private ArrayList<LatLng> markerList = new ArrayList<LatLng>();
    /**
     * Tag to StyleButton placed inside mapView; each button's view tag holds the ButtonBean that
     * changeButton reads to restore a remembered icon or background color.
     */
    private HashMap<String, StyleButton> buttons = new HashMap<String, StyleButton>();
    /**
     * Tag to vertical layout whose child 0 is the icon ImageView and child 1 the label TextView;
     * changeCustomButton depends on that child order.
     */
    private HashMap<String, StyleLinearLayout> imgAndTvButtons = new HashMap<String, StyleLinearLayout>();
    //所有地图标签<正常标签+搜索标签>
    private HashMap<String, Marker> markers = new HashMap<String, Marker>();
    //地图所划的线
    private HashMap<String, Polyline> lineList = new HashMap<String, Polyline>();
    /**
     * Tag to text marker built by addText; each marker's object is a TextMarkerBean that
     * modifyText merges with the new request before redrawing.
     */
    private HashMap<String, Marker> textMarkerMap = new HashMap<String, Marker>();
    //地图标签是否自动旋转
    private HashMap<String, MarkerOptionsBean> mAutoRotationList = new HashMap<String, MarkerOptionsBean>();
    //poi检索<高德地图源>--所有地图标签
    private HashMap<String, HashMap<GroundOverlay, LatLng>> poiList = new HashMap<String, HashMap<GroundOverlay, LatLng>>();
    //地图标签列表
    private java.util.ArrayList<Marker> gaodemarkers = new ArrayList<Marker>();
    //poi检索标签种类
    private java.util.ArrayList<Marker> poiSearch = new ArrayList<Marker>();
    /**
     * Positions that addMarker appends for POI pins; removePoiSearch empties it together with
     * poiSearch.
     */
    private java.util.ArrayList<LatLng> poiSearchList = new ArrayList<LatLng>();
    /**
     * Markers of drawn routes; drawRouteLine appends to it on every call, and only removeRouteLine
     * removes and empties it.
     */
    private java.util.ArrayList<Marker> routePlan = new ArrayList<Marker>();//路线规划标签
    /**
     * The single route polyline kept at a time; drawRouteLine removes the previous one before
     * adding the next.
     */
    private Polyline routeLine;
    //离线地图城市分类
    ArrayList<OfflineMapCity> gangaoList = new ArrayList<OfflineMapCity>();
    /**
     * Filled once by initOfflineMap: a province whose city list has exactly one entry lands here
     * when its name contains "全国概要图", otherwise its city goes into zhixiashiList.
     */
    ArrayList<OfflineMapCity> gaiyaotuList = new ArrayList<OfflineMapCity>();
    ArrayList<OfflineMapCity> zhixiashiList = new ArrayList<OfflineMapCity>();
    /**
     * Provinces whose city count is not one; getMapListProvinces and getOfflineDownloadComplete
     * read this list rather than asking the manager again.
     */
    ArrayList<OfflineMapProvince> ordinaryProvinceList = new ArrayList<OfflineMapProvince>();
    //轨迹线图
    private HashMap<String, Polyline> traceLineList = new HashMap<>();
    //扩展数据
    private HashMap<String, Object> extendDataMap = new HashMap<>();
    //气泡提示信息--去抖
    private long lastShowTime = 0;
    /**
     * Last message and time actually shown by customShowToast; the same message is suppressed
     * until TOAST_DURATION has passed since it was last shown.
     */
    private String lastShowMsg = null;
    private String curShowMsg = null;
    /**
     * Debounce window in milliseconds for repeating an identical toast.
     */
    private final int TOAST_DURATION = 2000;//气泡显示时长

    //离线下载
    private OfflineMapManager amapManager;
    //一级联动选择器
    private OptionsPickerView pvCustomOptions = null;
    private int showPickerPosition = 0;
    //指南针上次的角度
    private float lastBearing = 0;


    /**
     * Connects the host activity's lifecycle to the map through an anonymous ActivityEvent; the
     * object is not stored here, and its callbacks act on whatever mapView and location client
     * exist when they run.
     */
    public ProjectMapApi() {
        //监听生命周期回调方法
        new ActivityEvent() {

            @Override
            public void onCreate() {
                super.onCreate();
                // The offline manager is built before the permission request, so offline queries
                // work from creation on; until then the query methods return null or false because
                // amapManager is null.
                initOfflineMap();//初始化离线地图
                initPermission();//初始化定位权限
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // The location client is only torn down when a map exists; setting mLocationClient
                // to null means the next open with positioning creates a fresh client in
                // initPositioning.
                if (null != mapView) {
                    mapView.onDestroy();
                    if (null != mLocationClient) {
                        mLocationClient.stopLocation();
                        mLocationClient.onDestroy();
                    }
                    mLocationClient = null;
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                // MapView needs the host's pause and resume forwarded to it; with no open map
                // these calls do nothing.
                if (null != mapView) {
                    mapView.onPause();
                }
            }

            @Override
            public void onResume() {
                super.onResume();
                if (null != mapView) {
                    mapView.onResume();
                }
            }
        };
    }

    /**
     * Asks for location permission with request code 20; the result callback is empty, so open
     * starts positioning whether or not permission was granted.
     */
    private void initPermission() {
        requestPermissions(Permission.LOCATION, 20, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean success) {

            }
        });
    }

    @Override
    public String name() {//这个类的名称
        return "fm.mapproject";
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        super.onPageStarted(url, favicon);
        // Every new page load closes the map, so a map opened by one page does not survive into
        // the next.
        close();
        FmLog.e("onPageStarted");
    }

    /**
     * Re-centers on the given coordinates, 0 and 0 when missing, and keeps the current zoom;
     * setStatus also resets tilt to 1 and bearing to 360 as part of the same move.
     */
    private void setCenter(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                setStatus(new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)), 1, 360, gaodeMap.getCameraPosition().zoom, null);
            }
        });
    }

    private void setCenterScreen(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {

                // Request coordinates are in host screen space without the status bar, while
                // size.top already includes it, so adding the bar height and subtracting size.top
                // gives a point local to mapView. With a 75 px bar and the map opened at y 100,
                // size.top is 175 and a request y of 300 becomes 300 + 75 - 175 = 200 inside the
                // map.
                int statusBarHeight = getStatusBarHeight();
                // A missing x or y defaults to the map's center in that same space, which works
                // out to exactly half the width and height locally. Zoom 0 tells setStatus to keep
                // the current zoom.
                setStatus(null, 1, 360, 0, new Point(request.getInt("x", (int) (size.left + (size.width() * 0.5))) - size.left, request.getInt("y", (int) (size.top + (size.height() * 0.5)) - statusBarHeight) + statusBarHeight - size.top));
            }
        });
    }

    /**
     * Called once from open after gaodeMap exists; registers the click, touch, polyline, drag,
     * marker, long-click, location and load callbacks, then the camera listener through
     * sameraChange.
     */
    private void setListener() {
        gaodeMap.setOnMapClickListener(new AMap.OnMapClickListener() {// 监听地图点击事件

            @Override
            public void onMapClick(LatLng latLng) {
                // Coordinates pass through formatFour and convertToDouble so a click reports at
                // most ten decimals.
                onResult("clicked", getJSONObject(new String[]{"latitude", "longitude"}, new Double[]{convertToDouble(formatFour.format(latLng.latitude), 0), convertToDouble(formatFour.format(latLng.longitude), 0)}).toString());
            }
        });

        gaodeMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {//监听手指触摸屏幕事件

            @Override
            public void onTouch(MotionEvent event) {
                // getAction is not masked here; value 2 is MotionEvent.ACTION_MOVE, so
                // pointerCount holds how many fingers were moving, which the camera listener uses
                // to tell a one-finger pan from a two-finger pinch.
                int actionMasked = event.getAction();
                int count = event.getPointerCount();
                switch (actionMasked) {
                    case 2:
                        pointerCount = count;
                        break;
                    case -1:
                    case 0:
                        break;
                    default:
                }
            }
        });
        gaodeMap.setOnPolylineClickListener(new AMap.OnPolylineClickListener() {
            private JSONObject polylineExtendData;

            @Override
            public void onPolylineClick(Polyline polyline) {
                // Finds the tag by matching polyline ids against lineList; polylines drawn by
                // drawTrace or drawRouteLine are not in lineList, so their clicks carry a null
                // tag.
                String tag = null;
                for (String linetag : lineList.keySet()) {
                    if (polyline.getId().equals(lineList.get(linetag).getId())) {
                        polylineExtendData = (JSONObject) extendDataMap.get(linetag);
                        tag = linetag;
                    }
                }
                onResult("polyLineClicked", getJSONObject(new String[]{"color", "width", "isDot", "points", "tag", "extendData"}, new Object[]{polyline.getColor(), polyline.getWidth(), polyline.isDottedLine(), listToJson(polyline.getPoints()), tag, polylineExtendData}).toString());
            }
        });
        gaodeMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {// 监听标签拖动事件

            @Override
            public void onMarkerDrag(Marker marker) {
                // While dragging and at the end coordinates are rounded to ten decimals, whereas
                // the start event sends the raw values; the start is reported under the name
                // "markerDragged".
                onResult("markerDragging", getJSONObject(new String[]{"title", "latitude", "longitude"}, new Object[]{marker.getTitle(), convertToDouble(formatFour.format(marker.getPosition().latitude), 0), convertToDouble(formatFour.format(marker.getPosition().longitude), 0)}).toString());
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                onResult("markerDragEnd", getJSONObject(new String[]{"title", "latitude", "longitude"}, new Object[]{marker.getTitle(), convertToDouble(formatFour.format(marker.getPosition().latitude), 0), convertToDouble(formatFour.format(marker.getPosition().longitude), 0)}).toString());
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                onResult("markerDragged", getJSONObject(new String[]{"title", "latitude", "longitude"}, new Object[]{marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude}).toString());
            }
        });
        gaodeMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            private JSONObject markerExtendData;

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Raising zIndex to 1.0 is lasting: the marker keeps that level after the click
                // unless modifyMarker sets a new level.
                marker.setZIndex(1.0f);//设置点击标签的层级
                LatLng position = marker.getPosition();
                String tag = null;
                // Markers carry their tag as snippet, so matching the snippet against
                // extendDataMap keys recovers both the tag and its extendData.
                for (String key : extendDataMap.keySet()) {
                    if (marker.getSnippet() != null && marker.getSnippet().equals(key)) {
                        markerExtendData = (JSONObject) extendDataMap.get(key);
                        tag = key;
                    }
                }
                // Flags the next camera finish as a zoom, so a camera move following a marker
                // click reports scaleChangeEnd rather than targetChangeEnd.
                isShrinkAndPutChange = true;
                onResult("markerClicked", getJSONObject(new String[]{"latitude", "longitude", "title", "tag", "extendData"}, new Object[]{convertToDouble(formatFour.format(position.latitude), 0), convertToDouble(formatFour.format(position.longitude), 0), marker.getTitle(), tag, markerExtendData}).toString());
                // Returning true tells the SDK this listener has handled the click.
                return true;
            }
        });
        gaodeMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {
                onResult("longClicked", getJSONObject(new String[]{"latitude", "longitude"}, new Object[]{convertToDouble(formatFour.format(latLng.latitude), 0), convertToDouble(formatFour.format(latLng.longitude), 0)}).toString());
            }
        });
        gaodeMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                // 定位回调监听
                if (location != null) {
                    // An update counts only when both latitude and longitude differ from the last
                    // reported fix.
                    if (location.getLatitude() != currentlatitude && location.getLongitude() != currentlongitude) {
                        currentlatitude = location.getLatitude();
                        currentlongitude = location.getLongitude();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("latitude", convertToDouble(formatFour.format(location.getLatitude()), 0));
                            jsonObject.put("longitude", convertToDouble(formatFour.format(location.getLongitude()), 0));
                            jsonObject.put("altitude", location.getAltitude());
                            onResult("didUpdateUserLocation", jsonObject.toString());//定位的位置回调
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
        gaodeMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {

            @Override
            public void onMapLoaded() {// 设置地图加载的监听
                onResult("loaded", "");
            }
        });
        sameraChange();
    }

    /**
     * Wipes every drawn overlay and the tag maps but leaves mapView, the buttons and the listeners
     * in place; open calls it before the map exists, which is why gaodeMap is checked.
     */
    private void clear() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                markers.clear();
                lineList.clear();
                traceLineList.clear();
                poiList.clear();
                textMarkerMap.clear();
                if (gaodeMap != null) gaodeMap.clear();// open 先清除，此时地图可能还未创建
                positioningMarker = null;//定位 marker 已随地图清除
            }
        });
    }

    /**
     * Full teardown: drops tracked objects and buttons, disables the location layer, clears and
     * destroys the map, detaches the MapView from the decor view and stops location updates;
     * afterwards gaodeMap and mapView are null and open builds everything again. Nothing runs when
     * no map is open.
     */
    private void close() {
        if (gaodeMap != null && mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    markers.clear();
                    lineList.clear();
                    traceLineList.clear();
                    poiList.clear();
                    textMarkerMap.clear();//图层
                    buttons.clear();
                    gaodeMap.setMyLocationEnabled(false);
                    gaodeMap.clear();
                    gaodeMap = null;
                    mapView.onDestroy();
                    removeView(mapView);
                    mapView = null;
                    guideimg.setVisibility(View.GONE);
                    // Zeroed so the first fix after the next open differs from them and is
                    // reported.
                    currentlongitude = 0;
                    currentlatitude = 0;
                    bitmap = null;
                    if (null != positioningMarker) {  //清空定位标签
                        positioningMarker.remove();
                    }
                    if (null != mLocationClient) {
                        mLocationClient.stopLocation();
                        mLocationClient.onDestroy();
                    }
                }
            });
        }
    }

    /**
     * Converts a GPS coordinate into the AMap coordinate system with the SDK's CoordinateConverter
     * and returns {"latitude","longitude"}; missing inputs default to 0.
     */
    private String convertGPS2AMap(final PluginRequest request) {
        return sync(null, new SyncBlock() {
            @Override
            public String run() {
                LatLng sourceLatLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
                CoordinateConverter converter = new CoordinateConverter(context);
                // CoordType.GPS 待转换坐标类型
                converter.from(CoordinateConverter.CoordType.GPS);
                // sourceLatLng待转换坐标点 LatLng类型
                converter.coord(sourceLatLng);
                // 执行转换操作
                LatLng desLatLng = converter.convert();
                return getJSONObject(new String[]{"latitude", "longitude"}, new Double[]{desLatLng.latitude, desLatLng.longitude}).toString();
            }
        });

    }

    /**
     * Returns [southwest, northeast] of the visible area by projecting the map's bottom-left (0,
     * height) and top-right (width, 0) corners, with the dimensions taken from size as set by open
     * or resize. Before open it returns "[]".
     */
    private String getScreenBounds() {
        if (gaodeMap != null) {
            return sync(null, new SyncBlock() {
                @Override
                public String run() {
                    Projection projection = gaodeMap.getProjection();
                    LatLng southwest = projection.fromScreenLocation(new Point(0, size.height()));
                    LatLng northeast = projection.fromScreenLocation(new Point(size.width(), 0));
                    JSONObject southwestJson = getJSONObject(new String[]{"latitude", "longitude"}, new Object[]{southwest.latitude, southwest.longitude});
                    JSONObject northeastJson = getJSONObject(new String[]{"latitude", "longitude"}, new Object[]{northeast.latitude, northeast.longitude});
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(southwestJson);
                    jsonArray.put(northeastJson);
                    return jsonArray.toString();
                }
            });
        } else {
            return "[]";
        }
    }

    private String coordinateForMapPoint(final PluginRequest request) {

        Point point = new Point();
        // Coordinates are pixels local to mapView; the int cast truncates, so 10.9 becomes 10.
        // Requires an open map.
        point.x = (int) request.getDouble("x", 0);
        point.y = (int) request.getDouble("y", 0);
        LatLng latLng = gaodeMap.getProjection().fromScreenLocation(point);
        JSONObject jsonObject = getJSONObject(new String[]{"latitude", "longitude"}, new Double[]{latLng.latitude, latLng.longitude});
        return jsonObject.toString();

    }

    private String mapPointForCoordinate(PluginRequest request) {
        LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
        // Inverse of coordinateForMapPoint: the coordinate's pixel position relative to mapView,
        // which may lie outside the visible area.
        Point point = gaodeMap.getProjection().toScreenLocation(latLng);
        JSONObject jsonObject = getJSONObject(new String[]{"x", "y"}, new Integer[]{point.x, point.y});
        return jsonObject.toString();
    }

    /**
     * Parses the line's points and lets SpatialRelationUtil find the point on that line nearest to
     * the given coordinate; the pair's second element is that point. A malformed point ends
     * parsing, and the line keeps only the points read before it.
     */
    private String getNearestPointFromLine(String tag, PluginRequest request) {
        java.util.ArrayList<LatLng> latLngList = new java.util.ArrayList<LatLng>();
        JSONArray jsonArray = request.getJSONArray("points", new JSONArray());
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LatLng latLng = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
                latLngList.add(i, latLng);
            }
        } catch (JSONException e) {
            Log.e(TAG, "获取折线外某点到这线上距离最近的点错误信息 getNearestPointFromLine: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        Pair latLngPair = SpatialRelationUtil.calShortestDistancePoint(latLngList, new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)));
        LatLng nearest = (LatLng) latLngPair.second;
        return getJSONObject(new String[]{"latitude", "longitude"}, new Object[]{nearest.latitude, nearest.longitude}).toString();
    }

    private String getDistance(final PluginRequest request) {
        final LatLng sourceLatLng = new LatLng(request.getDouble("startLatitude", 0), request.getDouble("startLongitude", 0));
        final LatLng desLatLng = new LatLng(request.getDouble("endLatitude", 0), request.getDouble("endLongitude", 0));
        // Straight-line distance in meters between the two coordinates, returned through
        // Float.toString.
        float v = AMapUtils.calculateLineDistance(sourceLatLng, desLatLng);
        return Float.toString(v);
    }

    /**
     * Batch entry: each value of the args object carries opera, type and data; opera "remove" goes
     * to the matching remove method and any other opera to the add-or-modify method, while unknown
     * types are skipped. A missing opera, type or data throws JSONException out of the block and
     * the remaining items are not processed.
     */
    private String draw(final PluginRequest request) {
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws JSONException {
                JSONObject args = request.getArgs();
                Iterator<String> iterator = args.keys();
                while (iterator.hasNext()) {
                    JSONObject item = args.getJSONObject(iterator.next());
                    String opera = item.getString("opera");
                    String type = item.getString("type");
                    // Each item's data becomes its own PluginRequest, so the target method reads
                    // fields exactly as it would on a direct call.
                    PluginRequest itemRequest = new PluginRequest((JSONObject) item.get("data"));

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
     * Reads the marker fields and their defaults, records auto-rotation when asked, then passes
     * everything to the positional addMarker, which builds the marker in its own async block; the
     * tag is returned to the caller.
     */
    private String addMarker(PluginRequest request) {
        String tag = request.getString("tag", "");
        String title = request.has("title") ? request.getString("title", "") : "";
        // draggable is false unless the request has the key.
        boolean draggable = request.has("draggable") ? request.getBoolean("draggable", true) : false;
        float x_offset = 0;
        float y_offset = 0;
        // yOffset is turned into an anchor v: any value other than 0.5 is negated, a result above
        // 1 gains 0.5 and a result below -1 loses 1. So 0.5 stays 0.5, 1 becomes -1, 2 becomes -2
        // then -3, and -2 becomes 2 then 2.5; xOffset is used as given.
        if (request.has("xOffset") || request.has("yOffset")) {
            x_offset = (float) request.getDouble("xOffset", 0);
            float tempY = (float) request.getDouble("yOffset", 0);
            tempY = tempY != 0.5 ? -tempY : tempY;
            y_offset = tempY > 1 ? tempY + 0.5f : tempY;
            y_offset = y_offset < -1 ? y_offset - 1 : y_offset;
        }
        // Request angles are negated before reaching the SDK, so rotate 30 becomes rotateAngle
        // -30; modifyMarker and the text methods apply the same negation.
        float rotate = request.has("rotate") ? request.getFloat("rotate", 0) * -1 : 0;
        String text = request.has("text") ? request.getString("text", "") : "";
        float size = request.has("textSize") ? request.getFloat("textSize", 30) : 30;
        String color = request.has("textColor") ? request.getString("textColor", "") : "#000000";
        boolean isSpan = request.has("isSpan") ? request.getBoolean("isSpan", true) : true;
        int titleOffset = request.has("titleOffset") ? request.getInt("titleOffset", 0) : 0;
        boolean enabled = request.has("enabled") ? request.getBoolean("enabled", true) : true;
        int level = request.has("level") ? request.getInt("level", 0) : 0;
        boolean isShowTitle = request.has("isShowTitle") ? request.getBoolean("isShowTitle", true) : false;
        String markerId = request.getString("tag", "");
        boolean autoRotation = request.getBoolean("autoRotation", false);
        //是否随地图旋转
        if (autoRotation) {
            MarkerOptionsBean markerList = new MarkerOptionsBean();
            markerList.setMarkerId(markerId);
            markerList.setRotateAngle(rotate);
            mAutoRotationList.put(markerId, markerList);
        }
        // markerList here is the field of LatLng positions, since the local bean of the same name
        // went out of scope with the if block.
        addMarker(new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)), request.getString("icon", ""), title, draggable, x_offset, y_offset, rotate, isShowTitle, text, size, color, isSpan, titleOffset, gaodemarkers, markerList, enabled, markerId, level);
        // Uses null as the default tag while the marker itself is keyed with "", so a request
        // without a tag stores its extendData under the null key.
        extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
        return tag;
    }

    /**
     * Runs directly on the UI thread; a tag removes that marker and its auto-rotation entry, a
     * null tag removes every tracked marker and clears all auto-rotation entries. extendDataMap
     * keeps its entries.
     */
    private void removeMarker(PluginRequest request) {
        final String jsonMarkerId = request.getString("tag", null);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gaodeMap == null) {
                    return;
                }
                if (jsonMarkerId != null) {
                    Marker marker = markers.get(jsonMarkerId);
                    if (marker != null) {
                        marker.remove();
                        markers.remove(jsonMarkerId);
                        //删除标签的时候,判断是否有自动旋转的标签
                        mAutoRotationList.remove(jsonMarkerId);
                    }
                } else {
                    for (String jsonMarkerId : markers.keySet()) {
                        markers.get(jsonMarkerId).remove();
                    }
                    markers.clear();
                    // 删除标签的时候,判断是否有自动旋转的标签
                    mAutoRotationList.clear();
                }
            }
        });
    }

    /**
     * Renders text as a marker: a layout with a filled TextView and an outline TextView drawn with
     * a stroke paint is measured and turned into a bitmap that becomes the icon. An earlier text
     * marker under the same tag is removed first, and the new one stores a TextMarkerBean so
     * modifyText can rebuild it. Returns "" when no map is open.
     */
    private String addText(final PluginRequest request) {
        if (mapView == null) {
            return "";
        }
        final String tag = request.getString("tag", null);
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                int level = request.has("level") ? request.getInt("level", 0) : 0;
                boolean isStroke = request.getBoolean("isStroke", false);
                String strColor = request.getString("color", "#000000");
                String strContent = request.getString("text", "");//要展示的文字内容
                int strSize = request.getInt("size", 30);//文字大小
                int strokeWidth = request.getInt("strokeWidth", 2);
                String strokeColor = request.getString("strokeColor", "#ffffff");
                // Offsets are negated into the anchor, so the default -0.5 gives anchor (0.5, 0.5)
                // and centers the text on the coordinate; a yOffset above 1 first loses 1, so 1.5
                // becomes 0.5 and the anchor v -0.5.
                float x = -0.5f;
                float y = -0.5f;
                if (request.has("xOffset") || request.has("yOffset")) {
                    x = (float) request.getDouble("xOffset", -0.5);
                    y = (float) request.getDouble("yOffset", -0.5);
                    y = y > 1 ? y - 1 : y;
                }
                View view = View.inflate(context, R.layout.marker_text, null);
                TextView tvMain = view.findViewById(R.id.text_bg);  //文本,非空心背景
                TextPaint paint = tvMain.getPaint();
                TextView tvRim = view.findViewById(R.id.text_side);  //边缘,空心
                TextPaint paintRim = tvRim.getPaint();
                paintRim.setStyle(Paint.Style.STROKE);//为空心字效果
                tvMain.setTextColor(getColor(strColor));
                tvMain.setText(strContent);
                paint.setTextSize(strSize);
                paintRim.setStrokeWidth(strokeWidth);
                tvRim.setTextColor(getColor(strokeColor));
                paintRim.setTextSize(strSize);  //设置字体大小
                tvRim.setText(strContent);
                if (isStroke) tvRim.setVisibility(View.VISIBLE);
                else tvRim.setVisibility(View.GONE);
                // Empty text is replaced by a fully transparent placeholder so the view still
                // measures to a non-zero size and a bitmap can be built from it.
                if (strContent == "" || "".equals(strContent)) {
                    tvMain.setText("文字为空");
                    tvRim.setText("文字为空");
                    tvMain.setTextColor(getColor("#00000000"));
                    tvRim.setTextColor(getColor("#00000000"));
                }
                Bitmap bitmap = convertViewToBitmap(view);
                MarkerOptions options = new MarkerOptions().position(new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0))).rotateAngle(request.getFloat("rotate", 0) * -1).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).zIndex(level).anchor(-x, -y).snippet(tag).draggable(false);
                if (textMarkerMap.get(tag) != null) {
                    textMarkerMap.get(tag).remove();
                    textMarkerMap.remove(tag);
                }
                Marker marker = gaodeMap.addMarker(options);
                marker.setObject(new TextMarkerBean(marker, strContent, strColor, strSize, strokeColor, strokeWidth, isStroke));
                // Text markers are set non-clickable whatever the request holds, so they never
                // raise markerClicked.
                request.getBoolean("clickable", false);
                marker.setClickable(false);
                textMarkerMap.put(tag, marker);
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
            }
        });
        return tag;
    }

    /**
     * Updates a text marker in place: each property takes the request value when its key is
     * present and otherwise the value stored in the marker's TextMarkerBean, then the bitmap is
     * redrawn and a new bean saved. An unknown tag is handed to addText instead.
     */
    private String modifyText(final PluginRequest request) {
        final String tag = request.getString("tag", "");
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (!textMarkerMap.containsKey(tag)) {
                    addText(request);
                } else {
                    Marker marker = textMarkerMap.get(tag);

                    MarkerOptions options = marker.getOptions();

                    TextMarkerBean bean = (TextMarkerBean) marker.getObject();
                    //title--字体
                    View view = View.inflate(context, R.layout.marker_text, null);
                    TextView tvMain = view.findViewById(R.id.text_bg);  //文本,非空心背景
                    TextPaint paint = tvMain.getPaint();
                    TextView tvRim = view.findViewById(R.id.text_side);  //边缘,空心
                    TextPaint paintRim = tvRim.getPaint();
                    paintRim.setStyle(Paint.Style.STROKE);//为空心字效果
                    //文字
                    String content = bean.text;
                    if (request.has("text")) {
                        content = request.getString("text", bean.text);
                    }
                    tvMain.setText(content);
                    tvRim.setText(content);
                    //文字大小
                    int size = bean.size;
                    if (request.has("size")) {
                        size = request.getInt("size", bean.size);
                    }
                    paint.setTextSize((float) size);
                    paintRim.setTextSize((float) size);
                    //文字颜色
                    String color = bean.color;
                    if (request.has("color")) {
                        color = request.getString("color", bean.color);
                    }
                    // getColor turns an empty color string into yellow instead of failing.
                    tvMain.setTextColor(getColor(color));
                    //描边颜色
                    String stroke = bean.strokeColor;
                    if (request.has("strokeColor")) {
                        stroke = request.getString("strokeColor", bean.strokeColor);
                    }
                    tvRim.setTextColor(getColor(stroke));
                    //描边宽度，像素
                    int strokeWidth = bean.strokeWidth;
                    if (request.has("strokeWidth")) {
                        strokeWidth = request.getInt("strokeWidth", bean.strokeWidth);
                    }
                    paintRim.setStrokeWidth(strokeWidth);
                    boolean isStroke = bean.isStroke;
                    if (request.has("isStroke")) {
                        isStroke = request.getBoolean("isStroke", bean.isStroke);
                    }
                    tvRim.setVisibility(isStroke ? View.VISIBLE : View.GONE);
                    //zIndex
                    if (request.has("level")) {
                        // Level, position, rotation and anchor are written both to the options
                        // copy and to the live marker.
                        float level = request.getInt("level", (int) marker.getOptions().getZIndex());
                        options.zIndex(level);
                        marker.setZIndex(level);
                    }
                    if (request.has("latitude") || request.has("longitude")) {
                        LatLng latLng = new LatLng(request.getDouble("latitude", marker.getOptions().getPosition().latitude), request.getDouble("longitude", marker.getOptions().getPosition().longitude));
                        options.position(latLng);
                        marker.setPosition(latLng);
                    }
                    if (request.has("rotate")) {
                        float roataion = -request.getFloat("rotate", marker.getOptions().getRotateAngle());
                        options.rotateAngle(roataion);
                        marker.setRotateAngle(roataion);
                    }
                    // Same offset rule as addText: a missing offset defaults to -0.5 and both are
                    // negated into the anchor.
                    if (request.has("xOffset") || request.has("yOffset")) {
                        float x = (float) request.getDouble("xOffset", -0.5);
                        float y = (float) request.getDouble("yOffset", -0.5);
                        y = y > 1 ? y - 1 : y;
                        options.anchor(-x, -y);
                        marker.setAnchor(-x, -y);
                    }
                    Bitmap bitmap = convertViewToBitmap(view);
                    options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    options.snippet(tag);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    marker.setObject(new TextMarkerBean(marker, content, color, size, stroke, strokeWidth, isStroke));
                    textMarkerMap.put(tag, marker);
                    extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                }
            }
        });
        return tag;
    }

    /**
     * A tag removes that text marker; a null tag removes all of them.
     */
    private void removeText(final PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (gaodeMap == null) {
                    return;
                }
                if (tag != null) {
                    for (String key : textMarkerMap.keySet()) {
                        if (tag.equals(key)) {
                            textMarkerMap.get(key).remove();
                            textMarkerMap.remove(key);
                            // Breaking right after removing from textMarkerMap stops the loop from
                            // going on over a key set that was just changed, which would throw
                            // ConcurrentModificationException.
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
     * Finds markers currently visible on screen whose position equals the from coordinates,
     * skipping the positioning marker, and applies the requested changes to each; markers outside
     * the current view are not considered.
     */
    private void changeMarker(final PluginRequest request) {
        logError("TAG", "changeMarker----------------");
        final LatLng latLng = new LatLng(request.getDouble("fromLatitude", 0), request.getDouble("fromLongitude", 0));
        new LatLngBounds.Builder().include(latLng).build();
        List<Marker> markers = gaodeMap.getMapScreenMarkers();
        final List<Marker> listMarker = new ArrayList<Marker>();
        for (Marker marker : markers) {
            if (!"landian".equals(marker.getTitle())) {
                LatLng position = marker.getPosition();
                // Exact double comparison, so a coordinate that differs in any decimal does not
                // match.
                if (position.longitude == request.getDouble("fromLongitude", 0) && position.latitude == request.getDouble("fromLatitude", 0)) {
                    listMarker.add(marker);
                }
            }
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker marker : listMarker) {
                    if (request.has("toLatitude") && request.has("toLongitude")) {
                        marker.setPosition(new LatLng(request.getDouble("toLatitude", 0), request.getDouble("toLongitude", 0)));
                    }
                    if (request.has("title")) {
                        marker.setTitle(request.getString("title", ""));
                    }
                    if (request.has("draggable")) {
                        marker.setDraggable(request.getBoolean("draggable", true));
                    }
                    if (request.has("icon")) {
                        marker.setIcon(BitmapDescriptorFactory.fromAsset(request.getString("icon", "")));
                    }
                    // Unlike addMarker, the offsets become the anchor directly, and both keys must
                    // be present.
                    if (request.has("xOffset") && request.has("yOffset")) {
                        marker.setAnchor((float) request.getDouble("xOffset", 0), (float) request.getDouble("yOffset", 0));
                    }
                    if (request.has("rotate")) {
                        marker.setRotateAngle(-(float) request.getDouble("rotate", 0));
                    }
                    if (request.has("text")) {
                        String text = request.getString("text", "");
                        float textSize = 20;
                        if (request.has("textSize")) {
                            textSize = (float) request.getDouble("textSize", 0);
                        }
                        String textColor = "#000000";
                        if (request.has("textColor")) {
                            textColor = request.getString("textColor", "");
                        }
                        // Draws the text over the marker's first icon; getTextBitmap recycles that
                        // source bitmap, so only the returned one is used afterwards.
                        Bitmap bitmap = ((BitmapDescriptor) marker.getIcons().get(0)).getBitmap();
                        bitmap = getTextBitmap(bitmap, text, textSize, textColor);
                        if (bitmap != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        }
                    }
                }
            }
        });
    }

    /**
     * Draws a polyline from the points array and stores it under its tag, replacing a line with
     * the same tag; returns the tag, or "" when no map is open or the request is null.
     */
    private String drawLine(final PluginRequest request) {
        if (mapView == null) {
            return "";
        }
        if (request == null) {
            return "";
        }
        final String tag = request.getString("tag", null);
        async(null, new AsyncBlock() {

            private Polyline polyline;

            @Override
            public void run() {
                JSONArray pointsArray = request.getJSONArray("points", new JSONArray());
                // Width defaults to 12 pixels; the level defaults to 1 when absent, where the
                // other overlays default to 0.
                int width = request.has("width") ? request.getInt("width", 12) : 12;
                java.util.ArrayList<LatLng> pointsList = new java.util.ArrayList<LatLng>();
                try {
                    // A malformed point ends parsing, and the line is drawn with the points read
                    // before it.
                    for (int i = 0; i < pointsArray.length(); i++) {
                        JSONObject jsonObjectPoints = pointsArray.getJSONObject(i);
                        pointsList.add(new LatLng(jsonObjectPoints.getDouble("latitude"), jsonObjectPoints.getDouble("longitude")));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "根据坐标划线错误信息 run: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                int index = request.has("level") ? request.getInt("level", 0) : 1;
                if (lineList.containsKey(tag)) {
                    lineList.get(tag).remove();
                    lineList.remove(tag);
                }
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // parse.
                polyline = gaodeMap.addPolyline(new PolylineOptions().addAll(pointsList).width(width).zIndex(index).color(Color.parseColor(request.getString("color", "#000000"))).setDottedLine(request.getBoolean("isDot", false)));
                lineList.put(tag, polyline);
                extendDataMap.put(tag, request.getJSONObject("extendData"));
            }
        });
        return tag;
    }

    /**
     * A tag removes that line; a null tag removes every line in lineList. Their extendData stays
     * in extendDataMap.
     */
    private void removeLine(PluginRequest request) {
        if (mapView == null) {
            return;
        }
        final String tag = request.getString("tag", null);
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (lineList != null) {
                    if (tag != null) {
                        if (lineList.get(tag) != null) lineList.get(tag).remove();
                        lineList.remove(tag);
                    } else {
                        for (String polyline : lineList.keySet()) {
                            lineList.get(polyline).remove();
                        }
                        lineList.clear();
                    }
                }
                for (String polyline : lineList.keySet()) {
                }
            }
        });
    }

    /**
     * Builds one route: optional waypoint markers, one marker per step and a single yellow
     * polyline through all step points. A missing required field throws JSONException, which is
     * caught and logged before anything is added to the map.
     */
    private String drawRouteLine(final PluginRequest request) {
        if (mapView == null) {
            return "";
        }
        // Without a tag a time-based one is generated; it is returned but not used to track the
        // route.
        final String tag = request.getString("tag", "route_" + System.currentTimeMillis());
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                try {
                    JSONObject startingJsonObject = request.getJSONObject("starting", new JSONObject());
                    JSONObject terminalJsonObject = request.getJSONObject("terminal", new JSONObject());
                    int distance = request.getInt("distance", 0);
                    int duration = request.getInt("duration", 0);
                    int index = request.has("level") ? request.getInt("level", 0) : 0;

                    java.util.ArrayList<LatLng> pointsList = new java.util.ArrayList<LatLng>();
                    java.util.ArrayList<MarkerOptions> markerOptionsList = new java.util.ArrayList<>();
                    if (request.has("wayPoints")) {
                        JSONArray wayPointsJsonArray = request.getJSONArray("wayPoints");
                        for (int h = 0; h < wayPointsJsonArray.length(); h++) {
                            JSONObject wayPointObject = wayPointsJsonArray.getJSONObject(h);
                            String name = wayPointObject.getString("name");
                            LatLng wayPoint = new LatLng(wayPointObject.getDouble("latitude"), wayPointObject.getDouble("longitude"));
                            // 途经点标签
                            MarkerOptions markerOptions = new MarkerOptions().title(name).icon(BitmapDescriptorFactory.fromAsset("Icon_pass.png")).zIndex(index).anchor(0.5f, 0.5f).position(wayPoint);
                            markerOptionsList.add(markerOptions);
                        }
                    }
                    JSONArray jsonArray = request.getJSONArray("steps");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        int direction = 0;
                        if (jsonObject.has("direction")) {
                            direction = jsonObject.getInt("direction");
                        }
                        // The step direction is mirrored as 360 - direction: 90 becomes 270, and a
                        // missing direction becomes 360.
                        direction = 360 - direction;
                        // Every step must carry entrance, instruction and points, even the first
                        // and last steps whose markers use the starting and terminal points
                        // instead.
                        JSONObject exitPointJsonObject = jsonObject.getJSONObject("entrance");
                        String instruction = jsonObject.getString("instruction");

                        MarkerOptions markerOptions = new MarkerOptions().zIndex(10);
                        // The first step's marker sits at the starting point and its title sums up
                        // the route: distance 12500 with duration 1800 yields
                        // "开始出发,全程12.50Km,大约需要30分钟".
                        if (j < 1) {
                            markerOptions.position(new LatLng(startingJsonObject.getDouble("latitude"), startingJsonObject.getDouble("longitude"))).icon(BitmapDescriptorFactory.fromAsset("Icon_start.png")).title(String.format(Locale.CHINA, "开始出发,全程%s,大约需要%.0f分钟", formatLength("" + distance), duration / 60.0f));
                        } else if (j > jsonArray.length() - 2) {
                            // The last step (index length - 1) sits at the terminal point; with a
                            // single step, index 0 takes the start branch and no end marker is
                            // added.
                            markerOptions.position(new LatLng(terminalJsonObject.getDouble("latitude"), terminalJsonObject.getDouble("longitude"))).icon(BitmapDescriptorFactory.fromAsset("Icon_end.png")).title("到达终点");
                        } else {
                            String fromAssetName = "Icon_line_node.png";
                            // Middle steps choose an icon by stepType: 0, 1 and 2 select the bus
                            // station, subway station and walk assets, any other value or no
                            // stepType the plain node asset.
                            if (jsonObject.has("stepType")) {
                                switch (jsonObject.getInt("stepType")) {
                                    case 0:
                                        fromAssetName = "Icon_bus_station.png";
                                        break;
                                    case 1:
                                        fromAssetName = "Icon_subway_station.png";
                                        break;
                                    case 2:
                                        fromAssetName = "Icon_walk_route.png";
                                        break;
                                }
                            }
                            markerOptions.title(instruction).position(new LatLng(exitPointJsonObject.getDouble("latitude"), exitPointJsonObject.getDouble("longitude"))).rotateAngle(direction).icon(BitmapDescriptorFactory.fromAsset(fromAssetName));
                        }
                        markerOptionsList.add(markerOptions);

                        // Points of all steps are concatenated in order into the one polyline.
                        JSONArray stepPoints = jsonObject.getJSONArray("points");
                        for (int h = 0; h < stepPoints.length(); h++) {
                            JSONObject pointObject = stepPoints.getJSONObject(h);
                            LatLng point = new LatLng(pointObject.getDouble("latitude"), pointObject.getDouble("longitude"));
                            pointsList.add(point);
                        }
                    }

                    PolylineOptions polylineOptions = new PolylineOptions();
                    // The route line has fixed styling: yellow, zIndex 10 and width 8, whatever
                    // level the request gives.
                    polylineOptions.color(Color.YELLOW).zIndex(10.0f).width(8).setPoints(pointsList);
                    if (routeLine != null) routeLine.remove();// 新路线替换前一条线，否则它再也删不掉
                    routeLine = gaodeMap.addPolyline(polylineOptions);

                    // Markers accumulate in routePlan across calls; only removeRouteLine empties
                    // it.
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
     * A non-null tag is required, but it selects nothing: every route marker and the current route
     * line are removed.
     */
    private void removeRouteLine(PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null) {
            return;
        }
        if (tag == null) {
            return;
        }
        async(null, new AsyncBlock() {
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
     * Parses start point, intermediate points and end point into one polyline, drops any trace
     * under the same tag at once, and adds the new line in an async block. Width is fixed at 12
     * pixels; returns the tag, or "" with no map.
     */
    private String drawTrace(final PluginRequest request) {
        if (mapView == null) {
            return "";
        }
        final String tag = request.getString("tag", "trace_" + System.currentTimeMillis());
        int level = request.has("level") ? request.getInt("level", 0) : 0;
        if (traceLineList.containsKey(tag)) {
            // HashMap.remove returns the old polyline, which the same statement then removes from
            // the map.
            traceLineList.remove(tag).remove();
        }
        JSONObject startPointJsonObject = request.getJSONObject("start_point", new JSONObject());
        JSONObject endPointJsonObject = request.getJSONObject("end_point", new JSONObject());
        JSONArray pointsJsonArray = request.getJSONArray("points", new JSONArray());
        final java.util.ArrayList<LatLng> pointsList = new java.util.ArrayList<LatLng>();
        try {
            // The start point is read first, so a missing or malformed start leaves the list empty
            // and the trace is drawn without points.
            pointsList.add(new LatLng(startPointJsonObject.getDouble("latitude"), startPointJsonObject.getDouble("longitude")));

            for (int i = 0, len = pointsJsonArray.length(); i < len; i++) {
                JSONObject jsonObject = pointsJsonArray.getJSONObject(i);
                LatLng latLng = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
                pointsList.add(latLng);
            }
            pointsList.add(new LatLng(endPointJsonObject.getDouble("latitude"), endPointJsonObject.getDouble("longitude")));
        } catch (JSONException e) {
            Log.e(TAG, "根据数据在地图画轨迹错误信息 drawTrace: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        final PolylineOptions polyLineOptions = new PolylineOptions();
        polyLineOptions.addAll(pointsList).color(Color.parseColor(request.getString("color", "#000000"))).width(12).zIndex(level).setDottedLine(request.getBoolean("isDot", false));
        async(null, new AsyncBlock() {
            private Polyline traceLine;

            @Override
            public void run() {
                if (gaodeMap == null) {
                    return;
                }
                // gaodeMap is checked again because close may have run between scheduling and
                // running this block.
                traceLine = gaodeMap.addPolyline(polyLineOptions);
                traceLineList.put(tag, traceLine);

            }
        });
        return tag;
    }

    /**
     * Removes trace polylines from the map, all of them when the tag is null; the entries stay in
     * traceLineList until drawTrace reuses the tag or clear or close empties the map.
     */
    private void removeTrace(final PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null) {
            return;
        }
        if (request == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (tag != null) {
                    for (String tags : traceLineList.keySet()) {
                        if (tag.equals(tags)) {
                            traceLineList.get(tags).remove();
                        }
                    }
                } else {
                    for (String tags : traceLineList.keySet()) {
                        traceLineList.get(tags).remove();
                    }
                }
            }
        });
    }

    /**
     * Adds numbered POI pins for at most ten items; item i uses the icon "icon_mark" + (i + 1), so
     * the first item gets icon_mark1. Each pin is a regular marker kept in markers under its own
     * tag and in poiSearch, anchored at its center.
     */
    private String drawPoiSearch(final PluginRequest request) {
        final String tag = request.getString("tag", "poi_" + System.currentTimeMillis());
        async(null, new AsyncBlock() {
            @Override
            public void run() throws JSONException {
                if (poiList.containsKey(tag)) {
                    // Ground overlays stored under the same tag by an earlier call are removed
                    // before the new pins are added.
                    for (GroundOverlay ground : poiList.get(tag).keySet()) {
                        ground.remove();
                    }
                }
                final int level = request.has("level") ? request.getInt("level", 0) : 0;
                HashMap<GroundOverlay, LatLng> groundOverlays = new HashMap<>();
                JSONArray jsonArray = request.getJSONArray("data", new JSONArray());
                int index = 0;
                while (index < jsonArray.length()) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    // The check runs after the item at index 10 is fetched, so at most ten pins
                    // are added.
                    if (index > 9) {
                        break;
                    }
                    String name = jsonObject.getString("name");
                    double latitude = jsonObject.getDouble("latitude");
                    double longitude = jsonObject.getDouble("longitude");
                    // Each item needs name, latitude, longitude, enabled and tag; a missing key
                    // throws out of the block and the remaining items are skipped.
                    boolean clickable = jsonObject.getBoolean("enabled");
                    String poitag = jsonObject.getString("tag");
                    // The pre-increment makes the icon number one-based and also advances the
                    // loop.
                    addMarker(new LatLng(latitude, longitude), "icon_mark" + (++index) + ".png", name, false, 0.5f, 0.5f, 0, true, "", 20f, "#000000", true, 0, poiSearch, poiSearchList, clickable, poitag, level);
                }
                poiList.put(tag, groundOverlays);
            }
        });
        return tag;
    }

    /**
     * A non-null tag is required, but every POI pin is removed whatever the tag.
     */
    private void removePoiSearch(final PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null) {
            return;
        }
        if (tag == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker key : poiSearch) {
                    key.remove();
                }
                poiSearch.clear();
                poiSearchList.clear();
            }
        });
    }

    /**
     * Updates a tracked marker in place, or creates it through addMarker(PluginRequest) when the
     * tag is new. Each property changes only if its key is present, and the icon is always rebuilt
     * from the stored MarkerBean merged with any new icon or text fields.
     */
    private String modifyMarker(final PluginRequest request) {
        final String tag = request.getString("tag", "");
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (tag == null) {
                    return;
                }
                if (!markers.containsKey(tag)) {
                    addMarker(request);
                } else {
                    Marker marker = markers.get(tag);
                    MarkerOptions options = marker.getOptions();
                    MarkerBean markerBean = (MarkerBean) marker.getObject();
                    if (request.has("title")) {
                        marker.setTitle(request.getString("title", options.getTitle()));
                    }
                    if (request.has("draggable")) {
                        marker.setDraggable(request.getBoolean("draggable", options.isDraggable()));
                    }
                    // Same yOffset rule as addMarker; a missing key falls back to the anchor
                    // stored in the marker's options, which then goes through the rule.
                    if (request.has("xOffset") || request.has("yOffset")) {
                        float anchorX = (float) request.getDouble("xOffset", options.getAnchorU());
                        float anchorY = (float) request.getDouble("yOffset", options.getAnchorV());
                        anchorY = anchorY != 0.5 ? -anchorY : anchorY;
                        anchorY = anchorY > 1 ? anchorY + 0.5f : anchorY;
                        anchorY = anchorY < -1 ? anchorY - 1 : anchorY;
                        marker.setAnchor(anchorX, anchorY);
                    }
                    if (request.has("rotate")) {
                        float rotate = request.getFloat("rotate", options.getRotateAngle()) * -1;
                        marker.setRotateAngle(rotate);
                    }
                    // autoRotation true adds or refreshes the entry; false leaves an existing
                    // entry in place.
                    boolean autoRotation = request.getBoolean("autoRotation", false);
                    // 是否随地图旋转
                    if (autoRotation) {
                        float rotate = request.getFloat("rotate", options.getRotateAngle()) * -1;
                        MarkerOptionsBean markerOptionsBean = new MarkerOptionsBean();
                        markerOptionsBean.setMarkerId(tag);
                        markerOptionsBean.setRotateAngle(rotate);
                        mAutoRotationList.put(tag, markerOptionsBean);
                    }
                    if (request.has("level")) {
                        float zIndex = request.getInt("level", (int) options.getZIndex());
                        marker.setZIndex(zIndex);
                    }
                    if (request.has("latitude") || request.has("longitude")) {
                        LatLng latLng = new LatLng(request.getDouble("latitude", options.getPosition().latitude), request.getDouble("longitude", options.getPosition().longitude));
                        marker.setPosition(latLng);
                    }
                    String icon = markerBean.icon;
                    if (request.has("icon")) {
                        icon = request.getString("icon", markerBean.icon);
                    }
                    String text = markerBean.text;
                    if (request.has("text")) {
                        text = request.getString("text", markerBean.text);
                    }
                    float textSize = markerBean.textSize;
                    if (request.has("textSize")) {
                        textSize = request.getFloat("textSize", markerBean.textSize);
                    }
                    String textColor = markerBean.textColor;
                    if (request.has("textColor")) {
                        textColor = request.getString("textColor", markerBean.textColor);
                    }
                    // The extension is stripped to get a drawable resource name: "pin.png" becomes
                    // "pin" and "a.b.png" becomes "a.b".
                    Bitmap bitmap = getDrawableImage(context, icon.replaceAll("\\.[^\\.]*$", ""));
                    bitmap = getTextBitmap(bitmap, text, textSize, textColor);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    marker.setSnippet(tag);
                    // Clickability, extendData, the bean and the map entry are only updated while
                    // a map exists.
                    if (gaodeMap != null) {
                        if (request.has("enabled")) {
                            marker.setClickable(request.getBoolean("enabled", marker.isClickable()));
                        }
                        extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                        marker.setObject(new MarkerBean(text, textColor, textSize, icon));
                        markers.put(tag, marker);
                    }
                }
            }
        });
        return tag;
    }

    /**
     * Decodes the drawable named by icon with its extension stripped, draws any text onto it and
     * adds the marker, first removing one already stored under the same tag. The position goes
     * into markerLatList and the marker into markerList, which lets one method serve plain markers
     * and POI pins. If the drawable is not found the bitmap is null and nothing is added; any
     * exception is logged and swallowed.
     */
    private void addMarker(final LatLng latLng, final String icon, final String title, final boolean draggable, final float x_offset, final float y_offset, final float rotate, final boolean isShowTitle, final String text, final float textSize, final String textColor, final boolean isSpan, final int titleOffset, final List<Marker> markerList, final List<LatLng> markerLatList, final boolean clickable, final String markerTag, final int level) {
        async(null, new AsyncBlock() {
            private Bitmap bitmap;

            @Override
            public void run() {
                try {
                    bitmap = getDrawableImage(context, icon.replaceAll("\\.[^\\.]*$", ""));
                    bitmap = getTextBitmap(bitmap, text, textSize, textColor);
                    if (bitmap != null) {
                        // The position is recorded even when gaodeMap is null and no marker is
                        // created.
                        markerLatList.add(latLng);
                        MarkerOptions options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title(title).draggable(draggable).anchor(x_offset, y_offset).rotateAngle(rotate).zIndex(level).snippet(markerTag);
                        Marker marker;
                        if (gaodeMap != null) {
                            if (markers.get(markerTag) != null) {
                                markers.get(markerTag).remove();
                                markers.remove(markerTag);
                            }
                            marker = gaodeMap.addMarker(options);
                            marker.setClickable(clickable);
                            marker.setObject(new MarkerBean(text, textColor, textSize, icon));
                            markers.put(markerTag, marker);
                            markerList.add(marker);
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
     * Adds a StyleButton inside mapView at map-local x and y, replacing a button with the same
     * tag. The ButtonBean saved as view tag remembers text, colors, radius, size, icon and
     * rotation for changeButton; a click sends buttonClicked with the tag unless isEnabled is
     * false, and the tag "center" is always disabled.
     */
    private void addButton(final PluginRequest request) {
        final String tag = request.getString("tag", "");
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                ButtonBean bean = new ButtonBean();
                if (buttons.containsKey(tag)) {
                    mapView.removeView(buttons.get(tag));
                }
                StyleButton button = new StyleButton(context);
                if (request.has("text")) {
                    button.setText(request.getString("text", ""));
                    bean.text = request.getString("text", "");
                }
                if (request.has("textColor")) {
                    button.setTextNormalPressedcolor(Color.parseColor(request.getString("textColor", "")));
                    bean.textColor = request.getString("textColor", "");

                }
                if (request.has("radius")) {
                    button.setRadius((int) request.getDouble("radius", 0));
                    bean.radius = request.getDouble("radius", 0);
                }
                float textSize = 12;
                if (request.has("textSize")) {
                    // The request gives text size in pixels and px2sp converts it, so 36 px at
                    // scaledDensity 3 gives 12 sp; without the key the size is 12 sp.
                    textSize = px2sp((int) request.getFloat("textSize", 0));
                    bean.textSize = request.getFloat("textSize", 0);
                }
                button.setTextSize(textSize);
                // An icon drawable takes the place of the color background; its name has the
                // extension stripped and is looked up among the app's drawables.
                if (request.has("icon")) {
                    String icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    button.setBackgroundResource(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
                    bean.icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                } else {
                    if (request.has("color")) {
                        button.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                        bean.color = request.getString("color", "#ffffff");
                    } else {
                        button.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                    }
                }
                if (request.has("rotate")) {
                    button.setRotation(request.getFloat("rotate", 0));
                    bean.rotate = request.getFloat("rotate", 0);
                }
                boolean clickable = request.has("isEnabled") ? request.getBoolean("isEnabled", true) : true;
                button.setGravity(Gravity.CENTER);
                button.setPadding(0, 0, 0, 0);
                getStatusBarHeight();
                int x = request.getInt("x", 0);
                int y = request.getInt("y", 0);
                int width = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                int height = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);
                // insertMapView only adds a view that has no parent yet; a fresh button always
                // qualifies.
                insertMapView(button, width, height, x, y);
                button.setTag(bean);
                buttons.put(tag, button);
                if (tag.equals("center")) {
                    button.setEnabled(false);
                    button.setClickable(false);
                }
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                if (clickable) {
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
     * A null or blank tag removes every button; otherwise only that tag's button is removed. The
     * tag's extendData entry is dropped as well.
     */
    private void removeButton(PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (tag == null || TextUtils.isEmpty(tag.trim())) {
                    for (String index : buttons.keySet()) {
                        removeMapView(buttons.get(index));
                    }
                    buttons.clear();
                } else if (buttons.containsKey(tag)) {
                    removeMapView(buttons.get(tag));
                    buttons.remove(tag);
                }
                extendDataMap.remove(tag);
            }
        });
    }

    /**
     * Builds a vertical layout with an icon above a text label, placed inside mapView at x and y
     * and replacing the same tag; changeCustomButton reads the children back in that order. The
     * view tag here is the tag string, not a bean.
     */
    private void addCustomButton(final PluginRequest request) {
        final String tag = request.getString("tag", "");
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (imgAndTvButtons.containsKey(tag)) {
                    mapView.removeView(imgAndTvButtons.get(tag));
                }
                StyleLinearLayout linearlayout = new StyleLinearLayout(context);
                linearlayout.setOrientation(LinearLayout.VERTICAL);// 设置布局为垂直
                linearlayout.setGravity(Gravity.CENTER);
                linearlayout.setBgNormalPressedcolor(request.has("color") ? Color.parseColor(request.getString("color", "#ffffff")) : Color.parseColor("#ffffff"));
                if (request.has("radius")) {
                    linearlayout.setRadius((int) request.getDouble("radius", 0));
                }
                ImageView button = new ImageView(context);
                if (request.has("icon")) {
                    String icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    button.setBackgroundResource(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
                }
                int iconWidth = request.getInt("iconWidth", LinearLayout.LayoutParams.WRAP_CONTENT);
                int iconHeight = request.getInt("iconHeight", LinearLayout.LayoutParams.WRAP_CONTENT);
                button.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
                TextView textView = new TextView(context);
                if (request.has("text")) {
                    textView.setText(request.getString("text", ""));
                }
                if (request.has("textColor")) {
                    textView.setTextColor(Color.parseColor(request.getString("textColor", "")));
                }
                // Text size follows the same pixel-to-sp conversion as addButton.
                textView.setTextSize(request.has("textSize") ? px2sp((int) request.getFloat("textSize", 0)) : 12);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearlayout.addView(button);
                linearlayout.addView(textView);
                if (request.has("rotate")) {
                    linearlayout.setRotation(request.getFloat("rotate", 0));
                }
                boolean clickable = request.has("isEnabled") ? request.getBoolean("isEnabled", true) : true;
                int x = request.getInt("x", 0);
                int y = request.getInt("y", 0);
                int width = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                int height = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);
                insertMapView(linearlayout, width, height, x, y);
                linearlayout.setTag(tag);
                imgAndTvButtons.put(tag, linearlayout);
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                if (clickable) {
                    linearlayout.setOnClickListener(new View.OnClickListener() {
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
     * Changes an existing button; fields not in the request keep their current values. textSize is
     * passed to setTextSize as given, whereas addButton converts it from pixels. An unknown tag
     * changes nothing.
     */
    private void changeButton(final PluginRequest request) {
        if (mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                String tag = request.getString("tag", "");
                StyleButton button = buttons.get(tag);
                if (button != null) {
                    ButtonBean bean = (ButtonBean) button.getTag();
                    button.setText(request.getString("text", button.getText().toString()));
                    if (request.has("icon")) {
                        String icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                        button.setBackgroundResource(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
                        bean.icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    } else if (bean.icon != "" && bean.icon != null) {
                        button.setBackgroundResource(context.getResources().getIdentifier(bean.icon, "drawable", context.getPackageName()));
                    }
                    if (request.has("textColor")) {
                        button.setTextNormalPressedcolor(Color.parseColor(request.getString("textColor", "")));
                    }
                    if (request.has("textSize")) {
                        button.setTextSize(request.getFloat("textSize", 0));
                    }
                    if (request.has("radius")) {
                        button.setRadius((int) request.getDouble("radius", 0));
                    }
                    if (request.has("color")) {
                        button.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                        bean.color = request.getString("color", "#ffffff");
                    } else if (bean.color != "" && bean.color != null) {
                        button.setBgNormalPressedcolor(Color.parseColor(bean.color));
                    }
                    button.setRotation(request.getFloat("rotate", button.getRotation()));
                    button.setX(request.getFloat("x", button.getX()));
                    button.setY(request.getFloat("y", button.getY()));//与 addButton 相同，位置在地图内
                    button.setWidth(request.getInt("width", button.getWidth()));
                    button.setHeight(request.getInt("height", button.getHeight()));
                    button.setTag(bean);
                    buttons.put(tag, button);
                }
            }
        });
    }

    /**
     * Same removal rule as removeButton, applied to the image-and-text buttons.
     */
    private void removeTextImageButton(PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (tag == null || TextUtils.isEmpty(tag.trim())) {
                    for (String index : imgAndTvButtons.keySet()) {
                        removeMapView(imgAndTvButtons.get(index));
                    }
                    imgAndTvButtons.clear();
                } else if (imgAndTvButtons.containsKey(tag)) {
                    removeMapView(imgAndTvButtons.get(tag));
                    imgAndTvButtons.remove(tag);
                }
                extendDataMap.remove(tag);
            }
        });
    }

    /**
     * Changes an existing image-and-text button; missing fields keep their values, except the
     * background color, which returns to white when the request has no color.
     */
    private void changeCustomButton(final PluginRequest request) {
        if (mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                String tag = request.getString("tag", "");
                StyleLinearLayout linearlayout = imgAndTvButtons.get(tag);
                if (linearlayout != null && request.has("radius")) {
                    linearlayout.setRadius((int) request.getDouble("radius", 0));
                }
                ImageView button = null;
                TextView textView = null;
                if (linearlayout != null) {
                    button = (ImageView) linearlayout.getChildAt(0);
                    textView = (TextView) linearlayout.getChildAt(1);
                    linearlayout.setBgNormalPressedcolor(request.has("color") ? Color.parseColor(request.getString("color", "#ffffff")) : Color.parseColor("#ffffff"));
                }
                if (button != null && request.has("icon")) {
                    String icon = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    button.setBackgroundResource(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
                }
                if (textView != null) {
                    textView.setText(request.getString("text", textView.getText().toString()));
                    if (request.has("textColor")) {
                        textView.setTextColor(getColor(request.getString("textColor", "")));
                    }
                    if (request.has("textSize")) {
                        // As in changeButton, textSize here is not converted from pixels.
                        textView.setTextSize(request.getFloat("textSize", 0));
                    }
                    linearlayout.setRotation(request.getFloat("rotate", linearlayout.getRotation()));
                    linearlayout.setX(request.getFloat("x", linearlayout.getX()));
                    linearlayout.setY(request.getFloat("y", linearlayout.getY()));//与 addCustomButton 相同，按钮本身在地图内定位
                    ViewGroup.LayoutParams params = linearlayout.getLayoutParams();
                    params.width = request.getInt("width", params.width);
                    params.height = request.getInt("height", params.height);
                    linearlayout.setLayoutParams(params);
                    imgAndTvButtons.put(tag, linearlayout);
                }
            }
        });
    }

    /**
     * Shows the title through the debounced toast, which is skipped while the app is not in the
     * foreground.
     */
    private void showInfo(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customShowToast(context, request.getString("title", ""));
            }
        });
    }

    /**
     * Shows a dialog with four mutually exclusive checkboxes; both buttons report alertViewClicked
     * with index 0 for cancel or 1 for confirm and the chosen option name, or null when none is
     * checked.
     */
    private void showAlertView() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_synchronize);
                final CheckBox cb_upload = dialog.findViewById(R.id.cb_upload);
                final CheckBox cb_download = dialog.findViewById(R.id.cb_download);
                final CheckBox cb_share = dialog.findViewById(R.id.cb_share);
                final CheckBox cb_update = dialog.findViewById(R.id.cb_update);
                Button but_cancel = dialog.findViewById(R.id.but_cancel);
                Button but_determine = dialog.findViewById(R.id.but_determine);

                cb_upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking one box clears the other three, so at most one is checked when
                        // a button reads them.
                        if (isChecked) {
                            cb_download.setChecked(false);
                            cb_share.setChecked(false);
                            cb_update.setChecked(false);
                        }
                    }
                });
                cb_download.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            cb_upload.setChecked(false);
                            cb_share.setChecked(false);
                            cb_update.setChecked(false);
                        }
                    }
                });
                cb_share.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            cb_upload.setChecked(false);
                            cb_download.setChecked(false);
                            cb_update.setChecked(false);
                        }
                    }
                });
                cb_update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
                        onResult("alertViewClicked", getJSONObject(new String[]{"index", "selected"}, new Object[]{0, selected}).toString());
                        dialog.dismiss();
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
                        onResult("alertViewClicked", getJSONObject(new String[]{"index", "selected"}, new Object[]{1, selected}).toString());

                        dialog.dismiss();
                    }
                });
                dialog.show();

                // After showing, the dialog window's width is set to the display width so it spans
                // the screen.
                Display display = context.getWindowManager().getDefaultDisplay();

                /*
                 * 获取Dialog的LayoutParams
                 */
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                /*
                 * 让Dialog的宽度为屏幕的宽度
                 */
                lp.width = display.getWidth();
                /*
                 * dWindow.setAttributes()是改变布局大小的关键
                 */
                dialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Toggles the SDK scale bar; isShow defaults to true.
     */
    private void showScaleControl(final PluginRequest request) {
        if (mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                uiSettings.setScaleControlsEnabled(request.getBoolean("isShow", true));
            }
        });
    }

    /**
     * One-button dialog showing the title; the click reports whether the prompt checkbox was
     * ticked, as "YES" or "NO".
     */
    private void showSwitchMode(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = request.getString("title", "");
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_smart_mode);
                dialog.show();
                Button but_a = dialog.findViewById(R.id.but_a);
                TextView tv_content = dialog.findViewById(R.id.tv_content);
                final CheckBox cb_prompt = dialog.findViewById(R.id.cb_prompt);
                tv_content.setText(title);
                but_a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(new String[]{"tip"}, new Object[]{cb_prompt.isChecked() ? "YES" : "NO"}).toString());
                        dialog.dismiss();
                    }
                });

                Display display = context.getWindowManager().getDefaultDisplay();

                /*
                 * 获取Dialog的LayoutParams
                 */
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                /*
                 * 让Dialog的宽度为屏幕的宽度
                 */
                lp.width = display.getWidth();
                /*
                 * dWindow.setAttributes()是改变布局大小的关键
                 */
                dialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Rebuilds the legend from the animator_xml layout and slides it in. Size and position persist
     * across calls and change only for keys that are present; before any call sets them they are
     * 0.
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
                View view = LinearLayout.inflate(context, R.layout.animator_xml, null);
                // The previous legend is removed first, so repeated calls never stack legends.
                mapView.removeView(legendLayout);
                legendLayout = new LinearLayout(context);
                legendLayout.setOrientation(LinearLayout.VERTICAL);//设置布局为垂直
                legendLayout.addView(view);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthLegend, heightLegend);
                legendLayout.setX(xLegend);
                legendLayout.setY(yLegend);
                legendLayout.setLayoutParams(params);
                // Index 1 places the legend right after mapView's first child in drawing order.
                mapView.addView(legendLayout, 1);

                // translationX runs from 40 to xLegend over 200 ms, so the legend slides
                // horizontally into place while the Y animator holds it at yLegend.
                ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(legendLayout, "translationX", 40, xLegend);

                ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(legendLayout, "translationY", yLegend, yLegend);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(200);
                animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
                animatorSet.start();
            }
        });
    }

    /**
     * Slides the legend left until translationX reaches -widthLegend, leaving it just past the
     * left edge; with width 300 and x 20 it moves from 20 to -300. It stays attached to mapView.
     */
    private void hideLegend() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(legendLayout, "translationX", xLegend, -widthLegend);

                ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(legendLayout, "translationY", yLegend, yLegend);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(200);
                animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
                animatorSet.start();
            }
        });

    }

    /**
     * Two-button dialog; each click reports the tapped button's label and its index, 0 or 1.
     */
    private void showBox(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = request.getString("title", "");
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_prompt);
                dialog.show();
                final Button but_a = dialog.findViewById(R.id.but_a);
                final Button but_b = dialog.findViewById(R.id.but_b);
                TextView tv_title = dialog.findViewById(R.id.tv_title);
                tv_title.setText(title);
                but_a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(new String[]{"title", "index"}, new Object[]{but_a.getText().toString(), 0}).toString());
                        dialog.dismiss();
                    }
                });
                but_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(new String[]{"title", "index"}, new Object[]{but_b.getText().toString(), 1}).toString());
                        dialog.dismiss();
                    }
                });
                Display display = context.getWindowManager().getDefaultDisplay();
                /*
                 * 获取Dialog的LayoutParams
                 */
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                /*
                 * 让Dialog的宽度为屏幕的宽度
                 */
                lp.width = display.getWidth();
                /*
                 * dWindow.setAttributes()是改变布局大小的关键
                 */
                dialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * The first call builds the dialog and hides an empty message; later calls reuse it and toggle
     * the message's visibility to match the new title.
     */
    private void showBusyDialog(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bardialog == null) {
                    bardialog = new Dialog(context, R.style.progress_dialog);
                    bardialog.setContentView(R.layout.dialog_load);
                    TextView indicator = bardialog.findViewById(R.id.tv_loadingmsg);
                    String info = request.getString("title", "");
                    indicator.setText(info);
                    if (TextUtils.isEmpty(info)) {
                        indicator.setVisibility(View.GONE);
                    }
                    // A transparent window background and no cancel on outside touch keep the
                    // loader visible until hideBusyDialog dismisses it.
                    bardialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    bardialog.setCanceledOnTouchOutside(false);
                } else {
                    TextView indicator = bardialog.findViewById(R.id.tv_loadingmsg);
                    String info = request.getString("title", "");
                    indicator.setText(info);
                    if (TextUtils.isEmpty(info)) {
                        indicator.setVisibility(View.GONE);
                    } else {
                        indicator.setVisibility(View.VISIBLE);
                    }
                }
                bardialog.show();
            }
        });
    }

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
     * Creates the map on first call: MapView and AMap setup, UI controls, optional positioning and
     * initial position, then insertion into the decor view, listeners, compass and zoom buttons.
     * When a map already exists it only clears drawn content and keeps its size and position.
     */
    private void open(final PluginRequest request) {
        clear();
        if (mapView == null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    mapView = new MapView(context);
                    // MapView.onCreate runs before getMap; the empty Bundle means no saved state
                    // is restored.
                    mapView.onCreate(new Bundle());
                    gaodeMap = mapView.getMap();
                    uiSettings = gaodeMap.getUiSettings();
                    gaodeMap.getScalePerPixel();
                    // The logo margins depend only on whether the screen is wider than 1000
                    // pixels.
                    if (context.getResources().getDisplayMetrics().widthPixels > 1000) {
                        uiSettings.setLogoBottomMargin(-55);

                    } else {
                        uiSettings.setLogoBottomMargin(-40);
                    }
                    uiSettings.setScaleControlsEnabled(true);
                    uiSettings.setLogoLeftMargin(45);
                    uiSettings.setCompassEnabled(false);
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setMyLocationButtonEnabled(false);
                    // Positioning starts unless the request sets position to false.
                    boolean locate = true;
                    if (request.has("position")) {
                        locate = request.getBoolean("position", false);
                    }
                    logError(TAG, "是否定位：：：：：：：" + locate);
                    if (locate) {
                        initPositioning();
                    }
                    if (request.has("latitude") && request.has("longitude")) {
                        double latitude = request.getDouble("latitude", 0);
                        double longitude = request.getDouble("longitude", 0);
                        // An initial coordinate puts the positioning marker there and centers the
                        // camera at zoom 17.
                        setLocationData(latitude, longitude, 0, 500);
                        setStatus(new LatLng(latitude, longitude), 1, 360, 17, null);
                    }
                    int statusBarHeight = getStatusBarHeight();
                    int width = request.getInt("width", getScreenWidth());
                    int height = request.getInt("height", getScreenHeight());
                    int x = request.getInt("x", 0);
                    // y is given without the status bar and shifted below it; with a 75 px bar, y
                    // 100 puts the map at 175 in the decor view.
                    int y = request.getInt("y", 0) + statusBarHeight;
                    mapViewWidth = width;
                    mapViewHeight = height;
                    // size keeps the map's rectangle in window space, which setCenterScreen,
                    // resize and getScreenBounds read later.
                    size.set(x, y, x + width, y + height);
                    // The view goes into the window before initGuideImg adds children to it;
                    // mapViewWidth is set above because initGuideImg uses it for the button
                    // margins.
                    insertView(mapView, width, height, x, y);
                    setListener();
                    initGuideImg();
                }
            });
        } else {
            clear();
        }
    }

    /**
     * Moves and resizes the open map; missing fields keep their current values. y follows open's
     * status-bar convention, so the default (size.top - bar) + bar leaves size.top unchanged.
     */
    private void resize(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    int statusBarHeight = getStatusBarHeight();
                    int x = request.getInt("x", size.left);
                    int y = request.getInt("y", size.top - statusBarHeight) + statusBarHeight;
                    int width = request.getInt("width", size.width());
                    int height = request.getInt("height", size.height());
                    size.set(x, y, x + width, y + height);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    mapView.setLayoutParams(params);
                    mapView.setX(x);
                    mapView.setY(y);
                }
            });
        }
    }

    /**
     * Request types 0 and 1 select SDK map types 1 and 2, any other value type 3.
     */
    private void setType(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                int type = request.getInt("type", 0);
                switch (type) {
                    case 0:
                        gaodeMap.setMapType(1);// 矢量地图模式
                        break;
                    case 1:
                        gaodeMap.setMapType(2);// 卫星地图模式
                        break;
                    default:
                        gaodeMap.setMapType(3);
                        break;
                }
            }
        });
    }

    /**
     * "visible" shows the map at full opacity, "gone" takes it out of layout, and any other value
     * keeps it laid out but fully transparent; the value is returned as given. isMapVisible
     * decides whether location toasts may appear.
     */
    private String setMapVisible(final PluginRequest request) {
        final String visible = request.getString("visible", null);
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    if ("visible".equals(visible)) {//地图显示
                        isMapVisible = true;
                        mapView.setAlpha(1f);
                        mapView.setVisibility(View.VISIBLE);
                        gaodeMap.reloadMap();
                        if (guideimg != null) {
                            mapView.setVisibility(View.VISIBLE);
                        }
                    } else if ("gone".equals(visible)) {//地图隐藏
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

    private void setZoom(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                // isDrag makes the camera finish report scaleChangeEnd for this programmatic zoom;
                // level defaults to 15.
                isDrag = true;
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(request.getInt("level", 15)));
            }
        });
    }

    private void setTrafficEnabled(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                gaodeMap.setTrafficEnabled(request.getBoolean("enable", true));
            }
        });
    }

    private void setBuildingsEnabled(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                gaodeMap.showBuildings(request.getBoolean("enable", true));
            }
        });
    }

    /**
     * Sets the bearing to angle, default 180, keeping center and zoom; tilt is reset to 1.
     */
    private void setRotation(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                setStatus(null, 1, request.getFloat("angle", 180), 0, null);
            }
        });
    }

    /**
     * Sets the tilt to angle while keeping center and zoom; bearing is reset to 360.
     */
    private void setOverlook(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                setStatus(null, request.getFloat("angle", 0), 360, 0, null);
            }
        });
    }

    /**
     * Moves the camera in one step: the center comes from the screen point if given, else from
     * latlng, else stays as it is, and a zoom of 0 or less keeps the current zoom. Overlook and
     * rotate are always applied, so every caller sets both.
     */
    private void setStatus(final LatLng latlng, final float overlook, final float rotate, final float zoom, Point centerpoint) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                CameraPosition current = gaodeMap.getCameraPosition();
                LatLng center = centerpoint != null ? gaodeMap.getProjection().fromScreenLocation(centerpoint) : latlng != null ? latlng : current.target;
                gaodeMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, zoom > 0 ? zoom : current.zoom, overlook, rotate)));
            }
        });
    }

    /**
     * Fits the rectangle spanned by the two corners with 50 px padding, animated; missing corner
     * values default to 0.
     */
    private void setNewLatLngBounds(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(request.getDouble("maxLatitude", 0), request.getDouble("maxLongitude", 0))).include(new LatLng(request.getDouble("minLatitude", 0), request.getDouble("minLongitude", 0))).build();
                gaodeMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            }
        });
    }

    /**
     * direction and radius are passed on, but setLocationData uses only the coordinates.
     */
    private void updateLocation(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
                double direction = request.getDouble("direction", 0);
                double accuracy = request.getDouble("radius", 500);
                setLocationData(latLng.latitude, latLng.longitude, direction, accuracy);
            }
        });
    }

    /**
     * Repositions the zoom buttons: both get width and height, default 96, and a left margin of
     * mapViewWidth - 132, e.g. 948 on a 1080 px map. The new params carry no gravity, so enlargeY
     * and shrinkY act as top margins, unlike the bottom-anchored layout from initGuideImg.
     */
    private void resetScale(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    int width = request.getInt("width", 96);
                    int height = request.getInt("height", 96);
                    int y = request.getInt("enlargeY", mapViewHeight);
                    int shrinky = request.getInt("shrinkY", mapViewHeight);
                    FrameLayout.LayoutParams enlargeParams = new FrameLayout.LayoutParams(width, height);
                    enlargeParams.setMargins(mapViewWidth - 132, y, 30, 136);
                    putbut.setLayoutParams(enlargeParams);
                    FrameLayout.LayoutParams shrinkParams = new FrameLayout.LayoutParams(width, height);
                    shrinkParams.setMargins(mapViewWidth - 132, shrinky, 30, 30);
                    shrinkbut.setLayoutParams(shrinkParams);
                }
            });
        }
    }

    /**
     * Lays out the compass again with a size and a left and top margin; the defaults are the
     * screen size and the two guide dimension resources.
     */
    private void resetCompass(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    int width = request.getInt("width", getScreenWidth());
                    int height = request.getInt("height", getScreenHeight());
                    int x = request.getInt("x", context.getResources().getDimensionPixelSize(R.dimen.guide_margin_left));
                    int y = request.getInt("y", context.getResources().getDimensionPixelSize(R.dimen.guide_margin_top));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    params.setMargins(x, y, 0, 0);
                    guideimg.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Shows or hides both zoom buttons together; isShow defaults to true.
     */
    private void showZoomControls(final PluginRequest request) {
        if (mapView == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (shrinkbut == null || putbut == null) {
                    return;
                }
                boolean isShow = request.getBoolean("isShow", true);
                shrinkbut.setVisibility(isShow ? View.VISIBLE : View.GONE);
                putbut.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * Builds a single-column picker from data items, with id and name required and lat and lon
     * optional, and shows it as a full-width dialog at the bottom. A malformed item ends parsing
     * with the items read so far. A confirmed choice is reported as alertViewClicked with that
     * item's fields.
     */
    private void showPicker(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<CardBean> cardItem = new ArrayList<>();
                try {
                    JSONArray dataJsonArray = request.getJSONArray("data");
                    JSONObject dataJsonObject = null;
                    for (int index = 0; index < dataJsonArray.length(); index++) {
                        dataJsonObject = dataJsonArray.getJSONObject(index);
                        String id = dataJsonObject.getString("id");
                        String name = dataJsonObject.getString("name");
                        String lat = dataJsonObject.has("lat") ? dataJsonObject.getString("lat") : "";
                        String lon = dataJsonObject.has("lon") ? dataJsonObject.getString("lon") : "";
                        cardItem.add(new CardBean(id, name, lat, lon));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析一级联动数据失败：" + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // options1 is the selected row's index into cardItem.
                pvCustomOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {

                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("id", cardItem.get(options1).getId());
                            jsonObject.put("name", cardItem.get(options1).getCardNo());
                            jsonObject.put("lat", cardItem.get(options1).getLat());
                            jsonObject.put("lon", cardItem.get(options1).getLon());
                        } catch (JSONException e) {
                            Log.e("TAG", "一级联动返回数据转json失败：" + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        onResult("alertViewClicked", jsonObject);
                    }
                }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        final TextView tvCancel = v.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Finish asks the picker to return its data and dismisses it;
                                // cancel only dismisses.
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
                }).isDialog(true).setOutSideCancelable(false)
                        .setSelectOptions(cardItem.size() / 2)
                        .setDividerType(WheelView.DividerType.FILL_MAEGIN)
                        .build();
                // The initial selection set in the builder is the middle row, index 3 for seven
                // items.
                pvCustomOptions.setPicker(cardItem);// 添加数据源
                Window window = pvCustomOptions.getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();

                Display display = context.getWindowManager().getDefaultDisplay();
                /*
                 * 让Dialog的宽度为屏幕的宽度
                 */
                params.width = display.getWidth();
                /*
                 * 设置弹到底部
                 * */
                window.setGravity(Gravity.BOTTOM);
                /*
                 * dWindow.setAttributes()是改变布局大小的关键
                 */
                window.setAttributes(params);
                pvCustomOptions.show();
            }
        });
    }

    /**
     * Adds a URL tile layer above the base map, replacing the previous one. tileurl is a format
     * string filled with x, y and zoom in that order, so a template ending in "%d/%d/%d" yields
     * ".../3/5/4" for tile x 3, y 5, zoom 4; a malformed URL makes that tile return null.
     */
    private String setMapTile(final PluginRequest request) {
        if (mTileOverlay != null) {
            mTileOverlay.remove();
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                tileOverlayOptions = new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
                    @Override
                    public URL getTileUrl(int x, int y, int z) {
                        try {
                            String url = request.getString("tileurl", "");// 瓦片地址格式串，依次填入x、y、z
                            return new URL(String.format(url, x, y, z));
                        } catch (MalformedURLException e) {
                            logError(TAG, "显示谷歌地图瓦片错误 getTileUrl: " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                // Tiles are cached on disk under a fixed path and in memory; zIndex -9999 keeps
                // the tile layer beneath the other overlays.
                tileOverlayOptions.diskCacheEnabled(true).diskCacheDir("/storage/emulated/0/amap/OMCcache").diskCacheSize(100000).memoryCacheEnabled(true).memCacheSize(100000).zIndex(-9999);
                mTileOverlay = gaodeMap.addTileOverlay(tileOverlayOptions);
            }
        });
        return "";
    }

    /**
     * Starts downloading the offline map for cityID; nothing happens before the offline manager
     * exists.
     */
    private void startDownload(final PluginRequest request) {
        if (amapManager == null) {
            return;
        }
        async(new AsyncBlock() {
            @Override
            public void run() {
                amapManager.downloadByCityCode(request.getString("cityID", ""));
            }
        }, null);
    }

    /**
     * Pauses when cityID matches a city being downloaded; pause takes no city, so it acts on the
     * manager's current download.
     */
    private void pauseDownload(final PluginRequest request) {
        if (amapManager == null) {
            return;
        }
        async(new AsyncBlock() {
            @Override
            public void run() {
                String id = request.getString("cityID", "");
                ArrayList<OfflineMapCity> citylist = amapManager.getDownloadingCityList();
                for (int i = 0; i < citylist.size(); i++) {
                    if (id.equals(citylist.get(i).getCode())) {
                        amapManager.pause();
                    }
                }
            }
        }, null);
    }

    /**
     * The first call creates the positioning marker with icon_currentposition, a centered anchor,
     * zIndex 9 and clicks off; later calls only move it. Any failure, such as a missing map, is
     * caught and printed.
     */
    private void setLocationData(double latitude, double longitude, double direction, double accuracy) {
        try {
            if (null != positioningMarker && null != bitmap) {
                positioningMarker.setPosition(new LatLng(latitude, longitude));
            } else {
                String localIcon = "icon_currentposition.png";
                bitmap = getDrawableImage(context, localIcon.replaceAll("\\.[^\\.]*$", ""));
                MarkerOptions options = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f).zIndex(9).snippet("landian").title("landian");
                positioningMarker = gaodeMap.addMarker(options);
                positioningMarker.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a meter count with two decimals, dividing by 1000 at each step up; thresholds are
     * strictly greater, so 1000 stays "1000.00m" and 1500 becomes "1.50Km". The input must parse
     * as a double.
     */
    private String formatLength(String str) {
        DecimalFormat df = new DecimalFormat("0.00");
        double value = Double.valueOf(str);
        String unit = "m";
        if (value > 1e12) {
            value = value / 1e12;
            unit = "Tm";
        } else if (value > 1e9) {
            value = value / 1e9;
            unit = "Gm";
        } else if (value > 1e6) {
            value = value / 1e6;
            unit = "Mm";
        } else if (value > 1e3) {
            value = value / 1e3;
            unit = "Km";
        }
        return df.format(value) + unit;
    }

    /**
     * Detaches a view from the activity's decor view when it has a parent.
     */
    private void removeView(View removeView) {
        if (removeView != null) {
            if (removeView.getParent() != null) {
                ViewGroup windowContainer = (ViewGroup) context.getWindow().getDecorView();
                windowContainer.removeView(removeView);
            }
        }
    }

    /**
     * Adds a view to the decor view at window coordinates x and y with FrameLayout params; a view
     * that already has a parent is left as it is.
     */
    private void insertView(View insertView, int width, int height, int x, int y) {
        if (insertView != null) {
            if (insertView.getParent() == null) {
                ViewGroup.MarginLayoutParams layoutParams;
                layoutParams = new FrameLayout.LayoutParams(width, height);
                insertView.setLayoutParams(layoutParams);
                insertView.setX(x);
                insertView.setY(y);
                ViewGroup windowContainer = (ViewGroup) context.getWindow().getDecorView();
                windowContainer.addView(insertView);
            }
        }
    }

    /**
     * Same as insertView but the parent is mapView, so x and y are relative to the map.
     */
    private void insertMapView(View view, int width, int height, int x, int y) {
        if (view != null) {
            if (view.getParent() == null) {
                ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                view.setLayoutParams(layoutParams);
                view.setX(x);
                view.setY(y);
                mapView.addView(view);
            }
        }
    }

    private void removeMapView(View view) {
        if (view != null) {
            if (view.getParent() != null) {
                mapView.removeView(view);
            }
        }
    }

    /**
     * Null or empty color strings fall back to yellow; other strings go to Color.parseColor, which
     * throws on an unknown format.
     */
    private int getColor(String color) {
        int iColor = Color.YELLOW;
        return (color == null || color.length() <= 0) ? iColor : Color.parseColor(color);
    }

    /**
     * sp to px with rounding: 14 sp at scaledDensity 3 gives (int)(42 + 0.5) = 42.
     */
    public int sp2px(float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Creates the offline manager and its listener, then sorts the provinces into municipalities,
     * the nationwide overview and ordinary provinces for the list queries.
     */
    private void initOfflineMap() {
        amapManager = new OfflineMapManager(context, new OfflineMapManager.OfflineMapDownloadListener() {
            private boolean isStart = true;
            private String code;
            private String totalSize;
            private String downSize;

            @Override
            public void onDownload(int status, int completeCode, String downName) {
                // Looks the item up by the name being downloaded to report its code and sizes.
                OfflineMapCity item = amapManager.getItemByCityName(downName);
                // SDK下载状态码转换为插件状态码
                int complete;
                // SDK status codes map to plugin codes: 2 to 0, 0 to 1 on the first event of a run
                // and 2 after it, 1 to 5, 4 to 6, 3 to 4, -1 and 1002 to 7, anything else to 0.
                // isStart is cleared after the first 0-status event and set again by the 4, 3, -1
                // and 1002 branches, so the next run reports 1 once more.
                if (status == 2) {
                    complete = 0;
                } else if (status == 0) {
                    if (isStart) {
                        complete = 1;
                        isStart = false;
                    } else {
                        complete = 2;
                    }
                } else if (status == 1) {
                    complete = 5;
                } else if (status == 4) {
                    complete = 6;
                    isStart = true;
                } else if (status == 3) {
                    complete = 4;
                    isStart = true;
                } else if (status == -1 || status == 1002) {
                    complete = 7;
                    isStart = true;
                } else {
                    complete = 0;
                }
                code = item.getCode();
                // Downloaded size is the item's size per percent times its complete code, in
                // integer steps: 52428800 / 100 = 524288, times 40 gives 20971520, which
                // formatSize shows as "20.00MB".
                downSize = formatSize("" + (item.getSize() / (100L) * item.getcompleteCode()));
                totalSize = formatSize("" + item.getSize());
                // progress is the callback's percent as a fraction with two decimals, so 40
                // becomes "0.40".
                float f = Float.valueOf(completeCode);
                String progress = new DecimalFormat("0.00").format(f / 100.0f);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", downName);
                    jsonObject.put("adcode", code);
                    jsonObject.put("downSize", downSize);//已下载文件大小
                    jsonObject.put("totalSize", totalSize);//文件总大小
                    jsonObject.put("status", complete);//状态
                    jsonObject.put("progress", progress);//进度
                    onResult("offlineDownloading", jsonObject.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "初始化离线地图错误信息 onDownload: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onRemove(boolean success, String cityName, String describe) {
                // Only successful removals are reported.
                if (success)
                    onResult("deleteCompleted", "");
            }

            @Override
            public void onCheckUpdate(boolean b, String s) {

            }
        });

        ArrayList<OfflineMapProvince> provinces = amapManager.getOfflineMapProvinceList();

        // A province with exactly one city is treated as a single entry; provinces with any other
        // count keep their cities and go to ordinaryProvinceList.
        for (int i = 0; i < provinces.size(); i++) {
            OfflineMapProvince offlineMapProvince = provinces.get(i);
            if (offlineMapProvince.getCityList().size() != 1) {
                ordinaryProvinceList.add(offlineMapProvince);
            } else {
                if (offlineMapProvince.getProvinceName().contains("全国概要图")) {
                    gaiyaotuList.addAll(offlineMapProvince.getCityList());
                } else {
                    zhixiashiList.addAll(offlineMapProvince.getCityList());//直辖市列表

                }
            }
        }
    }

    /*
     * 获取全国概要图离线数据
     */
    private String getMapListByNationWide() {
        // Returns the nationwide overview entries as a JSON array, with the same state mapping as
        // toCityArray; returns null before the offline manager exists.
        if (amapManager == null) {
            return null;
        }
        JSONArray provinceArray = new JSONArray();
        ArrayList<OfflineMapProvince> provinces = amapManager.getOfflineMapProvinceList();
        JSONObject provinceObject = new JSONObject();
        for (int i = 0; i < provinces.size(); i++) {
            try {
                int complete;
                if (provinces.get(i).getState() == 6) {
                    complete = 0;
                } else if (provinces.get(i).getState() == 1002) {
                    complete = 1;
                } else if (provinces.get(i).getState() == 4) {
                    complete = 2;
                } else if (provinces.get(i).getState() == 7) {
                    complete = 3;
                } else {
                    complete = 0;
                }
                if (provinces.get(i).getProvinceName().contains("全国概要图")) {
                    provinceObject.put("name", provinces.get(i).getProvinceName());
                    provinceObject.put("adcode", provinces.get(i).getProvinceCode());
                    provinceObject.put("size", String.valueOf(provinces.get(i).getSize()));
                    provinceObject.put("status", complete);
                    provinceArray.put(provinceObject);
                }
            } catch (JSONException e) {
                Log.e(TAG, "获取全国概要图，返回全国概要地图离线数据字符串错误信息 getMapListByNationWide: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return provinceArray.toString();
    }

    /*
     * 获取全国省份及城市地图离线数据
     */
    public String getMapListProvinces() {
        // Returns a synthetic "直辖市" group with empty adcode holding the municipalities, followed
        // by every ordinary province with its cities, size and status; returns null before the
        // offline manager exists.
        if (amapManager == null) {
            return null;
        }
        JSONObject municipalities;
        JSONArray totalProvince = new JSONArray();
        ArrayList<OfflineMapProvince> provinceList = ordinaryProvinceList;
        municipalities = new JSONObject();
        try {
            municipalities.put("name", "直辖市");
            municipalities.put("adcode", "");
            municipalities.put("cities", toCityArray(zhixiashiList));
            totalProvince.put(municipalities);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject provinceObject;

        for (int i = 0; i < provinceList.size(); i++) {
            provinceObject = new JSONObject();
            try {
                int complete;
                if (provinceList.get(i).getState() == 6) {
                    complete = 0;
                } else if (provinceList.get(i).getState() == 1002) {
                    complete = 1;
                } else if (provinceList.get(i).getState() == 4) {
                    complete = 2;
                } else if (provinceList.get(i).getState() == 7) {
                    complete = 3;
                } else {
                    complete = 0;
                }
                provinceObject.put("name", provinceList.get(i).getProvinceName());
                provinceObject.put("adcode", provinceList.get(i).getProvinceCode());
                provinceObject.put("size", String.valueOf(provinceList.get(i).getSize()));
                provinceObject.put("status", complete);
                provinceObject.put("cities", toCityArray(provinceList.get(i).getCityList()));

            } catch (JSONException e) {
                Log.e(TAG, "获取省份地图(包含城市)，返回所有省份及城市地图离线数据数组字符串错误信息 getMapListProvinces: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            totalProvince.put(provinceObject);
        }
        return totalProvince.toString();
    }

    /*
     * 获取所有直辖市地图离线数据
     */
    public String getMapListMunicipalities() {
        // Lists the municipalities with name, adcode, size and mapped status.
        if (amapManager == null) {
            return null;
        }
        JSONObject municipalityObject;
        JSONArray municipalitylist = new JSONArray();
        for (int i = 0; i < zhixiashiList.size(); i++) {
            municipalityObject = new JSONObject();
            try {
                int complete;
                if (zhixiashiList.get(i).getState() == 6) {
                    complete = 0;
                } else if (zhixiashiList.get(i).getState() == 1002) {
                    complete = 1;
                } else if (zhixiashiList.get(i).getState() == 4) {
                    complete = 2;
                } else if (zhixiashiList.get(i).getState() == 7) {
                    complete = 3;
                } else {
                    complete = 0;
                }
                municipalityObject.put("name", zhixiashiList.get(i).getCity());
                municipalityObject.put("adcode", zhixiashiList.get(i).getCode());
                municipalityObject.put("size", String.valueOf(zhixiashiList.get(i).getSize()));
                municipalityObject.put("status", complete);
            } catch (JSONException e) {
                Log.e(TAG, "获取直辖市离线地图数据，返回所有直辖市地图离线数据数组字符串错误信息 getMapListMunicipalities: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            municipalitylist.put(municipalityObject);
        }
        return municipalitylist.toString();
    }

    /*
     * 获取所有城市地图离线数据
     */
    public String getMapListCities() {
        // Lists every city known to the offline manager with the same fields and mapping.
        if (amapManager == null) {
            return null;
        }
        JSONObject cityObject;
        JSONArray citylist = new JSONArray();
        ArrayList<OfflineMapCity> provinces = amapManager.getOfflineMapCityList();
        for (int i = 0; i < provinces.size(); i++) {
            cityObject = new JSONObject();
            try {
                int complete;
                if (provinces.get(i).getState() == 6) {
                    complete = 0;
                } else if (provinces.get(i).getState() == 1002) {
                    complete = 1;
                } else if (provinces.get(i).getState() == 4) {
                    complete = 2;
                } else if (provinces.get(i).getState() == 7) {
                    complete = 3;
                } else {
                    complete = 0;
                }
                cityObject.put("name", provinces.get(i).getCity());
                cityObject.put("adcode", provinces.get(i).getCode());
                cityObject.put("size", String.valueOf(provinces.get(i).getSize()));
                cityObject.put("status", complete);
            } catch (JSONException e) {
                Log.e(TAG, "获取所有城市地图离线数据，返回所有城市地图离线数据数组字符串错误信息 getMapListCities: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            citylist.put(cityObject);
        }
        return citylist.toString();
    }

    /**
     * 获取已下载完成的地图（包括省份）
     */
    public String getOfflineDownloadComplete() {
        // Groups downloaded cities by their province: downloaded municipalities form one "直辖市"
        // group, and an ordinary province appears only when some of its cities are downloaded.
        // Cities are matched by code in nested loops.
        if (amapManager == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject provinceObject, municipalityObject;
        ArrayList<OfflineMapProvince> provinceList = ordinaryProvinceList;
        ArrayList<OfflineMapCity> citylist = amapManager.getDownloadOfflineMapCityList();
        ArrayList<OfflineMapCity> cityItem = new ArrayList<>();
        ArrayList<OfflineMapCity> municipalityItem = new ArrayList<>();
        int complete;
        for (int j = 0; j < zhixiashiList.size(); j++) {
            for (int k = 0; k < citylist.size(); k++) {
                if (zhixiashiList.get(j).getCode().equals(citylist.get(k).getCode())) {
                    municipalityItem.add(citylist.get(k));
                }
            }
        }
        for (int i = 0; i < provinceList.size(); i++) {
            ArrayList<OfflineMapCity> cityList = provinceList.get(i).getCityList();
            provinceObject = new JSONObject();
            municipalityObject = new JSONObject();
            for (int j = 0; j < cityList.size(); j++) {
                for (int k = 0; k < citylist.size(); k++) {
                    if (cityList.get(j).getCode().equals(citylist.get(k).getCode())) {
                        cityItem.add(citylist.get(k));
                    }
                }
            }
            if (provinceList.get(i).getState() == 6) {
                complete = 0;
            } else if (provinceList.get(i).getState() == 1002) {
                complete = 1;
            } else if (provinceList.get(i).getState() == 4) {
                complete = 2;
            } else if (provinceList.get(i).getState() == 7) {
                complete = 3;
            } else {
                complete = 0;
            }
            // The municipality group is emitted during the first pass of the province loop, with
            // that first province's size and status, and then cleared so it appears once.
            if (municipalityItem.size() != 0) {
                try {
                    municipalityObject.put("name", "直辖市");
                    municipalityObject.put("adcode", "");
                    municipalityObject.put("cities", toCityArray(municipalityItem));
                    municipalityObject.put("size", String.valueOf(provinceList.get(i).getSize()));
                    municipalityObject.put("status", complete);
                    jsonArray.put(municipalityObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                municipalityItem.clear();
            }
            // cityItem is cleared after each emitted province so cities do not carry over into the
            // next one.
            if (cityItem.size() != 0) {
                try {
                    provinceObject.put("name", provinceList.get(i).getProvinceName());
                    provinceObject.put("adcode", provinceList.get(i).getProvinceCode());
                    provinceObject.put("cities", toCityArray(cityItem));
                    provinceObject.put("size", String.valueOf(provinceList.get(i).getSize()));
                    provinceObject.put("status", complete);
                    jsonArray.put(provinceObject);
                } catch (JSONException e) {
                    Log.e(TAG, "获取已下载完成的地图（包括省份）错误信息 getOfflineDownloadComplete: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                cityItem.clear();
            }
        }
        return jsonArray.toString();
    }

    /**
     * 获取下载中的地图
     */
    public String getOfflineDownloading() {
        // Lists the cities being downloaded; size is getSize as a string and downloadedSize the
        // same getSize value as a number.
        if (amapManager == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        ArrayList<OfflineMapCity> citylist = amapManager.getDownloadingCityList();
        int complete;
        for (int i = 0; i < citylist.size(); i++) {
            jsonObject = new JSONObject();
            try {
                if (citylist.get(i).getState() == 6) {
                    complete = 0;
                } else if (citylist.get(i).getState() == 1002) {
                    complete = 1;
                } else if (citylist.get(i).getState() == 4) {
                    complete = 2;
                } else if (citylist.get(i).getState() == 7) {
                    complete = 3;
                } else {
                    complete = 0;
                }
                jsonObject.put("name", citylist.get(i).getCity());
                jsonObject.put("adcode", citylist.get(i).getCode());
                jsonObject.put("status", complete);
                jsonObject.put("size", String.valueOf(citylist.get(i).getSize()));
                jsonObject.put("downloadedSize", citylist.get(i).getSize());
            } catch (JSONException e) {
                Log.e(TAG, "获取下载中的地图（不包括省份）错误信息 getOfflineDownloading: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * True when cityID matches the code of a city being downloaded.
     */
    public boolean isDownloading(PluginRequest request) {
        if (amapManager == null) {
            return false;
        }
        String id = request.getString("cityID", "");
        ArrayList<OfflineMapCity> downloadingList = amapManager.getDownloadingCityList();
        for (int i = 0; i < downloadingList.size(); i++) {
            if (downloadingList.get(i).getCode().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a downloaded city whose code equals cityID by its name, then also passes cityID
     * itself to remove.
     */
    public void deleteOfflineItem(PluginRequest request) {
        if (amapManager == null) {
            return;
        }
        String id = request.getString("cityID", "");
        ArrayList<OfflineMapCity> citylist = amapManager.getDownloadOfflineMapCityList();
        for (int i = 0; i < citylist.size(); i++) {
            if (citylist.get(i).getCode().equals(id)) {
                amapManager.remove(citylist.get(i).getCity());
            }
        }

        amapManager.remove(id);
    }

    /**
     * Removes every downloaded province by name, then every downloaded city by name.
     */
    public void clearOfflineItem() {
        if (amapManager == null) {
            return;
        }
        ArrayList<OfflineMapProvince> provinceList = amapManager.getDownloadOfflineMapProvinceList();
        ArrayList<OfflineMapCity> citylist = amapManager.getDownloadOfflineMapCityList();

        for (int i = 0; i < provinceList.size(); i++) {
            amapManager.remove(provinceList.get(i).getProvinceName());
        }
        for (int i = 0; i < citylist.size(); i++) {
            amapManager.remove(citylist.get(i).getCity());
        }
    }

    /**
     * Stops the offline manager's downloads; it uses amapManager without a null check.
     */
    public void cancelDownload() {
        amapManager.stop();
    }

    /**
     * Called from open once mapView is in the window: adds the compass and the zoom-in and
     * zoom-out buttons inside the map. The compass takes its width and height from the
     * guide_margin_left and guide_margin_top dimensions, and its left margin is that width passed
     * through px2dip, e.g. 90 px at density 3 gives 30.
     */
    public void initGuideImg() {
        guideimg = new ImageView(context);
        guideimg.setImageResource(R.drawable.zhinan);//要显示图片
        int width = context.getResources().getDimensionPixelSize(R.dimen.guide_margin_left);
        int height = context.getResources().getDimensionPixelSize(R.dimen.guide_margin_top);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(px2dip(width), 0, 0, 0);
        guideimg.setLayoutParams(params);
        mapView.addView(guideimg);
        guideimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the compass sets the bearing to 360, facing the map north again.
                gaodeMap.moveCamera(CameraUpdateFactory.changeBearing(360));
            }
        });

        shrinkbut = new Button(context);
        putbut = new Button(context);
        putbut.setBackgroundResource(R.drawable.icon_mapput);
        shrinkbut.setBackgroundResource(R.drawable.icon_mapshrink);
        putbut.setText("放大");
        shrinkbut.setText("缩小");
        // Both zoom buttons are 96 px squares anchored to the bottom with left margin mapViewWidth
        // - 132; the zoom-in button's 136 px bottom margin puts it 136 - 30 - 96 = 10 px above the
        // zoom-out button.
        params = new FrameLayout.LayoutParams(96, 96);
        params.setMargins(mapViewWidth - 132, 0, 30, 136);
        params.gravity = Gravity.BOTTOM;
        FrameLayout.LayoutParams shrinkParams = new FrameLayout.LayoutParams(96, 96);
        shrinkParams.setMargins(mapViewWidth - 132, 0, 30, 30);
        shrinkParams.gravity = Gravity.BOTTOM;
        mapView.addView(putbut, params);
        mapView.addView(shrinkbut, shrinkParams);
        //地图放大
        putbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the expected zoom make the next camera finish report
                // scaleChangeEnd; from zoom 14.6 the camera goes to 15.6 and
                // mLastCameraPositionZoom becomes 15.
                isShrinkAndPutChange = true;
                mLastCameraPositionZoom = (int) (gaodeMap.getCameraPosition().zoom + 1);
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(gaodeMap.getCameraPosition().zoom + 1));
            }
        });
        //地图缩小
        shrinkbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same for zooming out: from 14.6 the camera goes to 13.6 and the stored zoom
                // becomes 13.
                isShrinkAndPutChange = true;
                mLastCameraPositionZoom = (int) (gaodeMap.getCameraPosition().zoom - 1);
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(gaodeMap.getCameraPosition().zoom - 1));
            }
        });
    }

    //地图监听
    public void sameraChange() {
        // Registers the camera listener that turns camera moves into the plugin's zoom and pan
        // events, applies auto-rotation and turns the compass.
        gaodeMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                /* 获取地图中心点的经纬度 */
                LatLng latLng = cameraPosition.target;
                double latitude = latLng.latitude;
                double longitude = latLng.longitude;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("latitude", convertToDouble(formatFour.format(latitude), 0));
                    jsonObject.put("longitude", convertToDouble(formatFour.format(longitude), 0));
                    // Altitude is added only when the map knows the user's location.
                    if (gaodeMap.getMyLocation() != null) {
                        jsonObject.put("altitude", gaodeMap.getMyLocation().getAltitude());
                    }
                    jsonObject.put("zoom", cameraPosition.zoom);

                    // A finish counts as a zoom when a zoom button, setZoom or a marker click
                    // flagged it or the truncated zoom changed; otherwise a one-finger move with
                    // scrolling enabled counts as a pan. A pan at 15.3 stays at integer 15 and
                    // reports targetChangeEnd, a pinch from 15.3 to 16.1 reports scaleChangeEnd,
                    // and a pinch ending within 15 reports neither.
                    if (isShrinkAndPutChange || isDrag || mLastCameraPositionZoom != (int) cameraPosition.zoom) {
                        stScaleState = "start";
                        onResult("scaleChangeEnd", jsonObject.toString());
                    } else {
                        if (uiSettings.isScrollGesturesEnabled() && pointerCount == 1) {
                            stTargetState = "start";
                            onResult("targetChangeEnd", jsonObject.toString());
                        }
                    }
                    //重置缩放变量
                    pointerCount = 0;
                    // Resetting here starts each gesture from a clean state; pointerCount stays 0
                    // until the next touch move.
                    isShrinkAndPutChange = false;
                    isDrag = false;
                    mLastCameraPositionZoom = (int) cameraPosition.zoom;
                } catch (JSONException e) {
                    Log.e(TAG, "地图缩放移动监听器解析数据失败onCameraChangeFinish: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }


            // Fires during camera movement: applies auto-rotation, sends Start and Change events
            // and rotates the compass.
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Auto-rotating markers get the camera bearing plus their stored base angle,
                // wrapped once above 360: bearing 300 with base 100 gives 400, set as 40. This
                // only runs while rotate gestures are enabled.
                if (uiSettings.isRotateGesturesEnabled()) {
                    for (String key : mAutoRotationList.keySet()) {
                        Marker marker = markers.get(mAutoRotationList.get(key).getMarkerId());
                        float markerRotate = cameraPosition.bearing + mAutoRotationList.get(key).getRotateAngle();
                        if (markerRotate > 360) {
                            markerRotate = markerRotate - 360;
                        }
                        if (marker != null) {
                            marker.setRotateAngle(markerRotate);
                        }
                    }
                }
                /* 获取地图中心点的经纬度 */
                LatLng latLng = cameraPosition.target;
                double latitude = latLng.latitude;
                double longitude = latLng.longitude;

                JSONObject jsonObject = new JSONObject();
                try {

                    jsonObject.put("latitude", convertToDouble(formatFour.format(latitude), 0));
                    jsonObject.put("longitude", convertToDouble(formatFour.format(longitude), 0));
                    if (gaodeMap.getMyLocation() != null) {
                        jsonObject.put("altitude", gaodeMap.getMyLocation().getAltitude());
                    }
                    jsonObject.put("zoom", cameraPosition.zoom);

                    // Zoom-button moves send no gesture events. Two moving pointers with zoom
                    // gestures enabled count as a pinch, one pointer with scrolling enabled as a
                    // pan; each sends Start once, then Change, and resets the other gesture's
                    // phase.
                    if (!isShrinkAndPutChange) {
                        if (pointerCount == 2 && uiSettings.isZoomGesturesEnabled()) {
                            stTargetState = "start";
                            if (stScaleState.equals("start")) {
                                stScaleState = "change";
                                onResult("scaleChangeStart", jsonObject.toString());
                            } else {
                                onResult("scaleChangeChange", jsonObject.toString());
                            }
                        } else if (uiSettings.isScrollGesturesEnabled() && pointerCount == 1) {
                            stScaleState = "start";
                            if (stTargetState.equals("start")) {
                                stTargetState = "change";
                                onResult("targetChangeStart", jsonObject.toString());
                            } else {
                                onResult("targetChangeChange", jsonObject.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "地图缩放移动监听器解析数据失败onCameraChange: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // The compass follows every camera change, including programmatic ones.
                startIvCompass(cameraPosition.bearing);
            }
        });
    }

    /**
     * Measures the view at its natural size with unspecified specs, lays it out at the origin and
     * returns its drawing cache, a bitmap held by the view.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * Creates the location client, its listener and options, then starts locating with device
     * sensors through setPositioningType.
     */
    private void initPositioning() {

        aMapLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    // Successful fixes are reported as didUpdateUserLocation with the same
                    // both-coordinates-changed rule as the map's own location callback.
                    if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        if (aMapLocation.getLatitude() != currentlatitude && aMapLocation.getLongitude() != currentlongitude) {
                            currentlatitude = aMapLocation.getLatitude();
                            currentlongitude = aMapLocation.getLongitude();
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("latitude", convertToDouble(formatFour.format(aMapLocation.getLatitude()), 0));
                                jsonObject.put("longitude", convertToDouble(formatFour.format(aMapLocation.getLongitude()), 0));
                                jsonObject.put("altitude", aMapLocation.getAltitude());
                                onResult("didUpdateUserLocation", jsonObject.toString());//定位的位置回调
                            } catch (JSONException e) {
                                Log.e(TAG, "初始化定位解析错误 initPositioning：" + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }

                    } else if (aMapLocation.getErrorCode() == 14) {
                        // For error code 14 a toast appears only while the map is visible, and the
                        // client restarts in Hight_Accuracy mode whether or not a network is
                        // available.
                        if (!isNetworkConnected(context)) {
                            if (isMapVisible)
                                customShowToast(context, "当前设备GPS信号差，检测到无网络，无法进行定位!");
                        } else {
                            if (isMapVisible)
                                customShowToast(context, "由于设备当前 GPS 状态差,切换为网络定位!");
                        }
                        setPositioningType(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    } else if (aMapLocation.getErrorCode() == 4) {
                        if (!isNetworkConnected(context)) {
                            // For error code 4 with no network, isPrompted limits the toast to a
                            // single showing.
                            if (isMapVisible && isPrompted) {
                                isPrompted = false;
                                customShowToast(context, "检测到无网络，无法进行定位!");
                            }
                        }
                    }
                }

            }
        };
        // 启动定位
        mLocationClient = new AMapLocationClient(context);
        // A new client is built on every open with positioning; close and onDestroy stop the
        // current one.
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mLocationClient.setLocationListener(aMapLocationListener);
        //定位方式 @设备传感器
        setPositioningType(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
    }

    /**
     * Sets a one-second timeout and interval, asks for address data, refuses mock locations,
     * disables the location cache, applies the mode, then starts or restarts the client. Needs
     * initPositioning to have created the client and options first.
     */
    public void setPositioningType(AMapLocationClientOption.AMapLocationMode type) {
        mLocationOption.setHttpTimeOut(1000);
        //设置定位模式
        mLocationOption.setLocationMode(type);
        //设置定位请求时间间隔为1000ms。
        mLocationOption.setInterval(1000);
        // 地址信息
        mLocationOption.setNeedAddress(true);
        // 位置模拟开关
        mLocationOption.setMockEnable(false);
        // 位置缓存
        mLocationOption.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    //判断是否有网络
    public static boolean isNetworkConnected(Context mContext) {
        // True only when an active network exists and reports itself available; a null context
        // gives false.
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Shows a centered short toast while the app is in the foreground and drops a repeat of the
     * last message within 2000 ms: "A" at 0 ms shows, "A" at 1500 is dropped, "A" at 2500 shows,
     * "B" at 2600 shows. Only a toast that is shown updates the stored time and message.
     */
    private void customShowToast(Context context, String msg) {
        //判断应用是否在前台运行
        if (!isForeground(context)) {
            return;
        }
        long curShowTime = System.currentTimeMillis();
        //当提示信息内容改变或提示信息内容相同的时候第二次对于第一次的时间间隔相隔2000的时候才会再次显示
        if (!msg.equals(lastShowMsg) || (curShowTime - lastShowTime > TOAST_DURATION)) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            //把Toast显示在屏幕正中心去
            toast.setGravity(Gravity.CENTER, 0, 0);
            //显示信息
            toast.show();

            lastShowTime = curShowTime;
            lastShowMsg = msg;
        }
    }

    //判断当前的activity是否运行在前台
    private boolean isForeground(Context context) {
        // Foreground means a running process whose name equals the package name has
        // IMPORTANCE_FOREGROUND.
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            //获得当前正在运行的进程
            List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processInfoList) {
                if (runningAppProcessInfo.processName.equals(context.getPackageName())) {
                    if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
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

    //根据图片和文字生成新的图片
    private Bitmap getTextBitmap(Bitmap icon, String text, float size, String color) {
        // Draws text centered on a copy of the icon; a null icon or empty text returns the icon
        // unchanged. The text is cut to five characters plus "...", and for a 100x100 icon with
        // 40x20 text bounds it starts at x (100 - 40 - 2) / 2 = 29 with baseline y (100 + 20) / 2
        // = 60. The source icon is recycled, so callers use only the returned bitmap.
        if (icon == null || text.isEmpty()) {
            return icon;
        }
        // 获取bitmap
        Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        //创建画布
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(icon, 0, 0, null);
        //创建画笔
        Paint paint = new Paint();
        paint.setTextSize(Math.round(size));
        paint.setColor(Color.parseColor(color));
        // 测量文本像素范围
        Rect bounds = new Rect();
        //截取文字（超过5个字符截取）
        text = substringForWidth(text);
        paint.getTextBounds(text, 0, text.length(), bounds);
        //在icon上画文字
        canvas.drawText(text, (float) (icon.getWidth() - bounds.width() - 2) / 2, (float) (icon.getHeight() + bounds.height()) / 2, paint);
        icon.recycle();
        return bitmap;
    }

    /*
     * 字符串超过5个字符时截取并加省略号
     */
    public String substringForWidth(String text) {
        // Counts UTF-16 chars: "abcdefg" becomes "abcde...", while text of five chars or fewer
        // comes back unchanged.
        if (text.length() > 5) {
            return text.substring(0, 5) + "...";
        }
        return text;
    }

    /**
     * Parses a double, returning the default for null, empty or unparsable input.
     */
    public static double convertToDouble(String number, double defaultValue) {
        if (TextUtils.isEmpty(number)) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(number);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Looks up a drawable by name in the app's package; an unknown name gives id 0, and decoding
     * then yields null.
     */
    public static Bitmap getDrawableImage(Context context, String name) {

        ApplicationInfo appInfo = context.getApplicationInfo();
        Resources resources = context.getResources();
        int resID = resources.getIdentifier(name, "drawable", appInfo.packageName);
        return BitmapFactory.decodeResource(resources, resID, new BitmapFactory.Options());
    }

    public void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Serializes points as latitude and longitude objects, keeping their order.
     */
    private JSONArray listToJson(List<LatLng> latLngs) {
        JSONArray jsonArray = new JSONArray();
        for (LatLng latLng : latLngs) {
            JSONObject jsonObject = getJSONObject(new String[]{"latitude", "longitude"}, new Object[]{latLng.latitude, latLng.longitude});
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Serializes offline cities with name, adcode, size and a mapped status: SDK state 6 becomes
     * 0, 1002 becomes 1, 4 becomes 2, 7 becomes 3, and anything else 0. The same mapping is
     * repeated in the offline list methods.
     */
    public JSONArray toCityArray(ArrayList<OfflineMapCity> list) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (int i = 0; i < list.size(); i++) {
            jsonObject = new JSONObject();
            try {
                int complete;
                if (list.get(i).getState() == 6) {
                    complete = 0;
                } else if (list.get(i).getState() == 1002) {
                    complete = 1;
                } else if (list.get(i).getState() == 4) {
                    complete = 2;
                } else if (list.get(i).getState() == 7) {
                    complete = 3;
                } else {
                    complete = 0;
                }
                jsonObject.put("name", list.get(i).getCity());
                jsonObject.put("adcode", list.get(i).getCode());
                jsonObject.put("size", String.valueOf(list.get(i).getSize()));
                jsonObject.put("status", complete);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG, "返回该省内市的信息错误信息错误信息 fin: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Formats a byte count with binary units and two decimals, using '.' as separator; thresholds
     * are strictly greater, so 1024 stays "1024.00B" and 1536 becomes "1.50KB". The input has to
     * fit an int.
     */
    private String formatSize(String str) {
        int sizeInt = Integer.valueOf(str);
        String unit = sizeInt + ".00B";
        double length = sizeInt;
        if (length > Math.pow(2, 30)) {
            unit = String.format(Locale.CHINA, "%.2fGB", length / Math.pow(2, 30));
        } else if (length > Math.pow(2, 20)) {
            unit = String.format(Locale.CHINA, "%.2fMB", length / Math.pow(2, 20));
        } else if (length > Math.pow(2, 10)) {
            unit = String.format(Locale.CHINA, "%.2fKB", length / Math.pow(2, 10));
        }
        return unit;
    }

    /**
     * dp to px with rounding: 10 dp at density 2.75 gives (int)(27.5 + 0.5) = 28.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px to dp with rounding: 90 px at density 3 gives 30.
     */
    public int px2dip(float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * px to sp with rounding: 36 px at scaledDensity 3 gives 12.
     */
    public int px2sp(float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * The compass turns opposite to the map, so bearing 30 gives 330. The animation starts at the
     * last angle and fills after, so the image keeps the new angle, and with no duration set the
     * change appears at once; lastBearing keeps it for the next call.
     */
    private void startIvCompass(float bearing) {
        float compassBearing = 360 - bearing;
        rotateAnimation = new RotateAnimation(
                lastBearing, compassBearing,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        guideimg.startAnimation(rotateAnimation);
        lastBearing = compassBearing;
    }

}
