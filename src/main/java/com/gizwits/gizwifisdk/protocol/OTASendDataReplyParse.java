/*
 * Parses the device's reply to a data chunk. Content begins with a two-byte package number
 * followed by a one-byte state.
 */
package com.gizwits.gizwifisdk.protocol;

public class OTASendDataReplyParse extends ProtocolBase {
    /**
     * 状态
     */
    int state;

    /**
     * 包序列
     */
    int packageNum;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPackageNum() {
        return packageNum;
    }

    public void setPackageNum(int packageNum) {
        this.packageNum = packageNum;
    }


    public OTASendDataReplyParse(byte[] bytes) {
        super(bytes);
        int index = 0;
        byte[] state = new byte[1];
        byte[] packageNum = new byte[2];


        // On the wire the sequence comes before the state, the reverse of the field declaration
        // order.
        System.arraycopy(content, index, packageNum, 0, packageNum.length);
        index +=packageNum.length;
        System.arraycopy(content, index, state, 0, state.length);
        setState(bytesToInt(state));


        // Decoded big-endian, e.g. content 00 05 00 gives packageNum 5 and state 0.
        setPackageNum(bytesToInt(packageNum));




    }
}
