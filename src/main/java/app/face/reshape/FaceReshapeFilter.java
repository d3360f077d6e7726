package app.face.reshape;

import android.util.Size;

import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.model.image.FaceReshape;

import app.face.contour.PointData;
import app.face.mesh.FaceContourMesh;
import app.face.mesh.JawContourMesh;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.Arrays;

/**
 * The face reshape engine of the photo, video and camera editors. setFace turns one face's 106
 * landmarks (-1..1, y up) and its per-type intensities (FaceEnum ordinals, 0..1) into a warped mesh
 * on the CPU: FaceMeshBuilder lays the mesh over the face and FaceWarper moves its points for the
 * contour, shape and lip types. render draws the picture through that mesh with the reshape shader,
 * which also takes the intensities of the first 59 types for its own local warps, then through the
 * nose bridge and nose position meshes. A type's amount is (intensity - 0.5) * 2, or the intensity
 * itself for the one-way types; entry 0 of a warp is the left half of the face, entry 1 the right.
 */
public class FaceReshapeFilter {

    public final FaceWarper warper = new FaceWarper();
    public final FaceContourMesh noseBridgeMesh = new FaceContourMesh();
    public final JawContourMesh nosePositionMesh = new JawContourMesh();
    public ReshapeRendererBase renderer;
    public TextureManager textureManager;

    public FaceMeshBuilder.MeshResult mesh;
    /** The landmarks in texture coordinates (0..1, y up), for the shader. */
    public float[] texturePoints;
    /** The face's roll: the angle of the line from landmark 0 to landmark 32, in radians. */
    public float faceRadian;

    public void setFace(float[] face, int w, int h, int shapeMode, float[] leftIntensities, float[] rightIntensities) {
        float[] pixels = new float[face.length];
        for (int i = 0; i < face.length / 2; i++) {
            pixels[2 * i] = (face[2 * i] + 1) / 2f * w;
            pixels[2 * i + 1] = (1 - face[2 * i + 1]) / 2f * h;
        }
        faceRadian = (float) Math.atan2(pixels[65] - pixels[1], pixels[64] - pixels[0]);

        PointData data = new PointData();
        data.values = pixels;
        data.count = w;
        data.size = h;
        data.scale = faceRadian;
        mesh = FaceMeshBuilder.buildMesh(data);
        warper.setLandmarks(mesh.points, data);
        warper.setIndices(mesh.triangles, mesh.count);
        setWarps(shapeMode, leftIntensities, rightIntensities);
        warper.applyWarp();
        texturePoints = Arrays.copyOf(warper.flippedCoords, pixels.length);

        Size size = new Size(w, h);
        noseBridgeMesh.setLandmarks(pixels, size);
        noseBridgeMesh.setStrengthX(leftIntensities[FaceEnum.RESHAPE_TYPE_NOSE_BRIDGE.ordinal()]);
        noseBridgeMesh.setStrengthY(rightIntensities[FaceEnum.RESHAPE_TYPE_NOSE_BRIDGE.ordinal()]);
        nosePositionMesh.setLandmarks(pixels, size);
        nosePositionMesh.setStrengthX(leftIntensities[FaceEnum.RESHAPE_TYPE_NOSE_POSITION.ordinal()]);
        nosePositionMesh.setStrengthY(rightIntensities[FaceEnum.RESHAPE_TYPE_NOSE_POSITION.ordinal()]);
    }

