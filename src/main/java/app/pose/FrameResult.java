/*
 * Bundles one frame's timestamp, detected boxes and faces; empty() fills it with zeros and empty
 * arrays rather than nulls.
 */
package app.pose;

public class FrameResult {
    public long timestamp;
    public int count;
    public ObjectBox[] boxes;
    public FaceResult faceResult;

    public static FrameResult empty() {
        FrameResult result = new FrameResult();
        result.timestamp = 0;
        result.count = 0;
        result.boxes = new ObjectBox[0];
        result.faceResult = FaceResult.empty();
        return result;
    }

}
