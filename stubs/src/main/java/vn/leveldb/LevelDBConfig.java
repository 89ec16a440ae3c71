package vn.leveldb;

import java.io.File;

/**
 * Stand-in for the maker's LevelDB library: where a database lives, one folder per index under
 * the given folder.
 */
public class LevelDBConfig {

    public final File path;

    public LevelDBConfig(String folder, byte dbIndex) {
        this.path = new File(folder, "leveldb_" + dbIndex);
    }
}
