/*
 * A place type pairs a numeric id with a label. equals and hashCode use only the id, so two types
 * with the same id and different labels count as one in sets and maps.
 */
package com.valralor.mobitrip.places;

public class PlaceType {
    /**
     * Negative ids mark types created locally; addMyPlace uses -3.
     */
    public static final int STATIC_LOCAL_FAVORITE_PLACE_TYPE_ID=-1;
    public static final int STATIC_LOCAL_UNKNOWN_PLACE_TYPE_ID=-2;
    public static final int STATIC_LOCAL_MY_PLACE_TYPE_ID=-3;
    private int typeId;
    private String label;

    public int getTypeId() { return typeId;}
    public String getLabel() {return label;}
    
    public PlaceType(int typeId, String label){
        this.typeId=typeId;
        this.label=label;
    } 
    
    @Override
    public boolean equals(Object o) {
        boolean result=false;
        if(o instanceof PlaceType){
            PlaceType pt=(PlaceType)o;
            if(pt.getTypeId()==typeId){
                result=true;
            }
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        return typeId;
    }
}
