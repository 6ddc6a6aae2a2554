/*
 * Builds the pre-check frame, command 0x0043, which describes a whole firmware image. It carries a
 * one-byte productKey length, the productKey bytes, the firmware version, the MD5 of the image,
 * the image length and its CRC32. The constructor computes each field from the image and the two
 * strings, then concatenates them after the header and the encoded length into rawData.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.util.zip.CRC32;

public class OTAPreCheckConstructor extends ProtocolBase {
    /**
     * 包头
     */
    byte header[] = {0, 0, 0, 3};

    /**
     * 包长度
     */
    byte len[] = new byte[]{};

    /**
     * 标志位
     */
    byte flag[] = {0};

    /**
     * 命令
     */
    byte cmd[] = new byte[]{0, 0x43};
    /**
     * productKey长度
     */
    byte productKeyLen[] = new byte[1];

    /**
     * 固件版本
     */
    byte firmwareVer[] = new byte[8];

    /**
     * md5
     */
    byte md5[] = new byte[16];

    /**
     * 文件长度
     */
    byte fileLen[] = new byte[4];

    /**
     * crc32校验,
     */
    byte crc[] = new byte[4];

    byte productKey[];

    /**
     * 生成的字节数据
     */


    public byte[] rawData;

    public OTAPreCheckConstructor(byte[] package_data,String productKey,String firmwareVer) {


        // The 8-byte initial array is replaced, so this field's size in the frame is whatever
        // Utils.stringToBytes returns for the given string length.
        this.firmwareVer = Utils.stringToBytes(firmwareVer,firmwareVer.length());
        this.productKey = Utils.stringToBytes(productKey,productKey.length());

        // Only element 3 of the int's byte array is kept, so the productKey length fits in one
        // byte.
        this.productKeyLen  = new byte[]{ Utils.intToByteArray(this.productKey.length)[3]};

        this.fileLen = Utils.intToByteArray(package_data.length);
        SDKLog.e("startUpgrade:文件长度: "+bytesToHexString(this.fileLen," "));

        md5 = Utils.byteToMD5Byte(package_data);

        try {
            // Casting the CRC32 long to int keeps its low 32 bits. If this throws, crc keeps its
            // initial four zero bytes.
            this.crc = Utils.intToByteArray((int) crc32(package_data));
        }catch (Exception e){}

        // The total leaves out the header and the length field itself, matching the other frame
        // builders.
        int all_length = flag.length + cmd.length + this.productKeyLen.length + this.productKey.length + this.firmwareVer.length + md5.length + this.fileLen.length + crc.length;
        byte[] all_length_byte = Utils.hexStringToBytes(getLength(all_length));

        this.rawData = byteMergerAll(header, all_length_byte, flag, cmd, this.productKeyLen, this.productKey, this.firmwareVer,md5,
                this.fileLen,this.crc );

    }




    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    /**
     * 字节数组crc32校验
     *
     * @param data：byte[],字节数组
     * @return crc32校验值
     */
    public static long crc32(byte[] data) {
        // java.util.zip.CRC32 returns the checksum as a long in the range 0 to 2^32-1.
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }
}
