/*
 * Sends each image command through Host with its parameters joined by C2, then supplies what Main
 * waits for: a picker result, a camera output file, provider rows or a backend file. The JSON
 * handed to the page callback is then checked. The synthetic images have known bright rectangles,
 * so detected corners and cut output can be checked by position.
 */
package com.ralrolix.gfax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralrolix.gfax.exceptions.StateException;
import com.ralrolix.gfax.utils.JsonUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	static final String C2 = "<[{CDATA2}]>";

	/**
	 * Corner detection may land a few pixels off, so each coordinate may differ by at most 3.
	 */
	static void assertNear(int expected, JSONObject points, String key) throws Exception {
		assertTrue(key + "=" + points.getInt(key), Math.abs(points.getInt(key) - expected) <= 3);
	}

	@Test
	public void pickedImageIsCopiedWithItsPageCorners() throws Exception {
		Host host = new Host();
		// 200 x 150 with the bright page from (40, 30) to (160, 120) exclusive, so the last bright
		// pixel is (159, 119).
		File photo = Host.image(new File(host.main.getCacheDir(), "photo.jpg"), 200, 150, 40, 30, 160, 120);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		new Host.Provider("media").put(picked, new String[] { MediaStore.Images.Media.DATA }, new Object[] { photo.getPath() });
		host.send("1", "", "onPick");
		try {
			// A pick stays pending until its result arrives, and a second request throws
			// StateException immediately.
			host.send("1", "", "onPick");
			fail("a second pick while one is pending");
		} catch (StateException e) {
		}
		Intent pick = shadowOf(host.main).getNextStartedActivityForResult().intent;
		shadowOf(host.main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		JSONObject answer = new JSONObject(host.call("onPick"));
		assertEquals("200", answer.getString("width"));
		assertEquals("150", answer.getString("height"));
		assertTrue(new File(answer.getString("path")).isFile());
		// Besides the copy, a second file with _original before .jpg lies beside it.
		assertTrue(new File(answer.getString("path").replace(".jpg", "_original.jpg")).isFile());
		JSONObject points = answer.getJSONObject("points");
		// Corners 1 to 4 are top-left, top-right, bottom-left and bottom-right: x2 and x4 lie on
		// the right edge at 159, and y3 and y4 on the bottom edge at 119.
		assertNear(40, points, "x1");
		assertNear(30, points, "y1");
		assertNear(159, points, "x2");
		assertNear(119, points, "y3");
		assertNear(159, points, "x4");
		assertNear(119, points, "y4");
	}

	@Test
	public void pickedFileAnswersItsPath() throws Exception {
		Host host = new Host();
		// With params "file", the command starts an ACTION_GET_CONTENT picker and answers the
		// picked path as a JSON string, quotes included.
		host.send("1", "file", "onFile");
		Intent pick = shadowOf(host.main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(host.main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
		assertEquals("\"/sdcard/a.pdf\"", host.call("onFile"));
	}

	@Test
	public void cameraPictureIsCompressedAnsweredAndUploaded() throws Exception {
		File server = Host.backend();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host host = new Host();
		host.send("2", "", "onPhoto");
		Intent camera = shadowOf(host.main).getNextStartedActivityForResult().intent;
		// Main names the output file in EXTRA_OUTPUT, and the test writes the picture there
		// itself. The image is 120 x 100, bright from (10, 10) to (110, 90), so x2 is near 109.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Host.image(new File(output.getPath()), 120, 100, 10, 10, 110, 90);
		// Counted before the result, so the difference shows exactly one upload.
		int uploads = ServerTest.count(new File(server, "upload"));
		// Null data: the picture is found at the output path, not in the result intent.
		shadowOf(host.main).receiveResult(camera, Activity.RESULT_OK, null);
		JSONObject answer = new JSONObject(host.call("onPhoto"));
		assertEquals(output.getPath(), answer.getString("path"));
		assertEquals("120", answer.getString("width"));
		assertNear(109, answer.getJSONObject("points"), "x2");
		assertEquals(uploads + 1, ServerTest.count(new File(server, "upload")));

		// the camera app answers an empty intent and no picture
		host.send("2", "", "onPhoto");
		// Even with no picture file, the command must finish with Main.progressDialog back to
		// null.
		shadowOf(host.main).receiveResult(shadowOf(host.main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals(null, Main.progressDialog);
	}

	@Test
	public void cutMapsTheQuadrilateralOntoARectangle() throws Exception {
		Host host = new Host();
		File photo = Host.image(new File(host.main.getCacheDir(), "cut.jpg"), 200, 150, 40, 30, 160, 120);
		// The params are a scale of 0.5, the corners (20,15), (80,15), (20,60) and (80,60), then
		// the file. The answer of 120 x 90 is the corner spans divided by the scale: (80-20)/0.5 =
		// 120 and (60-15)/0.5 = 90.
		host.send("6", "0.5" + C2 + "20" + C2 + "15" + C2 + "80" + C2 + "15" + C2 + "20" + C2 + "60" + C2 + "80" + C2 + "60" + C2 + photo, "onCut");
		JSONObject answer = new JSONObject(host.call("onCut"));
		assertEquals("120", answer.getString("width"));
		assertEquals("90", answer.getString("height"));
		Bitmap cut = BitmapFactory.decodeFile(answer.getString("path"));
		// The centre (60, 45) of the cut comes from (100, 75) of the photo, inside the bright
		// rectangle, so its blue channel is above 200.
		assertTrue((cut.getPixel(60, 45) & 0xff) > 200);
	}

	@Test
	public void binarizeAnswersABlackAndWhiteImageOrItsFailure() throws Exception {
		Host host = new Host();
		File grey = new File(host.main.getCacheDir(), "grey.png");
		int[] pixels = new int[40 * 20];
		for (int i = 0; i < pixels.length; i++) {
			// The left half is dark grey and the right half light grey; the result must make them
			// near black and near white.
			pixels[i] = i % 40 < 20 ? 0xff5a5a5a : 0xffaaaaaa;
		}
		Bitmap.createBitmap(pixels, 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(grey));
		host.send("7", "0" + C2 + grey + C2 + "" + C2 + "2" + C2 + "1", "onBin");
		JSONObject answer = new JSONObject(host.call("onBin"));
		assertEquals("0", answer.getString("degree"));
		assertEquals("40", answer.getString("width"));
		Bitmap bw = BitmapFactory.decodeFile(answer.getString("path"));
		assertTrue((bw.getPixel(5, 10) & 0xff) < 30);
		assertTrue((bw.getPixel(35, 10) & 0xff) > 225);

		// A missing source answers an empty string instead of leaving the callback uncalled.
		host.send("7", "0" + C2 + "/no/such.png" + C2 + "" + C2 + "2" + C2 + "1", "onBin");
		assertEquals("", host.call("onBin"));
	}

	@Test
	public void sizeOfAnImage() throws Exception {
		Host host = new Host();
		File photo = Host.image(new File(host.main.getCacheDir(), "size.png"), 64, 48, 0, 0, 1, 1);
		host.send("19", "x" + C2 + photo, "onSize");
		JSONObject answer = new JSONObject(host.call("onSize"));
		assertEquals("64", answer.getString("width"));
		assertEquals("48", answer.getString("height"));
	}

	@Test
	public void receivedTiffIsDownloadedAndItsPagesDecoded() throws Exception {
		File files = new File(Host.backend(), "files");
		files.mkdirs();
		// Writes a two-page TIFF, each page 40 x 30 grey with 204 dpi across and 98 dpi down, into
		// the backend's files folder for download.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(files, "fax.tiff"))) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int page = 0; page < 2; page++) {
				BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
				ImageWriteParam param = writer.getDefaultWriteParam();
				TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
				dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { 204, 1 } }));
				dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { 98, 1 } }));
				writer.writeToSequence(new IIOImage(image, null, dir.getAsMetadata()), param);
			}
			writer.endWriteSequence();
		}
		Host host = new Host();
		host.send("10", "fax9" + C2 + "http://127.0.0.1:8081/files/fax.tiff", "onFax");
		JSONObject answer = new JSONObject(host.call("onFax"));
		assertEquals("2", answer.getString("pages"));
		assertEquals("40", answer.getString("width"));
		// 62 is the 30 rows scaled by the resolution ratio: 30 × 204 / 98 ≈ 62.4.
		assertEquals("62", answer.getString("height"));
		assertEquals("98", answer.getString("x_dpi"));
		// The download lands in inbox under its own name, with each page decoded beside it as
		// name_N.png.
		assertTrue(answer.getString("path").endsWith("/inbox/fax.tiff"));
		assertTrue(new File(answer.getString("path").replace(".tiff", "_0.png")).isFile());
		assertTrue(new File(answer.getString("path").replace(".tiff", "_1.png")).isFile());

		// no server, and a server's error page: nothing is saved or answered
		host.send("10", "fax9" + C2 + "http://127.0.0.1:1/fax.tiff", "onNone");
		// The first URL points at a port with no server and the second at a path the backend does
		// not serve; neither may call back or leave a file in inbox.
		host.send("10", "fax9" + C2 + "http://127.0.0.1:8081/mailapi/missing.html", "onMissing");
		host.run(2);
		assertFalse(host.calls.toString(), host.calls.toString().contains("onMissing"));
		assertFalse(new File(new File(answer.getString("path")).getParent(), "missing.html").exists());
	}

	@Test
	public void cornerJsonKeepsItsTextAndWritesMissingValuesEmpty() {
		// A LinkedHashMap keeps the insertion order that the expected JSON text relies on.
		Map<String, String> base = new LinkedHashMap<String, String>();
		base.put("path", "annulled.jpg");
		base.put("width", null);
		base.put("array", "points");
		// Null values are written as "", and the "array" entry is not copied; its value names the
		// key under which the second map is nested.
		assertEquals("{\"path\":\"annulled.jpg\",\"width\":\"\",\"points\":{\"x1\":\"\"}}",
				JsonUtils.toJsonWithArray(base, Collections.singletonMap("x1", null)));
	}
}
