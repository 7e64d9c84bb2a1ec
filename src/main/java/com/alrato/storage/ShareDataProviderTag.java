package com.alrato.storage;

/**
 * Marks the two sides of the shared preference store: ShareDataManager, which every process uses,
 * and ShareDataProvider, which serves it to processes other than the main one.
 */
public interface ShareDataProviderTag {
}
