package com.fennenia.frameworkV3;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a font's full name (name id 4) from the 'name' table of a TrueType or OpenType file.
 */
public class TTFAnalyzer {
	/**
	 * Returns null when the file is no single font file, has no 'name' table or no full name in
	 * it. A Windows (UTF-16BE) record wins over a Macintosh (Roman) one.
	 */
	public String getTtfFontName(String fontFilename) {
		try (RandomAccessFile file = new RandomAccessFile(fontFilename, "r")) {
			int version = file.readInt();
			if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F)
				return null;
			int numTables = file.readUnsignedShort();
			file.skipBytes(6);
			for (int i = 0; i < numTables; i++) {
				int tag = file.readInt();
				file.skipBytes(4);
				int offset = file.readInt();
				file.skipBytes(4);
				if (tag == 0x6E616D65) // 'name'
					return readFullName(file, offset);
			}
		} catch (Exception e) {
		}
		return null;
	}

	private String readFullName(RandomAccessFile file, int tableOffset) throws Exception {
		file.seek(tableOffset + 2);
		int count = file.readUnsignedShort();
		int stringsOffset = tableOffset + file.readUnsignedShort();
		String macName = null;
		for (int i = 0; i < count; i++) {
			file.seek(tableOffset + 6 + i * 12);
			int platformId = file.readUnsignedShort();
			file.skipBytes(4);
			int nameId = file.readUnsignedShort();
			int length = file.readUnsignedShort();
			int offset = file.readUnsignedShort();
			if (nameId != 4 || (platformId != 3 && platformId != 1))
				continue;
			byte[] bytes = new byte[length];
			file.seek(stringsOffset + offset);
			file.readFully(bytes);
			if (platformId == 3)
				return new String(bytes, StandardCharsets.UTF_16BE);
			if (macName == null)
				macName = new String(bytes, StandardCharsets.ISO_8859_1);
		}
		return macName;
	}
}
