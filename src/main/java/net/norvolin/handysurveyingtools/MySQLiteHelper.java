/*
 * Stores survey jobs and their points in a local SQLite database with two tables, Jobs and
 * SurveyPoints, linked by the JobID column in each point row. Each write method opens the writable
 * database, builds a ContentValues from the model object's getters, and closes the database after
 * the insert, update or delete. Read methods query by ID, by job and point number, or by job. They
 * rebuild Job or SurveyPoint objects by reading cursor columns by position, so the column order in
 * onCreate is part of the contract. Two helpers work over the points of one job: one finds the
 * next point number and one finds the point nearest a coordinate.
 */
package net.norvolin.handysurveyingtools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * here drops both tables and every row in them.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * File name of the database in the app's private storage; changing it makes the helper start
     * from an empty database instead of opening the existing one.
     */
    private static final String DATABASE_NAME = "SurveysDB";

    /**
     * No CursorFactory is passed, so default cursors are used; the database file is opened or
     * created only on the first getWritableDatabase or getReadableDatabase call.
     */
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet; dropAllTables and
     * onUpgrade call it directly after dropping tables. The column order here fixes the cursor
     * indices that getJob, getAllJobs and the point readers use.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL statement to create Jobs table
        String CREATE_Jobs_table = "CREATE TABLE Jobs ( " +
                "JobID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Name TEXT, " +
                "Description TEXT, " +
                "Settings TEXT, " +
                "CreatedDate TEXT,"+
                "Flags INTEGER )";
        db.execSQL(CREATE_Jobs_table);

        // Column positions 0 to 16 follow this order, and every point reader depends on it; JobID
        // holds the owning job's key but is declared as a plain INTEGER.
        String JobSurveyPoints_table = "CREATE TABLE SurveyPoints ( " +
                "PointID INTEGER PRIMARY KEY AUTOINCREMENT, JobID INTEGER, "+
                "PointNumber INTEGER, Description TEXT, Source TEXT, CreatedDate TEXT, "+
                "Flags INTEGER, Easting REAL, Northing REAL, Elevation REAL, Zone INTEGER, "+
                "SourcePointID INTEGER, Bearing REAL, Distance REAL, ZenithAngle REAL, "+
                "InstrumentHeight REAL, TargetHeight REAL )";
        db.execSQL(JobSurveyPoints_table);
    }

    /**
     * Erases all jobs and points by dropping both tables and recreating them on the same writable
     * connection, which is left open afterwards.
     */
    public void dropAllTables()
    {
        Log.d("dropAllTables", "");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS Jobs");
        db.execSQL("DROP TABLE IF EXISTS SurveyPoints");
        onCreate(db);
    }

    /**
     * Rows are not migrated: on an upgrade from oldVersion to newVersion, all jobs and points are
     * discarded and the empty schema is rebuilt.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS Jobs");
        db.execSQL("DROP TABLE IF EXISTS SurveyPoints");

        // create fresh tables
        this.onCreate(db);
    }

    /**
     * JobID is left out, so SQLite's AUTOINCREMENT assigns it; returns that new row ID, or -1 if
     * the insert fails, as SQLiteDatabase.insert does. The ID stored in the passed Job object is
     * not updated.
     */
    public long addJob(Job job)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Name", job.getName());
        values.put("Description", job.getDescription());
        values.put("Settings", job.getSettings());
        values.put("CreatedDate", job.getCreatedDate());
        values.put("Flags", job.getFlags());

        // 3. insert
        long newRowID = db.insert("Jobs", // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        // 4. close
        db.close();

        return newRowID;
    }

    /**
     * Projection for getJob, in the same order as the table, so the positional reads there line up
     * with it.
     */
    private static final String[] JOBS_COLUMNS = {
            "JobID",
            "Name",
            "Description",
            "Settings",
            "CreatedDate",
            "Flags"
    };

    /**
     * The ID is bound as a text argument to the selection; at most one row can match because JobID
     * is the primary key.
     */
    public Job getJob(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                "Jobs", // a. table
                JOBS_COLUMNS, // b. column names
                " JobID = ?", // c. selections
                new String[] { String.valueOf(id) }, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. Limit

        // 3. if we got results get the first one; null when no job has this ID, as callers
        // check
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }

        // 4. build job object
        Job job = new Job();

        // Column 0 is the integer key, read back as its decimal text and parsed, so "42" gives 42.
        job.setJobID(Integer.parseInt(cursor.getString(0)));
        job.setName(cursor.getString(1));
        job.setDescription(cursor.getString(2));
        job.setSettings(cursor.getString(3));
        job.setCreatedDate(cursor.getString(4));
        job.setFlags(cursor.getInt(5));

        cursor.close();
        return job;
    }

    /**
     * Returns every job in whatever order SQLite yields rows, since there is no ORDER BY; an empty
     * table gives an empty list, not null.
     */
    public List<Job> getAllJobs() {
        List<Job> jobs = new LinkedList<Job>();

        // build the query
        String query = "SELECT * FROM Jobs";

        // get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // go over each row, build job and add it to list
        Job job = null;
        // moveToFirst is false for an empty result, which skips the loop so no Job is built.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                job = new Job();
                job.setJobID(Integer.parseInt(cursor.getString(0)));
                job.setName(cursor.getString(1));
                job.setDescription(cursor.getString(2));
                job.setSettings(cursor.getString(3));
                job.setCreatedDate(cursor.getString(4));
                job.setFlags(cursor.getInt(5));

                // Add job to jobs
                jobs.add(job);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return jobs;
    }

    /**
     * Rewrites every non-key column of the row whose JobID equals job.getJobID(); returns the
     * number of rows changed, which is 0 when no job has that ID.
     */
    public int updatejob(Job job)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put("Name", job.getName()); // get name
        values.put("Description", job.getDescription()); // get desc
        values.put("Settings", job.getSettings());
        values.put("CreatedDate", job.getCreatedDate());
        values.put("Flags", job.getFlags());

        // 3. updating row
        int i = db.update("Jobs", //table
                values, // column/value
                "JobID = ?", // selections
                new String[] { String.valueOf(job.getJobID()) }); //selection args

        // 4. close
        db.close();

        return i;

    }

    // Deleting single job
    public void deleteJob(long id)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete("Jobs", //table name
                "JobID = ?",  // selections
                new String[] { String.valueOf(id) }); //selections args

        // 3. close
        db.close();
    }

    /**
     * PointID is left out, so SQLite assigns it; returns the new PointID, or -1 on failure. JobID
     * and PointNumber are stored as given, with no check that the job exists or that the number is
     * unused within it.
     */
    public long addPoint(SurveyPoint pt)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("JobID", pt.getJobID());
        values.put("PointNumber", pt.getPointNumber());
        values.put("Description", pt.getDescription());
        values.put("Source", pt.getSource());
        values.put("CreatedDate", pt.getCreatedDate());
        values.put("Flags", pt.getFlags());
        values.put("Easting", pt.getEasting());
        values.put("Northing", pt.getNorthing());
        values.put("Elevation", pt.getElevation());
        values.put("Zone", pt.getZone());
        values.put("SourcePointID", pt.getSourcePointID());
        values.put("Bearing", pt.getBearing());
        values.put("Distance", pt.getDistance());
        values.put("ZenithAngle", pt.getZenithAngle());
        values.put("InstrumentHeight", pt.getInstrumentHeight());
        values.put("TargetHeight", pt.getTargetHeight());

        // 3. insert
        long newRowID = db.insert("SurveyPoints", // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        // 4. close
        db.close();

        return newRowID;
    }

    /**
     * The long ID is cast to int and written into the query text; returns null when no row has
     * this PointID.
     */
    public SurveyPoint getPoint(long pointID) {
        // 1. build the query
        String query = "SELECT * FROM SurveyPoints WHERE PointID = " + Integer.toString((int)pointID);

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. build point from the first row
        SurveyPoint pt = null;
        if (cursor != null && cursor.moveToFirst())
        {
            pt = new SurveyPoint();
            // Integer columns are read as text and parsed, and REAL columns are read with
            // getDouble; parseInt needs each parsed column to hold a number, and a NULL there
            // throws NumberFormatException.
            pt.setPointID(Integer.parseInt(cursor.getString(0)));
            pt.setJobID(Integer.parseInt(cursor.getString(1)));
            pt.setPointNumber(Integer.parseInt(cursor.getString(2)));
            pt.setDescription(cursor.getString(3));
            pt.setSource(cursor.getString(4));
            pt.setCreatedDate(cursor.getString(5));
            pt.setFlags(Integer.parseInt(cursor.getString(6)));
            pt.setEasting(cursor.getDouble(7));
            pt.setNorthing(cursor.getDouble(8));
            pt.setElevation(cursor.getDouble(9));
            pt.setZone(Integer.parseInt(cursor.getString(10)));
            pt.setSourcePointID(Integer.parseInt(cursor.getString(11)));
            pt.setBearing(cursor.getDouble(12));
            pt.setDistance(cursor.getDouble(13));
            pt.setZenithAngle(cursor.getDouble(14));
            pt.setInstrumentHeight(cursor.getDouble(15));
            pt.setTargetHeight(cursor.getDouble(16));

        }

        cursor.close();
        return pt;
    }

    /**
     * Finds a point by its job and point number; if several rows share the pair, only the first
     * row returned is used, and null comes back when none match.
     */
    public SurveyPoint getPointByNumber(int jobID, int pointNumber) {
        // 1. build the query
        String query = "SELECT * FROM SurveyPoints WHERE JobID = " + Integer.toString(jobID) +
                           " AND PointNumber = " + Integer.toString(pointNumber);

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. build point from the first row
        SurveyPoint pt = null;
        if (cursor != null && cursor.moveToFirst())
        {
            pt = new SurveyPoint();
            pt.setPointID(Integer.parseInt(cursor.getString(0)));
            pt.setJobID(Integer.parseInt(cursor.getString(1)));
            pt.setPointNumber(Integer.parseInt(cursor.getString(2)));
            pt.setDescription(cursor.getString(3));
            pt.setSource(cursor.getString(4));
            pt.setCreatedDate(cursor.getString(5));
            pt.setFlags(Integer.parseInt(cursor.getString(6)));
            pt.setEasting(cursor.getDouble(7));
            pt.setNorthing(cursor.getDouble(8));
            pt.setElevation(cursor.getDouble(9));
            pt.setZone(Integer.parseInt(cursor.getString(10)));
            pt.setSourcePointID(Integer.parseInt(cursor.getString(11)));
            pt.setBearing(cursor.getDouble(12));
            pt.setDistance(cursor.getDouble(13));
            pt.setZenithAngle(cursor.getDouble(14));
            pt.setInstrumentHeight(cursor.getDouble(15));
            pt.setTargetHeight(cursor.getDouble(16));
        }

        cursor.close();
        return pt;
    }

    /**
     * Returns all points whose JobID matches, in no specified order, or an empty list for a job
     * with no points; the two helpers below scan this list.
     */
    public List<SurveyPoint> getAllPointsForJob(int jobID) {
        List<SurveyPoint> points = new LinkedList<SurveyPoint>();

        // build the query
        String query = "SELECT * FROM SurveyPoints WHERE JobID = " + Integer.toString(jobID);

        // get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // go over each row, build point and add it to list
        SurveyPoint pt = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                pt = new SurveyPoint();
                pt.setPointID(Integer.parseInt(cursor.getString(0)));
                pt.setJobID(Integer.parseInt(cursor.getString(1)));
                pt.setPointNumber(Integer.parseInt(cursor.getString(2)));
                pt.setDescription(cursor.getString(3));
                pt.setSource(cursor.getString(4));
                pt.setCreatedDate(cursor.getString(5));
                pt.setFlags(Integer.parseInt(cursor.getString(6)));
                pt.setEasting(cursor.getDouble(7));
                pt.setNorthing(cursor.getDouble(8));
                pt.setElevation(cursor.getDouble(9));
                pt.setZone(Integer.parseInt(cursor.getString(10)));
                pt.setSourcePointID(Integer.parseInt(cursor.getString(11)));
                pt.setBearing(cursor.getDouble(12));
                pt.setDistance(cursor.getDouble(13));
                pt.setZenithAngle(cursor.getDouble(14));
                pt.setInstrumentHeight(cursor.getDouble(15));
                pt.setTargetHeight(cursor.getDouble(16));

                // Add point to points
                points.add(pt);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return points;
    }

    /**
     * Returns one past the highest point number in the job, so gaps are not reused. For example,
     * numbers 3, 7 and 5 sort to 3, 5, 7 and give 8, and a job with no points gives 1.
     */
    public int getNextDefaultPointNumberForJob(int jobID)
    {
        List<SurveyPoint> points = getAllPointsForJob(jobID);
        int count = points.size();
        List<Integer> pointNumbers = new ArrayList<>();
        for (int i = 0; i < count; ++i)
            pointNumbers.add(points.get(i).getPointNumber());
        count = pointNumbers.size();

        if(count == 0)
            return 1;

        // After an ascending sort, the last element is the largest point number.
        Collections.sort(pointNumbers);

        return (pointNumbers.get(count-1) + 1);
    }

    /**
     * Returns the PointID of the point nearest easting e and northing n by planar distance,
     * ignoring elevation and zone, or -1 when that nearest point is farther than maxDist. For
     * example, a point at (3, 4) is 5 from (0, 0), so maxDist 10 returns its ID and maxDist 4
     * returns -1.
     */
    public int findClosestPoint(int jobID, double e, double n, double maxDist)
    {
        List<SurveyPoint> points = getAllPointsForJob(jobID);
        int count = points.size();
        int closestID = -1;
        // Start value larger than the distances expected; with no points it never changes,
        // closestID stays -1, and -1 is returned whatever maxDist is.
        double minD = 10000000000.0;
        for(int i=0;i<count;++i)
        {
            double de = points.get(i).getEasting() - e;
            double dn = points.get(i).getNorthing() - n;
            double d = Math.sqrt((de * de) + (dn * dn));
            // Because the test is <=, a later point at the same distance replaces an earlier one,
            // so ties go to the last point in list order.
            if (d <= minD) {
                minD = d;
                closestID = points.get(i).getPointID();
            }
        }

        if(minD <= maxDist)
            return closestID;

        return -1;
    }


    /**
     * Rewrites every column except PointID for the row matching pt.getPointID(), JobID included,
     * so this can move a point to another job; returns the number of rows changed, 0 if the ID is
     * absent.
     */
    public int updatePoint(SurveyPoint pt)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put("JobID", pt.getJobID());
        values.put("PointNumber", pt.getPointNumber());
        values.put("Description", pt.getDescription());
        values.put("Source", pt.getSource());
        values.put("CreatedDate", pt.getCreatedDate());
        values.put("Flags", pt.getFlags());
        values.put("Easting", pt.getEasting());
        values.put("Northing", pt.getNorthing());
        values.put("Elevation", pt.getElevation());
        values.put("Zone", pt.getZone());
        values.put("SourcePointID", pt.getSourcePointID());
        values.put("Bearing", pt.getBearing());
        values.put("Distance", pt.getDistance());
        values.put("ZenithAngle", pt.getZenithAngle());
        values.put("InstrumentHeight", pt.getInstrumentHeight());
        values.put("TargetHeight", pt.getTargetHeight());

        // 3. updating row
        int i = db.update("SurveyPoints", //table
                values, // column/value
                "PointID = ?", // selections
                new String[] { String.valueOf(pt.getPointID()) }); //selection args

        // 4. close
        db.close();

        return i;

    }

    /**
     * Removes one point by PointID; other rows are untouched, including points whose SourcePointID
     * holds this ID.
     */
    public void deletePoint(long pointID)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete("SurveyPoints", //table name
                "PointID = ?",  // selections
                new String[] { String.valueOf(pointID) }); //selections args

        // 3. close
        db.close();
    }

    /**
     * deleteJob removes only the Jobs row, so points of that job remain in SurveyPoints until this
     * method deletes them by JobID.
     */
    public void deleteAllPointsForJob(long jobID)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete("SurveyPoints", //table name
                "JobID = ?",  // selections
                new String[] { String.valueOf(jobID) }); //selections args

        // 3. close
        db.close();
    }
}
