/*
 * Formats protocol requests and statuses for logs, builds them from ids, tokens, command codes and
 * states, and moves them over sockets as length-prefixed protobuf frames. A frame is a varint32
 * length followed by that many message bytes. readProtobufDataFromInputStream pulls one whole
 * frame from a stream, and decodeToProtobufRequest or decodeToProtobufStatus parse such a frame,
 * while encodeToByteArray serialises outgoing messages through ProtobufEncoder. The class is
 * static-only with no shared state; encode and decode failures are rethrown as RuntimeException.
 */
package com.company.product.util.nbr.controller.remote.protocol;

import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.ProtobufEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;

public final class ProtobufUtils {

    /**
     * A varint-encoded 32-bit value needs at most five bytes, seven payload bits per byte; the
     * readers take this many leading bytes before decoding the length prefix.
     */
    private static final int MAX_RAW_VARINT_32_SIZE = 5;

    /**
     * Bound on short reads while filling the length-prefix buffer; the count is compared before it
     * is incremented, so the twelfth short read throws.
     */
    private static final int MAX_RETRY_COUNT_ATTEMPTS = 10;

    private ProtobufUtils() {
    }

    /* Request */

    public static String requestToString(PrimaryProtocol.Request request) {

        // Null-tolerant so it can go straight into log messages; command 31 with no named match
        // prints as {id='r1' command=0x1f}.
        return Objects.isNull(request) ? "null" :
                "{id='" + request.getId() + "' command=" + primaryProtocolCommandToString(getActionCommand(request)) + "}";
    }

    public static int getActionCommand(PrimaryProtocol.Request request) {

        return request.getCommand();
    }

    private static String primaryProtocolCommandToString(int command) {

        // The hex form is always built, so codes unknown to the enum still print.
        String commandToHexString = String.format("0x%s", Integer.toHexString(command));

        PrimaryProtocolExtender.Command primaryProtocolExtenderCommand = getPrimaryProtocolExtenderCommand(command);

        return Objects.nonNull(primaryProtocolExtenderCommand) ?
                String.format("%s (%s)", primaryProtocolExtenderCommand, commandToHexString) : commandToHexString;
    }

    private static PrimaryProtocolExtender.Command getPrimaryProtocolExtenderCommand(int commandCode) {

        // Linear scan over all enum constants; the first with a matching code wins, and null tells
        // the caller to print only the hex form.
        return Arrays.stream(PrimaryProtocolExtender.Command.values())
                .filter(c -> c.getCode() == commandCode)
                .findFirst()
                .orElse(null);
    }

    /* Status */

    public static String statusToString(PrimaryProtocol.Status status) {

        if (Objects.isNull(status)) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(status.getId()).append(" ");

        // A nonzero error code replaces the progress value, so a failed status prints error=3
        // rather than prog=.
        if (status.getError() != 0) {
            sb.append("error=").append(status.getError());
        } else {
            sb.append("prog=").append(status.getProgress());
        }

        // The combined type form needs all three hint fields; if any is missing, only state= and
        // the state value follow.
        BackupProtocol.ConfigHint hint = status.getVm().getHint();
        if (hint.hasVersion() && hint.hasInstanceType() && hint.hasName()) {
            sb.append(" type=").append(hint.getVersion())
                    .append(":").append(hint.getInstanceType())
                    .append(":").append(status.getState())
                    .append(":").append(hint.getName());
        } else {
            sb.append(" state=").append(status.getState());
        }

        return sb.toString();
    }

    /* Java Sockets IO */

    public static byte[] encodeToByteArray(MessageLite messageLite) {

        // Returns the encoder buffer's backing array; encoder failures arrive here already wrapped
        // as RuntimeException.
        return encodeToIoBuffer(messageLite).array();
    }

