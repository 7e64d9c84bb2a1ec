/*
 * Holds the shared level-1 (TRACE) logger, with which every logging method prints.
 */
package com.selberix.log;

final class TraceLogHolder {
    final static NGLog logger = new NGLog(1);
}
