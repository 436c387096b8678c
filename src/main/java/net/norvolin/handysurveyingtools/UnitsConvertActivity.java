/*
 * Converts a typed value between units of one category, using factors loaded from a SQLite units
 * database, and lets the user add, edit or delete units. On every resume, LoadConversionFactors
 * rebuilds m_unitsTable from the database and PopulateSpinners fills both unit spinners for the
 * category index saved in preferences. Spinner listeners record the chosen positions in
 * m_nFromUnit and m_nToUnit, which the two convert handlers read. Numeric conversion goes through
 * the category's common unit: (value + offset) * scale, then / scale - offset. A category named
 * Hexadecimal uses integer radix conversion instead. Every database change reloads the table and
 * then repopulates the spinners, in that order.
 */
package net.norvolin.handysurveyingtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import net.norvolin.customformulas.SimpleCalculator;
import net.norvolin.customformulas.SimpleCalculatorCallback;

import java.util.List;

public class UnitsConvertActivity extends AppCompatActivity {
	/**
	 * Index of the current category into m_unitsTable, read from the "UnitCategory" preference; it
	 * must be below the table length or onResume fails when indexing.
	 */
	int m_nUnitCategory = 0;
	/**
	 * Spinner position of the source unit and an index into the current category's units; in the
	 * Hexadecimal category, 0 means decimal and any other position means hex.
	 */
	int m_nFromUnit = 0;
	int m_nToUnit = 0;
	/**
	 * One entry per category in the order the database returns them, rebuilt completely by each
	 * LoadConversionFactors call.
	 */
	UnitTableStruct[] m_unitsTable;

	/**
	 * A value v in this unit maps to the common unit as (v + offset) * scale; for example, offset
	 * 0 and scale 0.3048 turn 10 into 3.048.
	 */
	class UnitStruct
	{
		String strUnitName;
		double dOffsetToCommonUnits;	//	Offset to reference unit
		double dScaleToCommonUnits;		//	Scale to reference unit.
	};

	class UnitTableStruct
	{
		String strTypeName;				//	E.g. distance
		UnitStruct[] units;
		/**
		 * Spinner positions used when no position is saved for the category, or when the saved one
		 * is beyond the unit list.
		 */
		int nDefaultFromUnit;
		int nDefaultToUnit;
	};

	/**
	 * Builds m_unitsTable from the database and refreshes m_nUnitCategory; it is called from
	 * onResume and after every add, edit or delete, so conversions always use the stored factors.
	 * Unit positions in each array follow the database order, which the spinners and ShowUnitMenu
	 * rely on.
	 */
	public void LoadConversionFactors()
	{
		//	Get the unit category
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Falls back to category 0 when no category has been saved.
		m_nUnitCategory = prefs.getInt("UnitCategory", 0);

		UnitsSQLiteHelper db = new UnitsSQLiteHelper(this);
		List<UnitsCategory> categories = db.getAllCategories();
		int nCategories = categories.size();
		m_unitsTable = new UnitTableStruct[nCategories];
		for(int i = 0; i < nCategories; ++i) {
			m_unitsTable[i] = new UnitTableStruct();
			m_unitsTable[i].strTypeName = categories.get(i).getName();
			m_unitsTable[i].nDefaultFromUnit = categories.get(i).getDefaultFromUnit();
			m_unitsTable[i].nDefaultToUnit = categories.get(i).getDefaultToUnit();
			int categoryCode= categories.get(i).getCode();
			List<Unit> thisCategoryUnits = db.getAllUnitsForCategory(categoryCode);
			int nUnits = thisCategoryUnits.size();
			m_unitsTable[i].units = new UnitStruct[nUnits];
			for(int j = 0; j<nUnits; ++j) {
				final Unit unit = thisCategoryUnits.get(j);
				// Double-brace initialisation creates an anonymous UnitStruct subclass whose
				// initialiser copies the fields; unit is final so the initialiser may capture it.
				m_unitsTable[i].units[j] = new UnitStruct() {{
					strUnitName = unit.getName();
					dOffsetToCommonUnits = unit.getOffsetToRefUnit();
					// The scale is kept as text in the database and parsed here with the
					// locale-aware helper, unlike the offset, which is already a double.
					dScaleToCommonUnits = Utils.MyParseDoubleLocale(unit.getScaleToRefUnit());
				}};
			}
		}
		// Closed only after all categories and their units have been read, since the loop queries
		// the same helper for each category.
		db.close();
	}

