/*
 * Stores user-defined categories, formula groups, formulas and their variables in four SQLite
 * tables, and reads them back as Category, FormulaGroup, Formula and Variable objects. The tables
 * form a hierarchy (category, then group, then formula, then variable), linked only by id columns
 * that this code fills and queries; the schema has no foreign keys, so every cascade is done by
 * hand. Deletes walk down the hierarchy, removing children before the parent row. A variable's
 * default value is packed into its description column as a "%%value%%" prefix on write and split
 * off again on read. Export writes one group as indented, semicolon-separated text lines.
 */
package net.norvolin.customformulas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Every public method gets its own database handle from getWritableDatabase or
 * getReadableDatabase, so callers need no setup beyond constructing the helper with a Context.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	//*** DATABASE VERSION ***
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "FormulaDB";

	// Tables names
	private static final String TABLE_CATEGORIES = 	"Categories";
	/**
	 * Table names are joined straight into SQL strings, both in the CREATE statements and in the
	 * raw SELECT queries, so renaming one means renaming it everywhere it is concatenated.
	 */
	private static final String TABLE_FORMULASGROUPS = 		"FormulaGroups";
	private static final String TABLE_FORMULAS = 	"Formulas";
	private static final String TABLE_VARIABLES = 	"Variables";

	// Categories Table Columns names
	private static final String KEY_CATEGORYID = 		"CategoryID";
	private static final String KEY_CATEGORYNAME = 		"Name";

	// FormulaGroups Table Columns names
	private static final String KEY_FORMULAGROUPID = 		"FormulaGroupID";
	private static final String KEY_FORMULAGROUPNAME = 		"Name";
	/**
	 * Holds the owning category's id. deleteCategory and getAllFormulaGroupsForCategory find a
	 * category's groups by this value alone.
	 */
	private static final String KEY_CATEGORYIDFROMG = 		"CategoryID";
	private static final String KEY_DESCFROMG = 		"Description";

	// Formulas Table Columns names
	private static final String KEY_FORMULAID = 	"FormulaID";
	private static final String KEY_FORMULANAME = 	"Name";
	/**
	 * Holds the owning group's id; formulas are found and cascade-deleted by this value.
	 */
	private static final String KEY_FORMULAGROUPIDFROMF = 	"FormulaGroupID";
	private static final String KEY_FORMULAEXPRESSION = 	"Expression";
	private static final String KEY_OUTPUTNAME = 	"OutputName";
	/**
	 * Sort key for formulas within a group; getAllFormulasForFormulaGroup orders by it, and export
	 * writes the formulas in that order.
	 */
	private static final String KEY_FORMULAORDER = 	"_Order";

	// Variables Table Columns names
	private static final String KEY_VARIABLEID = 		"VariableID";
	private static final String KEY_VARIABLENAME = 		"Name";
	/**
	 * Holds the owning formula's id. The group-level variable queries reach variables through this
	 * column via a subquery on Formulas.
	 */
	private static final String KEY_FORMULAIDFROMV = 	"FormulaID";
	private static final String KEY_VARIABLEDESCRIPTION = "Description";
	/**
	 * Stored as an integer; the list queries filter on 1 for inputs and 0 for outputs, and readers
	 * treat any nonzero value as input.
	 */
	private static final String KEY_VARIABLEISINPUT = 	"IsInput";
	private static final String KEY_VARIABLEORDER = 	"_Order";
	private static final String KEY_VARIABLEPREC = 	"Precision";

	/**
	 * The order of the names in these arrays must match the column order in onCreate. Both the
	 * single-row getters (which query with these arrays) and the list methods (which use SELECT *)
	 * read fields by position, for example index 3 for a variable's description.
	 */
	private static final String[] CATEGORIES_COLUMNS = {KEY_CATEGORYID,KEY_CATEGORYNAME};
	private static final String[] FORMULAGROUPS_COLUMNS = {KEY_FORMULAGROUPID,KEY_FORMULAGROUPNAME,KEY_CATEGORYIDFROMG,KEY_DESCFROMG};
	private static final String[] FORMULAS_COLUMNS = {KEY_FORMULAID,KEY_FORMULANAME,KEY_FORMULAGROUPIDFROMF,
		KEY_FORMULAEXPRESSION,KEY_OUTPUTNAME,KEY_FORMULAORDER};
	private static final String[] VARIABLES_COLUMNS = {KEY_VARIABLEID,KEY_VARIABLENAME,KEY_FORMULAIDFROMV,
		KEY_VARIABLEDESCRIPTION,KEY_VARIABLEISINPUT,KEY_VARIABLEORDER,KEY_VARIABLEPREC};

	/**
	 * Opens or creates the database named DATABASE_NAME at DATABASE_VERSION, with the default
	 * cursor factory (null).
	 */
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this when the database file is first created. dropAllTables and
	 * onUpgrade also call it to rebuild the empty schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		String CREATE_CATEGORIES_TABLE = "CREATE TABLE " + TABLE_CATEGORIES + " ( " +
				KEY_CATEGORYID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_CATEGORYNAME 		+ " TEXT )";

		String CREATE_FORMULAGROUPS_TABLE = "CREATE TABLE " + TABLE_FORMULASGROUPS + " ( " +
				KEY_FORMULAGROUPID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_FORMULAGROUPNAME	+ " TEXT, " +
				KEY_CATEGORYIDFROMG		+ " INTEGER," +
				KEY_DESCFROMG          + " TEXT )";

		String CREATE_FORMULAS_TABLE = "CREATE TABLE " + TABLE_FORMULAS + " ( " +
				KEY_FORMULAID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_FORMULANAME 	+ " TEXT, " +
				KEY_FORMULAGROUPIDFROMF + " INTEGER, " +				
				KEY_FORMULAEXPRESSION + " TEXT, " +
				KEY_OUTPUTNAME + " TEXT, " +				
				KEY_FORMULAORDER     + " INTEGER )";

		String CREATE_VARIABLES_TABLE = "CREATE TABLE " + TABLE_VARIABLES + " ( " +
				KEY_VARIABLEID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_VARIABLENAME   	+ " TEXT, " +
				KEY_FORMULAIDFROMV 	+ " INTEGER, " +
				KEY_VARIABLEDESCRIPTION + " TEXT, " +
				KEY_VARIABLEISINPUT + " INTEGER, " +
				KEY_VARIABLEORDER     + " INTEGER, " +
				KEY_VARIABLEPREC + " INTEGER )";

		// No table references another at the SQL level, so the creation order does not matter.
		db.execSQL(CREATE_CATEGORIES_TABLE);
		db.execSQL(CREATE_FORMULAGROUPS_TABLE);
		db.execSQL(CREATE_FORMULAS_TABLE);
		db.execSQL(CREATE_VARIABLES_TABLE);		
	}
	
	/**
	 * Deletes all stored data by dropping the four tables and recreating them empty. IF EXISTS
	 * lets it run even if a table is already missing.
	 */
	public void dropAllTables() {
		Log.d("dropAllTables","");
		SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORMULASGROUPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORMULAS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VARIABLES);       
        onCreate(db);
	}

	/**
	 * Ignores both version numbers and rebuilds the schema from scratch, without migrating any
	 * rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORMULASGROUPS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORMULAS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VARIABLES);
       
        onCreate(db);
	}

	
	// ****************************    CATEGORIES
	public long addCategory(Category category) {
		// Only the name is written. The id comes from AUTOINCREMENT and is returned from insert,
		// which gives -1 if the row could not be inserted.
		Log.d("addCategory", category.toString());

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CATEGORYNAME, category.getName()); 

		long cID = db.insert(TABLE_CATEGORIES,
				null, 
				values);	

		db.close(); 

		return cID;
	}

	/**
	 * Looks up one category by id with a bound parameter. The cursor is moved to its first row
	 * before the fields are read by position.
	 */
	public Category getCategory(long id) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = 
				db.query(TABLE_CATEGORIES, 
						CATEGORIES_COLUMNS, 
						" " + KEY_CATEGORYID + " = ?", 
						new String[] { String.valueOf(id) },
						null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		Category category = new Category();

		// The id column is read as text and parsed to int, so the Category holds an int id even
		// though the method takes a long.
		category.setCategoryID(Integer.parseInt(cursor.getString(0)));
		category.setName(cursor.getString(1));

		Log.d("getCategory("+id+")", category.toString());

		cursor.close();
		return category;
	}

	/**
	 * When sorted is true, names are ordered case-insensitively (COLLATE NOCASE), so "alpha" comes
	 * before "Beta". Otherwise rows come in whatever order SQLite returns them. An empty table
	 * gives an empty list.
	 */
	public List<Category> getAllCategories(boolean sorted) {
		List<Category> categories = new LinkedList<Category>();

		String query;
		if(sorted)
		    query = "SELECT * FROM " + TABLE_CATEGORIES + " ORDER BY " +KEY_CATEGORYNAME +" COLLATE NOCASE ASC";
		else
			query = "SELECT * FROM " + TABLE_CATEGORIES;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		Category category = null;
		// moveToFirst returns false when there are no rows, which skips the do-while loop
		// entirely.
		if (cursor.moveToFirst()) {
			do {
				category = new Category();
				category.setCategoryID(Integer.parseInt(cursor.getString(0)));
				category.setName(cursor.getString(1));

				categories.add(category);
			} while (cursor.moveToNext());
		}

		Log.d("getAllCategories()", categories.toString());

		cursor.close();
		return categories;
	}

	/**
	 * Rewrites only the name of the row whose id matches category.getCategoryID(). Returns the
	 * number of rows changed: 0 if no such id exists, at most 1 because the id is the primary key.
	 */
	public int updateCategory(Category category) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CATEGORYNAME, category.getName()); 		 

		int i = db.update(TABLE_CATEGORIES, 
				values, 
				KEY_CATEGORYID+" = ?", 
				new String[] {String.valueOf(category.getCategoryID())}); 

		db.close(); 

		return i;
	}

	/**
	 * Cascades by hand. Every group in the category is removed first through deleteFormulaGroup,
	 * which in turn removes its formulas and their variables; only then is the category row
	 * deleted. The groups must be fetched before the category row is gone, because they are found
	 * by category id.
	 */
	public void deleteCategory(long cid) {
		List<FormulaGroup> fgroups = getAllFormulaGroupsForCategory(cid,false);

		for(int i=0;i<fgroups.size();i++) {
			deleteFormulaGroup(fgroups.get(i).getFormulaGroupID());
		}
		
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_CATEGORIES,
				KEY_CATEGORYID+" = ?",
				new String[] {String.valueOf(cid)});

		db.close();

		Log.d("deleteCategory", Long.toString(cid));
	}
	
	//************************   GROUPS
	public long addFormulaGroup(FormulaGroup formulaGroup) {
		// Writes name, category id and description. The new group's AUTOINCREMENT id is returned,
		// or -1 if the insert fails.
		Log.d("addFormulaGroup", formulaGroup.toString());

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FORMULAGROUPNAME, formulaGroup.getName());
		values.put(KEY_CATEGORYIDFROMG, formulaGroup.getCategoryID());
		values.put(KEY_DESCFROMG, formulaGroup.getDescription()); 
		
		long gID = db.insert(TABLE_FORMULASGROUPS,
				null, 
				values);	

		db.close(); 

		return gID;
	}

	/**
	 * Unlike the other single-row getters, this one returns null when the lookup fails. For
	 * example, if no group has the given id, reading column 0 from the empty cursor throws, the
	 * exception is caught, and null is returned.
	 */
	public FormulaGroup getFormulaGroup(long id) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = 
				db.query(TABLE_FORMULASGROUPS, 
						FORMULAGROUPS_COLUMNS, 
						" " + KEY_FORMULAGROUPID + " = ?", 
						new String[] { String.valueOf(id) },
						null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		FormulaGroup formulaGroup = null;
		// Any exception raised while reading or parsing the row, not just a missing row, ends in
		// the null result.
		try {
			formulaGroup = new FormulaGroup();
			formulaGroup.setFormulaGroupID(Integer.parseInt(cursor.getString(0)));
			formulaGroup.setName(cursor.getString(1));
			formulaGroup.setCategoryID(Integer.parseInt(cursor.getString(2)));
			formulaGroup.setDescription(cursor.getString(3)); 

			Log.d("getFormulaGroup("+id+")", formulaGroup.toString());

		} catch(Exception e) {
			formulaGroup = null;
			Log.d("getFormulaGroup("+id+")", "Failed!");
		}


		cursor.close();
		return formulaGroup;
	}

	/**
	 * Returns the groups whose CategoryID equals the argument, optionally sorted
	 * case-insensitively by name. A category with no groups gives an empty list.
	 */
	public List<FormulaGroup> getAllFormulaGroupsForCategory(long CategoryID, boolean sorted) {
		List<FormulaGroup> fgroups = new LinkedList<FormulaGroup>();

		String query;
		// The id is inserted as a decimal literal from Long.toString rather than as a bound
		// argument; only a number ever reaches the string.
		if(sorted)
		    query = "SELECT * FROM " + TABLE_FORMULASGROUPS +
				" WHERE " + KEY_CATEGORYIDFROMG+" = " + Long.toString(CategoryID) + 
				" ORDER BY " +KEY_FORMULAGROUPNAME +" COLLATE NOCASE ASC";
		else
			query = "SELECT * FROM " + TABLE_FORMULASGROUPS +
				" WHERE " + KEY_CATEGORYIDFROMG+" = " + Long.toString(CategoryID);

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		FormulaGroup formulaGroup = null;
		if (cursor.moveToFirst()) {
			do {
				formulaGroup = new FormulaGroup();
				formulaGroup.setFormulaGroupID(Integer.parseInt(cursor.getString(0)));
				formulaGroup.setName(cursor.getString(1));
				formulaGroup.setCategoryID(Integer.parseInt(cursor.getString(2)));
				formulaGroup.setDescription(cursor.getString(3)); 

				fgroups.add(formulaGroup);
			} while (cursor.moveToNext());
		}

		Log.d("getAllFormulaGroups()", fgroups.toString());

		cursor.close();
		return fgroups;
	}

	/**
	 * Overwrites name, category id and description for the row matching getFormulaGroupID().
	 * Changing the category id here moves the group to another category. Returns the number of
	 * rows updated.
	 */
	public int updateFormulaGroup(FormulaGroup formulaGroup) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FORMULAGROUPNAME, formulaGroup.getName()); 
		values.put(KEY_CATEGORYIDFROMG, formulaGroup.getCategoryID());
		values.put(KEY_DESCFROMG, formulaGroup.getDescription()); 

		int i = db.update(TABLE_FORMULASGROUPS, 
				values, 
				KEY_FORMULAGROUPID+" = ?", 
				new String[] { String.valueOf(formulaGroup.getFormulaGroupID()) }); 

		db.close(); 

		return i;
	}
	
	/**
	 * Writes one group as text: a GROUP line, then for each formula (in _Order) a tab-indented
	 * FORMULA line followed by its INPUT lines and then its OUTPUT lines, each indented with two
	 * tabs. For example, a formula "Area" with order 1, output "A" and expression "w*h" prints
	 * "\tFORMULA;Area;1;A=w*h". Variable descriptions come from getAllVariablesForFormula, so any
	 * "%%value%%" default prefix has already been stripped and no default value is exported.
	 */
	public void exportFormulaGroup(long id,PrintStream f) {
		FormulaGroup fgroup = getFormulaGroup(id);
		// Fields are joined with ';' without escaping, so a name or description containing ';'
		// will split into extra fields for any reader of this text.
		f.println("GROUP;"+fgroup.getName()+";"+fgroup.getDescription());
		
		List<Formula> formulas = getAllFormulasForFormulaGroup(id);

		for(int i=0;i<formulas.size();i++) {
			f.println("\tFORMULA;"+formulas.get(i).getName()+";"+formulas.get(i).getOrder()
					+";"+formulas.get(i).getOutputName()+"="
					+formulas.get(i).getExpression());
			
			long formula_id = formulas.get(i).getFormulaID();
			
			//get the input variables for this formula
			List<Variable> vars = getAllVariablesForFormula(formula_id,true);

			for(int j=0;j<vars.size();j++) {
				f.println("\t\tINPUT;"+vars.get(j).getName()+";"+
						vars.get(j).getDescription()+";"+
						vars.get(j).getOrder()+";"+
						vars.get(j).getPrecision());
			}
			
			//get the output variables
			vars = getAllVariablesForFormula(formula_id,false);

			for(int j=0;j<vars.size();j++) {
				f.println("\t\tOUTPUT;"+vars.get(j).getName()+";"+
						vars.get(j).getDescription()+";"+
						vars.get(j).getOrder()+";"+
						vars.get(j).getPrecision());
			}
		}
		
		Log.d("exportFormulaGroup", Long.toString(id));
		
	}

	/**
	 * Deletes every formula in the group (each one also removes its variables) before removing the
	 * group row itself. The formula list is read first because afterwards nothing links those
	 * formulas to the group.
	 */
	public void deleteFormulaGroup(long id) {
		List<Formula> formulas = getAllFormulasForFormulaGroup(id);

		for(int i=0;i<formulas.size();i++) {
			deleteFormula(formulas.get(i).getFormulaID());
		}				


		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_FORMULASGROUPS,
				KEY_FORMULAGROUPID+" = ?",
				new String[] {String.valueOf(id)});

		db.close();

		Log.d("deleteFormulaGroup", Long.toString(id));

	}

	//*************************   FORMULAS
	public long addFormula(Formula formula) {
		// Stores every field except the id, which AUTOINCREMENT assigns and insert returns (-1 on
		// failure).
		Log.d("addFormula", formula.toString());

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FORMULANAME, formula.getName());
		values.put(KEY_FORMULAGROUPIDFROMF, formula.getFormulaGroupID()); 
		values.put(KEY_FORMULAEXPRESSION, formula.getExpression());
		values.put(KEY_OUTPUTNAME, formula.getOutputName());
		values.put(KEY_FORMULAORDER, formula.getOrder()); 

		long fID = db.insert(TABLE_FORMULAS,
				null, 
				values);	

		db.close(); 

		return fID;
	}

	/**
	 * Reads one formula by id. Unlike getFormulaGroup, nothing here catches an exception when no
	 * row matches.
	 */
	public Formula getFormula(long id) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = 
				db.query(TABLE_FORMULAS, 
						FORMULAS_COLUMNS, 
						" " + KEY_FORMULAID + " = ?", 
						new String[] { String.valueOf(id) },
						null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		Formula formula = new Formula();

		formula.setFormulaID(Integer.parseInt(cursor.getString(0)));
		formula.setName(cursor.getString(1));
		formula.setFormulaGroupID(Integer.parseInt(cursor.getString(2))); 
		formula.setExpression(cursor.getString(3));
		formula.setOutputName(cursor.getString(4));
		formula.setOrder(Integer.parseInt(cursor.getString(5)));

		Log.d("getFormula("+id+")", formula.toString());

		cursor.close();
		return formula;
	}

	/**
	 * Formulas of one group, sorted ascending by their _Order value. Rows with equal order have no
	 * defined relative order.
	 */
	public List<Formula> getAllFormulasForFormulaGroup(long formulaGroupID) {
		List<Formula> formulas = new LinkedList<Formula>();

		String query = "SELECT * FROM " + TABLE_FORMULAS +
				" WHERE " + KEY_FORMULAGROUPIDFROMF+" = " + Long.toString(formulaGroupID) +
				" ORDER by "+KEY_FORMULAORDER;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		Formula formula = null;
		if (cursor.moveToFirst()) {
			do {
				formula = new Formula();
				formula.setFormulaID(Integer.parseInt(cursor.getString(0)));
				formula.setName(cursor.getString(1));
				formula.setFormulaGroupID(Integer.parseInt(cursor.getString(2)));
				formula.setExpression(cursor.getString(3));
				formula.setOutputName(cursor.getString(4));
				formula.setOrder(Integer.parseInt(cursor.getString(5)));

				formulas.add(formula);
			} while (cursor.moveToNext());
		}

		Log.d("getAllFormulasForFormulaGroup()", formulas.toString());

		cursor.close();
		return formulas;
	}

	/**
	 * Writes all non-id fields of the formula over the row whose id matches getFormulaID(), and
	 * returns the number of rows changed.
	 */
	public int updateFormula(Formula formula) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_FORMULANAME, formula.getName());
		values.put(KEY_FORMULAGROUPIDFROMF, formula.getFormulaGroupID()); 
		values.put(KEY_FORMULAEXPRESSION, formula.getExpression());
		values.put(KEY_OUTPUTNAME, formula.getOutputName());
		values.put(KEY_FORMULAORDER, formula.getOrder());  	 

		int i = db.update(TABLE_FORMULAS, 
				values, 
				KEY_FORMULAID+" = ?", 
				new String[] { String.valueOf(formula.getFormulaID()) }); 

		db.close(); 

		return i;
	}

	/**
	 * The variable list query always filters on IsInput, so two passes are needed, one for inputs
	 * (true) and one for outputs (false), to reach every variable before the formula row is
	 * deleted. Each deleteVariable opens and closes its own handle.
	 */
	public void deleteFormula(long fid) {
		List<Variable> vars = getAllVariablesForFormula(fid,true);

		for(int i=0;i<vars.size();i++) {
			deleteVariable(vars.get(i).getVariableID());
		}		

		vars = getAllVariablesForFormula(fid,false);

		for(int i=0;i<vars.size();i++) {
			deleteVariable(vars.get(i).getVariableID());
		}		
		
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_FORMULAS,
				KEY_FORMULAID+" = ?",
				new String[] {String.valueOf(fid)});

		db.close();

		Log.d("deleteFormula", Long.toString(fid));

	}

	//*************************   VARIABLES
	public long addVariable(Variable variable) {
		// Inserts the variable and returns its new id, or -1 if the insert fails.
		Log.d("addVariable", variable.toString());

		SQLiteDatabase db = this.getWritableDatabase();

		//the default value is stored in the description as "%%value%%description"
		String desc;
		// The default is packed into the description. For example, with a default of 2.5 and the
		// description "Width in m", the stored text is "%%2.5%%Width in m". Without a default, the
		// description is stored as is, so a description that itself starts with "%%" will later be
		// read as if it carried a default.
		if(variable.getHasDefault())
		   desc = "%%"+variable.getDefaultValue()+"%%" + variable.getDescription();
		else
			desc = variable.getDescription();
				
		ContentValues values = new ContentValues();
		values.put(KEY_VARIABLENAME, variable.getName()); //name
		values.put(KEY_FORMULAIDFROMV, variable.getFormulaID()); //formula id
		values.put(KEY_VARIABLEDESCRIPTION, desc);
		values.put(KEY_VARIABLEISINPUT, variable.getIsInput()); //input or output
		values.put(KEY_VARIABLEORDER, variable.getOrder());
		values.put(KEY_VARIABLEPREC, variable.getPrecision());

		long vID = db.insert(TABLE_VARIABLES,
				null, 
				values);	

		db.close(); 

		return vID;
	}

	/**
	 * Reads one variable by id and unpacks the default-value prefix from its description. This
	 * prefix handling is repeated in each of the three list methods below.
	 */
	public Variable getVariable(long id) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = 
				db.query(TABLE_VARIABLES, 
						VARIABLES_COLUMNS, 
						" " + KEY_VARIABLEID + " = ?", 
						new String[] { String.valueOf(id) },
						null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		Variable variable = new Variable();

		variable.setVariableID(Integer.parseInt(cursor.getString(0)));
		variable.setName(cursor.getString(1));
		variable.setFormulaID(Integer.parseInt(cursor.getString(2)));
		
		
		//process the values
		String text = cursor.getString(3);
		// Worked example: "%%2.5%%Width" splits to ["", "2.5", "Width"], which has 3 parts. The
		// default is 2.5, hasDefault is true, and the description becomes the text from index 3 +
		// 4 = 7, which is "Width". The 4 accounts for the two "%%" markers.
		if(text.startsWith("%%")) {
			String[] vals = text.split("%%", -1);
			boolean hasd = false;
			double def = 0;
			// With fewer than 3 parts, for example "%%abc", which splits to ["", "abc"], there is
			// no closing marker. The variable gets no default, and the full text, including the
			// leading "%%", is kept as the description.
			if(vals.length>=3) {
				try {
				    // If the text between the markers is not a number, the default stays 0 but
				    // hasDefault is still set to true.
				    def = Double.parseDouble(vals[1]); 
				} catch (NumberFormatException e){}	
				hasd = true;
				
				// Everything after the second %% is kept, so a description that itself contains
				// %% stays whole.
				text = text.substring(vals[1].length() + 4);						
			} 
			variable.setHasDefault(hasd);
			variable.setDefaultValue(def);
		} else {
			variable.setHasDefault(false);
			variable.setDefaultValue(0);
		}

		variable.setDescription(text);
		// Any nonzero stored value counts as an input, and only 0 counts as an output.
		variable.setIsInput(Integer.parseInt(cursor.getString(4))==0?false:true);
		variable.setOrder(Integer.parseInt(cursor.getString(5)));
		variable.setPrecision(Integer.parseInt(cursor.getString(6)));

		Log.d("getVariable("+id+")", variable.toString());

		cursor.close();
		return variable;
	}

	/**
	 * Returns the variables of one formula that are either inputs only or outputs only, ordered by
	 * _Order. The default prefix is decoded exactly as in getVariable.
	 */
	public List<Variable> getAllVariablesForFormula(long id, boolean isinput) {
		List<Variable> variables = new LinkedList<Variable>();

		String query = "SELECT * FROM " + TABLE_VARIABLES +
				" WHERE " + KEY_FORMULAIDFROMV+" = " + Long.toString(id) +" AND "+KEY_VARIABLEISINPUT+" = "+(isinput?1:0)+
				" ORDER by "+KEY_VARIABLEORDER;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		Variable variable = null;
		if (cursor.moveToFirst()) {
			do {
				variable = new Variable();
				variable.setVariableID(Integer.parseInt(cursor.getString(0)));
				variable.setName(cursor.getString(1));
				variable.setFormulaID(Integer.parseInt(cursor.getString(2)));
	
				//process the values
				String text = cursor.getString(3);
				// Same decoding as in getVariable. For example, "%%0%%Count" gives default 0 with
				// hasDefault true, while "Count" gives default 0 with hasDefault false.
				if(text.startsWith("%%")) {
					String[] vals = text.split("%%", -1);
					boolean hasd = false;
					double def = 0;
					if(vals.length>=3) {
						try {
						    def = Double.parseDouble(vals[1]); 
						} catch (NumberFormatException e){}	
						hasd = true;
						
						text = text.substring(vals[1].length() + 4);						
					} 
					variable.setHasDefault(hasd);
					variable.setDefaultValue(def);
				} else {
					variable.setHasDefault(false);
					variable.setDefaultValue(0);
				}

				variable.setDescription(text);
				variable.setIsInput(Integer.parseInt(cursor.getString(4))==0?false:true);
				variable.setOrder(Integer.parseInt(cursor.getString(5)));
				variable.setPrecision(Integer.parseInt(cursor.getString(6)));

				variables.add(variable);
			} while (cursor.moveToNext());
		}

		Log.d("getAllVariablesForFormula()", variables.toString());

		cursor.close();
		return variables;
	}

	/**
	 * Collects the inputs or the outputs of every formula in a group in one query, using a
	 * subquery on Formulas for the group's formula ids. The results are sorted only by _Order, so
	 * variables from different formulas are interleaved by their order values.
	 */
	public List<Variable> getAllVariablesForFormulaGroup(long id, boolean isinput) {
		List<Variable> variables = new LinkedList<Variable>();

		String query = "SELECT * FROM " + TABLE_VARIABLES +
				" WHERE " + KEY_FORMULAIDFROMV+" IN (SELECT "+KEY_FORMULAID+" FROM "+TABLE_FORMULAS+" WHERE "+
				                                        KEY_FORMULAGROUPIDFROMF+"= "+Long.toString(id)+") AND "+
				                                        KEY_VARIABLEISINPUT+" = "+(isinput?1:0)+ 
				" ORDER by "+KEY_VARIABLEORDER;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		Variable variable = null;
		if (cursor.moveToFirst()) {
			do {
				variable = new Variable();
				variable.setVariableID(Integer.parseInt(cursor.getString(0)));
				variable.setName(cursor.getString(1));
				variable.setFormulaID(Integer.parseInt(cursor.getString(2)));
				//process the values
				String text = cursor.getString(3);
				if(text.startsWith("%%")) {
					String[] vals = text.split("%%", -1);
					boolean hasd = false;
					double def = 0;
					if(vals.length>=3) {
						try {
						    def = Double.parseDouble(vals[1]); 
						} catch (NumberFormatException e){}	
						hasd = true;
						
						text = text.substring(vals[1].length() + 4);						
					} 
					variable.setHasDefault(hasd);
					variable.setDefaultValue(def);
				} else {
					variable.setHasDefault(false);
					variable.setDefaultValue(0);
				}

				variable.setDescription(text);
				variable.setIsInput(Integer.parseInt(cursor.getString(4))==0?false:true);
				variable.setOrder(Integer.parseInt(cursor.getString(5)));
				variable.setPrecision(Integer.parseInt(cursor.getString(6)));

				variables.add(variable);
			} while (cursor.moveToNext());
		}

		Log.d("getAllVariablesForFormulaGroup()", variables.toString());

		cursor.close();
		return variables;
	}
	
	/**
	 * Like getAllVariablesForFormulaGroup, but without the IsInput filter, so inputs and outputs
	 * of all formulas in the group come back together, sorted by _Order.
	 */
	public List<Variable> getAllVariablesForFormulaGroupInOut(long id) {
		List<Variable> variables = new LinkedList<Variable>();

		String query = "SELECT * FROM " + TABLE_VARIABLES +
				" WHERE " + KEY_FORMULAIDFROMV+" IN (SELECT "+KEY_FORMULAID+" FROM "+TABLE_FORMULAS+" WHERE "+
				                                        KEY_FORMULAGROUPIDFROMF+"= "+Long.toString(id)+")"+ 
				" ORDER by "+KEY_VARIABLEORDER;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		Variable variable = null;
		if (cursor.moveToFirst()) {
			do {
				variable = new Variable();
				variable.setVariableID(Integer.parseInt(cursor.getString(0)));
				variable.setName(cursor.getString(1));
				variable.setFormulaID(Integer.parseInt(cursor.getString(2)));
				//process the values
				String text = cursor.getString(3);
				if(text.startsWith("%%")) {
					String[] vals = text.split("%%", -1);
					boolean hasd = false;
					double def = 0;
					if(vals.length>=3) {
						try {
						    def = Double.parseDouble(vals[1]); 
						} catch (NumberFormatException e){}	
						hasd = true;
						
						text = text.substring(vals[1].length() + 4);						
					} 
					variable.setHasDefault(hasd);
					variable.setDefaultValue(def);
				} else {
					variable.setHasDefault(false);
					variable.setDefaultValue(0);
				}

				variable.setDescription(text);
				variable.setIsInput(Integer.parseInt(cursor.getString(4))==0?false:true);
				variable.setOrder(Integer.parseInt(cursor.getString(5)));
				variable.setPrecision(Integer.parseInt(cursor.getString(6)));

				variables.add(variable);
			} while (cursor.moveToNext());
		}

		Log.d("getAllVariablesForFormulaGroupInOut()", variables.toString());

		cursor.close();
		return variables;
	}

	/**
	 * Uses the same "%%value%%description" packing as addVariable, so a variable read by
	 * getVariable and then updated keeps its default in the same form. Returns the number of rows
	 * updated for getVariableID().
	 */
	public int updateVariable(Variable variable) {
		SQLiteDatabase db = this.getWritableDatabase();

		//the default value is stored in the description as "%%value%%description"
		String desc;
		if(variable.getHasDefault())
		   desc = "%%"+variable.getDefaultValue()+"%%" + variable.getDescription();
		else
			desc = variable.getDescription();
		
		ContentValues values = new ContentValues();
		values.put(KEY_VARIABLENAME, variable.getName()); //name
		values.put(KEY_FORMULAIDFROMV, variable.getFormulaID()); //formula id
		values.put(KEY_VARIABLEDESCRIPTION, desc);
		// The boolean is stored explicitly as 1 or 0, the two values the list queries filter on.
		values.put(KEY_VARIABLEISINPUT, variable.getIsInput()?1:0); //input or output
		values.put(KEY_VARIABLEORDER, variable.getOrder());
		values.put(KEY_VARIABLEPREC, variable.getPrecision());


		int i = db.update(TABLE_VARIABLES, 
				values, 
				KEY_VARIABLEID+" = ?", 
				new String[] { String.valueOf(variable.getVariableID()) }); 

		db.close(); 

		return i;
	}

	/**
	 * Removes a single variable row by id. Nothing else refers to variables, so no further cascade
	 * is needed.
	 */
	public void deleteVariable(long vid) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_VARIABLES,
				KEY_VARIABLEID+" = ?",
				new String[] {String.valueOf(vid)});

		db.close();

		Log.d("deleteVariable", Long.toString(vid));
	}

}
