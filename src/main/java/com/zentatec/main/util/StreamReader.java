/*
 * Decodes length-prefixed values from a DataInputStream: booleans, raw bytes, images, strings and
 * string arrays, and big-endian 32-bit integers. Each read consumes its bytes, so callers must
 * make calls in the same order the fields appear in the stream. The width of a length prefix is
 * chosen by the BYTE, SHORT and INT codes. Most readers are synchronized on the class because
 * readString writes the shared static buffer BTARRAY.
 */
package com.zentatec.main.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class StreamReader {
    
    public static final char LF = '\n';
    public static final char RESPONSEVALUEDELIMITER = ';';
    /**
     * Length-prefix codes: BYTE reads one unsigned byte and SHORT two unsigned bytes. In
     * readByteArray and the three-argument readStringArray, INT or any unknown code reads a signed
     * 4-byte int.
     */
    public static final int BYTE = 2;
    public static final int SHORT = 1;
    public static final int INT = 3;
    /**
     * Scratch buffer that readString replaces on each call; it is shared by all threads, which is
     * why readString and its callers are synchronized.
     */
    private static byte[] BTARRAY;

    private StreamReader() {
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, so the temporary buffer stays small
     * for large payloads; for example, 10000 bytes arrive as 4096, 4096 and 1808. readFully throws
     * EOFException if the stream ends early. Callers pass only positive lengths, because a
     * negative one would fail the array allocation.
     */
    private static byte[] readBytes(DataInputStream inStream, int length) throws IOException {
        byte[] buffer = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, buffer.length);
            inStream.readFully(buffer, 0, count);
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    public static synchronized boolean readBoolean(DataInputStream instream) throws IOException {
        boolean result = false;
        // Only the byte value 1 yields true; any other value, including 2 or -1, yields false.
        int aux = instream.readByte();
        if (aux == 1) {
            result = true;
        }
        return result;
    }

    public static synchronized byte[] readByteArray(DataInputStream inStream, int lengthType) throws IOException {
        byte[] result;
        int resultLength;
        if (lengthType == BYTE) {
            resultLength = inStream.readUnsignedByte();
        } else if (lengthType == SHORT) {
            resultLength = inStream.readUnsignedShort();
        } else {
            resultLength = inStream.readInt();
        }
        // A zero length, or a negative one (possible only with a 4-byte prefix), gives an empty
        // array and reads nothing further.
        if (resultLength <= 0) {
            result = new byte[0];
        } else {
            result = readBytes(inStream, resultLength);
        }
        return result;
    }

    public static synchronized String readCharacters(DataInputStream inStream) throws IOException {
        // Each byte becomes one char in the range 0 to 255, so at most 255 characters can be read
        // and multi-byte encodings are not decoded.
        int numbChars = inStream.readUnsignedByte();
        StringBuffer sb = new StringBuffer(numbChars);
        for (int i = 0; i < numbChars; i++) {
            sb.append((char) inStream.readUnsignedByte());
        }
        return sb.toString();
    }

    /**
     * Pairs are interleaved in the stream, so a count of 2 reads first0, second0, first1, second1.
     * Row 0 holds the first item of each pair and row 1 the second. A count of 0 gives a 0x0
     * array.
     */
    public static synchronized String[][] readDoubleStringArray(DataInputStream inStream, boolean defaultUT) throws IOException {
        String[][] result;
        int resultLength = inStream.readUnsignedByte();
        if (resultLength == 0) {
            result = new String[0][0];
        } else {
            result = new String[2][resultLength];
            for (int i = 0; i < resultLength; i++) {
                if (defaultUT) {
                    result[0][i] = readString(inStream, BYTE);
                } else {
                    result[0][i] = readCharacters(inStream);
                }
                if (defaultUT) {
                    result[1][i] = readString(inStream, BYTE);
                } else {
                    result[1][i] = readCharacters(inStream);
                }
            }
        }
        return result;
    }

    /**
     * Not synchronized, since it never touches BTARRAY. Any lengthType other than SHORT reads a
     * 4-byte int. Returns null when the length is not positive or when Image.createImage throws
     * IllegalArgumentException, but IOException still propagates.
     */
    public static Image readImage(DataInputStream inStream, int lengthType) throws IOException {
        Image result = null;
        try {
            int resultLength;
            if (lengthType == SHORT) {
                resultLength = inStream.readUnsignedShort();
            } else {
                resultLength = inStream.readInt();
            }
            if (resultLength <= 0) {
                result = null;
            } else {
                byte[] temp = readBytes(inStream, resultLength);
                result = Image.createImage(temp, 0, temp.length);
            }
        } catch (IllegalArgumentException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static synchronized String readString(DataInputStream inStream, int lengthType) throws IOException {
        String result;
        int numbChars;
        if (lengthType == BYTE) {
            numbChars = inStream.readUnsignedByte();
        } else {
            numbChars = inStream.readUnsignedShort();
        }
        // Any lengthType other than BYTE reads a 2-byte prefix, so even INT is limited to 65535
        // bytes. The prefix counts UTF-8 bytes, not characters.
        BTARRAY = new byte[numbChars];
        inStream.readFully(BTARRAY, 0, numbChars);
        result = new String(BTARRAY, 0, numbChars, "UTF-8");
        // Maps the comma-below letters U+0218 to U+021B onto their cedilla forms U+015E, U+015F,
        // U+0162 and U+0163. Interning makes equal results share one instance.
        result = result.replace('\u021b', '\u0163');
        result = result.replace('\u021a', '\u0162');
        result = result.replace('\u0218', '\u015e');
        result = result.replace('\u0219', '\u015f');
        return result.intern();
    }

    public static synchronized String[] readStringArray(DataInputStream inStream, int lengthType, int sizeFieldLength) throws IOException {
        int stringLength;
        // The count prefix width comes from sizeFieldLength, while the length prefix of each
        // element comes from lengthType.
        if (sizeFieldLength == BYTE) {
            stringLength = inStream.readUnsignedByte();
        } else if (sizeFieldLength == SHORT) {
            stringLength = inStream.readUnsignedShort();
        } else {
            stringLength = inStream.readInt();
        }
        String[] result;
        if (stringLength <= 0) {
            result = new String[0];
        } else {
            Vector items = new Vector();
            for (int i = 0; i < stringLength; i++) {
                items.addElement(readString(inStream, lengthType));
            }
            result = new String[items.size()];
            items.copyInto(result);
        }
        return result;
    }

    public static synchronized String[] readStringArray(DataInputStream inStream, boolean defaultUT) throws IOException {
        String[] result;
        // The count is one unsigned byte, so there can be at most 255 entries.
        int resultLength = inStream.readUnsignedByte();
        if (resultLength == 0) {
            result = new String[0];
        } else {
            result = new String[resultLength];
            for (int i = 0; i < resultLength; i++) {
                if (defaultUT) {
                    result[i] = readString(inStream, BYTE);
                } else {
                    result[i] = readCharacters(inStream);
                }
            }
        }
        return result;
    }

    /**
     * Assembles four bytes big-endian into an int, so values of 2^31 or more come out negative;
     * for example, FF 00 00 00 gives -16777216.
     */
    public static synchronized int readUnsignedInt(DataInputStream inStream) throws IOException {
        int a = inStream.readUnsignedByte();
        a = a << 8 | inStream.readUnsignedByte();
        a = a << 8 | inStream.readUnsignedByte();
        a = a << 8 | inStream.readUnsignedByte();
        return a;
    }
}
