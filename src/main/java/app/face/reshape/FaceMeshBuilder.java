/*
 * Builds a face mesh with a fixed triangle layout from a flat array of landmark pixels. buildMesh
 * copies the landmarks and moves a few of them. It adds 16 points placed between landmark pairs,
 * frames the face with a padded bounding box rotated by the face tilt, and appends 32 frame
 * points, the four image corners, the contour points from LandmarkGeometry.toContour and four
 * clamped mid points. The static triangles table indexes into this vertex order, so adding,
 * dropping or reordering an appended point breaks the mesh. Apart from that shared table, each
 * call works on new arrays and returns a new MeshResult.
 */
package app.face.reshape;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Rect;

import app.face.contour.LandmarkGeometry;
import app.face.contour.PointData;
import app.face.contour.PointGeometry;

public class FaceMeshBuilder {

    /** Mesh đã xây dựng: mảng điểm (pixel) gồm landmark+corners nội suy ngoài mặt.
     * count là số chỉ số trong mảng tam giác. */
    public static class MeshResult {
        /**
         * Holds the shared static triangles array itself, so writing into it changes the mesh of
         * every result, past and future.
         */
        public short[] triangles;
        /**
         * Flat x,y pairs in vertex order: the landmarks, the 52 points gathered in allPoints, the
         * contour points, then the four mid points.
         */
        public float[] points;
        /**
         * Set to triangles.length, so it counts indices, three per triangle, not triangles.
         */
        public int count;
    }