    private static IoBuffer encodeToIoBuffer(MessageLite messageLite) {

        try {
            return ProtobufEncoder.encode(messageLite);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static PrimaryProtocol.Request decodeToProtobufRequest(byte[] socketData) {

        int candidateSize;
        try {
            // The first five bytes can hold any varint32 length prefix, even when the prefix
            // itself is shorter.
            candidateSize = CodedInputStream.newInstance(socketData, 0, MAX_RAW_VARINT_32_SIZE).readRawVarint32();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Parsing starts right after the prefix and stops after candidateSize bytes: a 300-byte
        // message has a two-byte prefix, so bytes 2 through 301 are parsed.
        CodedInputStream stream = CodedInputStream.newInstance(socketData,
                CodedOutputStream.computeInt32SizeNoTag(candidateSize),
                candidateSize);
        PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder();

        try {
            return builder.mergeFrom(stream).build();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same framing as decodeToProtobufRequest, but the body is merged into a Status builder.
     */
    public static PrimaryProtocol.Status decodeToProtobufStatus(byte[] socketData) {

        int candidateSize;
        try {
            candidateSize = CodedInputStream.newInstance(socketData, 0, MAX_RAW_VARINT_32_SIZE).readRawVarint32();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        CodedInputStream stream = CodedInputStream.newInstance(socketData,
                CodedOutputStream.computeInt32SizeNoTag(candidateSize),
                candidateSize);
        PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status.newBuilder();

        try {
            return builder.mergeFrom(stream).build();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] readProtobufDataFromInputStream(InputStream inputStream,
                                                         DataChannelAvailabilityChecker dataChannelAvailabilityChecker) throws IOException {

        // An unreachable channel gives null before any byte is consumed, as does a socket timeout
        // once the channel stops being reachable.
        if (!dataChannelAvailabilityChecker.dataChannelCanBeReachable()) {
            return null;
        }

        /* ======= RAW VARINT 32 ======= */
        int totalBytesRead = 0;
        // Exactly five bytes are read first: the length prefix plus, when the prefix is shorter,
        // the start of the body; totalBytesRead and remainingBytes keep the partial fill across
        // short reads and timeouts.
        int remainingBytes = MAX_RAW_VARINT_32_SIZE;
        byte[] rawVarint32Data = new byte[MAX_RAW_VARINT_32_SIZE];

        int attempts = 0;
        int rawVarint32DataLength;
        while (true) {
            try {
                while (true) {
                    int bytesRead = inputStream.read(rawVarint32Data, totalBytesRead, remainingBytes);
                    if (bytesRead == -1) {
                        // End of stream before five bytes is fatal; the helper always throws, so
                        // the negative count is never added.
                        throwReadInputStreamException(String.format("There is not enough bytes in input stream '%s' " +
                                "(need at least %d bytes but has been found only %d bytes)", inputStream, MAX_RAW_VARINT_32_SIZE, totalBytesRead));
                    }
                    totalBytesRead += bytesRead;
                    remainingBytes -= bytesRead;

                    if (totalBytesRead >= MAX_RAW_VARINT_32_SIZE) {
                        break;
                    }

                    if (attempts++ > MAX_RETRY_COUNT_ATTEMPTS) {
                        throwReadInputStreamException(String.format("Too many (%s) attempts to read data from input stream", attempts));
                    }
                }
                rawVarint32DataLength = totalBytesRead;
                break;

            } catch (SocketTimeoutException e) {
                // Keep waiting while the data channel is still reachable
                if (dataChannelAvailabilityChecker.dataChannelCanBeReachable()) {
                    // Resumes filling the same buffer, keeping the bytes already received and the
                    // attempt count.
                    continue;
                }
                // Marks the give-up path so the method returns null instead of decoding a partial
                // prefix.
                rawVarint32DataLength = -1;
                break;
            }
        }
        if (rawVarint32DataLength == -1) {

            return null;
        }

        /* ======= FULL DATA ======= */
        int candidateSize = CodedInputStream.newInstance(rawVarint32Data, 0, MAX_RAW_VARINT_32_SIZE).readRawVarint32();
        // The prefix width, 1 to 5 bytes, shows where the body starts within the five bytes
        // already read.
        int candidateSizeLength = CodedOutputStream.computeInt32SizeNoTag(candidateSize);
        int rawVarint32DataReadLength = rawVarint32Data.length;

        int readOff = rawVarint32DataReadLength;
        // Bytes still missing: with candidateSize 300 the prefix is 2 bytes, the array holds 302,
        // five are in hand and 297 more are read from offset 5.
        int readLength = candidateSize - rawVarint32DataReadLength + candidateSizeLength;
        byte[] rawData = new byte[candidateSizeLength + candidateSize];

        boolean continueToRead = false;
        do {

            // One read may return fewer bytes than asked, so the offset and remaining length
            // advance until nothing is left.
            int readBytes = inputStream.read(rawData, readOff, readLength);
            continueToRead = readBytes < readLength;
            if (continueToRead) {

                readOff += readBytes;
                readLength -= readBytes;
                continueToRead = readLength > 0;
            }
        } while (continueToRead);

        // The first five bytes were read into a separate buffer, so they are copied to the front
        // to rebuild the whole frame the decode methods expect.
        System.arraycopy(rawVarint32Data, 0, rawData, 0, rawVarint32DataReadLength);
        return rawData;
    }

    private static void throwReadInputStreamException(String errorMessage) {

        throw new RuntimeException(errorMessage);
    }

    /* Utility methods */

    public static PrimaryProtocol.Request prepareRequest(String requestId, String token, int requestCommandCode) {

        PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(requestCommandCode);
        // A null or empty token leaves the token field unset.
        if (Objects.nonNull(token) && !token.isEmpty()) {
            /* The token is a hex string, optionally colon-separated. */
            try {

                // Colons are stripped before hex decoding, so 0a:1b yields the bytes 0x0a and
                // 0x1b; an odd length or non-hex characters raise DecoderException, rethrown
                // unchecked.
                String hexSequence = token.replace(":", "");
                requestBuilder.setToken(ByteString.copyFrom(Hex.decodeHex(hexSequence)));
            } catch (DecoderException ex) {

                throw new RuntimeException(ex);
            }
        }

        return requestBuilder.build();
    }

    public static PrimaryProtocol.Status prepareStatus(String id, PrimaryProtocol.Status.State state) {

        // A null state yields no status at all rather than a status without a state.
        if (Objects.isNull(state)) {
            return null;
        }
        // New statuses start at progress 0.
        PrimaryProtocol.Status.Builder statusBuilder = PrimaryProtocol.Status.newBuilder().
                setId(id).
                setState(state).
                setProgress(0);


        return statusBuilder.build();
    }

    public static PrimaryProtocol.Status prepareStatus(PrimaryProtocol.Request request, PrimaryProtocol.Status.State state) {
        // Reuses the request id so the status can be matched to the request it answers.
        return prepareStatus(request.getId(), state);
    }

}
