/*
 * Twists the image around a point. The fragment shader rotates each texture coordinate that lies
 * inside the radius about the center, by an angle that grows toward the center, and leaves
 * coordinates outside the radius unchanged. The constructor arguments and the setters fill the
 * radius, angle and center fields. invalidateFilterValue finds the three uniform locations in the
 * current program and uploads those fields, so a change takes effect only on its next call.
 */
package com.vellatro.mediaeditbase.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.vellatro.mediaeditbase.RenderFilter;

public class SwirlFilter extends RenderFilter {
    public float radius;
    public float angle;
    public PointF center;

    public int angleLocation;
    public int radiusLocation;
    public int centerLocation;

    public SwirlFilter() {
        // Argument order is radius, angle, center, and both floats default to 0.5 here.
        this(0.5f, 0.5f, new PointF(0.5f, 0.5f));
    }

    public SwirlFilter(float radius, float angle, PointF center) {
        // theta = percent² * angle * 8, where percent = (radius - dist)/radius. With radius 0.5
        // and angle 0.5, a pixel 0.25 from the center gets percent 0.5 and theta 0.25*0.5*8 = 1.0
        // radian, the center itself gets 4 radians, and the rim gets 0.
        super(null, "precision mediump float;\n" +
                "varying mediump vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "uniform mediump vec2 center;\n" +
                "uniform mediump float radius;\n" +
                "uniform mediump float angle;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "   mediump vec2 textureCoordinateToUse = textureCoordinate;\n" +
                "   mediump float dist = distance(center, textureCoordinate);\n" +
                "   if(dist < radius)\n" +
                "   {\n" +
                "       textureCoordinateToUse -= center;\n" +
                "       mediump float percent = (radius - dist) / radius;\n" +
                "       mediump float theta = percent * percent * angle * 8.0;\n" +
                "       mediump float s = sin(theta);\n" +
                "       mediump float c = cos(theta);\n" +
                "       textureCoordinateToUse = vec2(dot(textureCoordinateToUse, vec2(c, -s)), dot(textureCoordinateToUse, vec2(s, c)));\n" +
                "       textureCoordinateToUse += center;\n" +
                "   }\n" +
                "\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n" +
                "}\n");
        this.radius = radius;
        this.angle = angle;
        this.center = center;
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

    }

    @Override
    public void invalidateFilterValue() {
        int program = getProgram();
        angleLocation = GLES20.glGetUniformLocation(program, "angle");
        radiusLocation = GLES20.glGetUniformLocation(program, "radius");
        centerLocation = GLES20.glGetUniformLocation(program, "center");

        setFloat(radiusLocation, radius);
        setFloat(angleLocation, angle);
        // A null center leaves the center uniform at its previous value, while radius and angle
        // are still uploaded.
        if (center != null) {
            setPoint(centerLocation, center);
        }

    }

    public float getRadius() {
        return radius;
    }

    public float getAngle() {
        return angle;
    }

    public PointF getCenter() {
        return center;
    }
    public void setRadius(float radius){
        this.radius = radius;
    }

    public void setAngle(float angle){
        this.angle = angle;
    }

    public void setCenter(PointF center){
        this.center = center;
    }
}
