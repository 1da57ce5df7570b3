/*
 * Draws bitmaps handed in from another thread onto a GLSurfaceView through a barrel-distortion
 * fragment shader that produces side-by-side left and right eye views. setBitmap puts a bitmap
 * into a one-slot handoff guarded by this object's monitor, then waits on a semaphore permit that
 * onDrawFrame releases at the start of every frame. On its first call onDrawFrame builds the GL
 * program and buffers, and on each call it uploads any pending bitmap as a texture, clears the
 * slot and draws one quad. Lens parameters live in five float arrays shared with a ConfigParams;
 * setShaderValue edits them and raises a flag so the next render re-sends the uniforms, and
 * grabShaderValues hands the current arrays back.
 */
package com.landato.trinus.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.Consts;
import com.landato.trinus.Manager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a single bitmap texture through a lens distortion shader.
 */
public class TextureRenderer implements GLSurfaceView.Renderer {
    // Parameters
    static final float[] defaultScreenCenterValues = {0.0f, 0.0f};
    /**
     * Left-eye lens center; setLensParams mirrors x for the right eye, so 0.5363248 becomes
     * 0.4636752 there.
     */
    static final float[] defaultLensCenterValues = {0.5363248f, 0.5f};
    static final float[] defaultScaleValues = {0.1469278f, 0.23f};
    static final float[] defaultScaleInValues = {2.45f, 1.7f};
    static final float[] defaultWarpValues = {2.3f, 0.22f, 0.24f, 0.0f};
    Manager mng;
    /**
     * Pending-bitmap slot: non-null means a bitmap is waiting for the GL thread, and setBitmap
     * refuses new ones until onDrawFrame clears it.
     */
    Bitmap bmp;
    /**
     * These initial defaults are replaced by the constructor with the caller's arrays.
     */
    private float[] screenCenterValues = defaultScreenCenterValues;
    private float[] lensCenterValues = defaultLensCenterValues;
    private float[] scaleValues = defaultScaleValues;
    private float[] scaleInValues = defaultScaleInValues;
    private float[] warpValues = defaultWarpValues;
    /**
     * Raised by setShaderValue and cleared by renderTexture once the uniforms have been re-sent,
     * so edits reach the GPU only on the next drawn frame.
     */
    boolean parametersChange = false;
    /**
     * Whether onDrawFrame recycles the pending bitmap after upload, as chosen by the last accepted
     * setBitmap call.
     */
    boolean shouldRecycle = true;

    // Shaders
    static final String BARREL_VERTEX_SHADER =
            "attribute vec4 a_position;\n" +
                    "attribute vec2 a_texcoord;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = a_position;\n" +
                    "  v_texcoord = a_texcoord;\n" +
                    "}\n";

