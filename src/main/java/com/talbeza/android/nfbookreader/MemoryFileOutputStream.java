/*
 * Streams bytes into a MemoryFile from position 0 onward, advancing an internal write position
 * after each write; single bytes go through a reused one-byte array.
 */
package com.talbeza.android.nfbookreader;

import android.os.MemoryFile;

import com.talbeza.guava.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link MemoryFile}に直接データを書き込む{@link OutputStream}実装。書き込みデータはバッファリングされない。
 * <br />MemoryFileが閉じられているかどうかは確認しない。
 */
public final class MemoryFileOutputStream extends OutputStream {


    /** Streamで書き込むMemoryFile */
    private final MemoryFile file;
    
    /** write(int)時のバッファ。単一のバッファを使いまわす。初期値はnull */
    private byte[] buffer;

    /**
     * MemoryFile内の次の書き込み位置
     */
    private int    offset;
    
    /** {@link MemoryFile}に直接データを書き込む{@link OutputStream}を生成する。
     * @param file 書き込み対象{@link MemoryFile}。
     */
    public MemoryFileOutputStream(MemoryFile file) {
        this.file = Preconditions.checkNotNull(file);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Copies count bytes, starting at offset in the source array, to the file at the current
        // position; the position only advances if writeBytes returns without throwing.
        file.writeBytes(buffer, offset, this.offset, count);
        this.offset += count;
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (buffer == null) {
            buffer = new byte[1];
        }
        buffer[0] = (byte)oneByte;
        // write(byte[]) passes the whole one-byte array on to the three-argument write.
        write(buffer);
    }
}
