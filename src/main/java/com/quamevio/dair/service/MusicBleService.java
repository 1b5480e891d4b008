/*
 * Keeps one Bluetooth LE GATT connection to a device and turns its traffic into app-wide
 * broadcasts. Clients bind through LocalBinder or start the service with an address extra. connect
 * opens the link, the CONNECTED callback triggers service discovery, and checkDataService then
 * finds a state service and a command service, enables notifications and, two seconds later,
 * writes a read command. Outgoing GATT operations share the mBusy flag: each start sets it and
 * posts a 1000 ms MSG_BUSY watchdog, and the matching callback or broadcastUpdate clears both.
 * Notifications on the state characteristic are matched by hex prefix, then either stored through
 * SPEngine or joined from two frames and handed to MusicDAirData.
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
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.data.BleDevUUID;
import com.quamevio.dair.data.GattInfo;
import com.quamevio.dair.data.MusicDAirData;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.utils.LogUtil;
import com.quamevio.dair.utils.Tools;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MusicBleService extends Service {
	final static String TAG = "MusicBleService";
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance and getBtGatt see the running
	 * service only between those two calls.
	 */
	private static MusicBleService mThis = null;
	
	// BLE相关的全局变量--------------------------------------------------------------------
	private String mBluetoothDeviceAddress;
	/**
	 * Once true, initialize returns at once without asking the BluetoothManager for an adapter
	 * again.
	 */
	private boolean mInitializeSuccess;
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;

	/**
	 * Written and read from caller threads, GATT callback threads, the handler and the delayed
	 * threads in checkDataService, hence volatile. It is true from the moment a read, write or
	 * descriptor write is issued until its callback, a clearing broadcast or the watchdog ends it.
	 */
	private volatile boolean mBusy = false;
	
	static final private int MSG_BUSY = 0x1;
	/**
	 * Passed to waitIdle, where 200 becomes at most 19 sleeps of 10 ms.
	 */
	static final private int GATT_TIMEOUT = 200;
	/**
	 * Delay in milliseconds of the MSG_BUSY watchdog posted with every operation.
	 */
	static final private int RESET_BUSY = 1000;
	// 超时后清除忙状态
	private Handler mHandler = new Handler() {
		// The handler uses the looper of the thread that constructs the service. Any message it
		// receives clears the busy flag, so a delayed MSG_BUSY frees a stuck flag about one second
		// after an operation started if no callback ended it first.
		public void handleMessage(Message msg) {
			mBusy = false;
		}
	};
	// BlutoothService、Characteristic
	BluetoothGattCharacteristic mCmdChar = null;
	/**
	 * Found in checkDataService; notifications from this characteristic are the frames parsed in
	 * onCharacteristicChanged.
	 */
	BluetoothGattCharacteristic mStateInfoChar = null;
	
	/**
	 * First descriptor listed on the state characteristic, read only by readDescriptor.
	 */
	BluetoothGattDescriptor mStateInfoDescriptor = null;
	
	BluetoothGattService mCmdService = null;
	BluetoothGattService mStateInfoService = null;

	/**
	 * Set to null when a fresh discovery is accepted, and refilled from the GATT object by
	 * checkServices.
	 */
	private List<BluetoothGattService> mServiceList = null;
	/**
	 * Holds the most recent state-characteristic frame, whatever its content.
	 */
	byte[] versionArr;
	/**
	 * First frame of a two-frame message, held until the next frame on the state characteristic
	 * arrives; null when none is pending.
	 */
	byte[] lastRecv;


	// ble广播action定义-----------------------------------------------
	public final static String ACTION_GATT_CONNECTED = "com.quamevio.aromalamp.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.quamevio.aromalamp.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.quamevio.aromalamp.ble.ACTION_GATT_SERVICES_DISCOVERED";

	public final static String ACTION_DATA_WRITE = "com.quamevio.aromalamp.ble.ACTION_DATA_WRITE";
	public final static String ACTION_DATA_NOTIFY = "com.quamevio.aromalamp.ble.ACTION_DATA_NOTIFY";

	/**
	 * EXTRA_DATA carries raw bytes: the characteristic value in broadcastUpdate and the joined
	 * frame in the receive broadcast.
	 */
	public final static String EXTRA_DATA = "com.quamevio.aromalamp.ble.EXTRA_DATA";
	public final static String EXTRA_UUID = "com.quamevio.aromalamp.ble.EXTRA_UUID";
	public final static String EXTRA_STATUS = "com.quamevio.aromalamp.ble.EXTRA_STATUS";



	public String getBluetoothDeviceAddress() {
		return mBluetoothDeviceAddress;
	}

	/**
	 * Connection-level events carry the GATT status code and the device address, under a literal
	 * key that onStartCommand also reads.
	 */
	private void broadcastUpdate(final String action, final String address,
			int status) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.quamevio.aromalamp.EXTRA_ADDRESS", address);
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
		// Every other broadcast ends the pending operation, so the flag is cleared and the timeout
		// message cancelled. Discovery is no such operation: the descriptor write it started stays
		// busy until its own callback.
		if (!ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
			mBusy = false;
			mHandler.removeMessages(MSG_BUSY);
		}
	}

	/**
	 * Characteristic events carry the UUID as text and the value returned by getValue at the
	 * moment of sending.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic ch, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, ch.getUuid().toString());
		intent.putExtra(EXTRA_DATA, ch.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
		// A notification answers no operation, so it leaves an outstanding one busy.
		if (!ACTION_DATA_NOTIFY.equals(action)) {
			mBusy = false;
			mHandler.removeMessages(MSG_BUSY);
		}
	}

	/**
	 * Gate for every outgoing operation. It returns false when initialize or connect has not
	 * produced an adapter and a GATT object, or while an earlier operation still holds the busy
	 * flag.
	 */
	public boolean checkGatt() {
		if ((mBtAdapter == null) || (mBluetoothGatt == null)) {
			return false;
		}
		if (mBusy) {
			LogUtil.writeDebug("checkGatt LeService busy");

			return false;
		}
		return true;
	}

	/**
	 * Binding clients get the service object itself and call its public methods directly.
	 */
	public class LocalBinder extends Binder {
		public MusicBleService getService() {
			return MusicBleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. In this particular
		// example, close() is
		// invoked when the UI is disconnected from the Service.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {

		// Once an adapter has been obtained, repeated calls return at once. A failed call leaves
		// the flag false, so the next call tries again.
		if (mInitializeSuccess) {
			LogUtil.writeDebug("已经初始化了");
			return true;
		}

		LogUtil.writeDebug("initialize");

		// 初始化Manager和Adapter
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Service.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtil.writeDebug("Unable to initialize BluetoothManager.");
				mInitializeSuccess = false;
				return false;
			}
		}

		mBtAdapter = mBluetoothManager.getAdapter();

		if (mBtAdapter == null) {
			LogUtil.writeDebug("Unable to obtain a BluetoothAdapter.");
			mInitializeSuccess = false;
			return false;
		}
		mInitializeSuccess = true;
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system delivers a null intent when it restarts a sticky service with no pending
		// start; in that case the service stops itself.
		if (intent != null) {
			String address = intent
					.getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS");
			LogUtil.writeDebug("Received start id " + startId
					+ ",mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
			// Only a non-empty address starts work; connect's return value is discarded.
			if (!TextUtils.isEmpty(address)) {
				initialize();
				connect(address);
			}
		} else {
			stopSelf();
		}
		// START_STICKY asks the system to recreate the service after it is killed, which produces
		// the null-intent case above.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		LogUtil.writeDebug("MusicBleService onCreate() called");
		super.onCreate();
		mThis = this;
	}

	public void onDestroy() {
		super.onDestroy();
		LogUtil.writeDebug("onDestroy() called");
		// This only asks the link to drop. The close and the clearing of handles happen in the
		// DISCONNECTED callback, which returns early if close has already run.
		disconnect(mBluetoothDeviceAddress);
		mThis = null;
	}

	// 读取数据
	private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			if (checkGatt() == true) {
				// The flag and watchdog are set before the read is issued; onCharacteristicRead
				// clears them and broadcasts the value.
				mBusy = true;
				mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
				LogUtil.writeDebug("readCharacteristic:" + characteristic
						+ ",mBluetoothGatt:" + mBluetoothGatt);
				mBluetoothGatt.readCharacteristic(characteristic);
			}
		}
	}
	/**
	 * Writes the command bytes from MusicDAirData to the command characteristic. It does nothing
	 * while busy, or before both the state characteristic and the command service have been found.
	 * checkDataService runs it two seconds after discovery.
	 */
	public void sendReadCMD(){
		if(checkGatt()){
			byte[] cmdInfo= MusicDAirData.getInstance().getReadInfoCMD();
			if(mStateInfoChar!=null && mCmdService!=null){
				writeCharacteristic(mCmdChar, cmdInfo);
			}
		}
		

	}
	/**
	 * Issues a read of the state characteristic's first descriptor without setting the busy flag;
	 * onDescriptorRead clears the flag anyway.
	 */
	private void readDescriptor() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readDescriptor(mStateInfoDescriptor);
		}
	}
	/**
	 * After the write it blocks the caller for up to about 190 ms, waiting for
	 * onCharacteristicWrite. Neither the write result nor the wait result reaches the caller.
	 */
	public void sendAppCMD(byte[] data) {
		if (mCmdChar != null) {
			writeCharacteristic(mCmdChar, data);
			waitIdle(GATT_TIMEOUT);// 等待空闲
		}
	}
	
	/**
	 * Unlike the other two overloads, this one does not give up on a busy connection: it waits up
	 * to about 190 ms and then writes whether or not the flag has cleared.
	 */
	private boolean writeCharacteristic(
			BluetoothGattCharacteristic mCharacteristic, byte[] array) {

		if (mBluetoothGatt == null) {
			return false;
		}
		if (checkGatt() == false) {
			waitIdle(GATT_TIMEOUT);
		}

		mCharacteristic.setValue(array);
		mBusy = true;
		mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
		LogUtil.writeDebug("发送写命令"+Tools.formatHexString(array)+",getProperties:"+mCharacteristic.getProperties()+",getWriteType:"+mCharacteristic.getWriteType());

		// The write type is set to with-response regardless of the characteristic's properties;
		// completion arrives in onCharacteristicWrite.
		mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if ((mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
			// Write no responses !
		} else if ((mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
			// Write with response !
		}
		// True only means the write was queued; the outcome comes through onCharacteristicWrite as
		// an ACTION_DATA_WRITE broadcast.
		return mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}

	/**
	 * Writes a single byte, 0x01 for enable and 0x00 otherwise, and returns false without writing
	 * when busy.
	 */
	private boolean writeCharacteristic(BluetoothGattCharacteristic ch,
			boolean enable) {
		if (mBluetoothGatt == null || (checkGatt() == false)) {
			return false;
		}
		byte[] state = { 0x00 };
		if (enable) {
			state[0] = 0x01;
		}
		ch.setValue(state);
		mBusy = true;
		mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);

		return mBluetoothGatt.writeCharacteristic(ch);
	}

	/**
	 * Writes whatever value the caller already set on the characteristic, under the same busy
	 * rules.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
		if (mBluetoothGatt == null || (checkGatt() == false)) {
			return false;
		}

		mBusy = true;
		mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);

		return mBluetoothGatt.writeCharacteristic(ch);
	}

	/**
	 * Retrieves the number of GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code integer} number of supported services.
	 */
	public int getNumServices() {

		if (mBluetoothGatt == null) {
			return 0;
		} else {
			LogUtil.writeDebug(
					"getNumServices:" + mBluetoothGatt.getServices().size());
			return mBluetoothGatt.getServices().size();
		}
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();

	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param mCharacteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic mCharacteristic, boolean enabled) {
		// Notification is enabled on the local side first, then the client configuration
		// descriptor is written, and the busy flag is held from that write until
		// onDescriptorWrite. It returns false while busy, when the local call fails, or when the
		// characteristic has no such descriptor; in those cases nothing is left busy.
		if (checkGatt()) {
			if (mBluetoothGatt.setCharacteristicNotification(mCharacteristic,
					enabled) == false) {
				LogUtil.writeDebug("setCharacteristicNotification failed");
			} else {
				BluetoothGattDescriptor mClientConfig = mCharacteristic
						.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
				if (null != mClientConfig) {// 根据文档更改描述值
					if (enabled) {
						LogUtil.writeDebug("enable notification");
						mClientConfig
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else {
						LogUtil.writeDebug("disable notification");
						mClientConfig
								.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					}
					mHandler.sendEmptyMessageDelayed(MSG_BUSY, RESET_BUSY);
					mBusy = true;
					LogUtil.writeDebug("写描述符");
					return mBluetoothGatt.writeDescriptor(mClientConfig);
				}
			}
		}
		return false;
	}

	/**
	 * Looks only at the descriptor's locally held value, as set by setCharacteristicNotification
	 * or a read, so no request goes to the device. It also returns false while busy.
	 */
	public boolean isNotificationEnabled(
			BluetoothGattCharacteristic mCharacteristic) {
		if (checkGatt()) {
			BluetoothGattDescriptor mClientConfig = mCharacteristic
					.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
			if (null != mClientConfig) {
				if (Arrays.equals(mClientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		if (mBtAdapter == null || address == null) {
			LogUtil.writeDebug(
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		final int connState = mBluetoothManager.getConnectionState(device,
				BluetoothProfile.GATT);
		// Refuses while the system reports this device connecting, connected or disconnecting, so
		// a connection is only tried from the disconnected state.
		if (connState != BluetoothProfile.STATE_DISCONNECTED) {
			LogUtil.writeDebug("Attempt to connect in state: " + connState);
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			LogUtil.writeDebug("Re-use GATT connection");
			// Reuses the existing GATT object for the same address instead of creating another.
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				LogUtil.writeDebug("GATT re-connect failed.");
				return false;
			}
		}

		if (device == null) {
			LogUtil.writeDebug("Device not found.  Unable to connect.");
			return false;
		}

		LogUtil.writeDebug("Create a new GATT connection.");
		// connect to the GATT server on the device; a client left for another address is closed
		// first, so its late callbacks cannot end this connection
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		// autoConnect false requests a direct connection attempt, and every event of this link
		// goes to mGattCallbacks.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
		// Recorded only after a new GATT object exists; the reuse branch above compares against
		// it.
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect(final String address) {
		if (mBtAdapter == null) {
			LogUtil.writeDebug("disconnect: BluetoothAdapter not initialized");
			return;
		}
		// The system's GATT connection state decides whether a disconnect request is sent.
		final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		final int connState = mBluetoothManager.getConnectionState(device,
				BluetoothProfile.GATT);
		if (mBluetoothGatt != null) {
			LogUtil.writeDebug("disconnect");
			// The link is ended only when the system still reports a connection. mBluetoothGatt is
			// kept: the DISCONNECTED state change closes and clears it.
			if (connState != BluetoothProfile.STATE_DISCONNECTED) {
				mBluetoothGatt.disconnect();
			} else {
				LogUtil.writeDebug("Attempt to disconnect in state: " + connState);
			}
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {
		// Clears the characteristic and service handles along with the GATT object, so sendAppCMD
		// and sendReadCMD do nothing until discovery runs again.
		if (mBluetoothGatt != null) {
			LogUtil.writeDebug("close");
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mCmdChar = null;
			mStateInfoChar = null;
			mCmdService = null;
			mStateInfoService = null;
		}
	}

	public int numConnectedDevices() {
		// Counts every GATT-connected device the system knows of, not only this service's link;
		// returns 0 when this service holds no GATT object.
		if (mBluetoothGatt == null) {
			return 0;
		} else {
			List<BluetoothDevice> devList = mBluetoothManager
					.getConnectedDevices(BluetoothProfile.GATT);
			return devList.size();
		}
	}

	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			LogUtil.writeDebug("mBluetoothGatt:" + mBluetoothGatt + ",status:"
					+ status + ",newState:" + newState);
			String intentAction;
			// close() nulls mBluetoothGatt first. Any state change that arrives after it stops
			// here: it is not broadcast, and mConnected is left untouched.
			if (mBluetoothGatt == null) {
				LogUtil.writeDebug("mBluetoothGatt not created!");
				return;
			}
			BluetoothDevice device = gatt.getDevice();
			String address = device.getAddress();

			LogUtil.writeDebug("onConnectionStateChange (" + address + ") "
					+ newState + " status: " + status);
			try {
				switch (newState) {

				case BluetoothProfile.STATE_CONNECTED:
					LogUtil.writeDebug("蓝牙连上了");
					// Discovery is requested before the connected broadcast goes out. If the GATT
					// object already lists services, they are processed at once on this callback
					// thread.
					discoverServices();

					intentAction = ACTION_GATT_CONNECTED;
					broadcastUpdate(intentAction, address, status);
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					// Application-wide connected flag; it becomes true again only when
					// checkDataService finds the state service.
					MyApplication.appContext.mConnected = false;
					LogUtil.writeDebug("蓝牙断开了");
					// Clearing the handles makes the next connect() build a new GATT object
					// instead of reusing this one; this one's client is released first.
					mBluetoothGatt.close();
					mBluetoothGatt = null;
					mCmdChar = null;
					mStateInfoChar = null;
					mStateInfoService=null;
					mCmdService=null;
					
					intentAction = ACTION_GATT_DISCONNECTED;
					broadcastUpdate(intentAction, address, status);
					break;
				default:
					LogUtil.writeDebug("New state not processed: " + newState);
					break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt,
				final int status) {
			BluetoothDevice device = gatt.getDevice();
			LogUtil.writeDebug("onServicesDiscovered:" + status);
			// Services are examined only on success, but receivers get the discovered broadcast
			// with the status either way.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				checkServices();
			}
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED,
					device.getAddress(), status);
		}

		

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch) {
			LogUtil.writeDebug("-----------------------------");
			// Every frame is broadcast raw before any parsing; the busy flag of an outstanding
			// operation stays set.
			broadcastUpdate(ACTION_DATA_NOTIFY, ch, BluetoothGatt.GATT_SUCCESS);
			LogUtil.writeDebug(
					"数据变化了:"+Tools.formatHexString(ch.getValue())+",characteristic.getUuid:"+ch.getUuid());
			// Frames from the state characteristic are told apart by the start of their hex text.
			if(BleDevUUID.MUSIC_STATE_CHAR_UUID.equals(ch.getUuid())){
				byte[] datas=ch.getValue();
				versionArr=datas;
				String str=Tools.formatHexString(datas);
				if(str!=null){
					// A frame with this prefix and at least 16 bytes becomes a text code built
					// from bytes 8 to 14. In order, it holds bytes 11 and 10 as characters, bytes
					// 9 and 8 formatted, an underscore, and byte 14 as a character only when its
					// formatted text is not "0". Byte 13, a dot and byte 12 follow.
					if(str.startsWith("01fe000041061000") && versionArr.length>=16){
						StringBuilder sb=new StringBuilder();
						if(Tools.formatByteString(datas[14]).equals("0")){
							sb.append((char)datas[11]).append((char)datas[10]).append(Tools.formatByteString(datas[9])).append(Tools.formatByteString(datas[8])).append("_").append(Tools.formatByteString(datas[13])).append(".").append(Tools.formatByteString(datas[12]));
						}else{
							sb.append((char)datas[11]).append((char)datas[10]).append(Tools.formatByteString(datas[9])).append(Tools.formatByteString(datas[8])).append("_").append((char)datas[14]).append(Tools.formatByteString(datas[13])).append(".").append(Tools.formatByteString(datas[12]));
						}
		
						SPEngine.getSPEngine().setMusicVersionCode(sb.toString());
					} else if(str.startsWith("01fe0000410423000000000000000000") || str.startsWith("01fe0000410424000000000000000000")){
						lastRecv=datas;
						LogUtil.writeDebug("第一次的数据");
					} else{
						// Any other frame is taken as the second part, and a held first part must
						// be exactly 20 bytes. RCV_LEN becomes 19 after the first prefix and 20
						// after the second. For example, 19 gives a 35-byte buffer of 20
						// first-part bytes and 15 second-part bytes, while 20 gives 36 bytes, 16
						// of them from the second part. The second frame must hold at least
						// RCV_LEN-4 bytes.
						if(lastRecv!=null && lastRecv.length==20){
							if(Tools.formatHexString(lastRecv).startsWith("01fe0000410423000000000000000000"))
								MusicDAirData.RCV_LEN=19;
							else if(Tools.formatHexString(lastRecv).startsWith("01fe0000410424000000000000000000"))
								MusicDAirData.RCV_LEN=20;
							byte[] recv=new byte[16+MusicDAirData.RCV_LEN];
							System.arraycopy(lastRecv, 0, recv, 0, 20);
							System.arraycopy(datas, 0, recv, 20, MusicDAirData.RCV_LEN-4);
							LogUtil.writeDebug("整体数据:"+Tools.formatHexString(recv));
							MusicDAirData mdata = MusicDAirData.getInstance();
							try {
								// The 16 header bytes are skipped, so RCV_LEN values reach
								// MusicDAirData, each widened to 0–255 by the mask.
								short[] realDatas=new short[recv.length-16];
								for(int i=0;i<realDatas.length;i++){
									realDatas[i]=(short)(recv[i+16]&0xFF);
								}
								mdata.updateRcvData(realDatas);
							} catch (Exception e) {
								e.printStackTrace();
							}
							LogUtil.writeDebug("数据意义:"+mdata.toString());
							// Clearing lastRecv means a further frame with no new first part is
							// logged as invalid.
							lastRecv=null;
							// Receivers get the whole joined buffer, header included, not the
							// trimmed values; this broadcast does not touch the busy flag.
							final Intent intent = new Intent("com.quamevio.aromalamp.ble.ACTION_DATA_RECEIVE");
							intent.putExtra(EXTRA_DATA, recv);
							sendBroadcast(intent);
						}else{
							LogUtil.writeDebug("非法数据");
						}
					}
				}
				
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch, int status) {
			// Clears the flag first; broadcastUpdate then clears it again and cancels the
			// watchdog.
			mBusy = false;

			
			broadcastUpdate("com.quamevio.aromalamp.ble.ACTION_DATA_READ", ch, status); // 广播除了接收notify之外的数据
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic ch, int status) {
			// Same order as for reads: the flag is cleared, then the broadcast also cancels the
			// watchdog.
			mBusy = false;
			UUID uuid = ch.getUuid();
			LogUtil.writeDebug("onCharacteristicWrite:"+uuid);

			
			broadcastUpdate(ACTION_DATA_WRITE, ch, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Descriptor results are not broadcast; they only end the busy state and cancel the
			// watchdog.
			mBusy = false;
			mHandler.removeMessages(MSG_BUSY);
			LogUtil.writeDebug("onDescriptorRead");

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// This releases the busy flag held by setCharacteristicNotification, which lets the
			// delayed steps of checkDataService pass checkGatt.
			mBusy = false;
			mHandler.removeMessages(MSG_BUSY);
			LogUtil.writeDebug("onDescriptorWrite");

		}
	};

	/*-------------------辅助方法---------------------------------------------*/

	// 获取静态定义的变量
	public static BluetoothGatt getBtGatt() {
		// Reads the running instance's GATT object, so it needs mThis to be set.
		return mThis.mBluetoothGatt;
	}

	public BluetoothManager getBtManager() {
		return mBluetoothManager;
	}

	public boolean isInitializeSuccess() {
		return mInitializeSuccess;
	}

	
	private final IBinder binder = new LocalBinder();
	

	// 获取实例
	public static MusicBleService getInstance() {
		return mThis;
	}

	/*-------------------控制方法---------------------------------------------*/
	public boolean waitIdle(int i) {
		// Polls every 10 ms. i/10 is the poll budget, and the pre-decrement spends one before the
		// first check, so 200 gives 19 checks. It returns true if the flag cleared in time. Any
		// value below 20 gives no checks and returns false even when idle: 10 becomes 1, and the
		// loop never runs. The calling thread sleeps meanwhile.
		i /= 10;
		while (--i > 0) {
			if (mBusy) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		return i > 0;
	}

	/**
	 * Package-private; runs from the CONNECTED callback and from checkServices.
	 */
	void discoverServices() {
		if (mBluetoothGatt != null) {// 不为空才查找，没蓝牙就不让用了！
			if (getNumServices() == 0) {
				if (mBluetoothGatt.discoverServices() == true) {
					// Null marks the list as stale until onServicesDiscovered calls checkServices
					// with the fresh one.
					mServiceList = null;
				}
			} else {
				checkServices();
			}
		}
	}

	private void checkServices() {
		try {
			// Any exception is swallowed and leaves mServiceList as it was.
			mServiceList = getSupportedGattServices();
		} catch (Exception e) {
		}

		LogUtil.writeDebug("checkServices mServiceList:" + mServiceList);
		if (mServiceList != null) {
			checkDataService();

		} else {
			discoverServices();
		}

	}

	private void checkDataService() {
		mCmdService = null;
		mStateInfoService = null;
		if (mServiceList != null) {

			// Once both services are found, the rest of the list is skipped.
			for (int i = 0; i < mServiceList.size()
					&& (mCmdService == null || mStateInfoService == null); i++) {
				BluetoothGattService s = mServiceList.get(i);
				if (BleDevUUID.MUSIC_STATE_SERV_UUID.equals(s.getUuid())) {

					mStateInfoService = s;
					mStateInfoChar = mStateInfoService
							.getCharacteristic(BleDevUUID.MUSIC_STATE_CHAR_UUID);
					
					// The application is marked connected as soon as the state service is present,
					// before any notification is enabled.
					MyApplication.appContext.mConnected = true;

					List<BluetoothGattDescriptor> descs = mStateInfoChar
							.getDescriptors();
					// Only the first descriptor is kept, for readDescriptor.
					if (descs != null && descs.size() > 0)
						mStateInfoDescriptor = descs.get(0);

				} else if (BleDevUUID.MUSIC_CMD_SERV_UUID.equals(s.getUuid())) {
					mCmdService = s;
					mCmdChar = mCmdService
							.getCharacteristic(BleDevUUID.MUSIC_CMD_CHAR_UUID);

				}

			}

			// Nothing more happens if the state service is missing. Otherwise three steps run in
			// order, the two later ones each on its own thread: state notification now,
			// command-characteristic notification after 1 s, and the read command after 2 s. The
			// spacing matters, because checkGatt refuses a step while the previous descriptor
			// write still holds the busy flag.
			if (mStateInfoService != null) {
				setCharacteristicNotification(mStateInfoChar, true);
				new Thread() {

					@Override
					public void run() {
						super.run();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						setCharacteristicNotification(mCmdChar, true);
					};
				}.start();

				new Thread() {

					@Override
					public void run() {
						super.run();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						LogUtil.writeDebug("服务去读数据");
						sendReadCMD();
					};
				}.start();
				
			}

		} else {
			Log.e("MusicBleService", "mServiceList==null");
		}
	}

}