    /**
     * With eye 0 each screen half shows its own texture half: multiplier (2,1) stretches x so each
     * eye spans 0..1, and the final lookup divides by it and adds offset 0.5 for the right eye.
     * Example with default screen centers (0,0), where the right one is (1,0): v_texcoord.x 0.75
     * gives text_coord.x 1.5 - 1 = 0.5, and an undistorted uv.x of 0.5 samples 0.25 + 0.5 = 0.75.
     * With eye 1 both eyes sample the whole texture and the side is chosen by pixel column against
     * the %s threshold. Distorted points outside 0..1 are drawn as transparent black.
     */
    static final String BARREL_FRAGMENT_SHADER_DUAL =
            "precision mediump float;\n" +
                    "precision mediump int;\n" +
                    "uniform sampler2D tex_sampler;\n" +
                    "uniform int eye;\n" +
                    "uniform vec2 left_center_screen;\n" +
                    "uniform vec2 left_center_lens;\n" +
                    "uniform vec2 right_center_screen;\n" +
                    "uniform vec2 right_center_lens;\n" +
                    "uniform vec2 scale;\n" +
                    "uniform vec2 scale_in;\n" +
                    "uniform vec4 warp;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "const vec2 vec2ZeroZero = vec2(0.0, 0.0);\n" +
                    "const vec2 vec2HalfZero = vec2(0.5, 0.0);\n" +
                    "const vec2 vec2OneOne = vec2(1.0, 1.0);\n" +
                    "const vec2 vec2TwoOne = vec2(2.0, 1.0);\n" +
                    "const vec4 vec4NoColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                    "\nvec2 Distort(vec2 texIn, vec2 LensCenter)\n" +
                    "{\n" +
                    "   vec2 theta = (texIn - LensCenter) * scale_in;\n" +
                    "   float  rSq = theta.x * theta.x + theta.y * theta.y;\n" +
                    "   vec2 theta1 = theta * (warp.x + warp.y * rSq + warp.z * rSq * rSq + warp.w * rSq * rSq * rSq);\n" +
                    "   return LensCenter + scale * theta1;\n" +
                    "}\n" +
                    "\nvoid main()\n" +
                    "{\n" +
                    "   vec2 LensCenter;\n" +
                    "   vec2 ScreenCenter;\n" +
                    "   vec2 text_coord;\n" +
                    "   vec2 offset;\n" +
                    "   vec2 multiplier;\n" +
                    "   if (eye == 0){\n" +
                    "     if (v_texcoord.x < 0.5){\n" +
                    "       multiplier = vec2TwoOne;\n" +
                    "       offset = vec2ZeroZero;\n" +
                    "       LensCenter = left_center_lens;\n" +
                    "       ScreenCenter = left_center_screen;\n" +
                    "       text_coord = (v_texcoord  * multiplier) - ScreenCenter;\n" +
                    "     }else{\n" +
                    "       multiplier = vec2TwoOne;\n" +
                    "       offset = vec2HalfZero;\n" +
                    "       LensCenter = right_center_lens;\n" +
                    "       ScreenCenter = right_center_screen ;\n" +
                    "       text_coord = (v_texcoord * multiplier) - ScreenCenter;\n" +
                    "     }\n" +
                    "   }else{\n" +
                    "     multiplier = vec2OneOne;\n" +
                    "     offset = vec2ZeroZero;\n" +
                    "     if (gl_FragCoord.x < %s){\n" +
                    "   \t  LensCenter = left_center_lens;" +
                    "ScreenCenter = left_center_screen;\n" +
                    "         text_coord = v_texcoord * vec2TwoOne - ScreenCenter;\n" +
                    "     }else{\n" +
                    "   \t  LensCenter = right_center_lens;" +
                    "ScreenCenter = right_center_screen;\n" +
                    "         text_coord = v_texcoord * vec2TwoOne - ScreenCenter;\n" +
                    "     }\n" +
                    "   }\n" +
                    "   vec2 uv = Distort(text_coord, LensCenter);\n" +
                    "   if (any(notEqual(clamp(uv, vec2ZeroZero, vec2OneOne) - uv, vec2ZeroZero)))\n" +
                    "       gl_FragColor = vec4NoColor;\n" +
                    "   else\n" +
                    "   \tgl_FragColor = texture2D(tex_sampler, uv / multiplier + offset);\n" +
                    "}";

    // FishEye Texture Shader
    private static final String FISH_FRAGMENT_SHADER_DUAL =
            "precision mediump float;\n" +
                    "precision mediump int;\n" +
                    "uniform sampler2D tex_sampler;\n" +
                    "uniform int eye;\n" +
                    "uniform vec2 left_center_screen;\n" +
                    "uniform vec2 left_center_lens;\n" +
                    "uniform vec2 right_center_screen;\n" +
                    "uniform vec2 right_center_lens;\n" +
                    "uniform vec2 scale;\n" +
                    "uniform vec2 scale_in;\n" +
                    "uniform vec4 warp;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "const vec2 vec2ZeroZero = vec2(0.0, 0.0);\n" +
                    "const vec2 vec2HalfZero = vec2(0.5, 0.0);\n" +
                    "const vec2 vec2OneOne = vec2(1.0, 1.0);\n" +
                    "const vec2 vec2TwoOne = vec2(2.0, 1.0);\n" +
                    "const vec4 vec4NoColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                    "\n" +
                    "uniform sampler2D tex0;\n" +
                    "const float PI = 3.1415926535;\n" +
                    "void main()\n" +
                    "{\n" +
                    "float aperture = 178.0;\n" +
                    "float apertureHalf = 0.5 * aperture * (PI / 180.0);\n" +
                    "float maxFactor = sin(apertureHalf);\n" +
                    "vec2 uv;\n" +
                    "vec2 xy = 2.0 * v_texcoord.xy - 1.0;\n" +
                    "float eyeMult = 0.5;\n" +
                    "vec2 offset;\n" +
                    "if (v_texcoord.x < 0.5){\n" +
                    "\teyeMult = 0.5;\n" +
                    "\txy.x = 4.0 * v_texcoord.x - 1.0;\n" +
                    "} else {\n" +
                    "\teyeMult = 1.5;\n" +
                    "\txy.x = 4.0 * v_texcoord.x - 3.0;\n" +
                    "}\n" +
                    "float d = length(xy);\n" +
                    "\t\tif (d < (2.0-maxFactor))\n" +
                    "\t\t{\n" +
                    "\t\t\td = length(xy * maxFactor);\n" +
                    "\t\t\tfloat z = sqrt(1.0 - d * d);\n" +
                    "\t\t\tfloat r = atan(d, z) / PI;\n" +
                    "\t\t\tfloat phi = atan(xy.y, xy.x);\n" +
                    "\t\t\tuv.x = (r * cos(phi) + eyeMult) * 0.5;\n" +
                    "\t\t\tuv.y = r * sin(phi) + 0.5;\n" +
                    "\t\t}\n" +
                    "\t\telse\n" +
                    "\t\t{\n" +
                    "\t\t\tuv = v_texcoord.xy;\n" +
                    "\t\t}\n" +
                    "vec4 c = texture2D(tex0, uv);\n" +
                    "gl_FragColor = c;\n" +
                    "}";

