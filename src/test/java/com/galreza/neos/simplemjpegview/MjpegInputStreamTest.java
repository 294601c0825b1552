/*
 * Builds a multipart MJPEG body in memory and reads it back through MjpegInputStream. Three JPEG
 * parts of different sizes, some with a Content-Length header and one without, must decode in
 * order, and a read past the end must throw IOException. Two shortened copies of the same bytes
 * then check that a part cut off inside its body also throws. Only part() writes the stream.
 */
package com.galreza.neos.simplemjpegview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

    /**
     * Writes one part: the "--frame" boundary, a Content-Type line, an optional Content-Length
     * equal to the JPEG byte count, a blank line, a blank width×height JPEG at quality 90 and a
     * trailing CRLF; ISO-8859-1 keeps one byte per header character.
     */
    private static void part(ByteArrayOutputStream body, int width, int height, boolean length) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        body.write(("--frame\r\nContent-Type: image/jpeg\r\n" + (length ? "Content-Length: " + jpeg.size() + "\r\n" : "")
                + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        jpeg.writeTo(body);
        body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void readsFramesOfEachSizeWithOrWithoutLengthAndFailsWhenCut() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, 8, 6, true);
        part(body, 40, 30, false);
        // The offset where the third part starts, which is also the end of the second part, the
        // one without Content-Length.
        int second = body.size();
        part(body, 16, 4, true);
        byte[] bytes = body.toByteArray();

        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(bytes));
        for (int[] size : new int[][] {{8, 6}, {40, 30}, {16, 4}}) {
            Bitmap frame = in.readMjpegFrame();
            assertEquals(size[0], frame.getWidth());
            assertEquals(size[1], frame.getHeight());
            assertEquals(Bitmap.Config.ARGB_8888, frame.getConfig());
        }
        // With all three parts consumed, a further read throws instead of returning a frame.
        assertThrows(IOException.class, in::readMjpegFrame);

        // cut inside a part without Content-Length, then inside one with it
        MjpegInputStream cut = new MjpegInputStream(new ByteArrayInputStream(Arrays.copyOf(bytes, second - 10)));
        // Dropping the last 10 bytes removes the second part's CRLF and the last 8 bytes of its
        // JPEG; the first frame still reads, and the cut second one must throw.
        cut.readMjpegFrame();
        assertThrows(IOException.class, cut::readMjpegFrame);
        // Here the last 10 bytes of the third part go, whose Content-Length now runs past the end;
        // two frames read, then the third must throw.
        cut = new MjpegInputStream(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 10)));
        cut.readMjpegFrame();
        cut.readMjpegFrame();
        assertThrows(IOException.class, cut::readMjpegFrame);
    }
}
