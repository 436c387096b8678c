/*
 * Holds one unit record: a long id, an integer code and category code, a name, a double offset and
 * a scale kept as a String. It has getters and setters only, with no checks or conversions.
 */
package net.norvolin.handysurveyingtools;

public class Unit {
    private long UnitID;
    private int Code;
    private String Name;
    private int CategoryCode;
    private double OffsetToRefUnit;
    /**
     * Unlike the double offset, the scale is held as text, so any numeric use must parse it first.
     */
    private String ScaleToRefUnit;

    public Unit(){

    }

    /**
     * Sets every field except UnitID, which stays 0 until setUnitID assigns it.
     */
    public Unit(int code, int categoryCode, String name, double offsetToRefUnit, String scaleToRefUnit)
    {
        Code = code;
        CategoryCode = categoryCode;
        Name = name;
        OffsetToRefUnit = offsetToRefUnit;
        ScaleToRefUnit = scaleToRefUnit;
    }

    /**
     * UnitID is a long, while the code and category code are ints.
     */
    public long getUnitID() {
        return UnitID;
    }

    public void setUnitID(long unitID) {
        UnitID = unitID;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public int getCategoryCode() {
        return CategoryCode;
    }

    public void setCategoryCode(int categoryCode) {
        CategoryCode = categoryCode;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public double getOffsetToRefUnit() {
        return OffsetToRefUnit;
    }

    public void setOffsetToRefUnit(double offsetToRefUnit) {
        OffsetToRefUnit = offsetToRefUnit;
    }

    public String getScaleToRefUnit() {
        return ScaleToRefUnit;
    }

    public void setScaleToRefUnit(String scaleToRefUnit) {
        ScaleToRefUnit = scaleToRefUnit;
    }
}
