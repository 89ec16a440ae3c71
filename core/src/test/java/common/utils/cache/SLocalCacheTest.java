/*
 * Checks SLocalCache, built with a size limit and a default lifetime in seconds. Entries vanish
 * once their lifetime passes. Past the limit, the least recently used entry is evicted, and a
 * subclass hears of each eviction through onRemoveEldest.
 */
package common.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SLocalCacheTest {

  @Test
  public void itemsExpireAfterTheDefaultTime() throws InterruptedException {
    // Limit 10, lifetime 1 s.
    SLocalCache<String, Integer> cache = new SLocalCache<>(10, 1);
    cache.put("a", 1);
    assertEquals(Integer.valueOf(1), cache.get("a"));
    assertTrue(cache.containsKey("a"));
    // After 1.1 s, past the 1 s lifetime, containsKey, get and size all treat the entry as gone.
    Thread.sleep(1100);
    assertFalse(cache.containsKey("a"));
    assertNull(cache.get("a"));
    assertEquals(0, cache.size());
  }

  @Test
  public void eldestItemIsEvictedPastTheLimit() {
    SLocalCache<String, Integer> cache = new SLocalCache<>(2, 60);
    cache.put("a", 1);
    cache.put("b", 2);
    // The third put goes over the limit of 2 and evicts a, the oldest entry.
    cache.put("c", 3);
    assertNull(cache.get("a"));
    assertEquals(Integer.valueOf(3), cache.get("c"));
    // remove returns the value it took out.
    assertEquals(Integer.valueOf(2), cache.remove("b"));
    assertEquals(1, cache.size());
  }

  @Test
  public void readItemIsKeptAndLeastRecentlyUsedIsEvicted() {
    List<Object> evicted = new ArrayList<>();
    SLocalCache<String, String> cache = new SLocalCache<String, String>(2, 60) {
      @Override
      protected void onRemoveEldest(Object removeItem) {
        // The evicted item arrives as a Map.Entry, and its key is recorded.
        evicted.add(((Map.Entry<?, ?>) removeItem).getKey());
      }
    };
    cache.put("x", "1");
    cache.put("y", "2");
    // Reading x makes y the least recently used, so inserting z evicts y instead of x.
    cache.get("x");
    cache.put("z", "3");
    assertEquals("1", cache.get("x"));
    assertNull(cache.get("y"));
    assertEquals(Collections.singletonList("y"), evicted);
  }
}
