/*
 * Carries one result string, null until filled, as DoDualCalibration's output argument.
 */
package com.oppo.engineermode.camera.dualtest;

public class CalibReport
{
    String mRetRstCode = null;
}
