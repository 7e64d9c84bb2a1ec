/*
 * Holds the shared level-4 (INFO) logger, built on first use by createNGLog.
 */
package com.selberix.log;

final class InfoLogHolder {
    final static NGLog logger = new NGLog(4);
}
