/*
 * Mutable pair of a marker id and a rotation angle; the angle defaults to 0 and the id to null
 * until set.
 */
package com.garvalio.fm.plugins.gdmapview;

public class MarkerOptionsBean {

    private String markerId;
    private float rotateAngle;

    public String getMarkerId() {
        return markerId;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }
}
