// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

/** The header and questions of a DNS message. */
public record Dns(int txId, OpCode opCode, Query[] queries) implements Protocol {

    public enum OpCode {
        QUERY, IQUERY, STATUS, UNASSIGNED, NOTIFY, UPDATE
    }

    public record Query(String name, RecordType recType) {
    }

    /** A resource record type by its code (1 is A, 28 is AAAA...). */
    public record RecordType(int code) {
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.DNS;
    }
}