    /**
     * Which FaceWarper warp each type drives, by the region its points cover. The shape mode picks
     * the jaw warp (natural 0, oval 1, rectangle 2, round 3, jawline 4) with the chosen shape's own
     * intensity as its strength. Warps that read only entry 0 serve the types without half-face
     * editing.
     */
    public final void setWarps(int shapeMode, float[] left, float[] right) {
        warper.mode = shapeMode - FaceEnum.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
        warper.jawStrength = shapeMode >= 0 && shapeMode < left.length
                ? new float[]{amount(shapeMode, left), amount(shapeMode, right)} : new float[2];
        // contour: cheekbones (0..8), jaw sides (6..15), width (1..15 across), slim (4..15 toward
        // the nose tip), temples (the forehead arc's ends and 0..12 flattened), hairline (the
        // forehead arc toward the brows), head top (the forehead arc moved off its chord)
        warper.jawWidth = amounts(FaceEnum.RESHAPE_TYPE_FACE_CHEEKBONE, left, right);
        warper.faceWidth = amounts(FaceEnum.RESHAPE_TYPE_FACE_JAWBONE, left, right);
        warper.chinScale = amounts(FaceEnum.RESHAPE_TYPE_FACE_SHAVE, left, right);
        warper.noseWidth = amounts(FaceEnum.RESHAPE_TYPE_FACE_SLIM, left, right);
        warper.neckScale = amounts(FaceEnum.RESHAPE_TYPE_FACE_TEMPLE, left, right);
        warper.chinHeight = amounts(FaceEnum.RESHAPE_TYPE_FACE_HAIRLINE, left, right);
        warper.browHeight = amounts(FaceEnum.RESHAPE_TYPE_FACE_TOP, left, right);
        // the lower face toward the nose tip, and the chin along the face's height
        warper.eyeSize = amounts(FaceEnum.RESHAPE_TYPE_FACE_NARROW, left, right);
        warper.mouthWidth = amounts(FaceEnum.RESHAPE_TYPE_FACE_CHIN, left, right);
        // lips (84..103); the smile also lifts the cheeks once past 0.4
        warper.eyeScale = amounts(FaceEnum.RESHAPE_TYPE_LIPS_SIZE, left, right);
        warper.noseScale = amounts(FaceEnum.RESHAPE_TYPE_LIPS_WIDTH, left, right);
        warper.browShift = amounts(FaceEnum.RESHAPE_TYPE_LIPS_HEIGHT, left, right);
        warper.cheekScale = amounts(FaceEnum.RESHAPE_TYPE_LIPS_UPPER, left, right);
        warper.lipScale = amounts(FaceEnum.RESHAPE_TYPE_LIPS_LOWER, left, right);
        warper.mouthScale = amounts(FaceEnum.RESHAPE_TYPE_LIPS_SMILE, left, right);
    }

    public static float[] amounts(FaceEnum type, float[] left, float[] right) {
        return new float[]{amount(type.ordinal(), left), amount(type.ordinal(), right)};
    }

    public static float amount(int type, float[] intensities) {
        float value = intensities[type];
        return FaceReshape.isUnidirectional(type) ? value : (value - 0.5f) * 2;
    }

    public void setTextureManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /**
     * Draws input through the face set by setFace; input stays the caller's, the result is a new
     * reference the caller releases.
     */
    public GlTexture render(GlTexture input, int w, int h, float[] leftIntensities, float[] rightIntensities) {
        if (mesh == null) {
            return input.retain();
        }
        if (renderer == null) {
            // the two-pass renderer (offsets drawn at WARP_SIZE, then applied) where the device has
            // half-float offset textures, else the single-pass one
            renderer = FaceReshape.enableFloatOffsetTexture() ? new FaceWarpRenderer() : new FaceReshapeRenderer();
        }
        renderer.setVertexCoords(warper.warpedCoords);
        renderer.setTexCoords(warper.flippedCoords);
        renderer.setIndices(mesh.triangles);
        renderer.setPoints(texturePoints);
        renderer.setFaceRadian(faceRadian);
        renderer.setReshapeIntensities(leftIntensities, rightIntensities);
        GlTexture output = renderer.renderFrame(input.getTextureId(), w, h, textureManager);
        if (noseBridgeMesh.isWarping()) {
            GlTexture bridged = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(bridged);
            noseBridgeMesh.draw(output.getTextureId());
            textureManager.unbindFramebuffer();
            output.release();
            output = bridged;
        }
        if (nosePositionMesh.isWarping()) {
            GlTexture moved = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(moved);
            nosePositionMesh.draw(output.getTextureId());
            textureManager.unbindFramebuffer();
            output.release();
            output = moved;
        }
        return output;
    }

    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        noseBridgeMesh.release();
        nosePositionMesh.release();
    }
}
