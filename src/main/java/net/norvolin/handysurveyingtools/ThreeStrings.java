package net.norvolin.handysurveyingtools;

// Holds the parts of a bearing for display,
// in D/M/S or D.MMSS or DecDeg format

public class ThreeStrings {

    /**
     * Fields start empty, so unused parts display as blank text.
     */
    public String a = "";
    public String b = "";
    public String c = "";

    ThreeStrings() {}
}
