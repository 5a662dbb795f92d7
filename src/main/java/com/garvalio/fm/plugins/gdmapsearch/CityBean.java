/*
 * Holds one district's adcode and name, plus the first-letter pinyin that MapSearchApi sorts city
 * lists by.
 */
package com.garvalio.fm.plugins.gdmapsearch;

/**
 * 查询城市数据bean
 */
public class CityBean {
    public String adcode;
    public String name;
    public String pinyin;

    public CityBean(String adcode, String name, String pinyin) {
        this.adcode = adcode;
        this.name = name;
        this.pinyin = pinyin;
    }
}
