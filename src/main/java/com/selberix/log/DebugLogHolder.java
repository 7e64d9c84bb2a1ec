/*
 * Holds the shared level-2 (DEBUG) logger, built on first access.
 */
package com.selberix.log;

final class DebugLogHolder {
    final static NGLog logger = new NGLog(2);
}
