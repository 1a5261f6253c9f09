package com.welritor.IntellusControl;

import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The DataSetCache is used to store retrieved DataSet data so we can hopefully avoid the need to retrieve
 * settings that we have already retrieved.  Only successful DataSet data is stored.
 */
public class DataSetCache {

    private ConcurrentHashMap<Integer, CacheEntry> cache = new ConcurrentHashMap<Integer, CacheEntry>();

    public void put(Integer key, DatasetViewModel value) {
        // Failed datasets are dropped here, so a miss from get() never means the last read failed.
        if (value.success()) {
            cache.remove(key);
            cache.put(key, new CacheEntry(value));
        }
    }

    public DatasetViewModel get(Integer key) {
        CacheEntry entry = cache.get(key);
        if (entry != null) {
            return entry.entry;
        }
        return null;
    }

    public boolean contains(Integer key) {
        return cache.containsKey(key);
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Wrapper that keeps the stored view model; get() unwraps it and returns null when the key is
     * absent.
     */
    private class CacheEntry {
        public DatasetViewModel entry;

        public CacheEntry(DatasetViewModel entry) {
            this.entry = entry;
        }
    }
}
