package com.valvivik;

/**
 * Holds the data-collection setting that MSecClient.updateCollectionConfig hands in.
 */
final class TsCollectionConfig {
    static int collectionConfig;

    private TsCollectionConfig() {
    }

    static void setCollectionConfig(int config) {
        collectionConfig = config;
    }
}
