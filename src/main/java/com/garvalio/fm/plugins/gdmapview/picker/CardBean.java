/*
 * Immutable picker entry holding an id, a card number and a position; the card number is also the
 * text the wheel shows.
 */
package com.garvalio.fm.plugins.gdmapview.picker;

/**
 * 选择器的一项：编号、名称和坐标
 */
public class CardBean {

    private final String id;
    private final String cardNo;
    /**
     * Latitude and longitude are kept as text and are never parsed here.
     */
    private final String lat;
    private final String lon;

    public CardBean(String id, String cardNo, String lat, String lon) {
        this.id = id;
        this.cardNo = cardNo;
        this.lat = lat;
        this.lon = lon;
    }

    public String getId() {
        return id;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    // 滚轮上显示的文字
    @Override
    public String toString() {
        return cardNo;
    }
}
