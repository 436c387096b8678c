/*
 * Holds one surveyed point: its identity, the job it belongs to, its coordinates and zone, and
 * observation values such as bearing, distance, zenith angle and instrument and target heights.
 * Each field has a plain getter and setter with no validation, defaulting, or coupling between
 * fields. StakeoutActivity reads the point ID, point number, easting and northing from instances
 * returned by the database helper.
 */
package net.norvolin.handysurveyingtools;

public class SurveyPoint {
    /**
     * Used by StakeoutActivity as the spinner value and as the key passed to getPoint for the back
     * sight.
     */
    private int    nPointID;              // Unique ID
    private int    nJobID;                // ID into jobs table
    /**
     * Shown as the label in the back sight spinner and in the paste menus, converted with
     * Integer.toString.
     */
    private int    nPointNumber;          // Point number
    private String sDescription;          // Description
    private String sSource;               // Source of the point
    private String sCreatedDate;          // Creation date
    private int    nFlags;
    /**
     * Read by the paste menus and by the back sight lookup; the setters accept any double without
     * a range check.
     */
    private double dEasting;              // Coord
    private double dNorthing;             // Coord
    private double dElevation;            // Coord
    private int    nZone;                 // UTM Zone
    private int    nSourcePointID;        // Referenced source point ID
    /**
     * The class fixes no unit or angle format for the observation values; StakeoutActivity formats
     * bearings on its own, through Utils.bearingToStrings.
     */
    private double dBearing;
    private double dDistance;
    private double dZenithAngle;
    private double dInstrumentHeight;
    private double dTargetHeight;


    public int getPointID() {
        return nPointID;
    }

    public void setPointID(int nPointID) {
        this.nPointID = nPointID;
    }

    public int getJobID() {
        return nJobID;
    }

    public void setJobID(int nJobID) {
        this.nJobID = nJobID;
    }

    public int getPointNumber() {
        return nPointNumber;
    }

    public void setPointNumber(int nPointNumber) {
        this.nPointNumber = nPointNumber;
    }

    public String getDescription() { return sDescription; }

    public void setDescription(String sDescription) { this.sDescription = sDescription; }

    public String getSource() { return sSource; }

    public void setSource(String sSource) { this.sSource = sSource; }

    public String getCreatedDate() { return sCreatedDate; }

    public void setCreatedDate(String sCreatedDate) { this.sCreatedDate = sCreatedDate; }

    public int getFlags() { return nFlags; }

    public void setFlags(int nFlags) { this.nFlags = nFlags; }

    public double getEasting() { return dEasting; }

    public void setEasting(double dEasting) { this.dEasting = dEasting; }

    public double getNorthing() {
        return dNorthing;
    }

    public void setNorthing(double dNorthing) {
        this.dNorthing = dNorthing;
    }

    public double getElevation() {
        return dElevation;
    }

    public void setElevation(double dElevation) {
        this.dElevation = dElevation;
    }

    public int getZone() {
        return nZone;
    }

    public void setZone(int nZone) {
        this.nZone = nZone;
    }

    public int getSourcePointID() {
        return nSourcePointID;
    }

    public void setSourcePointID(int nSourcePointID) {
        this.nSourcePointID = nSourcePointID;
    }

    public double getBearing() {
        return dBearing;
    }

    public void setBearing(double dBearing) {
        this.dBearing = dBearing;
    }

    public double getDistance() {
        return dDistance;
    }

    public void setDistance(double dDistance) {
        this.dDistance = dDistance;
    }

    public double getZenithAngle() {
        return dZenithAngle;
    }

    public void setZenithAngle(double dZenithAngle) {
        this.dZenithAngle = dZenithAngle;
    }

    public double getInstrumentHeight() {
        return dInstrumentHeight;
    }

    public void setInstrumentHeight(double dInstrumentHeight) {
        this.dInstrumentHeight = dInstrumentHeight;
    }

    public double getTargetHeight() { return dTargetHeight; }

    public void setTargetHeight(double dTargetHeight) {
        this.dTargetHeight = dTargetHeight;
    }

}
