/*
 * Base class for the frames used here: a 4-byte header, a variable-length length field, a 1-byte
 * flag, a 2-byte command, then content. The byte-array constructor runs formatP0 to split an
 * incoming frame into these fields, and subclasses then read their own fields from content. The
 * frame builders use the static and instance helpers: byteMergerAll to concatenate parts,
 * getLength to encode the length, and bytesToHexString and bytesToInt to convert bytes. Parcelable
 * support writes header, len, flag, cmd, sn and content in a fixed order, and the Parcel
 * constructor reads them back in that same order.
 */
package com.gizwits.gizwifisdk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Formatter;

public class ProtocolBase implements Parcelable {
    /**
     * 包头
     */
    public byte[] header;
    /**
     * 除包头和PLen 以外的数据长度
     */
    public int len;
    /**
     * 标志位
     */
    public byte[] flag;
    /**
     * 命令
     */
    public byte[] cmd;
    /**
     * 序列号
     */
    public byte[] sn;

    /**
     * 数据字段
     */
    public byte[] content;


    public ProtocolBase() {

    }

    public ProtocolBase(byte[] bytes) {
        formatP0(bytes);
    }

    /**
     * This must read the fields in exactly the order writeToParcel writes them, or the values
     * shift into the wrong fields.
     */
    protected ProtocolBase(Parcel in) {
        header = in.createByteArray();
        len = in.readInt();
        flag = in.createByteArray();
        cmd = in.createByteArray();
        sn = in.createByteArray();
        content = in.createByteArray();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(header);
        dest.writeInt(len);
        dest.writeByteArray(flag);
        dest.writeByteArray(cmd);
        dest.writeByteArray(sn);
        dest.writeByteArray(content);
    }

    public static final Creator<ProtocolBase> CREATOR = new Creator<ProtocolBase>() {
        @Override
        public ProtocolBase createFromParcel(Parcel in) {
            return new ProtocolBase(in);
        }

        @Override
        public ProtocolBase[] newArray(int size) {
            return new ProtocolBase[size];
        }
    };

    /**
     * It sums all lengths first so the result is sized exactly, then copies each array in argument
     * order. Any null argument throws NullPointerException.
     */
    public static byte[] byteMergerAll(byte[]... values) {
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int bytesToInt(byte[] src) {
        // The bytes are parsed as one base-16 number, so they are big-endian, e.g. {0x01, 0x02}
        // gives 258. More than four bytes, or a value above 0x7FFFFFFF, throws
        // NumberFormatException.
        return Integer.valueOf(bytesToHexString(src, ""), 16);
    }
    /**
     * Encodes x in groups of 7 bits, least significant group first, with the high bit set on every
     * byte but the last. For 300: 300%128=44, 44+128=172 gives "AC", then (300-44)/128=2 gives
     * "02", so the result is "AC02".
     */
    public String getLength(int x) {
        return x < 128
                ? getHexStr(x).toUpperCase()
                : (getHexStr(x % 128 + 128) + getLength((x - x % 128) / 128)).toUpperCase();
    }

    /**
     * Only a one-digit result is padded, e.g. 7 gives "07". getLength only passes values from 0 to
     * 255, so the result is always two digits.
     */
    public String getHexStr(int x) {

        String hexStr = Integer.toHexString(x);

        if (hexStr.length() != 2) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    public byte[] formatP0(byte[] bytes) {

        /**
         * 包头
         */
        int index = 0;
        // The first four bytes are the header.
        byte[] byte_ = new byte[4];
        System.arraycopy(bytes, index, byte_, 0, 4);
        setHeader(byte_);

        index += 4;

        /**
         * 包长度
         */
        int len = bytes.length-4;
        byte_ = new byte[len];
        System.arraycopy(bytes, index, byte_, 0, len);
        int length = 0;
        // Integer.toBinaryString drops leading zeros, so it starts with '1' for every nonzero byte
        // and is "0" only for a zero byte. The loop therefore counts the run of nonzero bytes
        // after the header and stops at the first zero byte, e.g. 89 02 00 gives a length field of
        // 2 bytes.
        for (int i = 0; i < len; i++) {
            String binary = Integer.toBinaryString(byte_[i]);
            if (binary.charAt(0) == '1') {
                length++;
            } else {
                break;
            }
        }

        byte_ = new byte[length];
        System.arraycopy(bytes, index, byte_, 0, length);
        setLen(byte_);
        index += length;

        /**
         * 标识
         */
        byte_ = new byte[1];
        // The flag is one byte, followed by a two-byte command.
        System.arraycopy(bytes, index, byte_, 0, 1);
        setFlag(byte_);

        index += 1;
        /**
         * cmd
         */
        byte_ = new byte[2];
        System.arraycopy(bytes, index, byte_, 0, 2);
        setCmd(byte_);
        index += 2;
        /**
         * content
         */
        int content_len = bytes.length - index;
        // Content is everything after the command and may be empty.
        byte_ = new byte[content_len];
        System.arraycopy(bytes, index, byte_, 0, content_len);
        setContent(byte_);
        // The input array is returned unchanged; the parsed values live only in the fields set
        // above.
        return bytes;
    }

    public static String bytesToHexString(byte[] src, String separator) {

        // A null or empty array gives "".
        if (src == null || src.length == 0) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder);
        // %02X prints each byte as two uppercase hex digits of its unsigned value, e.g. -1 gives
        // "FF". The separator is placed only between bytes.
        formatter.format("%02X", src[0]);

        for (int i = 1; i < src.length; i++) {
            if (separator != null && !separator.isEmpty()) {
                stringBuilder.append(separator);
            }
            formatter.format("%02X", src[i]);
        }
        formatter.flush();
        formatter.close();
        return stringBuilder.toString();
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public int getLen() {
        return len;
    }

    public void setLen(byte[] len) {
        // The raw length bytes are decoded as one big-endian number through bytesToInt, e.g.
        // {0x07} gives 7.
        this.len = bytesToInt(len);

    }

    public byte[] getFlag() {
        return flag;
    }

    public void setFlag(byte[] flag) {
        this.flag = flag;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public void setCmd(byte[] cmd) {
        this.cmd = cmd;
    }

    public byte[] getSn() {
        return sn;
    }

    /**
     * formatP0 never sets sn; it is filled only here or from a Parcel.
     */
    public void setSn(byte[] sn) {
        this.sn = sn;
    }
}
