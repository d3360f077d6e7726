// Stand-in for the VNN face SDK (com.duowan.vnnlib), native trained face models that cannot be had here:
// its face model finds no face, its face parser and its segmenter give blank masks.
// Only the members the app calls.
package com.duowan.vnnlib;

public class VNN {

    public static class VNN_Image {
        public int width;
        public int height;
        public byte[] data;
        public long ori_fmt;
        public int pix_fmt;
        public int mode_fmt;
        public float[] rect = new float[4];
    }

    public static class VNN_ImageArr {
        public int imgsNum;
        public VNN_Image[] imgsArr = new VNN_Image[0];
    }

    public static class VNN_FaceFrameData {
        public float faceScore;
        public float[] faceRect = new float[4];
        public int inputWidth;
        public int inputHeight;
        public int faceLandmarksNum;
        public float[] faceLandmarks;
        public float[] faceLandmarkScores;
    }

    public static class VNN_FaceFrameDataArr {
        public int facesNum;
        public VNN_FaceFrameData[] facesArr = new VNN_FaceFrameData[0];
    }

    private static int lastHandle;

    /** A handle for a model of the given type, to pass to the apply calls and destroyModel. */
    public static synchronized int createModel(int type) {
        return ++lastHandle;
    }

    public static void destroyModel(int handle) {
    }

    /** Face landmarks: no face is found. */
    public static void applyFace(int handle, VNN_Image image, VNN_FaceFrameDataArr out) {
        out.facesNum = 0;
    }

    /**
     * One mask per given face, covering the face's box (in 0..inputWidth/inputHeight of the face) at the
     * image's resolution: empty, as nothing is parsed.
     */
    public static void applyFaceParser(int handle, VNN_Image image, VNN_FaceFrameDataArr faces, VNN_ImageArr out) {
        out.imgsArr = new VNN_Image[faces.facesNum];
        for (int i = 0; i < faces.facesNum; i++) {
            VNN_FaceFrameData face = faces.facesArr[i];
            float sx = image.width / (float) Math.max(1, face.inputWidth), sy = image.height / (float) Math.max(1, face.inputHeight);
            VNN_Image mask = new VNN_Image();
            mask.width = Math.max(1, Math.round((face.faceRect[2] - face.faceRect[0]) * sx));
            mask.height = Math.max(1, Math.round((face.faceRect[3] - face.faceRect[1]) * sy));
            mask.data = new byte[mask.width * mask.height];
            mask.rect = face.faceRect.clone();
            out.imgsArr[i] = mask;
        }
        out.imgsNum = faces.facesNum;
    }

    /** A one-byte-per-pixel mask of the input's size: nothing is segmented. */
    public static void applySegment(int handle, VNN_Image image, VNN_ImageArr out) {
        VNN_Image mask = new VNN_Image();
        mask.width = image.width;
        mask.height = image.height;
        mask.data = new byte[image.width * image.height];
        mask.rect = new float[]{0, 0, 1, 1};
        out.imgsArr = new VNN_Image[]{mask};
        out.imgsNum = 1;
    }
}
