/*
 * Draws an equirectangular photo or video frame on the inside of a unit sphere, with the camera at
 * its centre. The activity sets yaw, pitch and fov from the UI thread and supplies either a bitmap
 * through pending or a callback through onSurface, while all GL work runs on the GL thread in
 * onSurfaceCreated and onDrawFrame. onSurfaceCreated builds the shader program, the texture and
 * the sphere mesh, and for video it creates a SurfaceTexture that reports new frames through
 * onFrameAvailable. Each onDrawFrame takes in the newest video frame or uploads a waiting bitmap,
 * then builds the projection and rotation matrices and draws the indexed mesh.
 */
package com.telvenix.zhorik

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.sin

/** GL-рендерер 360°: сфера с развёрнутой текстурой. Фото (через Bitmap) или видео (через SurfaceTexture). */
class PanoRenderer(private val video: Boolean) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    @Volatile var pending: Bitmap? = null      // новое фото, ждёт загрузки в текстуру (GL-поток)
    /**
     * Set on the thread that delivers frames and cleared in onDrawFrame, so updateTexImage runs
     * only when a new frame exists.
     */
    @Volatile private var frame = false
    var onSurface: ((SurfaceTexture) -> Unit)? = null
    private var st: SurfaceTexture? = null
    private var prog = 0
    private var tex = 0
    private var hasImage = false
    /**
     * Last uploaded bitmap, kept so it can be uploaded again after the context is recreated.
     */
    private var shown: Bitmap? = null
    private var idxCount = 0
    private lateinit var vb: FloatBuffer; private lateinit var ib: ShortBuffer
    @Volatile var yaw = 0f;   @Volatile var pitch = 0f;  @Volatile var fov = 75f
    private var aspect = 1f
    private val proj = FloatArray(16); private val view = FloatArray(16)
    /**
     * Texture transform: the identity for photos, replaced by the SurfaceTexture's matrix for
     * video.
     */
    private val mvp = FloatArray(16); private val stm = FloatArray(16)

    private fun shader(t: Int, src: String): Int = GLES20.glCreateShader(t).also { GLES20.glShaderSource(it, src); GLES20.glCompileShader(it) }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // The camera looks at the sphere from inside, so culling is off and the winding order of
        // the triangles does not matter.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        // видео → внешняя текстура; фото → обычная 2D
        val frag = if (video)
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 vUV; uniform samplerExternalOES uTex; void main(){ gl_FragColor = texture2D(uTex, vUV); }"
        else
            "precision mediump float; varying vec2 vUV; uniform sampler2D uTex; void main(){ gl_FragColor = texture2D(uTex, vUV); }"
        prog = GLES20.glCreateProgram()
        GLES20.glAttachShader(prog, shader(GLES20.GL_VERTEX_SHADER,
            "attribute vec3 aPos; attribute vec2 aUV; uniform mat4 uMVP; uniform mat4 uST; varying vec2 vUV;" +
            "void main(){ gl_Position = uMVP*vec4(aPos,1.0); vUV = (uST*vec4(aUV,0.0,1.0)).xy; }"))
        GLES20.glAttachShader(prog, shader(GLES20.GL_FRAGMENT_SHADER, frag))
        GLES20.glLinkProgram(prog)

        val ids = IntArray(1); GLES20.glGenTextures(1, ids, 0); tex = ids[0]
        // Video frames from a SurfaceTexture can only be sampled through the external OES target,
        // which is why the fragment shader differs by mode.
        val target = if (video) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
        GLES20.glBindTexture(target, tex)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        buildSphere()
        Matrix.setIdentityM(stm, 0)
        // A recreated context has lost the old texture, so drawing stops until a bitmap is
        // uploaded again; the last shown one is queued unless a newer one is already waiting.
        hasImage = false
        if (!video && pending == null) pending = shown
        // The SurfaceTexture is tied to tex and created here on the GL thread; handing it to
        // onSurface lets the activity attach its player.
        if (video) { st = SurfaceTexture(tex).also { it.setOnFrameAvailableListener(this); onSurface?.invoke(it) } }
    }

    private fun buildSphere() {
        // 41 × 81 = 3321 vertices of 5 floats each (position, then u and v) fit within short
        // indices; the mesh needs 40 × 80 × 6 = 19200 indices.
        val rows = 40; val cols = 80
        val v = FloatArray((rows + 1) * (cols + 1) * 5)
        var k = 0
        for (i in 0..rows) {
            // Latitude runs from +90° on the first row to -90° on the last, and longitude from
            // -180° to +180°; the first and last columns share positions, so the seam has both u =
            // 0 and u = 1.
            val lat = Math.PI / 2 - i * Math.PI / rows
            for (j in 0..cols) {
                val lon = (j.toDouble() / cols - 0.5) * 2 * Math.PI
                // At lat 0, lon 0 the point is (0, 0, -1), the default viewing direction, so the
                // middle of the image faces the camera at yaw 0. For photos v is 0 on the top row;
                // for video v is 0 on the bottom row, as the SurfaceTexture transform expects.
                v[k++] = (cos(lat) * sin(lon)).toFloat(); v[k++] = sin(lat).toFloat(); v[k++] = (-cos(lat) * cos(lon)).toFloat()
                v[k++] = j.toFloat() / cols; v[k++] = if (video) 1f - i.toFloat() / rows else i.toFloat() / rows
            }
        }
        val idx = ShortArray(rows * cols * 6); var n = 0
        for (i in 0 until rows) for (j in 0 until cols) {
            // a and b lie on row i and c and d on row i + 1; each grid cell becomes the two
            // triangles a-c-b and b-c-d.
            val a = (i * (cols + 1) + j).toShort(); val b = (a + 1).toShort()
            val c = ((i + 1) * (cols + 1) + j).toShort(); val d = (c + 1).toShort()
            idx[n++] = a; idx[n++] = c; idx[n++] = b; idx[n++] = b; idx[n++] = c; idx[n++] = d
        }
        idxCount = idx.size
        // GL reads from direct buffers in native byte order; position is reset to 0 after filling.
        vb = ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(v); position(0) }
        ib = ByteBuffer.allocateDirect(idx.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer().apply { put(idx); position(0) }
    }

    /**
     * coerceAtLeast keeps a zero height from causing a division by zero in the aspect ratio.
     */
    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) { GLES20.glViewport(0, 0, w, h); aspect = w.toFloat() / h.coerceAtLeast(1) }

    override fun onFrameAvailable(s: SurfaceTexture?) { frame = true }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (video) { if (frame) { frame = false; st?.updateTexImage(); st?.getTransformMatrix(stm) } }
        else {
            pending?.let { bmp -> pending = null
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
                // The pixels now live in the texture. The bitmap is kept so a recreated context can
                // upload it again, and the previous one is recycled. hasImage keeps drawing enabled
                // afterwards.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0); shown?.takeIf { it !== bmp }?.recycle(); shown = bmp; hasImage = true }
            // Until the first photo is uploaded, only the black clear colour is shown.
            if (!hasImage) return
        }
        GLES20.glUseProgram(prog)
        // Near 0.1 and far 10 enclose the radius-1 sphere around the camera.
        Matrix.perspectiveM(proj, 0, fov, aspect, 0.1f, 10f)
        Matrix.setIdentityM(view, 0)
        // The view matrix is Rx(pitch)·Ry(yaw), so vertices turn about the vertical axis first and
        // then tilt, which keeps the horizon level while looking around.
        Matrix.rotateM(view, 0, pitch, 1f, 0f, 0f)   // вверх/вниз
        Matrix.rotateM(view, 0, yaw, 0f, 1f, 0f)     // влево/вправо (вокруг себя)
        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uMVP"), 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uST"), 1, false, stm, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(if (video) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D, tex)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0)
        val aPos = GLES20.glGetAttribLocation(prog, "aPos"); val aUV = GLES20.glGetAttribLocation(prog, "aUV")
        // The stride is 20 bytes (5 floats), and position 3 makes the UV attribute start after x,
        // y and z.
        vb.position(0); GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 20, vb); GLES20.glEnableVertexAttribArray(aPos)
        vb.position(3); GLES20.glVertexAttribPointer(aUV, 2, GLES20.GL_FLOAT, false, 20, vb); GLES20.glEnableVertexAttribArray(aUV)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, idxCount, GLES20.GL_UNSIGNED_SHORT, ib)
    }
}
