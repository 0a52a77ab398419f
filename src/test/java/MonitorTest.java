import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MonitorTest {

    Speed speed;

    @Before
    public void start() {
        speed = new Speed();
    }

    @After
    public void stop() {
        speed.monitor.halt();
        speed.dispose();
    }

    /** A frame as the tester sends it: times in counts of its 3686400/13 Hz clock. */
    static byte[] frame(int error, int checkSpoil, int... counts) {
        // 22 bytes: 0xAA, two unset bytes, the error byte, four 32-bit times, 0x55 and an XOR
        // check byte.
        byte[] f = new byte[22];
        f[0] = (byte) 0xAA;
        f[3] = (byte) error;
        for (int t = 0; t < 4; t++)
            for (int b = 0; b < 4; b++)
                f[4 + 4 * t + b] = (byte) (counts[t] >>> (24 - 8 * b));
        f[20] = 0x55;
        int check = 0;
        for (int i = 0; i < 21; i++)
            check ^= f[i] & 0xFF;
        // A nonzero checkSpoil flips bits of the check byte, so the frame fails its check.
        f[21] = (byte) (check ^ checkSpoil);
        return f;
    }

    void feed(byte[]... frames) throws Exception {
        while (speed.T.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);   // run() has begun: it clears running first
        plugIn(frames);
        speed.monitor.go();
    }

    /** The streams of a port just opened, holding what the tester sends. */
    void plugIn(byte[]... frames) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] f : frames)
            all.write(f);
        // A fresh output stream lets a test see what the monitor writes to the port.
        speed.monitor.outputStream = new ByteArrayOutputStream();
        speed.monitor.inputStream = new ByteArrayInputStream(all.toByteArray());
    }

    /** Until the reading is stored in the row and the next row is current. */
    void waitForRow(int row) throws InterruptedException {
        // This gives up after about 10 s, and the asserts then report the failure.
        for (int i = 0; i < 100 && (speed.calibrate.rec_time[row] == 0 ||
                                    speed.calibrate.currentstep == row); i++)
            Thread.sleep(100);
    }

    @Test
    public void frameFillsCurrentRowAndAdvances() throws Exception {
        // sensors at 0, 50, 250 and 300 ms, 1 inch apart: 0.227 mph
        feed(frame(0, 0, 0, 14178, 70892, 85071));
        waitForRow(0);
        assertEquals(0.2273f, speed.calibrate.rec_time[0], 0.0005f);
        assertEquals(1, speed.calibrate.currentstep);
    }

    @Test
    public void badCheckByteAndErrorFramesAreDropped() throws Exception {
        // 200 ms between the sensors: 0.284 mph, after two frames that must not count
        feed(frame(0, 1, 0, 14178, 70892, 85071),
             frame(3, 0, 0, 14178, 70892, 85071),
             frame(0, 0, 0, 11343, 56714, 68057));
        waitForRow(0);
        assertEquals(0.2841f, speed.calibrate.rec_time[0], 0.0005f);
        // Neither rejected frame filled a row of its own.
        assertEquals(0f, speed.calibrate.rec_time[1], 0f);
        assertEquals(1, speed.calibrate.currentstep);
    }

    @Test
    public void withNoPortOpenMonitoringWaitsForOne() throws Exception {
        feed();
        speed.monitor.inputStream = null;   // no port found, or it failed to open
        speed.monitor.outputStream = null;
        // Two seconds without streams, so the monitor must keep waiting rather than stop.
        Thread.sleep(2000);
        plugIn(frame(0, 0, 0, 14178, 70892, 85071));
        waitForRow(0);
        assertEquals(0.2273f, speed.calibrate.rec_time[0], 0.0005f);
    }

    @Test
    public void frameCutShortIsDroppedAndPollingGoesOn() throws Exception {
        feed(Arrays.copyOf(frame(0, 0, 0, 14178, 70892, 85071), 12));
        for (int i = 0; i < 50 &&
                 ((ByteArrayOutputStream) speed.monitor.outputStream).size() == 0; i++)
            Thread.sleep(100);
        plugIn(frame(0, 0, 0, 11343, 56714, 68057));
        waitForRow(0);
        assertEquals(0.2841f, speed.calibrate.rec_time[0], 0.0005f);
    }

    @Test
    public void readErrorsAreRetriedOncePerSecond() throws Exception {
        int[] tries = {0};
        feed();
        speed.monitor.inputStream = new InputStream() {   // a port closed by a failed switch
                public int available() throws IOException {
                    tries[0]++;
                    throw new IOException("port closed");
                }
                public int read() throws IOException {
                    return available();
                }
            };
        Thread.sleep(3000);
        // Three seconds at one retry per second allows at most four tries, counting the first.
        assertTrue(tries[0] <= 4);
    }
}
