/*
 * Parses a reply that carries hardware and software version strings for the module and the MCU,
 * followed by a productKey and a trailing free-text info block. After ProtocolBase splits the
 * frame, the constructor walks content with one running index: four fixed 8-byte ASCII fields, 16
 * skipped bytes, a length-prefixed reserved block, then a length-prefixed productKey. Whatever
 * bytes remain become moduleInfo. Lengths read from the data are clamped to the bytes actually
 * left, so the later fields can come out shorter or empty.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.log.SDKLog;

/**
 * Mcu和Module的固件信息
 */

public class HardWareInfo extends ProtocolBase{

    /**
     * mcu硬件信息
     */
    public String mcuHardVer;
    /**
     * module硬件信息
     */
    public String moduleHardVer;
    /**
     * mcu软件信息
     */
    public String mcuSoftVer;
    /**
     * module软件信息
     */
    public String moduleSoftVer;
    /**
     * productKey
     */
    public String productKey;

    /**
     * 备注信息
     */
    public String moduleInfo;

    public HardWareInfo(byte[] bytes) {
        super(bytes);
        int index = 0;
        // Logs the whole raw frame, header included, as space-separated hex.
        SDKLog.e("startUpgrade:HardWareInfo:"+bytesToHexString(bytes," "));
        byte[] byte_ = new byte[8];

        /**
         * module硬件信息
         */
        System.arraycopy(content, index, byte_, 0, 8);
        // The wire order is module hardware, module software, MCU hardware, MCU software, which
        // differs from the field declaration order above.
        setModuleHardVer(bytesASCIIToString(byte_));
        index += 8;
        /**
         * module软件信息
         */
        byte_ = new byte[8];
        System.arraycopy(content, index, byte_, 0, 8);
        setModuleSoftVer(bytesASCIIToString(byte_));
        index += 8;
        /**
         * mcu硬件信息
         */
        byte_ = new byte[8];
        System.arraycopy(content, index, byte_, 0, 8);
        setMcuHardVer(bytesASCIIToString(byte_));
        index += 8;

        /**
         * mcu软件信息
         */
        byte_ = new byte[8];
        System.arraycopy(content, index, byte_, 0, 8);
        setMcuSoftVer(bytesASCIIToString(byte_));

        index += 8;
        /**
         * 跳过16字节
         */
        index += 16;

        /**
         * 保留字节长度
         */
        byte_ = new byte[2];
        System.arraycopy(content, index, byte_, 0, 2);
        // A two-byte big-endian count of reserved bytes, e.g. 00 04 gives 4. The skip that follows
        // is clamped to the remaining length, so an oversized count stops at the end of content.
        int saveLen = bytesToInt(byte_);
        index += 2;
        /**
         * 预设保留字节
         */
        index += Math.min(saveLen, content.length - index);
        /**
         * productKey长度
         */
        int moduleInfoLen = 0;
        // The productKey length prefix is read only when at least two bytes remain; otherwise the
        // length stays 0 and productKey becomes an empty string.
        if (content.length - index >= 2) {
            byte_ = new byte[2];
            System.arraycopy(content, index, byte_, 0, 2);
            moduleInfoLen = bytesToInt(byte_);
            index += 2;
        }
        // Clamping keeps the copy inside content, e.g. a declared 32 with 20 bytes left copies 20.
        moduleInfoLen = Math.min(moduleInfoLen, content.length - index);

        /**
         * productKey
         */
        byte_ = new byte[moduleInfoLen];
        System.arraycopy(content, index, byte_, 0, moduleInfoLen);
        index += moduleInfoLen;
        setProductKey(bytesASCIIToString(byte_));

        /**
         * 备注信息
         */
        moduleInfoLen = content.length-index;
        // Everything after the productKey is taken as moduleInfo, which is empty if nothing is
        // left.
        byte_ = new byte[moduleInfoLen];
        System.arraycopy(content, index, byte_, 0, moduleInfoLen);
        setModuleInfo(bytesASCIIToString(byte_));

    }

    private String bytesASCIIToString(byte[] src){
        String text = "";

        for (int i = 0; i < src.length; i++) {

            text += (char)src[i];

        }

        return text;
    }

    public String getMcuHardVer() {
        return mcuHardVer;
    }

    public void setMcuHardVer(String mcuHardVer) {
        this.mcuHardVer = mcuHardVer;
    }

    public String getModuleHardVer() {
        return moduleHardVer;
    }

    public void setModuleHardVer(String moduleHardVer) {
        this.moduleHardVer = moduleHardVer;
    }

    public String getMcuSoftVer() {
        return mcuSoftVer;
    }

    public void setMcuSoftVer(String mcuSoftVer) {
        this.mcuSoftVer = mcuSoftVer;
    }

    public String getModuleSoftVer() {
        return moduleSoftVer;
    }

    public void setModuleSoftVer(String moduleSoftVer) {
        this.moduleSoftVer = moduleSoftVer;
    }


    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(String moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
}