    /** Static triangle cố định cho rig, không phải triangulate lại. */
    public static final short[] triangles = new short[]{
            62, 77, 105,
            77, 62, 76,
            2, 141, 1,
            141, 2, 3,
            1, 145, 0,
            145, 1, 141,
            91, 22, 21,
            22, 91, 90,
            5, 137, 4,
            137, 5, 6,
            1, 0, 112,
            10, 95, 11,
            95, 10, 84,
            195, 125, 156,
            125, 195, 129,
            2, 1, 52,
            49, 87, 86,
            87, 49, 88,
            137, 6, 133,
            3, 2, 57,
            86, 47, 48,
            47, 86, 85,
            133, 6, 7,
            3, 4, 141,
            4, 3, 106,
            16, 93, 17,
            93, 16, 15,
            5, 4, 106,
            15, 94, 93,
            94, 15, 14,
            133, 7, 8,
            6, 5, 107,
            13, 94, 14,
            94, 13, 12,
            129, 9, 10,
            9, 129, 133,
            7, 6, 108,
            129, 10, 11,
            8, 7, 108,
            98, 103, 97,
            103, 98, 102,
            129, 11, 152,
            8, 9, 133,
            9, 8, 84,
            83, 89, 51,
            89, 83, 90,
            129, 152, 125,
            10, 9, 84,
            8, 108, 84,
            12, 152, 11,
            152, 12, 148,
            24, 111, 25,
            111, 24, 90,
            148, 12, 13,
            12, 11, 95,
            6, 107, 108,
            14, 148, 13,
            148, 14, 144,
            46, 80, 45,
            80, 46, 47,
            144, 14, 15,
            107, 82, 108,
            82, 107, 106,
            16, 140, 15,
            140, 16, 17,
            57, 106, 3,
            106, 57, 73,
            198, 128, 124,
            128, 198, 132,
            19, 132, 18,
            132, 19, 20,
            18, 132, 136,
            132, 20, 128,
            17, 18, 136,
            18, 17, 92,
            46, 51, 50,
            51, 46, 81,
            128, 20, 21,
            19, 18, 92,
            81, 46, 45,
            128, 21, 151,
            20, 19, 92,
            128, 151, 124,
            21, 20, 91,
            80, 106, 56,
            106, 80, 82,
            22, 151, 21,
            151, 22, 23,
            54, 56, 74,
            56, 54, 55,
            23, 147, 151,
            147, 23, 24,
            23, 22, 90,
            80, 44, 45,
            44, 80, 78,
            147, 24, 25,
            24, 23, 90,
            57, 2, 52,
            26, 147, 25,
            147, 26, 143,
            109, 29, 28,
            29, 109, 62,
            143, 26, 27,
            26, 25, 111,
            52, 1, 112,
            28, 143, 27,
            143, 28, 139,
            27, 26, 110,
            53, 112, 113,
            112, 53, 52,
            29, 139, 28,
            139, 29, 30,
            28, 27, 109,
            112, 64, 113,
            64, 112, 33,
            143, 139, 196,
            34, 65, 64,
            65, 34, 35,
            30, 135, 139,
            135, 30, 31,
            30, 29, 62,
            64, 65, 113,
            194, 31, 32,
            31, 194, 135,
            31, 30, 61,
            191, 42, 190,
            42, 191, 192,
            32, 31, 42,
            70, 41, 71,
            41, 70, 40,
            145, 158, 0,
            158, 145, 159,
            121, 43, 68,
            43, 121, 79,
            33, 112, 0,
            0, 158, 33,
            149, 162, 161,
            162, 149, 163,
            38, 37, 175,
            37, 38, 43,
            33, 34, 64,
            34, 33, 161,
            163, 34, 162,
            34, 163, 164,
            38, 39, 69,
            39, 38, 177,
            35, 34, 164,
            35, 36, 65,
            36, 35, 168,
            38, 69, 68,
            36, 37, 66,
            37, 36, 174,
            58, 81, 79,
            81, 58, 63,
            79, 81, 44,
            31, 61, 117,
            36, 172, 173,
            172, 36, 171,
            174, 36, 173,
            68, 69, 120,
            35, 167, 168,
            167, 35, 166,
            154, 155, 197,
            39, 40, 70,
            40, 39, 182,
            178, 142, 179,
            142, 178, 177,
            31, 117, 42,
            41, 40, 187,
            186, 40, 185,
            40, 186, 187,
            32, 42, 193,
            41, 42, 71,
            42, 41, 190,
            190, 41, 189,
            43, 38, 68,
            110, 26, 111,
            37, 43, 67,
            43, 44, 78,
            44, 43, 79,
            12, 95, 94,
            45, 44, 81,
            88, 49, 50,
            47, 85, 82,
            92, 17, 93,
            103, 96, 97,
            96, 103, 95,
            47, 46, 48,
            82, 84, 108,
            84, 82, 85,
            98, 99, 101,
            99, 98, 88,
            48, 46, 49,
            100, 101, 99,
            101, 100, 91,
            48, 49, 86,
            49, 46, 50,
            90, 83, 111,
            83, 110, 111,
            110, 83, 109,
            50, 51, 88,
            62, 109, 76,
            66, 67, 115,
            67, 66, 37,
            57, 74, 73,
            74, 57, 104,
            52, 53, 57,
            66, 114, 65,
            114, 66, 115,
            74, 56, 73,
            67, 43, 116,
            116, 43, 78,
            55, 54, 116,
            78, 80, 55,
            55, 80, 56,
            56, 106, 73,
            57, 53, 104,
            60, 62, 105,
            62, 60, 61,
            118, 70, 71,
            70, 118, 119,
            58, 59, 63,
            59, 58, 121,
            39, 70, 69,
            63, 77, 76,
            77, 63, 59,
            60, 117, 61,
            117, 60, 118,
            61, 30, 62,
            81, 109, 83,
            109, 81, 63,
            109, 63, 76,
            114, 53, 113,
            53, 114, 72,
            65, 36, 66,
            115, 67, 116,
            115, 116, 54,
            116, 78, 55,
            59, 121, 120,
            120, 121, 68,
            69, 119, 120,
            119, 69, 70,
            119, 60, 75,
            60, 119, 118,
            71, 42, 117,
            53, 72, 104,
            114, 115, 72,
            54, 72, 115,
            72, 54, 104,
            5, 106, 107,
            104, 54, 74,
            75, 60, 105,
            59, 75, 105,
            75, 59, 120,
            120, 119, 75,
            109, 27, 110,
            59, 105, 77,
            58, 79, 121,
            80, 47, 82,
            51, 81, 83,
            98, 97, 86,
            84, 85, 96,
            85, 86, 97,
            86, 87, 98,
            90, 91, 100,
            87, 88, 98,
            88, 51, 89,
            88, 89, 99,
            89, 90, 100,
            100, 99, 89,
            91, 20, 92,
            91, 92, 101,
            92, 93, 102,
            97, 96, 85,
            93, 94, 102,
            95, 84, 96,
            94, 95, 103,
            103, 102, 94,
            92, 102, 101,
            101, 102, 98,
            113, 65, 114,
            71, 117, 118,
            175, 138, 176,
            138, 175, 174,
            164, 153, 165,
            153, 164, 163,
            122, 197, 126,
            197, 122, 154,
            40, 182, 183,
            166, 35, 165,
            127, 196, 131,
            196, 127, 123,
            157, 156, 198,
            155, 157, 196,
            125, 198, 156,
            198, 125, 152,
            197, 130, 126,
            130, 197, 134,
            122, 126, 153,
            193, 42, 192,
            123, 127, 150,
            123, 155, 196,
            198, 124, 157,
            4, 137, 141,
            129, 195, 133,
            170, 36, 169,
            36, 170, 171,
            126, 130, 168,
            175, 37, 174,
            127, 131, 189,
            131, 196, 135,
            17, 136, 140,
            197, 138, 134,
            138, 197, 142,
            130, 134, 171,
            131, 135, 193,
            135, 196, 139,
            15, 140, 144,
            136, 132, 198,
            195, 141, 137,
            141, 195, 145,
            137, 133, 195,
            178, 39, 177,
            39, 178, 179,
            134, 138, 174,
            182, 146, 150,
            146, 182, 181,
            140, 136, 198,
            154, 122, 195,
            149, 195, 153,
            146, 181, 180,
            138, 142, 177,
            197, 146, 142,
            146, 197, 150,
            151, 196, 124,
            196, 151, 147,
            143, 196, 147,
            144, 140, 198,
            161, 33, 160,
            123, 197, 155,
            197, 123, 150,
            142, 146, 179,
            124, 196, 157,
            198, 152, 148,
            148, 144, 198,
            153, 126, 166,
            145, 149, 159,
            149, 145, 195,
            153, 195, 122,
            150, 127, 185,
            149, 153, 163,
            156, 154, 195,
            33, 158, 159,
            33, 159, 160,
            159, 149, 160,
            160, 149, 161,
            34, 161, 162,
            165, 153, 166,
            35, 164, 165,
            166, 126, 167,
            167, 126, 168,
            36, 168, 169,
            169, 130, 170,
            130, 169, 168,
            170, 130, 171,
            171, 134, 172,
            173, 134, 174,
            134, 173, 172,
            38, 175, 176,
            38, 176, 177,
            176, 138, 177,
            39, 179, 180,
            39, 180, 181,
            179, 146, 180,
            39, 181, 182,
            182, 150, 183,
            40, 183, 184,
            183, 150, 184,
            40, 184, 185,
            184, 150, 185,
            185, 127, 186,
            187, 127, 188,
            127, 187, 186,
            41, 187, 188,
            188, 127, 189,
            41, 188, 189,
            189, 131, 190,
            190, 131, 191,
            191, 131, 192,
            32, 193, 194,
            192, 131, 193,
            193, 135, 194
    };

