/*
 * Finds nearby sensors over Bluetooth LE by scanning for one service UUID, then takes a chosen
 * device through a GATT session. The session reads the device's parameters, asks it to list Wi-Fi
 * networks, sends back the edited parameters and the network credentials, and finally polls
 * SensoriController until the sensor can be registered. A session starts in setwifi or resetBLE
 * and runs connect, MTU request, service discovery, notification enable and a first command, in
 * that order. Each device reply arrives in onCharacteristicChanged and is routed by boolean phase
 * flags. Delayed runnables on mHandler act as 20-second timeouts, and
 * removeCallbacksAndMessages(null) cancels them between phases.
 */
package com.quarara.combiview.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.SensoriController;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds every piece of the flow in plain fields: the scan results, the open GATT session and its
 * characteristic, the dialogs on screen and the phase flags. Fields are touched from the main
 * thread, from BLE callbacks and from short worker threads, and most view changes are posted
 * through runOnUiThread or mHandler.
 */
public class addDeviceActivity extends AppCompatActivity {
    Context ctx;
    MaterialButton btnSearch;
    BluetoothAdapter BTAdapter;
    ListView lv;
    ProgressBar loading;
    BluetoothLeScanner bttScan;
    /**
     * Parallel lists: the device at index i in devices has its advertised name at index i in
     * devicesText, and selectedDevice indexes both. Every add and remove touches both lists
     * together so the indexes stay aligned, and devicesText also serves as the duplicate check
     * during scanning.
     */
    ArrayList<BluetoothDevice> devices = new ArrayList<>();
    ArrayList<String> devicesText = new ArrayList<String>();
    /**
     * Replaced by a fresh listableadapter whenever the device list changes; failure paths only
     * call notifyDataSetChanged on the current one.
     */
    listableadapter adapter;
    /**
     * service_UUID both filters the LE scan, so only devices advertising it are listed, and
     * locates the GATT service after discovery; read_UUID names the characteristic that receives
     * notifications and through which every command is also written.
     */
    UUID service_UUID = UUID.fromString("0fffbad9-642b-4c5f-b3b9-ecbaef90d340");
    UUID read_UUID = UUID.fromString("fadf6439-d709-42f5-b13b-312dc2cad922");
    UUID write_UUID = UUID.fromString("fadf6439-d709-42f5-b13b-312dc2cad922");
    /**
     * The single progress dialog of the current phase. Each phase dismisses the previous one
     * before showing its own, and most paths null-check it because a timeout or a failure may
     * already have dismissed it.
     */
    private AlertDialog dialogLoading;
    /**
     * Phase flags. onCharacteristicChanged reads the next notification as the reply to whichever
     * flag is set: paramget is set by setwifi, wifireset by resetBLE, wifisearch by
     * searchWifiState, paramset by the confirm button and wifiset once the device acknowledged the
     * parameters. Each branch clears its flag once it has its answer, so a later notification is
     * not read as that same reply again.
     */
    public boolean wifisearch = false;
    public boolean wifiset = false;
    public boolean wifireset = false;
    public boolean paramget = false;
    public boolean paramset = false;
    /**
     * Network entries gathered during the search, each the raw notification text. Split on 0x01,
     * field 0 is shown as the SSID and field 2 equal to "1" makes the password field visible.
     * setwifi empties it.
     */
    ArrayList<String> blewifi = new ArrayList<String>();
    /**
     * Addressing from the END reply, in the order ip, gateway, mask; all three stay empty when END
     * carries no fields. They prefill the static-address fields when a network is picked.
     */
    String[] blewifi_ip = new String[]{"", "", ""};
    /**
     * Filled in openDialogWifi from fields 0 to 10 of prevresp, in the order declared here; most
     * of them preset the dialog's switches, spinner and input-type toggle, and withOwner is also
     * echoed back in the PARAM_SAV command.
     */
    String serverIP, udpPort, attivoMotion, privacy, sogliaMotion, tipoIngresso, abilitaLed, sensibilita, abilitaMask, vallDisarmed, withOwner;
    String gateway, subnet, staticIP;
    /**
     * Four sensitivity labels, rebuilt in openDialogWifi; the spinner position 0 to 3 is what the
     * device receives, not the label text.
     */
    String[] sensibilityList=new String[4];
    /**
     * Scan results are not handled here directly: each one is posted to mHandler with a one-second
     * delay, so list updates run on the main thread. Because several phases call
     * mHandler.removeCallbacksAndMessages(null), results still waiting out that delay at such a
     * moment are dropped as well.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The loading bar is hidden by scanLeDevice(false) and when Bluetooth
                            // turns off, so results that arrive late, after the scan was stopped,
                            // are discarded instead of reaching the list.
                            if (loading.getVisibility() == View.GONE)
                                return;
                            // Devices without a name are skipped, and the name is the duplicate
                            // key: a second device reporting the same name never appears, and a
                            // device seen again on later scan callbacks is added once.
                            if (device.getName() != null && !devicesText.contains(device.getName())) {
                                devices.add(device);
                                devicesText.add(device.getName());
                                // The list view gets a new adapter built on the updated
                                // devicesText rather than a change notification on the old one.
                                adapter = new listableadapter(addDeviceActivity.this, devicesText, true);
                                lv.setAdapter(adapter);

                            }
                        }
                    }, 1000);

                }

            };
    /**
     * Index of the device in the current session into devices and devicesText, or -1 when none; it
     * is cleared only after a successful registration removes that device from both lists.
     */
    public int selectedDevice = -1;
    /**
     * The WIFI_SAVE command built at confirm time. It is held back until the device answers "OK"
     * to PARAM_SAV, then sent from the paramset branch of onCharacteristicChanged.
     */
    private String nextsend = "";
    /**
     * The network and settings dialog; openDialogWifi assigns it, the back-key close sets it to
     * null, and many handlers null-check it because a session may end before it is shown.
     */
    Dialog dialogWifi;
    String numberOfSensor;
    /**
     * The notifying characteristic found in onServicesDiscovered. Every command, from PARAM to
     * WIFI_SAVE, is sent by setting its value and calling writeCharacteristic on it, so it must be
     * set before any command goes out.
     */
    BluetoothGattCharacteristic readSocket;
    /**
     * The single live GATT client. Each new session closes the previous one first, and every close
     * sets it to null so later checks treat the session as gone. Inside gattCallback a parameter
     * of the same name hides this field, which is why some code there writes
     * addDeviceActivity.this.gatt.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeSocket;
    Animation shake;
    private boolean mScanning;
    /**
     * Created on the main thread, so every runnable posted to it runs there: delayed scan results,
     * checkSensor retries and the 20-second phase timeouts. removeCallbacksAndMessages(null)
     * clears all of them at once, which is how a phase cancels the previous phase's timeout.
     */
    private Handler mHandler;
    /**
     * Sensor name typed in the dialog at confirm time; updateWifiConnectionState only starts the
     * registration check when it is not null.
     */
    String nameSensorConfigured = null;

