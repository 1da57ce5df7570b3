/*
 * Drives MainActivity's Manager through the streams that a handshake reply selects, with the test
 * acting as the PC over real sockets. Each test calls behindLicence with a reply naming the video
 * mode, the sensor mode and the sensor port, then talks over the returned socket. The phone asks
 * for a frame with one byte and gets back a 4-byte length header followed by the JPEG. A command
 * is a lone int header with its key in the top byte. Views and their private state are reached by
 * reflection through field and setField, and stopStreaming ends the manager after each test.
 */
package com.landato.trinus;

import static com.landato.trinus.TestSupport.behindLicence;
import static com.landato.trinus.TestSupport.connect;
import static com.landato.trinus.TestSupport.field;
import static com.landato.trinus.TestSupport.item;
import static com.landato.trinus.TestSupport.reply;
import static com.landato.trinus.TestSupport.setField;
import static com.landato.trinus.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.display.DisplayObject;
import com.landato.trinus.sensor.SensorProcessor;
import com.landato.trinus.video.StreamedSurfaceNormalView;
import com.landato.trinus.video.StreamedSurfaceShaderView;
import com.landato.trinus.video.StreamedSurfaceVideoShaderView;
import com.landato.trinus.video.TextureRenderer;
import com.landato.trinus.video.VideoRenderer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The streams that the server's reply selects, started from behind the licence check, with the
 * test playing the PC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamsTest {
	/**
	 * setup() runs create, start and resume, so the private configParams, manager and
	 * sensorProcessor fields already exist when the next three initialisers read them; these lines
	 * must stay below this one.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();
	ConfigParams params = field(activity, "configParams");
	Manager manager = field(activity, "manager");
	SensorProcessor processor = field(activity, "sensorProcessor");

	@After
	public void stopStreaming() {
		// JUnit runs this after every test, failed ones included, so one test's streaming does not
		// outlive it.
		manager.end(false, false);
	}

	/** A side-by-side frame: blue left half, red right half. */
	static byte[] jpegFrame() {
		// drawColor fills the whole 64x32 bitmap red, and after clipRect the second fill only
		// covers columns 0 to 31, giving a blue left eye and a red right eye; quality 95 keeps the
		// colours inside the 200 and 60 thresholds that the pixel checks use.
		Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		canvas.drawColor(Color.RED);
		canvas.clipRect(0, 0, 32, 32);
		canvas.drawColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		return jpeg.toByteArray();
	}

	/**
	 * writeInt sends the header big-endian; flush pushes the bytes out at once so the phone's
	 * blocking read sees them before the test waits.
	 */
	static void send(DataOutputStream out, int header, byte[] body) throws Exception {
		out.writeInt(header);
		out.write(body);
		out.flush();
	}

	/**
	 * Shift binds tighter than OR, so the key fills the top byte and the value the low 24 bits:
	 * command(1, 1000000) is 0x01000000 | 0x0F4240 = 0x010F4240. A value above 0xFFFFFF would
	 * spill into the key byte.
	 */
	static int command(int key, int value) {
		return key << 24 | value;
	}

	/**
	 * Polls until the manager has created a view, then checks that the view replaced the menu as
	 * the content's first child; the generic return lets each test assign it to the view class its
	 * mode should give, and a different class fails with ClassCastException.
	 */
	private <T> T surface() {
		waitFor(() -> field(manager, "surfaceView") != null);
		T view = field(manager, "surfaceView");
		assertSame("the video is shown", view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		return view;
	}

	@Test
	public void mjpegFramesShowSideBySideOnTheCanvasView() throws Exception {
		Socket pc = behindLicence(activity, reply("mjpeg", "none", 0));
		StreamedSurfaceNormalView view = surface();
		DataInputStream in = new DataInputStream(pc.getInputStream());
		DataOutputStream out = new DataOutputStream(pc.getOutputStream());
		// The phone asks for the first frame on its own, before the test sends anything.
		assertEquals(101, in.read());
		// Eight zero bytes are no decodable image; the phone must skip them and ask again instead
		// of stalling.
		send(out, 8, new byte[8]);
		assertEquals("a frame that is no image is skipped", 101, in.read());
		send(out, jpegFrame().length, jpegFrame());
		waitFor(() -> view.getFrames() == 1);
		assertEquals("the next frame is asked for", 101, in.read());

		// Samples the centre of each eye's rectangle on a 640x360 canvas, so swapped halves would
		// fail the colour checks.
		Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		Rect left = field(view, "leftScreenRect");
		Rect right = field(view, "rightScreenRect");
		int leftEye = screen.getPixel(left.centerX(), left.centerY());
		int rightEye = screen.getPixel(right.centerX(), right.centerY());
		assertTrue(Color.blue(leftEye) > 200 && Color.red(leftEye) < 60);
		assertTrue(Color.red(rightEye) > 200 && Color.blue(rightEye) < 60);

		// Iterates over a copy, so callbacks that unregister while handling surfaceDestroyed do
		// not disturb the loop; the draw afterwards must not throw once the surface is gone.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceDestroyed(view.getHolder());
		}
		view.draw(new Canvas(screen));
	}

	@Test
	public void serverCommandsAdjustTheCanvasView() throws Exception {
		Socket pc = behindLicence(activity, reply("mjpeg", "none", 0));
		StreamedSurfaceNormalView view = surface();
		DataOutputStream out = new DataOutputStream(pc.getOutputStream());
		// Copies keep the starting rectangles, because the view's own rectangles change as the
		// commands take effect.
		Rect left = new Rect((Rect) field(view, "leftScreenRect"));
		Rect right = new Rect((Rect) field(view, "rightScreenRect"));

		// Key 1 with 1000000 is expected to move the left eye 32 px right and the right eye 32 px
		// left.
		send(out, command(1, 1000000), new byte[0]);
		waitFor(() -> ((Rect) field(view, "leftScreenRect")).left == left.left + 32);
		assertEquals("the eyes move apart", right.left - 32, ((Rect) field(view, "rightScreenRect")).left);
		// Key 5 with 200000 then brings the left eye back by 6 px from its new place.
		send(out, command(5, 200000), new byte[0]);
		waitFor(() -> ((Rect) field(view, "leftScreenRect")).left == left.left + 32 - 6);
		send(out, command(15, 0), new byte[0]);
		waitFor(() -> field(view, "fake3d").equals(true));
		send(out, command(16, 0), new byte[0]);
		waitFor(() -> field(view, "fake3d").equals(false));
		// Zeroes messageStartTime before key 7, whose message is then expected in the view's
		// message field.
		setField(view, "messageStartTime", 0L);
		send(out, command(7, 0), new byte[0]);
		waitFor(() -> "Lens correction_is disabled".equals(field(view, "message")));
		// Key 14 shows the sensor-reset toast and sets the processor's reset flag.
		send(out, command(14, 0), new byte[0]);
		waitFor(() -> activity.getString(R.string.sensorReset).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(true, field(processor, "reset"));
	}

	@Test
	public void lensCorrectionUsesTheGlViewAndTakesLensCommands() throws Exception {
		// Lens correction with speedOverQuality 1 makes the manager pick the shader view instead
		// of the canvas view.
		params.lens = true;
		params.speedOverQuality = 1;
		Socket pc = behindLicence(activity, reply("mjpeg", "none", 0));
		StreamedSurfaceShaderView view = surface();
		TextureRenderer renderer = field(view, "renderer");
		// Robolectric runs no GL thread, so the test calls the renderer's GL callbacks itself,
		// with a null GL object.
		renderer.onSurfaceChanged(null, 640, 360);
		assertFalse("the wait image is up", renderer.isReady());
		renderer.onDrawFrame(null);
		DataInputStream in = new DataInputStream(pc.getInputStream());
		DataOutputStream out = new DataOutputStream(pc.getOutputStream());
		assertEquals(101, in.read());
		send(out, jpegFrame().length, jpegFrame());
		waitFor(() -> view.getFrames() == 1);
		// A decoded frame waits until onDrawFrame uploads it, so isReady stays false until that
		// call.
		assertFalse("the frame waits for the GL thread", renderer.isReady());
		renderer.onDrawFrame(null);
		assertTrue(renderer.isReady());
		Bitmap next = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		// setBitmap accepts a bitmap only while none is pending; the refused second call must
		// leave the first call's newSize flag set.
		assertTrue(renderer.setBitmap(next, false, true));
		assertFalse("one bitmap waits at a time", renderer.setBitmap(next.copy(next.getConfig(), false), false, false));
		assertEquals("the waiting bitmap keeps its full upload", true, field(renderer, "newSize"));

		// Key 3 with 600000 sets lensCenterValues[0] to 0.6, and key 1 with 700000 then leaves
		// screenCenterValues[0] at 0.2, compared with a float tolerance.
		send(out, command(3, 600000), new byte[0]);
		send(out, command(1, 700000), new byte[0]);
		waitFor(() -> params.lensCenterValues[0] == 0.6f && Math.abs(params.screenCenterValues[0] - 0.2f) < 1e-6);
	}

	/** One sensor packet: yaw, roll + 90 and pitch, after the header byte and twelve zeros. */
	static float[] packet(DataInputStream in) throws Exception {
		// readFully blocks for all 31 bytes or fails on the socket's timeout; the floats sit at
		// offsets 13, 17 and 21, and bytes 25 to 30 go unchecked.
		byte[] packet = new byte[31];
		in.readFully(packet);
		assertEquals(33, packet[0]);
		for (int i = 1; i <= 12; i++) assertEquals(0, packet[i]);
		ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
		return new float[] {b.getFloat(13), b.getFloat(17), b.getFloat(21)};
	}

	@Test
	public void sensorStreamSendsHeadOrientation() throws Exception {
		// With sensor mode normal, the phone listens on 7782, and the test connects there as the
		// PC.
		behindLicence(activity, reply("none", "normal", 7782));
		DataInputStream in = new DataInputStream(connect(7782).getInputStream());
		// Only the last three values of a sample reach the packet, and unchanged: 10, 95 and -20
		// come back as they went in.
		processor.addData(new float[] {0, 0, 0, 10, 95, -20});
		assertArrayEquals(new float[] {10, 95, -20}, packet(in), 0);

		// Floods addData with a new yaw on each pass. The daemon flag keeps a missed interrupt
		// from holding the JVM, and interrupt() ends the loop through its interrupted() check.
		Thread head = new Thread(() -> {
			for (int i = 0; !Thread.interrupted(); i++) {
				processor.addData(new float[] {0, 0, 0, i, 90, 0});
				Thread.yield();
			}
		});
		head.setDaemon(true);
		head.start();
		long start = System.currentTimeMillis();
		for (int i = 0; i < 20; i++) packet(in);
		long elapsed = System.currentTimeMillis() - start;
		head.interrupt();
		// A 3 ms gap between 20 packets would take about 57 ms; the 30 ms bound leaves room for
		// timer coarseness.
		assertTrue("at most one packet per 3 ms, 20 took " + elapsed, elapsed >= 30);
	}

	@Test
	public void h264PlaysThroughTheDecoderOntoTheRenderersSurface() throws Exception {
		// The URL only has to match the DataSource registered with ShadowMediaExtractor below.
		params.videoStreamUrl = "http://127.0.0.1:1234/clip";
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
		format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67}));
		format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68}));
		// 24 samples of 512 bytes, read into the decoder's 512-byte buffers, plus one
		// end-of-stream buffer make the 25 decoder calls asserted below.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(params.videoStreamUrl), format, new byte[24 * 512]);
		AtomicInteger decoded = new AtomicInteger();
		// The fake decoder copies each input to its output and counts the call.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
			decoded.incrementAndGet();
			out.put(in);
		}));

		Socket pc = behindLicence(activity, reply("h264", "none", 0));
		StreamedSurfaceVideoShaderView view = surface();
		VideoRenderer renderer = field(view, "renderer");
		// Decoding needs the renderer's surface, which only exists after onSurfaceCreated.
		assertNull(renderer.getSurface());
		renderer.onSurfaceCreated(null, null);
		assertNotNull(renderer.getSurface());
		waitFor(() -> decoded.get() >= 25);
		// The pause checks that the count stays at 25, so end-of-stream is not fed again.
		Thread.sleep(100);
		assertEquals("the samples, then the end of the stream once", 25, decoded.get());
		renderer.onFrameAvailable(null);
		renderer.onDrawFrame(null);

		// Key 3 with 150 should raise the renderer's lens centre by 0.01, and after end() the new
		// value must also be in params.
		float lensX = params.lensCenterValues[0];
		send(new DataOutputStream(pc.getOutputStream()), command(3, 150), new byte[0]);
		waitFor(() -> ((float[]) field(renderer, "lensCenterValues"))[0] == lensX + 0.01f);
		manager.end(false, false);
		assertEquals(lensX + 0.01f, params.lensCenterValues[0], 0);
	}

	@Test
	public void limelightMissingIsReported() throws Exception {
		behindLicence(activity, reply("limelight", "normal", 7785));
		// No installed app resolves the launcher intent here, so the phone reports it missing with
		// a toast.
		waitFor(() -> activity.getString(R.string.noLimelight).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void limelightTakesTheVideoWhileSensorsKeepStreaming() throws Exception {
		ResolveInfo limelight = new ResolveInfo();
		limelight.activityInfo = new ActivityInfo();
		limelight.activityInfo.packageName = "com.limelight";
		limelight.activityInfo.name = "com.limelight.AppView";
		// Makes the launcher intent for that package resolvable, so the phone can start the
		// external app.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.limelight"), limelight);
		behindLicence(activity, reply("limelight", "normal", 7783));
		DataInputStream in = new DataInputStream(connect(7783).getInputStream());
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("com.limelight", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

		// Pausing stands in for the external app taking the screen; sensor packets must still
		// arrive.
		controller.pause();
		processor.addData(new float[] {0, 0, 0, 33, 91, 2});
		assertArrayEquals("sensors go on while paused", new float[] {33, 91, 2}, packet(in), 0);
	}

	@Test
	public void noVideoKeepsTheMenuAndStreamsSensors() throws Exception {
		behindLicence(activity, reply("none", "normal", 7784));
		DataInputStream in = new DataInputStream(connect(7784).getInputStream());
		// With video none, the menu stays up and shows an inert stream label.
		waitFor(() -> item(activity, DisplayObject.Type.INERT, activity.getString(R.string.stream)) != null);
		processor.addData(new float[] {0, 0, 0, -45, 80, 12});
		assertArrayEquals(new float[] {-45, 80, 12}, packet(in), 0);
	}
}
