// Stand-in for the tracking server, which can't be had here: listens for UDP on 127.0.0.1 port
// 5555, where the app's "server" setting points, and prints each datagram it receives.
// Run it with: java stubs/TrackingServer.java
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TrackingServer {
    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(5555, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Tracking server listening on 127.0.0.1:5555");
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                System.out.println(packet.getAddress().getHostAddress() + ":" + packet.getPort() + " ["
                        + new String(packet.getData(), 0, packet.getLength(), "UTF-8") + "]");
            }
        }
    }
}
