package nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a device: an NFC Forum Type 2 tag (NfcA, MifareUltralight, Ndef) behind a stand-in
 * of the NFC service's tag interface. It accepts connect, keeps each page that a 0xA2 write puts
 * into it, answers ACK, and can be told to refuse writes. Nothing else of a real tag is modelled.
 */
public class Type2Tag implements InvocationHandler {
    private static final byte ACK = 0x0A;

    private final Map<Integer, byte[]> pages = new TreeMap<>();
    private volatile boolean refuseWrites;

    /** A freshly discovered tag, as the NFC service hands it to the app. */
    public Tag discover() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, this);
        return new Tag(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66},
                new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF},
                new Bundle[]{nfcA, new Bundle(), new Bundle()}, 1, 0L, service);
    }

    public void setRefuseWrites(boolean refuseWrites) {
        this.refuseWrites = refuseWrites;
    }

    /** The written pages from the first one on, joined. */
    public synchronized byte[] read(int firstPage) {
        byte[] out = new byte[4 * pages.size()];
        int offset = 0;
        for (Map.Entry<Integer, byte[]> page : pages.entrySet()) {
            if (page.getKey() >= firstPage) {
                System.arraycopy(page.getValue(), 0, out, offset, 4);
                offset += 4;
            }
        }
        return Arrays.copyOf(out, offset);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "isTagUpToDate":
            case "isPresent":
                return true;
            case "getMaxTransceiveLength":
                return 253;
            case "transceive":
                byte[] command = (byte[]) args[1];
                if (refuseWrites || command.length != 6 || command[0] != (byte) 0xA2) {
                    return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                }
                pages.put(command[1] & 0xFF, Arrays.copyOfRange(command, 2, 6));
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{ACK});
            default:
                // connect, reconnect and the rest answer success or nothing.
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : type == boolean.class ? false : null;
        }
    }
}
