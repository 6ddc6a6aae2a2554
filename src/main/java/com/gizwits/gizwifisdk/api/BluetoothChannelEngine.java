/*
 * Keeps one BLE link to nearby devices and passes framed commands and replies over it. A
 * background thread scans in rounds, keeping only advertisers whose record carries both a MAC and
 * a product key from the filter list, and drops devices that stop being seen. connectDevice starts
 * a login thread that opens GATT, then asks for a passcode, then logs in. At each step it parks
 * until the GATT callback or timeoutHandler wakes it and reads currentState to decide what
 * happened. Outgoing frames queue in sendCommandList and are written one at a time by a sender
 * thread in 20-byte packets, each guarded by a send timeout. Incoming notifications are
 * reassembled by mergeCmd, decoded by command code and posted as Bundles to the connected device's
 * handler or to the shared MessageHandler.
 */
package com.gizwits.gizwifisdk.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.gizwifisdk.protocol.CanUpdateInfo;
import com.gizwits.gizwifisdk.protocol.HardWareInfo;
import com.gizwits.gizwifisdk.protocol.OTACompleteParse;
import com.gizwits.gizwifisdk.protocol.OTAContinueParse;
import com.gizwits.gizwifisdk.protocol.OTAPreCheckParse;
import com.gizwits.gizwifisdk.protocol.OTAResetParse;
import com.gizwits.gizwifisdk.protocol.OTASendDataReplyParse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Shared through getInstance. initEngine must run before any scan, since startScanDevice returns
 * at once while mContext is null.
 */
class BluetoothChannelEngine {

    /**
     * Reply codes compared with getCmdCode masked to 0..255. Each handshake or info reply is one
     * above its request: getPasscode sends 0x0006 and expects 7, loginDevice 0x0008 expects 9,
     * getDeviceHardware 0x0013 expects 0x14, checkDeviceCanUpdate 0x0041 expects 0x42.
     */
    private static final int GET_PASSCODE_CALLBACK_CODE = 7;
    private static final int LOGIN_DEVICE_CALLBACK_CODE = 9;
    private static final int CHECK_CAN_UPDATE_CALLBACK_CODE = 0x42;
    private static final int GET_HARD_WARE_INFO_CALLBACK_CODE =0x14 ;
    private static final int OTA_RESET_OFFSET_CALL_BACK=0x46;
    private static final int PRE_OTA_CHECK_CALLBACK_CODE=0x44;
    private static final int SEND_OTA_DATA_CALLBACK_CODE=0x48;
    private static final int OTA_COMPLETE_CALLBACK_CODE=0x50;
    private static final int OTA_CONTINUE_CALLBACK_CODE=0x52;
    /**
     * Replies that carry business data for control commands, decoded in onCharacteristicChanged.
     */
    private static final int BUSSINESS_91_CALLBACK_CODE=0x91;
    private static final int BUSSINESS_93_CALLBACK_CODE=0x93;
    private static final int BUSSINESS_94_CALLBACK_CODE=0x94;

    /**
     * Whole connect budget for the login thread. MSG_RECONNECT fires at 4, 8 and 12 s, each
     * causing a fresh startConnect, before the timeout at 15 s ends the attempt.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Counted from when the sender thread starts writing a command; a complete reply frame or this
     * timeout releases the sender for the next command.
     */
    public static final int SENDCOMMAND_TIMEOUT = 5000;
    /**
     * Pause between scan rounds; with the 6 s scan window each round takes about 16 s.
     */
    private static final int SCAN_SLEEP_TIME = 10000;

    private static final int MSG_RECONNECT = 1;
    private static final int MSG_CONNECTTIMEOUT = 2;
    private static final int MSG_SENDCOMMAND_TIMEOUT = 3;

    /**
     * Normal order is DISCONNECT, CONNECTING, GETPASSCODE, LOGING, CONNECTED. CONNECT_TIMEOUT is
     * set only by the MSG_CONNECTTIMEOUT message. The sender thread treats GETPASSCODE, LOGING and
     * CONNECTED as connected.
     */
    private static final int STATE_DISCONNECT = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECT_TIMEOUT = 2;
    private static final int STATE_GETPASSCODE = 3;
    private static final int STATE_LOGING = 4;
    private static final int STATE_CONNECTED = 5;

    /**
     * Prefix written before the length field by makeFlag0Cmd and makeFlag1Cmd; the frame readers
     * start their offsets after it.
     */
    private static final byte[] HEAD_CODE = new byte[]{};
    /**
     * Flag byte that follows the length field; frames with flag 1 carry a did between the sn and
     * the business data, as controlDeviceWithDid builds and the 0x93/0x94 parsing expects.
     */
    private static final byte[] FLAG_0_CODE = new byte[]{0X00};
    private static final byte[] FLAG_1_CODE = new byte[]{0X01};

    /**
     * Matched with contains against each characteristic's UUID string after lowercasing, not by
     * equality.
     */
    private static final String serviceUUID = "";
    private static final String commandUUID = "";
    private static final String notifyUUID = "";

    private static BluetoothChannelEngine mInstance;

    /**
     * Shared by the GATT callback, timeoutHandler, the login and sender threads and the broadcast
     * receiver; the wait loops of both worker threads decide what to do from it.
     */
    private int currentState;

    private Context mContext;

    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic commandGattCharacteristic;
    private BluetoothGattCharacteristic notifyGattCharacteristic;

    /**
     * Content of the last reply with code 7; sent back as the content of the login command and
     * exposed as hex by getPasscodeStr.
     */
    byte[] passcode;

    /**
     * Devices seen in the current scan round, replaced by searchDevice each round and used by
     * scanDeviceFilter to skip repeats within a round.
     */
    List<BleDeviceModel> tempDeviceList = new ArrayList<BleDeviceModel>();
    /**
     * Devices reported to callers; entries stay until checkDevice finds them missing for two
     * rounds or Bluetooth turns off.
     */
    List<BleDeviceModel> scanDeviceList = new ArrayList<BleDeviceModel>();
    /**
     * Entry picked from scanDeviceList by connectDevice; its MAC also selects the handler that
     * getDeviceHandler returns.
     */
    BleDeviceModel connectBleModel;
    
    /**
     * BluetoothDevice of connectBleModel, used by startConnect on each connect attempt.
     */
    BluetoothDevice connectDevice;

    /**
     * MACs reported offline through setFilterMacList.
     */
    List<String> filterMacList = new ArrayList<>();
    /**
     * Lowercase hex product keys accepted by getProductKey; initEngine replaces this list with the
     * caller's list object.
     */
    List<String> filterPkList = new ArrayList<>();

    BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Loop flag of SearchDeviceThread; startScanDevice clears it and interrupts the old thread
     * before starting a new one.
     */
    private boolean isSearchDevice;
    SearchDeviceThread searchMeshDeviceThread;