    /**
     * Bytes per float, used to size the direct buffers.
     */
    static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Texture coordinates pair with the positions below in order; t is flipped so the quad's
     * bottom (-1) samples t = 1, the bitmap's last row.
     */
    static final float[] TEX_VERTICES_DUAL = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    /**
     * Full-screen quad ordered for a triangle strip: bottom-left, bottom-right, top-left,
     * top-right.
     */
    static final float[] POS_VERTICES_DUAL = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private FloatBuffer mTexVertices;
    /**
     * Null until init, which lets computeOutputVertices skip its work when sizes arrive before GL
     * setup.
     */
    private FloatBuffer mPosVertices;

    /**
     * View size comes from onSurfaceChanged; texture size comes from the constructor's screen
     * rectangle via init.
     */
    private int mViewWidth;
    private int mViewHeight;
    private int mTexWidth;
    private int mTexHeight;

    /**
     * Program and attribute/uniform locations are filled in once by init and used for every later
     * frame.
     */
    private int mProgram;
    private int mTexSamplerHandle;
    private int mTexCoordHandle;
    private int mPosCoordHandle;

    private int mEyeHandle;
    private int mLeftScreenCenterHandle;
    private int mLeftLensCenterHandle;
    private int mRightScreenCenterHandle;
    private int mRightLensCenterHandle;
    private int mScaleHandle;
    private int mScaleInHandle;
    private int mWarpHandle;


    /**
     * Single texture name reused for every bitmap; loadTexture deletes and re-binds it when the
     * size changes.
     */
    private int[] mTextures = new int[1];
    /**
     * Makes onDrawFrame run init exactly once, on the GL thread.
     */
    private boolean inited = false;
    /**
     * True selects eye mode 1 in the shader, false selects the split-texture mode 0.
     */
    private boolean fake3d = true;

    BitmapFactory.Options options = new BitmapFactory.Options();

    int prevWidth = -1;
    int prevHeight = -1;

    /**
     * Result of the most recent setBitmap call, written under the monitor and read right after it.
     */
    boolean bitmapSet = false;
    /**
     * Starts true so the first upload allocates texture storage with texImage2D instead of
     * updating it.
     */
    boolean newSize = true;
    /**
     * One permit at start; onDrawFrame releases one every frame and setBitmap takes one, and since
     * releases are not capped, frames drawn with no bitmap waiting let later calls take a permit
     * without waiting.
     */
    private final Semaphore available = new Semaphore(1, false);
    /**
     * Source image size, used for the texture aspect ratio and the shader's left/right split
     * column.
     */
    private int imageWidth, imageHeight;

