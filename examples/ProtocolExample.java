/*
 * Builds a request from the three arguments and writes its encoded bytes from a client socket to a
 * server socket on the loopback interface. The accepted side reads and decodes the request, prints
 * it, and answers with a DONE status built from it, which travels back the same way. Both reads
 * share one checker that overrides nothing, so it keeps its default reachability. Each encode is
 * paired with a read on the other socket, so the steps must stay in this order.
 */
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/* Sends a request over a loopback socket, answers it with a status and prints both */
public final class ProtocolExample {

    public static void main(String[] args) throws Exception {

        // Exits with code 2 before parsing when the argument count is wrong.
        if (args.length != 3) {
            System.err.println("usage: ProtocolExample <request id> <hex token> <command code>");
            System.exit(2);
        }
        // Integer.decode accepts a hex, octal or decimal command code, so "0x10" and "16" give the
        // same code.
        PrimaryProtocol.Request request = ProtobufUtils.prepareRequest(args[0], args[1], Integer.decode(args[2]));
        DataChannelAvailabilityChecker checker = new DataChannelAvailabilityChecker() {
        };

        // Port 0 picks a free port; the client connects before accept runs, and the backlog of 1
        // holds that connection until it is accepted.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {

            client.getOutputStream().write(ProtobufUtils.encodeToByteArray(request));
            PrimaryProtocol.Request received = ProtobufUtils.decodeToProtobufRequest(
                    ProtobufUtils.readProtobufDataFromInputStream(accepted.getInputStream(), checker));
            System.out.println("request: " + ProtobufUtils.requestToString(received));

            // The status is built from the received request, so the answer carries that request's
            // id.
            PrimaryProtocol.Status status = ProtobufUtils.prepareStatus(received, PrimaryProtocol.Status.State.DONE);
            accepted.getOutputStream().write(ProtobufUtils.encodeToByteArray(status));
            PrimaryProtocol.Status answer = ProtobufUtils.decodeToProtobufStatus(
                    ProtobufUtils.readProtobufDataFromInputStream(client.getInputStream(), checker));
            System.out.println("status: " + ProtobufUtils.statusToString(answer));
        }
    }
}
