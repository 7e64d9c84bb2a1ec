/*
 * Holds the level-255 logger, which prints nothing since no message level exceeds 32.
 */
package com.selberix.log;

final class DefaultLogHolder {
    final static NGLog logger = new NGLog(255);
}
