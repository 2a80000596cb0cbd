package net.fentedor.marioringtonessupermp3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ID3 tags of a track. A field the track has no tag for is empty, never null.
 */
final class TrackInfo {

    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads the tags from the track's bytes: the ID3v2 tag at the start (v2.2, v2.3 or v2.4), then,
     * for the fields it left empty, the 128-byte ID3v1 tag at the end. The end is reached only when
     * the track's length is known.
     */
    static TrackInfo read(InputStream stream, long length) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        long position = header.length;
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            byte[] tag = new byte[syncsafe(header, 6)];
            in.readFully(tag);
            position += tag.length;
            info.readFrames(tag, header[3], (header[5] & 0x40) != 0);
        }
        boolean complete = info.title.length() > 0 && info.artist.length() > 0
                && info.album.length() > 0 && info.year.length() > 0;
        if (!complete && length >= position + 128) {
            for (long left = length - position - 128; left > 0; ) {
                long skipped = in.skip(left);
                if (skipped <= 0) {
                    break;
                }
                left -= skipped;
            }
            byte[] tag = new byte[128];
            in.readFully(tag);
            if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                info.title = or(info.title, text(tag, 3, 30, StandardCharsets.ISO_8859_1));
                info.artist = or(info.artist, text(tag, 33, 30, StandardCharsets.ISO_8859_1));
                info.album = or(info.album, text(tag, 63, 30, StandardCharsets.ISO_8859_1));
                info.year = or(info.year, text(tag, 93, 4, StandardCharsets.ISO_8859_1));
            }
        }
        return info;
    }

    /**
     * Reads the text frames of an ID3v2 tag body. Version 2 has 3-character ids and 6-byte frame
     * headers; versions 3 and 4 have 4-character ids and 10-byte headers, with a syncsafe size in
     * version 4. The frames end where the padding (zero bytes) starts.
     */
    private void readFrames(byte[] tag, int version, boolean extendedHeader) {
        int position = !extendedHeader ? 0 : version == 4 ? syncsafe(tag, 0) : 4 + integer(tag, 0, 4);
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (position >= 0 && position + headerLength <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? integer(tag, position + 3, 3)
                    : version == 4 ? syncsafe(tag, position + 4) : integer(tag, position + 4, 4);
            position += headerLength;
            if (size < 1 || position + size > tag.length) {
                break;
            }
            // The first byte names the encoding: 0 ISO-8859-1, 1 UTF-16 with a byte order mark,
            // 2 UTF-16BE, 3 UTF-8.
            byte encoding = tag[position];
            Charset charset = encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2
                    ? StandardCharsets.UTF_16BE : encoding == 3 ? StandardCharsets.UTF_8
                    : StandardCharsets.ISO_8859_1;
            String value = text(tag, position + 1, size - 1, charset);
            switch (id) {
                case "TT2":
                case "TIT2":
                    title = value;
                    break;
                case "TP1":
                case "TPE1":
                    artist = value;
                    break;
                case "TAL":
                case "TALB":
                    album = value;
                    break;
                case "TYE":
                case "TYER":
                case "TDRC":
                    year = value;
                    break;
            }
            position += size;
        }
    }

    /**
     * The text up to its first terminating zero, trimmed. ID3v1 pads with zeros or spaces.
     */
    private static String text(byte[] bytes, int offset, int length, Charset charset) {
        String text = new String(bytes, offset, length, charset);
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    private static String or(String value, String fallback) {
        return value.length() > 0 ? value : fallback;
    }

    private static int integer(byte[] bytes, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * A 28-bit size stored 7 bits to a byte.
     */
    private static int syncsafe(byte[] bytes, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 7) | (bytes[offset + i] & 0x7f);
        }
        return value;
    }
}
