/*
 * Android service that holds one GATT client to a single peripheral. It connects to the address in
 * its start intent, discovers services, finds the data service and command characteristic, reads
 * the state characteristic and then the firmware version, and reports connection changes, reads,
 * writes and notifications as broadcast intents. The volatile mBusy flag keeps GATT operations one
 * at a time. Each request sets it and queues a delayed handler message that clears it. The
 * matching callback, or the broadcast it sends, clears it sooner and cancels that message, while
 * callers wait in waitIdle.
 */
package com.quamevio.dair.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.data.BleDevUUID;
import com.quamevio.dair.data.GattInfo;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.Tools;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {

    static final String TAG  = BluetoothLeService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy. getInstance() returns it as is, and getBtGatt()
     * dereferences it, so both depend on a running service.
     */
    private static BluetoothLeService mThis = null;

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;

    /**
     * Address of the last device a new GATT client was created for. connect() compares against it
     * to decide whether to reuse mBluetoothGatt, and onDestroy() passes it to disconnect().
     */
    private String mBluetoothDeviceAddress;
    /**
     * Set true by initialize() once an adapter is obtained, so later calls skip the lookup; a
     * failure leaves it false so the next call tries again.
     */
    private boolean mInitializeSuccess;

    // Bluetooth characteristic read/write busy flag
    private volatile boolean mBusy = false;
    /**
     * Milliseconds handed to waitIdle after each request. Polled in 10 ms steps it allows 19
     * sleeps, about 190 ms, before giving up.
     */
    private static final int GATT_TIMEOUT = 200;

    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * Device-information service, looked up lazily by requestFirmwareInfo(). Neither close() nor
     * the disconnect handler clears it, so it survives reconnects.
     */
    BluetoothGattService mInfoService;
    /**
     * Command characteristic inside the data service, set by checkDataService(). sendAppCMD() does
     * nothing while it is null.
     */
    BluetoothGattCharacteristic mCmdChar = null;

    // 数据服务
    BluetoothGattService mDataService  = null;
    // OAD服务
    private BluetoothGattService mOadService = null;
    /**
     * What code the delayed timeout message carries, so callbacks can cancel exactly that message
     * with removeMessages.
     */
    private static final int MSG_BUSY = 1;
    /**
     * Delay in milliseconds after which a pending operation counts as finished even if its
     * callback never arrives.
     */
    private static final int RESET_BUSY = 1000;

    // 连接控制服务
    private BluetoothGattService mConnControlService = null;
    /**
     * Services captured by the last checkServices(). It is set to null when a new discovery is
     * accepted, until that discovery completes.
     */
    private List<BluetoothGattService> mServiceList = null;


    /**
     * 读取版本号
     */
    private void requestFirmwareInfo() {
        // The service is cached after the first lookup; the firmware characteristic is fetched
        // from it again on every call.
        if (mInfoService == null) {
            mInfoService = mBluetoothGatt.getService(BleDevUUID.UUID_INFO_SERV);
        }
        BluetoothGattCharacteristic fw_charac = mInfoService.getCharacteristic(BleDevUUID.UUID_INFO_FW);
        if (fw_charac != null) {
            readCharacteristic(fw_charac);
            // Blocks the calling thread for up to about 190 ms while mBusy stays set.
            waitIdle(GATT_TIMEOUT);
        }
    }

    /**
     * Turns the version characteristic into text by casting each byte to a char and dropping the
     * final byte, so a five-byte value yields a four-character string, which is stored in
     * AromaLampData. The value must hold at least one byte.
     */
    public void decodeFWValue(byte[] value) {
        char[] version = new char[value.length - 1];
        for (int i = 0; i < value.length - 1; i++) {
            version[i] = (char) value[i];
        }
        String strFW = String.valueOf(version);
        LogUtil.writeDebug("版本为:" + strFW);
        AromaLampData.getInstance().setFwversion(strFW);
    }


    // 超时后清除忙标志
    private Handler mHandler = new Handler() {

        // The handler is built with the default constructor, so it runs on the looper of the
        // thread that constructs the service. Any message it receives, which in this class is only
        // MSG_BUSY, ends the busy state.
        @Override
        public void handleMessage(Message msg) {
            mBusy = false;
        }
    };

    /*
     * 发送广播
     */
    private void broadcastUpdate(final String action,
                                 final String address, final int status) {
        // Receivers get the device address and the GATT status passed to the callback that
        // triggered the broadcast.
        final Intent intent = new Intent(action);

        intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", address);
        intent.putExtra("com.quamevio.aromalamp.ble.EXTRA_STATUS", status);
        sendBroadcast(intent);

        // Every other broadcast also ends the busy state, so each callback that broadcasts releases
        // the next GATT operation. Discovery is no such operation: the first state read it started
        // stays busy until its own callback.
        if (!"com.quamevio.aromalamp.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            mBusy = false;
            mHandler.removeMessages(MSG_BUSY);
        }
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic, final int status) {
        final Intent intent = new Intent(action);

        // Carries the characteristic UUID and its current value, i.e. what was read, written or
        // notified.
        intent.putExtra("com.quamevio.aromalamp.ble.EXTRA_UUID",
                characteristic.getUuid().toString());
        intent.putExtra("com.quamevio.aromalamp.ble.EXTRA_DATA", characteristic.getValue());
        intent.putExtra("com.quamevio.aromalamp.ble.EXTRA_STATUS", status);
        sendBroadcast(intent);

        // A notification answers no operation, so it leaves an outstanding one busy.
        if (!"com.quamevio.aromalamp.ble.ACTION_DATA_NOTIFY".equals(action)) {
            mBusy = false;
            mHandler.removeMessages(MSG_BUSY);
        }
    }

    /**
     * True only with an adapter, a live GATT client and no outstanding operation. Most request
     * methods silently skip their work when it is false.
     */
    public boolean checkGatt() {
        return (mBtAdapter != null && mBluetoothGatt != null && !mBusy);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local binding only: clients cast the result to LocalBinder and call getService().
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // close() is invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * 初始化蓝牙的东西
     */
    public boolean initialize() {

        // Once initialize() has succeeded, further calls return true without touching the system
        // service; on failure the flag stays false and a later call retries.
        boolean result;
        // 如果已经初始化了，直接返回true
        if (mInitializeSuccess == true) {
            LogUtil.writeDebug("已经初始化了");
            result = true;
        } else {
            // 不然需要初始化
            LogUtil.writeDebug("initialize");
            // Get a reference to BluetoothAdapter through BluetoothManager.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    LogUtil.writeDebug("Unable to initialize BluetoothManager.");
                    result = mInitializeSuccess = false;
                    return result;
                }
            }

            // The manager is kept even if no adapter is found, so a retry only repeats
            // getAdapter().
            mBtAdapter = mBluetoothManager.getAdapter();
            if (mBtAdapter == null) {
                LogUtil.writeDebug("Unable to obtain a BluetoothAdapter.");
                result = mInitializeSuccess = false;
            } else {
                result = mInitializeSuccess = true;
            }
        }

        return result;
    }

    /**
     * 蓝牙服务被调用时会调用这里
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an address leaves any current connection untouched. With one,
        // initialize() runs and a connection is attempted; neither result is checked here.
        String tBluetoothDeviceAddress;
        // 蓝牙打开时的地址
        if (intent != null) {
            tBluetoothDeviceAddress = intent.getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS");
            LogUtil.writeDebug("Received start id " + startId + ",mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
            if (!TextUtils.isEmpty(tBluetoothDeviceAddress)) {
                // 初始化蓝牙的东西
                initialize();
                // 连接蓝牙
                connect(tBluetoothDeviceAddress);

            }
        } else {
            // Service restarted by OS without an intent, stop it
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, and the branch above answers that with stopSelf().
        return START_STICKY;
    }

    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {


            LogUtil.writeDebug("mBluetoothGatt:" + mBluetoothGatt + ",status:" + status + ",newState:" + newState);
            // close() clears mBluetoothGatt first. A state change that follows it is dropped here,
            // so no DISCONNECTED broadcast goes out and mConnected is not reset.
            if (mBluetoothGatt == null) {
                LogUtil.writeDebug("mBluetoothGatt not created!");
                return;
            }
            // The address comes from the callback's own client, not mBluetoothDeviceAddress.
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            LogUtil.writeDebug("onConnectionStateChange (" + address + ") "
                    + newState + " status: " + status);

            try {
                switch (newState) {

                    case BluetoothProfile.STATE_CONNECTED:
                        // 连上了
                        LogUtil.writeDebug("蓝牙连上了");
                        // Starts discovery or, when services are already cached, goes straight to
                        // checkServices(), which issues the first state read.
                        discoverServices();
                        // 发送广播
                        broadcastUpdate(
                                "com.quamevio.aromalamp.ble.ACTION_GATT_CONNECTED",
                                address, status);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        // 蓝牙断开
                        MyApplication.appContext.mConnected = false;
                        LogUtil.writeDebug("蓝牙断开了");
                        // 清空mBluetoothGatt, after releasing its client
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        mCmdChar = null;
                        mDataService = null;

                        // 发送广播
                        broadcastUpdate(
                                "com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED",
                                address, status);
                        break;


                    default:
                        LogUtil.writeDebug("New state not processed: " + newState);
                        break;
                }
            } catch (NullPointerException e) {
                // Any NullPointerException in the handling above is only printed, and the callback
                // returns normally.
                e.printStackTrace();
            }

        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothDevice device = gatt.getDevice();
            LogUtil.writeDebug("onServicesDiscovered:" + status);
            // On failure checkServices() is skipped and the data service stays unset, but the
            // broadcast still goes out carrying the failing status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                checkServices();

            }

            broadcastUpdate(
                    "com.quamevio.aromalamp.ble.ACTION_GATT_SERVICES_DISCOVERED",
                    device.getAddress(), status);
        }

        /**
         * 广播收到改变的数据
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications carry the value pushed by the peripheral; they are broadcast as
            // ACTION_DATA_NOTIFY and not parsed here.
            byte[] datas = characteristic.getValue();
            LogUtil.writeDebug("数据变化了:" + Tools.formatHexString(datas));
            broadcastUpdate("com.quamevio.aromalamp.ble.ACTION_DATA_NOTIFY", characteristic,
                    BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            LogUtil.writeDebug("onCharacteristicRead status:" + status
                    + ",characteristic:" + uuid + "data:" + Arrays.toString(characteristic.getValue()));
            if (BleDevUUID.UUID_AROMA_STATE.equals(uuid)) {
                byte[] datas = characteristic.getValue();
                AromaLampData data = AromaLampData.getInstance();
                // Bytes are widened to unsigned values, so 0xFF becomes 255 rather than -1, before
                // AromaLampData parses them.
                short[] dataShort = new short[datas.length];
                for (int i = 0; i < datas.length; i++) {
                    dataShort[i] = (short) (datas[i] & 0xff);
                }
                LogUtil.writeDebug("读到的数据:" + Tools.formatHexString(datas));
                data.updateRcvData(dataShort);
                LogUtil.writeDebug("水状态:：" + data.getHaveWater() + ",电池电量:" + data.getBatteryLevel()
                        + ",正在充电:" + data.getBatteryCharge());
                // This broadcast also ends the busy state, which lets the firmware request below
                // go ahead.
                broadcastUpdate("com.quamevio.aromalamp.ble.ACTION_DATA_READ", characteristic,
                        status);
            } else if (BleDevUUID.UUID_INFO_FW.equals(uuid)) {
                LogUtil.writeDebug("解析版本");
                decodeFWValue(characteristic.getValue());
                // No broadcast follows the version read, so it ends the busy state itself.
                mBusy = false;
                mHandler.removeMessages(MSG_BUSY);

            }
            // After any read, while no version is stored, the firmware characteristic is read
            // next. So the first state read after connecting is followed by one version read, and
            // later reads stop asking once decodeFWValue stores a non-empty string.
            if (TextUtils.isEmpty(AromaLampData.getInstance().getFwversion())) {
                LogUtil.writeDebug("读取版本");
                requestFirmwareInfo();
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // The DATA_WRITE broadcast is what ends the busy state for every write, including
            // those made by sendAppCMD().
            broadcastUpdate("com.quamevio.aromalamp.ble.ACTION_DATA_WRITE", characteristic,
                    status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            // Descriptor operations broadcast nothing, so they end the busy state themselves;
            // onDescriptorWrite is what releases the flag taken by
            // setCharacteristicNotification().
            mBusy = false;
            mHandler.removeMessages(MSG_BUSY);
            LogUtil.writeDebug("onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            mBusy = false;
            mHandler.removeMessages(MSG_BUSY);
            LogUtil.writeDebug("onDescriptorWrite");
        }
    };

    @Override
    public void onCreate() {
        LogUtil.writeDebug("BluetoothLeService onCreate() called");
        super.onCreate();
        // Published only after super.onCreate(), so getInstance() returns null until the service
        // is created.
        mThis = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.writeDebug("onDestroy() called");
        // Only asks the stack to disconnect; mThis is dropped straight after, while the
        // DISCONNECTED callback that closes the client may still arrive later.
        disconnect(mBluetoothDeviceAddress);
        mThis = null;
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }


    /**
     * One binder per service instance, returned to every client that binds.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Public entry point for periodic polling. It reads the state characteristic of the data
     * service found during discovery and waits briefly for the answer; before discovery it does
     * nothing.
     */
    public void readCharacteristic() {
        if (mDataService != null) {
            BluetoothGattCharacteristic data_charac = mDataService.getCharacteristic(BleDevUUID.UUID_AROMA_STATE);
            readCharacteristic(data_charac);
            waitIdle(GATT_TIMEOUT);

        }
    }

    /**
     * Skipped without any signal to the caller when another operation is pending or no client
     * exists.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null && checkGatt()) {
            mBusy = true;
            // The timeout is queued before the request, so a callback that never comes leaves
            // mBusy set for at most about a second.
            mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
            LogUtil.writeDebug("readCharacteristic:" + characteristic + ",mBluetoothGatt:" + mBluetoothGatt);
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }
    /**
     * Writes a single byte. It returns false, writing nothing, when an operation is pending; true
     * only means the stack accepted the request.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
        boolean result = false;
        if ( checkGatt() ) {
            byte[] val = new byte[1];
            val[0] = value;
            characteristic.setValue(val);
            mBusy = true;
            mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
            result = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Writes a command to the command characteristic and waits up to about 190 ms for the write
     * callback. It returns nothing, so the caller never learns whether the write was accepted.
     */
    public void sendAppCMD(byte[] data) {
        if (mCmdChar != null) {
            writeCharacteristic(mCmdChar, data);
            waitIdle(GATT_TIMEOUT);


        }
    }
    /*
    * 往蓝牙里写数据
    */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                        byte[] data) {
        boolean result;
        if (mBluetoothGatt == null) {
            result = false;
        } else {
            // Unlike the other writers, this one does not give up when busy: it waits up to about
            // 190 ms and then writes whatever waitIdle returned.
            if (!checkGatt()) {
                waitIdle(GATT_TIMEOUT);
            }
            characteristic.setValue(data);
            LogUtil.writeDebug("写入的数据:" + Tools.formatHexString(data) + ",characteristic:" + characteristic.getUuid().toString());
            mBusy = true;
            mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
            result = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Encodes the flag as one byte, 1 for true and 0 for false.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                        boolean enable) {
        boolean result = false;
        if (mBluetoothGatt != null && checkGatt()) {
            byte[] val = new byte[1];
            val[0] = enable ? (byte) 1 : 0;
            characteristic.setValue(val);
            mBusy = true;
            mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
            result = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Writes whatever value the caller already set on the characteristic.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        if (mBluetoothGatt != null && checkGatt()) {
            mBusy = true;
            mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
            result = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /***
     * 获取有几个服务
     **/
    public int getNumServices() {
        int count;
        // Returns 0 both without a client and before discovery; discoverServices() treats 0 as
        // "discover now".
        if (mBluetoothGatt == null) {
            count = 0;
        } else {
            LogUtil.writeDebug("getNumServices:" + mBluetoothGatt.getServices().size());
            count = mBluetoothGatt.getServices().size();
        }
        return count;
    }

    /**
     * 获取所在服务
     **/
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null rather than an empty list when no client exists; checkServices() treats
        // null as a reason to rediscover.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * 订阅某个服务通知
     *
     **/
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic
                                                         characteristic, boolean enable) {
        // Two steps. First delivery is enabled locally, then the client configuration descriptor
        // is written so the peripheral starts sending. Only the descriptor write is a GATT
        // operation, so only it takes the busy flag, which onDescriptorWrite releases. It returns
        // false when busy, when the local step fails or when the characteristic has no such
        // descriptor.
        boolean result = false;
        // 判断连接条件
        if (checkGatt()) {
            // 订阅通知 setCharacteristicNotification,返回是否成功
            if (!mBluetoothGatt.setCharacteristicNotification(characteristic,
                    enable)) {
                LogUtil.writeDebug("setCharacteristicNotification failed");
            } else {
                // 获取descriptor
                BluetoothGattDescriptor clientConfig = characteristic
                        .getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
                if (clientConfig != null) {
                    if (enable) {
                        LogUtil.writeDebug("enable notification");
                        // 用descriptor,开启通知
                        clientConfig
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        LogUtil.writeDebug("disable notification");
                        clientConfig
                                .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
                    mBusy = true;
                    result = mBluetoothGatt.writeDescriptor(clientConfig);
                }
            }
        }
        return result;
    }

    /**
     * 检查某个特征的通知是否生效
     */
    public boolean isNotificationEnabled(BluetoothGattCharacteristic
                                                 characteristic) {
        // Compares the descriptor value held on this side, which setCharacteristicNotification()
        // set, rather than reading it from the device. It reports false while any operation is
        // pending.
        boolean result = false;
        if (checkGatt()) {
            BluetoothGattDescriptor clientConfig = characteristic
                    .getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig != null) {
                if (Arrays.equals(clientConfig.getValue(),
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 连接一个设备
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully.
     * The connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt,
     * int, int)} callback.
     */
    public boolean connect(final String address) {
        // Acts only while the stack reports the device as disconnected; connected or connecting
        // devices return false. The same address with an existing client reconnects through that
        // client, while any other address gets a new client.
        boolean result = false;
        // 如果BluetoothAdapter没有初始化或者没有蓝牙地址,直接报错
        if (mBtAdapter != null && address != null) {
            // 获取远端设备
            BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
            // 判断设备的连接状态
            int connectionState = mBluetoothManager.getConnectionState(device,
                    BluetoothProfile.GATT);
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {

                if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                        && mBluetoothGatt != null) {
                    LogUtil.writeDebug("Re-use GATT connection");
                    if (mBluetoothGatt.connect()) {
                        // 如果能开始重连
                        result = true;
                    } else {
                        // 不能连接,报错
                        LogUtil.writeDebug("GATT re-connect failed.");
                        // gatt连接失败
                        result = false;
                    }
                } else {
                    if (device == null) {
                        LogUtil.writeDebug("Device not found.  Unable to connect.");
                        result = false;
                    } else {
                        LogUtil.writeDebug("Create a new GATT connection.");
                        // autoConnect false makes a direct connection attempt; the result arrives
                        // in onConnectionStateChange. A client left for another address is closed
                        // first, so its late callbacks cannot end this connection.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                        mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
                        // Recorded only when a new client is made; a reused client already belongs
                        // to this address.
                        mBluetoothDeviceAddress = address;
                        result = true;
                    }
                }
            } else {
                LogUtil.writeDebug("Attempt to connect in state: " + connectionState);
                result = false;
            }
        } else {
            LogUtil.writeDebug("BluetoothAdapter not initialized or unspecified address.");
            result = false;
        }

        return result;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     * The disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth
     * .BluetoothGatt, int, int)} callback.
     */
    public void disconnect(String address) {
        // Needs an initialised adapter. The address is only used to ask the stack for the
        // connection state; the disconnect goes to whatever client is currently held.
        if (mBtAdapter == null) {
            LogUtil.writeDebug("disconnect: BluetoothAdapter not initialized");
            return;
        }
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        int connectionState = mBluetoothManager.getConnectionState(device,
                BluetoothProfile.GATT);
        // Acts only when the stack reports this address as not disconnected. mBluetoothGatt is
        // kept: the DISCONNECTED state change closes and clears it.
        if (mBluetoothGatt != null) {
            LogUtil.writeDebug("disconnect");

            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                mBluetoothGatt.disconnect();
            } else {
                LogUtil.writeDebug("Attempt to disconnect in state: " + connectionState);
            }

        }

    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Clears the same fields as the DISCONNECTED handler, but synchronously. onUnbind calls
        // it, so unbinding ends the connection without a DISCONNECTED broadcast.
        if (mBluetoothGatt != null) {
            LogUtil.writeDebug("close");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mCmdChar = null;
            mDataService = null;
        }
    }

    /**
     * Counts every device the system holds a GATT connection to, not only this service's one, and
     * reports 0 when this service has no client.
     */
    public int numConnectedDevices() {
        int count = 0;
        if (mBluetoothGatt != null) {
            List<BluetoothDevice> devList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            count = devList.size();
        }

        return count;
    }

    public static BluetoothGatt getBtGatt() {
        // Dereferences mThis, so it needs a running service instance.
        return mThis.mBluetoothGatt;
    }

    public BluetoothManager getBtManager() {
        return mBluetoothManager;
    }

    public boolean isInitializeSuccess() {
        return mInitializeSuccess;
    }

    public static BluetoothLeService getInstance() {
        return mThis;
    }

    /**
     * Polls mBusy every 10 ms on the calling thread. With timeout 200, cnt starts at 20 and the
     * pre-decrement allows at most 19 sleeps; the method returns true if mBusy cleared while cnt
     * was still positive, false if it stayed set through all of them. Timeouts below 20 return
     * false at once without checking.
     */
    public boolean waitIdle(int timeout) {
        // Wait for stack to become available
        int cnt = timeout / 10;
        while (--cnt > 0) {
            if (mBusy)
                try {Thread.sleep(10);} catch(InterruptedException e) {e.printStackTrace();}
            else
                break;
        }
        return (cnt>0);
    }


    /**
     * A zero service count triggers discovery, and mServiceList is nulled only if the stack
     * accepted that request; services already cached are processed right away.
     */
    void discoverServices() {
        if (mBluetoothGatt != null) {
            // If services have not been discovered yet, discover them now
            if (getNumServices() == 0) {
                if (mBluetoothGatt.discoverServices()) {
                    mServiceList = null;
                }
            } else {
                checkServices();
            }
        }
    }

    /**
     * Takes a snapshot of the services, then looks up the OAD and connection-control services
     * before the data service, whose lookup starts the first state read. A null list falls back to
     * discoverServices(), which does nothing without a client; an exception keeps the previous
     * list.
     */
    private void checkServices() {
        try {
            mServiceList = getSupportedGattServices();
        } catch (Exception ignored) {
        }
        LogUtil.writeDebug("checkServices mServiceList:" + mServiceList);
        if (mServiceList != null) {
            checkOad();
            checkDataService();
        } else {
            discoverServices();
        }
    }

    private void checkDataService() {
        // Reset first so a device without the data service leaves it null, and
        // readCharacteristic() then does nothing.
        mDataService = null;

        if (mServiceList != null) {
            int i = 0;
            // 查找数据服务
            while(i < mServiceList.size() && mDataService == null) {
                BluetoothGattService srv = mServiceList.get(i);

                if (srv.getUuid().equals(BleDevUUID.UUID_AROMA_SERV)) {
                    // 判断是不是数据服务
                    mDataService = srv;
                    mCmdChar = mDataService
                            .getCharacteristic(BleDevUUID.UUID_AROMA_CMD);
                    // The application-wide connected flag becomes true only here, once the data
                    // service is found, not on the raw connection event.
                    MyApplication.appContext.mConnected = true;
                    LogUtil.writeDebug("服务去读数据");

                    // Starts the state read whose callback goes on to the firmware version read.
                    readCharacteristic();
                }
                i++;
            }

        } else {
            Log.e(TAG, "mServiceList==null");
        }
    }

    private void checkOad() {

        // Both are reset so services from an earlier device do not carry over; the loop ends early
        // once both are found.
        mOadService = null;
        mConnControlService = null;
        Log.d("BleDemoActivity", "checkOad ");
        if (mServiceList != null) {
            int i = 0;

            while(i < mServiceList.size() && (mOadService == null || mConnControlService == null)) {
                BluetoothGattService srv = mServiceList.get(i);
                if (srv.getUuid().equals(BleDevUUID.OAD_SERVICE_UUID)) {
                    // 判断是不是oad服务
                    mOadService = srv;
                }
                if (srv.getUuid().equals(BleDevUUID.CC_SERVICE_UUID)) {
                    // 判断是不是连接控制服务
                    mConnControlService = srv;
                }
                i++;

            }
        } else {
            Log.e("BleDemoActivity", "mServiceList==null");
        }

        Log.d("BleDemoActivity", "checkOad end");
    }

    /**
     * Null until a discovery on a device offering that service has run.
     */
    public BluetoothGattService getOadService() {
        return mOadService;
    }

    // 获取控制管理服务
    public BluetoothGattService getConnControlService() {
        return mConnControlService;
    }
}
