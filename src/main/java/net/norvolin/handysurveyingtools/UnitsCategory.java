/*
 * Holds one category record: a long id, an integer code, a name and three integer unit codes for
 * the reference, default "from" and default "to" units. It has getters and setters only and does
 * no checking.
 */
package net.norvolin.handysurveyingtools;

public class UnitsCategory {
    private long CategoryID;
    private int Code;
    private String Name;
    /**
     * The three unit fields are plain ints; nothing here ties them to any Unit object or checks
     * that they exist.
     */
    private int ReferenceUnit;
    private int DefaultFromUnit;
    private int DefaultToUnit;

    public UnitsCategory(){

    }

    /**
     * Sets every field except CategoryID, which stays 0 until setCategoryID assigns it; the three
     * unit arguments are stored as given.
     */
    public UnitsCategory(int code, String name, int referenceUnit, int defaultFromUnit, int defaultToUnit)
    {
        Code = code;
        Name = name;
        ReferenceUnit = referenceUnit;
        DefaultFromUnit = defaultFromUnit;
        DefaultToUnit = defaultToUnit;
    }

    public long getCategoryID() {
        return CategoryID;
    }

    public void setCategoryID(long categoryID) {
        CategoryID = categoryID;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getReferenceUnit() {
        return ReferenceUnit;
    }

    public void setReferenceUnit(int referenceUnit) {
        ReferenceUnit = referenceUnit;
    }

    public int getDefaultFromUnit() {
        return DefaultFromUnit;
    }

    public void setDefaultFromUnit(int defaultFromUnit) {
        DefaultFromUnit = defaultFromUnit;
    }

    public int getDefaultToUnit() {
        return DefaultToUnit;
    }

    public void setDefaultToUnit(int defaultToUnit) {
        DefaultToUnit = defaultToUnit;
    }
}
