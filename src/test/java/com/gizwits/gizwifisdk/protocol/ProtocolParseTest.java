/*
 * Checks that the protocol reply parsers read their fields from packets built by the packet
 * helper, and that ProtocolBase survives a round trip through an Android Parcel. Parcel needs the
 * Android runtime that Robolectric provides.
 */
package com.gizwits.gizwifisdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolParseTest {

    /** 00 00 00 03, length, flag 00, command, content. */
    private static byte[] packet(int cmd, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 3}, 0, 4);
        // The length counts the flag, both command bytes and the content, so three content bytes
        // give 6, as the first test asserts. Only the low byte is written, so content over 252
        // bytes would wrap.
        out.write(3 + content.length);
        out.write(0);
        // High byte first, then low: 0x0021 gives 00 21.
        out.write(cmd >> 8);
        out.write(cmd);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /**
     * Copies the text into a zero-filled array of fixed width; text longer than size throws.
     */
    private static byte[] ascii(String text, int size) {
        byte[] bytes = new byte[size];
        System.arraycopy(text.getBytes(), 0, bytes, 0, text.length());
        return bytes;
    }

    @Test
    public void canUpdateInfoReadsTypeStatusAndVersion() {
        // Content is firmware type, status and version: type 2 maps to MCU and 1 to module, and
        // the version byte 0x15 reads back as the hex text 15.
        CanUpdateInfo mcu = new CanUpdateInfo(packet(0x0021, new byte[]{2, 1, 0x15}));
        assertArrayEquals(new byte[]{0, 0, 0, 3}, mcu.getHeader());
        assertEquals(6, mcu.getLen());
        assertArrayEquals(new byte[]{0}, mcu.getFlag());
        assertArrayEquals(new byte[]{0, 0x21}, mcu.getCmd());
        assertEquals(GizOTAFirmwareType.GizOTAFirmareMcu, mcu.getFirmwareType());
        assertEquals(1, mcu.getStatus());
        assertEquals("15", mcu.getOtaVer());

        assertEquals(GizOTAFirmwareType.GizOTAFirmareModule, new CanUpdateInfo(packet(0x0021, new byte[]{1, 0, 1})).getFirmwareType());
        // An unknown type leaves the firmware type unset.
        assertNull(new CanUpdateInfo(packet(0x0021, new byte[]{3, 0, 1})).getFirmwareType());
    }

    @Test
    public void hardWareInfoReadsVersionsProductKeyAndRemark() {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(ascii("MODHW001", 8), 0, 8);
        content.write(ascii("MODSW002", 8), 0, 8);
        content.write(ascii("MCUHW003", 8), 0, 8);
        content.write(ascii("MCUSW004", 8), 0, 8);
        // After the four 8-byte ASCII versions come 22 more bytes that are not asserted; the
        // product key starts at byte 54 of the content and the remark follows it.
        content.write(new byte[16], 0, 16);
        content.write(new byte[]{0, 2, 9, 9}, 0, 4);
        content.write(new byte[]{0, 4}, 0, 2);
        content.write(ascii("pk01", 4), 0, 4);
        content.write(ascii("note", 4), 0, 4);
        HardWareInfo info = new HardWareInfo(packet(0x0014, content.toByteArray()));
        assertEquals("MODHW001", info.getModuleHardVer());
        assertEquals("MODSW002", info.getModuleSoftVer());
        assertEquals("MCUHW003", info.getMcuHardVer());
        assertEquals("MCUSW004", info.getMcuSoftVer());
        assertEquals("pk01", info.getProductKey());
        assertEquals("note", info.getModuleInfo());

        // A reply that ends after the reserved bytes has no product key and no remark.
        byte[] shortContent = new byte[50];
        // Fifty zero bytes cover the 32 version bytes, the 16 reserved bytes and 2 more, stopping
        // short of byte 54; both strings must come back empty, not null.
        HardWareInfo bare = new HardWareInfo(packet(0x0014, shortContent));
        assertEquals("", bare.getProductKey());
        assertEquals("", bare.getModuleInfo());
    }

    @Test
    public void otaRepliesReadTheirFields() {
        // Status 1 comes first. Received length and max package length both read as 256 from
        // big-endian bytes ending 01 00, and the four CRC bytes between them are returned
        // unchanged.
        OTAPreCheckParse check = new OTAPreCheckParse(packet(0x0031,
                new byte[]{1, 0, 0, 0x01, 0x00, 0x0A, 0x0B, 0x0C, 0x0D, 0x01, 0x00}));
        assertEquals(1, check.getStatus());
        assertEquals(256, check.getReceivedLen());
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, check.getReceivedCRC());
        assertEquals(256, check.getPackageMaxLen());

        // The package number comes first, then the state.
        OTASendDataReplyParse reply = new OTASendDataReplyParse(packet(0x0033, new byte[]{0x00, 0x07, 0x01}));
        // The bytes 0x00 0x07 read big-endian give 7.
        assertEquals(7, reply.getPackageNum());
        assertEquals(1, reply.getState());
    }

    @Test
    public void protocolBaseComesBackWholeFromAParcel() {
        ProtocolBase base = new ProtocolBase(packet(0x0021, new byte[]{5, 6}));
        // The sn is set after parsing and is not in the packet, so comparing it shows that
        // writeToParcel stores it too.
        base.setSn(new byte[]{1, 2});
        Parcel parcel = Parcel.obtain();
        base.writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        ProtocolBase copy = ProtocolBase.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertArrayEquals(base.getHeader(), copy.getHeader());
        assertEquals(base.getLen(), copy.getLen());
        assertArrayEquals(base.getFlag(), copy.getFlag());
        assertArrayEquals(base.getCmd(), copy.getCmd());
        assertArrayEquals(base.getSn(), copy.getSn());
        assertArrayEquals(new byte[]{5, 6}, copy.getContent());
    }
}
