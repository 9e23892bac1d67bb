/*
 * Keeps one BLE GATT connection to a lighting device in step with a cached model of its colour and
 * intensity (RGBI), motion sensor (PIR), six daily timers, name and clock. Discovery callbacks
 * store the characteristics of five known services. Once all five are seen,
 * sendInitialCommunication seeds the clock and next daylight-saving change and queues reads of
 * RGBI, PIR and the six timers. Every GATT read and write passes through one FIFO run on a
 * single-thread executor: only the head is in flight, and each completion callback pops it and
 * starts the next. Reads decode into _rgbi, _pir and _timers, which the getters return, while
 * setters replace the cache and queue encoded writes.
 */
package ca.bridarex.aumi.sdk.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Pir;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.sdk.aumi.Timer;
import ca.bridarex.aumi.sdk.aumi.TimerType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BluetoothLEAumiService implements BluetoothLEService, AumiService {
    /**
     * Minimum gap between RGBI writes; setRgbi and _drainRgbiQueue schedule the next drain this
     * far ahead.
     */
    private static final long THROTTLE = 200; // milliseconds

    /**
     * Matched with equals in didDiscoverServiceAndCharacteristics; each match raises
     * _serviceCount, and the fifth match starts initial communication.
     */
    public static UUID RGBI_SERVICE_UUID = UUID.fromString("00000100-0000-1000-8000-00805f9b34fb");
    public static UUID NAME_SERVICE_UUID = UUID.fromString("00000200-0000-1000-8000-00805f9b34fb");
    public static UUID TIME_SERVICE_UUID = UUID.fromString("00000300-0000-1000-8000-00805f9b34fb");
    public static UUID PIR_SERVICE_UUID = UUID.fromString("00000400-0000-1000-8000-00805f9b34fb");
    public static UUID TIMER_SERVICE_UUID = UUID.fromString("00000500-0000-1000-8000-00805f9b34fb");

    /**
     * Looked up inside the matching service only; a lookup that finds nothing leaves the stored
     * field null.
     */
    public static UUID RGBI_CHARACTERISTIC_UUID = UUID.fromString("00000110-0000-1000-8000-00805f9b34fb");
    public static UUID NAME_CHARACTERISTIC_UUID = UUID.fromString("00000210-0000-1000-8000-00805f9b34fb");
    public static UUID TIME_CHARACTERISTIC_UUID = UUID.fromString("00000310-0000-1000-8000-00805f9b34fb");
    public static UUID TIME_OF_NEXT_DST_CHARACTERISTIC_UUID = UUID.fromString("00000320-0000-1000-8000-00805f9b34fb");
    public static UUID AMOUNT_OF_DST_OFFSET_CHARACTERISTIC_UUID = UUID.fromString("00000330-0000-1000-8000-00805f9b34fb");
    public static UUID PIR_CHARACTERISTIC_UUID = UUID.fromString("00000410-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    public static UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * List position gives the slot: element i is timer slot i+1, the same index used by
     * _timerCharacteristics and _timers.
     */
    public static List<UUID> TIMER_CHARACTERISTIC_UUIDS = new ArrayList<>();
    static {
        TIMER_CHARACTERISTIC_UUIDS.add(UUID.fromString("00000510-0000-1000-8000-00805f9b34fb"));
        TIMER_CHARACTERISTIC_UUIDS.add(UUID.fromString("00000520-0000-1000-8000-00805f9b34fb"));
        TIMER_CHARACTERISTIC_UUIDS.add(UUID.fromString("00000530-0000-1000-8000-00805f9b34fb"));
        TIMER_CHARACTERISTIC_UUIDS.add(UUID.fromString("00000540-0000-1000-8000-00805f9b34fb"));
        TIMER_CHARACTERISTIC_UUIDS.add(UUID.fromString("00000550-0000-1000-8000-00805f9b34fb"));
        TIMER_CHARACTERISTIC_UUIDS.add(UUID.fromString("00000560-0000-1000-8000-00805f9b34fb"));
    }
    /**
     * Every queued operation runs against this connection; it also supplies the initial device
     * name.
     */
    private BluetoothGatt _gatt;

    /**
     * Both timer lists are pre-filled with six entries so that set(index) in discovery, setTimers
     * and reads never goes out of range. The null characteristics remain until the timer service
     * is discovered, and each default Timer stands for an empty slot.
     */
    public BluetoothLEAumiService(BluetoothGatt gatt) {
        _gatt = gatt;
        _deviceName = gatt.getDevice().getName();
        _executor = Executors.newSingleThreadExecutor();
        _executorForRgbi = Executors.newSingleThreadScheduledExecutor();

        for(int i = 0; i < 6; i++) {
            _timerCharacteristics.add(null);
            _timers.add(new Timer());
        }
    }

    // AumiService
    private boolean _sendingInitialCommunication = false;
    /**
     * Lets sendInitialCommunication queue its work at most once per instance, whereas
     * _sendingInitialCommunication is cleared again once the reads have finished.
     */
    private boolean _sentInitialCommunication = false;
    /**
     * Starts as the name the GATT device reports; setDeviceName replaces it locally before the
     * write reaches the device.
     */
    private String _deviceName;
    private BluetoothGattCharacteristic _nameCharacteristic;
    private BluetoothGattCharacteristic _timeCharacteristic;
    private BluetoothGattCharacteristic _timeOfNextDstCharacteristic;
    private BluetoothGattCharacteristic _amountOfDstOffsetCharacteristic;
    private BluetoothGattCharacteristic _pirCharacteristic;
    private BluetoothGattCharacteristic _rgbiCharacteristic;
    private List<BluetoothGattCharacteristic> _timerCharacteristics = new ArrayList<>();
    /**
     * Returned by getRgbi; setRgbi and every RGBI read or notification replace it with a new
     * object and never change it in place.
     */
    private Rgbi _rgbi = new Rgbi();
    /**
     * Indexed like _timerCharacteristics; a Timer whose trigger is 0 counts as empty for
     * getTimers.
     */
    private List<Timer> _timers = new ArrayList<>();
    private Pir _pir = new Pir();

    @Override
    public boolean isSendingInitialCommunication() {
        return _sendingInitialCommunication;
    }

    @Override
    public String getDeviceName() {
        return _deviceName;
    }

    @Override
    public Rgbi getRgbi() {
        return _rgbi;
    }

    /**
     * Builds a new list of the non-null slots whose trigger is non-zero, so the result can hold
     * fewer than six timers and positions stop matching slot numbers. For example, triggers [0,
     * 480, 0, 0, 0, 0] yield a single element, the 480 timer. A timer set for minute 0 is left out
     * as well.
     */
    @Override
    public List<Timer> getTimers() {
        List<Timer> result = new ArrayList<>();
        for(Timer timer : _timers) {
            if(timer != null && timer.getTimerTrigger() != 0) {
                result.add(timer);
            }
        }

        return result;
    }

    @Override
    public Pir getPir() {
        return _pir;
    }

    @Override
    public boolean setDeviceName(String deviceName) {
        _deviceName = deviceName;
        _addCharacteristicWriteToQueue(_nameCharacteristic, deviceName.getBytes(Charset.forName("US-ASCII")));

        return true;
    }

    /**
     * Index 0 is set once RGBI has been read, index 1 once PIR has been read and index 2 once the
     * last of the six timers has been read.
     */
    private boolean[] _characteristicReads = new boolean[3];
    /**
     * Throttle state for RGBI writes. 0 means idle. 1 means a write went out within the last
     * THROTTLE ms and nothing newer is waiting. 2 means a newer value arrived in that window and
     * the next drain will send it. It changes only inside synchronized methods.
     */
    private int _pendingRgbiWrite = 0;

    /**
     * Runs only the delayed _drainRgbiQueue calls, apart from _executor, which owns the command
     * queue.
     */
    private ScheduledExecutorService _executorForRgbi;

    @Override
    public synchronized boolean setRgbi(Rgbi rgbi) {
        if(!_rgbi.equals(rgbi)) {
            _rgbi = rgbi;

            if(_pendingRgbiWrite == 0) {
                _writeRgbi();
                _pendingRgbiWrite = 1;

                _executorForRgbi.schedule(new Runnable() {

                    @Override
                    public void run() {
                        _drainRgbiQueue();
                    }
                }, THROTTLE, TimeUnit.MILLISECONDS);
            }
            else if(_pendingRgbiWrite == 1) {
                _pendingRgbiWrite = 2;
            }
            else if(_pendingRgbiWrite == 2) {
                // already in queue to be written; do nothing.
            }
        }

        return true;
    }

    /**
     * Reads _rgbi at call time, so a deferred write carries the newest value. Each channel is
     * lowered from 255 to 254 because the PIR and timer decoders treat 255 as "no value". The
     * bytes go out as red, green, blue, intensity, which matches the offsets 0 to 3 the RGBI
     * decoder reads.
     */
    private void _writeRgbi() {
        int red = _rgbi.getColor().getRed();
        int blue = _rgbi.getColor().getBlue();
        int green = _rgbi.getColor().getGreen();
        int intensity = _rgbi.getIntensity();

        if(red == 255) red = 254;
        if(blue == 255) blue = 254;
        if(green == 255) green = 254;
        if(intensity == 255) intensity = 254;

        byte[] data = {
                (byte)red,
                (byte)green,
                (byte)blue,
                (byte)intensity
        };
        _addCharacteristicWriteToQueue(_rgbiCharacteristic, data);
    }

    /**
     * Runs THROTTLE ms after each write. If a newer value waited (state 2), it sends that value
     * and schedules itself again, keeping the chain alive. If nothing waited (state 1), it returns
     * to idle so the next setRgbi writes immediately. In state 0 it does nothing.
     */
    private synchronized void _drainRgbiQueue() {
        if(_pendingRgbiWrite == 2) {
            _writeRgbi();
            _pendingRgbiWrite = 1;

            _executorForRgbi.schedule(new Runnable() {

                @Override
                public void run() {
                    _drainRgbiQueue();
                }
            }, THROTTLE, TimeUnit.MILLISECONDS);
        }
        else if(_pendingRgbiWrite == 1) {
            _pendingRgbiWrite = 0;
        }
    }

    /**
     * Queues the clock value only; true does not mean the device accepted it.
     */
    public boolean seedTime(long secondsSince1970) {
        _writeTime(secondsSince1970);

        return true;
    }

    /**
     * Eight-byte little-endian signed seconds since 1970; for example, 1 second is sent as 01 00
     * 00 00 00 00 00 00.
     */
    private void _writeTime(long secondsSince1970) {
        byte[] data = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putLong(secondsSince1970);

        _addCharacteristicWriteToQueue(_timeCharacteristic, data);
    }

    public boolean seedNextDaylightSavingsTime(long secondsSince1970, int amountInSeconds) {
        _writeDst(secondsSince1970, amountInSeconds);

        return true;
    }

    /**
     * Queues two separate writes in this order: the change instant as 8 little-endian bytes, then
     * the offset as a 4-byte little-endian int. For example, -3600 is sent as F0 F1 FF FF.
     */
    private void _writeDst(long secondsSince1970, int amountInSeconds) {
        byte[] nextDstData = new byte[8];
        ByteBuffer nextDstBuf = ByteBuffer.wrap(nextDstData);
        nextDstBuf.order(ByteOrder.LITTLE_ENDIAN);

        nextDstBuf.putLong(secondsSince1970);

        byte[] dstOffsetData = new byte[4];
        ByteBuffer dstOffsetBuf = ByteBuffer.wrap(dstOffsetData);
        dstOffsetBuf.order(ByteOrder.LITTLE_ENDIAN);

        dstOffsetBuf.putInt(amountInSeconds);

        _addCharacteristicWriteToQueue(_timeOfNextDstCharacteristic, nextDstData);
        _addCharacteristicWriteToQueue(_amountOfDstOffsetCharacteristic, dstOffsetData);
    }

    @Override
    public boolean setTimers(List<Timer> timers) {
        // See if we have to clear timers after 'timers' is set.
        int idx = 0;
        for(Timer timer : timers) {
            _timers.set(idx, timer);
            idx++;
        }

        if(idx < 6) {
            // we can't literally delete timers, so just set all of the timers
            // that haven't been set back to 0.
            for(int i = idx; i < 6; i++) {
                _timers.set(i, new Timer());
            }
        }

        // Slot numbers here start at 1 to suit _getTimerCharacteristic; the size of the caller's
        // list decides between a real and a blank encoding.
        for(int i = 1; i <= 6; i++) {
            if(timers.size() >= i) {
                _writeTimer(i, _timers.get(i - 1));
            }
            else {
                _writeBlankTimer(i);
            }
        }

        return true;
    }

    /**
     * Maps a slot number starting at 1 to its characteristic, which is null if the timer service
     * was never discovered.
     */
    private void _writeTimer(int idx, Timer timer) {
        _writeTimer(_getTimerCharacteristic(idx), timer);
    }

    /**
     * Turns a trigger given in minutes after local midnight into an absolute epoch second, today
     * or tomorrow, with a daily period of 86400 s. The layout is 17 bytes: 8 for the time, 4 for
     * the period, then red, green, blue, intensity and enabled at offsets 12 to 16, which are the
     * offsets the timer decoder reads. For example, trigger 480 (08:00) written at 09:30 local
     * goes out as tomorrow at 08:00.
     */
    private void _writeTimer(BluetoothGattCharacteristic timerCharacteristic, Timer timer)
    {
        // expect: timerTrigger, timerType, rgbi?, enabled?

        Calendar calendar = Calendar.getInstance();
        // Clearing the time fields of a Calendar in the default zone gives today's local midnight
        // in epoch milliseconds.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startOfToday = calendar.getTimeInMillis();
        long trigger = startOfToday + timer.getTimerTrigger() * 60 * 1000;
        long now = System.currentTimeMillis();
        // A trigger that lands exactly on the current millisecond stays today; only a strictly
        // earlier one moves to tomorrow.
        if(trigger < now) {
            // If the trigger is in the past, then assume that they really meant tomorrow.
            trigger += 86400000L; // add 24 hours' worth of milliseconds.
        }

        long time = trigger / 1000;
        int period = 86400;
        // An Off timer, or a missing Rgbi or colour, is sent as 255 in all three channels, which the
        // read path turns back into a null colour.
        int red = timer.getTimerType() != TimerType.Off && timer.getRgbi() != null && timer.getRgbi().getColor() != null ? (timer.getRgbi().getColor().getRed() == 255 ? 254 : timer.getRgbi().getColor().getRed()): 255;
        int green = timer.getTimerType() != TimerType.Off && timer.getRgbi() != null && timer.getRgbi().getColor() != null ? (timer.getRgbi().getColor().getGreen() == 255 ? 254 : timer.getRgbi().getColor().getGreen()) : 255;
        int blue = timer.getTimerType() != TimerType.Off && timer.getRgbi() != null && timer.getRgbi().getColor() != null ? (timer.getRgbi().getColor().getBlue() == 255 ? 254 : timer.getRgbi().getColor().getBlue()) : 255;
        // An Off timer sends intensity 0, which together with 255 in all three colour bytes forms
        // the 255,255,255,0 pattern the decoder reads back as TimerType.Off. An On timer with no
        // Rgbi or with intensity -1 sends 255. For example, On with a null colour and intensity
        // 100 is sent as 255,255,255,100 and read back as On with a null colour and intensity 100.
        int intensity = timer.getTimerType() == TimerType.Off ? 0 : ( (timer.getRgbi() != null && timer.getRgbi().getIntensity() != -1 ? (timer.getRgbi().getIntensity() == 255 ? 254 : timer.getRgbi().getIntensity()) : 255));
        int enabled = timer.isEnabled() ? 1 : 0;

        // 8 bytes of time, 4 of period and 5 single bytes make 17.
        byte[] data = new byte[17];

        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putLong(time);
        buf.putInt(period);
        buf.put((byte)red);
        buf.put((byte)green);
        buf.put((byte)blue);
        buf.put((byte)intensity);
        buf.put((byte)enabled);

        _addCharacteristicWriteToQueue(timerCharacteristic, data);
    }

    private void _writeBlankTimer(int idx)
    {
        _writeBlankTimer(_getTimerCharacteristic(idx));
    }

    /**
     * A blank slot sends time 0, zero in every channel and disabled. Read back, its trigger stays
     * 0 because no zone shift is applied, the colour is (0,0,0) and the type is On, so getTimers
     * drops it.
     */
    private void _writeBlankTimer(BluetoothGattCharacteristic timerCharacteristic)
    {
        int time = 0;
        int period = 86400;
        int red = 0;
        int green = 0;
        int blue = 0;
        int intensity = 0;
        int enabled = 0;

        byte[] data = new byte[17];

        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putLong(time);
        buf.putInt(period);
        buf.put((byte)red);
        buf.put((byte)green);
        buf.put((byte)blue);
        buf.put((byte)intensity);
        buf.put((byte)enabled);

        _addCharacteristicWriteToQueue(timerCharacteristic, data);
    }

    /**
     * Slot numbers start at 1; slot 0 or slot 7 throws IndexOutOfBoundsException.
     */
    private BluetoothGattCharacteristic _getTimerCharacteristic(int idx) {
        return _timerCharacteristics.get(idx - 1);
    }

    @Override
    public boolean setPir(Pir pir) {
        if(!_pir.equals(pir)) {
            _pir = pir;
            if(_pir.isEnabled() && _pir.getDuration() == 0) {
                _pir = new Pir(2, _pir.getRgbi(), _pir.isEnabled());
            }
            _writePir();
        }

        return true;
    }

    /**
     * The 9-byte layout is a 4-byte little-endian duration followed by red, green, blue, intensity
     * and enabled, which are the offsets 4 to 8 the PIR decoder reads. A missing Rgbi or colour
     * sends 255 in the colour bytes, a missing Rgbi or intensity -1 sends 255 as intensity, and a
     * real 255 is lowered to 254. For example, a PIR with no Rgbi sends four 255 bytes and is read
     * back with a null Rgbi.
     */
    private void _writePir()
    {
        long duration = _pir.getDuration();
        int red = _pir.getRgbi() != null && _pir.getRgbi().getColor() != null ? (_pir.getRgbi().getColor().getRed() == 255 ? 254 : _pir.getRgbi().getColor().getRed()) : 255;
        int green = _pir.getRgbi() != null && _pir.getRgbi().getColor() != null ? (_pir.getRgbi().getColor().getGreen() == 255 ? 254 : _pir.getRgbi().getColor().getGreen()) : 255;
        int blue = _pir.getRgbi() != null && _pir.getRgbi().getColor() != null ? (_pir.getRgbi().getColor().getBlue() == 255 ? 254 : _pir.getRgbi().getColor().getBlue()) : 255;
        int intensity = _pir.getRgbi() != null && _pir.getRgbi().getIntensity() != -1 ? (_pir.getRgbi().getIntensity() == 255 ? 254 : _pir.getRgbi().getIntensity()) : 255;
        int enabled = _pir.isEnabled() ? 1 : 0;

        byte[] data = new byte[9];

        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putInt((int)duration); // truncation here.
        buf.put((byte)red);
        buf.put((byte)green);
        buf.put((byte)blue);
        buf.put((byte)intensity);
        buf.put((byte)enabled);

        _addCharacteristicWriteToQueue(_pirCharacteristic, data);
    }

    /**
     * Counts recognised services as they are discovered, including repeats of the same UUID. Only
     * reaching exactly 5 starts initial communication, and nothing here resets the counter.
     */
    private int _serviceCount = 0;

    // BluetoothLEService
    @Override
    public boolean didDiscoverServiceAndCharacteristics(BluetoothGattService service) {
        Log.i("BluetoothLEAumiService", "didDiscoverServiceAndCharacteristics: " + service.getUuid());
        if(service.getUuid().equals(RGBI_SERVICE_UUID)) {
            _rgbiCharacteristic = service.getCharacteristic(RGBI_CHARACTERISTIC_UUID);

            if(_rgbiCharacteristic != null) {
                // RGBI is the only characteristic that gets notifications; those arrive through
                // didReceiveUpdateValueForCharacteristic once its client configuration descriptor
                // asks the device for them.
                if(!_gatt.setCharacteristicNotification(_rgbiCharacteristic, true)) {
                    Log.w("BluetoothLEAumiService", "Characteristic notification setup failed");
                }
                // Queued before any initial-communication operation, because that work is queued
                // only after all five services have been handled and the single executor keeps
                // submission order.
                BluetoothGattDescriptor descriptor = _rgbiCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                if(descriptor != null) {
                    _addDescriptorWriteToQueue(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }

            _serviceCount++;
        }
        else if(service.getUuid().equals(NAME_SERVICE_UUID)) {
            _nameCharacteristic = service.getCharacteristic(NAME_CHARACTERISTIC_UUID);
            _serviceCount++;
        }
        else if(service.getUuid().equals(TIME_SERVICE_UUID)) {
            _timeCharacteristic = service.getCharacteristic(TIME_CHARACTERISTIC_UUID);
            _timeOfNextDstCharacteristic = service.getCharacteristic(TIME_OF_NEXT_DST_CHARACTERISTIC_UUID);
            _amountOfDstOffsetCharacteristic = service.getCharacteristic(AMOUNT_OF_DST_OFFSET_CHARACTERISTIC_UUID);
            _serviceCount++;
        }
        else if(service.getUuid().equals(PIR_SERVICE_UUID)) {
            _pirCharacteristic = service.getCharacteristic(PIR_CHARACTERISTIC_UUID);
            _serviceCount++;
        }
        else if(service.getUuid().equals(TIMER_SERVICE_UUID)) {
            _timerCharacteristics.set(0, service.getCharacteristic(TIMER_CHARACTERISTIC_UUIDS.get(0)));
            _timerCharacteristics.set(1, service.getCharacteristic(TIMER_CHARACTERISTIC_UUIDS.get(1)));
            _timerCharacteristics.set(2, service.getCharacteristic(TIMER_CHARACTERISTIC_UUIDS.get(2)));
            _timerCharacteristics.set(3, service.getCharacteristic(TIMER_CHARACTERISTIC_UUIDS.get(3)));
            _timerCharacteristics.set(4, service.getCharacteristic(TIMER_CHARACTERISTIC_UUIDS.get(4)));
            _timerCharacteristics.set(5, service.getCharacteristic(TIMER_CHARACTERISTIC_UUIDS.get(5)));
            _serviceCount++;
        }

        boolean result = false;
        // A later sixth match leaves the count above five, so it returns false and does not start
        // initial communication again.
        if(_serviceCount == 5) {
            sendInitialCommunication();
            result = true;
        }

        return result;
    }


    @Override
    public void didReceiveUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
        _didReadCharacteristic(characteristic);
    }

    /**
     * Each completion callback removes the head operation and starts the next one; a write
     * completion has no value to decode.
     */
    @Override
    public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
        _popQueue();
    }

    @Override
    public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {
        _popQueue();
    }

    @Override
    public void didReadValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
        _didReadCharacteristic(characteristic);
        _popQueue();
    }

    @Override
    public void didReadValueForDescriptor(BluetoothGattDescriptor descriptor) {
        _popQueue();
    }

    /**
     * Runs once per instance. It seeds the clock with the current epoch seconds and the next
     * daylight-saving change, then queues reads of RGBI, PIR and timers 1 to 6 in that order. The
     * queue keeps this order, so the time writes finish before any read and the read of slot 6
     * comes last.
     */
    public void sendInitialCommunication() {
        if(!_sentInitialCommunication) {
            _sendingInitialCommunication = true;
            _sentInitialCommunication = true;
            long msSince1970 = System.currentTimeMillis();

            // Find the next daylight saving transition, hour by hour over a year.
            long nextDst = 0;
            int amountInSeconds = 0;

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long startOfToday = calendar.getTimeInMillis();

            // Probes hour by hour from local midnight for 8760 hours. The first hour whose
            // daylight-saving state differs from midnight's is taken as the change: +3600 when
            // entering, -3600 when leaving, whatever the zone's real saving. In a zone with no
            // change the loop ends with nextDst at midnight plus 8759 hours and amount 0.
            boolean isDst = TimeZone.getDefault().inDaylightTime(new Date(startOfToday));
            for (int i = 0; i < 24 * 365; i++) {
                nextDst = startOfToday + i * 60L * 60 * 1000;
                boolean nextIsDst = TimeZone.getDefault().inDaylightTime(new Date(nextDst));

                if (isDst && !nextIsDst) {
                    amountInSeconds = -3600;
                    break;
                } else if (!isDst && nextIsDst) {
                    amountInSeconds = 3600;
                    break;
                }
            }

            Log.i("AumiTrace", "Current Day is " +  startOfToday / 1000);
            Log.i("AumiTrace", "Next DST is " +  nextDst / 1000);
            Log.i("AumiTrace", "DST Offset is " + amountInSeconds);

            seedTime(msSince1970 / 1000);
            seedNextDaylightSavingsTime(nextDst / 1000, amountInSeconds);
            _addCharacteristicReadToQueue(_rgbiCharacteristic);
            _addCharacteristicReadToQueue(_pirCharacteristic);

            for (int i = 0; i < 6; i++) {
                _addCharacteristicReadToQueue(_timerCharacteristics.get(i));
            }
        }
    }

    @Override
    public boolean doDisconnectCommunication() {
        return false;
    }

    /**
     * The single thread that owns _btleCommandQueue. Every add and pop runs on it, so the
     * LinkedList is touched by one thread only and operations keep the order they were submitted
     * in.
     */
    private Executor _executor;
    /**
     * The head is the operation currently in flight on the GATT and the rest wait behind it; only
     * _popQueue removes entries, once per completion callback.
     */
    private Queue<BluetoothLEOperation> _btleCommandQueue = new LinkedList<>();

    /**
     * Adds a read and starts it at once only if the queue was empty, meaning nothing is in flight;
     * otherwise _popQueue starts it later. The synchronized covers only the submission, and the
     * work runs later on the executor.
     */
    private synchronized void _addCharacteristicReadToQueue(final BluetoothGattCharacteristic characteristic) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _btleCommandQueue.add(new BluetoothLEOperation(characteristic));
                if(_btleCommandQueue.size() == 1) {
                    _gatt.readCharacteristic(characteristic);

                }
            }
        });

    }

    /**
     * setValue is called only when this write reaches the head, here or in _popQueue. Several
     * queued writes may share one characteristic object, such as two RGBI writes, and setting the
     * value earlier would let a later value overwrite an earlier one before it is sent.
     */
    private synchronized void _addCharacteristicWriteToQueue(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _btleCommandQueue.add(new BluetoothLEOperation(characteristic, value));
                if(_btleCommandQueue.size() == 1) {
                    characteristic.setValue(value);
                    _gatt.writeCharacteristic(characteristic);
                }
            }
        });
    }

    /**
     * The descriptor version of the write queue; here it carries the notification-enable write for
     * RGBI.
     */
    private synchronized void _addDescriptorWriteToQueue(final BluetoothGattDescriptor descriptor, final byte[] value) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _btleCommandQueue.add(new BluetoothLEOperation(descriptor, value));
                if(_btleCommandQueue.size() == 1) {
                    descriptor.setValue(value);
                    _gatt.writeDescriptor(descriptor);
                }
            }
        });

    }

    /**
     * Removes the finished head and starts the next operation, loading its stored value into the
     * shared characteristic or descriptor just before the write. On an empty queue it does
     * nothing.
     */
    private synchronized void _popQueue() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {

                if (_btleCommandQueue.size() != 0) {
                    _btleCommandQueue.remove();
                    // Peek to make sure that the entry didn't trigger any more commands to fill the queue.
                    if (_btleCommandQueue.size() > 0) {
                        BluetoothLEOperation operation = _btleCommandQueue.element();
                        // advance the operation
                        if (operation.getDescriptor() != null) {
                            if (operation.getOperationType() == BluetoothLEOperationType.Read) {
                                _gatt.readDescriptor(operation.getDescriptor());
                            } else {
                                operation.getDescriptor().setValue(operation.getValue());
                                _gatt.writeDescriptor(operation.getDescriptor());
                            }
                        } else if (operation.getCharacteristic() != null) {
                            if (operation.getOperationType() == BluetoothLEOperationType.Read) {
                                _gatt.readCharacteristic(operation.getCharacteristic());
                            } else {
                                operation.getCharacteristic().setValue(operation.getValue());
                                _gatt.writeCharacteristic(operation.getCharacteristic());
                            }
                        }
                    }
                }
            }
        });
    }

    private int unsignedIntFromByteArray(byte[] bytes) {
        int res = 0;
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                res = res * 10 + (bytes[i] & 0xff);
            }
        }
        return res;
    }

    /**
     * Matches by object identity against the characteristics kept from discovery. A characteristic
     * that matches none of them changes no cache and only reaches the completion check.
     */
    private void _didReadCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if(characteristic == this._rgbiCharacteristic) {
            // The four RGBI bytes are read as uint8 at offsets 0 to 3, and 255 is not treated as a
            // special value here.
            int red = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int green = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            int blue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            int intensity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);


            this._rgbi = new Rgbi(new Color(red, green, blue), intensity);
            this._characteristicReads[0] = true;
        }
        else if(characteristic == this._pirCharacteristic) {
            // The first 4 bytes are a little-endian signed duration. If all four RGBI bytes are
            // 255 the Rgbi is null; if only the three colour bytes are 255 the Rgbi has a null
            // colour; otherwise it is full. For example, 255,255,255,80 gives Rgbi(null, 80).
            ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
            bb.order(ByteOrder.LITTLE_ENDIAN);

            int duration = bb.getInt();
            int red = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            int green = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
            int blue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            int intensity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);

            Rgbi rgbi;
            if(red == 255 && green == 255 && blue == 255 && intensity == 255) {
                rgbi = null;
            }
            else if(red == 255 && green == 255 && blue == 255) {
                rgbi = new Rgbi(null, intensity);
            }
            else {
                rgbi = new Rgbi(new Color(red, green, blue), intensity);
            }

            int enabled = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);

            this._pir = new Pir(duration, rgbi, enabled != 0);
            this._characteristicReads[1] = true;
        }
        else if(this._timerCharacteristics.contains(characteristic)) {
            int idx = this._timerCharacteristics.indexOf(characteristic);

            ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // The stored value is epoch seconds. Adding the zone offset in effect now gives local
            // wall time, and taking minutes modulo 1440 gives minutes after local midnight, the
            // unit _writeTimer takes. For example, at UTC-5 a stored instant of 13:00 UTC gives
            // ((t - 18000) / 60) % 1440 = 480, which is 08:00. A trigger of 0 is left unshifted so
            // blank slots read back as 0.
            long trigger = bb.getLong();
            if(trigger != 0) {
                trigger += TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            }
            int adjustedTrigger = (int) ((trigger / 60) % 1440);

            int red = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
            int green = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
            int blue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 14);
            int intensity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15);
            int enabled = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 16);

            // If all four bytes are 255 the Rgbi is null, and if only the colour bytes are 255 the
            // colour is null. The pattern 255,255,255,0, which _writeTimer sends for Off, becomes
            // TimerType.Off, and every other pattern becomes On.
            Rgbi rgbi;
            if(red == 255 && green == 255 && blue == 255 && intensity == 255) {
                rgbi = null;
            }
            else {
                rgbi = new Rgbi((red == 255 && green == 255 && blue == 255) ? null : new Color(red, green, blue), intensity);
            }

            if(red == 255 && green == 255 && blue == 255 && intensity == 0) {
                this._timers.set(idx, new Timer(adjustedTrigger, TimerType.Off, rgbi, enabled != 0));
            }
            else
            {
                this._timers.set(idx, new Timer(adjustedTrigger, TimerType.On, rgbi, enabled != 0));
            }
            // The timers are read last, in slot order.
            if(idx == 5) {
                this._characteristicReads[2] = true;
            }
        }

        // initial communication is done once the RGBI, PIR and timer values have been read.
        Log.i("AumiTrace", "R1: " + _characteristicReads[0] + "; R2: " + _characteristicReads[1] + "; " + _sendingInitialCommunication);
        // Incoming notifications can also reach this point, so the flag clears on the first moment
        // all three reads have been seen.
        if(_characteristicReads[0] && _characteristicReads[1] && _characteristicReads[2] && _sendingInitialCommunication) {
            _sendingInitialCommunication = false;
        }
    }

    /**
     * Decides whether _popQueue issues a GATT read or a write.
     */
    private enum BluetoothLEOperationType {
        Read,
        Write
    }

    /**
     * One queued GATT request. Each constructor sets either a characteristic or a descriptor but
     * never both, and _popQueue checks the descriptor first. The value is null for reads.
     */
    private static class BluetoothLEOperation {
        private BluetoothLEOperationType _operationType;
        private BluetoothGattCharacteristic _characteristic;
        private byte[] _value;
        private BluetoothGattDescriptor _descriptor;

        private BluetoothLEOperation(BluetoothGattDescriptor descriptor) {
            this._operationType = BluetoothLEOperationType.Read;
            this._descriptor = descriptor;
            this._value = null;
        }

        private BluetoothLEOperation(BluetoothGattDescriptor descriptor, byte[] value) {
            this._operationType = BluetoothLEOperationType.Write;
            this._descriptor = descriptor;
            this._value = value;
        }

        private BluetoothLEOperation(BluetoothGattCharacteristic characteristic) {
            this._operationType = BluetoothLEOperationType.Read;
            this._characteristic = characteristic;
            this._value = null;
        }

        private BluetoothLEOperation(BluetoothGattCharacteristic characteristic, byte[] value) {
            this._operationType = BluetoothLEOperationType.Write;
            this._characteristic = characteristic;
            this._value = value;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return _characteristic;
        }

        public BluetoothGattDescriptor getDescriptor() {
            return _descriptor;
        }

        public byte[] getValue() {
            return _value;
        }

        public BluetoothLEOperationType getOperationType() {
            return _operationType;
        }
    }

    /**
     * SERVICE_ID is not declared in this class, so it comes from one of the implemented
     * interfaces.
     */
    @Override
    public String getId() {
        return SERVICE_ID;
    }
}
