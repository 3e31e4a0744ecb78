package com.oppo.engineermode.camera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class Camera2CharacteristicsTest {
    @Test
    public void looksCamerasUpByTypeOrderAndPhysicalId() {
        new Host(new PrintStream(PrintStream.nullOutputStream()));
        Camera2Characteristics.clear();
        Camera2Characteristics.initialize(RuntimeEnvironment.getApplication());

        // By type: the rear main, the portrait pair, the SAT camera and the third OIS camera.
        assertEquals(0, Camera2Characteristics.getCameraTypeById("0"));
        int portrait = Camera2Characteristics.getDualRearCameraId();
        assertEquals(8, Camera2Characteristics.getCameraTypeById(String.valueOf(portrait)));
        int sat = Camera2Characteristics.getCameraIdByType(12);
        assertEquals(12, Camera2Characteristics.getCameraTypeById(String.valueOf(sat)));
        assertEquals(6, Camera2Characteristics.getCameraTypeById(Camera2Characteristics.getThirdOisCameraId()));

        // By order: rear and front cameras in the order the camera service lists them.
        assertEquals(0, Camera2Characteristics.getMainRearCameraId());
        assertEquals(2, Camera2Characteristics.getRearCameraTypeAt(1));
        assertEquals(1, Camera2Characteristics.getFrontCameraTypeAt(0));
        assertEquals(Camera2Characteristics.getCameraIdAt(1), Camera2Characteristics.getFirstFrontCameraId());

        // Physical ids of a logical camera, main first; a physical camera has none.
        String[] physical = Camera2Characteristics.getPhysicalCameraIds(String.valueOf(sat));
        assertEquals(0, Camera2Characteristics.getCameraTypeById(Camera2Characteristics.getMainPhysicalId(physical)));
        assertEquals(2, Camera2Characteristics.getCameraTypeById(Camera2Characteristics.getSubPhysicalId(physical)));
        assertEquals(6, Camera2Characteristics.getCameraTypeById(Camera2Characteristics.getThirdPhysicalId(physical)));
        assertNull(Camera2Characteristics.getPhysicalCameraIds("0"));
        assertEquals(14, Camera2Characteristics.getPhysicalIdTotalNum());

        // Logical zoom: the vendor range where the camera has one, else 1 up to the digital zoom.
        assertEquals(0.6f, Camera2Characteristics.getLogicalZoomMin(sat), 0f);
        assertEquals(10f, Camera2Characteristics.getLogicalZoomMax(sat), 0f);
        assertEquals(1f, Camera2Characteristics.getLogicalZoomMin(0), 0f);
        assertEquals(Camera2Characteristics.getMaxDigitalZoom(0), Camera2Characteristics.getLogicalZoomMax(0), 0f);
    }
}
