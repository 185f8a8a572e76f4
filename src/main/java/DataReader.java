import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads big-endian values in order from a whole resource. */
public class DataReader {

	public byte[] data;

	private int pos;

	public DataReader(byte[] data) {
		this.data = data;
	}

	/** One signed byte. */
	public byte readByte() {
		return data[pos++];
	}

	/** Two bytes, signed. */
	public short readShort() {
		return (short) (readByte() << 8 | readByte() & 255);
	}

	/** Three bytes, unsigned. */
	public int readWord() {
		return (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
	}

	/** Four bytes. */
	public int readInt() {
		return readByte() << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
	}

	/** Two bytes, unsigned. */
	public int readCount() {
		return readShort() & 65535;
	}

	/** A u16 length and modified UTF-8, as DataInputStream.readUTF. */
	public String readString() {
		int length = (data[pos] & 255) << 8 | data[pos + 1] & 255;
		try {
			String text = new DataInputStream(new ByteArrayInputStream(data, pos, length + 2)).readUTF();
			pos += length + 2;
			return text;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
