/*
 * Keeps values in a bounded map where each entry expires a fixed time after it was put. Every
 * value is wrapped in a CacheItem holding its put time, and get and containsKey check that time on
 * each read and drop a stale entry there, so expiry is lazy. Storage is a synchronized,
 * access-ordered LinkedHashMap that evicts the least recently accessed entry once the limit is
 * passed, calling onRemoveEldest first. size, isEmpty and keySet read the backing map directly, so
 * they still count expired entries that no read has removed yet.
 */
package common.utils.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SLocalCache<U, V> implements Map<U, V> {

  private final long expire;
  private final Map<U, CacheItem> map;

  public SLocalCache(int _maxItem, long _defaultExpire) {
    // The lifetime is given in seconds and stored in milliseconds, e.g. 30 becomes 30000.
    expire = _defaultExpire * 1000;
    map = Collections.synchronizedMap(new LruCache(_maxItem));
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    // One read, so an entry removed meanwhile by another thread is simply absent
    CacheItem item = map.get(key);
    if (item == null) {
      return false;
    }
    // An entry put at time 1000 with a 30000 ms lifetime is live up to 30999 and expired from
    // 31000 on.
    if (item.date + expire > System.currentTimeMillis()) {
      return true;
    } else {
      // Removes only this expired item, not a fresh one put meanwhile
      map.remove(key, item);
      return false;
    }
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public V get(Object key) {
    CacheItem item = map.get(key);
    if (item == null) {
      return null;
    }
    if (item.date + expire > System.currentTimeMillis()) {
      return item.getData();
    } else {
      map.remove(key, item);
      return null;
    }
  }

  @Override
  public V put(U key, V value) {
    // Putting a key again stamps a new time, so overwriting also renews its lifetime; the old
    // value is returned even if it had already expired.
    CacheItem item = new CacheItem(value, System.currentTimeMillis());
    CacheItem previous = map.put(key, item);
    return previous != null ? previous.getData() : null;
  }

  @Override
  public V remove(Object key) {
    CacheItem removed = map.remove(key);
    if (removed != null) {
      return removed.getData();
    }
    return null;
  }

  @Override
  public void putAll(Map<? extends U, ? extends V> m) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public Set<U> keySet() {
    return map.keySet();
  }

  @Override
  public Collection<V> values() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Set<Entry<U, V>> entrySet() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  // Hook for subclasses, called when the eldest entry is evicted.
  protected void onRemoveEldest(Object removeItem) {

  }

  private class LruCache<A, B> extends LinkedHashMap<A, B> {

    private final int maxEntries;

    public LruCache(final int maxEntries) {
      // The true flag orders entries by access, so each get moves its key to the end and the
      // eldest is the least recently used.
      super(maxEntries, 1.0f, true);
      this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
      // Runs after each insertion; with a limit of 100, the 101st key pushes size to 101 and the
      // eldest entry is passed to the hook and dropped.
      if (super.size() > maxEntries) {
        onRemoveEldest(eldest);
        return true;
      }
      return false;
    }
  }

  private class CacheItem {

    private V data;
    private long date;

    public CacheItem(V _data, long _date) {
      date = _date;
      data = _data;
    }

    public V getData() {
      return data;
    }
  }
}