    /* The BroadcastReceiver that listens for bluetooth broadcasts */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only for ACTION_STATE_CHANGED in onResume, so the action checked below is
            // the only one that arrives.
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches neither case and is
                // ignored, as are the turning-on and turning-off states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    // Bluetooth went off: the progress and network dialogs are closed, the error
                    // is shown and the button goes back to its search state.
                    case BluetoothAdapter.STATE_OFF:
                        Log.e("ble", "off");
                        if (dialogLoading != null) {
                            dialogLoading.dismiss();
                        }
                        if (dialogWifi != null) {
                            dialogWifi.dismiss();
                        }
                        // Hidden directly because stopSearch's scanLeDevice(false) returns early
                        // once the adapter is disabled and would leave the bar shown; a hidden bar
                        // also makes the scan callback discard pending results.
                        loading.setVisibility(View.GONE);
                        Utility.showError(addDeviceActivity.this, getString(R.string.ble_offline));
                        stopSearch();
                        break;
                    // Bluetooth came on. The search restarts by itself only when the button tag is
                    // 1, which the click handler sets when the user pressed search while Bluetooth
                    // was off; a null tag counts as -1 and starts nothing.
                    case BluetoothAdapter.STATE_ON:
                        Log.e("ble", "startscan");
                        if (accessLocationPermission()) {
                            // If the stored adapter is null or still reports disabled, it is
                            // fetched again and an enable request is launched instead of starting
                            // the scan.
                            if (BTAdapter == null || !BTAdapter.isEnabled()) {
                                BTAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
                                        .getAdapter();
                                Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // Without BLUETOOTH_CONNECT granted the enable request is not
                                // launched and the receiver returns.
                                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                    return;
                                startActivityForResult(enableBtIntent, 1);

                            } else {
                                int tag = btnSearch.getTag() == null ?
                                        -1 :
                                        (int) btnSearch.getTag();
                                if (tag == 1) {
                                    startSearch();
                                }
                            }
                        }
                        break;
                }
            }
        }
    };
    /**
     * Raw text of the device's PARAM reply. The paramget branch stores it only after checking it
     * splits into at least 11 fields on 0x01, and openDialogWifi and the confirm button read its
     * fields by position. setwifi clears it for each new session.
     */
    private String prevresp = "";
    /**
     * Set when the device accepts the Wi-Fi credentials and reset on each new connection. While it
     * is true, a disconnect leaves the network dialog open so the registration progress stays
     * visible.
     */
    public boolean configurationCompleted = false;

    private boolean validIP(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            // split drops trailing empty strings, so "1.2.3.4." still yields four parts and is
            // rejected only by this check.
            return !ip.endsWith(".");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Builds the screen with an empty device list and wires the search button; scanning starts
     * only when the user presses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        lv = findViewById(R.id.deviceList);
        btnSearch = findViewById(R.id.btnSearch);
        loading = findViewById(R.id.loading);
        // Bound to the main looper because onCreate runs on the main thread.
        mHandler = new Handler();
        adapter = new listableadapter(addDeviceActivity.this, devicesText, false);
        lv.setAdapter(adapter);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        // May be null on hardware without Bluetooth; every later use checks for null first.
        BTAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the button's mode: 0 or no tag means search, 1 means stop.
                int tag = v.getTag() == null ?
                        0 :
                        (int) v.getTag();
                // When permissions or location are not ready, accessLocationPermission starts the
                // request or settings screen and returns false, and the click does nothing more;
                // the user presses again afterwards.
                if (accessLocationPermission()) {

                    if (BTAdapter != null && BTAdapter.isEnabled()) {
                        if (tag == 0) {
                            startSearch();

                        } else {
                            stopSearch();
                        }
                    } else {
                        // Bluetooth off: an enable request is launched and the tag flipped, so a
                        // tap in search mode leaves tag 1 and mReceiver starts the search when
                        // STATE_ON arrives. Only the tag changes here; the button's text and icon
                        // stay as they were.
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);

                        startActivityForResult(enableBtIntent, 1);
                        if (tag == 0) {
                            btnSearch.setTag(1);
                        } else {
                            btnSearch.setTag(0);
                        }
                    }
                }
            }
        });


    }

    /**
     * Puts the button back into search mode, tag 0, and stops the scan; callable from any state.
     */
    public void stopSearch() {
        btnSearch.setText(getString(R.string.ricerca));
        btnSearch.setIcon(getDrawable(R.drawable.bluetooth_searching));
        btnSearch.setTag(0);
        scanLeDevice(false);
    }

    /**
     * The scan is started before the lists are cleared. This order loses nothing because scan
     * results reach the lists only through a one-second delayed post on the main thread, which
     * runs after this method returns.
     */
    public void startSearch() {
        if (BTAdapter != null && BTAdapter.isEnabled()) {
            btnSearch.setText(getString(R.string.ferma));
            btnSearch.setIcon(getDrawable(R.drawable.bluetooth_disabled));
            btnSearch.setTag(1);
            scanLeDevice(true);
            devices.clear();
            devicesText.clear();
            adapter = new listableadapter(addDeviceActivity.this, devicesText, true);
            lv.setAdapter(adapter);
        } else {
            Utility.showError(addDeviceActivity.this, getString(R.string.errorBluetooth));
        }
    }

    /**
     * Returns true only when scanning may begin. From VERSION_CODES.S on it needs BLUETOOTH_SCAN
     * and BLUETOOTH_CONNECT and requests the ungranted ones with code 2; below S it needs
     * ACCESS_FINE_LOCATION, asked through an explanation dialog and code 1, and then an enabled
     * GPS provider. Each false return has already started a request, dialog or settings screen,
     * and the answer comes back through onRequestPermissionsResult.
     */
    public boolean accessLocationPermission() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            int scanPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN);
            int connectPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT);


            List<String> listRequestPermission = new ArrayList<String>();
            if (scanPermission != PackageManager.PERMISSION_GRANTED) {
                listRequestPermission.add(android.Manifest.permission.BLUETOOTH_SCAN);
            }
            if (connectPermission != PackageManager.PERMISSION_GRANTED) {
                listRequestPermission.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (!listRequestPermission.isEmpty()) {
                String[] strRequestPermission = listRequestPermission.toArray(new String[listRequestPermission.size()]);
                // onRequestPermissionsResult reads code 2 only when two results come back.
                ActivityCompat.requestPermissions(this, strRequestPermission, 2);
                result = false;
            }
        } else {
            int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            List<String> listRequestPermission = new ArrayList<String>();
            if (res != PackageManager.PERMISSION_GRANTED) {
                listRequestPermission.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!listRequestPermission.isEmpty()) {
                // The system request is sent only if the user accepts this explanation; the method
                // returns false without waiting for the dialog.
                android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this).create();
                alert.setTitle("");
                alert.setMessage(getString(R.string.errorLocation));
                alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancelButtonText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }


                });
                alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String[] strRequestPermission = listRequestPermission.toArray(new String[listRequestPermission.size()]);
                        ActivityCompat.requestPermissions(addDeviceActivity.this, strRequestPermission, 1);

                    }
                });
                alert.show();

                result = false;
            } else {
                // Permission is granted but the GPS provider is off: the location settings screen
                // opens and false is returned, so the caller waits for the user to come back and
                // retry.
                LocationManager lm = (LocationManager) getSystemService(
                        LOCATION_SERVICE);
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                    result = false;
                }
            }
        }
        return result;
    }


    /**
     * Starts or stops the filtered LE scan and shows or hides the loading bar to match. With no
     * adapter or Bluetooth off it returns without touching the bar, which is why mReceiver hides
     * it itself.
     */
    private void scanLeDevice(final boolean enable) {
        if (BTAdapter == null || !BTAdapter.isEnabled()) {
            return;
        }
        if (enable) {
            mScanning = true;
            UUID[] uuids = new UUID[1];
            uuids[0] = service_UUID;
            // The UUID array limits results to devices that advertise service_UUID; the same
            // callback object is passed to stopLeScan to end this scan.
            BTAdapter.startLeScan(uuids, mLeScanCallback);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mScanning = false;
            BTAdapter.stopLeScan(mLeScanCallback);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Drives one GATT session. The chain is connect, MTU request, service discovery, descriptor
     * write, first command; after that every device reply lands in onCharacteristicChanged. BLE
     * callbacks do not run on the main thread, so view work is posted with runOnUiThread, and
     * controller calls run on worker threads.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // The alert currently shown by showAllertSuccess, showAllertFree or showAllert,
                // cleared when its button is pressed.
                Dialog alert = null;

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    Log.e("bleonConnStateChange", "Status: " + status + "newState: " + newState);
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.e("blegattCallback",
                                    "STATE_CONNECTED" + gatt.getDevice().getAddress());

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                // Service discovery is started from onMtuChanged, so this MTU
                                // request of 185 bytes is what moves the session to the next step.
                                gatt.requestMtu(185);
                            }
                            // A fresh connection has not completed configuration yet, so a later
                            // disconnect will be reported.
                            configurationCompleted = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Scanning stops once a device is connected.
                                    stopSearch();
                                }
                            });

                            break;
                        // Disconnected: the progress dialog closes if there is one. The network
                        // dialog closes only while configuration is unfinished, and connFail is
                        // shown only when the app did not end the session itself; closedFromMe is
                        // then reset so the next unexpected drop is reported.
                        case BluetoothProfile.STATE_DISCONNECTED:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (dialogLoading != null) {
                                        dialogLoading.dismiss();
                                    }
                                    if (dialogWifi != null) {
                                        if (dialogWifi.isShowing() && !configurationCompleted) {
                                            dialogWifi.dismiss();

                                            if (!closedFromMe) {
                                                Utility.showError(addDeviceActivity.this, getString(R.string.connFail));
                                            }
                                            closedFromMe = false;
                                        }
                                    } else {
                                        closedFromMe = false;
                                    }
                                }
                            });

                            Log.e("blegattCallback", "STATE_DISCONNECTED" + gatt.getDevice().getAddress());
                            break;
                        default:
                            Log.e("blegattCallback", "STATE_OTHER" + gatt.getDevice().getAddress());
                            break;
                    }

                }

                // Discovery starts whatever the MTU result or status, so a refused MTU still lets
                // the session continue.
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {


                    gatt.discoverServices();
                }

                // The notification descriptor was written, so the device can now answer. Whichever
                // of paramget or wifireset is set decides the first command, each written from a
                // worker thread with its own 20-second timeout on mHandler.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);

                    Log.d("onDescWrite", "yes");
                    if (paramget) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setwifi and resetBLE both showed dialogLoading before
                                // connecting, so it exists here and is swapped for the phase's own
                                // message.
                                dialogLoading.dismiss();
                                dialogLoading = Utility.showLoading(addDeviceActivity.this, getString(R.string.caricamento_param));
                            }
                        });

                        try {

                            byte[] send = "PARAM".getBytes("UTF-8");
                            readSocket.setValue(send);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    // Inside this callback gatt is the parameter, the session that
                                    // just wrote its descriptor.
                                    gatt.writeCharacteristic(readSocket);
                                    Log.e("blesendv:", "PARAM");


                                }
                            }).start();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // If nothing moves the flow on, the session is closed with an error after
                        // 20 seconds; searchWifiState clears mHandler and so cancels this timeout.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                autoDisconnect(getString(R.string.err_caricamento_param));
                            }
                        }, 20000);
                    }
                    if (wifireset) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                dialogLoading = Utility.showLoading(addDeviceActivity.this, getString(R.string.PleaseWait2));
                            }
                        });
                        try {

                            byte[] send = "WIFI_RESET".getBytes("UTF-8");
                            readSocket.setValue(send);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    gatt.writeCharacteristic(readSocket);
                                    Log.e("blesendv:", "WIFI_RESET");


                                }
                            }).start();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Cancelled by the wifireset branch of onCharacteristicChanged, which
                        // clears mHandler when the device answers; otherwise the session is closed
                        // and an error toast shown.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wifireset = false;
                                if (addDeviceActivity.this.gatt != null) {
                                    addDeviceActivity.this.gatt.close();
                                    addDeviceActivity.this.gatt = null;
                                    Log.e("ble:", "close2");
                                }
                                if (dialogLoading != null) {
                                    dialogLoading.dismiss();
                                }
                                Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                            }
                        }, 20000);
                    }


                }

                // Enables notifications in two steps: setCharacteristicNotification makes Android
                // deliver them locally, and writing ENABLE_NOTIFICATION_VALUE to the descriptor
                // asks the device to send them. The descriptor write completes in
                // onDescriptorWrite, which sends the first command.
                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    readSocket = gatt.getService(service_UUID).getCharacteristic(read_UUID);
                    gatt.setCharacteristicNotification(readSocket, true);

                    // The standard Client Characteristic Configuration descriptor from the
                    // Bluetooth specification.
                    UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    BluetoothGattDescriptor descriptor = readSocket.getDescriptor(uuid);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);

                }


                // Renders each byte as two lowercase hex digits, treating bytes as unsigned:
                // {0x0A, (byte) 0xFF} gives "0aff".
                public String byteArrayToHex(byte[] ba) {
                    StringBuilder sb = new StringBuilder(ba.length * 2);
                    for (byte b : ba)
                        sb.append(String.format("%02x", b));
                    return sb.toString();
                }


                // Registers the sensor through SensoriController on the calling thread, which is
                // checkSensor's worker thread, then handles the reply on the UI thread. A reply of
                // two '&'-separated fields whose second is "OK" counts as success; a null reply,
                // any other field count or any other status shows the generic error toast.
                public void addSensor(String matr, String nome) {
                    String resp = SensoriController.getInstance(addDeviceActivity.this).addSensor(matr, nome);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resp != null) {
                                String[] dati = resp.split("&");
                                if (dati.length == 2) {
                                    if (dati[1].equalsIgnoreCase("OK")) {
                                        ((TextView) dialogWifi.findViewById(R.id.labelprogress)).setText(getString(R.string.sens_added));
                                        ((CircularProgressIndicator) dialogWifi.findViewById(R.id.circulasProgress)).setProgressCompat(100, true);
                                        dialogWifi.findViewById(R.id.check).setVisibility(View.VISIBLE);
                                        ((CircularProgressIndicator) dialogWifi.findViewById(R.id.circulasProgress)).setIndicatorColor(getResources().getColor(R.color.green));
                                        // Inside this helper gatt is the activity's field; it is
                                        // usually already closed by updateWifiConnectionState, and
                                        // the check keeps a second close from running.
                                        if (gatt != null) {
                                            gatt.close();
                                            gatt = null;
                                            Log.e("ble:", "close2");
                                        }
                                        if (dialogLoading != null) {
                                            dialogLoading.dismiss();
                                        }

                                        // The registered device leaves both lists at the same
                                        // index, so it cannot be picked again; selectedDevice is
                                        // cleared to match.
                                        devices.remove(selectedDevice);
                                        devicesText.remove(selectedDevice);
                                        selectedDevice = -1;
                                        adapter = new listableadapter(addDeviceActivity.this, devicesText, true);
                                        lv.setAdapter(adapter);
                                        // A first field of "0" leads to the plain success alert;
                                        // any other value shows the trial alert first, whose OK
                                        // then opens the success alert. For example "0&OK" gives
                                        // success only, while "1&OK" gives trial then success.
                                        boolean premium = !dati[0].equals("0");
                                        // The full progress circle with its check mark stays
                                        // visible for three seconds before the dialog closes.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogWifi.dismiss();
                                                if (premium) {
                                                    showAllertFree();
                                                } else {
                                                    showAllertSuccess();
                                                }
                                            }
                                        }, 3000);
                                    } else {
                                        dialogWifi.dismiss();
                                        // closedFromMe keeps a later disconnect from adding a
                                        // connFail error on top of this toast.
                                        closedFromMe = true;
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    dialogWifi.dismiss();
                                    closedFromMe = true;
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                dialogWifi.dismiss();
                                closedFromMe = true;
                                adapter.notifyDataSetChanged();
                                Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                // Retry budget for checkSensor, reset to 15 by updateWifiConnectionState. A failed
                // check with the value above 0 waits one second, decrements and tries again, so
                // one run makes at most 16 controller calls, with values 15 down to 0, before
                // giving up.
                int checkSensorTentativi = 15;

                // Asks SensoriController on a new worker thread whether the sensor is known. A
                // reply equal to "OK" in any case goes on to addSensor; a null or any other reply
                // is retried through mHandler, whose runnable runs on the main thread and calls
                // checkSensor again, starting a new worker.
                public void checkSensor(String matr, String nome) {
                    Log.e("checksensor:", "checkSensor " + checkSensorTentativi);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String response = SensoriController.getInstance(addDeviceActivity.this).checkSensor(matr);
                            if (response != null) {
                                if (!response.isEmpty() && response.equalsIgnoreCase("OK")) {
                                    addSensor(matr, nome);
                                } else {
                                    if (checkSensorTentativi > 0) {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                checkSensorTentativi--;
                                                checkSensor(matr, nome);
                                            }
                                        }, 1000);

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Out of retries: the alert is shown with force
                                                // true, so its OK also closes the network dialog,
                                                // and closedFromMe suppresses the disconnect error.
                                                showAllert(addDeviceActivity.this, getString(R.string.imp_connettersi), getString(R.string.retry_conf), true);
                                                closedFromMe = true;
                                                dialogLoading.dismiss();
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (checkSensorTentativi > 0) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkSensorTentativi--;
                                            checkSensor(matr, nome);
                                        }
                                    }, 1000);

                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAllert(addDeviceActivity.this, getString(R.string.imp_connettersi), getString(R.string.retry_conf), true);
                                            closedFromMe = true;
                                            dialogLoading.dismiss();
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }

                // Offers two ways on after a registration: back home, which sets a pendingTab
                // extra on the SensorStaActivity instance when one is registered and finishes this
                // activity, or continue, which closes the dialogs and keeps the remaining devices
                // listed for another configuration.
                private void showAllertSuccess() {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(addDeviceActivity.this, R.style.myCustomMaterialAlertDialog);

                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.conf_completed));
                    builder.setMessage(getString(R.string.continue_conf));

                    builder.setNeutralButton(getString(R.string.back_home), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                                closedFromMe = true;
                                if (dialogWifi != null)
                                    dialogWifi.dismiss();
                                if (SensorStaActivity.sIstance != null) {
                                    SensorStaActivity.sIstance.getIntent().putExtra("pendingTab", R.id.navigation_device);
                                }
                                finish();
                            }
                        }
                    });


                    builder.setPositiveButton(getString(R.string.continua), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                                closedFromMe = true;
                                if (dialogWifi != null)
                                    dialogWifi.dismiss();
                                alert = null;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    alert = builder.show();
                }

                // Shown when the controller's first reply field is not "0"; its OK closes the
                // network dialog and chains into showAllertSuccess.
                private void showAllertFree() {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(addDeviceActivity.this, R.style.myCustomMaterialAlertDialog);

                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.premium_trial_activated_title));
                    builder.setMessage(getString(R.string.premium_trial_activated_mess));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                                closedFromMe = true;
                                if (dialogWifi != null)
                                    dialogWifi.dismiss();
                                alert = null;
                                adapter.notifyDataSetChanged();
                                showAllertSuccess();
                            }
                        }
                    });

                    alert = builder.show();
                }

                // Generic one-button alert. A null mess leaves the body empty. With force true the
                // OK also closes the network dialog and sets closedFromMe so a disconnect that
                // follows stays quiet.
                private void showAllert(Context context, String text, String mess, boolean force) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.myCustomMaterialAlertDialog);

                    builder.setCancelable(true);
                    builder.setTitle(text);
                    if (mess != null) {
                        builder.setMessage(mess);
                    }
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                                alert = null;
                                if (force) {
                                    closedFromMe = true;
                                    if (dialogWifi != null)
                                        dialogWifi.dismiss();
                                }
                            }
                        }
                    });

                    alert = builder.show();
                }

                // Handles the device's answer to WIFI_SAVE on the UI thread. "OK" closes the BLE
                // session, moves the progress to 70 and starts the controller polling with a fresh
                // budget of 15 retries. "ERR_PW" puts the settings form back with its buttons and
                // shows the password error so the user can confirm again. Any other reply changes
                // nothing here.
                public void updateWifiConnectionState(String resp) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resp.equals("OK")) {
                                if (nameSensorConfigured != null) {
                                    // Marked before the close so that, if a disconnect is
                                    // reported, its handler leaves the dialog open for the
                                    // registration progress.
                                    configurationCompleted = true;
                                    if (gatt != null) {
                                        gatt.close();
                                        gatt = null;
                                        Log.e("ble:", "close2");
                                    }
                                    ((TextView) dialogWifi.findViewById(R.id.labelprogress)).setText(getString(R.string.conn_incorso));
                                    ((CircularProgressIndicator) dialogWifi.findViewById(R.id.circulasProgress)).setProgressCompat(70, true);

                                    // The value passed on as the sensor identifier is the device's
                                    // advertised name stored in devicesText at selectedDevice.
                                    String macAddress = devicesText.get(selectedDevice);
                                    checkSensorTentativi = 15;
                                    checkSensor(macAddress, nameSensorConfigured);
                                }


                            } else if (resp.equals("ERR_PW")) {
                                dialogWifi.findViewById(R.id.layset).setVisibility(View.VISIBLE);
                                dialogWifi.findViewById(R.id.stackLoading).setVisibility(View.GONE);

                                ((TextView) dialogWifi.findViewById(R.id.titleBox)).setText(getString(R.string.impostazioni_sens));
                                dialogWifi.findViewById(R.id.confirmbtn).setVisibility(View.VISIBLE);
                                dialogWifi.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
                                showAllert(addDeviceActivity.this, getString(R.string.err_pw), null, false);

                            }

                        }
                    });
                }

                // Starts the network search. Clearing mHandler first cancels the PARAM timeout.
                // Network entries and a final END are expected as notifications, read by the
                // wifisearch branch. If END does not come within 20 seconds the session is closed
                // and openDialogWifi shows whatever arrived, or an error toast when nothing did.
                private void searchWifiState() {
                    mHandler.removeCallbacksAndMessages(null);
                    wifisearch = true;
                    if (wifisearch) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                dialogLoading = Utility.showLoading(addDeviceActivity.this, getString(R.string.ricerca_reti));
                            }
                        });

                        try {

                            byte[] send = "START_SEARCH".getBytes("UTF-8");
                            readSocket.setValue(send);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Runs on a worker so the 100 ms pause before the write
                                        // does not block the caller, which is the UI thread when
                                        // the controller check led here.
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    gatt.writeCharacteristic(readSocket);
                                    Log.e("blesendv:", "START_SEARCH");


                                }
                            }).start();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wifisearch = false;
                                if (gatt != null) {
                                    gatt.close();
                                    gatt = null;
                                    Log.e("ble:", "close2");
                                }
                                openDialogWifi();
                            }
                        }, 20000);
                    }
                }

                // Routes every device notification by phase flag, checked in a fixed order:
                // wifisearch, wifiset, paramget, paramset, wifireset. The order matters: the
                // paramset branch sets wifiset and the paramget branch can set wifisearch only
                // after those flags were already tested, so the reply that sets a flag is never
                // read again as the next phase's reply. Any exception in a branch is caught at the
                // end and printed.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {

                    byte[] receivedData = characteristic.getValue();
                    String stringData;
                    try {
                        stringData = new String(receivedData, "UTF-8");
                        Log.e("blerecv:", stringData);
                        if (wifisearch) {
                            // Network-search replies, split on 0x02 keeping empty fields. A first
                            // field of "END" closes the list and may carry ip, gateway and mask as
                            // fields 1 to 3. Any other notification is one network, kept only if
                            // it splits into exactly three 0x01 fields. Since that split drops
                            // trailing empty strings, an entry whose last field is empty splits
                            // into two and is dropped.
                            String[] data = stringData.split(Character.toString((char) 0x02), -1);
                            if (data.length > 0) {
                                if (data[0].equals("END")) {
                                    // END arrived, so the search timeout is cancelled before it
                                    // could close the session and open the dialog a second time.
                                    mHandler.removeCallbacksAndMessages(null);
                                    if (data.length == 1) {
                                        blewifi_ip[0] = "";
                                        blewifi_ip[1] = "";
                                        blewifi_ip[2] = "";
                                    } else {
                                        // Stored as ip, gateway, mask; the list click fills iptxt
                                        // from index 0, gatewaytxt from 1 and masktxt from 2.
                                        blewifi_ip[0] = data[1];
                                        blewifi_ip[1] = data[2];
                                        blewifi_ip[2] = data[3];
                                    }
                                    // Cleared before the dialog opens so later notifications go to
                                    // the other branches.
                                    wifisearch = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            openDialogWifi();
                                        }
                                    });
                                } else {
                                    String[] temp = stringData.split(Character.toString((char) 0x01));
                                    if (temp.length == 3)
                                        blewifi.add(stringData);
                                }
                            }
                        }
                        // Reply to WIFI_SAVE. The flag and the 20-second timeout set with the
                        // write are cleared first; "ERR" ends the session with the generic error,
                        // and every other text, such as "OK" or "ERR_PW", goes to
                        // updateWifiConnectionState.
                        if (wifiset) {
                            wifiset = false;
                            mHandler.removeCallbacksAndMessages(null);
                            if (stringData.equals("ERR")) {
                                if (addDeviceActivity.this.gatt != null) {
                                    addDeviceActivity.this.gatt.close();
                                    addDeviceActivity.this.gatt = null;
                                    Log.e("ble:", "close2");
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialogLoading != null) {
                                            dialogLoading.dismiss();
                                        }
                                        if (dialogWifi != null) {
                                            dialogWifi.dismiss();
                                        }
                                        closedFromMe = true;
                                        Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                updateWifiConnectionState(stringData);
                            }
                        }
                        // Reply to PARAM: at least 11 fields on 0x01 are required, since
                        // openDialogWifi reads indexes 0 to 10 from the stored text. A shorter
                        // reply closes the session with the error toast. Field 10 equal to "1"
                        // first asks the controller's verificaAppartenenza about the device name;
                        // any other value goes straight to the network search, so a reply of
                        // eleven fields ending in "0" starts searchWifiState at once.
                        if (paramget) {
                            String[] resp = stringData.split(Character.toString((char) 0x01));
                            if (resp.length < 11) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (addDeviceActivity.this.gatt != null) {
                                            addDeviceActivity.this.gatt.close();
                                            addDeviceActivity.this.gatt = null;
                                            Log.e("ble:", "close2");
                                        }
                                        closedFromMe = true;
                                        if (dialogLoading != null) {
                                            dialogLoading.dismiss();
                                        }
                                        Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                // The same field 10 becomes withOwner in openDialogWifi and is
                                // echoed in PARAM_SAV when the disarm switch is off.
                                String appartenenza = resp[10];
                                prevresp = stringData;
                                if(appartenenza.equalsIgnoreCase("1")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dialogLoading != null) {
                                                dialogLoading.dismiss();
                                            }

                                            // Read on the UI thread, before the worker starts,
                                            // while selectedDevice still points at this session's
                                            // device.
                                            String deviceName = devicesText.get(selectedDevice);

                                            dialogLoading = Utility.showLoading(addDeviceActivity.this, getString(R.string.PleaseWait2));

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Network call on a worker thread; the answer is
                                                    // handled back on the UI thread.
                                                    String resp = SensoriController.getInstance(addDeviceActivity.this).verificaAppartenenza(deviceName);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only a controller answer of "1" continues to the
                                                            // network search; "0" shows sensoreUserErr, and any
                                                            // other answer or none shows the generic error, each
                                                            // closing the session and resetting the search
                                                            // button.
                                                            if (resp != null) {
                                                                if (resp.equalsIgnoreCase("1")) {
                                                                    searchWifiState();
                                                                } else if (resp.equalsIgnoreCase("0")) {
                                                                    stopSearch();
                                                                    closedFromMe = true;
                                                                    if (addDeviceActivity.this.gatt != null) {
                                                                        addDeviceActivity.this.gatt.close();
                                                                        addDeviceActivity.this.gatt = null;
                                                                        Log.e("ble:", "close2");
                                                                    }
                                                                    Utility.showAllert(addDeviceActivity.this, getString(R.string.sensoreUserErr), null, false);
                                                                    dialogLoading.dismiss();
                                                                } else {
                                                                    stopSearch();
                                                                    closedFromMe = true;
                                                                    if (addDeviceActivity.this.gatt != null) {
                                                                        addDeviceActivity.this.gatt.close();
                                                                        addDeviceActivity.this.gatt = null;
                                                                        Log.e("ble:", "close2");
                                                                    }
                                                                    Utility.showAllert(addDeviceActivity.this, getString(R.string.crash_dialog_text), null, false);
                                                                    dialogLoading.dismiss();
                                                                }
                                                            } else {
                                                                stopSearch();
                                                                closedFromMe = true;
                                                                if (addDeviceActivity.this.gatt != null) {
                                                                    addDeviceActivity.this.gatt.close();
                                                                    addDeviceActivity.this.gatt = null;
                                                                    Log.e("ble:", "close2");
                                                                }
                                                                Utility.showAllert(addDeviceActivity.this, getString(R.string.crash_dialog_text), null, false);
                                                                dialogLoading.dismiss();
                                                            }
                                                        }
                                                    });

                                                }
                                            }).start();

                                        }
                                    });

                                } else {
                                    if (dialogLoading != null) {
                                        dialogLoading.dismiss();
                                    }
                                    searchWifiState();
                                }
                            }
                            // Cleared whatever the outcome, so no later notification is read as a
                            // PARAM reply.
                            paramget = false;
                        }
                        // Reply to PARAM_SAV. "OK" sets wifiset before writing the held WIFI_SAVE
                        // text, so the device's next answer is read by the wifiset branch, and
                        // arms a fresh 20-second timeout; any other reply closes the session with
                        // the error toast.
                        if (paramset) {
                            paramset = false;
                            mHandler.removeCallbacksAndMessages(null);
                            if (stringData.equals("OK")) {
                                wifiset = true;
                                try {

                                    byte[] send = nextsend.getBytes("UTF-8");
                                    readSocket.setValue(send);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            gatt.writeCharacteristic(readSocket);
                                            Log.e("blesendv:", nextsend);


                                        }
                                    }).start();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                // Cancelled when the wifiset branch clears mHandler on the
                                // device's answer; otherwise the session and dialogs close with
                                // the error toast.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {


                                        if (dialogLoading != null) {
                                            dialogLoading.dismiss();
                                        }
                                        wifiset = false;
                                        if (addDeviceActivity.this.gatt != null) {
                                            addDeviceActivity.this.gatt.close();
                                            addDeviceActivity.this.gatt = null;
                                            Log.e("ble:", "close2");
                                        }
                                        if (dialogWifi != null) {
                                            dialogWifi.dismiss();
                                        }
                                        Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                    }
                                }, 20000);


                            } else {
                                if (addDeviceActivity.this.gatt != null) {
                                    addDeviceActivity.this.gatt.close();
                                    addDeviceActivity.this.gatt = null;
                                    Log.e("ble:", "close2");
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialogLoading != null) {
                                            dialogLoading.dismiss();
                                        }
                                        if (dialogWifi != null) {
                                            dialogWifi.dismiss();
                                        }
                                        Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        // Reply to WIFI_RESET: the session ends either way, with resetSensSuccess
                        // for "OK" and the generic error otherwise.
                        if (wifireset) {
                            wifireset = false;
                            mHandler.removeCallbacksAndMessages(null);
                            if (stringData.equals("OK")) {
                                if (addDeviceActivity.this.gatt != null) {
                                    addDeviceActivity.this.gatt.close();
                                    addDeviceActivity.this.gatt = null;
                                    Log.e("ble:", "close2");
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (dialogLoading != null) {
                                            dialogLoading.dismiss();
                                        }
                                        Toast.makeText(addDeviceActivity.this, getString(R.string.resetSensSuccess), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                if (addDeviceActivity.this.gatt != null) {
                                    addDeviceActivity.this.gatt.close();
                                    addDeviceActivity.this.gatt = null;
                                    Log.e("ble:", "close2");
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialogLoading != null) {
                                            dialogLoading.dismiss();
                                        }
                                        if (dialogWifi != null) {
                                            dialogWifi.dismiss();
                                        }
                                        Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            };

    /**
     * Starts a configuration session on the device at position. A call while a progress dialog is
     * showing is ignored. Per-session state is reset, mHandler is cleared and any earlier
     * connection closed before connectGatt with autoConnect false opens a new one.
     */
    public void setwifi(int position) {
        if (dialogLoading != null && dialogLoading.isShowing()) {
            return;
        }
        // prevresp and nextsend are emptied so nothing from the previous device's session is sent
        // or shown.
        prevresp = "";
        nextsend = "";
        // Clearing mHandler drops any timeout or retry still pending from an earlier session,
        // along with scan results waiting out their delay.
        mHandler.removeCallbacksAndMessages(null);
        blewifi.clear();
        dialogLoading = Utility.showLoading(this, getString(R.string.connWait));
        if (gatt != null) {
            gatt.close();
            gatt = null;
            Log.e("ble:", "close2");
        }
        if (BTAdapter != null && BTAdapter.isEnabled()) {
            Log.e("blegattCallback", "pos" + position + " " + devices.get(position).getAddress());
            gatt = devices.get(position).connectGatt(this, false, gattCallback);
            // paramget is read only in onDescriptorWrite and onCharacteristicChanged, both reached
            // after connection, MTU exchange and discovery.
            paramget = true;
            selectedDevice = position;
        } else {
            Toast.makeText(addDeviceActivity.this, getString(R.string.errorBluetooth), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation, then opens a session to the device at position whose first command is
     * WIFI_RESET instead of PARAM. The loading dialog is shown only when Bluetooth is on.
     */
    public void resetBLE(int position) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this, R.style.myCustomMaterialAlertDialog);


        alert.setTitle(getString(R.string.resetSensAllert));
        alert.setNeutralButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alert.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // Clears pending timeouts and retries of any earlier session before the old
                // connection is closed.
                mHandler.removeCallbacksAndMessages(null);
                if (gatt != null) {
                    gatt.close();
                    gatt = null;
                    Log.e("ble:", "close2");
                }
                if (BTAdapter != null && BTAdapter.isEnabled()) {
                    Log.e("blegattCallback", "pos" + position + " " + devices.get(position).getAddress());
                    gatt = devices.get(position).connectGatt(addDeviceActivity.this, false, gattCallback);
                    dialogLoading = Utility.showLoading(addDeviceActivity.this, getString(R.string.connWait));
                    wifireset = true;
                    selectedDevice = position;
                } else {
                    Toast.makeText(addDeviceActivity.this, getString(R.string.errorBluetooth), Toast.LENGTH_LONG).show();
                }


            }
        });


        alert.show();
    }

    /**
     * Switches the network dialog from the settings form to its progress view. It is called from
     * the worker thread that writes PARAM_SAV, so the view changes are posted to the UI thread.
     * The progress runs 0 at confirm, 33 here, 70 when the device accepts the credentials and 100
     * once the sensor is registered.
     */
    private void verifyPasswordState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogWifi.findViewById(R.id.layset).setVisibility(View.GONE);
                dialogWifi.findViewById(R.id.stackLoading).setVisibility(View.VISIBLE);

                ((TextView) dialogWifi.findViewById(R.id.titleBox)).setText(getString(R.string.connessione).toUpperCase());
                dialogWifi.findViewById(R.id.confirmbtn).setVisibility(View.GONE);
                ((TextView) dialogWifi.findViewById(R.id.labelprogress)).setText(getString(R.string.ver_password));
                ((CircularProgressIndicator) dialogWifi.findViewById(R.id.circulasProgress)).setProgressCompat(33, true);
                dialogWifi.findViewById(R.id.btnClose).setVisibility(View.GONE);
            }
        });

    }

    /**
     * Feeds the sensitivity spinner from sensibilityList. Positions 0 to 3 are the values sent to
     * the device; items and ids carry nothing.
     */
    public class SpinnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sensibilityList.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int item) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Each call inflates its own row and sets the label at position i.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.spinner_item_default, null);
            TextView text = rowView.findViewById(R.id.textRoom);
            text.setText(sensibilityList[i]);
            return rowView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {


            // BaseAdapter's getDropDownView returns getView, so the dropdown row is the same
            // layout restyled here with black, normal text and padding.
            View view = super.getDropDownView(position, convertView, parent);
            // 20 dp of padding by densityDpi / 160: at 420 dpi it gives 52 px.
            int paddingPx = (int) (20 * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            TextView text = view.findViewById(R.id.textRoom);
            text.setTextColor(getResources().getColor(R.color.black));
            text.setTypeface(null, Typeface.NORMAL);
            text.setPadding(paddingPx, paddingPx, 0, paddingPx);
            return view;
        }
    }

    /**
     * Builds the network and settings dialog. It runs only while dialogLoading exists, dismissing
     * it first, and shows an error toast instead when the search produced no networks. The dialog
     * is filled from prevresp, lists blewifi, and sends PARAM_SAV then WIFI_SAVE on confirm.
     */
    public void openDialogWifi() {
        if (dialogLoading != null) {
            dialogLoading.dismiss();
            if (blewifi.size() == 0) {
                Toast.makeText(addDeviceActivity.this, getString(R.string.err_ricerca_reti), Toast.LENGTH_LONG).show();
            } else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.myCustomMaterialAlertDialog);

                View customAlertDialogView = LayoutInflater
                        .from(this).inflate(R.layout.dialog_get_wifi, null, false);

                builder.setView(customAlertDialogView);
                builder.setCancelable(false);
                Spinner spin = customAlertDialogView.findViewById(R.id.spinner);
                sensibilityList = new String[]{getString(R.string.bassa), getString(R.string.media), getString(R.string.medio_alta), getString(R.string.alta)};

                SpinnerAdapter adapter = new SpinnerAdapter();
                spin.setAdapter(adapter);

                MaterialButtonToggleGroup nancGroup = customAlertDialogView.findViewById(R.id.nancGroup);

                // The paramget branch already checked that this same split yields at least 11
                // parts, so indexes 0 to 10 exist.
                String[] resps = prevresp.split(Character.toString((char) 0x01));

                serverIP = resps[0];
                udpPort = resps[1];
                attivoMotion = resps[2];
                privacy = resps[3];
                sogliaMotion = resps[4];
                tipoIngresso = resps[5];
                abilitaLed = resps[6];
                sensibilita = resps[7];
                abilitaMask = resps[8];
                vallDisarmed = resps[9];
                withOwner = resps[10];


                ((TextView) customAlertDialogView.findViewById(R.id.titleBox)).setText(getString(R.string.set_wifi_sens));
                ((Switch) customAlertDialogView.findViewById(R.id.switchMask)).setChecked(abilitaMask.equals("1"));
                ((Switch) customAlertDialogView.findViewById(R.id.switchVall)).setChecked(vallDisarmed.equals("1"));
                ((Switch) customAlertDialogView.findViewById(R.id.switchWalk)).setChecked(abilitaLed.equals("1"));
                ((Switch) customAlertDialogView.findViewById(R.id.switchMotion)).setChecked(attivoMotion.equals("1"));

                // The stored sensitivity is used directly as the spinner position: "2" selects the
                // third of the four labels.
                spin.setSelection(Integer.parseInt(sensibilita));
                adapter.notifyDataSetChanged();

                // "1" selects the nc button, anything else na; confirm turns the choice back into
                // "0" for na and "1" otherwise.
                nancGroup.check(tipoIngresso.equalsIgnoreCase("1") ? R.id.nc : R.id.na);

                ((Switch) customAlertDialogView.findViewById(R.id.switchPrivacy)).setChecked(privacy.equals("1"));

                // The stack toggled by switchVall is shown only while privacy is on; the listener
                // below keeps it in step with later changes.
                if (((Switch) customAlertDialogView.findViewById(R.id.switchPrivacy)).isChecked())
                    customAlertDialogView.findViewById(R.id.stackVall).setVisibility(View.VISIBLE);

                ((Switch) customAlertDialogView.findViewById(R.id.switchPrivacy)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            dialogWifi.findViewById(R.id.stackVall).setVisibility(View.VISIBLE);
                        } else {
                            dialogWifi.findViewById(R.id.stackVall).setVisibility(View.GONE);
                        }
                    }
                });

                ((Switch) customAlertDialogView.findViewById(R.id.switchDHCP)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // DHCP on hides the static address fields; confirm then sends the three
                        // address fields empty.
                        if (isChecked) {
                            dialogWifi.findViewById(R.id.dhcplayout).setVisibility(View.GONE);

                        } else {
                            dialogWifi.findViewById(R.id.dhcplayout).setVisibility(View.VISIBLE);
                        }
                    }
                });


                // Closing by the button ends the session: all reply flags are cleared, the
                // connection closed and closedFromMe set so no connFail follows.
                customAlertDialogView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wifisearch = false;
                        wifiset = false;
                        paramset = false;
                        if (gatt != null) {
                            gatt.close();
                            gatt = null;
                            Log.e("ble:", "close2");
                        }
                        closedFromMe = true;
                        dialogWifi.dismiss();
                    }
                });
                customAlertDialogView.findViewById(R.id.confirmbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String string = "WIFI_SAVE" + Character.toString((char) 0x01) +
                                ((TextView) dialogWifi.findViewById(R.id.ssidtxt)).getText().toString() + Character.toString((char) 0x01) +
                                ((TextInputEditText) dialogWifi.findViewById(R.id.pswtxt)).getText().toString() + Character.toString((char) 0x01);

                        boolean errConn = false;

                        // Every check runs even after one fails, so all invalid fields shake
                        // together. The password is required only when its field is visible, which
                        // depends on the chosen network; the sensor name is always required; a
                        // static address also needs three valid dotted quads.
                        if (((Switch) dialogWifi.findViewById(R.id.switchDHCP)).isChecked()) {
                            if (dialogWifi.findViewById(R.id.pswtxtLayout).getVisibility() == View.VISIBLE && ((TextInputEditText) dialogWifi.findViewById(R.id.pswtxt)).getText().toString().isEmpty()) {
                                dialogWifi.findViewById(R.id.pswtxtLayout).startAnimation(shake);

                                errConn = true;
                            }
                            if (((EditText) dialogWifi.findViewById(R.id.sensorText)).getText().toString().isEmpty()) {
                                dialogWifi.findViewById(R.id.sensorText).startAnimation(shake);

                                errConn = true;
                            }
                            string += Character.toString((char) 0x01) +
                                    Character.toString((char) 0x01);
                        } else {
                            if (dialogWifi.findViewById(R.id.pswtxtLayout).getVisibility() == View.VISIBLE && ((TextInputEditText) dialogWifi.findViewById(R.id.pswtxt)).getText().toString().isEmpty()) {
                                dialogWifi.findViewById(R.id.pswtxtLayout).startAnimation(shake);

                                errConn = true;
                            }

                            if (!validIP(((EditText) dialogWifi.findViewById(R.id.iptxt)).getText().toString())) {
                                dialogWifi.findViewById(R.id.iptxt).startAnimation(shake);

                                errConn = true;
                            }
                            if (!validIP(((EditText) dialogWifi.findViewById(R.id.masktxt)).getText().toString())) {
                                dialogWifi.findViewById(R.id.masktxt).startAnimation(shake);

                                errConn = true;
                            }
                            if (!validIP(((EditText) dialogWifi.findViewById(R.id.gatewaytxt)).getText().toString())) {
                                dialogWifi.findViewById(R.id.gatewaytxt).startAnimation(shake);

                                errConn = true;
                            }
                            if (((EditText) dialogWifi.findViewById(R.id.sensorText)).getText().toString().isEmpty()) {
                                dialogWifi.findViewById(R.id.sensorText).startAnimation(shake);

                                errConn = true;
                            }
                            string += ((EditText) dialogWifi.findViewById(R.id.iptxt)).getText().toString() + Character.toString((char) 0x01) +
                                    ((EditText) dialogWifi.findViewById(R.id.gatewaytxt)).getText().toString() + Character.toString((char) 0x01) +
                                    ((EditText) dialogWifi.findViewById(R.id.masktxt)).getText().toString();
                        }

                        // On any error nothing is sent and the form stays open for correction.
                        if (errConn) {
                            return;
                        } else {
                            ((CircularProgressIndicator) dialogWifi.findViewById(R.id.circulasProgress)).setProgressCompat(0, true);
                        }


                        nameSensorConfigured = ((EditText) dialogWifi.findViewById(R.id.sensorText)).getText().toString();
                        nextsend = string;
                        // Server and port are echoed back unchanged from the device's own PARAM
                        // reply.
                        String[] params = prevresp.split(Character.toString((char) 0x01));

                        // PARAM_SAV has 11 slots joined by 0x01; slots 5 and 8 both carry the
                        // spinner position. Slot 10 is "1" with the disarm switch on; off, it is
                        // "0", another separator and withOwner. Motion on, privacy off, position
                        // 2, na, walk on, mask off and disarm off give PARAM_SAV, server, port, 1,
                        // 0, 2, 0, 1, 2, 0, 0, withOwner.
                        String[] tosend = new String[11];
                        tosend[0] = "PARAM_SAV";
                        tosend[1] = params[0]; // server
                        tosend[2] = params[1]; // porta
                        tosend[3] = ((Switch) dialogWifi.findViewById(R.id.switchMotion)).isChecked() ? "1" : "0";// attivo
                        tosend[4] = ((Switch) dialogWifi.findViewById(R.id.switchPrivacy)).isChecked() ? "1" : "0"; //privacy
                        tosend[5] = String.valueOf(spin.getSelectedItemPosition());//sensibilitaMotion
                        tosend[6] = (nancGroup.getCheckedButtonId() == R.id.na ? "0" : "1"); //NC/NA;
                        tosend[7] = ((Switch) dialogWifi.findViewById(R.id.switchWalk)).isChecked() ? "1" : "0";//attivo
                        tosend[8] = String.valueOf(spin.getSelectedItemPosition());//sensibilita
                        tosend[9] = ((Switch) dialogWifi.findViewById(R.id.switchMask)).isChecked() ? "1" : "0";//mask
                        tosend[10] = !((Switch) dialogWifi.findViewById(R.id.switchVall)).isChecked() ? "0" + Character.toString((char) 0x01) + withOwner : "1";//disarm
                        String temp = "";
                        // The first ten slots each get a trailing separator and the last is
                        // appended bare, so no separator ends the message.
                        for (int i = 0; i <= tosend.length - 2; i++) {
                            temp += (tosend[i] + (char) 0x01);
                        }
                        temp += (tosend[tosend.length - 1]);
                        final String paramSave = temp;
                        // Set before the write so the device's answer reaches the paramset branch.
                        paramset = true;
                        // The write and the switch to the progress view happen on a worker thread;
                        // if the session is already closed no write is made and only the 20-second
                        // timeout below ends the wait.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("blesendv:", paramSave);
                                    byte[] send = paramSave.getBytes("UTF-8");


                                    readSocket.setValue(send);
                                    if (gatt != null)
                                        gatt.writeCharacteristic(readSocket);
                                    verifyPasswordState();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();


                        // Cancelled by the paramset branch, which clears mHandler as soon as the
                        // device answers PARAM_SAV.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {


                                paramset = false;
                                if (dialogLoading != null) {
                                    dialogLoading.dismiss();
                                }
                                if (dialogWifi != null) {
                                    dialogWifi.dismiss();
                                }
                                Toast.makeText(addDeviceActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                            }
                        }, 20000);
                    }
                });

                // This local list shows the networks and hides the activity's device list field of
                // the same name inside this method.
                ListView lv = customAlertDialogView.findViewById(R.id.lvwifi);
                lv.setAdapter(new listawifiadapter(this, blewifi));
                // Picking a network switches to the settings form. Field 0 of the entry becomes
                // the SSID; field 2 equal to "1" shows the password field, any other value hides
                // it, which also drops it from the confirm checks. The static fields are prefilled
                // from the END reply.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        customAlertDialogView.findViewById(R.id.lvwifi).setVisibility(View.GONE);
                        customAlertDialogView.findViewById(R.id.layset).setVisibility(View.VISIBLE);
                        ((TextView) customAlertDialogView.findViewById(R.id.ssidtxt)).setText(blewifi.get(i).split(Character.toString((char) 0x01))[0]);
                        customAlertDialogView.findViewById(R.id.confirmbtn).setVisibility(View.VISIBLE);
                        if (!blewifi.get(i).split(Character.toString((char) 0x01))[2].equals("1")) {
                            customAlertDialogView.findViewById(R.id.pswtxtlbl).setVisibility(View.GONE);
                            customAlertDialogView.findViewById(R.id.pswtxtLayout).setVisibility(View.GONE);
                            ((TextInputEditText) customAlertDialogView.findViewById(R.id.pswtxt)).removeTextChangedListener(null);
                        } else {
                            customAlertDialogView.findViewById(R.id.pswtxtlbl).setVisibility(View.VISIBLE);
                            customAlertDialogView.findViewById(R.id.pswtxtLayout).setVisibility(View.VISIBLE);
                        }

                        ((EditText) customAlertDialogView.findViewById(R.id.iptxt)).setText(blewifi_ip[0]);
                        ((EditText) customAlertDialogView.findViewById(R.id.masktxt)).setText(blewifi_ip[2]);
                        ((EditText) customAlertDialogView.findViewById(R.id.gatewaytxt)).setText(blewifi_ip[1]);
                        ((TextView) customAlertDialogView.findViewById(R.id.titleBox)).setText(getString(R.string.impostazioni_sens));

                    }
                });
                if (!blewifi.isEmpty()) {
                    // The dialog is stretched to the screen's full pixel width and height and
                    // anchored to the start edge.
                    dialogWifi = builder.show();
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;

                    dialogWifi.getWindow().setLayout(width, height);
                    dialogWifi.getWindow().setGravity(Gravity.START);

                    // Handles back on key release. From the settings form it returns to the
                    // network list and resets DHCP to on; while the progress view is showing it is
                    // ignored; otherwise it cancels the dialog and ends the session. The dialog is
                    // not cancelable, so back does nothing beyond what this listener does.
                    dialogWifi.setOnKeyListener(
                            new Dialog.OnKeyListener() {
                                @Override
                                public boolean onKey(
                                        DialogInterface dialog,
                                        int keyCode,
                                        KeyEvent event
                                ) {
                                    if (
                                            (keyCode == KeyEvent.KEYCODE_BACK) &&
                                                    (event.getAction() == KeyEvent.ACTION_UP) &&
                                                    !event.isCanceled()
                                    ) {
                                        if (dialogWifi.isShowing() && dialogWifi.findViewById(R.id.layset).getVisibility() == View.VISIBLE) {
                                            dialogWifi.findViewById(R.id.lvwifi).setVisibility(View.VISIBLE);
                                            dialogWifi.findViewById(R.id.layset).setVisibility(View.GONE);
                                            ((TextView) customAlertDialogView.findViewById(R.id.titleBox)).setText(getString(R.string.set_wifi_sens));
                                            customAlertDialogView.findViewById(R.id.confirmbtn).setVisibility(View.GONE);
                                            ((Switch) customAlertDialogView.findViewById(R.id.switchDHCP)).setChecked(true);
                                            dialogWifi.findViewById(R.id.dhcplayout).setVisibility(View.GONE);

                                            return false;
                                        } else if (dialogWifi.isShowing() && dialogWifi.findViewById(R.id.stackLoading).getVisibility() == View.VISIBLE) {
                                            return false;
                                        }
                                        // Ends the session from the list view: flags cleared,
                                        // connection closed and dialogWifi set to null so later
                                        // handlers skip it.
                                        dialog.cancel();
                                        wifisearch = false;
                                        wifiset = false;
                                        paramset = false;
                                        if (gatt != null) {
                                            gatt.close();
                                            gatt = null;
                                            Log.e("ble:", "close2");
                                        }
                                        dialogWifi = null;
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            });

                } else {
                    Toast.makeText(addDeviceActivity.this, getString(R.string.wifi_notfound), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Registers for adapter state changes each time the activity resumes, so Bluetooth turning off
     * or on is noticed while the screen is in use.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filterState = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filterState);
    }


    /**
     * Code 1 answers the location request made below VERSION_CODES.S, code 2 the Bluetooth scan
     * and connect request. A granted location permission below S leads straight to the location
     * settings screen. A denial for which the system says no rationale should be shown offers a
     * dialog that opens this app's settings page; for code 1 this happens only on VERSION_CODES.R.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this).create();
                            alert.setTitle("");
                            alert.setMessage(getString(R.string.ble_permission));
                            alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancelButtonText), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));

                                    startActivityForResult(intent, 1);

                                }
                            });
                            alert.show();
                        }
                    }
                }
                break;
            }
            case 2: {
                // Both permissions must have been requested for this case to act; either one
                // denied counts as a denial.
                if (grantResults.length > 1) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_SCAN) ||
                                !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                        ) {
                            android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this).create();
                            alert.setTitle("");
                            alert.setMessage(getString(R.string.ble_permission));
                            alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancelButtonText), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));

                                    startActivityForResult(intent, 1);

                                }
                            });
                            alert.show();
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Ends a session from the app side with message as a toast: the PARAM flag is cleared, the
     * connection closed and both dialogs dismissed. The PARAM timeout calls it.
     */
    public void autoDisconnect(String message) {
        paramget = false;
        if (gatt != null) {
            gatt.close();
            gatt = null;
            Log.e("ble:", "close2");
        }
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
        if (dialogWifi != null && dialogWifi.isShowing()) {
            dialogWifi.dismiss();
        }
        Toast.makeText(addDeviceActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Set whenever the app closes a session or its dialog itself, and on pause; the
     * STATE_DISCONNECTED handler reads it to decide whether to show connFail and then resets it to
     * false.
     */
    boolean closedFromMe = false;

    /**
     * Leaving the screen stops the scan and marks closedFromMe, so a disconnect while away is not
     * reported as a failure.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closedFromMe = true;
        scanLeDevice(false);
    }

    /**
     * Releases the Bluetooth state receiver and the GATT client before the activity goes away.
     */
    @Override
    protected void onDestroy() {

        unregisterReceiver(mReceiver);
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Every call to startActivity(Intent), such as the location settings intent, gets the
     * slide-in-right transition; startActivityForResult calls do not pass through this override.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Leaving, including through the back-home choice after a registration, slides the other way.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
