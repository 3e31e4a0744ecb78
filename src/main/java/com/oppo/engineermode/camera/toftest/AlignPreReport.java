/*
 * Plain holder of six public double results; the constructor sets each to 0, so a report nobody
 * fills in reads as all zeros.
 */
package com.oppo.engineermode.camera.toftest;

public class AlignPreReport {

    public double dDepthAccStd;
    public double dDepthAccAve;
    public double dDepthAccMax;
    public double dVdirectErrStd;
    public double dVdirectErrAve;
    public double dVdirectErrMax;

    public AlignPreReport() {
        dDepthAccStd = 0;
        dDepthAccAve = 0;
        dDepthAccMax = 0;
        dVdirectErrStd = 0;
        dVdirectErrAve = 0;
        dVdirectErrMax = 0;
    }
}
