/*
 * Renders contour polylines into the current target as thick strokes with the contour-curve
 * shader. drawCurves converts each curve's pixel points to clip space. For a curve of two or more
 * points it draws a small square at every point, then a band along each segment between
 * consecutive points, and switches a type uniform between these two passes. Geometry is rebuilt in
 * Java arrays on every call and fed from client memory. The attribute locations are looked up once
 * in the constructor, and blending is turned on only for the length of the call.
 */
package app.gpu.motion;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.gl.GlUtil;
import app.sticker.face2.ShaderProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContourCurveFilter extends ShaderProgram {

    public int positionLocation;
    public int textureCoordLocation;

    public ContourCurveFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "ce_contour_curve_fs.glsl"), true);

        // These are looked up once, after the base constructor has built the program, and
        // drawCurves reuses them for every curve.
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        textureCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
    }

    /**
     * width and height map pixel points to clip space, ratioX/ratioY stretches horizontal
     * thickness, value scales thickness, and hsv is uploaded as a four-float uniform. The whole
     * current target is cleared first.
     */
    public void drawCurves(List<List<PointF>> curves, int width, int height, int ratioY, int ratioX, float value, float[] hsv){
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Standard alpha blending makes overlapping squares and bands composite by alpha instead
        // of overwriting each other.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(programId);
        setUniform("hsv", "4f", hsv);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);

        // For each LineStrip
        for (List<PointF> curve : curves) {

            List<Float> allPoints = new ArrayList<>();

            for(int i=0; i<curve.size(); ++i){
                PointF screenPos = curve.get(i);
                // Maps pixel x in [0, width] to [-1, 1], so x 270 at width 1080 gives -0.5. y is
                // mapped the same way with no flip, so pixel row 0 lands at clip y -1.
                allPoints.add(screenPos.x / width * 2.f - 1.f);
                allPoints.add(screenPos.y / height * 2.f - 1.f);
            }

            // number of coordinates (two per point)
            int sCount = allPoints.size();
            float[] positions = new float[sCount];
            for(int i=0; i<allPoints.size(); ++i)
                positions[i] = allPoints.get(i);

            // Four coordinates means at least two points, so an empty or one-point curve draws
            // nothing.
            if(sCount >= 4){
                // Each point becomes six vertices of two floats, 12 floats per point. sCount
                // already counts two floats per point, so sCount*2*3 gives that total.
                int vCount = sCount*2*3;
                float[] vertex = new float[vCount];
                float[] textureCoord = new float[vCount];
                int vertIndex = 0;

            // Compute quasi-quads by joint points
            for(int i = 0; i < positions.length; i = i + 2){
                float x = positions[i];
                float y = positions[i+1];

                final float THICKNESS_SCALE = 0.01f;
                // This is the half-size of each square, so value 2 gives 0.02 clip units
                // vertically.
                float width_scale = THICKNESS_SCALE * value;

                // The expression is evaluated left to right in float, so the int ratios do not
                // truncate. With width_scale 0.02 and a 9:16 ratio it gives 0.01125.
                float width_offset = width_scale * ratioX / ratioY;

                // Two triangles cover the square and share the (+x,-y) and (-x,+y) corners. The
                // texture coordinates below follow the same corner order.
                List<PointF> quad = Arrays.asList(new PointF(x-width_offset, y-width_scale),
                        new PointF(x+width_offset, y-width_scale),
                        new PointF(x-width_offset, y+width_scale),
                        new PointF(x+width_offset, y-width_scale),
                        new PointF(x-width_offset, y+width_scale),
                        new PointF(x+width_offset, y+width_scale));

                List<PointF> texQuad = Arrays.asList(new PointF(0.0f, 0.0f),
                        new PointF(1.0f, 0.0f),
                        new PointF(0.0f, 1.0f),
                        new PointF(1.0f, 0.0f),
                        new PointF(0.0f, 1.0f),
                        new PointF(1.0f, 1.0f));

                // Add Vertex and Texcoord
                for (int j = 0; j < quad.size(); ++j){
                    // One index serves both arrays: each x is written before the post-increment,
                    // then each y.
                    textureCoord[vertIndex] = texQuad.get(j).x;
                    vertex[vertIndex++] = quad.get(j).x;
                    textureCoord[vertIndex] = texQuad.get(j).y;
                    vertex[vertIndex++] = quad.get(j).y;
                 }
                }

                float type = 1.0f;
                int tHandler = GLES20.glGetUniformLocation(programId, "type");
                // The square pass sets type 1, and the segment pass below sets 0.
                GLES20.glUniform1f(tHandler, type);

                // A stride of 8 is two 4-byte floats per vertex.
                GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false,
                        2 * 4, GlUtil.toFloatBuffer(textureCoord));
                GLES20.glVertexAttribPointer(positionLocation, 2,  GLES20.GL_FLOAT, false,
                        2 * 4, GlUtil.toFloatBuffer(vertex));
                // vertIndex counts floats, so halving it gives the vertex count, six per point.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,  vertIndex/2);
            }

            // draw segments between consecutive points
            if(sCount >= 4){
                // The arrays hold (points - 1) segments times 24 floats. Only the first vertIndex
                // floats are filled and drawn.
                int vCount = (sCount/2 - 1)*2 * 6 * 2;
                float[] vertex = new float[vCount];
                float[] textureCoord = new float[vCount];
                int vertIndex = 0;
                // i walks the x indices and stops once i+3 would leave the array, so the last
                // point only ends a segment.
                for(int i = 0; i < positions.length - 3; i = i + 2){
                    float p1x = positions[i];
                    float p1y = positions[i+1];
                    float p2x = positions[i+2];
                    float p2y = positions[i+3];
                    float dx = p2x - p1x;
                    float dy = p2y - p1y;

                    // A zero component becomes 0.00001 so that neither dy/dx nor the sum inside
                    // the square root divides by zero. Exactly horizontal or vertical segments get
                    // a nearly perpendicular offset as a result.
                    if (dx == 0.f){
                         dx = 0.00001f;
                    }
                    if (dy == 0.f){
                         dy = 0.00001f;
                    }

                    // This equals |dx|/sqrt(dx²+dy²), the absolute cosine of the segment angle, so
                    // dx 3, dy 4 gives 0.6.
                    float delta = (float)Math.sqrt(1.f/(dy*dy/(dx*dx)+1));

                    final double THICKNESS_SCALE = 0.01;
                    double width_scale = value * THICKNESS_SCALE;

                    float ppy = (float)(delta*width_scale);
                    // (ppx, ppy) is a perpendicular scaled to width_scale, with x stretched by
                    // ratioX/ratioY. For dx 3, dy 4, width_scale 0.02 and ratio 1 it is (-0.016,
                    // 0.012).
                    float ppx = (float)(-dy/dx*delta*(width_scale*ratioX/ratioY));

                    // Two triangles span the band between p1±pp and p2±pp, in the same corner
                    // order as the squares.
                    List<PointF> quad =  Arrays.asList(new PointF(p1x + ppx, p1y + ppy),
                            new PointF(p2x + ppx, p2y + ppy),
                            new PointF(p1x - ppx, p1y - ppy),
                            new PointF(p2x + ppx, p2y + ppy),
                            new PointF(p1x - ppx, p1y - ppy),
                            new PointF(p2x - ppx, p2y - ppy));

                    List<PointF> texQuad = Arrays.asList(new PointF(0.0f, 0.0f),
                            new PointF(1.0f, 0.0f),
                            new PointF(0.0f, 1.0f),
                            new PointF(1.0f, 0.0f),
                            new PointF(0.0f, 1.0f),
                            new PointF(1.0f, 1.0f));

                    // Add Vertex and textureCoord
                    for (int j = 0; j < quad.size(); ++j){
                        textureCoord[vertIndex] = texQuad.get(j).x;
                        vertex[vertIndex++] = quad.get(j).x;
                        textureCoord[vertIndex] = texQuad.get(j).y;
                        vertex[vertIndex++] = quad.get(j).y;
                    }
                }

                float type = 0.0f;
                int tHandler = GLES20.glGetUniformLocation(programId, "type");
                GLES20.glUniform1f(tHandler, type);

                GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false,
                        2 * 4, GlUtil.toFloatBuffer(textureCoord));
                GLES20.glVertexAttribPointer(positionLocation, 2,  GLES20.GL_FLOAT, false,
                        2 * 4, GlUtil.toFloatBuffer(vertex));
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,  vertIndex/2);
            }
        }

        // Resets the attributes, texture, blend and program so that later passes start from the
        // default state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }


}
