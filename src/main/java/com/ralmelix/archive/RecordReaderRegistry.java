package com.ralmelix.archive;

import com.ralmelix.archive.ArchiveConstants.ReaderInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the record readers by type id.
 */
public final class RecordReaderRegistry {

    private static final Map<Byte, ReaderInfo> readers = new HashMap<Byte, ReaderInfo>();

    private RecordReaderRegistry() {
    }

    public static synchronized void register(byte id, ReaderInfo info) {
        readers.put(id, info);
    }

    static synchronized ReaderInfo getReaderInfo(byte id) {
        return readers.get(id);
    }

    /**
     * Decodes the records of an archive into one object.
     *
     * @param <T> the type built
     */
    public interface RecordReader<T> {

        void configure(int nWords, int nRecords);

        void read(String word, int n, DataInputStream in) throws IOException;

        T build();
    }
}
