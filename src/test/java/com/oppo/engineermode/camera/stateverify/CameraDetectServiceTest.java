/*
 * Binds the camera detect service as an outside client would, through the AIDL stub's asInterface.
 * It checks that startDetect sends one result of 21 state flags to the registered callback, and
 * nothing to one that has unregistered. Fixture sets the persist files and the camera count that
 * detection reads.
 */
package com.oppo.engineermode.camera.stateverify;

import static com.oppo.engineermode.camera.stateverify.Fixture.filled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oppo.engineermode.aidl.camera.DetectResult;
import com.oppo.engineermode.aidl.camera.ICameraDetectCallback;
import com.oppo.engineermode.aidl.camera.ICameraDetectService;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.host.Services;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraDetectServiceTest {
    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * A local callback stub: attachInterface ties the callback descriptor to it, and each result's
     * flags go into a CopyOnWriteArrayList, which the callback writes and the polling lambda
     * reads.
     */
    private static final class Client extends ICameraDetectCallback.CameraDetectCallbackStub {
        final List<boolean[]> results = new CopyOnWriteArrayList<>();

        Client() {
            attachInterface(null, "com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
        }

        @Override
        public void onDetectResult(DetectResult result) {
            results.add(result.getFlags());
        }

        @Override
        public void onDetectMessage(String message) {
        }
    }

    @Test
    public void anOutsideClientGetsTheStatesThroughItsCallbackUntilItUnregisters() throws Exception {
        fixture.persist("master.bin", filled(4, 1));
        fixture.absent("wide.bin");
        // Five physical cameras, the count the other state-verify tests describe as the number the
        // config names.
        fixture.physicalCameras(5);
        ICameraDetectService service = ICameraDetectService.CameraDetectServiceStub.asInterface(
                Services.bind(host, CameraDetectService.class.getName()));
        Client first = new Client();
        Client second = new Client();
        service.registerCallback(first);
        service.startDetect();
        Fixture.until(host, () -> first.results.size() == 1);
        boolean[] flags = first.results.get(0);
        assertEquals(21, flags.length);
        assertTrue(flags[9]);
        // With master.bin present and wide.bin absent, flag 9 comes out true and flag 10 false.
        assertFalse(flags[10]);

        service.unregisterCallback(first);
        service.registerCallback(second);
        service.startDetect();
        Fixture.until(host, () -> second.results.size() == 1);
        // Once the second client has its result, the first still holds only its single earlier
        // one.
        assertEquals(1, first.results.size());
    }
}
