/*
 * Turns plugin requests into Android Bluetooth LE actions: scanning for named devices, starting or
 * stopping a bound service, connecting, writing hex bytes to a characteristic and asking for
 * pairing. executeRequest copies request parameters into instance fields, gets the adapter and
 * asks for coarse location permission. Only once that permission is held does dispatchCommand run
 * the command named by type. The service, the write characteristic and the callback target live in
 * static fields of SlideFragmentActivity that the rest of the app shares. Most outcomes go back as
 * a JSON object through callback.deliver under the request's callback name.
 */
package com.galvetia.bizmob.plugin.project.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequest;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.coway.iocare.base.SlideFragmentActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectLeBluetoothPlugin extends BMCPlugin {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Public and static, so the last address given by a connect or check_bond request stays
     * visible outside this instance until a later request replaces it.
     */
    public static String bleAddress = "";
    private String callbackName = "";
    private String type = "";
    JSONObject param = null;
    PermissionRequest permissionChecker;
    private final int gpsRequestCode = 225;
    public PermissionRequest permissionRequest;
    private final int locationRequestCode = 124;
    /**
     * Scan length in milliseconds, used as the postDelayed delay in startScan; a list request may
     * replace the 10000 default with its scan_timeout value.
     */
    private Long scanTimeout = 10000L;
    /**
     * Filled by scanCallback while a scan runs, then sent whole as scanList when the scan timer
     * fires.
     */
    ArrayList<JSONObject> scanList = new ArrayList<JSONObject>();
    /**
     * Written by the address loop in onScanResult and read straight after it to decide whether the
     * current result is added.
     */
    boolean newDeviceFound = false;

    private ScanCallback scanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    try {

                        JSONArray deviceList = new JSONArray();
                        JSONObject tempDeviceInfoJson = new JSONObject();

                        // Only advertisements that carry a device name are recorded; nameless
                        // results build a throwaway object that is never stored.
                        if (result.getScanRecord().getDeviceName() != null) {
                            tempDeviceInfoJson.put("mAdvertiseFlags", result.getScanRecord().getAdvertiseFlags());
                            tempDeviceInfoJson.put("mServiceUuids", result.getScanRecord().getServiceUuids());
                            tempDeviceInfoJson.put("mManufacturerSpecificData", result.getScanRecord().getManufacturerSpecificData());
                            tempDeviceInfoJson.put("mServiceData", result.getScanRecord().getServiceData());
                            tempDeviceInfoJson.put("mTxPowerLevel", result.getScanRecord().getTxPowerLevel());
                            tempDeviceInfoJson.put("mDeviceName", result.getScanRecord().getDeviceName());
                            tempDeviceInfoJson.put("deviceAddr", result.getDevice());

                            deviceList.put(0, tempDeviceInfoJson);
                            if (scanList.size() == 0) {
                                scanList.add(tempDeviceInfoJson);
                            } else {
                                // Each stored entry's deviceAddr is compared with the result's
                                // address without regard to case; a match clears the flag and
                                // stops the loop. For stored addresses A and B and a result from
                                // B, the flag is set true on A, then cleared on B, so nothing is
                                // added.
                                for (JSONObject jsonObject : scanList) {
                                    if (jsonObject.getString("deviceAddr").equalsIgnoreCase(result.getDevice().getAddress())) {
                                        newDeviceFound = false;
                                        break;
                                    }
                                    newDeviceFound = true;
                                }
                            }

                            if (newDeviceFound) {
                                scanList.add(tempDeviceInfoJson);
                            }
                        } else {
                            tempDeviceInfoJson.put("mDeviceName", "N/A");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Log.e("onBatchScanResults!!", String.valueOf(results));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.e("onScanFailed!!", String.valueOf(errorCode));
                }
            };

    private String sendData = "";
    private int bluetoothStateOn = BluetoothAdapter.STATE_ON;

    /**
     * Parameters are kept in fields because dispatchCommand runs later, possibly after a
     * permission prompt. A key missing from the request leaves the value from an earlier request
     * on this instance in place, so a list request without scan_timeout reuses the last timeout.
     */
    @Override
    protected void executeRequest(JSONObject data) {
        try {
            param = data.getJSONObject("param");
            if (param.has("callback")) {
                callbackName = param.getString("callback");
            }
            if (param.has("type")) {
                type = param.getString("type");
            }
            // 스캔 제한 시간
            if (type.equalsIgnoreCase("list") && param.has("scan_timeout")) {
                scanTimeout = param.getLong("scan_timeout");
            }
            // 블루투스 연결해야 할 주소
            if ((type.equalsIgnoreCase("connect") || type.equalsIgnoreCase("check_bond")) && param.has("ble_address")) {
                bleAddress = param.getString("ble_address");
            }
            // 전송값가져오기
            if (type.equalsIgnoreCase("ble_data_write") && param.has("send_data")) {
                sendData = param.getString("send_data");
            }
            // Every request type, even one that needs no adapter, goes through initAdapter and the
            // location permission check before it is dispatched.
            initAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void disconnect() {
        if (SlideFragmentActivity.bleService != null) {
            SlideFragmentActivity.bleService.disconnect();
        }
    }

    private void initAdapter() {
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        requestLocationPermission();
    }

    private void requestLocationPermission() {
        permissionRequest = new PermissionRequest.Builder(getActivity(), locationRequestCode, Manifest.permission.ACCESS_COARSE_LOCATION)
                .withFragment(getFragment())
                .withPlugin(this)
                .withMessage(getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_location_permission_guide")))
                .withPositiveButton(getActivity().getString(ResourceUtil.getStringId(getActivity(), "txt_close")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject resultJson = null;
                        try {
                            resultJson = new JSONObject();
                            resultJson.put("result", false);
                            resultJson.put("error_message", "permission denied");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.deliver("callback", callbackName, resultJson);
                    }
                }).build();
        // True means the permission is already held, so the command runs at once. Otherwise the
        // system prompt is shown and onPermissionResult carries on with the same stored fields.
        if (permissionRequest.checkAndRequest()) {
            dispatchCommand();
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == locationRequestCode) {
            // Only the first grant result is read, since the request asks for a single permission.
            // A denial shows the guide dialog, whose close button delivers result false with
            // "permission denied".
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchCommand();
            } else {
                permissionRequest.showDialog();
            }
        }
    }

    private boolean hasPermission(String permission) {
        return (getActivity().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    private void resetCallbacks() {
        SlideFragmentActivity.setCallbackPlugin(callback);
        SlideFragmentActivity.setCallbackName(callbackName);
    }

    /**
     * resetCallbacks runs first, so SlideFragmentActivity's stored callback and name match this
     * request before any branch acts. An unknown type matches no case and delivers nothing.
     */
    private void dispatchCommand() {
        resetCallbacks();
        switch (type) {
            case "service_start":

                // Binding with BIND_AUTO_CREATE starts the service through the activity's
                // bleServiceConnection; this branch sends no result of its own.
                if (SlideFragmentActivity.bleService == null) {
                    {
                        Log.e("블루투스 서비스 시작1!!", "블루투스 서비스 시작1!!");
                        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
                        getActivity().bindService(gattServiceIntent, ((SlideFragmentActivity) getActivity()).bleServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                } else {
                    sendResult(false, "service_already_start");
                }
                break;
            case "service_stop":
                Log.e("블루투스 서비스 종료1!!", "블루투스 서비스 종료1!!");
                if (SlideFragmentActivity.bleService != null) {
                    getActivity().unbindService(((SlideFragmentActivity) getActivity()).bleServiceConnection);
                    sendResult(true, "service_stop");
                    // The static reference is cleared only after unbinding and reporting, so a
                    // later service_start binds again.
                    SlideFragmentActivity.bleService = null;
                } else {
                    sendResult(false, "service_not_start");
                }
                break;
            case "list":
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.getState() == bluetoothStateOn) {
                        startScan();
                    } else {
                        sendResult(false, "ble_off");
                    }
                } else {
                    sendResult(false, "ble_off");
                }
                break;
            case "connect":
                if (SlideFragmentActivity.bleService != null) {
                    connect(bleAddress);
                } else {
                    sendResult(false, "service_not_start");
                }
                break;
            case "ble_data_write":
            case "ble_status_read":
                if (SlideFragmentActivity.bleService != null) {
                    // ble_status_read shares this branch and sends whatever sendData holds from
                    // the last ble_data_write request. Success is reported once
                    // writeCharacteristic has been called on the service.
                    byte[] bytes = hexToBytes(sendData);
                    final BluetoothGattCharacteristic characteristic = SlideFragmentActivity.writeCharacteristic;
                    characteristic.setValue(bytes);
                    writeCharacteristic(characteristic);
                    sendResult(true, "send_data");
                } else {
                    sendResult(false, "service_not_start");
                }
                break;
            case "disconnect":
                if (SlideFragmentActivity.bleService != null) {
                    disconnect();
                } else {
                    sendResult(false, "service_not_start");
                }
                break;
            case "check_bond":
                AppLogger.error("본드여부", String.valueOf(bluetoothAdapter.getBondedDevices()));
                try {
                    // 숨겨진 createBond 메서드를 리플렉션으로 호출하여 페어링 요청
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bleAddress);
                    Method method = device.getClass().getMethod("createBond", (Class[]) null);
                    method.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Delivers {"result": ..., "status": ...}. A status of service_not_start also clears the
     * shared service reference, so later commands treat the service as not bound.
     */
    private void sendResult(boolean result, String status) {
        JSONObject resultJson = new JSONObject();
        if (status.equalsIgnoreCase("service_not_start")) {
            SlideFragmentActivity.bleService = null;
        }
        try {
            resultJson.put("result", result);
            resultJson.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.deliver("callback", callbackName, resultJson);
    }

    // "0xNN 0xNN ..." 형식의 문자열을 바이트 배열로 변환
    public byte[] hexToBytes(String hexString) {
        // Tokens are split on whitespace and the text after "x" is read as base 16. For "0x01
        // 0xA0" that gives 1 and 160, and 160 cast to byte is -96. A token of two characters or
        // fewer leaves its byte at 0.
        String[] hexArr = hexString.split("\\s+");
        byte[] byteArr = new byte[hexArr.length];
        for (int i = 0; i < hexArr.length; i++) {
            if (hexArr[i].length() > 2) {
                int value = Integer.parseInt(hexArr[i].split("x")[1], 16);
                byteArr[i] = (byte) value;
            }
        }
        return byteArr;
    }

    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        SlideFragmentActivity.bleService.writeCharacteristic(characteristic);
    }

    private void startScan() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The stop task is queued on the main looper before the scan starts, so the scan ends
        // after scanTimeout milliseconds. The task then stops scanning and reports result true
        // only if scanList holds at least one device.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.e("스캔 종료 요청1!!", "스캔 종료 요청!!");
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        Log.e("스캔 디바이스 콜백!!", "스캔 디바이스 콜백!!");
                        JSONObject result = new JSONObject();
                        try {
                            if (scanList.size() > 0) {
                                result.put("result", true);
                            } else {
                                result.put("result", false);
                            }
                            result.put("scanList", new JSONArray(scanList));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.deliver("callback", callbackName, result);
                    }
                },
                scanTimeout);
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // A filter built with no criteria matches every advertisement, so the scan is not
        // narrowed.
        ScanFilter filter = new ScanFilter.Builder().build();
        filters.add(filter);
        Log.e("스캔 시작1!!", "스캔 시작!!");
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings,scanCallback);
    }

    private void connect(String address) {
        Log.e("action=====>", "연결 시작!!!");
        boolean result = false;
        Log.e("action=====>", "연결 중!!");
        try {
            // The service's connect return value is only logged; this method delivers no callback,
            // and any exception is printed.
            result = SlideFragmentActivity.bleService.connect(address);
            Log.e("action=====>", "요청했다 ! ");
            Log.e("TAG", "Connect request result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Handles the return to gpsRequestCode. With fine location granted,
            // permissionChecker's check must also pass before the command runs; otherwise result
            // false with error code ERR0001 is delivered.
            case gpsRequestCode: {
                JSONObject json = new JSONObject();
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (permissionChecker.checkAndRequest()) {
                        dispatchCommand();
                    }
                } else {
                    try {
                        json.put("result", false);
                        json.put("error_code", "ERR0001");
                        json.put("error_message", "Gps permission denied, cannot proceed.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.deliver("callback", callbackName, json);
                }
                break;
            }
        }
    }

}
