package com.ralmelix.archive;

import com.ralmelix.archive.RecordReaderRegistry.RecordReader;

/**
 * Constants of the archive format read by {@link ArchiveReader}.
 * <p>
 * An archive starts with a type byte (0 for a plain stream, else the negative id of a registered
 * record reader) and a cipher byte (0 in clear, else 1 + the {@link CipherAlgorithm} ordinal,
 * followed by the key-size password bytes handed to the cipher provider). The rest, deciphered,
 * is the content of a plain stream, or for a record archive: int nWords, int nRecords, then per
 * record the word (modified UTF-8), an unsigned byte nCells and the cells of the reader's layout.
 * Numbers are big-endian.
 */
public final class ArchiveConstants {

    /** Type byte of an archive that holds a plain stream. */
    public static final byte STREAM_TYPE = 0;

    /** Cipher byte of an archive stored in clear. */
    public static final byte NO_CIPHER = 0;

    private ArchiveConstants() {
    }

    public enum CipherAlgorithm {
        DES, AES
    }

    /**
     * Describes a record type: its id, its name, the layout of one cell (in read order) and the
     * reader class that decodes it.
     */
    public static class ReaderInfo {

        final byte id;
        final String name;
        final Class<?>[] cellLayout;
        final Class<? extends RecordReader> readerClass;

        public ReaderInfo(byte id, String name, Class<?>[] cellLayout, Class<? extends RecordReader> readerClass) {
            this.id = id;
            this.name = name;
            this.cellLayout = cellLayout;
            this.readerClass = readerClass;
        }

        @Override
        public String toString() {
            return name + " (" + id + ")";
        }
    }
}
