/*
 * Opens one NFC tag technology, picked from a caller's ordered preference list, and keeps it as
 * the current connection. connect first closes any previous handle. It then walks the list in
 * order, checks each entry against the tag's reported tech list, and opens the first match through
 * getHandle. getTechType and getTechHandle expose that connection until close or the next connect
 * clears both.
 */
package com.gizwits.gizwifisdk.api.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 按请求的技术顺序连接标签：取标签所支持的第一种技术。"mifare" 指 MIFARE 系列，其余为 android.nfc.tech 的类名。
 */
public class TagTechnologyRequest {
    private static final String MifareIOS = "mifare";

    private final ArrayList techTypes;
    private String techType;
    private TagTechnology techHandle;

    public TagTechnologyRequest(ArrayList techTypes) {
        this.techTypes = techTypes;
    }

    /**
     * Because close runs first, a failed or unmatched connect leaves no handle, so getTechHandle
     * returns null afterwards.
     */
    public boolean connect(Tag tag) {
        close();
        List<String> tagTechs = Arrays.asList(tag.getTechList());
        for (Object type : techTypes) {
            // For example, the entry "mifare" tries MifareUltralight before MifareClassic, while
            // "IsoDep" is looked up as android.nfc.tech.IsoDep.
            List<String> names = MifareIOS.equals(type)
                    ? Arrays.asList("MifareUltralight", "MifareClassic") : Arrays.asList(String.valueOf(type));
            for (String name : names) {
                if (tagTechs.contains("android.nfc.tech." + name)) {
                    TagTechnology handle = getHandle(name, tag);
                    try {
                        handle.connect();
                    } catch (IOException e) {
                        SDKLog.e("nfc connect " + name + " failed: " + e.getMessage());
                        // If connect fails on the first matching technology, the search ends here;
                        // later list entries are not tried.
                        return false;
                    }
                    techType = name;
                    techHandle = handle;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a bare technology name to its android.nfc.tech handle for the tag; names with no case
     * of their own, such as Ndef, take the default branch.
     */
    private static TagTechnology getHandle(String name, Tag tag) {
        switch (name) {
            case "NfcA":
                return NfcA.get(tag);
            case "NfcB":
                return NfcB.get(tag);
            case "NfcF":
                return NfcF.get(tag);
            case "NfcV":
                return NfcV.get(tag);
            case "IsoDep":
                return IsoDep.get(tag);
            case "MifareClassic":
                return MifareClassic.get(tag);
            case "MifareUltralight":
                return MifareUltralight.get(tag);
            default:
                return Ndef.get(tag);
        }
    }

    /**
     * A close error is only logged; both fields are reset either way, so the next connect starts
     * from nothing.
     */
    public void close() {
        if (techHandle != null) {
            try {
                techHandle.close();
            } catch (IOException e) {
                SDKLog.e("nfc close failed: " + e.getMessage());
            }
        }
        techType = null;
        techHandle = null;
    }

    public String getTechType() {
        return techType;
    }

    public TagTechnology getTechHandle() {
        return techHandle;
    }
}
