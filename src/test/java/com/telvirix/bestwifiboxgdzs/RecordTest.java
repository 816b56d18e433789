/*
 * Checks recording through MainActivity. With a box streaming MJPEG, the Record button shows a
 * counter and writes an AVI that the test parses byte by byte. With the box in YUYV it gives a
 * hint and writes nothing. fourcc reads the four bytes at an offset as a string.
 */
package com.telvirix.bestwifiboxgdzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** Record, through MainActivity. */
public class RecordTest extends BoxFixture {

	private static String fourcc(ByteBuffer b, int at) {
		return new String(new byte[] {b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)});
	}

	@Test
	public void recordWritesAnAviOfTheBoxFrames() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		MainActivity main = startMain();
		File folder = new File(Environment.getExternalStorageDirectory(), "HtWifi/record");
		main.findViewById(R.id.RecordBtn).performClick();
		assertEquals(main.getString(R.string.dev_not_connected), ShadowToast.getTextOfLatestToast());
		connect(main, 1, 0);
		main.findViewById(R.id.RecordBtn).performClick();
		TextView counter = main.findViewById(R.id.RecordTextView);
		assertTrue(counter.isShown());
		assertEquals("0:0:0", counter.getText().toString());
		// The counter reads h:m:s without padding, so two seconds in it reads 0:0:2.
		waitFor("the counter", 5000, () -> counter.getText().toString().equals("0:0:2"));
		main.findViewById(R.id.FolderBtn).performClick();
		// While recording is on, Folder is refused with is_record_now.
		assertEquals(main.getString(R.string.is_record_now), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.RecordBtn).performClick();
		assertFalse(counter.isShown());

		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".avi"));
		ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Expects the RIFF header at 0, form type "AVI " at 8 and the main header "avih" at 24;
		// the joined string has two spaces because "AVI " ends in one.
		assertEquals("RIFF AVI  avih", fourcc(avi, 0) + " " + fourcc(avi, 8) + " " + fourcc(avi, 24));
		// The RIFF size is the file length less the 8 bytes of "RIFF" and the size field itself.
		assertEquals(avi.capacity() - 8, avi.getInt(4));
		// Offsets 64 and 68 are the width and height fields of the main header, whose data starts
		// at 32; offset 48 is its total frame count.
		assertEquals("640x480", avi.getInt(64) + "x" + avi.getInt(68));
		// The first frame chunk is expected at byte 224, so the headers and the movi list header
		// take a fixed 224 bytes.
		int frames = 0, at = 224;
		// Each "00dc" chunk is an 8-byte header plus its data padded to an even length. For
		// example, a 5001-byte JPEG moves at forward by 8 + 5002 = 5010.
		for (; fourcc(avi, at).equals("00dc"); at += 8 + (avi.getInt(at + 4) + 1) / 2 * 2, frames++) {
			// Each chunk is a whole JPEG of the 640x480 picture; x 100 and x 540 fall in the red
			// and blue halves.
			Bitmap frame = BitmapFactory.decodeByteArray(avi.array(), at + 8, avi.getInt(at + 4));
			assertTrue(near(frame.getPixel(100, 240), RED) && near(frame.getPixel(540, 240), BLUE));
		}
		// More than 10 frames in the roughly two seconds of recording.
		assertTrue(frames > 10);
		assertEquals(frames, avi.getInt(48));
		// The idx1 index follows the last frame with 16 bytes per entry; 30 frames, for example,
		// give "idx1 480".
		assertEquals("idx1 " + 16 * frames, fourcc(avi, at) + " " + avi.getInt(at + 4));
	}

	@Test
	public void aYuyvBoxGivesTheRecordHintAndNoFile() throws Exception {
		startBox("127.0.0.2", "Garage", RED, BLUE);
		// Format 1 is YUYV. It is set before the app connects, so the app sees a YUYV box from the
		// start.
		setBoxFormat("127.0.0.2", 1);
		MainActivity main = startMain();
		connect(main, 1, 0);
		main.findViewById(R.id.RecordBtn).performClick();
		assertEquals(main.getString(R.string.record_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(main.findViewById(R.id.RecordTextView).isShown());
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "HtWifi/record").list().length);
	}
}
