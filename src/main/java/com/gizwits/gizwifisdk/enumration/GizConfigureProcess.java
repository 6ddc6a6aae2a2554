package com.gizwits.gizwifisdk.enumration;

/**
 * 配网过程
 */
public enum GizConfigureProcess {
    /**
     * 配网界面已激活
     */
    GizConfigureDidBecomeActive,
    /**
     * 数据发送成功
     */
    GizConfigureDidSendDataSuccess,
    /**
     * 数据发送失败
     */
    GizConfigureDidSendDataFailed
}
