/*
 * Receives the display text when a SimpleCalculator dialog is confirmed with OK.
 */
package net.norvolin.customformulas;

public interface SimpleCalculatorCallback
{
    public void onValueComputed(String value);
}
