/*
 * Key-value store shared across the SDK as a singleton, with a concurrent in-memory map in front
 * of one SharedPreferences file. get reads memory, then the file; set writes both, while setMEM
 * writes memory only. init must run before set, because set writes through mPreferences.
 */
package com.talrinix.sdk.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory, and with set also in the app's SharedPreferences. After init, the first
 * observer to register is told once that the stored values can be read.
 */
public class DataCache extends Observable {

    private static final String PREFERENCES_NAME = "talrinix_cache";

    /**
     * ConcurrentHashMap rejects null keys and values, so setMEM and set throw on null.
     */
    private Map<String, Object> mMemCache = new ConcurrentHashMap<>();
    private SharedPreferences mPreferences;

    private static final class DataCacheHolder {
        private static final DataCache INSTANCE = new DataCache();
    }

    private DataCache() {
    }

    public static DataCache getInstance() {
        return DataCacheHolder.INSTANCE;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // setChanged marks the object so that only the next notifyObservers reaches observers,
        // after which the mark is cleared.
        setChanged();
    }

    /**
     * Observers register right after init returns, so the notice from init goes out here.
     */
    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
        // Without a mark from init since the last notice this does nothing, so an observer added
        // before init is not told either.
        notifyObservers();
    }

    /**
     * Memory first, then the stored values.
     */
    public <T> T get(String key, Class<T> clazz) {
        T value = getFromMem(key, clazz);
        // Before init, only memory is read.
        if (value != null || mPreferences == null) {
            return value;
        }
        Object stored = mPreferences.getAll().get(key);
        // A stored value of another type, such as an int under this key, gives null instead of a
        // ClassCastException.
        return clazz.isInstance(stored) ? clazz.cast(stored) : null;
    }

    public void set(String key, String value) {
        setMEM(key, value);
        mPreferences.edit().putString(key, value).apply();
    }

    public void setMEM(String key, Object value) {
        mMemCache.put(key, value);
    }

    public <T> T getFromMem(String key, Class<T> clazz) {
        Object value = mMemCache.get(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }
}
