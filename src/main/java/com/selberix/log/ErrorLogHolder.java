/*
 * Holds the shared level-16 (ERROR) logger; only e and f calls print.
 */
package com.selberix.log;

final class ErrorLogHolder {
    final static NGLog logger = new NGLog(16);
}
