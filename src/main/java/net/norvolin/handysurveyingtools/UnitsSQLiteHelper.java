package net.norvolin.handysurveyingtools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Owns the UnitsDB database, which holds the Categories and Units tables. Every write method opens
 * its own connection and closes it before returning.
 */
public class UnitsSQLiteHelper extends SQLiteOpenHelper {

    // Database information
    private static final int DATABASE_VERSION = 1;
    /**
     * Raising DATABASE_VERSION runs onUpgrade, which drops both tables and recreates them with no
     * rows.
     */
    private static final String DATABASE_NAME = "UnitsDB";

    /**
     * Column order here and in CREATE TABLE fixes the cursor indices the read methods use, from 0
     * for the row id to 5 for the last column.
     */
    private static final String[] CATEGORIES_COLUMNS = {"CategoryID", "Code", "Name", "ReferenceUnit", "DefaultFromUnit", "DefaultToUnit"};
    private static final String[] UNITS_COLUMNS = {"UnitsID", "Code", "CategoryCode", "Name", "OffsetToRefUnit", "ScaleToRefUnit"};

    public UnitsSQLiteHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet; dropAllTables
     * and onUpgrade also call it to rebuild the schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_CATEGORIES_TABLE = "CREATE TABLE Categories ( " +
                "CategoryID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Code INTEGER, " +
                "Name TEXT, " +
                "ReferenceUnit INTEGER, " +
                "DefaultFromUnit INTEGER, " +
                "DefaultToUnit INTEGER )";

        // ScaleToRefUnit is TEXT so long factors keep every digit they were given, while
        // OffsetToRefUnit is stored as a float.
        String CREATE_UNITS_TABLE = "CREATE TABLE Units ( " +
                "UnitID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Code INTEGER, " +
                "CategoryCode INTEGER, " +
                "Name TEXT, " +
                "OffsetToRefUnit FLOAT, " +
                "ScaleToRefUnit TEXT )";

        // Create categories table
        db.execSQL(CREATE_CATEGORIES_TABLE);

