/*
 * Holds the single ShareDataManager, created when this holder class is first used.
 */
package com.alrato.storage;

final class ShareDataHolder {
    static ShareDataManager instance = new ShareDataManager();
}
