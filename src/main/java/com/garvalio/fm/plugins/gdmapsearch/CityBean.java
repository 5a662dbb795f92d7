package com.garvalio.fm.plugins.gdmapsearch;

/**
 * 查询城市数据bean
 */
public class CityBean {
    public String adcode;
    public String name;
    public String pinyi;

    public CityBean(String adcode, String name, String pinyi) {
        this.adcode = adcode;
        this.name = name;
        this.pinyi = pinyi;
    }
}
