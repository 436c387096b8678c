/*
 * Pairs display text with a long value; toString returns the text, so adapters show the label.
 */
package net.norvolin.handysurveyingtools;

public class MySpinnerData
{
    String spinnerText;
    long value;

    public MySpinnerData(String text, long val)
    {
        spinnerText = text;
        value = val;
    }

    public String getSpinnerText()
    {
        return spinnerText;
    }

    public long getValue()
    {
        return value;
    }

    public String toString()
    {
        return spinnerText;
    }
}
