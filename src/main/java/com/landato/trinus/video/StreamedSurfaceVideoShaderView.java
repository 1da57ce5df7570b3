/*
 * Plays a network video stream with MediaCodec onto a Surface that a VideoRenderer supplies inside
 * a GLSurfaceView. begin() starts a thread that opens streamUrl with MediaExtractor, takes the
 * first video track, waits for the renderer's surface, configures a decoder on it, then feeds
 * samples and releases decoded buffers to the surface until active is cleared. LocalHttpServer
 * relays stream buffers from DataPipeline to one TCP client on port 4321. end() clears active and
 * closes sockets so that blocked threads return. Bitmap updates are ignored, and the frame count
 * is always -1.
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
import android.util.Base64;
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
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class StreamedSurfaceVideoShaderView extends GLSurfaceView implements
		StreamedSurfaceInt, SurfaceHolder.Callback {

	/**
	 * Volatile because end() writes it from the caller's thread while the decoder and server
	 * threads read it in their loops.
	 */
	volatile boolean active = true;

	VideoRenderer renderer;
	Manager mng;

	boolean doubleScreen = false;

	DatagramSocket socket = null;
	ServerSocket server = null;
	Socket localSocket = null;
	LocalHttpServer localHttp;
	String streamUrl;

	public StreamedSurfaceVideoShaderView(Context context) {
		super(context);

	}

	public StreamedSurfaceVideoShaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public void setup(Manager mng, ConfigParams params) {
		this.mng = mng;
		// Read once here; begin() opens whatever URL the params held at setup time.
		streamUrl = params.videoStreamUrl;
		// The renderer is sized from the right and bottom edges of the screen rectangle.
		renderer = new VideoRenderer(getContext(), params.screenRect.right,
				params.screenRect.bottom, false);
		setEGLContextClientVersion(2);
		setRenderer(renderer);

		System.out.println("vid surface set");
	}

	@Override
	public int getFrames() {

		return -1;
	}

	@Override
	public void begin() {
		active = true;

		System.out.println("vid surface begin");
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					MediaCodec decoder = null;
					MediaExtractor extractor = new MediaExtractor();
					Log.i("trinus","Setting media connection");
					extractor.setDataSource(streamUrl);

					System.out.println("Track count: "
							+ extractor.getTrackCount());

					// find video track
					MediaFormat format = null;
					String mime = "";
					// The loop stops at the first video track. If there is none, decoder stays
					// null and format ends up holding the last track's format.
					for (int i = 0; i < extractor.getTrackCount(); i++) {
						format = extractor.getTrackFormat(i);
						mime = format.getString(MediaFormat.KEY_MIME);
						System.out.println("mime found " + mime);
						System.out.println("mediaformat " + format);

						if (mime.startsWith("video/")) {
							extractor.selectTrack(i);

							Surface surface = null;

							// Polls every 50 ms until the renderer has a surface; if end() runs
							// first, surface stays null and no decoder is made.
							while (active) {
								surface = renderer.getSurface();
								if (surface != null)
									break;

								System.out.println("Surface not ready");
								Thread.sleep(50);
							}

							if (surface != null) {
								decoder = MediaCodec.createDecoderByType(mime);
								decoder.configure(format, surface, null, 0);
								surface.release();
							}

							break;

						}
					}

					if (format != null && format.containsKey("csd-0") && format.containsKey("csd-1")) {
						 			    
					        // The codec-specific buffers, where the track has both, are only
					        // printed as Base64; nothing else reads them.
					        ByteBuffer pps= format.getByteBuffer("csd-1");
					        String ppsText=Base64.encodeToString(pps.array(), 0);
						
					        ByteBuffer sps= format.getByteBuffer("csd-0");					        
					        String spsText=Base64.encodeToString(sps.array(), 0);
					        
					        System.out.println(spsText);
					        System.out.println(ppsText);

					}

					// Covers both the case of no video track and a stop before any surface
					// appeared.
					if(decoder==null) {
						System.out.println("Can't find video info!");
						extractor.release();
						return;
					}

					decoder.start();

					// Array-based buffer access; the output array is fetched again when the codec
					// reports that its buffers changed.
					ByteBuffer[] decInputBuffer = decoder.getInputBuffers();
					ByteBuffer[] decOutputBuffer = decoder.getOutputBuffers();

					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					boolean bEOF = false;
					
					boolean inToProcess=false;
				    // -1 until the first input buffer is free, then holds that time, and becomes 0
				    // once the first decoded frame has been logged.
				    long nsecMadeAvailable=-1;
					
					while (active) {
						if (!bEOF) {
							int inputBufferIndex = decoder
									.dequeueInputBuffer(10000);

							// dequeueInputBuffer waits up to 10000 µs; a negative index means no
							// buffer is free yet, and the pass goes on to the output poll.
							if (inputBufferIndex >= 0) {
								if(nsecMadeAvailable==-1) {
									nsecMadeAvailable=System.nanoTime();
								}
								ByteBuffer buffer = decInputBuffer[inputBufferIndex];
								int sampleSize = extractor.readSampleData(
										buffer, 0);
								// A negative size means the extractor has no more samples. An
								// empty end-of-stream buffer is queued once and the thread sleeps
								// 5 ms.
								if (sampleSize < 0) {
									sampleSize = 0;
									decoder.queueInputBuffer(inputBufferIndex,
											0, sampleSize, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
									bEOF = true;
									
									Log.i("trinus", "No data");
									sleep(5);
								} else {
									// Output is polled on every pass from the first queued
									// sample on.
									inToProcess=true;
									
									decoder.queueInputBuffer(inputBufferIndex,
											0, sampleSize,
											extractor.getSampleTime(), 0);									
									extractor.advance();
								}
							}

						}
						
						if(inToProcess) {
							// A timeout of 0 makes this poll non-blocking while input is fed; after
							// the end of the stream it waits up to 10 ms, so the loop does not
							// spin. TRY_AGAIN restarts the loop.
							int res = decoder.dequeueOutputBuffer(info, bEOF ? 10000 : 0);
							
							// OUTPUT_FORMAT_CHANGED needs no action because the decoder draws
							// straight to the surface.
							switch (res) {
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								continue;
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								System.out.println("INFO_OUTPUT_BUFFERS_CHANGED");
								decOutputBuffer = decoder.getOutputBuffers();
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								break;
							default:
								if(nsecMadeAvailable!=0) {
									long nsec=System.nanoTime();
									Log.i("trinus","Startup lag "+((nsec-nsecMadeAvailable)/1000000.0)+" ns");
									nsecMadeAvailable=0;
								}
								// Passing true renders the buffer to the configured surface as it
								// is released.
								decoder.releaseOutputBuffer(res, true);
								break;
							}
							
						}
					}

					// Reached only after active is cleared; the codec is stopped before it is
					// released, then the extractor is freed.
					decoder.stop();
					decoder.release();
					extractor.release();
				} catch (Exception e) {
					System.out.println("NOBEGIN " + e);
					e.printStackTrace();
				}
			}
		};
		
		
		
		thread.start();

	}

	
	/**
	 * Opens a local server socket named "testsocket", accepts a single connection and keeps it in
	 * inputLocalSocket, then exits.
	 */
	class LocalSocketThread extends Thread {

		public void run() {
			try {

				System.out.println("Starting local server");

				serverLocalSocket = new LocalServerSocket("testsocket");

				inputLocalSocket = serverLocalSocket.accept();
				System.out.println("Accepted socket request");
			}

			catch (Exception e) {
				System.out.println("Localsocketserver " + e);

			}

		}
	}

	

	/**
	 * Accepts one client on port 4321, then relays every buffer DataPipeline has ready. Each
	 * buffer starts with an int payload size; for example, a size of 1000 sends bytes 4 to 1003.
	 * The buffer then goes back through queueStreamToRead for reuse.
	 */
	class LocalHttpServer extends Thread {

		public void run() {
			try {
				System.out.println("Server starting " + InetAddress.getLocalHost());

				DataPipeline dp=DataPipeline.getInstance();

				server=new ServerSocket(4321);
				localSocket=server.accept(); // blocking
				System.out.println("Server connected");

				while (active) {

					ByteBuffer dataBuffer = dp.unqueueStreamToProcess();
					if(dataBuffer!=null) {
						dataBuffer.position(0);
						// the first int of the buffer holds the payload size
						int readSize=dataBuffer.getInt();
						localSocket.getOutputStream().write(dataBuffer.array(),4,readSize);
						
						dp.queueStreamToRead(dataBuffer);
					} else {
						Thread.yield();
					}
				}
			}  catch (Exception e) {
				// end() closes the sockets, which makes accept or write throw, so errors are
				// printed only while still active.
				if(active) {
					System.out.println("Error! " + e);
					e.printStackTrace();
				}
			}

			if (server!=null) {
				try {
					server.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		}

	}

	LocalServerSocket serverLocalSocket = null;
	LocalSocket inputLocalSocket;

	LocalSocket outputLocalSocket;

	/**
	 * Closing the sockets unblocks the server thread. It then gets 100 ms to finish before it is
	 * interrupted.
	 */
	@Override
	public synchronized void end() {
		active = false;
		if (socket != null) {
			socket.close();
		}
		if(localSocket!=null) {
			try {
				localSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if(server!=null) {
			try {
				server.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (localHttp != null && localHttp.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (localHttp.isAlive()) {
				localHttp.interrupt();
			}
		}
	}

	public void setShaderValue(int key, float value) {
		if (renderer != null) {
			renderer.setShaderValue(key, value);
		}
	}

	public void grabVideoParams(ConfigParams params) {
		if (renderer != null) {
			renderer.grabShaderValues(params);
		}
	}

	@Override
	public void update(Bitmap bitmap,boolean recycleNow,boolean resizeNeeded) {

	}

	public void update(ByteBuffer bf) {
	}

	@Override
	public boolean isReady() {
		// Always true, so callers never wait before passing data.
		return true;
	}

	@Override
	public void processCmd(int key, int value) {
		switch (key) {
		case Consts.CMD_IMAGE_RESIZE_FAKE3D:
			break;
		case Consts.CMD_IMAGE_RESIZE_REAL3D:
			break;
		default:
			// Values are centred on 50 in steps of 1/10000. For example, 150 gives 0.01 and 50
			// gives 0.
			float finalValue=(value-50)/10000f;
			renderer.setShaderValue(key, (finalValue));
		}

		
	}
}
