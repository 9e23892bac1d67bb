package ca.bridarex.aumi.stubs;

import static ca.bridarex.aumi.sdk.btle.BluetoothLEAumiService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the real Aumi light (a device), for runs under Robolectric, which has no radio.
 * Built on Robolectric's Bluetooth shadows: the light advertises (a scan record with its name and
 * the five Aumi service UUIDs, handed to every LeScanCallback of the adapter every 200 ms) and
 * serves the five GATT services that BluetoothLEAumiService looks up. Its state lives in the
 * values of its characteristics, in the byte layouts that service reads and writes, so a write
 * changes what a later read returns. ShadowBluetoothGatt answers each GATT call at once; the light
 * hands those answers to the app on the main looper, after the call returns, and none once the
 * app has closed that gatt, as a phone would.
 */
public class StandInAumiLight {

    private static final long ADVERTISING_INTERVAL = 200; // milliseconds

    private static final ScheduledExecutorService _radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "StandInAumiLight");
        thread.setDaemon(true);
        return thread;
    });
    private static StandInAumiLight _on;

    /**
     * Turns the phone's Bluetooth on and switches on the one light at this address, which from then
     * on advertises to any scan and answers any connection. A light switched on before goes off.
     */
    public static StandInAumiLight switchOn(String address, String name) {
        if (_on != null) {
            _on._advertising.cancel(false);
        }
        final StandInAumiLight light = new StandInAumiLight(address, name);
        shadowOf(light._adapter).setEnabled(true);
        light._device();
        light._advertising = _radio.scheduleAtFixedRate(() -> _answer(light::_advertise), 0, ADVERTISING_INTERVAL, TimeUnit.MILLISECONDS);
        _on = light;
        return light;
    }

    private final BluetoothAdapter _adapter = BluetoothAdapter.getDefaultAdapter();
    private final String _address;
    private ScheduledFuture<?> _advertising;
    private final Map<UUID, BluetoothGattService> _services = new LinkedHashMap<>();
    private final BluetoothGattCharacteristic _rgbi;
    private final BluetoothGattCharacteristic _name;

    /**
     * The light starts white (0xFE) at intensity 0x80, its PIR on for 15 s with no colour of its
     * own (0xFF), its six timers blank, and its clock unset.
     */
    private StandInAumiLight(String address, String name) {
        _address = address;
        _rgbi = _characteristic(RGBI_SERVICE_UUID, RGBI_CHARACTERISTIC_UUID, new byte[] {(byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0x80});
        _rgbi.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        _name = _characteristic(NAME_SERVICE_UUID, NAME_CHARACTERISTIC_UUID, name.getBytes(StandardCharsets.US_ASCII));
        _characteristic(TIME_SERVICE_UUID, TIME_CHARACTERISTIC_UUID, new byte[8]);
        _characteristic(TIME_SERVICE_UUID, TIME_OF_NEXT_DST_CHARACTERISTIC_UUID, new byte[8]);
        _characteristic(TIME_SERVICE_UUID, AMOUNT_OF_DST_OFFSET_CHARACTERISTIC_UUID, new byte[4]);
        _characteristic(PIR_SERVICE_UUID, PIR_CHARACTERISTIC_UUID, new byte[] {15, 0, 0, 0, -1, -1, -1, -1, 1});
        for (UUID uuid : TIMER_CHARACTERISTIC_UUIDS) {
            // time 0 (8 bytes), period 86400 (4 bytes), colour, intensity and enabled 0
            _characteristic(TIMER_SERVICE_UUID, uuid, ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN).putInt(8, 86400).array());
        }
    }

    /**
     * The bytes the light holds in the characteristic, or the descriptor, with this UUID.
     */
    public byte[] value(UUID uuid) {
        for (BluetoothGattService service : _services.values()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(uuid)) {
                    return characteristic.getValue();
                }
                if (characteristic.getDescriptor(uuid) != null) {
                    return characteristic.getDescriptor(uuid).getValue();
                }
            }
        }
        return null;
    }

    private BluetoothGattCharacteristic _characteristic(UUID serviceUuid, UUID uuid, byte[] value) {
        if (!_services.containsKey(serviceUuid)) {
            _services.put(serviceUuid, new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        _services.get(serviceUuid).addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * The phone's BluetoothDevice for this light, named as the light is and answering connectGatt.
     */
    private BluetoothDevice _device() {
        BluetoothDevice device = _adapter.getRemoteDevice(_address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(new String(_name.getValue(), StandardCharsets.US_ASCII));
        shadowDevice.setGattConnectionInterceptor(this::_connect);
        return device;
    }

    /**
     * AD structures: the complete list of 16-bit service UUIDs (0x03), then the complete local
     * name (0x09), which is the name the light holds now. The light goes off with the phone it was
     * switched on for: each Robolectric test has a new adapter.
     */
    private void _advertise() {
        if (BluetoothAdapter.getDefaultAdapter() != _adapter) {
            _advertising.cancel(false);
            return;
        }
        byte[] name = _name.getValue();
        ByteBuffer record = ByteBuffer.allocate(2 + 2 * _services.size() + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) (1 + 2 * _services.size())).put((byte) 0x03);
        for (UUID uuid : _services.keySet()) {
            record.putShort((short) (uuid.getMostSignificantBits() >>> 32));
        }
        record.put((byte) (1 + name.length)).put((byte) 0x09).put(name);

        BluetoothDevice device = _device();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(_adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record.array());
        }
    }

    /**
     * Runs inside connectGatt, once the shadow has made the gatt with the app's callback. The
     * shadow serves discovery, reads (the characteristic's value) and writes (the value the app
     * set on it) from the light's own services; the light puts itself between the shadow and the
     * app's callback, and reports the connection.
     */
    private void _connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        for (BluetoothGattService service : _services.values()) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(_rgbi);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                _answer(gatt, () -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                _answer(gatt, () -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                _answer(gatt, () -> app.onCharacteristicRead(gatt, characteristic, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                _answer(gatt, () -> app.onCharacteristicWrite(gatt, characteristic, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                _answer(gatt, () -> app.onDescriptorWrite(gatt, descriptor, status));
            }
        });
        shadowGatt.notifyConnection(_address);
    }

    private static void _answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static void _answer(BluetoothGatt gatt, Runnable answer) {
        _answer(() -> {
            if (!shadowOf(gatt).isClosed()) {
                answer.run();
            }
        });
    }
}
