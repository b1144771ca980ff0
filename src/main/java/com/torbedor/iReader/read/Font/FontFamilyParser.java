/*
 * Opens the file read-only and finds the offset of one font. It then walks that font's table
 * directory to the 'name' table and scans the table's records for family-name strings, keeping the
 * best-ranked one. parse() owns the RandomAccessFile and closes it in finally; readFamily() only
 * seeks and reads on it. Every offset is an absolute file position, built as a font or table
 * offset plus a field offset.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the font family name (name ID 1 of the 'name' table) from a TrueType/OpenType file or the
 * first font of a TrueType collection.
 */
public class FontFamilyParser {

    private static final int NAME_ID_FAMILY = 1;
    private static final int PLATFORM_UNICODE = 0;
    private static final int PLATFORM_MAC = 1;
    private static final int PLATFORM_WINDOWS = 3;
    private static final int LANG_ZH_CN = 0x0804;
    private static final int LANG_EN_US = 0x0409;

    /**
     * Returns the family name, preferring the Windows Simplified Chinese name, then US English,
     * then any other. Null if the file has no family name; IOException if it is not a font file.
     */
    public String parse(String fontPath) throws IOException {
        RandomAccessFile file = new RandomAccessFile(fontPath, "r");
        try {
            long fontOffset = 0;
            // For a single font these first four bytes are its version, and parsing starts at
            // offset 0.
            if (file.readInt() == 0x74746366) { // "ttcf": a collection, use its first font
                file.readInt(); // version
                if (file.readInt() < 1) {
                    throw new IOException("empty font collection");
                }
                // Takes the first entry of the collection's offset table, read as unsigned through
                // the mask so that large offsets don't turn negative.
                fontOffset = file.readInt() & 0xFFFFFFFFL;
            }
            // numTables sits 4 bytes into the font header.
            file.seek(fontOffset + 4);
            int numTables = file.readUnsignedShort();
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                // Table records start 12 bytes into the font and are 16 bytes each (tag, checksum,
                // offset, length); for example, record 2 starts at fontOffset + 44.
                file.seek(fontOffset + 12 + 16L * i);
                int tag = file.readInt();
                file.readInt(); // checksum
                long offset = file.readInt() & 0xFFFFFFFFL;
                if (tag == 0x6E616D65) { // "name"
                    nameOffset = offset;
                    break;
                }
            }
            // A font without a 'name' table is treated the same way as an unreadable file.
            if (nameOffset < 0) {
                throw new IOException("no name table");
            }
            return readFamily(file, nameOffset);
        } finally {
            file.close();
        }
    }

    private static String readFamily(RandomAccessFile file, long tableOffset) throws IOException {
        // The header is format, count and stringOffset, 2 bytes each. Records follow from byte 6
        // at 12 bytes each, and string storage begins stringOffset bytes into the table.
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        int stringOffset = file.readUnsignedShort();
        String best = null;
        int bestRank = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            file.seek(tableOffset + 6 + 12L * i);
            int platform = file.readUnsignedShort();
            int encoding = file.readUnsignedShort();
            int language = file.readUnsignedShort();
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if (nameId != NAME_ID_FAMILY || length == 0) {
                continue;
            }
            int rank;
            Charset charset;
            // Windows and Unicode platform strings are decoded as UTF-16BE, Mac strings with
            // encoding 0 as ISO-8859-1, and every other platform or encoding is skipped.
            if (platform == PLATFORM_WINDOWS || platform == PLATFORM_UNICODE) {
                charset = Charset.forName("UTF-16BE");
                rank = language == LANG_ZH_CN ? 0 : language == LANG_EN_US ? 1 : 2;
            } else if (platform == PLATFORM_MAC && encoding == 0) {
                charset = Charset.forName("ISO-8859-1");
                rank = 3;
            } else {
                continue;
            }
            // Lower rank wins, and a record no better than the current best is skipped before its
            // bytes are read. Ties keep the earlier record; once a rank 0 name is found, later
            // records only cost their header reads.
            if (rank >= bestRank) {
                continue;
            }
            byte[] bytes = new byte[length];
            file.seek(tableOffset + stringOffset + offset);
            file.readFully(bytes);
            String name = new String(bytes, charset).trim();
            // A name that is blank after trimming doesn't count, so a worse-ranked non-blank name
            // can still win.
            if (name.length() > 0) {
                best = name;
                bestRank = rank;
            }
        }
        // Null when no family record has a usable platform and a non-blank string.
        return best;
    }
}