    /**
     * The arrays in videoParams must hold at least two floats each, and four for warp, because
     * setLensParams reads those indices.
     */
    public TextureRenderer(Manager mng, ConfigParams videoParams) {
        this.mng = mng;
        imageWidth = videoParams.screenRect.width();
        imageHeight = videoParams.screenRect.height();

        // These are references to the caller's arrays, so setShaderValue edits write straight into
        // videoParams until CMD_RESET_LENS swaps in fresh arrays.
        lensCenterValues = videoParams.lensCenterValues;
        screenCenterValues = videoParams.screenCenterValues;
        scaleValues = videoParams.scaleValues;
        scaleInValues = videoParams.scaleInValues;
        warpValues = videoParams.warpValues;
    }

    /**
     * Needs a current GL context, so it is called only from onDrawFrame on the renderer thread.
     */
    public void init() {
        // OpenGL / Shaders initialization
        updateTextureSize(imageWidth, imageHeight);

        // GLSL needs a float literal here, hence the appended ".0"; integer division means a width
        // of 1921 yields "960.0".
        String fragmentShader = String.format(BARREL_FRAGMENT_SHADER_DUAL, (imageWidth / 2) + ".0");
        // The uniform and attribute lookups below depend on this program having linked.
        mProgram = GLToolbox.createProgram(BARREL_VERTEX_SHADER, fragmentShader);

        //Handles
        mEyeHandle = GLES20.glGetUniformLocation(mProgram, "eye");
        mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
        mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");

        mLeftScreenCenterHandle = GLES20.glGetUniformLocation(mProgram, "left_center_screen");
        mLeftLensCenterHandle = GLES20.glGetUniformLocation(mProgram, "left_center_lens");
        mRightScreenCenterHandle = GLES20.glGetUniformLocation(mProgram, "right_center_screen");
        mRightLensCenterHandle = GLES20.glGetUniformLocation(mProgram, "right_center_lens");
        mScaleHandle = GLES20.glGetUniformLocation(mProgram, "scale");
        mScaleInHandle = GLES20.glGetUniformLocation(mProgram, "scale_in");
        mWarpHandle = GLES20.glGetUniformLocation(mProgram, "warp");

        //Buffers
        mTexVertices = ByteBuffer.allocateDirect(TEX_VERTICES_DUAL.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding after put makes GL read the vertices from the first element.
        mTexVertices.put(TEX_VERTICES_DUAL).position(0);

        // Holds the full quad for now; computeOutputVertices overwrites it when view or texture
        // size changes after this point.
        mPosVertices = ByteBuffer.allocateDirect(POS_VERTICES_DUAL.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPosVertices.put(POS_VERTICES_DUAL).position(0);

        // Generate textures
        GLES20.glGenTextures(1, mTextures, 0);

        // Disable stuff we won't be needing
        GLES20.glDisable(GLES20.GL_DITHER);
        // Binding framebuffer 0 sends the draw to the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Set program
        GLES20.glUseProgram(mProgram);
        // The program stays in use for the renderer's lifetime, so the uniform calls in
        // setLensParams and renderTexture always target it.
        GLToolbox.checkGlError("glUseProgram");

        // Some features we don't use.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glDisable(GLES20.GL_SAMPLE_ALPHA_TO_COVERAGE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);

        // Texture coordinates
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
        // These client-side buffers must stay alive and unmoved, which holding them in fields
        // ensures.
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);


        //Send vertexes
        GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
        GLES20.glEnableVertexAttribArray(mPosCoordHandle);
        GLToolbox.checkGlError("vertex attribute setup");

        // The sampler reads unit 0, the same unit that loadTexture and renderTexture bind the
        // texture on.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLToolbox.checkGlError("glActiveTexture");
        GLES20.glUniform1i(mTexSamplerHandle, 0);

        // Sends the current lens arrays once; afterwards they are re-sent only when
        // parametersChange is set.
        setLensParams();

        // Tightly packed pixel rows for texture uploads
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

    }

    /**
     * glUniform writes into the program in use, so this must run after glUseProgram on the GL
     * thread. The right eye is the left eye mirrored about x = 0.5, with y shared.
     */
    private void setLensParams() {
        // Update shader parameters
        GLES20.glUniform2f(mLeftScreenCenterHandle, screenCenterValues[0], screenCenterValues[1]);
        GLES20.glUniform2f(mLeftLensCenterHandle, lensCenterValues[0], lensCenterValues[1]);
        GLES20.glUniform2f(mRightScreenCenterHandle, 1f - screenCenterValues[0], screenCenterValues[1]);
        GLES20.glUniform2f(mRightLensCenterHandle, 1f - lensCenterValues[0], lensCenterValues[1]);
        GLES20.glUniform2f(mScaleHandle, scaleValues[0], scaleValues[1]);
        GLES20.glUniform2f(mScaleInHandle, scaleInValues[0], scaleInValues[1]);
        GLES20.glUniform4f(mWarpHandle, warpValues[0], warpValues[1], warpValues[2], warpValues[3]);
    }

    /**
     * Frees the program and texture; needs the same GL context that init ran in.
     */
    public void tearDown() {
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDeleteTextures(1, mTextures, 0);
    }

    /**
     * Stores the size and refits the quad, which has no effect until init has created the position
     * buffer.
     */
    public void updateTextureSize(int texWidth, int texHeight) {
        mTexWidth = texWidth;
        mTexHeight = texHeight;
        computeOutputVertices();
    }

    /**
     * The view aspect ratio here, against the texture's, decides whether computeOutputVertices
     * narrows the quad horizontally or vertically.
     */
    public void updateViewSize(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        computeOutputVertices();
    }

    /**
     * A size change deletes the texture and re-binds the same name so texImage2D can allocate
     * storage at the new size; otherwise texSubImage2D overwrites existing storage starting at
     * 0,0. Locking the bitmap keeps other code that synchronizes on it from touching it during
     * upload. Any failure is logged and swallowed, so the frame still draws with whatever the
     * texture held.
     */
    public void loadTexture(Bitmap bmp) {
        if (newSize) {
            GLES20.glDeleteTextures(1, mTextures, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        try {
            synchronized (bmp) {
                if (newSize) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
                } else {
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bmp);
                }

                GLToolbox.checkGlError("Loading texture");
            }
            GLToolbox.initTexParams(false);
        } catch (Throwable t) {
            Log.w("trinus", "Didn't load texture " + t);
        }
    }

    /**
     * Eye mode and texture are set on every call, and lens uniforms only when edited since the
     * last frame.
     */
    public void renderTexture(int index) {
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLToolbox.checkGlError("glViewport");

        if(fake3d)
            GLES20.glUniform1i(mEyeHandle, 1);
        else
            GLES20.glUniform1i(mEyeHandle, 0);

        // Bind the texture to be used.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);

        if (parametersChange) {
            setLensParams();
            parametersChange = false;
        }
        // Four strip vertices form two triangles covering the fitted quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until the GPU has finished this draw.
        GLES20.glFinish();

    }

    /**
     * Keeps the image's aspect ratio by shrinking one axis of the quad. Example: a 1920x1080 view
     * (1.778) and a 1440x1080 image (1.333) give a relative ratio of 1.333, so x spans -0.75..0.75
     * and y spans the full -1..1. A ratio of 1 or less shrinks y instead.
     */
    private void computeOutputVertices() {
        if (mPosVertices != null) {
            float imgAspectRatio = mTexWidth / (float) mTexHeight;
            float viewAspectRatio = mViewWidth / (float) mViewHeight;

            float relativeAspectRatio = viewAspectRatio / imgAspectRatio;
            float x0, y0, x1, y1;
            if (relativeAspectRatio > 1.0f) {
                x0 = -1.0f / relativeAspectRatio;
                y0 = -1.0f;

                x1 = 1.0f / relativeAspectRatio;
                y1 = 1.0f;
            } else {
                x0 = -1.0f;
                y0 = -relativeAspectRatio;

                x1 = 1.0f;
                y1 = relativeAspectRatio;
            }
            float[] vtmp = {x0, y0, x1, y0, x0, y1, x1, y1};
            mPosVertices.put(vtmp).position(0);
        }
    }

    /**
     * Updates one parameter in the shared arrays, so with the constructor's aliasing the caller's
     * ConfigParams changes too. Screen-center inputs are stored minus 0.5, so 0.5 becomes 0.0.
     * Every call, including unknown targets, raises parametersChange.
     */
    public void setShaderValue(int valueTarget, float value) {
        switch (valueTarget) {
            case Consts.CMD_SCREEN_CENTER_X:
                screenCenterValues[0] = value - 0.5f;
                break;
            case Consts.CMD_SCREEN_CENTER_Y:
                screenCenterValues[1] = value - 0.5f;
                break;
            case Consts.CMD_LENS_CENTER_X:
                lensCenterValues[0] = value;
                break;
            case Consts.CMD_LENS_CENTER_Y:
                lensCenterValues[1] = value;
                break;
            case Consts.CMD_SCALE_X:
                scaleValues[0] = value;
                break;
            case Consts.CMD_SCALE_Y:
                scaleValues[1] = value;
                break;
            case Consts.CMD_SCALE_IN_X:
                scaleInValues[0] = value;
                break;
            case Consts.CMD_SCALE_IN_Y:
                scaleInValues[1] = value;
                break;
            case Consts.CMD_WARP_X:
                warpValues[0] = value;
                break;
            case Consts.CMD_WARP_Y:
                warpValues[1] = value;
                break;
            case Consts.CMD_WARP_Z:
                warpValues[2] = value;
                break;
            case Consts.CMD_WARP_W:
                warpValues[3] = value;
                break;
            case Consts.CMD_RESET_LENS:
                // The reset installs copies, so later per-value edits never change the static
                // defaults.
                screenCenterValues = defaultScreenCenterValues.clone();
                lensCenterValues = defaultLensCenterValues.clone();
                scaleValues = defaultScaleValues.clone();
                scaleInValues = defaultScaleInValues.clone();
                warpValues = defaultWarpValues.clone();
                break;
        }
        // The GL thread picks this up on its next rendered frame.
        parametersChange = true;
    }

    /**
     * Hands over references rather than copies, so later setShaderValue edits keep showing in
     * videoParams until a reset installs new arrays.
     */
    public void grabShaderValues(ConfigParams videoParams) {
        videoParams.lensCenterValues = lensCenterValues;
        videoParams.screenCenterValues = screenCenterValues;
        videoParams.scaleValues = scaleValues;
        videoParams.scaleInValues = scaleInValues;
        videoParams.warpValues = warpValues;
    }

    /**
     * Accepts a bitmap only when no earlier one is still pending, and returns false without
     * keeping it otherwise. An accepted call then blocks until a draw-frame permit is available.
     * An interrupt is printed and kept on the thread, and true is still returned.
     */
    public boolean setBitmap(Bitmap b, boolean recycleNow, boolean resizeNeeded) {
        // Only the slot check and claim are locked; the wait below runs outside the monitor so
        // onDrawFrame can take the lock meanwhile.
        synchronized (this) {
            if (bmp == null) {
                bitmapSet = true;
                bmp = b;
                shouldRecycle = recycleNow;
                newSize = resizeNeeded;
            } else {
                bitmapSet = false;
            }
        }

        if (bitmapSet) {
            // wait until the frame is drawn
            try {
                // Polls in 5 ms steps, yielding between tries, until onDrawFrame has released a
                // permit.
                while (!available.tryAcquire(5, TimeUnit.MILLISECONDS)) {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        // Reads the field after the monitor is released, so it reflects this call unless another
        // setBitmap call has overwritten it in between.
        return bitmapSet;
    }

    /**
     * Takes effect on the next renderTexture, which sends the eye uniform each frame.
     */
    public void setFake3d(boolean fake3d) {
        this.fake3d = fake3d;
    }

    /**
     * GL setup is deferred to the first onDrawFrame, which runs init.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Records the new surface size for the viewport and quad fitting.
        updateViewSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Released before taking the monitor, so a setBitmap caller waiting on a permit can
        // continue even while this frame blocks on the lock.
        available.release();
        synchronized (this) {
            // Runs inside the monitor so setup finishes before any pending bitmap is uploaded.
            if (!inited) {
                init();
                inited = true;
            }

            // Clearing bmp frees the slot for the next setBitmap and makes isReady true. The
            // bitmap is recycled only when the caller gave up ownership through recycleNow.
            if (bmp != null) {
                // Upload, optional recycle and clearing of the slot happen under one lock, so
                // setBitmap cannot slip in a new bitmap midway.
                loadTexture(bmp);
                if (shouldRecycle) {
                    bmp.recycle();
                }
                bmp = null;
                // Drawing happens only on frames that had a new bitmap; other frames leave the
                // buffer untouched.
                renderTexture(0);
            }
        }
    }

    /**
     * Read without the monitor, so the answer can already be stale when the caller acts on it.
     */
    public boolean isReady() {
        return bmp == null;
    }
}
