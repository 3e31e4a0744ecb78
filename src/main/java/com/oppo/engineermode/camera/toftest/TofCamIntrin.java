/*
 * Plain holder of ten public float fields, each starting at zero, passed to
 * TOFTriCalibration.tofDoCalibration.
 */
package com.oppo.engineermode.camera.toftest;

public class TofCamIntrin
{
	public float fx = 0.0f;

	public float fy = 0.0f;

	public float cx = 0.0f;

	public float cy = 0.0f;

	public float k1 = 0.0f;
	public float k2 = 0.0f;
	public float k3 = 0.0f;
	public float k4 = 0.0f;
	public float p1 = 0.0f;
	public float p2 = 0.0f;
}
