/*
 * Holds the shared level-8 (WARN) logger; w, e and f calls print.
 */
package com.selberix.log;

final class WarnLogHolder {
    final static NGLog logger = new NGLog(8);
}
