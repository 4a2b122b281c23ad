/*
 * Wraps one GLES 2.0 shader program that draws a textured quad, from a 2D texture fed by a Bitmap
 * or raw RGBA pixels, or from an external OES texture. init compiles and links the vertex and
 * fragment sources once, choosing sampler2D or samplerExternalOES, and caches the attribute and
 * uniform locations that every draw method then uses. Each draw call activates the program, runs
 * the setRotateAngle and invalidateFilterValue hooks, binds the texture, points both attributes
 * into one interleaved vertex buffer, optionally uploads pixels and draws four vertices as a
 * triangle strip. The caller needs a current GL context, must call init before drawing, and frees
 * the program with release.
 */
package com.vellatro.mediaeditbase;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Program and locations belong to the GL context in which init ran and are only meaningful there.
 */
public class RenderFilter {
    /**
     * Default pass-through vertex shader: position goes out unchanged and the xy of the texture
     * coordinate is passed on; init reads this field only once, so replacing it later has no
     * effect until release and another init.
     */
    public String vertexShaderSource = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "  gl_Position = position;\n"
            + "  textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";

    /**
     * Default fragment shader sampling inputImageTexture as a sampler2D; init with surfaceInput
     * true rewrites the sampler type to samplerExternalOES and keeps the leading extension line.
     */
    public String fragmentShaderSource = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main(){\n" +
            "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /**
     * Linked program name; 0 means none, as before init, after release or after a failed link.
     */
    public int program;


    /**
     * Locations are filled in by init and stay -1 until then; -1 is also what GL returns for a
     * name the shaders do not declare.
     */
    public int positionHandle = -1;
    public int inputTextureCoordinateHandle = -1;
    public int inputImageTextureHandle = -1;

    /**
     * Guards init so the program is built once; release clears it to allow a rebuild.
     */
    public boolean initialized;


    /**
     * Null or empty sources are accepted, since init substitutes its built-in defaults for them.
     */
    public RenderFilter(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }


    public RenderFilter() {
    }

    // Maps an index to GL_TEXTUREn, or -1 when out of range.
    public int getTextureUnit(int index) {
        switch (index) {
            case 0:
                return GLES20.GL_TEXTURE0;
            case 1:
                return GLES20.GL_TEXTURE1;
            case 2:
                return GLES20.GL_TEXTURE2;
            case 3:
                return GLES20.GL_TEXTURE3;
            case 4:
                return GLES20.GL_TEXTURE4;
            case 5:
                return GLES20.GL_TEXTURE5;
            case 6:
                return GLES20.GL_TEXTURE6;
            case 7:
                return GLES20.GL_TEXTURE7;
            case 8:
                return GLES20.GL_TEXTURE8;
            case 9:
                return GLES20.GL_TEXTURE9;
            case 10:
                return GLES20.GL_TEXTURE10;
            case 11:
                return GLES20.GL_TEXTURE11;
            case 12:
                return GLES20.GL_TEXTURE12;
            case 13:
                return GLES20.GL_TEXTURE13;
            case 14:
                return GLES20.GL_TEXTURE14;
            case 15:
                return GLES20.GL_TEXTURE15;
            case 16:
                return GLES20.GL_TEXTURE16;
            case 17:
                return GLES20.GL_TEXTURE17;
            case 18:
                return GLES20.GL_TEXTURE18;
            case 19:
                return GLES20.GL_TEXTURE19;
            case 20:
                return GLES20.GL_TEXTURE20;
            case 21:
                return GLES20.GL_TEXTURE21;
            case 22:
                return GLES20.GL_TEXTURE22;
            case 23:
                return GLES20.GL_TEXTURE23;
            case 24:
                return GLES20.GL_TEXTURE24;
            case 25:
                return GLES20.GL_TEXTURE25;
            case 26:
                return GLES20.GL_TEXTURE26;
            case 27:
                return GLES20.GL_TEXTURE27;
            case 28:
                return GLES20.GL_TEXTURE28;
            case 29:
                return GLES20.GL_TEXTURE29;
            case 30:
                return GLES20.GL_TEXTURE30;
            case 31:
                return GLES20.GL_TEXTURE31;
            default:
                return -1;
        }
    }

    /**
     * Returns the shader name, or 0 when compilation fails, after deleting the failed shader
     * object; init treats 0 as fatal.
     */
    public final int compileShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        //加载脚本源码
        GLES20.glShaderSource(shader, shaderCode);
        //编译脚本
        GLES20.glCompileShader(shader);
        int compileStatus[] = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == GLES20.GL_FALSE) {
            String info = GLES20.glGetShaderInfoLog(shader);
            // checkGlError only logs when glGetError reports a pending error, so the compile log
            // text is printed only in that case.
            checkGlError("Load shader failed\n" + info+"\n");
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Fetches and clears one pending GL error flag; returns true after logging it in hex when one
     * was set, false otherwise.
     */
    public final boolean checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("RenderFilter", op + ": GLES20 error: 0x" + Integer.toHexString(error));
            return true;
        }
        return false;
    }

    /**
     * Always false here; a subclass can override it to report its own answer.
     */
    public boolean canSetValue() {
        return false;
    }

    public void drawBitmap(Bitmap bitmap, int width, int height, float rotateAngle, int textureId, FloatBuffer vertexBuffer, int size, int positionOffset, int textureOffset) {
        if(textureId<0 || vertexBuffer==null || size<=0 || positionOffset<0 || textureOffset<0){
            return;
        }

        GLES20.glUseProgram(program);

        setRotateAngle(rotateAngle);

        // Runs after glUseProgram, so an override can set its own uniforms on this program before
        // drawing.
        invalidateFilterValue();

        // textureId doubles as the sampler unit when it is 0 to 31, otherwise unit 0 is used.
        // Example: textureId 5 sets the sampler to 5 and activates GL_TEXTURE5, while textureId 40
        // falls back to unit 0 but still binds texture name 40.
        int samplerUnit = getTextureUnit(textureId) != -1 ? textureId : 0;
        GLES20.glUniform1i(inputImageTextureHandle, samplerUnit);
        GLES20.glActiveTexture(getTextureUnit(samplerUnit));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // glVertexAttribPointer with a client buffer reads from the buffer's current position, so
        // the position is set first, counted in floats, not bytes. Example: six floats per vertex,
        // position xyz then texture xyz, gives size 24 bytes, positionOffset 0 and textureOffset
        // 3.
        vertexBuffer.position(positionOffset);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, size, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertexBuffer.position(textureOffset);
        GLES20.glVertexAttribPointer(inputTextureCoordinateHandle, 3, GLES20.GL_FLOAT, false, size, vertexBuffer);
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateHandle);

        // texSubImage2D rewrites level 0 from the origin without allocating, so the bound texture
        // must already have storage at least as large as the bitmap.
        if (bitmap != null) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        // Four vertices as a triangle strip form one quad, so the buffer must hold four strided
        // vertices past each offset.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }


    /**
     * Same flow as drawBitmap, but textureUnit is used unchanged as sampler unit, active unit and
     * texture name, so it has to lie in 0 to 31 for getTextureUnit to yield a real unit.
     */
    public void drawColors(IntBuffer colors, int width, int height, float rotateAngle, int textureUnit, FloatBuffer vertexBuffer, int size, int positionOffset, int textureOffset) {
        if(width <= 0 || height <= 0 || textureUnit < 0 || vertexBuffer == null || size <= 0 || positionOffset < 0 || textureOffset < 0){
            return;
        }

        GLES20.glUseProgram(program);

        setRotateAngle(rotateAngle);

        invalidateFilterValue();

        GLES20.glUniform1i(inputImageTextureHandle, textureUnit);
        GLES20.glActiveTexture(getTextureUnit(textureUnit));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureUnit);

        vertexBuffer.position(positionOffset);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, size, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertexBuffer.position(textureOffset);
        GLES20.glVertexAttribPointer(inputTextureCoordinateHandle, 3, GLES20.GL_FLOAT, false, size, vertexBuffer);
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateHandle);
        // glTexImage2D reallocates level 0 at width by height RGBA bytes, so colors must hold
        // width*height ints, one packed pixel each; a null buffer leaves the texture contents as
        // they were.
        if (colors != null) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, colors);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Unlike drawBitmap, the sampler uniform takes samplerUnit, while the active unit and the
     * bound texture name both come from textureUnit.
     */
    public void drawShareBitmap(Bitmap bitmap, int width, int height, float rotateAngle, int samplerUnit, int textureUnit, FloatBuffer positionBuffer, int size, int vertexOffset, int textureOffset){
        if(samplerUnit < 0 || textureUnit < 0 || positionBuffer == null || size <= 0 || vertexOffset < 0 || textureOffset < 0){
            return;
        }

        GLES20.glUseProgram(program);

        setRotateAngle(rotateAngle);

        invalidateFilterValue();

        GLES20.glUniform1i(inputImageTextureHandle, samplerUnit);
        GLES20.glActiveTexture(getTextureUnit(textureUnit));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureUnit);

        positionBuffer.position(vertexOffset);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        positionBuffer.position(textureOffset);
        GLES20.glVertexAttribPointer(inputTextureCoordinateHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateHandle);

        if (bitmap != null) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Colour-buffer counterpart of drawShareBitmap: same unit handling, with the upload rules of
     * drawColors.
     */
    public void drawShareColors(IntBuffer colors, int width, int height, float rotateAngle, int samplerUnit, int textureUnit, FloatBuffer positionBuffer, int size, int vertexOffset, int textureOffset){
        if(width <=0 || height <= 0 || samplerUnit < 0 || textureUnit < 0 || positionBuffer == null || size <= 0 || vertexOffset < 0 || textureOffset < 0){
            return;
        }

        GLES20.glUseProgram(program);

        setRotateAngle(rotateAngle);

        invalidateFilterValue();

        GLES20.glUniform1i(inputImageTextureHandle, samplerUnit);
        GLES20.glActiveTexture(getTextureUnit(textureUnit));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureUnit);

        positionBuffer.position(vertexOffset);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        positionBuffer.position(textureOffset);
        GLES20.glVertexAttribPointer(inputTextureCoordinateHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateHandle);
        if (colors != null) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, colors);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Binds the texture as GL_TEXTURE_EXTERNAL_OES and uploads no pixels; the program has to come
     * from init(true) so its sampler is samplerExternalOES.
     */
    public void drawShareSurfaceInput(float rotateAngle, int samplerUnit, int textureUnit, FloatBuffer positionBuffer, int size, int vertexOffset, int textureOffset){
        if(samplerUnit < 0 || textureUnit < 0 || positionBuffer == null || size <= 0 || vertexOffset < 0 || textureOffset < 0){
            return;
        }

        GLES20.glUseProgram(program);

        setRotateAngle(rotateAngle);

        invalidateFilterValue();

        GLES20.glUniform1i(inputImageTextureHandle, samplerUnit);
        GLES20.glActiveTexture(getTextureUnit(textureUnit));
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureUnit);

        positionBuffer.position(vertexOffset);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        positionBuffer.position(textureOffset);
        GLES20.glVertexAttribPointer(inputTextureCoordinateHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * External-texture form of drawBitmap's unit choice: textureId is the sampler unit when 0 to
     * 31, else unit 0, and is bound as GL_TEXTURE_EXTERNAL_OES.
     */
    public void drawSurfaceInput(float rotateAngle, int textureId, FloatBuffer positionBuffer, int size, int vertexOffset, int textureOffset){
        if(textureId < 0 || positionBuffer == null || size <= 0 || vertexOffset < 0 || textureOffset < 0){
            return;
        }

        GLES20.glUseProgram(program);

        setRotateAngle(rotateAngle);

        invalidateFilterValue();

        int samplerUnit = getTextureUnit(textureId) != -1 ? textureId : 0;
        GLES20.glUniform1i(inputImageTextureHandle, samplerUnit);
        GLES20.glActiveTexture(getTextureUnit(samplerUnit));
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        positionBuffer.position(vertexOffset);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        positionBuffer.position(textureOffset);
        GLES20.glVertexAttribPointer(inputTextureCoordinateHandle, 3, GLES20.GL_FLOAT, false, size, positionBuffer);
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Returns the sampler uniform location, not a texture name; -1 before init.
     */
    public int getInputImageTexture() {
        return inputImageTextureHandle;
    }

    public int getInputTextureCoordinate() {
        return inputTextureCoordinateHandle;
    }

    public int getPosition() {
        return positionHandle;
    }

    public int getProgram() {
        return program;
    }

    /**
     * surfaceInput selects the external-texture variant of the fragment shader. Throws
     * RuntimeException when a shader fails to compile or the program fails to link, leaving
     * initialized false so a later call tries again.
     */
    public void init(boolean surfaceInput) {
        if (!initialized) {
            String vertexShader = vertexShaderSource;
            String fragmentShader = fragmentShaderSource;
            if(surfaceInput){
                if (TextUtils.isEmpty(vertexShader)) {
                    vertexShader = "attribute vec4 position;\n"
                            + "attribute vec4 inputTextureCoordinate;\n"
                            + "varying vec2 textureCoordinate;\n"
                            + "void main()\n"
                            + "{\n"
                            + "  gl_Position = position;\n"
                            + "  textureCoordinate = inputTextureCoordinate.xy;\n"
                            + "}\n";
                }
                // Every occurrence of sampler2D is swapped, then the extension line is prepended
                // unless the source already starts with exactly that text. Example: the default
                // fragment source already begins with it, so only its sampler type changes.
                if (!TextUtils.isEmpty(fragmentShader)) {
                    fragmentShader = fragmentShader.replace("sampler2D", "samplerExternalOES");
                    if(!fragmentShader.startsWith("#extension GL_OES_EGL_image_external : require\n")){
                        fragmentShader = "#extension GL_OES_EGL_image_external : require\n" + fragmentShader;
                    }
                } else {
                    fragmentShader = "#extension GL_OES_EGL_image_external: require\n"
                            + "precision mediump float;\n"
                            + "varying vec2 textureCoordinate;\n"
                            + "uniform samplerExternalOES inputImageTexture;\n"
                            + "void main()\n"
                            + "{\n"
                            + "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                            + "}\n";
                }
            } else {
                if (TextUtils.isEmpty(vertexShader)) {
                    vertexShader = "attribute vec4 position;\n"
                            + "attribute vec4 inputTextureCoordinate;\n"
                            + "varying vec2 textureCoordinate;\n"
                            + "void main()\n"
                            + "{\n"
                            + "  gl_Position = position;\n"
                            + "  textureCoordinate = inputTextureCoordinate.xy;\n"
                            + "}\n";
                }

                if (TextUtils.isEmpty(fragmentShader)) {
                    fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                            "precision mediump float;\n" +
                            "varying vec2 textureCoordinate;\n" +
                            "uniform sampler2D inputImageTexture;\n" +
                            "void main(){\n" +
                            "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                            "}\n";
                }
            }

            // Each compile failure throws before any program object is created.
            int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            if (vertex == 0) {
                throw new RuntimeException("load vertex shader error");
            }
            int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            if (fragment == 0) {
                throw new RuntimeException("load fragment shader error");
            }
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
            int linkStatus[] = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // Deleting the shaders right after linking is allowed: GL keeps them while attached
            // and frees them together with the program.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            // On link failure the program is deleted and reset to 0 before throwing, so release
            // has nothing left to delete.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String info = GLES20.glGetProgramInfoLog(program);
                checkGlError("Load shader failed\n" + info+"\n");
                GLES20.glDeleteProgram(program);
                program = 0;
                throw new RuntimeException("link program fail");
            }
            // Looked up by the names both default shaders declare; a custom shader lacking one of
            // them yields -1 for it.
            positionHandle = GLES20.glGetAttribLocation(program, "position");
            inputTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            inputImageTextureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");

            // Set only once linking and lookups have succeeded.
            initialized = true;
        }
    }

    /**
     * Empty hook that every draw method calls after glUseProgram and before binding its texture.
     */
    public void invalidateFilterValue() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Frees the program and clears initialized so init can rebuild; the cached locations keep
     * their old values until the next init.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        initialized = false;
    }

    /**
     * No handle check here; GL ignores a uniform call at location -1 without raising an error.
     */
    public void setFloat(int floatHandle, float progress) {
        GLES20.glUniform1f(floatHandle, progress);
    }

    /**
     * Uploads arr.length floats into a float array uniform; like every setter it targets the
     * program currently in use, so it belongs after glUseProgram, for example inside
     * invalidateFilterValue.
     */
    public void setFloatArray(int arrayHandle, float[] arr) {
        if (arrayHandle < 0) {
            return;
        }
        GLES20.glUniform1fv(arrayHandle, arr.length, FloatBuffer.wrap(arr));
    }

    /**
     * Count 1 means only the first two floats of arr are read; the Vec3 and Vec4 setters read
     * three and four.
     */
    public void setFloatVec2(int arrayHandle, float[] arr) {
        if (arrayHandle < 0) {
            return;
        }
        GLES20.glUniform2fv(arrayHandle, 1, FloatBuffer.wrap(arr));
    }

    public void setFloatVec3(int arrayHandle, float[] arr) {
        if (arrayHandle < 0) {
            return;
        }
        GLES20.glUniform3fv(arrayHandle, 1, FloatBuffer.wrap(arr));
    }

    public void setFloatVec4(int arrayHandle, float[] arr) {
        if (arrayHandle < 0) {
            return;
        }
        GLES20.glUniform4fv(arrayHandle, 1, FloatBuffer.wrap(arr));
    }

    public void setInteger(int intHandle, int progress) {
        if (intHandle >= 0) {
            GLES20.glUniform1i(intHandle, progress);
        }
    }

    /**
     * Copies the point's x and y into a fresh two-float array for a vec2 uniform.
     */
    public void setPoint(int location, PointF point) {
        if (location >= 0) {
            float[] vec2 = new float[2];
            vec2[0] = point.x;
            vec2[1] = point.y;
            GLES20.glUniform2fv(location, 1, vec2, 0);
        }
    }

    /**
     * Empty hook receiving each draw call's rotateAngle just before invalidateFilterValue.
     */
    public void setRotateAngle(float rotateAngle) {
    }

    public void setSize(int width, int height) {
    }

    /**
     * GLES 2.0 requires transpose false, so matrix is read as column-major, nine floats from index
     * 0.
     */
    public void setUniformMatrix3f(int matrixHandle, float[] matrix) {
        if (matrixHandle >= 0) {
            GLES20.glUniformMatrix3fv(matrixHandle, 1, false, matrix, 0);
        }
    }

    /**
     * Same as the 3x3 setter but reads sixteen column-major floats from index 0.
     */
    public void setUniformMatrix4f(int matrixHandle, float[] matrix) {
        if (matrixHandle >= 0) {
            GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
        }
    }
}
