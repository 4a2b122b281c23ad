/*
 * Renders a glass-sphere lens effect. A GLSL fragment shader is handed to the RenderFilter
 * constructor, with null as the first argument, and it reads four uniforms. invalidateFilterValue
 * looks up those uniforms in the program from getProgram and pushes the current Java field values
 * into them. The setters only change fields, so a new center, radius or refractive index reaches
 * the shader the next time invalidateFilterValue runs. Pixels outside the radius come out as
 * all-zero colour, because the shader multiplies the sample by a step mask.
 */
package com.vellatro.mediaeditbase.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.vellatro.mediaeditbase.RenderFilter;

/**
 * Simulates the refraction through a glass sphere.
 */
public class SphereRefractionFilter extends RenderFilter {
    /**
     * The index of refraction for the sphere, with a default of 0.71
     */
    public float refractiveIndex;
    /**
     * The center about which to apply the distortion, with a default of (0.5, 0.5)
     */
    public PointF center;
    /**
     * The radius of the sphere, with a default of 0.5
     */
    public float radius;
    /**
     * The aspect ratio of the sphere
     */
    public float aspectRatio = 1.7555555f;

    /**
     * Uniform locations, refilled on every invalidateFilterValue call; glGetUniformLocation gives
     * -1 for a name the program does not expose as an active uniform.
     */
    public int centerLocation;
    public int radiusLocation;
    public int aspectRatioLocation;
    public int refractiveIndexLocation;

    public SphereRefractionFilter() {
        this(new PointF(0.5f, 0.5f), 0.5f, 0.71f);
    }

    public SphereRefractionFilter(PointF center, float radius, float refractiveIndex) {
        // The shader stretches y about 0.5 by aspectRatio before measuring distance. With the
        // default 1.7555555, y 0.5 stays 0.5 and y 0.6 becomes 0.6*1.7555555+0.5-0.8777778 ≈
        // 0.6756, so vertical offsets weigh more than horizontal ones. The refracted vector's xy,
        // in [-1,1], is mapped to [0,1] by (v+1)*0.5 for sampling.
        super(null, "" +
                "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "uniform mediump vec2 center;\n" +
                "uniform mediump float radius;\n" +
                "uniform mediump float aspectRatio;\n" +
                "uniform mediump float refractiveIndex;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "   mediump vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "   mediump float distanceFromCenter = distance(center, textureCoordinateToUse);\n" +
                "   lowp float checkForPresenceWithinSphere = step(distanceFromCenter, radius);\n" +
                "\n" +
                "   distanceFromCenter = distanceFromCenter / radius;\n" +
                "\n" +
                "   mediump float normalizedDepth = radius * sqrt(1.0 - distanceFromCenter * distanceFromCenter);\n" +
                "   mediump vec3 sphereNormal = normalize(vec3(textureCoordinateToUse - center, normalizedDepth));\n" +
                "\n" +
                "   mediump vec3 refractedVector = refract(vec3(0.0, 0.0, -1.0), sphereNormal, refractiveIndex);\n" +
                "\n" +
                "   gl_FragColor = texture2D(inputImageTexture, (refractedVector.xy + 1.0) * 0.5) * checkForPresenceWithinSphere;     \n" +
                "}\n");

        // The PointF is stored by reference, so later edits to that same object are picked up at
        // the next invalidateFilterValue.
        this.center = center;
        this.radius = radius;
        this.refractiveIndex = refractiveIndex;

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
        // Locations are looked up on each call rather than cached once, so they follow whatever
        // program getProgram returns at that moment.
        int program = getProgram();
        centerLocation = GLES20.glGetUniformLocation(program, "center");
        radiusLocation = GLES20.glGetUniformLocation(program, "radius");
        aspectRatioLocation = GLES20.glGetUniformLocation(program, "aspectRatio");
        refractiveIndexLocation = GLES20.glGetUniformLocation(program, "refractiveIndex");
        // A null center skips only the center upload, which leaves that uniform at its previous
        // value; the three floats are still written.
        if (center != null) {
            setPoint(centerLocation, center);
        }
        setFloat(radiusLocation, radius);
        setFloat(aspectRatioLocation, aspectRatio);
        setFloat(refractiveIndexLocation, refractiveIndex);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public PointF getCenter() {
        return center;
    }
    public void setCenter(PointF center){
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }
    public void setRadius(float radius){
        this.radius = radius;
    }

    public float getRefractiveIndex() {
        return refractiveIndex;
    }
    public void setRefractiveIndex(float refractiveIndex){
        this.refractiveIndex = refractiveIndex;
    }
}
