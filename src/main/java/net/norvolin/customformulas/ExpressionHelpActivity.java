/*
 * Shows a fixed page of help text on the formula syntax in the layout's text view.
 */
package net.norvolin.customformulas;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.norvolin.handysurveying.R;

/**
 * One page of text on the expression syntax the parser accepts.
 */
public class ExpressionHelpActivity extends Activity {

    /**
     * The != <= >= forms listed here are the ones FormulasActivity.ParseExpression turns into
     * single characters before parsing, so typed formulas may use them as shown.
     */
    static final String HELP_TEXT =
        "A formula is entered as\n" +
        "    output = expression\n" +
        "for example\n" +
        "    distance = sqrt((easting2-easting1)^2 + (northing2-northing1)^2)\n\n" +
        "Numbers: 2, 0.5, .5, 1.5E3\n\n" +
        "Variables: names made of letters, digits and _ that start with a letter or _, such as " +
        "easting1 or total_area. Case matters. Every name the expression uses becomes an input " +
        "of the formula group, unless it is the output of one of its formulas or a constant.\n\n" +
        "Operators, from lowest to highest precedence:\n" +
        "    < > = != <= >=   comparisons, giving 1 when true and 0 when false\n" +
        "    + -   addition, subtraction\n" +
        "    * /   multiplication, division\n" +
        "    -x   unary minus\n" +
        "    ^   power, evaluated right to left: 2^3^2 is 512, and -2^2 is -4\n" +
        "Parentheses ( ) group as usual.\n\n" +
        "Functions, each taking one argument in parentheses:\n" +
        "    sqrt(x)   square root\n" +
        "    sin(x) cos(x) tan(x)   x in radians\n" +
        "    asin(x) acos(x) atan(x)   result in radians\n" +
        "    sindeg(x) cosdeg(x) tandeg(x)   x in degrees\n" +
        "    asindeg(x) acosdeg(x) atandeg(x)   result in degrees\n" +
        "    ln(x)   natural logarithm\n" +
        "    log(x)   base 10 logarithm\n" +
        "    exp(x)   e to the power x\n" +
        "    abs(x)   absolute value\n\n" +
        "Constants:\n" +
        "    pi   3.14159...\n" +
        "    e   2.71828...\n" +
        "Your own named constants, added with \"Edit constants\" in the menu, can be used " +
        "like variables in every formula.\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expression_help_cf);

        // The layout's text view is filled in code, so the help text lives only in HELP_TEXT.
        TextView tv = (TextView)findViewById(R.id.textViewHelp);
        tv.setText(HELP_TEXT);
    }
}
