/*
 * Opens the image editor through the example host activity on a generated 800x600 PNG, drives its
 * buttons and touch layer, and checks the bitmap it returns. Each case calls open, which writes
 * the source image to the cache directory and starts a fresh activity with the path and aspect as
 * intent extras. click and touch then act on the editor's views, and assertResult maps sampled
 * result pixels back to source pixels. Every source pixel has its own colour, so a matching sample
 * proves the crop's size, position and rotation together.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import valrarix.host.ImageEditorExample;

/** The image editor as the README's example opens it, on an 800x600 image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorDialogTest {

    /**
     * Built once per test instance and reused by every open call and by assertResult, which reads
     * the expected colours from it.
     */
    private Bitmap source;

    private ImageEditorExample open(String aspect) throws Exception {
        if (source == null) {
            // Every pixel differs, so a pixel tells where it came from.
            source = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            // Red holds x mod 256 and green holds y mod 256, while blue packs x/256 into bits 2-3
            // and y/256 into bits 0-1, so no two pixels match. For example, (300, 10) gives red
            // 44, green 10, blue 4.
            for (int x = 0; x < 800; x++) for (int y = 0; y < 600; y++) source.setPixel(x, y, 0xff000000 | (x % 256) << 16 | (y % 256) << 8 | (x / 256) << 2 | y / 256);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        // PNG is lossless, so the editor decodes exactly the colours the assertions expect; each
        // open overwrites the same cache file.
        try (FileOutputStream out = new FileOutputStream(file)) { source.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Intent intent = new Intent().putExtra("image", file.getPath()).putExtra("aspect", aspect);
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs any work the editor posted while opening.
        ImageEditorExample example = Robolectric.buildActivity(ImageEditorExample.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return example;
    }

    private static void click(ImageEditorExample example, String name) {
        android.content.res.Resources r = example.getResources();
        // Buttons are looked up by resource name, so "ok" resolves to dialog_image_editor_ok in
        // the app's package. The looper is idled afterwards so the click's posted work finishes
        // before the caller asserts.
        example.editor.findViewById(r.getIdentifier("dialog_image_editor_" + name, "id", example.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends touches to the editor's touch layer: each step is an action and the fingers' x,y pairs. */
    private static void touch(ImageEditorExample example, Object... steps) {
        ViewGroup layout = (ViewGroup) example.editor.frameView.getParent();
        // The touch layer is taken to be the last child of the frame view's parent.
        TouchController controller = (TouchController) layout.getChildAt(layout.getChildCount() - 1);
        // steps alternates an Integer action with a float[] of x,y pairs, so each pass consumes
        // two entries; each pointer's id is its pair's index.
        for (int s = 0; s < steps.length; s += 2) {
            float[] xy = (float[]) steps[s + 1];
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
            for (int i = 0; i < props.length; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xy[2 * i];
                coords[i].y = xy[2 * i + 1];
            }
            // The step index serves as event time and the down time is 0; precision is 1, and
            // meta, button, device, edge, source and flags are all 0.
            controller.dispatchTouchEvent(MotionEvent.obtain(0, s, (Integer) steps[s], props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** The result is w x h and its pixel (a, b) is the source's pixel given by at(a, b). */
    private void assertResult(ImageEditorExample example, int w, int h, java.util.function.BiFunction<Integer, Integer, int[]> at) {
        Bitmap result = example.result;
        assertEquals(w + "x" + h, result.getWidth() + "x" + result.getHeight());
        // Samples a 37 by 41 grid rather than every pixel, and the size check above fails first if
        // the dimensions differ.
        for (int a = 0; a < w; a += 37) for (int b = 0; b < h; b += 41) {
            int[] p = at.apply(a, b);
            assertEquals("pixel " + a + "," + b, source.getPixel(p[0], p[1]), result.getPixel(a, b));
        }
    }

    @Test
    public void okCropsTheFramedSquareWhereDragAndRotateLeaveIt() throws Exception {
        ImageEditorExample example = open("1");
        CropImageView crop = example.editor.cropView;
        int inner = crop.getWidth() - crop.getPaddingLeft() - crop.getPaddingRight();
        assertTrue(inner > 0);
        assertEquals(inner, crop.getHeight() - crop.getPaddingTop() - crop.getPaddingBottom());
        Bitmap original = example.editor.getImage();
        click(example, "ok");
        // With a square frame over 800x600 and no gesture, the frame spans the full 600 height and
        // sits centred, (800 - 600) / 2 = 100 columns in.
        assertResult(example, 600, 600, (a, b) -> new int[] {a + 100, b});
        // After OK the editor keeps the image it held before as the previous image and closes.
        assertSame(original, example.editor.getPreviousImage());
        assertFalse(example.editor.isShowing());

        // A drag to the right shows the image's left end under the frame.
        example = open("1");
        // The drag moves 300 view pixels to the right. The expected mapping has no offset, so the
        // frame's left edge ends on the image's left edge.
        touch(example, MotionEvent.ACTION_DOWN, new float[] {100, 100}, MotionEvent.ACTION_MOVE, new float[] {400, 120}, MotionEvent.ACTION_UP, new float[] {400, 120});
        click(example, "ok");
        assertResult(example, 600, 600, (a, b) -> new int[] {a, b});

        example = open("1");
        click(example, "rotate_cw");
        click(example, "ok");
        // A clockwise turn gives a 600x800 image whose pixel (x, y) is the source's (y, 599 - x).
        // The square frame takes rows 100 to 699 of it, hence source (b + 100, 599 - a).
        assertResult(example, 600, 600, (a, b) -> new int[] {b + 100, 599 - a});
    }

    @Test
    public void pinchScalesNotBelowTheMinimumAndResetAndCancelUndo() throws Exception {
        ImageEditorExample example = open("1");
        CropImageView crop = example.editor.cropView;
        float cx = crop.getWidth() / 2f, cy = crop.getHeight() / 2f;
        // The fingers start 40 apart and spread to 80 apart, doubling the zoom. The frame then
        // covers 300x300 source pixels around the centre, from column 400 - 150 = 250 and row 300
        // - 150 = 150.
        touch(example, MotionEvent.ACTION_DOWN, new float[] {cx - 20, cy}, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[] {cx - 20, cy, cx + 20, cy},
                MotionEvent.ACTION_MOVE, new float[] {cx - 40, cy, cx + 40, cy}, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[] {cx - 40, cy, cx + 40, cy},
                MotionEvent.ACTION_UP, new float[] {cx - 40, cy});
        click(example, "ok");
        assertResult(example, 300, 300, (a, b) -> new int[] {a + 250, b + 150});

        example = open("1");
        // Going from 80 apart to 20 apart would shrink the image to a quarter, yet the result is
        // the plain 600x600 crop, so the zoom stops at the minimum. This gesture is sent without
        // its up events.
        touch(example, MotionEvent.ACTION_DOWN, new float[] {cx - 40, cy}, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[] {cx - 40, cy, cx + 40, cy},
                MotionEvent.ACTION_MOVE, new float[] {cx - 10, cy, cx + 10, cy});
        click(example, "ok");
        assertResult(example, 600, 600, (a, b) -> new int[] {a + 100, b});

        example = open("1");
        click(example, "rotate_cw");
        click(example, "reset");
        click(example, "ok");
        // Reset undoes the rotation and gives the same centred crop as a plain OK.
        assertResult(example, 600, 600, (a, b) -> new int[] {a + 100, b});

        example = open("1");
        Bitmap original = example.editor.getImage();
        click(example, "rotate_cw");
        click(example, "cancel");
        // Cancel leaves the image untouched, hands the original object back as the result, and
        // records no previous image.
        assertSame(original, example.editor.getImage());
        assertSame(original, example.result);
        assertNull(example.editor.getPreviousImage());
    }

    @Test
    public void aspectZeroFollowsTheImagesOwnRatio() throws Exception {
        ImageEditorExample example = open("0");
        click(example, "ok");
        // Aspect 0 frames the whole image at its own 4:3 ratio, so the result matches the source
        // in size and position.
        assertResult(example, 800, 600, (a, b) -> new int[] {a, b});
        example = open("0");
        click(example, "rotate_cw");
        click(example, "ok");
        // After the clockwise turn the frame follows the new 600x800 shape and takes all of it, so
        // the mapping has no row offset.
        assertResult(example, 600, 800, (a, b) -> new int[] {b, 599 - a});
    }
}
