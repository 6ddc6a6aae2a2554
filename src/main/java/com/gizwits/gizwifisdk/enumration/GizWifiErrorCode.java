package com.gizwits.gizwifisdk.enumration;

/**
 * SDK 错误码
 */
public enum GizWifiErrorCode {
    /**
     * 设备不支持NFC或NFC未开启
     */
    GIZ_SDK_NOT_SUPPORT_NFC(8320),
    /**
     * 配网已停止
     */
    GIZ_SDK_ONBOARDING_STOPPED(8318);

    private final int result;

    GizWifiErrorCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
