package app.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A random access file whose bytes are XORed with a mask made from two key bytes, as the grid and
 * product files store them. Keys (0, 0) leave the bytes unchanged. The mask does not depend on
 * the position, so any part of the file can be read or rewritten on its own. Values are
 * big-endian, as with {@link java.io.DataInput}.
 */
public class XorRandomAccessFile {
	private final RandomAccessFile file;
	private byte firstKey, secondKey;
	private byte[] buffer = new byte[64];

	public XorRandomAccessFile(String path, String mode) throws FileNotFoundException {
		file = new RandomAccessFile(path, mode);
	}

	public XorRandomAccessFile(File path, String mode) throws FileNotFoundException {
		file = new RandomAccessFile(path, mode);
	}

	public void setFirstKey(byte key) {
		firstKey = key;
	}

	public void setSecondKey(byte key) {
		secondKey = key;
	}

	/** Grows the work buffer used by the array reads and writes to at least size bytes. */
	public void ensureBufferCapacity(int size) {
		if (buffer.length < size) {
			buffer = new byte[size];
		}
	}

	/** Reads len bytes into the work buffer and decodes them. */
	private byte[] read(int len) throws IOException {
		ensureBufferCapacity(len);
		file.readFully(buffer, 0, len);
		final byte mask = (byte) (firstKey ^ secondKey);
		for (int i = 0; i < len; i++) {
			buffer[i] ^= mask;
		}
		return buffer;
	}

	/** Encodes and writes the first len bytes of the work buffer. */
	private void write(int len) throws IOException {
		final byte mask = (byte) (firstKey ^ secondKey);
		for (int i = 0; i < len; i++) {
			buffer[i] ^= mask;
		}
		file.write(buffer, 0, len);
	}

	private static int getInt(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	private void putLong(long value, int len) throws IOException {
		ensureBufferCapacity(len);
		for (int i = 0; i < len; i++) {
			buffer[i] = (byte) (value >>> (8 * (len - 1 - i)));
		}
		write(len);
	}

	public void readInts(int[] values) throws IOException {
		readInts(values, 0, values.length);
	}

	public void readInts(int[] values, int off, int count) throws IOException {
		final byte[] b = read(count * 4);
		for (int i = 0; i < count; i++) {
			values[off + i] = getInt(b, i * 4);
		}
	}

	public void writeInts(int[] values) throws IOException {
		writeInts(values, 0, values.length);
	}

	public void writeInts(int[] values, int off, int count) throws IOException {
		ensureBufferCapacity(count * 4);
		for (int i = 0; i < count; i++) {
			final int v = values[off + i];
			buffer[i * 4] = (byte) (v >>> 24);
			buffer[i * 4 + 1] = (byte) (v >>> 16);
			buffer[i * 4 + 2] = (byte) (v >>> 8);
			buffer[i * 4 + 3] = (byte) v;
		}
		write(count * 4);
	}

	/** Writes value count times, as int32. */
	public void writeRepeatedInt(int count, int value) throws IOException {
		final int[] values = new int[count];
		Arrays.fill(values, value);
		writeInts(values);
	}

	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	public void setLength(long length) throws IOException {
		file.setLength(length);
	}

	public int skipBytes(int n) throws IOException {
		return file.skipBytes(n);
	}

	public void close() throws IOException {
		file.close();
	}

	public boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	public byte readByte() throws IOException {
		return read(1)[0];
	}

	public int readUnsignedByte() throws IOException {
		return readByte() & 0xFF;
	}

	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	public int readUnsignedShort() throws IOException {
		final byte[] b = read(2);
		return (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
	}

	public int readInt() throws IOException {
		return getInt(read(4), 0);
	}

	public long readLong() throws IOException {
		final byte[] b = read(8);
		return (long) getInt(b, 0) << 32 | (getInt(b, 4) & 0xFFFFFFFFL);
	}

	public String readUTF() throws IOException {
		final int len = readUnsignedShort();
		final byte[] utf = new byte[len + 2];
		utf[0] = (byte) (len >>> 8);
		utf[1] = (byte) len;
		System.arraycopy(read(len), 0, utf, 2, len);
		return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
	}

	public void writeBoolean(boolean value) throws IOException {
		writeByte(value ? 1 : 0);
	}

	public void writeByte(int value) throws IOException {
		putLong(value, 1);
	}

	public void writeShort(int value) throws IOException {
		putLong(value, 2);
	}

	public void writeInt(int value) throws IOException {
		putLong(value, 4);
	}

	public void writeLong(long value) throws IOException {
		putLong(value, 8);
	}

	public void writeUTF(String value) throws IOException {
		final ByteArrayOutputStream utf = new ByteArrayOutputStream();
		new DataOutputStream(utf).writeUTF(value);
		ensureBufferCapacity(utf.size());
		System.arraycopy(utf.toByteArray(), 0, buffer, 0, utf.size());
		write(utf.size());
	}
}
