// Stand-in for the Baidu location SDK (com.baidu.location), written from this app's calls; not the SDK's code.
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** One location fix: its kind, coordinates, address parts and nearby places. */
public class BDLocation implements Parcelable {

    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private int locType;
    private double latitude;
    private double longitude;
    private String country;
    private String province;
    private String city;
    private String district;
    private String addrStr;
    private List<Poi> poiList;

    public BDLocation() {
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    /** The whole address, country first. */
    public String getAddrStr() {
        return addrStr;
    }

    /** Sets the address parts; the whole address is their concatenation. */
    public void setAddress(String country, String province, String city, String district) {
        this.country = country;
        this.province = province;
        this.city = city;
        this.district = district;
        // A municipality is its own province: its name is not repeated.
        this.addrStr = country + province + (city.equals(province) ? "" : city) + district;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }

    public void setPoiList(List<Poi> poiList) {
        this.poiList = poiList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This stub parcels only the kind, coordinates, address parts, whole address and nearby
        // places, while the SDK's BDLocation also carries values such as radius, altitude and
        // speed.
        dest.writeInt(locType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(country);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(addrStr);
        dest.writeTypedList(poiList);
    }

    public static final Creator<BDLocation> CREATOR = new Creator<BDLocation>() {
        @Override
        public BDLocation createFromParcel(Parcel source) {
            BDLocation location = new BDLocation();
            location.locType = source.readInt();
            location.latitude = source.readDouble();
            location.longitude = source.readDouble();
            location.country = source.readString();
            location.province = source.readString();
            location.city = source.readString();
            location.district = source.readString();
            location.addrStr = source.readString();
            ArrayList<Poi> pois = source.createTypedArrayList(Poi.CREATOR);
            location.poiList = pois;
            return location;
        }

        @Override
        public BDLocation[] newArray(int size) {
            return new BDLocation[size];
        }
    };
}
