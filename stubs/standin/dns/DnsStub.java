package dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Stand-in for the phone network's DNS server, which this machine lacks: a UDP server on loopback
 * that answers A queries for the names in its own small table (the names the app's DNS check asks
 * for, at documentation addresses) and NXDOMAIN for every other query.
 */
public class DnsStub {
    private static final String[] NAMES = {"www.java.com", "www.bing.com", "pool.ntp.org", "www.office.com",
            "www.weather.com", "www.whois.com", "www.github.com", "www.apache.org"};

    private final Map<Name, InetAddress> table = new HashMap<>();
    private final DatagramSocket socket;

    private DnsStub(String address, int port) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            table.put(Name.fromString(NAMES[i], Name.root), InetAddress.getByAddress(new byte[]{(byte) 192, 0, 2, (byte) (i + 1)}));
        }
        socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    /** Starts answering on the address and port given. */
    public static DnsStub start(String address, int port) throws IOException {
        DnsStub server = new DnsStub(address, port);
        Thread thread = new Thread(server::serve, "dns-stub");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] answer = answer(new Message(Arrays.copyOf(packet.getData(), packet.getLength())));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException malformed) {
                // a packet that is no DNS query gets no answer
            }
        }
    }

    private byte[] answer(Message query) {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        Record question = query.getQuestion();
        if (question == null) {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response.toWire();
        }
        response.addRecord(question, Section.QUESTION);
        InetAddress address = table.get(question.getName());
        if (question.getType() == Type.A && question.getDClass() == DClass.IN && address != null) {
            response.addRecord(new ARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
        } else {
            // Any other query gets NXDOMAIN here, even a listed name asked for another type. A
            // real DNS server answers that with NOERROR and no records.
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return response.toWire();
    }
}
