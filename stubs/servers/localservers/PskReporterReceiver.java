package localservers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for PSK Reporter's report collector (report.pskreporter.info, UDP 4739): it records
 * every datagram it receives, in order, for a test to read.
 */
public final class PskReporterReceiver implements AutoCloseable {
    private final DatagramSocket socket;
    private final List<byte[]> datagrams = new ArrayList<>();

    PskReporterReceiver(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread receiver = new Thread(this::receive, "psk-reporter-stand-in");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive() {
        byte[] buffer = new byte[65_535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketException closed) {
                return;
            } catch (IOException failed) {
                continue;
            }
            synchronized (datagrams) {
                datagrams.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                datagrams.notifyAll();
            }
        }
    }

    /** Waits up to timeoutMillis for count datagrams and returns those received by then. */
    public List<byte[]> awaitDatagrams(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (datagrams) {
            while (datagrams.size() < count && System.currentTimeMillis() < deadline) {
                datagrams.wait(Math.max(1L, deadline - System.currentTimeMillis()));
            }
            return new ArrayList<>(datagrams);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
