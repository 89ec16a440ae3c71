package common.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SLocalCacheTest {

  @Test
  public void itemsExpireAfterTheDefaultTime() throws InterruptedException {
    SLocalCache<String, Integer> cache = new SLocalCache<>(10, 1);
    cache.put("a", 1);
    assertEquals(Integer.valueOf(1), cache.get("a"));
    assertTrue(cache.containsKey("a"));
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
    cache.put("c", 3);
    assertNull(cache.get("a"));
    assertEquals(Integer.valueOf(3), cache.get("c"));
    assertEquals(Integer.valueOf(2), cache.remove("b"));
    assertEquals(1, cache.size());
  }
}
