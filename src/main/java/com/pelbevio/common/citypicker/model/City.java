package com.pelbevio.common.citypicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city of the city picker: its name (as the location service spells it, e.g. "北京市"), its
 * name in pinyin (used to sort and index the list) and its administrative code.
 */
public class City implements Parcelable {

    private final String name;
    private final String pinyin;
    private final String code;

    public City(String name, String pinyin, String code) {
        this.name = name;
        this.pinyin = pinyin;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(pinyin);
        dest.writeString(code);
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            return new City(source.readString(), source.readString(), source.readString());
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
