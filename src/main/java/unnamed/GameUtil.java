/*
 * Loads and keeps what the game reads from its jar and its record store. The header "hdr" names
 * the languages (code, text table, name, title of the language menu) and the image groups; the
 * file table "files" holds one list of file names a line (0 images, 1 sounds, 2 font data); a text
 * table holds one "id=text" a line. Images load on first use and load again after freeImage.
 * Records 0..n-1 of the store are the store's records 1..n; writeRecord keeps a record in memory
 * and saveRecord writes it to the store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    /**
     * One row a language, in header order: [0] locale code, [1] text table, [2] name, [3] title of
     * the language menu in that language.
     */
    static String[][] languages;
    private static int[][] imageGroups;
    private static int languageCount;
    private static int language;
    private static String[][] fileLists;
    private static TextLabel[] texts;
    private static Image[] images;
    private static RecordStore store;
    private static byte[][] records;
    private static int[] crcTable;

    /**
     * Reads the header: lines "language;code;text table;name;title" and "group;number;i,j,...".
     */
    public static final void loadHeader(final String name) {
        final String[] lines = readLines(loadResource(name));
        int languageLines = 0;
        int groupCount = 0;
        for (int i = 0; i < lines.length; ++i) {
            final String[] fields = split(lines[i], ';');
            if (fields[0].equals("language")) {
                ++languageLines;
            }
            else if (fields[0].equals("group") && Integer.parseInt(fields[1]) >= groupCount) {
                groupCount = Integer.parseInt(fields[1]) + 1;
            }
        }
        GameUtil.languages = new String[languageLines][];
        GameUtil.imageGroups = new int[groupCount][];
        int language = 0;
        for (int i = 0; i < lines.length; ++i) {
            final String[] fields = split(lines[i], ';');
            if (fields[0].equals("language")) {
                GameUtil.languages[language++] = new String[] { fields[1], fields[2], fields[3], fields[4] };
            }
            else if (fields[0].equals("group")) {
                final String[] indices = split(fields[2], ',');
                final int[] group = new int[indices.length];
                for (int j = 0; j < indices.length; ++j) {
                    group[j] = Integer.parseInt(indices[j]);
                }
                GameUtil.imageGroups[Integer.parseInt(fields[1])] = group;
            }
        }
    }

    /**
     * Sets how many languages of the header the game offers.
     */
    public static final void setLanguageCount(final int languageCount) {
        GameUtil.languageCount = languageCount;
    }

    /**
     * Line n of the table is list n, its file names separated by spaces.
     */
    public static final void loadFileTable(final String name) {
        final String[] lines = readLines(loadResource(name));
        GameUtil.fileLists = new String[lines.length][];
        for (int i = 0; i < lines.length; ++i) {
            GameUtil.fileLists[i] = split(lines[i], ' ');
        }
        GameUtil.images = new Image[GameUtil.fileLists[0].length];
    }

    public static final String[] getFileList(final int list) {
        return GameUtil.fileLists[list];
    }

    public static final String getFileName(final int list, final int index) {
        return GameUtil.fileLists[list][index];
    }

    /**
     * Reads the text table of a language; ids missing from the table stay null.
     */
    public static final void loadTexts(final int language) {
        GameUtil.language = language;
        final String[] lines = readLines(loadResource(GameUtil.languages[language][1]));
        int count = 0;
        for (int i = 0; i < lines.length; ++i) {
            final int id = Integer.parseInt(lines[i].substring(0, lines[i].indexOf('=')));
            if (id >= count) {
                count = id + 1;
            }
        }
        GameUtil.texts = new TextLabel[count];
        for (int i = 0; i < lines.length; ++i) {
            final int separator = lines[i].indexOf('=');
            GameUtil.texts[Integer.parseInt(lines[i].substring(0, separator))] = new TextLabel(lines[i].substring(separator + 1));
        }
    }

    /**
     * Switches to a language and reads its texts, which reload forces even for the language
     * already loaded (it drops every text changed by setText or copyText).
     */
    public static final void setLanguage(final int language, final boolean reload) {
        if (reload || language != GameUtil.language) {
            loadTexts(language);
        }
    }

    public static final int getLanguageCount() {
        return GameUtil.languageCount;
    }

    public static final TextLabel getText(final int id) {
        return GameUtil.texts[id];
    }

    /**
     * Replaces a text until the language is loaded again; a null label leaves the text as it is.
     */
    public static final void setText(final int id, final TextLabel text) {
        if (text != null) {
            GameUtil.texts[id] = text;
        }
    }

    public static final void copyText(final int destination, final int source) {
        GameUtil.texts[destination] = GameUtil.texts[source];
    }

    /**
     * Splits a text at each '|' into the paragraphs of a text box.
     */
    public static final TextLabel[] parseText(final String text) {
        final String[] parts = split(text, '|');
        final TextLabel[] paragraphs = new TextLabel[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            paragraphs[i] = new TextLabel(parts[i]);
        }
        return paragraphs;
    }

    /**
     * The bytes of a jar resource, or null when there is none; a name without a leading '/' is
     * taken from the root as well.
     */
    public static final byte[] loadResource(final String name) {
        try {
            final InputStream input = GameUtil.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            if (input == null) {
                return null;
            }
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            input.close();
            return output.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static final Image loadImage(final String name) {
        final byte[] data = loadResource(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Image n of file list 0, loaded when it is first asked for or after freeImage.
     */
    public static final Image getImage(final int index) {
        if (GameUtil.images[index] == null) {
            GameUtil.images[index] = loadImage(getFileName(0, index));
        }
        return GameUtil.images[index];
    }

    public static final void freeImage(final int index) {
        GameUtil.images[index] = null;
    }

    public static final void loadImageGroup(final int group) {
        for (int i = 0; i < GameUtil.imageGroups[group].length; ++i) {
            getImage(GameUtil.imageGroups[group][i]);
        }
    }

    /**
     * A copy of an indexed-colour PNG whose first colourCount palette entries are those of colour
     * set "set": colours holds colourCount in byte 0 and then each set as colourCount RGB triples.
     */
    public static final Image createVariant(final byte[] png, final byte[] colours, final int set) {
        final byte[] data = new byte[png.length];
        System.arraycopy(png, 0, data, 0, png.length);
        final int colourCount = colours[0] & 0xFF;
        int offset = 8;
        while (offset < data.length) {
            final int length = readInt(data, offset);
            if (data[offset + 4] == 'P' && data[offset + 5] == 'L' && data[offset + 6] == 'T' && data[offset + 7] == 'E') {
                System.arraycopy(colours, 1 + set * colourCount * 3, data, offset + 8, colourCount * 3);
                final int crc = crc(data, offset + 4, length + 4);
                data[offset + 8 + length] = (byte) (crc >>> 24);
                data[offset + 9 + length] = (byte) (crc >>> 16);
                data[offset + 10 + length] = (byte) (crc >>> 8);
                data[offset + 11 + length] = (byte) crc;
                break;
            }
            offset += 12 + length;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Opens (or creates) the store and gives it at least count records, empty until written.
     */
    public static final void openStore(final String name, final int count) {
        GameUtil.records = new byte[count][];
        try {
            GameUtil.store = RecordStore.openRecordStore(name, true);
            while (GameUtil.store.getNumRecords() < count) {
                GameUtil.store.addRecord(null, 0, 0);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * A record's bytes, read again from the store when fromStore is set; null for a record never
     * written.
     */
    public static final byte[] readRecord(final int index, final boolean fromStore) {
        if (fromStore) {
            try {
                final byte[] data = GameUtil.store.getRecord(index + 1);
                GameUtil.records[index] = (data == null || data.length == 0) ? null : data;
            }
            catch (Exception ex) {
                GameUtil.records[index] = null;
            }
        }
        return GameUtil.records[index];
    }

    public static final void writeRecord(final int index, final byte[] data) {
        GameUtil.records[index] = data;
    }

    public static final void saveRecord(final int index) {
        try {
            GameUtil.store.setRecord(index + 1, GameUtil.records[index], 0, GameUtil.records[index].length);
        }
        catch (Exception ex) {}
    }

    /**
     * The non-empty, non-comment ('#') lines of UTF-8 data, trimmed; none for null data.
     */
    static String[] readLines(final byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        }
        catch (Exception ex) {
            return new String[0];
        }
        final String[] all = split(text, '\n');
        int count = 0;
        for (int i = 0; i < all.length; ++i) {
            all[i] = all[i].trim();
            if (all[i].length() > 0 && all[i].charAt(0) != '#') {
                all[count++] = all[i];
            }
        }
        final String[] lines = new String[count];
        System.arraycopy(all, 0, lines, 0, count);
        return lines;
    }

    static String[] split(final String s, final char separator) {
        int count = 1;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == separator) {
                ++count;
            }
        }
        final String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    private static int readInt(final byte[] data, final int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /**
     * The CRC-32 of a PNG chunk (type and data), which CLDC has no class for.
     */
    private static int crc(final byte[] data, final int offset, final int length) {
        if (GameUtil.crcTable == null) {
            GameUtil.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int c = i;
                for (int k = 0; k < 8; ++k) {
                    c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
                }
                GameUtil.crcTable[i] = c;
            }
        }
        int c = -1;
        for (int i = offset; i < offset + length; ++i) {
            c = GameUtil.crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
