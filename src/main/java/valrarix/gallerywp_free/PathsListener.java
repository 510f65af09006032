/*
 * Callback interface that receives a list of image paths once a path query is done.
 */
package valrarix.gallerywp_free;

import java.util.List;

public interface PathsListener {
    void onPathsReady(List<String> paths);
}
