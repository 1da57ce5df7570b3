/*
 * Displays a network video stream by decoding it with MediaCodec straight onto the Surface of a
 * GLES 2 VideoRenderer. setup must run first, because it creates the renderer whose Surface the
 * decoder thread started by begin waits for. That thread opens a MediaExtractor, picks the first
 * video track and feeds samples to the decoder until end clears the shared active flag. end also
 * closes the TCP sockets so the forwarding thread's blocking calls return. Shader commands go
 * straight to the renderer.
 */
package com.landato.trinus.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.Consts;
import com.landato.trinus.DataPipeline;
import com.landato.trinus.Manager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class CopyOfStreamedSurfaceVideoShaderView extends GLSurfaceView implements StreamedSurfaceInt,
		SurfaceHolder.Callback {
	/**
	 * Every worker loop here reads this flag; end sets it false and begin sets it back to true, so
	 * the view can be restarted.
	 */
	boolean active = true;
	boolean doubleScreen = false;
	Manager mng;
	DatagramSocket socket = null;
	ServerSocket server = null;
	Socket localSocket = null;
	VideoRenderer renderer;
	LocalHttpServer localHttp;
	LocalServerSocket serverLocalSocket;
	LocalSocket inputLocalSocket;
	LocalSocket outputLocalSocket;

	public CopyOfStreamedSurfaceVideoShaderView(Context context) {
		super(context);
	}

	public CopyOfStreamedSurfaceVideoShaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Manager mng, ConfigParams videoParams) {
		this.mng = mng;

		// The renderer's size comes from the right and bottom edges of the configured screen
		// rectangle.
		renderer = new VideoRenderer(getContext(), videoParams.screenRect.right, videoParams.screenRect.bottom, false);
		setEGLContextClientVersion(2);
		setRenderer(renderer);

		System.out.println("vid surface set");

	}

	public int getFrames() {
		return -1;
	}

	/**
	 * Accepts one TCP client on port 4321, then forwards each queued frame's payload to it and
	 * returns the buffer to the pipeline for reuse.
	 */
	class LocalHttpServer extends Thread {
		public void run() {
			try {
				System.out.println("Server starting " + InetAddress.getLocalHost());
				final DataPipeline dataPipeline = DataPipeline.getInstance();
				server = new ServerSocket(4321);
				localSocket = server.accept();
				System.out.println("Server connected");
				while (active) {
					ByteBuffer buffer = dataPipeline.unqueueStreamToProcess();
					if (buffer != null) {
						((Buffer) buffer).position(0);
						// Each pipeline buffer starts with a 4-byte length, so the payload is
						// written from offset 4; a length of 1200 writes bytes 4 through 1203.
						int size = buffer.getInt();
						localSocket.getOutputStream().write(buffer.array(), 4, size);
						dataPipeline.queueStreamToRead(buffer);
					} else
						Thread.yield();
				}
			} catch (Exception e) {
				// end clears active before closing the sockets, so exceptions caused by shutdown
				// are not printed.
				if (active) {
					System.out.println("Error! " + e);
					e.printStackTrace();
				}
			}
			if (server != null)
				try {
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	class LocalSocketThread extends Thread {
		public void run() {
			try {
				System.out.println("Starting local server");
				// Opens a local socket in the abstract namespace and blocks until one client
				// connects, keeping that connection as the input socket.
				serverLocalSocket = new LocalServerSocket("testsocket");
				inputLocalSocket = serverLocalSocket.accept();
				System.out.println("Accepted socket request");
			} catch (Exception e) {
				System.out.println("Localsocketserver " + e);
			}
		}
	}

	public void begin() {
		active = true;
		System.out.println("vid surface begin");
		new Thread() {
			public void run() {
				try {
					MediaCodec codec = null;
					MediaExtractor ext = new MediaExtractor();
					Log.i("trinus", "Setting media connection");
					ext.setDataSource("http://192.168.173.1:1234/test");
					for (int i = 0; i < ext.getTrackCount(); i++) {
						MediaFormat m = ext.getTrackFormat(i);
						String mime = m.getString(MediaFormat.KEY_MIME);
						m.setInteger("max-height", -1);
						m.setInteger("max-width", -1);
						m.setInteger("frame-rate", 100);
						m.setInteger("max-input-size",1000000);
						System.out.println("mime found " + mime);
						System.out.println("mediaformat " + m);
						if (mime.startsWith("video/")) {

							ext.selectTrack(i);
							Surface surface = null;
							// Polls every 50 ms until the renderer's GL thread has created a
							// Surface, and gives up only when end clears active.
							while (active) {
								surface = renderer.getSurface();
								if (surface == null) {
									System.out.println("Surface not ready");
									sleep(50);
								} else
									break;
							}
							if (surface != null) {
								codec = MediaCodec.createDecoderByType(mime);
								codec.configure(m, surface, null, 0);
								surface.release();
							}
							// Only the first video track is used; if end stopped the wait, codec
							// stays null, and the thread releases the extractor and exits below.
							break;
						}
					}
					if (codec == null) {
						System.out.println("Can't find video info!");
						ext.release();
						return;
					}
					codec.start();
					ByteBuffer[] codecInputBuffers = codec.getInputBuffers();

					MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
					boolean isEOS = false;
					long startMs = System.currentTimeMillis();
					long sampleNum = 0;
					boolean inputRead = false;
					long startupLag = -1;
					while (active) {
						if (!isEOS) {
							int inputIndex = codec.dequeueInputBuffer(10000);
							if (inputIndex >= 0) {
								if (startupLag == -1) startupLag = System.nanoTime();
								// copy compressed data to dsp
								ByteBuffer buf = codecInputBuffers[inputIndex];
								int sampleSize = ext.readSampleData(buf, 0);
								// no more samples: queue an empty end-of-stream buffer once
								if (sampleSize < 0) {
									sampleSize = 0;
									codec.queueInputBuffer(inputIndex, 0, sampleSize, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
									isEOS = true;
									Log.i("trinus", "No data");
									sleep(5);
									continue;
								} else {
									inputRead = true;
								}
								// The running sample count is passed as the presentation time, so
								// timestamps go 0, 1, 2 and so on, whatever the stream's own
								// timing.
								codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleNum++, 0);
								ext.advance();
							}
						}
						// verify output buffers on every pass from the first input on; after the end
						// of the stream wait up to 10 ms for one, so the loop does not spin
						if (inputRead) {
							int out = codec.dequeueOutputBuffer(outInfo, isEOS ? 10000L : 0L);
							switch (out) {
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								break;
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								break;
							default: {
								// startupLag holds the time of the first queued input until the
								// first rendered output, then becomes 0, so the delay is logged
								// only once.
								if (startupLag != 0) {
									long now = System.nanoTime();
									Log.i("trinus", "Startup lag " + ((now-startupLag)/1000000.0) + " ns");
									startupLag = 0;
								}
								codec.releaseOutputBuffer(out, true);
							}
							}

						}
					}
					// Reached only after end clears active; the decoder is stopped before it is
					// released, and then the extractor is freed.
					codec.stop();
					codec.release();
					ext.release();
				} catch (Exception e) {
					System.out.println("NOBEGIN " + e);
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * Closing the sockets unblocks accept and write in the forwarding thread, whose loop then sees
	 * that active is false and exits.
	 */
	public synchronized void end() {
		active = false;
		if (socket != null)
			socket.close();
		if (localSocket != null)
			try {
				localSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		if (server != null)
			try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Gives the server thread 100 ms to finish on its own before interrupting it.
		if (localHttp != null && localHttp.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (localHttp.isAlive())
				localHttp.interrupt();
		}
	}

	public void setShaderValue(int key, float value) {
		if (renderer != null) {
			renderer.setShaderValue(key, value);
		}
	}

	public void grabVideoParams(ConfigParams videoParams) {
		if (renderer != null) {
			renderer.grabShaderValues(videoParams);
		}
	}

	public void update(Bitmap b, boolean allSize, boolean resized) {
	}

	public void update(ByteBuffer b) {

	}

	public boolean isReady() {
		return true;
	}

	public void processCmd(int cmd, int param) {
		switch (cmd) {
		case Consts.CMD_IMAGE_RESIZE_FAKE3D:
			break;
		case Consts.CMD_IMAGE_RESIZE_REAL3D:
			break;
		default:
			// Centres the parameter on 50 and scales it down: 60 gives 0.001, 50 gives 0 and 40
			// gives -0.001.
			float value = (param - 50) / 10000.0f;
			renderer.setShaderValue(cmd, value);
		}
	}

}
