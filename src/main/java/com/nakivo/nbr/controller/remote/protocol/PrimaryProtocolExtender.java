/*
 * Groups the known request command codes as an enum, each with a fixed integer code; the outer
 * class has a private constructor and is never instantiated.
 */
package com.nakivo.nbr.controller.remote.protocol;

public final class PrimaryProtocolExtender {

    private PrimaryProtocolExtender() {
    }

    /* The commands of a PrimaryProtocol.Request, by their code */

    public enum Command {

        PING(0x1),
        GET_STATUS(0x2),
        START_BACKUP(0x10),
        STOP_BACKUP(0x11);

        private final int code;

        Command(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
