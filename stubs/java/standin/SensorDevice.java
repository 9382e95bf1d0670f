/*
 * Stand-in for the camera sensor's Bluetooth LE set-up side (tests and runs on this machine), see the class comment.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the camera sensor's Bluetooth LE set-up side, for tests and runs on this machine: a sensor reached
 * through Robolectric's Bluetooth shadows. It advertises its serial as device name with the set-up service, and
 * answers addDeviceActivity's commands (PARAM, START_SEARCH, PARAM_SAV, WIFI_SAVE, WIFI_RESET) as
 * notifications, from its own state: its settings, the Wi-Fi networks it sees and the Wi-Fi it has saved. Once it
 * has joined a network it is online on the stand-in cloud (CloudServer), with its settings and network name.
 */
public class SensorDevice
{
    static final UUID SERVIZIO = UUID.fromString("0fffbad9-642b-4c5f-b3b9-ecbaef90d340");
    static final UUID CARATTERISTICA = UUID.fromString("fadf6439-d709-42f5-b13b-312dc2cad922");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String SEP = "\u0001";

    public final String matricola;
    public final BluetoothDevice device;
    /** The networks it sees, by ssid: {strength 0..100, password ("" = open network)}. */
    final Map<String, String[]> reti = new LinkedHashMap<>();
    /** The PARAM fields: serverIP, udpPort, motion, privacy, sogliaMotion, input (1 = NC), led, sensitivity, mask,
     *  vallDisarmed, withOwner. */
    public final String[] parametri = {"127.0.0.1", "7000", "1", "0", "2", "0", "1", "2", "0", "0", "1"};
    /** The saved Wi-Fi: ssid, password, ip, gateway, mask (ip empty = DHCP); all empty = none. */
    public String[] wifi = {"", "", "", "", ""};

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic caratteristica;

    /**
     * reti: one "ssid|strength|password" per network it sees, password empty for an open network.
     */
    public SensorDevice(String matricola, String... reti)
    {
        this.matricola = matricola;
        for (String r : reti)
        {
            String[] f = r.split("\\|", -1);
            this.reti.put(f[0], new String[]{f[1], f[2]});
        }
        int h = matricola.hashCode();
        device = ShadowBluetoothDevice.newInstance(String.format("C0:FF:EE:%02X:%02X:%02X", (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff));
        shadowOf(device).setName(matricola);
        shadowOf(device).setGattConnectionInterceptor(this::connessione);
    }

    /**
     * One advertisement (service UUID and name) seen by every LE scan running on adapter.
     */
    public void advertise(BluetoothAdapter adapter)
    {
        byte[] nome = matricola.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(20 + nome.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(SERVIZIO.getLeastSignificantBits()).putLong(SERVIZIO.getMostSignificantBits());
        record.put((byte) (nome.length + 1)).put((byte) 0x09).put(nome);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
        {
            callback.onLeScan(device, -60, record.array());
        }
    }

    /**
     * connectGatt on the device: the new connection gets the set-up service, and the sensor accepts it on the main
     * looper. The app's callback is wrapped so the sensor sees every write; the other answers are posted like a
     * device's.
     */
    private void connessione(BluetoothGatt g)
    {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService servizio = new BluetoothGattService(SERVIZIO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CARATTERISTICA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        servizio.addCharacteristic(c);
        shadow.addDiscoverableService(servizio);
        shadow.allowCharacteristicNotification(c);
        BluetoothGattCallback callback = shadow.getGattCallback();
        gatt = g;
        app = callback;
        caratteristica = c;
        shadow.setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                callback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
            {
                main.post(() -> callback.onMtuChanged(gatt, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                main.post(() -> callback.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                main.post(() -> callback.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                String comando = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                main.post(() ->
                {
                    callback.onCharacteristicWrite(gatt, characteristic, status);
                    if (gatt == SensorDevice.this.gatt)
                    {
                        esegui(comando);
                    }
                });
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void esegui(String comando)
    {
        String[] f = comando.split(SEP, -1);
        switch (f[0])
        {
            case "PARAM":
                notifica(String.join(SEP, parametri));
                break;
            case "START_SEARCH":
                for (Map.Entry<String, String[]> r : reti.entrySet())
                {
                    notifica(r.getKey() + SEP + r.getValue()[0] + SEP + (r.getValue()[1].isEmpty() ? "0" : "1"));
                }
                notifica(wifi[2].isEmpty() ? "END" : String.join("\u0002", "END", wifi[2], wifi[3], wifi[4]));
                break;
            case "PARAM_SAV":
                // Field k is PARAM field k-1; withOwner is only sent while vallDisarmed is off.
                for (int i = 1; i < f.length && i <= parametri.length; i++)
                {
                    parametri[i - 1] = f[i];
                }
                notifica("OK");
                break;
            case "WIFI_SAVE":
                String[] rete = f.length == 6 ? reti.get(f[1]) : null;
                if (rete == null)
                {
                    notifica("ERR");
                }
                else if (!rete[1].isEmpty() && !rete[1].equals(f[2]))
                {
                    notifica("ERR_PW");
                }
                else
                {
                    wifi = Arrays.copyOfRange(f, 1, 6);
                    notifica("OK");
                    // once online it reports its settings (sens, motion, privacy, led, vall, nc, mask) and network
                    int[] impostazioni = new int[7], campo = {7, 2, 3, 6, 9, 5, 8};
                    for (int i = 0; i < 7; i++)
                    {
                        impostazioni[i] = Integer.parseInt(parametri[campo[i]]);
                    }
                    CloudServer.sensorOnline(matricola, wifi[0], impostazioni);
                }
                break;
            case "WIFI_RESET":
                wifi = new String[]{"", "", "", "", ""};
                notifica("OK");
                CloudServer.resetSensorWifi(matricola);
                break;
            default:
                notifica("ERR");
        }
    }

    /**
     * A notification reaches the app only on an open connection with notifications enabled (descriptor 0x2902).
     */
    private void notifica(String risposta)
    {
        byte[] valore = risposta.getBytes(StandardCharsets.UTF_8);
        if (shadowOf(gatt).isClosed() || !Arrays.equals(caratteristica.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            return;
        }
        caratteristica.setValue(valore);
        app.onCharacteristicChanged(gatt, caratteristica, valore);
    }
}
