/*
 * Checks how MusicDAirData reads a 20-value D.Air Pro state and which command frames it builds
 * from that state. getInstance returns a shared instance, and RCV_LEN is static. So each test sets
 * RCV_LEN and loads proState itself, and neither test depends on the order in which they run.
 */
package com.quamevio.dair.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicDAirDataTest {

    /** The 20 state values of a D.Air Pro reading, as MusicBleService widens them from its two frames. */
    private static short[] proState() {
        return new short[]{250, 129, 134, 1, 0, 2, 0, 1, 30, 60, 1, 80, 3, 5, 24, 55, 1, 40, 70, 0};
    }

    @Test
    public void readsTheProStateAndBuildsCommands() {
        // RCV_LEN is set before anything is parsed. The frame-length check in updateRcvData
        // compares against it.
        MusicDAirData.RCV_LEN = 20;
        MusicDAirData data = MusicDAirData.getInstance();
        data.updateRcvData(proState());

        assertEquals(0xFFFA8186, data.getRGB());
        assertTrue(data.getLampSwitch());
        assertEquals(2, data.getAromaSwitchMode());
        assertEquals(90, data.getAromaLeftTime());
        assertTrue(data.getHaveWater());
        assertEquals(24, data.getTemperature());
        assertFalse(data.getAutoRGB());
        assertTrue(data.isSeparation());

        byte[] rgb = data.getRGBCMD(0xFF00FF80);
        assertArrayEquals(new byte[]{0x01, (byte) 0xFE, 0, 0, 0x53, 0, 0x10, 0, 0x06, 0, 0, 0, 0x0a, 0, (byte) 0xFF, (byte) 0x80}, rgb);
        // Only single positions of these commands are asserted, so the rest of those frames is not
        // pinned by this test.
        assertEquals(0x01, data.getLampSwitchCMD(true)[12]);
        assertEquals(0x05, data.getLampSwitchCMD(false)[8]);
        // Slot 4 is 0, not automatic colour, and slot 13 (water height) is 5: the toggle turns automatic colour on.
        assertEquals(0x01, data.getAutoRGBCMD()[12]);
        assertEquals(0x51, data.getReadInfoCMD()[4]);
        assertEquals(0x04, data.getReadInfoCMD()[5]);
    }

    @Test
    public void keepsTheOldStateWhenAFrameIsTooLong() {
        MusicDAirData.RCV_LEN = 20;
        MusicDAirData data = MusicDAirData.getInstance();
        data.updateRcvData(proState());
        // A 21-value frame is longer than RCV_LEN, so updateRcvData drops it, and every reading
        // still comes from proState.
        data.updateRcvData(new short[21]);
        assertTrue(data.getLampSwitch());
    }
}
