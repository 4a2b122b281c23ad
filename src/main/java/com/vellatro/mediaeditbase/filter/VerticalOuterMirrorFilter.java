/*
 * Builds a mirrored image from flipped coordinates. The shader flips one axis to f = 1 - c, using
 * x when rotateAngle is exactly 90 or 270 and y otherwise. It samples at f - flipPosition when f
 * is at or past flipPosition, and at flipPosition - f below it, so the output reflects about the
 * point where f equals flipPosition. setRotateAngle and setFlipPosition only store fields, and
 * invalidateFilterValue uploads them to the looked-up uniforms.
 */
package com.vellatro.mediaeditbase.filter;

import android.opengl.GLES20;

import com.vellatro.mediaeditbase.RenderFilter;

public class VerticalOuterMirrorFilter extends RenderFilter {
    public float flipPosition = 0.5f;
    public float rotateAngle;

    public int flipPositionLocation;
    public int rotateAngleLocation;

    public VerticalOuterMirrorFilter() {
        // With flipPosition 0.5 and rotateAngle 0, y 0.1 gives f 0.9 and samples 0.4, and y 0.9
        // gives f 0.1 and also samples 0.4. Both halves therefore show the source's y range 0 to
        // 0.5, mirrored about the frame's middle.
        super(null, "" +
                "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform lowp float flipPosition;\n" +
                "uniform lowp float rotateAngle;\n" +
                "void main()\n" +
                "{\n" +
                "   if(rotateAngle == 90.0 || \n" +
                "       rotateAngle == 270.0)\n" +
                "   {\n" +
                "       vec2 flipCoordinate = vec2(1.0 - textureCoordinate.x, textureCoordinate.y);\n" +
                "       if(flipCoordinate.x >= flipPosition)\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(flipCoordinate.x - flipPosition, flipCoordinate.y));\n" +
                "       }\n" +
                "       else\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(flipPosition - flipCoordinate.x, flipCoordinate.y));\n" +
                "       }" +
                "   }\n" +
                "   else\n" +
                "   {\n" +
                "       vec2 flipCoordinate = vec2(textureCoordinate.x, 1.0 - textureCoordinate.y);\n" +
                "       if(flipCoordinate.y >= flipPosition)\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(flipCoordinate.x, flipCoordinate.y - flipPosition));\n" +
                "       }\n" +
                "       else\n" +
                "       {\n" +
                "           gl_FragColor = texture2D(inputImageTexture, vec2(flipCoordinate.x, flipPosition - flipCoordinate.y));\n" +
                "       }" +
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
        // Values below 0.5 are dropped and the old position is kept. With 0.6, f below 0.6 samples
        // 0.6 - f in (0, 0.6] and f from 0.6 up samples [0, 0.4], so samples stay within [0,
        // flipPosition] while it is at most 1.
        if (flipPosition < 0.5f) {
            return;
        }
        this.flipPosition = flipPosition;
    }
}
