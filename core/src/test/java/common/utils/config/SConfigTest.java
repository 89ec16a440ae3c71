/*
 * Writes a small INI file to a temporary path and loads it once into the static SConfig before any
 * test reads it. Lookups then go by "section.key", and a key written before any section is read as
 * ".key".
 */
package common.utils.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class SConfigTest {

  @BeforeClass
  public static void load() throws Exception {
    File file = File.createTempFile("config", ".ini");
    file.deleteOnExit();
    Files.writeString(file.toPath(), "; comment line\n"
        + "top = 1\n"
        + "[db]\n"
        + "host = \"127.0.0.1\" ; trailing comment\n"
        + "port = 27017\n"
        + "big = 9000000000\n"
        + "name = \"a;b\"\n"
        + "[other]\n"
        + "expr = y=z\n");
    SConfig.init(file.getPath());
  }

  @Test
  public void valuesAreReadBySectionWithCommentsAndQuotesHandled() {
    assertEquals("1", SConfig.getString(".top"));
    assertEquals("127.0.0.1", SConfig.getString("db.host"));
    assertEquals("a;b", SConfig.getString("db.name"));
    assertEquals("y=z", SConfig.getString("other.expr"));
    assertEquals(Integer.valueOf(27017), SConfig.getInt("db.port"));
    assertEquals(Long.valueOf(9000000000L), SConfig.getLong("db.big"));
    assertEquals("27017", SConfig.getSection("db").get("port"));
  }

  @Test
  public void missingOrBadNumbersGiveZero() {
    assertEquals(Integer.valueOf(0), SConfig.getInt("db.missing"));
    // 9000000000 is above the int maximum of 2147483647, so getInt gives 0 for it, while getLong
    // reads the same value in full.
    assertEquals(Integer.valueOf(0), SConfig.getInt("db.big"));
    assertEquals(Long.valueOf(0), SConfig.getLong("db.host"));
  }
}