	/**
	 * Fills both spinners with the current category's unit names, restores each side's last
	 * position for this category, and resets both value fields to "0". It needs m_unitsTable to be
	 * loaded first.
	 */
	public void PopulateSpinners()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Spinner spinner = (Spinner) findViewById(R.id.spinnerFrom);
		String[] spinArray = new String[m_unitsTable[m_nUnitCategory].units.length];
		for(int i = 0; i<spinArray.length; ++i) {
			// Names are copied in table order, so spinner position i always corresponds to
			// units[i].
			spinArray[i] = new String(m_unitsTable[m_nUnitCategory].units[i].strUnitName);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Set the spinner on item selected listener
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				// The position is stored both under a general key and under a per-category key, so
				// switching back to this category restores its own choice; commit writes
				// synchronously.
				editor.putInt("FromUnits", i);
				editor.putInt("LastFromUnitForCategory" + Integer.toString(m_nUnitCategory), i);
				editor.commit();
				m_nFromUnit = i;
				// In the Hexadecimal category, position 0 gets number-only input, while other
				// positions get text input so that hex letters can be typed.
				if(m_unitsTable[m_nUnitCategory].strTypeName.equalsIgnoreCase("Hexadecimal")) {
					EditText eFromValue = (EditText) findViewById(R.id.editTextFrom);
					eFromValue.setInputType(m_nFromUnit == 0? InputType.TYPE_CLASS_NUMBER: InputType.TYPE_CLASS_TEXT);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Interface method
			}
		});
		// The key carries the category index, for example "LastFromUnitForCategory2" for category
		// 2.
		m_nFromUnit= prefs.getInt("LastFromUnitForCategory" + Integer.toString(m_nUnitCategory), m_unitsTable[m_nUnitCategory].nDefaultFromUnit);
		// Handles a saved position that no longer exists after units were deleted; for example, a
		// saved 5 with only 4 units falls back to the default.
		if(m_nFromUnit >= m_unitsTable[m_nUnitCategory].units.length) m_nFromUnit = m_unitsTable[m_nUnitCategory].nDefaultFromUnit;
		spinner.setSelection(m_nFromUnit);

		spinner = (Spinner) findViewById(R.id.spinnerTo);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Set the spinner on item selected listener
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Mirrors the From listener for the target side, using the "ToUnits" and
				// "LastToUnitForCategory<n>" keys.
				editor.putInt("ToUnits", i);
				editor.putInt("LastToUnitForCategory" + Integer.toString(m_nUnitCategory), i);
				editor.commit();
				m_nToUnit = i;
				if(m_unitsTable[m_nUnitCategory].strTypeName.equalsIgnoreCase("Hexadecimal")) {
					EditText eToValue = (EditText) findViewById(R.id.editTextTo);
					eToValue.setInputType(m_nToUnit == 0? InputType.TYPE_CLASS_NUMBER: InputType.TYPE_CLASS_TEXT);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Interface method
			}
		});

		m_nToUnit= prefs.getInt("LastToUnitForCategory" + Integer.toString(m_nUnitCategory), m_unitsTable[m_nUnitCategory].nDefaultToUnit);
		if(m_nToUnit >= m_unitsTable[m_nUnitCategory].units.length) m_nToUnit = m_unitsTable[m_nUnitCategory].nDefaultToUnit;
		spinner.setSelection(m_nToUnit);

		// Both fields are reset so a value typed for the previous units is not shown against the
		// newly loaded ones.
		EditText eFromValue = (EditText) findViewById(R.id.editTextFrom);
		eFromValue.setText("0");
		EditText eToValue = (EditText) findViewById(R.id.editTextTo);
		eToValue.setText("0");
		// Applies the listeners' input-type rule directly from the restored positions.
		if(m_unitsTable[m_nUnitCategory].strTypeName.equalsIgnoreCase("Hexadecimal")) {
			eFromValue.setInputType(m_nFromUnit == 0? InputType.TYPE_CLASS_NUMBER: InputType.TYPE_CLASS_TEXT);
			eToValue.setInputType(m_nToUnit == 0? InputType.TYPE_CLASS_NUMBER: InputType.TYPE_CLASS_TEXT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Data loading happens in onResume rather than here, so the table and spinners are rebuilt
		// each time the activity returns to the foreground.
		setContentView(R.layout.activity_units_convert);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no items are added to the options menu.
		return true;
	}

	@Override
	protected void onResume()
	{
		// Must run before setTitle and PopulateSpinners, because both index m_unitsTable by the
		// category it loads.
		LoadConversionFactors();
		setTitle("Units: " + m_unitsTable[m_nUnitCategory].strTypeName);
		PopulateSpinners();
		super.onResume();
	}

	/**
	 * Computes the To field from the From field. In the Hexadecimal category, the input is parsed
	 * in radix 10 or 16 according to the From position and written in the To position's radix; for
	 * example, "ff" from hex to decimal gives "255". Otherwise, the value goes through the common
	 * unit: with a From unit of offset 10 and scale 2, and a To unit of offset 0 and scale 1, 5
	 * becomes (5 + 10) * 2 = 30, then 30 / 1 - 0 = 30.
	 */
	public void onbuttonConvert(View view)
	{
		EditText eFromValue = (EditText) findViewById(R.id.editTextFrom);
		EditText eToValue = (EditText) findViewById(R.id.editTextTo);
		if(m_unitsTable[m_nUnitCategory].strTypeName.equalsIgnoreCase("Hexadecimal")) {
			String temp = eFromValue.getText().toString();
			int nFrom = 0;
			try {
				nFrom = Integer.parseInt(temp, m_nFromUnit == 0? 10 : 16);
			}
			catch(Exception ex) {}
			temp = Integer.toString(nFrom, m_nToUnit == 0? 10: 16);
			eToValue.setText(temp);
		}
		else {
			String temp = eFromValue.getText().toString();
			double dFrom = 0;
			try {
				// A failed parse leaves dFrom at 0, which still passes through the offsets, so a
				// unit with an offset can produce a non-zero result.
				dFrom = Utils.MyParseDoubleLocale(temp);
			} catch (Exception ex) {
			}
			//	Offset first - offsets are always in the FROM units
			dFrom += m_unitsTable[m_nUnitCategory].units[m_nFromUnit].dOffsetToCommonUnits;
			//	Now scale to common units
			dFrom *= m_unitsTable[m_nUnitCategory].units[m_nFromUnit].dScaleToCommonUnits;
			//	Scale from COMMON units
			dFrom /= m_unitsTable[m_nUnitCategory].units[m_nToUnit].dScaleToCommonUnits;
			//	Finally subtract offset
			dFrom -= m_unitsTable[m_nUnitCategory].units[m_nToUnit].dOffsetToCommonUnits;
			// Double.toString ignores the locale and switches to exponent form for large or tiny
			// values, for example 1.0E7.
			temp = Double.toString(dFrom);
			eToValue.setText(temp);
		}
	}

	/**
	 * Mirror of onbuttonConvert that reads the To field and writes the From field, with the roles
	 * of the two units swapped in both the radix choice and the offset and scale chain.
	 */
	public void onbuttonConvertBackwards(View view)
	{
		EditText eFromValue = (EditText) findViewById(R.id.editTextFrom);
		EditText eToValue = (EditText) findViewById(R.id.editTextTo);
		if(m_unitsTable[m_nUnitCategory].strTypeName.equalsIgnoreCase("Hexadecimal")) {
			String temp = eToValue.getText().toString();
			int nTo = 0;
			try {
				nTo = Integer.parseInt(temp, m_nToUnit == 0? 10 : 16);
			}
			catch(Exception ex) {}
			temp = Integer.toString(nTo, m_nFromUnit == 0? 10: 16);
			eFromValue.setText(temp);
		}
		else {
			String temp = eToValue.getText().toString();
			double dTo = 0;
			try {
				dTo = Utils.MyParseDoubleLocale(temp);
			} catch (Exception ex) {
			}
			//	Offset first - offsets are always in the TO units
			dTo += m_unitsTable[m_nUnitCategory].units[m_nToUnit].dOffsetToCommonUnits;
			//	Now scale to common units
			dTo *= m_unitsTable[m_nUnitCategory].units[m_nToUnit].dScaleToCommonUnits;
			//	Now go back
			dTo /= m_unitsTable[m_nUnitCategory].units[m_nFromUnit].dScaleToCommonUnits;
			//	Subtract offset
			dTo -= m_unitsTable[m_nUnitCategory].units[m_nFromUnit].dOffsetToCommonUnits;
			temp = Double.toString(dTo);
			eFromValue.setText(temp);
		}
	}

    /**
     * Hands a view intent for the store listing to whichever installed app handles it.
     */
    public void Upgrade()
	{
		//	Open the paid version in the Play Store
		Intent intent= new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_PAID_APP_ID"));
		startActivity(intent);
	}

	/**
	 * Shows an Add, Edit or Delete menu for the current category, where fromSide selects whether
	 * the From or the To spinner's unit is the one edited or deleted. Each database change ends by
	 * reloading factors and repopulating the spinners, which also resets both value fields.
	 */
	public void ShowUnitMenu(boolean fromSide, View view) {
		// m_nUnitCategory is passed to the database as a category code, although it indexes
		// m_unitsTable by list position.
		int nCategoryCode = m_nUnitCategory;

		// Category code 7 only gets a toast; no database helper is opened for it.
		if(nCategoryCode == 7) {
			Toast.makeText(getApplicationContext(), "You can't edit Hexadecimal mode", Toast.LENGTH_LONG).show();
			return;
		}
		UnitsSQLiteHelper dbf = new UnitsSQLiteHelper(this);
		// The spinner lists the units in database order, so its position gives the shown unit's code.
		List<Unit> shownUnits = dbf.getAllUnitsForCategory(nCategoryCode);
		// Spinner positions match the order of shownUnits; if the position is past the end of that
		// list, the position itself is used as the code.
		int nPos = fromSide? m_nFromUnit: m_nToUnit;
		int nCode = nPos < shownUnits.size()? shownUnits.get(nPos).getCode(): nPos;
		final CharSequence items[] = {"Add", "Edit", "Delete"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Context con = view.getContext();
		builder.setTitle("Choose action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String refUnitName = "?";
				if(which == 0) {
					//	ADD UNITS
					//	Get the existing units so we can give this a unique code if the code is taken
					List<Unit> funits = dbf.getAllUnitsForCategory(nCategoryCode);
					// The new code is one more than the highest existing code, or 0 if there are
					// none; for example, codes 0, 1 and 4 give 5.
					int nNewUnitCode = 0;
					for(int i = 0; i<funits.size(); ++i) {
						int nUnitCode = funits.get(i).getCode();
						if(nUnitCode >= nNewUnitCode) nNewUnitCode = nUnitCode + 1;
					}

					//	Get the correct refunit
					UnitsCategory category = dbf.getCategory(nCategoryCode);
					// The reference unit's name is shown for information and stays "?" when that
					// unit is not found.
					int nRefUnit = category.getReferenceUnit();
					Unit theUnit = dbf.getUnit(nCategoryCode, nRefUnit);
					if(theUnit != null) {
						refUnitName = theUnit.getName();
					}

					final View textEntryView = LayoutInflater.from(con).inflate(R.layout.edit_unit_layout, null);
					EditText nameEdit = (EditText) textEntryView.findViewById(R.id.editTextName);
					EditText offsetEdit = (EditText) textEntryView.findViewById(R.id.editTextOffset);
					EditText scaleEdit = (EditText) textEntryView.findViewById(R.id.editTextScale);
					EditText refunitEdit = (EditText) textEntryView.findViewById(R.id.editTextRefUnit);
					nameEdit.setText("");
					// Offset 0 and scale 1 make a new unit equal to the reference unit until the
					// user changes them.
					offsetEdit.setText("0.0");
					scaleEdit.setText("1.0");
					refunitEdit.setText(refUnitName);
					// Copied into a final local so the inner OK listener can capture it.
					final int nNewUnitCode1 = nNewUnitCode;
					new AlertDialog.Builder(con)
							.setTitle("Add unit")
							.setView(textEntryView)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											EditText nameEdit = (EditText) textEntryView.findViewById(R.id.editTextName);
											EditText offsetEdit = (EditText) textEntryView.findViewById(R.id.editTextOffset);
											EditText scaleEdit = (EditText) textEntryView.findViewById(R.id.editTextScale);
											String theName = nameEdit.getText().toString();

											// An empty name only produces a toast; the dialog
											// still closes, because AlertDialog buttons dismiss it
											// after the click.
											if(theName.length() == 0) {
												Toast.makeText(getApplicationContext(), "No name entered!", Toast.LENGTH_LONG).show();
											}
											else {
												Unit unit = new Unit();
												unit.setCategoryCode(nCategoryCode);
												unit.setCode(nNewUnitCode1);
												unit.setName(theName);
												// The offset is parsed here, while the scale is
												// stored as the entered text and parsed when factors
												// are loaded. Both use the locale-aware helper.
												try {
													unit.setOffsetToRefUnit(Utils.MyParseDoubleLocale(offsetEdit.getText().toString()));
												} catch(NumberFormatException e) {
													Toast.makeText(getApplicationContext(), "Invalid offset!", Toast.LENGTH_LONG).show();
													return;
												}
												// The scale text is stored exactly as entered; it is
												// parsed only when LoadConversionFactors runs.
												unit.setScaleToRefUnit(scaleEdit.getText().toString());

												//	Check name doesn't exist
												int nExistingUnits = funits.size();
												boolean bNameExists = false;
												// The name check is case-insensitive against the
												// list read when Add was chosen, so "abc" is
												// rejected if "ABC" exists.
												for(int i = 0; i<nExistingUnits; ++i) {
													Unit exUnit = funits.get(i);
													if(exUnit.getName().compareToIgnoreCase(theName) == 0) {
														bNameExists = true;
														break;
													}
												}

												if(!bNameExists) {
													// Inserting before the reload lets the new unit
													// appear in both spinners straight away.
													dbf.addUnit(unit);
													LoadConversionFactors();
													PopulateSpinners();
												}
												else {
													Toast.makeText(getApplicationContext(), "A unit with that name already exists!", Toast.LENGTH_LONG).show();
												}
											}
										}})
							.setNegativeButton("Cancel", null)
							.create()
							.show();
				} else if(which == 1) {
					//	EDIT UNITS
					UnitsCategory category = dbf.getCategory(nCategoryCode);
					int nRefUnit = category.getReferenceUnit();
					Unit theUnit = dbf.getUnit(nCategoryCode, nRefUnit);
					if(theUnit != null) {
						refUnitName = theUnit.getName();
					}

					final View textEntryView = LayoutInflater.from(con).inflate(R.layout.edit_unit_layout, null);
					EditText nameEdit = (EditText) textEntryView.findViewById(R.id.editTextName);
					EditText offsetEdit = (EditText) textEntryView.findViewById(R.id.editTextOffset);
					EditText scaleEdit = (EditText) textEntryView.findViewById(R.id.editTextScale);
					EditText refunitEdit = (EditText) textEntryView.findViewById(R.id.editTextRefUnit);
					// nCode is the code of the unit shown when the menu was opened.
					final Unit unit = dbf.getUnit(nCategoryCode, nCode);
					if(unit == null) {
						Toast.makeText(getApplicationContext(), "Unit with code " + nCode + " not found!", Toast.LENGTH_LONG).show();
						return;
					}
					nameEdit.setText(unit.getName());
					// The offset is shown through Double.toString, while the scale is shown as the
					// stored text.
					offsetEdit.setText(Double.toString(unit.getOffsetToRefUnit()));
					scaleEdit.setText(unit.getScaleToRefUnit());
					refunitEdit.setText(refUnitName);
					new AlertDialog.Builder(con)
							.setTitle("Edit unit")
							.setView(textEntryView)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											EditText nameEdit = (EditText) textEntryView.findViewById(R.id.editTextName);
											EditText offsetEdit = (EditText) textEntryView.findViewById(R.id.editTextOffset);
											EditText scaleEdit = (EditText) textEntryView.findViewById(R.id.editTextScale);
											String theName = nameEdit.getText().toString();

											if(theName.length() == 0) {
												Toast.makeText(getApplicationContext(), "No name entered!", Toast.LENGTH_LONG).show();
											}
											else {
												unit.setName(theName);
												try {
													unit.setOffsetToRefUnit(Utils.MyParseDoubleLocale(offsetEdit.getText().toString()));
												} catch(NumberFormatException e) {
													Toast.makeText(getApplicationContext(), "Invalid offset!", Toast.LENGTH_LONG).show();
													return;
												}
												unit.setScaleToRefUnit(scaleEdit.getText().toString());
												// Written first, so the reload that follows picks up
												// the new values.
												dbf.updateUnit(unit);
												LoadConversionFactors();
												PopulateSpinners();
											}
										}
									})
							.setNegativeButton("Cancel", null)
							.create()
							.show();
				}
				else if(which == 2) {
					// Shows a confirmation naming the unit; removal then goes by the unit's row
					// ID, not by its code.
					final Unit unit = dbf.getUnit(nCategoryCode, nCode);
					if(unit == null) {
						Toast.makeText(getApplicationContext(), "Unit with code " + nCode + " not found!", Toast.LENGTH_LONG).show();
						return;
					}
					String strUnitName = unit.getName();
					new AlertDialog.Builder(con)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Delete unit")
							.setMessage("Are you sure you want to delete \"" + strUnitName +"\" ?")
							.setPositiveButton("Yes"
									, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dbf.deleteUnit(unit.getUnitID());
											// Reloading removes the deleted unit from the table;
											// PopulateSpinners then falls back to defaults if a
											// saved position is now past the end.
											LoadConversionFactors();
											PopulateSpinners();
										}
									}
							)
							.setNegativeButton("No", null)
							.show();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Layout click handler that opens the unit menu for the From spinner's unit.
	 */
	public void ShowFromMenu(View view)
	{
		ShowUnitMenu(true, view);
	}
	/**
	 * Layout click handler that opens the unit menu for the To spinner's unit.
	 */
	public void ShowToMenu(View view) {
		ShowUnitMenu(false, view);
	}

	/**
	 * Lets the user enter a mixed fraction and writes whole + numerator / denominator into the
	 * From field; for example, 2, 3 and 4 give 2.75, and a whole part of -2 gives -1.25. Any blank
	 * or non-integer part shows a toast and changes nothing.
	 */
	public void onClickFromFraction(View view)
	{
		final View textEntryView = LayoutInflater.from(UnitsConvertActivity.this).inflate(R.layout.enter_fraction_layout, null);
		final EditText eFromValue = (EditText) findViewById(R.id.editTextFrom);
		final Activity finalAct = UnitsConvertActivity.this;
		new AlertDialog.Builder(UnitsConvertActivity.this)
				.setTitle("Enter fraction")
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EditText wholeEdit = (EditText) textEntryView.findViewById(R.id.editTextWholePart);
								EditText nuEdit = (EditText) textEntryView.findViewById(R.id.editTextNumerator);
								EditText denomEdit = (EditText) textEntryView.findViewById(R.id.editTextDenominator);
								int nWholePart, nNumerator, nDenominator;
								try {
									nWholePart = Integer.parseInt(wholeEdit.getText().toString());
									nNumerator = Integer.parseInt(nuEdit.getText().toString());
									nDenominator = Integer.parseInt(denomEdit.getText().toString());
								} catch (Exception ex) {
									Toast.makeText(finalAct, "Invalid number !", Toast.LENGTH_LONG).show();
									return;
								}
								// The division is done in double, so a denominator of 0 yields
								// Infinity, or NaN when the numerator is also 0, rather than an
								// exception.
								double dVal = nWholePart + (double) nNumerator / (double) nDenominator;
								try {
									eFromValue.setText(Double.toString(dVal));
								} catch (Exception ex) {
									Toast.makeText(finalAct, "Invalid number !", Toast.LENGTH_LONG).show();
									return;
								}
							}
						})
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	/**
	 * Same fraction dialog as onClickFromFraction, but it writes the result into the To field.
	 */
	public void onClickToFraction(View view)
	{
		final View textEntryView = LayoutInflater.from(UnitsConvertActivity.this).inflate(R.layout.enter_fraction_layout, null);
		final EditText eToValue = (EditText) findViewById(R.id.editTextTo);
		final Activity finalAct = UnitsConvertActivity.this;
		new AlertDialog.Builder(UnitsConvertActivity.this)
				.setTitle("Enter fraction")
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EditText wholeEdit = (EditText) textEntryView.findViewById(R.id.editTextWholePart);
								EditText nuEdit = (EditText) textEntryView.findViewById(R.id.editTextNumerator);
								EditText denomEdit = (EditText) textEntryView.findViewById(R.id.editTextDenominator);
								int nWholePart, nNumerator, nDenominator;
								try {
									nWholePart = Integer.parseInt(wholeEdit.getText().toString());
									nNumerator = Integer.parseInt(nuEdit.getText().toString());
									nDenominator = Integer.parseInt(denomEdit.getText().toString());
								} catch (Exception ex) {
									Toast.makeText(finalAct, "Invalid number !", Toast.LENGTH_LONG).show();
									return;
								}
								double dVal = nWholePart + (double) nNumerator / (double) nDenominator;
								try {
									eToValue.setText(Double.toString(dVal));
								} catch (Exception ex) {
									Toast.makeText(finalAct, "Invalid number !", Toast.LENGTH_LONG).show();
									return;
								}
							}
						})
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}
	/**
	 * Receives a calculator result: nWhich 0 targets the From field and 1 the To field. An empty
	 * value, or any other nWhich, leaves both fields unchanged.
	 */
	public void onValueComputed(int nWhich, String value)
	{
		if(value.length() > 0) {
			if(nWhich == 0) {
				EditText eFromValue = (EditText) findViewById(R.id.editTextFrom);
				eFromValue.setText(value);
			} else if(nWhich == 1) {
				EditText eToValue = (EditText) findViewById(R.id.editTextTo);
				eToValue.setText(value);
			}
		}
	}

	public void onClickFromCalc(View view)
	{
		// The 0 here and the 1 in onClickToCalc select the field that onValueComputed later
		// updates.
		ShowCalc(0, (EditText) findViewById(R.id.editTextFrom));
	}

	public void onClickToCalc(View view)
	{
		ShowCalc(1, (EditText) findViewById(R.id.editTextTo));
	}

	// Opens the calculator on the field's value; its OK puts the result back through onValueComputed.
	private void ShowCalc(final int nWhich, EditText eValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The field's current text seeds the calculator, and the haptic-feedback preference
		// defaults to true when it has not been set.
		SimpleCalculator.ShowCalculatorTool(this, eValue.getText().toString(), new SimpleCalculatorCallback() {
			public void onValueComputed(String value) {
				UnitsConvertActivity.this.onValueComputed(nWhich, value);
			}
		}, prefs.getBoolean("UseHapticFeedback", true));
	}
}
