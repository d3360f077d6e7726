/*
 * Builds point lists and GPU buffers for a face mesh. buildContour extends 106 landmarks with
 * contour points, points pushed outward from the landmarks, and the four image corners.
 * parsePoints reads "x,y;x,y" text. getVertexBuffer and getIndexBuffer build and cache a vertex
 * buffer from an asset's point list and a fixed triangle index list.
 */
package image.filter.effect;

import android.graphics.PointF;

import app.face.contour.LandmarkGeometry;
import app.face.contour.PointBuffers;
import app.face.contour.PointGeometry;
import app.util.AssetUtil;
import app.util.Assertions;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceMesh {
	public FloatBuffer vertexBuffer;
	public ShortBuffer indexBuffer;

	/**
	 * The corners are added top-left, top-right, bottom-left, bottom-right, the same order
	 * buildContour uses at its end.
	 */
	public static void addCorners(List<PointF> array, int w, int h) {
		array.add(new PointF(0, 0));
		array.add(new PointF(w, 0));
		array.add(new PointF(0, h));
		array.add(new PointF(w, h));
	}

	/**
	 * Consecutive floats pair up as x and y, e.g. {1,2,3,4} gives (1,2) and (3,4); an odd length
	 * throws ArrayIndexOutOfBoundsException on the last pair.
	 */
	public static PointF[] toPointArray(float[] data) {
		PointF[] array = new PointF[data.length / 2];
		for (int i = 0, j = 0; i < data.length; j++, i += 2) {
			array[j] = new PointF(data[i], data[i + 1]);
		}
		return array;
	}

	/**
	 * points needs at least 106 entries. The result holds the 106 landmarks, then the contour
	 * points, then 33 extended outline points, then 13 extended contour points, then the four
	 * corners.
	 */
	public static List<PointF> buildContour(PointF[] points, int w, int h) {

		List<PointF> array = new ArrayList<>();
		float[] contour = new float[106 * 2];
		for (int i = 0; i < 106; i++) {
			array.add(points[i]);
			contour[i * 2] = points[i].x;
			contour[i * 2 + 1] = points[i].y;
		}
		float[] fullCountour = LandmarkGeometry.toContour(contour);
		// Stepping by six takes only the first x,y pair of each six-float group.
		for (int i = 0; i < fullCountour.length; i += 6)
			array.add(new PointF(fullCountour[i], fullCountour[i + 1]));

		// push the outline points outward from point 46
		PointF center = points[46];
		// The same factor applies to both extended sets below.
		float rate = 1.2f;
		// The loop is inclusive, so it covers landmarks 0 to 32, giving 33 points.
		for (int i = 0; i <= 32; i++) {
			PointF newPoint = PointGeometry.lerpPoints(center, points[i], rate);
			array.add(newPoint);
		}
		// This reads list entries 106 to 118, the first 13 contour points added above, provided
		// the contour yielded at least 13.
		for (int i = 106; i <= 118; i++) {
			PointF newPoint = PointGeometry.lerpPoints(center, array.get(i), rate);
			array.add(newPoint);
		}


		//左上角
		array.add(new PointF(0, 0));
		//右上角
		array.add(new PointF(w, 0));
		//左下角
		array.add(new PointF(0, h));
		//右下角
		array.add(new PointF(w, h));
		return array;
	}

	/**
	 * Newlines are stripped, then the text is split on ";" and each part on ",". For example,
	 * "1,2;3,4" gives (1,2) and (3,4). A trailing ";" is harmless because split drops trailing
	 * empty strings. Empty text, a part without exactly two fields, or a bad number returns null.
	 */
	public static List<PointF> parsePoints(String text) {

		try {
			text = text.replace("\n", "");
			List<PointF> array = new ArrayList<>();
			String[] components = text.split(";");
			for (String component : components) {
				String[] pair = component.split(",");
				if (pair.length != 2) {
					// Throwing here only routes control to the catch, which returns null.
					throw new Exception("数据有问题");
				}
				array.add(new PointF(Float.parseFloat(pair[0]), Float.parseFloat(pair[1])));
			}
			return array;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A failed asset read is logged and gives an empty list, but text that parsePoints rejects
	 * yields null instead.
	 */
	public static List<PointF> parseEncodedPoints(String key) {
		try {
			String text = AssetUtil.readAssetText(key);
			return parsePoints(text);
		} catch (Exception e) {
			Assertions.logThrowable(e);
			return new ArrayList<>();
		}
	}

	/**
	 * Every three shorts form one triangle, indexing into the vertex list, so that list must be
	 * longer than the highest index used.
	 */
	public static ShortBuffer buildIndexBuffer() {
		short[] indexData = new short[]{165, 166, 167, 168, 167, 166, 52, 0, 33, 0, 52, 1, 1, 120, 0, 120, 1, 121, 106, 119, 152, 119, 106, 0, 121, 1, 2, 47, 86, 85, 2, 1, 52, 121, 2, 122, 2, 3, 122, 3, 2, 57, 49, 88, 86, 3, 4, 123, 4, 3, 57, 46, 82, 45, 122, 3, 123, 4, 5, 124, 5, 4, 82, 89, 51, 90, 51, 89, 88, 5, 6, 125, 6, 5, 82, 47, 85, 84, 124, 5, 125, 6, 7, 125, 7, 6, 84, 94, 15, 14, 15, 94, 93, 125, 7, 126, 7, 8, 126, 8, 7, 84, 17, 93, 92, 93, 17, 16, 126, 8, 127, 8, 9, 127, 9, 8, 84, 9, 84, 10, 128, 9, 10, 9, 128, 127, 25, 90, 26, 90, 25, 24, 128, 10, 129, 10, 11, 129, 11, 10, 84, 84, 82, 47, 82, 84, 6, 129, 11, 130, 11, 12, 130, 12, 11, 95, 130, 12, 131, 12, 13, 131, 13, 12, 95, 132, 13, 14, 13, 132, 131, 14, 13, 94, 83, 90, 51, 90, 83, 26, 133, 14, 15, 14, 133, 132, 83, 46, 45, 134, 15, 16, 15, 134, 133, 16, 15, 93, 136, 17, 137, 17, 136, 16, 135, 16, 136, 16, 135, 134, 137, 18, 138, 18, 137, 17, 18, 17, 92, 4, 73, 82, 138, 19, 139, 19, 138, 18, 19, 18, 92, 56, 54, 55, 54, 56, 74, 139, 19, 20, 20, 19, 91, 20, 21, 140, 21, 20, 91, 20, 140, 139, 21, 22, 141, 22, 21, 90, 57, 2, 52, 21, 141, 140, 22, 23, 142, 23, 22, 90, 73, 4, 57, 22, 142, 141, 23, 24, 143, 24, 23, 90, 65, 72, 53, 72, 65, 66, 23, 143, 142, 24, 25, 144, 44, 55, 78, 55, 44, 82, 24, 144, 143, 25, 26, 145, 52, 33, 64, 144, 25, 145, 26, 27, 145, 27, 26, 83, 27, 28, 146, 28, 27, 83, 64, 53, 52, 53, 64, 65, 27, 146, 145, 28, 29, 147, 29, 28, 62, 34, 65, 64, 65, 34, 35, 146, 28, 147, 29, 30, 148, 30, 29, 62, 62, 28, 76, 147, 29, 148, 30, 31, 149, 31, 30, 61, 83, 44, 58, 44, 83, 45, 148, 30, 149, 31, 32, 150, 32, 31, 61, 108, 35, 34, 35, 108, 109, 33, 107, 34, 107, 33, 106, 83, 58, 63, 33, 0, 106, 108, 34, 107, 60, 62, 77, 62, 60, 61, 33, 34, 64, 35, 109, 110, 69, 38, 39, 38, 69, 68, 35, 36, 65, 36, 35, 110, 111, 36, 110, 36, 111, 37, 37, 38, 68, 38, 37, 112, 79, 59, 58, 59, 79, 68, 36, 37, 66, 44, 79, 58, 79, 44, 43, 68, 69, 59, 39, 38, 113, 113, 38, 112, 39, 40, 70, 40, 39, 114, 70, 41, 71, 41, 70, 40, 41, 40, 115, 115, 40, 114, 42, 61, 71, 61, 42, 32, 32, 42, 118, 41, 42, 71, 42, 41, 117, 41, 116, 117, 116, 41, 115, 37, 68, 67, 43, 67, 68, 43, 44, 78, 91, 19, 92, 44, 45, 82, 13, 95, 94, 21, 91, 90, 76, 28, 83, 57, 74, 73, 74, 57, 53, 52, 53, 57, 66, 37, 67, 66, 67, 54, 54, 74, 72, 54, 67, 78, 55, 54, 78, 55, 82, 56, 82, 73, 56, 74, 53, 72, 77, 62, 76, 30, 62, 61, 71, 60, 70, 60, 71, 61, 58, 59, 63, 39, 70, 69, 77, 59, 75, 59, 77, 63, 60, 77, 75, 76, 83, 63, 65, 36, 66, 66, 54, 72, 67, 43, 78, 43, 68, 79, 59, 69, 75, 75, 70, 60, 70, 75, 69, 56, 73, 74, 76, 63, 77, 11, 84, 95, 106, 152, 107, 107, 152, 153, 37, 111, 112, 108, 107, 153, 108, 153, 154, 109, 108, 154, 109, 154, 155, 39, 113, 114, 110, 109, 155, 110, 155, 156, 157, 112, 111, 112, 157, 158, 111, 110, 156, 111, 156, 157, 112, 158, 159, 113, 112, 159, 114, 113, 160, 160, 113, 159, 115, 114, 161, 161, 114, 160, 42, 117, 118, 116, 115, 162, 162, 115, 161, 117, 116, 163, 116, 162, 163, 32, 118, 151, 118, 117, 164, 150, 32, 151, 119, 0, 120, 123, 4, 124, 149, 31, 150, 151, 118, 164, 117, 163, 164, 84, 85, 95, 94, 95, 85, 86, 94, 85, 94, 86, 93, 88, 93, 86, 93, 88, 92, 89, 92, 88, 92, 89, 91, 90, 91, 89, 82, 46, 47, 49, 47, 46, 47, 49, 86, 51, 46, 83, 46, 51, 49, 88, 49, 51};
		// wrap leaves the position at zero, and the capacity equals the array length, which
		// renderers use as the index count.
		return ShortBuffer.wrap(indexData);
	}

	public static FloatBuffer buildVertexBuffer() {
		// Points come from the asset's text through parsePoints, so an unreadable asset gives an
		// empty buffer.
		List<PointF> array = parseEncodedPoints("826aeba257932b2805577134a69b48e0");

		FloatBuffer output = PointBuffers.toBuffer(array, 1f, 1f);
		return output;
	}

	/**
	 * The buffer is built on the first call and reused by later calls.
	 */
	public ShortBuffer getIndexBuffer() {
		if (indexBuffer == null)
			indexBuffer = buildIndexBuffer();
		return indexBuffer;
	}

	/**
	 * The buffer is parsed from the asset once per instance and cached after that.
	 */
	public FloatBuffer getVertexBuffer() {
		if (vertexBuffer == null)
			vertexBuffer = buildVertexBuffer();
		return vertexBuffer;
	}
}