    // Filled by callers, emptied by the sender thread and cleared by the gatt callback.
    List<byte[]> sendCommandList = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Created anew in onServicesDiscovered for each connection; an older one ends when it next
     * wakes and sees a non-connected state.
     */
    SendCommandThread sendCommandThread;

    LoginDeviceThread loginDeviceThread;
    ScanCallback scanCallback;

    /**
     * sn of the command the sender thread last finished writing; reported with
     * MSG_SENDCOMMAND_TIMEOUT when that command gets no reply.
     */
    int currentSn;
    /**
     * sns of control commands in the order they were queued; the sender takes the head after each
     * write while any remain.
     */
    List<Integer> snList = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Expected total length of the frame being reassembled, set from the first packet by mergeCmd.
     */
    int cmdLength;
    /**
     * Bytes of the frame being reassembled; each packet copies it into a longer array.
     */
    byte[] finalCmd;
    boolean isStartMerge;
    /**
     * Set by connectDevice; when true the login thread stops after the passcode and reports
     * through the shared MessageHandler instead of the device handler.
     */
    boolean isJustGetPasscode;

    /**
     * Registered on the application context in initEngine; keeps link and scan state in step with
     * the adapter switching off and on.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // 1000 matches no adapter state, so a missing extra falls to the default branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Adapter off: the link and both device lists are dropped so no stale
                        // device stays listed, and listeners are told through
                        // updateDeviceNetStatus.
                        currentState = STATE_DISCONNECT;
                        connectDevice = null;
                        connectBleModel = null;
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                        scanDeviceList.clear();
                        tempDeviceList.clear();
                        updateDeviceNetStatus();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // The scan thread may have stopped finding devices while the adapter was
                        // off, so scanning restarts from a fresh thread.
                        startScanDevice();
                        break;
                    default:
                        Log.e("BlueToothError", "");
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this instance, so
     * getInstance must first run on a thread with a Looper; all timeout work below runs on that
     * thread.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Work is done in dispatchMessage after super, so it runs for every message even
            // without a callback or handleMessage.
            super.dispatchMessage(msg);
            switch (msg.what) {
                // Stops the reconnect loop first so no later MSG_RECONNECT wakes the login thread;
                // the thread then leaves its connect loop, closes the gatt and reports
                // GIZ_SDK_CONNECTION_TIMEOUT.
                case MSG_CONNECTTIMEOUT:
                    removeMessages(MSG_RECONNECT);
                    currentState = STATE_CONNECT_TIMEOUT;
                    notifyLoginDeviceThread();
                    break;

                case MSG_RECONNECT:
                    // Reschedules itself every 4 s only while still connecting; each wake makes
                    // the login thread run startConnect again with a new gatt.
                    if (currentState == STATE_CONNECTING) {
                        notifyLoginDeviceThread();
                        sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
                    }
                    break;
                case MSG_SENDCOMMAND_TIMEOUT:
                    SDKLog.e("");
                    // During the handshake the state is left as is, so the woken login thread
                    // finds it still in GETPASSCODE or LOGING and reports the connection as
                    // refused.
                    if (currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
                        notifyLoginDeviceThread();
                    } else {
                        // Outside the handshake the caller of the current command gets a timeout
                        // error tagged with currentSn.
                        Bundle bundle = new Bundle();
                        bundle.putInt("", currentSn);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_REQUEST_TIMEOUT.name());
                        updateDeviceReceiveData(bundle);
                    }
                    // The sender already removed the timed-out command after writing it, so this
                    // wake moves on to the next one.
                    if (sendCommandList.size() != 0) {
                        notifySendcommandThread();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on a Bluetooth binder thread, not on the thread of timeoutHandler or the worker
     * threads.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            System.out.println("Connected Status:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                System.out.println("Connected to GATT server.");
                System.out.println("Attempting to start service discovery");
                // The handshake starts only after onServicesDiscovered has found both
                // characteristics.
                mBluetoothGatt.discoverServices();
                // A sender left from an earlier connection wakes, sees the new connection and ends.
                notifySendcommandThread();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // While connecting, a drop is ignored so the reconnect loop can retry on a new
                // gatt; otherwise the link is torn down, pending commands are discarded and
                // listeners are told.
                if (currentState != STATE_CONNECTING) {
                    currentState = STATE_DISCONNECT;
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    sendCommandList.clear();
                    commandGattCharacteristic = null;
                    notifyGattCharacteristic = null;
                    updateDeviceNetStatus();
                }
            }
        }

        @Override

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            SDKLog.e(""+ Utils.bytesToHexString(characteristic.getValue(), " "));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            SDKLog.e("ble write:" + Utils.bytesToHexString(characteristic.getValue(), " "));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {


            // Only the notify characteristic carries replies; changes on any other characteristic
            // are ignored.
            if (characteristic.getUuid().toString().contains(notifyUUID.toLowerCase())) {
                byte[] data = characteristic.getValue();
                // Returns null until a whole frame has arrived, so a partial packet neither
                // dispatches anything nor wakes the sender.
                byte[] finalData = mergeCmd(data);
                if (finalData != null) {
                    // Masking keeps the low byte of the code, so a signed byte does not go
                    // negative: code bytes 0x00 0x93 give (0 << 8) + (-109) = -109, and -109 &
                    // 0xff = 0x93.
                    int cmdCode = getCmdCode(finalData) & 0xff;
                    SDKLog.e("cmd:" + cmdCode + " finaldata:" + Utils.bytesToHexString(finalData, " "));
                    byte[] cmdContent = getCmdContent(finalData);
                    Bundle bundle = new Bundle();
                    int sn;
                    switch (cmdCode) {
                        case GET_PASSCODE_CALLBACK_CODE:
                            // getCmdContent returns null when the length field is zero, and then
                            // the state stays GETPASSCODE, which the login thread reads as
                            // refusal.
                            passcode = cmdContent;
                            if (passcode != null) {
                                currentState = STATE_LOGING;
                            }
                            notifyLoginDeviceThread();
                            break;
                            //login device
                        case LOGIN_DEVICE_CALLBACK_CODE:
                            // Login counts as accepted only when the first content byte is 0x00;
                            // any other reply leaves LOGING and the login thread reports refusal.
                            if (cmdContent != null && cmdContent.length > 0 && cmdContent[0] == 0x00) {
                                currentState = STATE_CONNECTED;
                            }
                            notifyLoginDeviceThread();
                            break;
                            //check device can update
                        case CHECK_CAN_UPDATE_CALLBACK_CODE:
                            // Info and OTA replies are tagged with a new sn from Utils.getSn, not
                            // with the sn of the request.
                            sn = Utils.getSn();
                            bundle.putInt("", sn);
                            try {
                                // The parser gets the whole frame, header and length included, not
                                // just cmdContent.
                                CanUpdateInfo canUpdateInfo = new CanUpdateInfo(finalData);
                                bundle.putParcelable("canUpdateInfo", canUpdateInfo);
                                bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                                updateCanUpdateInfo(bundle);
                            } catch (Exception e) {
                                // A reply that can't be parsed leaves the command to its timeout.
                                return;
                            }
                            break;
                            //get hard ware info
                        case GET_HARD_WARE_INFO_CALLBACK_CODE:
                            sn = Utils.getSn();
                            bundle.putInt("", sn);
                            try {
                                HardWareInfo hardWareInfo=new HardWareInfo(finalData);
                                bundle.putParcelable("hardwareinfo", hardWareInfo);
                                bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                                updateHardwareInfo(bundle);
                            } catch (Exception e) {
                                return;
                            }
                            break;
                            // Same pattern as the cases above: parse the whole frame, post it with
                            // a fresh sn, and on a parse error return before the sender is woken.
                            case OTA_RESET_OFFSET_CALL_BACK:
                                sn = Utils.getSn();
                                bundle.putInt("", sn);
                                try {
                                    OTAResetParse resetData=new OTAResetParse(finalData);
                                    bundle.putParcelable("resetData", resetData);
                                    bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                                    updateResetInfo(bundle);
                                } catch (Exception e) {
                                    return;
                                }
                            break;
                        case PRE_OTA_CHECK_CALLBACK_CODE:
                            sn = Utils.getSn();
                            bundle.putInt("", sn);
                            try {
                                OTAPreCheckParse otaPreCheckInfo=new OTAPreCheckParse(finalData);
                                bundle.putParcelable("otaPreCheckInfo", otaPreCheckInfo);
                                bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                                updatePreCheckInfo(bundle);
                            } catch (Exception e) {
                                return;
                            }
                            break;

                        case SEND_OTA_DATA_CALLBACK_CODE:
                            sn = Utils.getSn();
                            bundle.putInt("", sn);
                            try {
                                OTASendDataReplyParse sendDataReply=new OTASendDataReplyParse(finalData);
                                bundle.putParcelable("sendDataReply", sendDataReply);
                                bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                                updateDataReplyInfo(bundle);
                            } catch (Exception e) {
                                return;
                            }

                            break;
                            case OTA_COMPLETE_CALLBACK_CODE:
                                sn = Utils.getSn();
                                bundle.putInt("", sn);
                                try {
                                OTACompleteParse completeData=new OTACompleteParse(finalData);
                                bundle.putParcelable("completeData", completeData);
                                bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());

                                    updateCompleteInfo(bundle);
                                } catch (Exception e) {
                                    return;
                                }
                                break;
                            case OTA_CONTINUE_CALLBACK_CODE:
                                    sn = Utils.getSn();
                                    bundle.putInt("", sn);
                                    try {
                                    OTAContinueParse continueParse=new OTAContinueParse(finalData);
                                    bundle.putParcelable("continueParse", continueParse);
                                    bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                                        updateContinueInfo(bundle);
                                    } catch (Exception e) {
                                        return;
                                    }
                                break;
                        //发送指令的回调
                        case BUSSINESS_91_CALLBACK_CODE:
                            // This reply carries no sn, so 0 is posted and the whole content is
                            // the business data.
                            bundle.putInt("", 0);
                            bundle.putByteArray("bussiness", cmdContent);
                            bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                            updateDeviceReceiveData(bundle);
                            break;
                        case BUSSINESS_93_CALLBACK_CODE:
                        case BUSSINESS_94_CALLBACK_CODE:
                            // The first four content bytes are the sn of the command being
                            // answered; shorter content is dropped.
                            if (cmdContent == null || cmdContent.length < 4) {
                                break;
                            }
                            byte[] snbyte = new byte[4];
                            System.arraycopy(cmdContent, 0, snbyte, 0, snbyte.length);
                            int datasn = Utils.toInt(snbyte);
                            bundle.putInt("", datasn);
                            int offset = 4;
                            // Only flag-1 frames hold a did between the sn and the data; flag-0
                            // frames start the data right after the sn.
                            if (getFlagCode(finalData) == 0x01) {
                                if (cmdContent.length < 6) {
                                    break;
                                }
                                // sn (4 bytes), did length (2 bytes), did, then the business data.
                                offset = cmdContent[5] + 6;
                            }
                            // An offset equal to the content length passes and posts an empty
                            // business array.
                            if (offset < 0 || offset > cmdContent.length) {
                                break;
                            }
                            byte[] bussiness = new byte[cmdContent.length - offset];
                            System.arraycopy(cmdContent, offset, bussiness, 0, bussiness.length);
                            bundle.putByteArray("bussiness", bussiness);
                            bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                            updateDeviceReceiveData(bundle);
                            break;
                    }

                    // Any complete frame, known code or not, clears the send timeout and lets the
                    // sender write the next command.
                    notifySendcommandThread();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Every characteristic of every service is checked, so the last match by substring
            // wins for each role.
            List<BluetoothGattService> gattServices = gatt.getServices();
            if (gattServices != null) {
                for (BluetoothGattService gattService : gattServices) {
                    gattService.getType();
                    SDKLog.e("find BluetoothGattService uuid:" + gattService.getUuid().toString());
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        gattCharacteristic.getPermissions();
                        gattCharacteristic.getProperties();
                        gattCharacteristic.getValue();
                        if (gattCharacteristic.getUuid().toString().contains(commandUUID.toLowerCase())) {
                            commandGattCharacteristic = gattCharacteristic;
                            SDKLog.e("find commandUUID:" + commandGattCharacteristic.getUuid().toString());



                        }
                        if (gattCharacteristic.getUuid().toString().contains(notifyUUID.toLowerCase())) {
                            notifyGattCharacteristic = gattCharacteristic;
                            SDKLog.e("find notifyUUID:" + notifyGattCharacteristic.getUuid().toString());
                            //set notify

                            mBluetoothGatt.setCharacteristicNotification(notifyGattCharacteristic, true);
                        }
                        // Checked after each characteristic, so the handshake starts as soon as
                        // both are known. Moving to GETPASSCODE keeps it from starting twice, and
                        // waking the login thread lets it leave its connect loop.
                        if(commandGattCharacteristic!=null&&notifyGattCharacteristic!=null&&currentState == STATE_CONNECTING){
                            currentState = STATE_GETPASSCODE;
                            sendCommandThread = new SendCommandThread();
                            sendCommandThread.start();
                            notifyLoginDeviceThread();
                        }
                    }
                }
            }
        }
    };

    /**
     * Public, yet the rest of the code reaches the engine through getInstance.
     */
    public BluetoothChannelEngine() {
    }

