/*
 * Pairs each SDK error with a fixed integer returned by getResult; the NFC tests compare reported
 * errorCode values against it.
 */
package com.gizwits.gizwifisdk.enumration;

/**
 * SDK 错误码
 */
public enum GizWifiErrorCode {
    /**
     * 设备不支持NFC或NFC未开启
     */
    GIZ_SDK_NOT_SUPPORT_NFC(1),
    /**
     * 配网已停止
     */
    GIZ_SDK_ONBOARDING_STOPPED(2);

    private final int result;

    GizWifiErrorCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
