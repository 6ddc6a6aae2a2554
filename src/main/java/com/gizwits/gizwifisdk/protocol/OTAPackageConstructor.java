/*
 * Builds one outbound firmware-chunk frame for command 0x0047. The frame is the fixed header, a
 * variable-length total length, a flag, the command, a two-byte sequence number, a two-byte chunk
 * length, a two-byte CRC16 of the chunk, and then the chunk bytes. All work happens in the
 * constructor, and getRawData returns the assembled bytes.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

public class OTAPackageConstructor extends ProtocolBase {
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
    byte cmd[] = new byte[]{0, 0x47};
    /**
     * 序列号
     */
    byte packageNum[] = new byte[2];

    /**
     * 内容长度
     */
    byte packageLen[] = new byte[2];


    /**
     * CRC16校验
     */
    byte packageCRC16[] = new byte[2];

    /**
     *包数据
     */
    byte packageData[] ;

    /**
     * 生成的字节数据
     */

    byte[] rawData;

    public OTAPackageConstructor(byte[] package_data, int packageNum) {



        byte[] byteNum = Utils.intToByteArray(packageNum);
        // Only the last two of the four bytes from Utils.intToByteArray are kept, so the sequence
        // field and the chunk length field are each two bytes wide.
        this.packageNum = new byte[]{byteNum[2], byteNum[3]};
        byte[] lenNum = Utils.intToByteArray(package_data.length);
        this.packageLen  = new byte[]{lenNum[2], lenNum[3]};

        packageCRC16 = Utils.getByteCrc16(package_data);

        packageData = package_data;

        // The length covers everything after the length field. For a 256-byte chunk it is
        // 1+2+2+2+2+256=265, which getLength encodes as bytes 89 02.
        int all_length = flag.length + cmd.length + this.packageNum.length + this.packageLen.length + this.packageCRC16.length + package_data.length;
        byte[] all_length_byte = Utils.hexStringToBytes(getLength(all_length));

        SDKLog.e("allLengthallLength"+Integer.toHexString(all_length));
        SDKLog.e("allLengthallLength"+all_length);
        SDKLog.e("allLengthallLength"+bytesToHexString(all_length_byte," "));
        this.len = all_length_byte;

        // The concatenation order defines the wire layout; the receiver's field offsets depend on
        // it.
        rawData = byteMergerAll(header, this.len, flag, cmd, this.packageNum, this.packageLen ,this.packageCRC16,package_data);

    }



    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
