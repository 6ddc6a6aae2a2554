package com.gizwits.gizwifisdk.enumration;

/**
 * OTA 固件类型
 */
public enum GizOTAFirmwareType {
    /**
     * 模组固件
     */
    GizOTAFirmareModule,
    /**
     * MCU固件
     */
    GizOTAFirmareMcu
}
