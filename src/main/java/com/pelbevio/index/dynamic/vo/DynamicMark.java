/*
 * Holds a comment, a dynamic id and a selected list position as a Parcelable value, so the three
 * fields can travel inside an Intent or Bundle and be rebuilt on the other side. Fields are set
 * only through the constructors and read through getters.
 */
package com.pelbevio.index.dynamic.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class DynamicMark implements Parcelable{

    private String comment;
    private int dynamicId;//动态id
    private int selectedPosition;
    
    /**
     * Leaves comment null and both ints at 0.
     */
    public DynamicMark (){
        
    }
    public DynamicMark(String comment, int dynamicId, int selectedPostion) {
        super();
        this.comment = comment;
        this.dynamicId = dynamicId;
        this.selectedPosition=selectedPostion;
    }
    
    /**
     * Reads in the exact order writeToParcel writes (int, int, string); changing one order without
     * the other would swap selectedPosition and dynamicId.
     */
    protected DynamicMark(Parcel in) {
        selectedPosition = in.readInt();
        dynamicId = in.readInt();
        comment = in.readString();
    }

    public String getComment() {
        return comment;
    }

    public int getDynamicId() {
        return dynamicId;
    }
    
    public int getSelectedPosition(){
        return selectedPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selectedPosition);
        dest.writeInt(dynamicId);
        dest.writeString(comment);
    }
    
    public static final Creator<DynamicMark> CREATOR = new Creator<DynamicMark>() {
        @Override
        public DynamicMark createFromParcel(Parcel p) {
            return new DynamicMark(p);
        }
        @Override
        public DynamicMark[] newArray(int size) {
            return new DynamicMark[size];
        }
    }; 
    
}