    // Writes queued commands one by one, split into 20-byte packets
    private class SendCommandThread extends Thread {
        /**
         * unpark leaves a permit when the thread is not parked, so a wake that comes while a
         * command is being written makes the next park return at once; permits don't add up, so
         * several wakes count as one.
         */
        public void unLock() {
            LockSupport.unpark(this);
        }

        @Override
        public void run() {
            super.run();
            // Read before the first park; the thread is started after the state becomes
            // GETPASSCODE, so it enters the loop.
            boolean isConnected = currentState == STATE_LOGING || currentState ==STATE_GETPASSCODE || currentState == STATE_CONNECTED;
            while (isConnected) {
                try {
                    // Each wake comes from sendCommand, a reply frame, the send timeout or a new
                    // connection; spurious returns are also possible, and the checks below cover
                    // all of them.
                    LockSupport.park();
                    // Read again on each wake, so the sender of a dropped or replaced connection ends.
                    isConnected = currentState == STATE_LOGING || currentState ==STATE_GETPASSCODE || currentState == STATE_CONNECTED;
                    if (isConnected && sendCommandList.size() != 0) {
                        // Short pause before each command; the list is checked again below because
                        // it may change in the meantime.
                        Thread.sleep(100);
                        byte[] sendcommand;
                        synchronized (sendCommandList) {
                            // The list may have been cleared while this thread slept.
                            if (sendCommandList.isEmpty()) {
                                continue;
                            }
                            sendcommand = sendCommandList.get(0);
                        }
                        // The timeout is posted before the packets go out, so a reply that arrives
                        // during the writes can already cancel it.
                        timeoutHandler.sendEmptyMessageDelayed(MSG_SENDCOMMAND_TIMEOUT, SENDCOMMAND_TIMEOUT);
                        SDKLog.e("send ble command:" + Utils.bytesToHexString(sendcommand, " "));
                        // Number of full 20-byte packets before the last one: a 45-byte command
                        // gives (44)/20 = 2, so packets of 20, 20 and 5 bytes; a 20-byte command
                        // gives one packet.
                        int count = (sendcommand.length - 1) / 20;
                        //分包处理
                        for (int i = 0; i <= count; i++) {
                            int legth;
                            if (i == count) {
                                legth = sendcommand.length - count * 20;
                            } else {
                                legth = 20;
                            }
                            // Every packet is 20 bytes long; the last one is padded with zeros
                            // after its legth bytes.
                            byte[] command = new byte[20];
                            System.arraycopy(sendcommand, i * 20, command, 0, legth);
                            try {
                                commandGattCharacteristic.setValue(command);
                                mBluetoothGatt.writeCharacteristic(commandGattCharacteristic);
                            } catch (Exception e) {
                                SDKLog.e("BLE Send Cmd Error:" + e.toString());
                            }
                            // 30 ms gap between packets of one command.
                            Thread.sleep(30);
                        }
                        // Pairs sns with commands by order alone; commands built by getPasscode,
                        // loginDevice and the info requests add no sn.
                        if (snList.size() != 0) {
                            currentSn = snList.get(0);
                            snList.remove(0);
                        }
                        // Removes this command only, not one queued after a clear.
                        sendCommandList.remove(sendcommand);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on until the state shows no
                    // connection.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drives one connect attempt through the handshake and reports the result once through
     * updateDeviceConnectStatus, apart from the DISCONNECT exits, which report nothing. Each park
     * waits for exactly one outcome, and the state it then reads tells which outcome it was.
     */
    private class LoginDeviceThread extends Thread {
        public void unLock() {
            LockSupport.unpark(this);
        }

        @Override
        public void run() {
            super.run();
            // Both timers start before the first attempt; either later wakes the park in the loop
            // below.
            timeoutHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
            timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECTTIMEOUT, CONNECT_TIMEOUT);
            // Each pass opens a fresh gatt and parks; it leaves once discovery, the connect
            // timeout or disconnectDevice moves the state off CONNECTING.
            while (currentState == STATE_CONNECTING) {
                startConnect();
                LockSupport.park();
            }
            // DISCONNECT here means disconnectDevice ran while connecting; it reports its own
            // outcome, so the thread ends quietly.
            if (currentState == STATE_DISCONNECT) {
                return;
            } else if (currentState == STATE_CONNECT_TIMEOUT) {
                // Connect timeout: the half-open gatt is closed and the state reset before the
                // failure is reported.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }
                currentState = STATE_DISCONNECT;
                timeoutHandler.removeMessages(MSG_RECONNECT);
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT);
            } else {
                // Services are found, so neither the reconnect nor the connect timeout may fire
                // any more.
                timeoutHandler.removeMessages(MSG_RECONNECT);
                timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);
                // Parks until reply 7 moves the state to LOGING or the send timeout wakes the
                // thread with the state unchanged.
                getPasscode();
                LockSupport.park();
                if (currentState == STATE_DISCONNECT) {
                    return;
                } else if (currentState == STATE_GETPASSCODE) {
                    disconnectDevice();
                    updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
                    return;
                } else {
                    // Passcode-only mode: the link is dropped right after the passcode and success
                    // is reported with it.
                    if (isJustGetPasscode) {
                        disconnectDevice();
                        updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
                        return;
                    }
                    //登录设备
                    loginDevice();
                    LockSupport.park();
                    if (currentState == STATE_DISCONNECT) {
                        return;
                    } else if (currentState == STATE_LOGING) {
                        disconnectDevice();
                        updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
                        return;
                    } else {
                        // Listeners get the new net status before the connect result.
                        updateDeviceNetStatus();
                        updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Scans in rounds: a 6 s scan, then pruning through checkDevice, then a 10 s pause, while
     * isSearchDevice holds.
     */
    private class SearchDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (isSearchDevice) {
                    // A round runs only when the app isn't in the background, the adapter is on
                    // and Utils.isScreenLock holds; otherwise the thread just waits for the next
                    // round.
                    if (!Utils.isApkBackground(mContext) && mBluetoothAdapter.isEnabled() && Utils.isScreenLock(mContext)) {
                        searchDevice();
                        Thread.sleep(6000);
                        stopSearch();
                        checkDevice();
                    }
                    Thread.sleep(SCAN_SLEEP_TIME);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One scanned device; dismissCount counts the rounds in a row in which it was not seen, and
     * checkDevice uses it to prune.
     */
    class BleDeviceModel {
        BluetoothDevice bluetoothDevice;
        String mac;
        String pk;
        int dismissCount;

        public BluetoothDevice getBluetoothDevice() {
            return bluetoothDevice;
        }

        public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getPk() {
            return pk;
        }

        public void setPk(String pk) {
            this.pk = pk;
        }

        public int getDismissCount() {
            return dismissCount;
        }

        public void setDismissCount(int dismissCount) {
            this.dismissCount = dismissCount;
        }
    }

    public BleDeviceModel getConnectDevice() {
        return connectBleModel;
    }

    public boolean isConnected() {
        return currentState == STATE_CONNECTED;
    }

    public List<String> getFilterMacList() {
        return filterMacList;
    }

    /**
     * Restarting the scan is asynchronous, so the returned list is built from devices already
     * found. MACs lose their colons and are uppercased, so "aa:bb:cc:dd:ee:ff" becomes
     * "AABBCCDDEEFF".
     */
    public List<ConcurrentHashMap<String, String>> getBindSearchDeviceList(boolean isSearchDevice) {
        if (isSearchDevice) {
            startScanDevice();
        }
        List<ConcurrentHashMap<String, String>> deviceList = new ArrayList<>();
        for (int i = 0; i < scanDeviceList.size(); i++) {
            ConcurrentHashMap<String, String> device = new ConcurrentHashMap<>();
            String mac = scanDeviceList.get(i).getMac().replace(":", "").toUpperCase();
            device.put("mac", mac);
            device.put("productKey", scanDeviceList.get(i).getPk());
            deviceList.add(device);
        }
        return deviceList;
    }

    /**
     * Hex without separators; null until a passcode reply has been received.
     */
    public String getPasscodeStr() {
        return passcode != null ? Utils.bytesToHexString(passcode, "") : null;
    }

    /**
     * Reads the variable-length length field, seven bits per byte, low group first, while the top
     * bit is set: 0x96 0x01 gives 0x16 + 1 * 128 = 150. Reading stops at the end of the array.
     */
    private int getCmdLength(byte[] src) {
        int length = 0;
        int offset = 0;
        if (src != null) {
            offset = HEAD_CODE.length;

            int r = 1;
            int b;
            do {
                if (offset >= src.length) {
                    break;
                }
                b = (src[offset] & 0xff);
                length += (b & 0x7F) * r;
                offset++;
                r *= 128;
            } while ((b & 0x80) > 0);
        }
        return length;
    }

    /**
     * The two code bytes follow the length field and the flag; bytes stay signed here, so callers
     * mask the result.
     */
    private int getCmdCode(byte[] src) {
        int lengthCount = HEAD_CODE.length;
        int offset = getCmdLengthCount(src);
        return (src[lengthCount + offset + FLAG_0_CODE.length] << 8) + src[lengthCount + offset + 1 + FLAG_0_CODE.length];
    }

    /**
     * The flag byte sits right after the length field; 0x01 marks a frame with a did.
     */
    private int getFlagCode(byte[] src) {
        int lengthCount = HEAD_CODE.length;
        int offset = getCmdLengthCount(src);
        return src[lengthCount + offset];
    }

    /**
     * Content is what follows the length field, the flag and the two code bytes. It is null when
     * the length field reads zero or the frame is too short to hold even those.
     */
    private byte[] getCmdContent(byte[] src) {
        byte[] contentCode = null;
        if (getCmdLength(src) == 0) {
        } else {
            int lengthCount = HEAD_CODE.length;
            int offset = getCmdLengthCount(src);
            int contentLength = src.length - lengthCount - offset - 2 - 1;
            if (contentLength < 0) {
                return null;
            }
            contentCode = new byte[contentLength];
            System.arraycopy(src, lengthCount + offset + 2 + 1, contentCode, 0, contentCode.length);
        }
        return contentCode;
    }

    /**
     * Counts the length-field bytes, one to four, by checking the continuation bit at fixed
     * indexes 4, 5 and 6: src[4] = 0x96 and src[5] = 0x01 give 2.
     */
    private int getCmdLengthCount(byte[] src) {
        int offset = 1;
        if (src.length > 4 && (src[4] & 0xff) >= 128) {
            offset += 1;
            if (src.length > 5 && (src[5] & 0xff) >= 128) {
                offset += 1;
                if (src.length > 6 && (src[6] & 0xff) >= 128) {
                    offset += 1;
                }
            }
        }
        return offset;
    }

    /**
     * Joins notification packets into frames. A packet that passes isCmdHead starts a new frame,
     * and packets arriving when no frame is open are ignored. The frame is returned once exactly
     * cmdLength bytes are collected; overshooting drops it, and nothing comes out until the next
     * head.
     */
    private byte[] mergeCmd(byte[] cmd) {
        byte[] data = null;
        if (cmd != null) {
            byte[] tempData = finalCmd;
            if (isCmdHead(cmd)) {
                isStartMerge = true;
                // Total frame size: length value plus length-field bytes plus 4. A single length
                // byte of 0x06 gives 6 + 1 + 4 = 11 bytes.
                cmdLength = getCmdLength(cmd) + getCmdLengthCount(cmd) + 4;
                finalCmd = new byte[0];
                // A new head throws away any frame that was still being collected.
                tempData = new byte[0];
            }
            if (isStartMerge) {
                finalCmd = new byte[tempData.length + cmd.length];
                System.arraycopy(tempData, 0, finalCmd, 0, tempData.length);
                System.arraycopy(cmd, 0, finalCmd, tempData.length, cmd.length);
                if (finalCmd.length == cmdLength) {
                    isStartMerge = false;
                    data = finalCmd;
                } else if (finalCmd.length > cmdLength) {
                    isStartMerge = false;
                }
            }
        }
        return data;
    }

    /**
     * A frame start needs at least 7 bytes: 00 00 00 03, then the length field, a flag of 0 or 1,
     * and a first code byte of 0x00.
     */
    private boolean isCmdHead(byte[] cmd) {
        boolean ishead = false;
        if (cmd.length >= 7) {
            int offset = 0;
            if (cmd[offset++] == 0x00) {
                if (cmd[offset++] == 0x00) {
                    if (cmd[offset++] == 0x00) {
                        if (cmd[offset++] == 0x03) {
                            offset += getCmdLengthCount(cmd);
                            if ((cmd[offset++] & 0xff) <= 0x01) {
                                if (cmd[offset++] == 0x00) {
                                    ishead = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ishead;
    }

    /**
     * Returns the live list, not a copy, so callers see later scan changes.
     */
    public List<BleDeviceModel> getScanDeviceList() {
        return scanDeviceList;
    }

    /**
     * Tracks devices that are offline on the other channel; when one comes back online and is the
     * device this engine is connected to, the BLE link is dropped. Duplicates are kept out by the
     * contains check.
     */
    public void setFilterMacList(GizWifiDevice deBleDevice) {
        SDKLog.e("netStatus:" + deBleDevice.getMacAddress() + " " + deBleDevice.getNetStatus());
        if (deBleDevice.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOffline) {
            if (!filterMacList.contains(deBleDevice.getMacAddress())) {
                filterMacList.add(deBleDevice.getMacAddress());
            }
        } else {
            if (filterMacList.contains(deBleDevice.getMacAddress())) {
                if (connectBleModel != null) {
                    if (Utils.isMacEqual(connectBleModel.getMac(), deBleDevice.getMacAddress()) && currentState == STATE_CONNECTED) {
                        disconnectDevice();
                    }
                }
                filterMacList.remove(deBleDevice.getMacAddress());
            }
        }
    }

    /**
     * Appends to the list passed to initEngine, since that list object is kept; repeated keys are
     * stored again.
     */
    public void setFilterPkList(String productKey) {
        filterPkList.add(productKey);
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized BluetoothChannelEngine getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothChannelEngine();
        }
        return mInstance;
    }

    /**
     * Walks the advertising record as length-prefixed fields until a zero length byte. A leading
     * 0xFF type byte marks manufacturer-specific data, and the field's length tells what it holds.
     * Returns null when nothing is found or parsing fails.
     */
    public Map<String, String> getProductKey(byte[] detailByte) {
        Map<String, String> deviceMap = null;
        if (detailByte != null) {
            List<byte[]> detailList = new ArrayList<>();
            int i = 0;
            try {
                // A record that runs out before a zero length byte throws here, and then the whole
                // record yields null.
                while (detailByte[i] != 0x00) {
                    // The length byte is signed, so values of 0x80 or more give a negative array
                    // size, which the catch turns into null.
                    int byteLength = detailByte[i];
                    byte[] detail = new byte[byteLength];
                    System.arraycopy(detailByte, i + 1, detail, 0, byteLength);
                    detailList.add(detail);
                    i += byteLength + 1;
                }
            } catch (Exception e) {
                return null;
            }
            deviceMap = new HashMap<>();
            for (i = 0; i < detailList.size(); i++) {
                byte[] detail = detailList.get(i);
                //have mac address
                if ((detail[0] & 0xff) == 0XFF && (detail.length == 7 || detail.length == 9)) {
                    if (detail.length == 7) {
                        byte[] mac = new byte[6];
                        System.arraycopy(detail, 1, mac, 0, 6);
                        deviceMap.put("mac", Utils.bytesToHexString(mac, ""));
                    } else if (detail.length == 9) {
                        byte[] mac = new byte[8];
                        System.arraycopy(detail, 1, mac, 0, 8);
                        deviceMap.put("mac", Utils.bytesToHexString(mac, "").substring(0, 15));
                    }
                }
                //have product key
                if ((detail[0] & 0xff) == 0XFF && detail.length == 17) {
                    byte[] pk = new byte[16];
                    System.arraycopy(detail, 1, pk, 0, 16);
                    String pkstr = Utils.bytesToHexString(pk, "").toLowerCase();
                    if (filterPkList.contains(pkstr)) {
                        deviceMap.put("productKey", Utils.bytesToHexString(pk, "").toLowerCase());
                    }
                }
                //have both mac address and product key
                if ((detail[0] & 0xff) == 0XFF && detail.length == 25) {
                    byte[] mac = new byte[8];
                    System.arraycopy(detail, 1, mac, 0, 8);
                    deviceMap.put("mac", Utils.bytesToHexString(mac, "").substring(0, 15));

                    byte[] pk = new byte[16];
                    System.arraycopy(detail, 9, pk, 0, 16);
                    String pkstr = Utils.bytesToHexString(pk, "").toLowerCase();
                    if (filterPkList.contains(pkstr)) {
                        deviceMap.put("productKey", Utils.bytesToHexString(pk, "").toLowerCase());
                    }
                }
            }
            if (deviceMap.size() == 0) {
                deviceMap = null;
            }
        }
        return deviceMap;
    }

    /**
     * Builds both scan callbacks, registers for adapter state changes and starts the scan thread;
     * the caller's filterPkList object is kept, not copied.
     */
    public void initEngine(Context context, List<String> filterPkList) {
        // The LE scanner and its callback exist from level 21 on; earlier levels use mLeScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    scanDeviceFilter(device, result.getScanRecord().getBytes());
                    super.onScanResult(callbackType, result);
                }
            };
        }
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                scanDeviceFilter(device, scanRecord);
            }

        };
        // Obtained once; later calls keep the existing adapter.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.getApplicationContext().registerReceiver(bluetoothStateReceiver, filter);
        this.mContext = context;
        this.filterPkList = filterPkList;
        startScanDevice();
    }

    /**
     * Keeps a device only if it has an address and a name and its record yields both a MAC and a
     * wanted product key. Each device is handled once per round; a device already listed gets its
     * BluetoothDevice refreshed, and a new one is listed and announced.
     */
    public void scanDeviceFilter(BluetoothDevice device, byte[] scanRecord) {
        Map<String, String> deviceMap = getProductKey(scanRecord);
        if (device == null || device.getAddress() == null || device.getName() == null || deviceMap == null || deviceMap.size() != 2) {
            return;
        }

        String mac = deviceMap.get("mac");
        String productKey = deviceMap.get("productKey");
        boolean isHasDevice = false;
        for (int i = 0; i < tempDeviceList.size(); i++) {
            if (Utils.isMacEqual(tempDeviceList.get(i).getMac(), mac)) {
                isHasDevice = true;
                break;
            }
        }
        
        if (!isHasDevice) {
            BleDeviceModel bleDeviceModel = new BleDeviceModel();
            bleDeviceModel.setBluetoothDevice(device);
            bleDeviceModel.setMac(mac);
            bleDeviceModel.setPk(productKey);
            tempDeviceList.add(bleDeviceModel);

            boolean isNewDevice = true;
            for (int i = 0; i < scanDeviceList.size(); i++) {
                if (Utils.isMacEqual(scanDeviceList.get(i).getMac(), mac)) {
                    isNewDevice = false;
                    scanDeviceList.get(i).setBluetoothDevice(device);
                }
            }

            // Listeners are notified only when the listed set grows, not on refreshes.
            if (isNewDevice) {
                scanDeviceList.add(bleDeviceModel);
                updateDeviceNetStatus();
            }

        }
    }

    /**
     * Any running scan thread is stopped and interrupted, then a new one starts, so each call
     * begins a fresh round sequence; before initEngine it does nothing.
     */
    public void startScanDevice() {
        if (mContext == null) {
            return;
        }
        if (isSearchDevice && searchMeshDeviceThread != null) {
            isSearchDevice = false;
            searchMeshDeviceThread.interrupt();
        }
        if (!isSearchDevice) {
            isSearchDevice = true;
            searchMeshDeviceThread = new SearchDeviceThread();
            searchMeshDeviceThread.start();
        }
    }

    /**
     * Frame for code 0x0006 with no content; the reply with code 7 carries the passcode.
     */
    private void getPasscode() {
        byte[] getPasscode = makeFlag0Cmd(new byte[]{0X00, 0X06}, null);
        sendCommand(getPasscode);
    }

    /**
     * Sends the stored passcode back with code 0x0008; the reply with code 9 tells whether login
     * succeeded.
     */
    private void loginDevice() {
        byte[] login = makeFlag0Cmd(new byte[]{0X00, 0X08}, passcode);
        sendCommand(login);
    }

    /**
     * Builds the sn bytes, a 2-byte did length, the did and the business data, wrapped in a flag-1
     * frame with no code bytes. Only the low 8 bits of did.length are kept. The sn is queued so
     * the sender can tag a timeout.
     */
    public void controlDeviceWithDid(byte[] bussiness, byte[] did, int sn) {
        snList.add(sn);
        byte[] snByte = Utils.toHH(sn);
        byte[] didLengthByte = new byte[]{0X00, (byte) did.length};
        byte[] finalBussiness = new byte[snByte.length + didLengthByte.length + did.length + bussiness.length];
        int offset = 0;
        System.arraycopy(snByte, 0, finalBussiness, 0, snByte.length);
        offset += snByte.length;
        System.arraycopy(didLengthByte, 0, finalBussiness, offset, didLengthByte.length);
        offset += didLengthByte.length;
        System.arraycopy(did, 0, finalBussiness, offset, did.length);
        offset += did.length;
        System.arraycopy(bussiness, 0, finalBussiness, offset, bussiness.length);

        byte[] controlCmd = makeFlag1Cmd(new byte[]{}, finalBussiness);
        sendCommand(controlCmd);
    }

    /**
     * Same as controlDeviceWithDid without the did part, sent in a flag-0 frame.
     */
    public void controlDeviceWithOutDid(byte[] bussiness, int sn) {
        snList.add(sn);
        byte[] snByte = Utils.toHH(sn);
        byte[] finalBussiness = new byte[snByte.length + bussiness.length];
        int offset = 0;
        System.arraycopy(snByte, 0, finalBussiness, 0, snByte.length);
        offset += snByte.length;
        System.arraycopy(bussiness, 0, finalBussiness, offset, bussiness.length);
        byte[] controlCmd = makeFlag0Cmd(new byte[]{}, finalBussiness);
        sendCommand(controlCmd);
    }

    public void getDeviceHardware() {
        byte[] gethardware = makeFlag0Cmd(new byte[]{0X00, 0X13}, null);
        sendCommand(gethardware);
    }

    /**
     * Type byte 2 asks about the MCU firmware and 1 about the module; any other type also sends 1.
     */
    public void checkDeviceCanUpdate(GizOTAFirmwareType gizOTAFirmwareType) {
        byte[] typeByte = new byte[]{1};
        switch (gizOTAFirmwareType) {
            case GizOTAFirmareMcu:
                typeByte[0] = 2;
                break;
            case GizOTAFirmareModule:
                typeByte[0] = 1;
                break;
            default:
                break;
        }

        byte[] gethardware = makeFlag0Cmd(new byte[]{0X00, 0X41}, typeByte);
        sendCommand(gethardware);
    }

    public void sendCommand(byte[] command) {
        // Adding and checking at once, so one of two callers at the same time wakes the sender.
        synchronized (sendCommandList) {
            sendCommandList.add(command);
            // Only the command that makes the list non-empty wakes the sender; later ones are
            // taken when a reply or the timeout wakes it again.
            if (sendCommandList.size() == 1) {
                notifySendcommandThread();
            }
        }
    }

    /**
     * Clears the pending send timeout before waking, so every call counts as the end of the
     * command being waited on.
     */
    public void notifySendcommandThread() {
        timeoutHandler.removeMessages(MSG_SENDCOMMAND_TIMEOUT);
        if (sendCommandThread != null) {
            sendCommandThread.unLock();
        }
    }

    public void notifyLoginDeviceThread() {
        if (loginDeviceThread != null) {
            loginDeviceThread.unLock();
        }
    }

    /**
     * The state becomes DISCONNECT only when a gatt exists; the drop itself is reported later
     * through onConnectionStateChange, which closes the gatt because the state is no longer
     * CONNECTING.
     */
    public synchronized void disconnectDevice() {
        timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);
        timeoutHandler.removeMessages(MSG_RECONNECT);
        //断开连接
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            currentState = STATE_DISCONNECT;
        }
        // Woken after the state is set, the login thread stops quietly.
        notifyLoginDeviceThread();
    }

    /**
     * Runs after each scan window and removes listed devices that were missed in two rounds in a
     * row, telling listeners if any were removed.
     */
    public void checkDevice() {
        //isapkBackground判断程序是否在后台运行
        //mBluetoothAdapter.isEnabled()检查蓝牙是否开启
        //Utils.isScreenLock(mContext)检测屏幕是否被锁定
        if (Utils.isApkBackground(mContext) || !mBluetoothAdapter.isEnabled() || !Utils.isScreenLock(mContext)) {
            return;
        }
        // While linked, the connected device may stop advertising, so it is counted as seen to
        // keep it listed.
        if (currentState != STATE_DISCONNECT && !tempDeviceList.contains(connectBleModel)) {
            tempDeviceList.add(connectBleModel);
        }

        // Starts as every listed device; entries seen this round or missed only once are taken
        // out, and what remains is removed.
        List<BleDeviceModel> exitDeviceModels = new ArrayList<>();
        exitDeviceModels.addAll(scanDeviceList);
        for (int j = 0; j < scanDeviceList.size(); j++) {
            BleDeviceModel bleDeviceModel = scanDeviceList.get(j);
            // The counter rises for every device and is reset when the device is found in this
            // round: missed once gives 1 and stays, missed twice gives 2 and is removed.
            bleDeviceModel.setDismissCount(bleDeviceModel.getDismissCount() + 1);
            for (int i = 0; i < tempDeviceList.size(); i++) {
                SDKLog.e("scanbledevice:" + bleDeviceModel.getMac() + " " + bleDeviceModel.getDismissCount());
                if (bleDeviceModel.getMac().equals(tempDeviceList.get(i).getMac())) {
                    bleDeviceModel.setDismissCount(0);
                    exitDeviceModels.remove(bleDeviceModel);
                }
            }

            if (bleDeviceModel.getDismissCount() >= 2) {
                continue;
            } else {
                exitDeviceModels.remove(bleDeviceModel);
            }
        }
        scanDeviceList.removeAll(exitDeviceModels);
        if (exitDeviceModels.size() != 0) {
            updateDeviceNetStatus();
        }
    }

    /**
     * Message code 8 on the shared MessageHandler marks a change in the set of listed devices or
     * in link state.
     */
    private void updateDeviceNetStatus() {
        Message msg = new Message();
        msg.what = 8;
        MessageHandler.getSingleInstance().getHandler().sendMessage(msg);
    }

    /**
     * The update methods post a Bundle to the connected device's handler and drop it when none
     * matches. Codes: 3 received data, 4 hardware info, 5 update check, 6 OTA precheck, 7 OTA data
     * reply, 8 OTA complete, 9 OTA reset, 10 OTA continue.
     */
    private void updateDeviceReceiveData(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 3;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private void updateHardwareInfo(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 4;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private void updateCanUpdateInfo(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 5;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }

    }

    private void updateResetInfo(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 9;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }

    }

    private void updatePreCheckInfo(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 6;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }

    }

    private void updateDataReplyInfo(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 7;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }

    }

    private void updateCompleteInfo(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 8;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }

    }

    private void updateContinueInfo(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 10;
        Handler handler = getDeviceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }

    }

    /**
     * In passcode-only mode the result goes to the shared MessageHandler as code 9, with the
     * passcode only on success plus the MAC and product key. Otherwise it goes to the device
     * handler as code 1.
     */
    private void updateDeviceConnectStatus(GizWifiErrorCode result) {
        if(isJustGetPasscode){
            Message msg = new Message();
            msg.obj = result;
            msg.what = 9;

            Bundle bundle=new Bundle();

            bundle.putString("passcode", result == GizWifiErrorCode.GIZ_SDK_SUCCESS ?getPasscodeStr():null);

            if (connectBleModel != null) {
                String mac = connectBleModel.getMac();
                String pk = connectBleModel.getPk();
                bundle.putString("mac", mac);
                bundle.putString("productKey", pk);
            }
            msg.setData(bundle);
            MessageHandler.getSingleInstance().getHandler().sendMessage(msg);
        }else {
            Message msg = new Message();
            msg.obj = result;
            msg.what = 1;
            Handler handler = getDeviceHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Frame layout: HEAD_CODE, length field, flag 0, code bytes, content. The length counts the
     * flag, code and content: getPasscode gives 1 + 2 + 0 = 3, so the frame ends with 03 00 00 06.
     */
    private byte[] makeFlag0Cmd(byte[] cmdCode, byte[] content) {
        if (content == null) {
            content = new byte[0];
        }
        int offset = 0;
        byte[] lengthByte = Utils.hexStringToBytes(getLength(FLAG_0_CODE.length + cmdCode.length + content.length));
        byte[] finalCmd = new byte[HEAD_CODE.length + lengthByte.length + FLAG_0_CODE.length + cmdCode.length + content.length];
        System.arraycopy(HEAD_CODE, 0, finalCmd, offset, HEAD_CODE.length);
        offset += HEAD_CODE.length;
        System.arraycopy(lengthByte, 0, finalCmd, offset, lengthByte.length);
        offset += lengthByte.length;
        System.arraycopy(FLAG_0_CODE, 0, finalCmd, offset, FLAG_0_CODE.length);
        offset += FLAG_0_CODE.length;
        System.arraycopy(cmdCode, 0, finalCmd, offset, cmdCode.length);
        offset += cmdCode.length;
        System.arraycopy(content, 0, finalCmd, offset, content.length);
        offset += content.length;
        return finalCmd;
    }

    /**
     * Same layout as makeFlag0Cmd with flag 1; FLAG_0_CODE and FLAG_1_CODE have the same length,
     * so the sizing matches.
     */
    private byte[] makeFlag1Cmd(byte[] cmdCode, byte[] content) {
        if (content == null) {
            content = new byte[0];
        }
        int offset = 0;
        byte[] lengthByte = Utils.hexStringToBytes(getLength(FLAG_1_CODE.length + cmdCode.length + content.length));
        byte[] finalCmd = new byte[HEAD_CODE.length + lengthByte.length + FLAG_0_CODE.length + cmdCode.length + content.length];
        System.arraycopy(HEAD_CODE, 0, finalCmd, offset, HEAD_CODE.length);
        offset += HEAD_CODE.length;
        System.arraycopy(lengthByte, 0, finalCmd, offset, lengthByte.length);
        offset += lengthByte.length;
        System.arraycopy(FLAG_1_CODE, 0, finalCmd, offset, FLAG_1_CODE.length);
        offset += FLAG_1_CODE.length;
        System.arraycopy(cmdCode, 0, finalCmd, offset, cmdCode.length);
        offset += cmdCode.length;
        System.arraycopy(content, 0, finalCmd, offset, content.length);
        offset += content.length;
        return finalCmd;
    }

    /**
     * Encodes the length as hex, low seven bits first with the top bit set while more follows: 300
     * gives 44 + 128 = 0xAC, then 300 / 128 = 2 gives 0x02, so "AC02", which getCmdLength decodes
     * back to 44 + 2 * 128 = 300.
     */
    private String getLength(int x) {
        String addr = "";
        if (x < 128) {
            addr = getHexStr(x);
        } else {
            addr = getHexStr(x % 128 + 128);
            int tmp = (x - x % 128) / 128;
            addr += getLength(tmp);
        }
        return addr.toUpperCase();
    }

    /**
     * Pads a single hex digit to two; callers pass values below 256, which never need more.
     */
    private String getHexStr(int x) {
        String str = Integer.toHexString(x);
        if (str.length() != 2) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * A new list per round lets scanDeviceFilter and checkDevice see only this round's devices.
     */
    private void searchDevice() {
        tempDeviceList = new ArrayList<>();

        SDKLog.e("startSearchMeshDevice");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Stops the same callback object that searchDevice started.
     */
    private void stopSearch() {
        if (mBluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * A repeat call for the device being connected is ignored, and one for the device already
     * connected reports success at once. Otherwise the device must be in scanDeviceList. Any
     * current link is dropped first and the login thread starts after 300 ms.
     */
    public void connectDevice(String mac, boolean isJustGetPasscode) {
        this.isJustGetPasscode=isJustGetPasscode;

        if (connectBleModel != null) {
            if (Utils.isMacEqual(connectBleModel.getMac(), mac)) {
                if (currentState == STATE_CONNECTING || currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
                    return;
                } else if (currentState == STATE_CONNECTED) {
                    updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
                    return;
                }
            }
        }
        // Found only in the scan list: the device of an earlier connection does not count.
        boolean isHasDevice = false;
        for (int i = 0; i < scanDeviceList.size(); i++) {
            if (Utils.isMacEqual(scanDeviceList.get(i).getMac(), mac)) {
                connectBleModel = scanDeviceList.get(i);
                connectDevice = connectBleModel.getBluetoothDevice();
                isHasDevice = true;
            }
        }
        if (!isHasDevice || connectDevice == null) {
            updateDeviceConnectStatus(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND);
        } else {
            int delay = 0;
            if (connectDevice != null) {
                disconnectDevice();
                delay = 300;
            }
            // The no-argument Handler needs a Looper on the calling thread; the delay gives the
            // disconnect time to begin before the new attempt.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Set before the thread starts, since the login loop runs only while the state
                    // is CONNECTING.
                    currentState = STATE_CONNECTING;
                    SDKLog.e("start connect bt device");
                    loginDeviceThread = new LoginDeviceThread();
                    loginDeviceThread.start();
                }
            }, delay);
        }
    }

    //实现连接
    public void startConnect() {
        // Each attempt closes the previous gatt so only one is open.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Newer platforms get the LE-transport overloads, so the link is not opened over
            // classic transport.
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, 1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback);
        }
    }


    /**
     * Looks up the handler of the event manager's BLE device whose MAC matches the connected
     * entry; null when no device is picked or none matches, and callers then drop their message.
     */
    public Handler getDeviceHandler() {
        if (connectBleModel != null) {
            List<GizWifiBleDevice> deviceList = SDKEventManager.getInstance().getBleDeviceList();
            for (GizWifiBleDevice gizWifiDevice : deviceList) {
                if (Utils.isMacEqual(gizWifiDevice.getMacAddress(), connectBleModel.getMac())) {
                    return gizWifiDevice.getBleHandler();
                }
            }
        }
        return null;
    }


}
