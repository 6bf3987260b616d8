/*
 * Stand-in for the "Well Well" pump monitor, a Bluetooth device that can't be had here. bond() pairs it
 * with Robolectric's shadow adapter under that name and a UUID. The socket that the app opens to it with
 * createInsecureRfcommSocketToServiceRecord is reached through MonitorSocket, a shadow of BluetoothSocket
 * that robolectric.properties installs: on connect the socket becomes the monitor's link, send() writes a
 * packet into it, answer() reads back what the app wrote, and drop() ends the link the way a real socket
 * does, so that the app's read fails with an IOException. Out of range (setInRange(false)) the connects
 * fail, and the monitor keeps those sockets so that one can see whether the app closed them.
 */
package tordavex.source.wellnow;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WellWellMonitor {
    public static final String NAME = "Well Well";
    public static final String ADDRESS = "00:06:66:4B:57:57";
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The monitor that the app's sockets reach: the last one bonded
    private static volatile WellWellMonitor bonded;

    private final BluetoothDevice device;
    private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private volatile MonitorSocket link;
    private volatile int linkCount;
    private volatile boolean inRange = true;
    private final CopyOnWriteArrayList<MonitorSocket> refused = new CopyOnWriteArrayList<>();

    private WellWellMonitor(BluetoothDevice device) {
        this.device = device;
    }

    /** Bonds a new monitor to the default adapter, which is switched on. */
    public static WellWellMonitor bond() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SERIAL_PORT)});
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(new HashSet<>(Collections.singleton(device)));
        bonded = new WellWellMonitor(device);
        return bonded;
    }

    /** Waits until the app has linked n times in all; false when it hasn't within the timeout. */
    public boolean awaitLinks(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while ((linkCount < n) || !linked()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    public boolean linked() {
        MonitorSocket socket = link;
        return (socket != null) && !socket.dropped && socket.realSocket.isConnected();
    }

    /** Writes one packet into the link. */
    public void send(byte[] packet) throws IOException {
        MonitorSocket socket = link;
        if ((socket == null) || socket.dropped) throw new IOException("No link to the app");
        socket.air.add(packet);
    }

    /** The next write of the app's, or null when none comes within five seconds. */
    public byte[] answer() throws InterruptedException {
        return answers.poll(5, TimeUnit.SECONDS);
    }

    /** Sends a packet and returns the app's answer to it. */
    public byte[] exchange(byte[] packet) throws IOException, InterruptedException {
        answers.clear();
        send(packet);
        return answer();
    }

    /** Ends the link: the app's read fails as it does when the monitor goes out of range. */
    public void drop() {
        MonitorSocket socket = link;
        if (socket != null) {
            socket.dropped = true;
            socket.air.add(new byte[0]);
        }
    }

    /** Out of range the app's connects fail. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** How many connects failed. */
    public int refusedCount() {
        return refused.size();
    }

    /** How many sockets whose connect failed the app left open. */
    public int refusedOpen() {
        int open = 0;
        for (MonitorSocket socket : refused) {
            if (!socket.closed) open++;
        }
        return open;
    }

    /** One packet written in hex, spaces allowed. */
    public static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] packet = new byte[digits.length() / 2];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return packet;
    }

    /** The app's end of a link to the monitor. */
    @Implements(BluetoothSocket.class)
    public static class MonitorSocket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket realSocket;
        private WellWellMonitor monitor;
        private final LinkedBlockingQueue<byte[]> air = new LinkedBlockingQueue<>();
        private volatile boolean dropped;
        private volatile boolean closed;
        private ByteArrayInputStream packet = new ByteArrayInputStream(new byte[0]);

        private final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xff);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (packet.available() == 0) {
                    if (dropped) throw new IOException("Connection reset by peer");
                    try {
                        packet = new ByteArrayInputStream(air.take());
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return packet.read(b, off, len);
            }
        };

        private final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (dropped || (monitor == null)) throw new IOException("Broken pipe");
                byte[] copy = new byte[len];
                System.arraycopy(b, off, copy, 0, len);
                monitor.answers.add(copy);
            }
        };

        @Override
        @Implementation
        protected void connect() throws IOException {
            WellWellMonitor target = bonded;
            if ((target == null) || (target.device != realSocket.getRemoteDevice()) || !target.inRange) {
                if (target != null) target.refused.add(this);
                throw new IOException("Device not in range");
            }
            super.connect();
            monitor = target;
            target.link = this;
            target.linkCount++;
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
        }

        @Override
        @Implementation
        protected InputStream getInputStream() {
            return input;
        }

        @Override
        @Implementation
        protected OutputStream getOutputStream() {
            return output;
        }
    }
}
