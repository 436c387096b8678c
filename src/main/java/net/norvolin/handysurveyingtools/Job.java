/*
 * Holds one job's ID, name, description, settings text, creation date string and flags, with a
 * getter and setter for each and no checks on the values.
 */
package net.norvolin.handysurveyingtools;

public class Job {

    private int nJobID;
    private String sName;
    private String sDescription;
    private String sSettings;
    private String sCreatedDate;
    private int nFlags;

    /**
     * Every field keeps its Java default, 0 or null, until its setter is called.
     */
    public Job(  ) {

    }

    public int getJobID() {
        return nJobID;
    }
    public void setJobID( int nID ) {
        nJobID=nID;
    }

    public String getName() {
        return sName;
    }
    public void setName( String s ) {
        sName=s;
    }

    public String getDescription() {
        return sDescription;
    }
    public void setDescription( String sDesc ) {
        sDescription = sDesc;
    }

    public String getSettings() {
        return sSettings;
    }
    public void setSettings( String sSett ) { sSettings = sSett; }

    public String getCreatedDate() {
        return sCreatedDate;
    }
    public void setCreatedDate( String s ) { sCreatedDate = s; }

    public int getFlags() {
        return nFlags;
    }
    public void setFlags( int n ) {
        nFlags=n;
    }

}
