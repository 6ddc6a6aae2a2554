/*
 * Parses the device's reply to the pre-check frame. After ProtocolBase splits the frame, content
 * is read at fixed offsets: a 1-byte status, a 4-byte received length, a 4-byte CRC and a 2-byte
 * maximum chunk length. The values are only stored in fields for callers to read. Content shorter
 * than 11 bytes makes System.arraycopy throw.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.log.SDKLog;

public class OTAPreCheckParse extends ProtocolBase {
    /**
     * 状态
     */
    public int status;

    /**
     * 接收数据长度
     */
    public int ReceivedLen;

    /**
     * 分片数据包最大长度
     */
    public int packageMaxLen;

    /**
     * 当前接收 数据包的crc校验
     */
    public byte[] ReceivedCRC;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReceivedLen() {
        return ReceivedLen;
    }

    public void setReceivedLen(int receivedLen) {
        ReceivedLen = receivedLen;
    }

    public int getPackageMaxLen() {
        return packageMaxLen;
    }

    public void setPackageMaxLen(int packageMaxLen) {
        this.packageMaxLen = packageMaxLen;
    }

    public byte[] getReceivedCRC() {
        return ReceivedCRC;
    }

    public void setReceivedCRC(byte[] receivedCRC) {
        ReceivedCRC = receivedCRC;
    }

    public OTAPreCheckParse(byte[] bytes) {
        super(bytes);
        int index = 0;
        // Logs the full incoming frame in hex before parsing.
        SDKLog.e("startUpgrade OTAPreCheckParse原始数据:"+bytesToHexString(bytes,  " "));
        /**
         * 状态
         */
        byte[] status = new byte[1];
        System.arraycopy(content, index, status, 0, status.length);
        setStatus(bytesToInt(status));

        index += status.length;
        /**
         * 接收数据长度
         */
        byte[] ReceivedLen = new byte[4];
        System.arraycopy(content, index, ReceivedLen, 0, ReceivedLen.length);
        // Decoded big-endian, e.g. 00 00 10 00 gives 4096. Because bytesToInt goes through
        // Integer.valueOf, values above 7F FF FF FF throw NumberFormatException.
        setReceivedLen(bytesToInt(ReceivedLen));

        index += ReceivedLen.length;

        /**
         * 当前接收 数据包的crc校验
         */
        byte[] ReceivedCRC = new byte[4];
        System.arraycopy(content, index, ReceivedCRC, 0, ReceivedCRC.length);
        // The CRC is kept as its four raw bytes, unconverted, so it can be compared byte-for-byte.
        setReceivedCRC(ReceivedCRC);

        index += ReceivedCRC.length;
        /**
         * 分片数据包最大长度
         */
        byte[] packageMaxLen = new byte[2];
        System.arraycopy(content, index, packageMaxLen, 0, packageMaxLen.length);
        // Two bytes big-endian, e.g. 01 00 gives a maximum chunk length of 256.
        setPackageMaxLen(bytesToInt(packageMaxLen));
    }
}
