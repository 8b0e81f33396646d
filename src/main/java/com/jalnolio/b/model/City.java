/*
 * A city with its code, its name, and a pinyin form of the name computed once in the constructor.
 */
package com.jalnolio.b.model;

import com.jalnolio.common.util.PinyinUtil;

import java.io.Serializable;

public class City implements Comparable<City>, Serializable{
    public String cityCode;
    public String cityName;
    public String cityPinyin;

    public City( String cityCode, String cityName ){
        this.cityCode = cityCode;
        this.cityName = cityName;
        cityPinyin = PinyinUtil.getPinyin(cityName);
    }

    /**
     * Cities sort by the string PinyinUtil returned, not by the name itself.
     */
    @Override
    public int compareTo(City another) {
        return cityPinyin.compareTo(another.cityPinyin);
    }
}
