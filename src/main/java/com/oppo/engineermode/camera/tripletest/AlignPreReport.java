/*
 * Six doubles, all starting at zero, passed as the report object to AlignPrecisionTest.
 */
package com.oppo.engineermode.camera.tripletest;

public class AlignPreReport {

    public double dDepthAccStd = 0;
    public double dDepthAccAve = 0;
    public double dDepthAccMax = 0;
    public double dVdirectErrStd = 0;
    public double dVdirectErrAve = 0;
    public double dVdirectErrMax = 0;
}