    /**
     * count and size are used as image width and height: they seed the box search, form the clamp
     * rectangle and become the image corner points. Landmark index 105 is read, so values must
     * hold at least 106 points.
     */
    public static MeshResult buildMesh(PointData pointData) {
        int w = pointData.count;
        int h = pointData.size;

        // Integer division means an odd trailing float is ignored. The points are copied into new
        // PointF objects, so the changes below never touch pointData.values.
        int n = pointData.values.length / 2;
        PointF[] list = new PointF[n];
        for (int i = 0; i < n; i++) {
            list[i] = new PointF(pointData.values[2 * i], pointData.values[2 * i + 1]);
        }
        // shift points 66..69 down by 8% of the 65-72 distance
        float lf = 0.08f * PointGeometry.distanceBetween(list[65], list[72]);
        list[66].y += lf;
        list[67].y += lf;
        list[68].y += lf;
        list[69].y += lf;

        // push points 33 and 42 outward and down, bounded by neighbouring points
        PointF rbStart = list[33];
        PointF rbEnd = list[64];
        // Example: a 33-64 distance of 80 gives w1 8 and h1 4. Point 33 then moves 8 px left, but
        // not past point 0's x, and 4 px down, but not past the smaller y of points 0 and 52.
        float rbDistance = PointGeometry.distanceBetween(rbStart, rbEnd);
        float w1 = 0.1f * rbDistance;
        float h1 = 0.05f * rbDistance;

        float rbX = Math.max(rbStart.x - w1, list[0].x);
        list[33].x = rbX;

        float rbY = Math.min(rbStart.y + h1, Math.min(list[0].y, list[52].y));
        // rbStart is list[33] itself, but only its x has been changed so far, so rbStart.y still
        // holds the unmoved value.
        list[33].y = rbY;

        PointF lbStart = list[42];
        // Point 42 reuses w1 and h1 from the 33-64 distance. It moves right, capped at point 32's
        // x, and down, capped at the smaller y of points 32 and 61.
        float lbX = Math.min(lbStart.x + w1, list[32].x);
        list[42].x = lbX;

        float lbY = Math.min(lbStart.y + h1, Math.min(list[32].y, list[61].y));
        list[42].y = lbY;

        // The box starts as (w,h) to (0,0) rather than at the first point. As a result minX never
        // exceeds w and maxX never drops below 0, and likewise for y.
        float minX = w;
        float minY = h;
        float maxX = 0.0f;
        float maxY = 0.0f;
        for (int j = 0; j < n; j++) {
            minX = Math.min(minX, list[j].x);
            maxX = Math.max(maxX, list[j].x);
            minY = Math.min(minY, list[j].y);
            maxY = Math.max(maxY, list[j].y);
        }

        // The contour comes from the input values, not from the moved list. Its points also widen
        // the box and are later appended after the 52 extra points.
        float[] faceCoordinates = LandmarkGeometry.toContour(pointData.values);
        int pointCount = (int) (faceCoordinates.length / 2.0f);
        for(int i=0;i<pointCount;i++){
            minX = Math.min(minX,faceCoordinates[2*i]);
            maxX = Math.max(maxX,faceCoordinates[2*i]);
            minY = Math.min(minY,faceCoordinates[2*i+1]);
            maxY = Math.max(maxY,faceCoordinates[2*i+1]);
        }

        // The pad is a fifth of each extent, truncated to whole pixels. Example: a box from x 100
        // to 600 gets padX 100, so lx 0 and rx 700.
        int padX = (int) (Math.abs(maxX - minX) / 5.0f);
        int padY = (int) (Math.abs(maxY - minY) / 5.0f);
        float lx = minX - padX;
        float ly = minY - padY;
        float rx = maxX + padX;
        float ry = maxY + padY;

        // Only the four mid points are clamped to this rectangle. The rotated frame corners and
        // the points sampled between them may fall outside the image.
        int clipWidth = w;
        int clipHeight = h;

        // midpoints between 3/5/7 and 82, and between 29/27/25 and 83
        PointF[] brows = {
                PointGeometry.lerpPoints(list[3], list[82], 0.5f),
                PointGeometry.lerpPoints(list[5], list[82], 0.5f),
                PointGeometry.lerpPoints(list[7], list[82], 0.5f),

                PointGeometry.lerpPoints(list[29], list[83], 0.5f),
                PointGeometry.lerpPoints(list[27], list[83], 0.5f),
                PointGeometry.lerpPoints(list[25], list[83], 0.5f),

        };

        // moved toward their partner points, capped by 55% of the 104-55 distance
        float lbRefDistance = 0.55f * PointGeometry.distanceBetween(list[104], list[55]);
        // Example: if point 52 is 50 px from 33 and lbRefDistance is 33, then 0.8 * 50 = 40
        // exceeds the cap, so the distance passed is 33.
        PointF[] lBrows = {
                PointGeometry.moveTowards(list[52], list[33], Math.min(PointGeometry.distanceBetween(list[52], list[33]) * 0.80f, lbRefDistance)),
                PointGeometry.moveTowards(list[53], list[64], Math.min(PointGeometry.distanceBetween(list[53], list[64]) * 0.80f, lbRefDistance)),
                PointGeometry.moveTowards(list[72], list[65], Math.min(PointGeometry.distanceBetween(list[72], list[65]) * 0.80f, lbRefDistance)),
                PointGeometry.moveTowards(list[54], list[66], Math.min(PointGeometry.distanceBetween(list[54], list[66]) * 0.80f, lbRefDistance)),
                PointGeometry.moveTowards(list[55], list[67], Math.min(PointGeometry.distanceBetween(list[55], list[67]) * 0.80f, lbRefDistance)),
        };

        // moved toward their partner points, capped by 55% of the 105-58 distance
        float rbRefDistance = 0.55f * PointGeometry.distanceBetween(list[105], list[58]);
        // Same rule for the other side, with the cap taken from the 105-58 distance.
        PointF[] rBrows = {
                PointGeometry.moveTowards(list[61], list[42], Math.min(PointGeometry.distanceBetween(list[61], list[42]) * 0.80f, rbRefDistance)),
                PointGeometry.moveTowards(list[60], list[71], Math.min(PointGeometry.distanceBetween(list[60], list[71]) * 0.80f, rbRefDistance)),
                PointGeometry.moveTowards(list[75], list[70], Math.min(PointGeometry.distanceBetween(list[75], list[70]) * 0.80f, rbRefDistance)),
                PointGeometry.moveTowards(list[59], list[69], Math.min(PointGeometry.distanceBetween(list[59], list[69]) * 0.80f, rbRefDistance)),
                PointGeometry.moveTowards(list[58], list[68], Math.min(PointGeometry.distanceBetween(list[58], list[68]) * 0.80f, rbRefDistance)),
        };

        // c is the centre of the padded box. alpha is the angle of the line from point 0 to point
        // 32, so the frame tilts with the face. A level line gives alpha 0 and an unrotated frame.
        PointF c = new PointF((lx + rx) / 2.0f, (ly + ry) / 2.0f);
        float alpha = (float) Math.atan2(list[32].y - list[0].y, list[32].x - list[0].x);

        // Eight samples on each of the four edges of the rotated box.
        PointF[] interpolated = new PointF[8 * 4];
        PointF lt = new PointF(lx, ly);
        PointF rt = new PointF(rx, ly);
        PointF lb = new PointF(lx, ry);
        PointF rb = new PointF(rx, ry);

        // All four corners turn about the same centre, so the frame stays a rectangle of the
        // padded size.
        PointF r0 = PointGeometry.rotateAround(lt, c, alpha);
        PointF r1 = PointGeometry.rotateAround(rt, c, alpha);
        PointF r2 = PointGeometry.rotateAround(lb, c, alpha);
        PointF r3 = PointGeometry.rotateAround(rb, c, alpha);

        // The mid points sit half the box size beyond each edge. Example: with lx 0 and rx 700,
        // c.x is 350 and offsetX1 350, so t3 starts at x -350 before rotation and clamping.
        float offsetX1 = (rx - lx) * 0.5f;
        float offsetY1 = (ry - ly) * 0.5f;
        PointF t1 = new PointF(c.x, ly - offsetY1);
        PointF t2 = new PointF(c.x, ry + offsetY1);
        PointF t3 = new PointF(lx - offsetX1, c.y);
        PointF t4 = new PointF(rx + offsetX1, c.y);

        t3 = PointGeometry.rotateAround(t3, c, alpha);
        t4 = PointGeometry.rotateAround(t4, c, alpha);
        t1 = PointGeometry.rotateAround(t1, c, alpha);
        t2 = PointGeometry.rotateAround(t2, c, alpha);

        PointF[] mids = {
                PointGeometry.clampPointToRect(t3, new Rect(0, 0, clipWidth, clipHeight)),
                PointGeometry.clampPointToRect(t4, new Rect(0, 0, clipWidth, clipHeight)),
                PointGeometry.clampPointToRect(t1, new Rect(0, 0, clipWidth, clipHeight)),
                PointGeometry.clampPointToRect(t2, new Rect(0, 0, clipWidth, clipHeight)),
        };

        // Each edge is sampled at k/8 for k 0..7, so each rotated corner appears once, as a k = 0
        // sample, and the end of an edge is left to the next edge's start. Entries interleave by
        // k: index 0 is r0, 1 is r1, 2 is r3, 3 is r2. Indices 4..7 are then the 1/8 samples of
        // the top, right, bottom and left edges as laid out before rotation.
        for (int k = 0; k < 8; k++) {
            int idx = k * 4;
            interpolated[idx] = PointGeometry.lerpPoints(new PointF(r0.x, r0.y), new PointF(r1.x, r1.y), k / 8.0f);
            interpolated[idx + 1] = PointGeometry.lerpPoints(r1, r3, k / 8.0f);
            interpolated[idx + 2] = PointGeometry.lerpPoints(r3, r2, k / 8.0f);
            interpolated[idx + 3] = PointGeometry.lerpPoints(r2, r0, k / 8.0f);
        }

        List<PointF> allPoints = new ArrayList<>(32);
        // The triangle table depends on this order: 6 midpoints, then 5 lBrows, then 5 rBrows, at
        // vertex indices n to n+15, followed by the 32 frame points.
        allPoints.addAll(Arrays.asList(brows[0], brows[1], brows[2], brows[3], brows[4], brows[5],lBrows[0], lBrows[1], lBrows[2], lBrows[3], lBrows[4],rBrows[0], rBrows[1], rBrows[2], rBrows[3], rBrows[4]));
        allPoints.addAll(Arrays.asList(interpolated));
        // The image corners follow in the order (0,0), (w,0), (0,h), (w,h).
        allPoints.add(new PointF());
        allPoints.add(new PointF(w, 0.0f));
        allPoints.add(new PointF(0.0f, h));
        allPoints.add(new PointF(w, h));

        // totalCount is n + 52: 16 derived points, 32 frame points and 4 corners.
        int totalCount = n + allPoints.size();
        PointF[] allArr = new PointF[totalCount];

        System.arraycopy(list, 0, allArr, 0, n);
        for (int j = 0; j < allPoints.size(); j++)
            allArr[j + n] = allPoints.get(j);

        // Room for totalCount pairs, then every contour float, then 8 floats for the mid points,
        // filled below in that order.
        int totalFloats = totalCount * 2+faceCoordinates.length+8;
        float[] flatPoints = new float[totalFloats];
        for (int j = 0; j < totalCount; j++) {
            flatPoints[j * 2] = allArr[j].x;
            flatPoints[j * 2 + 1] = allArr[j].y;
        }
        float[] outerPoints = new float[8];
        // Mid points are written in mids order: t3, t4, t1, t2, which is left, right, top, bottom
        // of the box before rotation.
        for (int j = 0; j < 4; j++) {
            outerPoints[j * 2] = mids[j].x;
            outerPoints[j * 2 + 1] = mids[j].y;
        }

        System.arraycopy(faceCoordinates,0,flatPoints,totalCount*2,faceCoordinates.length);
        System.arraycopy(outerPoints,0,flatPoints,totalCount*2+faceCoordinates.length,8);

        // Build result
        MeshResult result = new MeshResult();
        result.points = flatPoints;
        // The largest index in the table is 198, so the flattened vertices must number at least
        // 199 for every triangle to resolve.
        result.triangles = triangles;
        result.count = result.triangles.length;

        return result;
    }
}
