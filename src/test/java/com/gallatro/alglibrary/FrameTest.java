/*
 * Tests frame parsing and the device registry. Frames from SdkTestBase.frame are patched byte by
 * byte to set the index, the lead-off bits and the time group, then read back through getEegData
 * or warpAlgorithm. Malformed hex must give an empty result, each parser must reject the other's
 * header, and the registry's eight slots are filled, reused and freed.
 */
package com.gallatro.alglibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class FrameTest extends SdkTestBase {

    @Test
    public void getEegDataReadsSamplesLeadOffAndTheTimeGroup() throws Exception {
        byte[] frame = frame(0xAA55, STANDARD, new double[]{100, -250.5, 0}, new double[]{-3.25, 40, 0});
        // Byte 2 is the frame index; 200 does not fit a signed byte, so it must be read unsigned.
        frame[2] = (byte) 200;
        // Groups are 7 bytes after the 4-byte header; setting both low bits of the second group's
        // status byte gives lead-off 1 on both channels for the second sample.
        frame[4 + 7 + 6] = 0b11;
        // Bit 7 of the third group's status byte marks that group as the time group, giving
        // timeFlag 1 and timeFlagPosition 2.
        frame[4 + 14 + 6] = (byte) 0x80;
        // The third group's six sample bytes, read big-endian, form the counter 0x010000000012,
        // and its samples are still expected to read as 0.
        frame[4 + 14 + 5] = 0x12;
        frame[4 + 14] = 0x01;

        EegInfo info = sdk.getEegData(sdk.bytesToHexString(frame).toLowerCase());

        assertEquals(1, info.frameDetect);
        assertEquals(200, info.frameIndex);
        assertEquals(3, info.groupCount);
        // The 0.03 tolerance covers rounding to whole counts of about 0.0224 µV.
        assertArrayEquals(new double[]{100, -250.5, 0}, info.eegDataFp7, 0.03);
        assertArrayEquals(new double[]{-3.25, 40, 0}, info.eegDataFp8, 0.03);
        assertArrayEquals(new int[]{0, 1, 0}, info.leadOffFp7);
        assertArrayEquals(new int[]{0, 1, 0}, info.leadOffFp8);
        assertEquals(1, info.timeFlag);
        assertEquals(2, info.timeFlagPosition);
        assertEquals(0x010000000012L, info.timeCounter);
    }

    @Test
    public void warpAlgorithmParsesKs1092DevicesWithTheirOwnParser() throws Exception {
        int index = sdk.addDevice("Dbay-EEGM-01");

        JSONArray af7 = sdk.warpAlgorithm(frame(0xA55A, KS1092, new double[]{12.5, -7}, new double[]{1, 2}), index, true)
                .getJSONArray("AF7Data");

        assertEquals(2, af7.length());
        assertEquals(12.5, af7.getDouble(0), 0.03);
        assertEquals(-7, af7.getDouble(1), 0.03);
    }

    @Test
    public void invalidFramesGiveNoSamples() throws Exception {
        String standard = sdk.bytesToHexString(frame(0xAA55, STANDARD, new double[]{1}, new double[]{1}));
        for (String text : new String[]{"", "AA55", standard + "00", standard.substring(1), standard.replace('A', 'G')}) {
            EegInfo info = sdk.getEegData(text);
            // Empty text, a bare header, an extra byte, an odd length and a non-hex digit each
            // give no detected frame and empty arrays.
            assertEquals(text, 0, info.frameDetect + info.groupCount + info.eegDataFp7.length + info.leadOffFp8.length);
        }
        // Each parser rejects the other's header: the KS1092 parser refuses 0xAA55, and the
        // standard parser refuses 0xA55A.
        assertEquals(0, NativeLib.getEegDataKS1092(standard).frameDetect);
        assertEquals(0, sdk.getEegData(sdk.bytesToHexString(frame(0xA55A, KS1092, new double[]{1}, new double[]{1}))).frameDetect);
    }

    @Test
    public void theRegistryReusesNamesAndHasEightSlots() throws Exception {
        for (int i = 0; i < 8; i++) {
            assertEquals(i, sdk.addDevice("EEG-" + i));
        }
        // A ninth name gets -1; re-adding a known name returns its slot, a delete returns the
        // freed slot only once, and a new name then takes that slot.
        assertEquals(-1, sdk.addDevice("EEG-8"));
        assertEquals(3, sdk.addDevice("EEG-3"));
        assertEquals(5, sdk.deleteDevice("EEG-5"));
        assertEquals(-1, sdk.deleteDevice("EEG-5"));
        assertEquals(5, sdk.addDevice("EEG-9"));
    }
}
