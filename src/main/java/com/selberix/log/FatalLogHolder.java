/*
 * Holds the shared level-32 (FATAL) logger; only f calls print.
 */
package com.selberix.log;

final class FatalLogHolder {
    final static NGLog logger = new NGLog(32);
}
