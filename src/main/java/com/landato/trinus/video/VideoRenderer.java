/*
 * Runs on the GLSurfaceView's render thread. onSurfaceCreated makes the external texture, the
 * program and the SurfaceTexture and Surface pair, and onDrawFrame latches the newest frame and
 * draws it through the lens shader. onFrameAvailable comes from another thread, so the frame flag
 * is guarded by the object's lock. Lens values live in the renderer's own arrays, which start from
 * TextureRenderer's defaults and change through setShaderValue. They are uploaded as uniforms on
 * the next draw after parametersChange is set, and grabShaderValues hands those arrays to a
 * ConfigParams.
 */
package com.landato.trinus.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.Consts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders decoded video frames through TextureRenderer's lens shader. The frames arrive on the
 * Surface of an external OES texture, which the decoder is given through getSurface().
 */
public class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
	/**
	 * The arrays are cloned so that adjustments never change TextureRenderer's shared defaults.
	 */
	private float[] screenCenterValues = TextureRenderer.defaultScreenCenterValues.clone();
	private float[] lensCenterValues = TextureRenderer.defaultLensCenterValues.clone();
	private float[] scaleValues = TextureRenderer.defaultScaleValues.clone();
	private float[] scaleInValues = TextureRenderer.defaultScaleInValues.clone();
	private float[] warpValues = TextureRenderer.defaultWarpValues.clone();
	/**
	 * Starts true so the first draw uploads the lens uniforms.
	 */
	boolean parametersChange = true;
	boolean frameAvailable = false;
	/**
	 * Sent each frame as the shader's eye uniform: 1 when set, otherwise 0.
	 */
	boolean fake3d;
	/**
	 * Used only to build a constant in the shader source.
	 */
	int width;

	private int[] textures = new int[1];
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private FloatBuffer texVertices;
	private FloatBuffer posVertices;

	private int program;
	private int eyeHandle;
	private int texSamplerHandle;
	private int texCoordHandle;
	private int posCoordHandle;
	private int leftScreenCenterHandle;
	private int leftLensCenterHandle;
	private int rightScreenCenterHandle;
	private int rightLensCenterHandle;
	private int scaleHandle;
	private int scaleInHandle;
	private int warpHandle;

	public VideoRenderer(Context context, int width, int height, boolean fake3d) {
		this.width = width;
		this.fake3d = fake3d;
	}

	/**
	 * null until the GL surface has been created.
	 */
	public Surface getSurface() {
		return surface;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLToolbox.initTexParams(true);

		// The lens shader of the bitmap renderer, sampling the external texture instead.
		String fragmentShader = "#extension GL_OES_EGL_image_external : require\n"
				+ String.format(TextureRenderer.BARREL_FRAGMENT_SHADER_DUAL, (width / 2) + ".0").replace("sampler2D", "samplerExternalOES");
		// String.format puts half the width in as a float literal, so a width of 1280 gives
		// "640.0"; integer division drops the half of an odd width. External textures need the
		// extension directive and a samplerExternalOES instead of sampler2D.
		program = GLToolbox.createProgram(TextureRenderer.BARREL_VERTEX_SHADER, fragmentShader);
		eyeHandle = GLES20.glGetUniformLocation(program, "eye");
		texSamplerHandle = GLES20.glGetUniformLocation(program, "tex_sampler");
		texCoordHandle = GLES20.glGetAttribLocation(program, "a_texcoord");
		posCoordHandle = GLES20.glGetAttribLocation(program, "a_position");
		leftScreenCenterHandle = GLES20.glGetUniformLocation(program, "left_center_screen");
		leftLensCenterHandle = GLES20.glGetUniformLocation(program, "left_center_lens");
		rightScreenCenterHandle = GLES20.glGetUniformLocation(program, "right_center_screen");
		rightLensCenterHandle = GLES20.glGetUniformLocation(program, "right_center_lens");
		scaleHandle = GLES20.glGetUniformLocation(program, "scale");
		scaleInHandle = GLES20.glGetUniformLocation(program, "scale_in");
		warpHandle = GLES20.glGetUniformLocation(program, "warp");
		texVertices = floatBuffer(TextureRenderer.TEX_VERTICES_DUAL);
		posVertices = floatBuffer(TextureRenderer.POS_VERTICES_DUAL);
		// onSurfaceCreated runs again whenever the GL context is recreated, and a new program
		// starts with default uniforms, so they are uploaded again.
		parametersChange = true;

		surfaceTexture = new SurfaceTexture(textures[0]);
		surfaceTexture.setOnFrameAvailableListener(this);
		// The decoder renders into this Surface. It is assigned last, so getSurface returns
		// non-null only once the listener is attached.
		surface = new Surface(surfaceTexture);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// GL reads vertex data from direct buffers in native byte order.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * TextureRenderer.FLOAT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// position(0) rewinds after put so that glVertexAttribPointer reads from the first value.
		buffer.put(values).position(0);
		return buffer;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		frameAvailable = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The flag is checked and cleared under the lock, so a frame signalled in between is not
		// lost. updateTexImage runs on this thread because the texture belongs to its GL context,
		// and without a new frame the previous image is drawn again.
		synchronized (this) {
			if (frameAvailable) {
				surfaceTexture.updateTexImage();
				frameAvailable = false;
			}
		}
		GLES20.glUseProgram(program);
		GLES20.glUniform1i(eyeHandle, fake3d ? 1 : 0);
		if (parametersChange) {
			setLensParams();
			parametersChange = false;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLES20.glUniform1i(texSamplerHandle, 0);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texVertices);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(posCoordHandle, 2, GLES20.GL_FLOAT, false, 0, posVertices);
		GLES20.glEnableVertexAttribArray(posCoordHandle);
		// The four vertices are drawn as a strip, which makes two triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void setLensParams() {
		GLES20.glUniform2f(leftScreenCenterHandle, screenCenterValues[0], screenCenterValues[1]);
		GLES20.glUniform2f(leftLensCenterHandle, lensCenterValues[0], lensCenterValues[1]);
		// The right eye mirrors the left horizontally: x becomes 1 - x, so 0.45 becomes 0.55,
		// while y stays the same.
		GLES20.glUniform2f(rightScreenCenterHandle, 1f - screenCenterValues[0], screenCenterValues[1]);
		GLES20.glUniform2f(rightLensCenterHandle, 1f - lensCenterValues[0], lensCenterValues[1]);
		GLES20.glUniform2f(scaleHandle, scaleValues[0], scaleValues[1]);
		GLES20.glUniform2f(scaleInHandle, scaleInValues[0], scaleInValues[1]);
		GLES20.glUniform4f(warpHandle, warpValues[0], warpValues[1], warpValues[2], warpValues[3]);
	}

	/**
	 * Moves the value that the same key names in TextureRenderer.setShaderValue by delta;
	 * CMD_RESET_LENS restores the defaults.
	 */
	public void setShaderValue(int key, float delta) {
		if (key >= Consts.CMD_SCREEN_CENTER_X && key <= Consts.CMD_SCALE_IN_Y) {
			float[][] pairs = {screenCenterValues, lensCenterValues, scaleValues, scaleInValues};
			// Relies on the command keys being consecutive, an x then a y for each of the four
			// pairs in this order. CMD_SCREEN_CENTER_X + 3, for example, gives pairs[1][1], the
			// lens center's y.
			pairs[(key - Consts.CMD_SCREEN_CENTER_X) / 2][(key - Consts.CMD_SCREEN_CENTER_X) % 2] += delta;
		} else if (key >= Consts.CMD_WARP_X && key <= Consts.CMD_WARP_W) {
			// The warp keys are consecutive too: CMD_WARP_X + 2 adjusts warpValues[2].
			warpValues[key - Consts.CMD_WARP_X] += delta;
		} else if (key == Consts.CMD_RESET_LENS) {
			// The arrays are replaced with fresh clones, so a ConfigParams that grabbed the
			// earlier arrays keeps the earlier values.
			screenCenterValues = TextureRenderer.defaultScreenCenterValues.clone();
			lensCenterValues = TextureRenderer.defaultLensCenterValues.clone();
			scaleValues = TextureRenderer.defaultScaleValues.clone();
			scaleInValues = TextureRenderer.defaultScaleInValues.clone();
			warpValues = TextureRenderer.defaultWarpValues.clone();
		}
		// Set for any key, including one that matched no branch, so the next draw uploads the
		// uniforms again.
		parametersChange = true;
	}

	public void grabShaderValues(ConfigParams videoParams) {
		// The arrays are shared, not copied, so later deltas show up in videoParams until a reset
		// replaces the renderer's arrays.
		videoParams.lensCenterValues = lensCenterValues;
		videoParams.screenCenterValues = screenCenterValues;
		videoParams.scaleValues = scaleValues;
		videoParams.scaleInValues = scaleInValues;
		videoParams.warpValues = warpValues;
	}
}
