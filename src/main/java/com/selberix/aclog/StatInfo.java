/*
 * Carries one stored row as plain final fields; the four-argument constructor sets the spare
 * columns extend1 and extend2 to 0 and an empty string.
 */
package com.selberix.aclog;

/**
 * One row of the stat table, in CREATE_TABLE_SQL column order. data holds the encrypted log.
 */
final class StatInfo {
    final int _id;
    final byte[] data;
    final int priority;
    final long insertTime;
    final int extend1;
    final String extend2;

    StatInfo(int id, byte[] data, int priority, long insertTime) {
        this(id, data, priority, insertTime, 0, "");
    }

    StatInfo(int id, byte[] data, int priority, long insertTime, int extend1, String extend2) {
        this._id = id;
        this.data = data;
        this.priority = priority;
        this.insertTime = insertTime;
        this.extend1 = extend1;
        this.extend2 = extend2;
    }
}
