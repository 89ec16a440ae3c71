package vn.leveldb.map;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import vn.leveldb.LevelDBConfig;
import vn.leveldb.converter.Converter_UTF8JSON;

/**
 * Stand-in for the maker's LevelDB library: a map from long ids to values, kept on disk by
 * iq80 LevelDB. Keys are big-endian, so values come back in id order.
 */
public class LevelDB_LongId_Map<V> {

    private final DB db;
    private final Converter_UTF8JSON<V> converter;
    private final AtomicLong lastId = new AtomicLong();

    public LevelDB_LongId_Map(LevelDBConfig config, Converter_UTF8JSON<V> converter) {
        this.converter = converter;
        try {
            config.path.mkdirs();
            db = Iq80DBFactory.factory.open(config.path, new Options().createIfMissing(true));
            // Ids go on after the highest one already stored.
            try (DBIterator it = db.iterator()) {
                for (it.seekToFirst(); it.hasNext(); ) {
                    lastId.set(key(it.next().getKey()));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static byte[] key(Long id) {
        return ByteBuffer.allocate(Long.BYTES).putLong(id).array();
    }

    private static long key(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    public long nextId() {
        return lastId.incrementAndGet();
    }

    public void put(Long id, V value) {
        db.put(key(id), converter.toBytes(value));
    }

    public void remove(Long id) {
        db.delete(key(id));
    }

    /**
     * Up to count values in id order, starting at position pos.
     */
    public List<V> getList_ByPos(long pos, long count) {
        List<V> list = new ArrayList<>();
        try (DBIterator it = db.iterator()) {
            it.seekToFirst();
            for (long i = 0; it.hasNext() && i < pos + count; i++) {
                byte[] value = it.next().getValue();
                if (i >= pos) {
                    list.add(converter.fromBytes(value));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return list;
    }
}
