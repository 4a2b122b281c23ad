/*
 * Mirrors part of the frame. Pixels at or beyond flipPosition sample the texture at the reflected
 * coordinate 1 - c, and the others sample unchanged. A rotateAngle of exactly 90 or 270 makes the
 * shader test and reflect x, and any other value uses y. setRotateAngle and setFlipPosition only
 * store fields, and invalidateFilterValue looks up both uniforms and uploads them.
 */
package com.vellatro.mediaeditbase.filter;

import android.opengl.GLES20;

import com.vellatro.mediaeditbase.RenderFilter;

public class VerticalInnerMirrorFilter extends RenderFilter {
    public float flipPosition = 0.5f;
    public float rotateAngle;
    public int flipPositionLocation;
    public int rotateAngleLocation;

    public VerticalInnerMirrorFilter() {
        // With flipPosition 0.5 and rotateAngle 0, a pixel at y 0.8 samples y 0.2, so the y ≥ 0.5
        // part shows the y < 0.5 part reversed. With flipPosition 0.7, y 0.6 stays unmirrored
        // while y 0.8 still samples 0.2.
        super(null, "" +
                "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform lowp float flipPosition;\n" +
                "uniform lowp float rotateAngle;\n" +
                "void main()\n" +
                "{\n" +
                "   vec2 flipCoordinate = vec2(textureCoordinate.x, textureCoordinate.y);\n" +
                "   if(rotateAngle == 90.0 || \n" +
                "       rotateAngle == 270.0)\n" +
                "   {\n" +
                "       if(flipCoordinate.x >= flipPosition)\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(1.0 - flipCoordinate.x, flipCoordinate.y));\n" +
                "       }\n" +
                "       else\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(flipCoordinate.x, flipCoordinate.y));\n" +
                "       }\n" +
                "   }\n" +
                "   else\n" +
                "   {\n" +
                "       if(flipCoordinate.y >= flipPosition)\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(flipCoordinate.x, 1.0 - flipCoordinate.y));\n" +
                "       }\n" +
                "       else\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(flipCoordinate.x, flipCoordinate.y));\n" +
                "       }\n" +
                "   }\n" +
                "}");
    }

    @Override
    public boolean canSetValue() {
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        
    }

    @Override
    public void setRotateAngle(float angle) {
        // Only values exactly equal to 90 or 270 switch the shader to mirroring along x; the value
        // is uploaded at the next invalidateFilterValue.
        this.rotateAngle = angle;
    }

    @Override
    public void invalidateFilterValue() {
        int program = getProgram();
        flipPositionLocation = GLES20.glGetUniformLocation(program, "flipPosition");
        setFloat(flipPositionLocation, flipPosition);
        rotateAngleLocation = GLES20.glGetUniformLocation(program, "rotateAngle");
        setFloat(rotateAngleLocation, rotateAngle);
    }

    public float getFlipPosition() {
        return flipPosition;
    }

    public void setFlipPosition(float flipPosition) {
        // Values below 0.5 are ignored and the previous position is kept. Values above 1.0 are
        // stored as given, and then no coordinate in [0,1] reaches the mirrored branch.
        if (flipPosition < 0.5f) {
            return;
        }
        this.flipPosition = flipPosition;
    }
}
