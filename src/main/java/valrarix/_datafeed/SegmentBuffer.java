/*
 * Partly received multi-segment payload from one feed instance. Segments are keyed by index, so
 * joining them in valueAt order restores the text whatever their arrival order.
 */
package valrarix._datafeed;

import android.util.SparseArray;

public class SegmentBuffer {

  final ImageCache owner;

  public String retrieverId;
  public String segmentsId;
  public long updatedAt;
  public SparseArray<String> segments;

  protected SegmentBuffer(ImageCache parent) {
    owner = parent;
    segmentsId = "";
    retrieverId = "";
    updatedAt = 0;
    segments = new SparseArray<String>();
  }
}
