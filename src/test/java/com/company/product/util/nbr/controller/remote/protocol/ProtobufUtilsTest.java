/*
 * Tests ProtobufUtils round trips: a request or status is encoded, read back through
 * readProtobufDataFromInputStream, decoded and described. Reading is steered by checkers that say
 * whether the data channel is reachable and by a stream that hands out two bytes per read,
 * optionally after one timeout. Together these show when the reader keeps waiting, when it gives
 * up with null and when it throws.
 */
package com.company.product.util.nbr.controller.remote.protocol;

import com.company.util.worker.DataChannelAvailabilityChecker;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProtobufUtilsTest {

    /**
     * Overrides nothing, so it relies on the default reachability letting every read finish.
     */
    private static final DataChannelAvailabilityChecker REACHABLE = new DataChannelAvailabilityChecker() {
    };

    /* A checker that is reachable for the given number of calls, unreachable after */
    private static DataChannelAvailabilityChecker reachableFor(int calls) {

        // The counter is captured by the checker, so reachableFor(2) answers true, true, then
        // false on every later call, and reachableFor(0) is false from the first call.
        AtomicInteger count = new AtomicInteger();
        return new DataChannelAvailabilityChecker() {
            @Override
            public boolean dataChannelCanBeReachable() {
                return count.getAndIncrement() < calls;
            }
        };
    }

    /* A stream that hands out two bytes a read, after a SocketTimeoutException if asked */
    private static InputStream trickle(byte[] data, boolean timeOutFirst) {

        return new FilterInputStream(new ByteArrayInputStream(data)) {
            // Starts true when no timeout is wanted, so the exception is thrown at most once, on
            // the first read.
            private boolean timedOut = !timeOutFirst;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!timedOut) {
                    timedOut = true;
                    throw new SocketTimeoutException("timeout");
                }
                // Capping each read at two bytes forces the reader to loop until the whole message
                // has arrived.
                return super.read(b, off, Math.min(len, 2));
            }
        };
    }

    @Test
    void requestTravelsThroughTheStreamAndIsDescribed() throws IOException {

        int code = PrimaryProtocolExtender.Command.START_BACKUP.getCode();
        // The token mixes case and uses colons, yet decodes to the three bytes checked below.
        PrimaryProtocol.Request request = ProtobufUtils.prepareRequest("req-1", "0a:1B:ff", code);

        byte[] sent = ProtobufUtils.encodeToByteArray(request);
        byte[] received = ProtobufUtils.readProtobufDataFromInputStream(new ByteArrayInputStream(sent), REACHABLE);

        PrimaryProtocol.Request read = ProtobufUtils.decodeToProtobufRequest(received);

        assertEquals("req-1", read.getId());
        assertEquals(code, read.getCommand());
        assertArrayEquals(new byte[]{0x0a, 0x1b, (byte) 0xff}, read.getToken().toByteArray());
        // A known command code is described by its enum name followed by its hex code.
        assertEquals("{id='req-1' command=START_BACKUP (0x10)}", ProtobufUtils.requestToString(read));
    }

    @Test
    void requestDescriptionAndTokenEdgeCases() {

        // An unknown code such as 0xabc is described by hex alone, and a null token is accepted.
        assertEquals("{id='r' command=0xabc}", ProtobufUtils.requestToString(ProtobufUtils.prepareRequest("r", null, 0xabc)));
        assertEquals("null", ProtobufUtils.requestToString(null));
        // An empty token string leaves the token unset, while a non-hex digit such as 'g' makes
        // preparing the request throw.
        assertFalse(ProtobufUtils.prepareRequest("r", "", 1).hasToken());
        assertThrows(RuntimeException.class, () -> ProtobufUtils.prepareRequest("r", "0g:12", 1));
    }

    @Test
    void statusTravelsThroughTheStreamAndIsDescribed() throws IOException {

        PrimaryProtocol.Request request = ProtobufUtils.prepareRequest("req-2", null, 1);
        PrimaryProtocol.Status status = ProtobufUtils.prepareStatus(request, PrimaryProtocol.Status.State.RUNNING);
        byte[] sent = ProtobufUtils.encodeToByteArray(status);
        byte[] received = ProtobufUtils.readProtobufDataFromInputStream(new ByteArrayInputStream(sent), REACHABLE);

        PrimaryProtocol.Status read = ProtobufUtils.decodeToProtobufStatus(received);

        // Compares whole messages, so every field, not just the id, survives the trip.
        assertEquals(status, read);
        assertEquals("id=req-2 prog=0 state=RUNNING", ProtobufUtils.statusToString(read));
    }

    @Test
    void statusDescriptionBranches() {

        PrimaryProtocol.Status status = ProtobufUtils.prepareStatus("s", PrimaryProtocol.Status.State.FAILED);
        BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder()
                .setVersion("7.1").setInstanceType("t3");

        // Setting an error replaces the progress figure in the description.
        assertEquals("id=s error=5 state=FAILED",
                ProtobufUtils.statusToString(status.toBuilder().setError(5).build()));
        // A hint without a name is left out of the description, but once a name is set the type
        // part replaces the plain state.
        assertEquals("id=s prog=0 state=FAILED", ProtobufUtils.statusToString(status.toBuilder()
                .setVm(BackupProtocol.Vm.newBuilder().setHint(hint)).build()));
        assertEquals("id=s prog=0 type=7.1:t3:FAILED:vm1", ProtobufUtils.statusToString(status.toBuilder()
                .setVm(BackupProtocol.Vm.newBuilder().setHint(hint.setName("vm1"))).build()));
        assertEquals("null", ProtobufUtils.statusToString(null));
        // A null state gives no status at all.
        assertNull(ProtobufUtils.prepareStatus("s", null));
    }

    @Test
    void readingWaitsForSlowStreamsAndStopsWhenTheChannelIsGoneOrTheStreamTooShort() throws IOException {

        // The long id makes the encoded message span many two-byte reads.
        byte[] sent = ProtobufUtils.encodeToByteArray(ProtobufUtils.prepareRequest("a-longer-request-id", "0a0b", 2));

        assertArrayEquals(sent, ProtobufUtils.readProtobufDataFromInputStream(trickle(sent, false), REACHABLE));
        // After one timeout, two reachable answers are enough to finish the read, but one is not
        // and gives null.
        assertArrayEquals(sent, ProtobufUtils.readProtobufDataFromInputStream(trickle(sent, true), reachableFor(2)));
        assertNull(ProtobufUtils.readProtobufDataFromInputStream(trickle(sent, true), reachableFor(1)));
        // With no reachable answer, the reader gives null even though the stream holds every byte.
        assertNull(ProtobufUtils.readProtobufDataFromInputStream(new ByteArrayInputStream(sent), reachableFor(0)));
        // The leading length byte announces three bytes but only one follows, so the too-short
        // stream makes reading throw.
        assertThrows(RuntimeException.class, () -> ProtobufUtils.readProtobufDataFromInputStream(
                new ByteArrayInputStream(new byte[]{3, 1}), REACHABLE));
    }
}
