package net.norvolin.customformulas;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Import of .cf files and the degree formats ComputeActivity uses for precisions -3 and -4.
 */
public class Utils {

	/**
	 * Reads a file written by MySQLiteHelper.exportFormulaGroup into a new group of category
	 * nCategoryID and returns that group's id. The fields are split by position, so a GROUP
	 * description, a FORMULA name and an INPUT/OUTPUT description may themselves contain ';'.
	 * Returns -1 when the file cannot be read or is malformed; any group already added from it is
	 * deleted again. bShowMessages shows the outcome as a toast. currentFormulaGroupID is not
	 * needed here.
	 */
	public static long importFormulasStatic(Context context, long currentFormulaGroupID, long nCategoryID,
			File file, String sFilename, MySQLiteHelper db, boolean bShowMessages) {
		long groupID = -1;
		long formulaID = -1;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				// The writer indents FORMULA lines by one tab and variable lines by two.
				line = line.replaceFirst("^\\s+", "");

				if (line.startsWith("GROUP;")) {
					// GROUP;name;description
					String[] f = line.substring(6).split(";", 2);
					groupID = db.addFormulaGroup(new FormulaGroup(f[0], nCategoryID, f.length > 1 ? f[1] : ""));
					if (groupID < 0)
						throw new IOException("group not added");
				} else if (line.startsWith("FORMULA;")) {
					// FORMULA;name;order;output=expression
					if (groupID < 0)
						throw new IOException("FORMULA before GROUP");
					String rest = line.substring(8);
					int p2 = rest.lastIndexOf(';');
					int p1 = rest.lastIndexOf(';', p2 - 1);
					String sOutExpr = rest.substring(p2 + 1);
					int eq = sOutExpr.indexOf('=');
					formulaID = db.addFormula(new Formula(rest.substring(0, p1), groupID,
							sOutExpr.substring(0, eq), sOutExpr.substring(eq + 1),
							Integer.parseInt(rest.substring(p1 + 1, p2).trim())));
				} else if (line.startsWith("INPUT;") || line.startsWith("OUTPUT;")) {
					// INPUT;name;description;order;precision, and the same for OUTPUT
					if (formulaID < 0)
						throw new IOException("variable before FORMULA");
					boolean bIsInput = line.startsWith("INPUT;");
					String rest = line.substring(line.indexOf(';') + 1);
					int p1 = rest.indexOf(';');
					int p3 = rest.lastIndexOf(';');
					int p2 = rest.lastIndexOf(';', p3 - 1);
					db.addVariable(new Variable(rest.substring(0, p1), formulaID, rest.substring(p1 + 1, p2),
							bIsInput, Integer.parseInt(rest.substring(p2 + 1, p3).trim()),
							Integer.parseInt(rest.substring(p3 + 1).trim()), false, 0.0));
				}
			}
			if (groupID < 0)
				throw new IOException("no GROUP line");
		} catch (Exception e) {
			// Missing file, read error, or a line without its fields or with a bad number.
			if (groupID >= 0)
				db.deleteFormulaGroup(groupID);
			groupID = -1;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

		if (bShowMessages) {
			if (groupID >= 0)
				Toast.makeText(context, sFilename + " imported.", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "Could not import " + sFilename, Toast.LENGTH_LONG).show();
		}
		return groupID;
	}

	/**
	 * Degrees, minutes and seconds with nDecimals decimals of seconds, in the style of
	 * net.norvolin.handysurveyingtools.Utils.formatDMS: 12.5 with 2 decimals gives
	 * 12° 30' 0.00". Rounding is done before the split, so seconds never show as 60.
	 */
	public static String formatDMS(double dd, int nDecimals) {
		String sNeg = (dd < 0) ? "-" : "";
		long scale = 1;
		for (int i = 0; i < nDecimals; i++)
			scale *= 10;
		// The angle counted in units of the last decimal of a second.
		long units = Math.round(Math.abs(dd) * 3600 * scale);
		long perMinute = 60 * scale;
		long deg = units / (60 * perMinute);
		long min = (units / perMinute) % 60;
		double sec = (units % perMinute) / (double) scale;
		return sNeg + deg + "\u00B0 " + min + "' "
				+ net.norvolin.handysurveyingtools.Utils.makeDecFormat(1, nDecimals).format(sec) + "\"";
	}

	/**
	 * Degrees and decimal minutes with nDecimals decimals of minutes: 12.5 with 3 decimals gives
	 * 12° 30.000'.
	 */
	public static String formatDM(double dd, int nDecimals) {
		String sNeg = (dd < 0) ? "-" : "";
		long scale = 1;
		for (int i = 0; i < nDecimals; i++)
			scale *= 10;
		// The angle counted in units of the last decimal of a minute.
		long units = Math.round(Math.abs(dd) * 60 * scale);
		long perDegree = 60 * scale;
		double min = (units % perDegree) / (double) scale;
		return sNeg + (units / perDegree) + "\u00B0 "
				+ net.norvolin.handysurveyingtools.Utils.makeDecFormat(1, nDecimals).format(min) + "'";
	}

	/**
	 * Reads what formatDMS and formatDM write, or plain decimal degrees, back into decimal degrees.
	 * The parts are degrees, minutes and seconds in turn; ',' is read as the decimal separator and
	 * a part that does not parse counts as 0. The sign comes from a leading '-'.
	 */
	public static double parseDMS(String s) {
		String[] parts = s.replace('\u00B0', ' ').replace('\'', ' ').replace('"', ' ')
				.replace(',', '.').trim().split("\\s+");
		double value = 0;
		double unit = 1;
		for (int i = 0; i < parts.length; i++) {
			try {
				value += Math.abs(Double.parseDouble(parts[i])) / unit;
			} catch (NumberFormatException e) {
			}
			unit *= 60;
		}
		return s.trim().startsWith("-") ? -value : value;
	}
}
