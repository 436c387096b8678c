/*
 * Empty marker interface declaring no methods.
 */
package net.norvolin.handysurveyingtools;

public interface Shape {


}
