package it.madein.beaconattitude;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Plays real Eddystone-URL advertisements to the scan callbacks that the app registered on
 * Robolectric's Bluetooth LE scanner (the radio's stand-in).
 */
final class Radio {

    static void enable(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The advertisement of an Eddystone-URL beacon: flags, the Eddystone service and its URL frame. */
    static byte[] eddystoneUrl(String url) {
        boolean https = url.startsWith("https://");
        byte[] rest = url.substring(https ? 8 : 7).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xAA, (byte) 0xFE});
        out.writeBytes(new byte[] {(byte) (6 + rest.length), 0x16, (byte) 0xAA, (byte) 0xFE, 0x10, (byte) 0xEB,
                (byte) (https ? 3 : 2)});
        out.writeBytes(rest);
        return out.toByteArray();
    }

    /** Hands one advertisement from the device at mac to every scan now running. */
    static void advertise(String mac, String url) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(eddystoneUrl(url)),
                -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
