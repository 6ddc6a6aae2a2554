/*
 * Parses a device reply about OTA upgrade availability. ProtocolBase first splits the frame, then
 * this code reads three one-byte fields from content: firmware type, status and a version byte.
 * Content shorter than three bytes makes System.arraycopy throw.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;

public class CanUpdateInfo extends  ProtocolBase{
    public GizOTAFirmwareType firmwareType;

    public int status;

    public String otaVer;




    public CanUpdateInfo(byte[] bytes) {
        super(bytes);
        int index = 0;
        byte[] byte_ = new byte[1];

        System.arraycopy(content, index, byte_, 0, 1);
        // Code 1 maps to the module and code 2 to the MCU; any other value leaves firmwareType
        // null.
        switch (bytesToInt(byte_)){
            case 1:
                setFirmwareType(GizOTAFirmwareType.GizOTAFirmareModule);
                break;
            case 2:
                setFirmwareType(GizOTAFirmwareType.GizOTAFirmareMcu);
                break;
        }
        index++;
        byte_ = new byte[1];
        System.arraycopy(content, index, byte_, 0, 1);
        setStatus(bytesToInt(byte_));
         index++;
        byte_ = new byte[1];
        System.arraycopy(content, index, byte_, 0, 1);
        // The version is the single byte as two uppercase hex digits, e.g. 0x1A gives "1A", not a
        // number.
        setOtaVer(bytesToHexString(byte_,""));


    }

    public GizOTAFirmwareType getFirmwareType() {
        return firmwareType;
    }

    public void setFirmwareType(GizOTAFirmwareType firmwareType) {
        this.firmwareType = firmwareType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOtaVer() {
        return otaVer;
    }

    public void setOtaVer(String otaVer) {
        this.otaVer = otaVer;
    }
}
