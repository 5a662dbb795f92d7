// Stand-in for the AMap 3D map SDK's CameraUpdate: a change of the camera, applied by the map.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition apply(AMap map, CameraPosition current);
}
