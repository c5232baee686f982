/*
 * Reads archives that start with a type byte, then a cipher byte that is either NO_CIPHER or
 * selects a CipherAlgorithm and is followed by a password of the provider's key size. openStream
 * skips the type, while read uses it to pick a RecordReaderRegistry reader and feeds that reader
 * the deciphered body. Both go through decipher, which consumes the cipher header.
 */
package com.ralmelix.archive;

import com.ralmelix.archive.ArchiveConstants.CipherAlgorithm;
import com.ralmelix.archive.ArchiveConstants.ReaderInfo;
import com.ralmelix.archive.RecordReaderRegistry.RecordReader;
import com.ralmelix.cipher.CipherProvider;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.CipherInputStream;

/**
 * Reads the archives described in {@link ArchiveConstants}, deciphering them with the provider's
 * ciphers.
 */
public class ArchiveReader {

    private final CipherProvider provider;

    public ArchiveReader(CipherProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns the plain content of a stream archive.
     */
    public InputStream openStream(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Read only to advance past it, since stream archives ignore their type.
        data.readByte(); // type
        return decipher(data);
    }

    /**
     * Reads a record archive with the reader registered for its type.
     *
     * @return the object built by the reader
     */
    public Object read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        byte type = data.readByte();
        ReaderInfo info = RecordReaderRegistry.getReaderInfo(type);
        if (info == null)
            throw new IOException("No record reader registered for type " + type);
        RecordReader<?> reader;
        try {
            // A fresh reader is made on each call; a missing or inaccessible no-argument
            // constructor becomes an IOException.
            reader = info.readerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the reader of " + info, e);
        }
        DataInputStream body = new DataInputStream(decipher(data));
        // Each reader.read must consume exactly its record's bytes, since the next readUTF starts
        // right after them.
        int nWords = body.readInt();
        int nRecords = body.readInt();
        reader.configure(nWords, nRecords);
        for (int i = 0; i < nRecords; i++) {
            String word = body.readUTF();
            reader.read(word, body.readUnsignedByte(), body);
        }
        return reader.build();
    }

    private InputStream decipher(DataInputStream in) throws IOException {
        int cipher = in.readUnsignedByte();
        if (cipher == ArchiveConstants.NO_CIPHER)
            return in;
        // Byte n picks ordinal n - 1, so 1 selects the first constant; bytes above the constant
        // count are rejected.
        if (cipher > CipherAlgorithm.values().length)
            throw new IOException("Unknown cipher " + cipher);
        CipherAlgorithm algorithm = CipherAlgorithm.values()[cipher - 1];
        byte[] password = new byte[provider.getKeySize(algorithm)];
        // The password sits unciphered in the archive, and a stream shorter than the key size ends
        // in EOFException.
        in.readFully(password);
        try {
            return new CipherInputStream(in, provider.createCipher(algorithm, password, false));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decipher the archive", e);
        }
    }
}
