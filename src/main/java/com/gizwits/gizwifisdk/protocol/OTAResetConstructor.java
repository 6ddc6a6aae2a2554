/*
 * Builds the command 0x0045 frame that carries a single offset value. It uses the same header,
 * length, flag and command layout as the other frame builders, followed by the offset bytes from
 * Utils.intToByteArray.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;

public class OTAResetConstructor extends ProtocolBase {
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
    byte cmd[] = new byte[]{0, 0x45};
    /**
     * 偏移量
     */
    byte offset[] = new byte[4];


    /**
     * 重置指令生成字节数据
     */

    byte[] rawData;

    public OTAResetConstructor(int offsetValue) {



        this.offset = Utils.intToByteArray(offsetValue);

        // With a four-byte offset the length is 1+2+4=7, which is under 128, so getLength encodes
        // it as the single byte 07.
        int all_length = flag.length + cmd.length + offset.length;
        byte[] all_length_byte = Utils.hexStringToBytes(getLength(all_length));
        this.len = all_length_byte;

        rawData = byteMergerAll(header, this.len, flag, cmd, this.offset );

    }



    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
