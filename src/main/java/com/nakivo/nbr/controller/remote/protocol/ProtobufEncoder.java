/*
 * Serializes a protobuf message into a byte array with its length in front and wraps that array in
 * a MINA IoBuffer; the class holds no state.
 */
package com.nakivo.nbr.controller.remote.protocol;

import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public final class ProtobufEncoder {

    private ProtobufEncoder() {
    }

    /* Length-delimited: the message size as a varint32, then the message */

    public static IoBuffer encode(MessageLite messageLite) throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // A 300-byte message gets the two prefix bytes 0xAC 0x02, while any message under 128
        // bytes gets a single byte.
        messageLite.writeDelimitedTo(outputStream);
        return IoBuffer.wrap(outputStream.toByteArray());
    }
}
