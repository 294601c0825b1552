package com.galreza.neos.simplemjpegview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JPEG parts of a multipart/x-mixed-replace HTTP body one frame at a time.
 */
public class MjpegInputStream extends DataInputStream {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length:\\s*(\\d+)");

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /**
     * Skips the boundary and part headers up to the JPEG start marker, then reads Content-Length
     * bytes when the part gives it, else up to the JPEG end marker. A stream that ends on the way
     * throws EOFException; a part that does not decode returns null.
     */
    public Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int previous = 0;
        int current = readUnsignedByte();
        // Everything before the 0xFF 0xD8 start marker is kept as header text. The 0xFF is written
        // too, but it cannot disturb the Content-Length match.
        while (previous != 0xFF || current != 0xD8) {
            bytes.write(current);
            previous = current;
            current = readUnsignedByte();
        }
        // ISO-8859-1 maps every byte to exactly one char, so binary bytes in the headers cannot
        // break the decoding or shift the match.
        Matcher header = CONTENT_LENGTH.matcher(bytes.toString("ISO-8859-1"));
        bytes.reset();
        bytes.write(0xFF);
        bytes.write(0xD8);
        if (header.find()) {
            // Content-Length counts the whole JPEG, including the two marker bytes already
            // consumed. For example, 5000 reads 4998 more bytes, so a value below 2 cannot be
            // read.
            byte[] rest = new byte[Integer.parseInt(header.group(1)) - 2];
            readFully(rest);
            bytes.write(rest);
        } else {
            // Reset so that the 0xFF 0xD8 just written cannot be taken for the end. The first 0xFF
            // 0xD9 ends the part, and it is written with it.
            previous = 0;
            current = 0;
            while (previous != 0xFF || current != 0xD9) {
                previous = current;
                current = readUnsignedByte();
                bytes.write(current);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size(), options);
    }
}
