/*
 * Parses an INI-style text file into two lookup tables: a flat map keyed by section name, a dot
 * and the key, and a map of per-section key maps. The static init builds the single shared
 * instance and the static getters read from it, so init must run before any lookup.
 */
package common.utils.config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SConfig {

  private static SConfig instance;
  private final Map<String, String> configStock;
  private final Map<String, Map<String, String>> section;
  private final Logger log = Logger.getLogger(SConfig.class.toString());

  public static void init(String pathname) {
    instance = new SConfig(pathname);
  }

  public SConfig(String path) {
    configStock = new HashMap<>();
    section = new HashMap<>();
    importConfig(path);
  }

  private void importConfig(String path) {
    // Any read error is logged, not thrown, leaving whatever lines were parsed before it.
    try (BufferedReader in = new BufferedReader(new FileReader(path))) {
      // Keys above the first header belong to the empty section, so name=x is stored under .name.
      String parent = "";
      String line;
      while ((line = in.readLine()) != null) {
        int i;
        // A line starting with ';' is skipped; otherwise text from the first ';' on is cut unless
        // that ';' sits between the first and last quote, so a = 1 ; note becomes a = 1 while a =
        // "x;y" is kept whole.
        if ((i = line.indexOf(";")) >= 0) {
          if (i == 0) {
            continue;
          }
          int j = line.indexOf("\"");
          if (line.lastIndexOf("\"") <= i || j < 0 || j >= i) {
            line = line.substring(0, line.indexOf(";"));
          }
        }
        if (line.length() > 0) {
          // The limit of 2 splits only at the first '=', so values may themselves contain '='.
          String[] split = line.split("\\=", 2);
          if (split.length == 2) {
            split[0] = split[0].trim();
            split[1] = split[1].trim();
            if (split[1].startsWith("\"") && split[1].endsWith("\"")) {
              split[1] = split[1].substring(1, split[1].length() - 1);
            }
            // A repeated key overwrites the earlier value in both tables.
            configStock.put(parent + "." + split[0], split[1]);
            Map<String, String> sect = section.get(parent);
            if (sect == null) {
              section.put(parent, sect = new HashMap<String, String>());
            }
            sect.put(split[0], split[1]);
          } else if (line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
            parent = line.substring(1, line.length() - 1);
          }
        }
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  public static String getString(String key) {
    try {
      return instance.configStock.get(key);
    } catch (Exception ex) {
      instance.log.error(ex.getMessage(), ex);
      return "";
    }
  }

  public static Integer getInt(String key) {
    try {
      // A missing or non-numeric value is logged and yields 0.
      return Integer.parseInt(instance.configStock.get(key));
    } catch (Exception ex) {
      instance.log.error(ex.getMessage(), ex);
      return 0;
    }
  }

  public static Long getLong(String key) {
    try {
      return Long.parseLong(instance.configStock.get(key));
    } catch (Exception ex) {
      instance.log.error(ex.getMessage(), ex);
      return 0L;
    }
  }

  public static Map<String, String> getSection(String sectName) {
    // Returns null for an unknown section; the map given back is the stored one, not a copy.
    return instance.section.get(sectName);
  }
}