        // Create units table
        db.execSQL(CREATE_UNITS_TABLE);
    }

    /**
     * Leaves both tables empty, so every category and unit must be added again afterwards.
     */
    public void dropAllTables()
    {
        Log.d("dropAllTables", "");
        SQLiteDatabase db = this.getWritableDatabase();

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS Categories");
        db.execSQL("DROP TABLE IF EXISTS Units");

        // Re-create tables
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS Categories");
        db.execSQL("DROP TABLE IF EXISTS Units");

        // Re-create tables
        onCreate(db);
    }

    /**
     * CategoryID comes from AUTOINCREMENT and the category's own number goes in Code. Returns the
     * new row id, or -1 if the insert fails.
     */
    public long addCategory(UnitsCategory category)
    {
        // Get Access to Database
        SQLiteDatabase db = this.getWritableDatabase();

        // How to insert data
        ContentValues values = new ContentValues();
        values.put("Code", category.getCode());
        values.put("Name", category.getName());
        values.put("ReferenceUnit", category.getReferenceUnit());
        values.put("DefaultFromUnit", category.getDefaultFromUnit());
        values.put("DefaultToUnit", category.getDefaultToUnit());

        // Insert new row
        long CategoryID = db.insert("Categories", null, values);

        db.close();

        return CategoryID;
    }

    /**
     * Looks the category up by Code, not by CategoryID.
     */
    public UnitsCategory getCategory(int code)
    {
        //get access to database
        SQLiteDatabase db = this.getReadableDatabase();

        //build query
        Cursor cursor = db.query("Categories", CATEGORIES_COLUMNS, " Code = ?", new String[] { String.valueOf(code) }, null, null, null, null);

        //if we got results, get the first one
        if (cursor != null)
            cursor.moveToFirst();

        // Build object
        UnitsCategory category = new UnitsCategory();
        // Integer columns are read back as strings and parsed.
        category.setCategoryID(Integer.parseInt(cursor.getString(0)));
        category.setCode(Integer.parseInt(cursor.getString(1)));
        category.setName(cursor.getString(2));
        category.setReferenceUnit(Integer.parseInt(cursor.getString(3)));
        category.setDefaultFromUnit(Integer.parseInt(cursor.getString(4)));
        category.setDefaultToUnit(Integer.parseInt(cursor.getString(5)));

        cursor.close();
        return category;
    }

    /**
     * Returns an empty list when the table has no rows.
     */
    public List<UnitsCategory> getAllCategories()
    {
        List<UnitsCategory> categoryList = new LinkedList<UnitsCategory>();

        // Build query
        String query = "SELECT * FROM Categories";

        // Get reference to write database
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // go over each row, build object and add it to the list
        UnitsCategory category = null;
        if (cursor.moveToFirst())
        {
            do {
                category = new UnitsCategory();
                // These indices follow the CREATE TABLE order, because SELECT * returns columns in
                // table order.
                category.setCategoryID(Integer.parseInt(cursor.getString(0)));
                category.setCode(Integer.parseInt(cursor.getString(1)));
                category.setName(cursor.getString(2));
                category.setReferenceUnit(Integer.parseInt(cursor.getString(3)));
                category.setDefaultFromUnit(Integer.parseInt(cursor.getString(4)));
                category.setDefaultToUnit(Integer.parseInt(cursor.getString(5)));

                // Add category to list
                categoryList.add(category);
            } while (cursor.moveToNext());
        }

        // Return list
        cursor.close();
        return categoryList;
    }

    // Updating single category
    public int updateCategory(UnitsCategory category)
    {
        // Get a reference to the database
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a ContentValues object containing the new data
        ContentValues values = new ContentValues();
        // The row to change is chosen by CategoryID, not Code. Returns the number of rows changed,
        // which is 0 when none matches.
        values.put("Code", category.getCode());
        values.put("Name", category.getName());
        values.put("ReferenceUnit", category.getReferenceUnit());
        values.put("DefaultFromUnit", category.getDefaultFromUnit());
        values.put("DefaultToUnit", category.getDefaultToUnit());

        // Updating row
        int i = db.update("Categories", //table
                values, // column/value
                "CategoryID = ?", // selections
                new String[] { String.valueOf(category.getCategoryID()) }); //selection args

        // close
        db.close();

        return i;
    }

    /**
     * Returns the new UnitID, or -1 if the insert fails.
     */
    public long addUnit(Unit unit)
    {
        // Get Access to Database
        SQLiteDatabase db = this.getWritableDatabase();

        // How to insert data
        ContentValues values = new ContentValues();
        values.put("Code", unit.getCode());
        values.put("CategoryCode", unit.getCategoryCode());
        values.put("Name", unit.getName());
        values.put("OffsetToRefUnit", unit.getOffsetToRefUnit());
        values.put("ScaleToRefUnit", unit.getScaleToRefUnit());

        // Insert new row
        long UnitID = db.insert("Units", null, values);

        db.close();

        return UnitID;
    }

    /**
     * Returns the first row matching both the category code and the unit code, or null when none
     * matches.
     */
    public Unit getUnit(int categoryCode, int unitCode)
    {
        // Build query
        String query = "SELECT * FROM Units WHERE CategoryCode = " + Integer.toString(categoryCode) +
                " AND Code = " + Integer.toString(unitCode);

        // Get reference to write database
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // build object from the first row, if any
        Unit unit = null;
        if (cursor.moveToFirst())
        {
                unit = new Unit();
                unit.setUnitID(Integer.parseInt(cursor.getString(0)));
                unit.setCode(Integer.parseInt(cursor.getString(1)));
                unit.setCategoryCode(Integer.parseInt(cursor.getString(2)));
                unit.setName(cursor.getString(3));
                // The offset is read as a double, while the scale is kept as the stored string.
                unit.setOffsetToRefUnit(cursor.getDouble(4));
                unit.setScaleToRefUnit(cursor.getString(5));
        }

        // Return unit, or null if not found
        cursor.close();
        return unit;

    }

    /**
     * Returns an empty list when the category has no units.
     */
    public List<Unit> getAllUnitsForCategory(int categoryCode)
    {
        List<Unit> unitList = new LinkedList<Unit>();

        // Build query
        String query = "SELECT * FROM Units WHERE CategoryCode = " + Integer.toString(categoryCode);

        // Get reference to write database
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // go over each row, build object and add it to the list
        Unit unit = null;
        if (cursor.moveToFirst())
        {
            do {
                unit = new Unit();
                unit.setUnitID(Integer.parseInt(cursor.getString(0)));
                unit.setCode(Integer.parseInt(cursor.getString(1)));
                unit.setCategoryCode(Integer.parseInt(cursor.getString(2)));
                unit.setName(cursor.getString(3));
                unit.setOffsetToRefUnit(cursor.getDouble(4));
                unit.setScaleToRefUnit(cursor.getString(5));

                // Add unit to list
                unitList.add(unit);
            } while (cursor.moveToNext());
        }

        // Return list
        cursor.close();
        return unitList;
    }

    // Updating single unit
    public int updateUnit(Unit unit)
    {
        // Get a reference to the database
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a ContentValues object containing the new data
        ContentValues values = new ContentValues();
        // The row to change is chosen by UnitID. Returns the number of rows changed.
        values.put("Code", unit.getCode());
        values.put("CategoryCode", unit.getCategoryCode());
        values.put("Name", unit.getName());
        values.put("OffsetToRefUnit", unit.getOffsetToRefUnit());
        values.put("ScaleToRefUnit", unit.getScaleToRefUnit());

        // Updating row
        int i = db.update("Units", //table
                values, // column/value
                "UnitID = ?", // selections
                new String[] { String.valueOf(unit.getUnitID()) }); //selection args

        // close
        db.close();

        return i;
    }

    /**
     * Deletes by row id; when no row matches, nothing changes.
     */
    public void deleteUnit(long UnitID)
    {
        // Get a reference to the database
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("Units",
                "UnitID = ?",
                new String[] { String.valueOf(UnitID) });

        // close
        db.close();
    }

}
