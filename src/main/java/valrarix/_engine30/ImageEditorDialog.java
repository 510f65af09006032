/*
 * A dialog that stacks a crop image view, a frame overlay and a touch controller over the same
 * rectangle inside a RelativeLayout. Layouts, ids, dimensions and the frame drawable are looked up
 * by name at run time in the app's own package. The requested aspect ratio is kept apart from the
 * effective one sent to the frame: a non-positive request makes the frame follow the current
 * image's width/height. Each time the dialog starts, the bitmap held as the previous image is
 * recycled.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

public class ImageEditorDialog extends Dialog {

    protected CropImageView cropView;
    protected FrameView frameView;
    protected Bitmap image = null;
    protected Bitmap previousImage = null;
    /**
     * A value above 0 fixes the frame shape; 0 or less means the frame follows the image's own
     * proportions, which are stored in currentAspectRatio.
     */
    protected float aspectRatio = 1.0f;
    protected float currentAspectRatio = 1.0f;
    protected int rotation = 0;

    public ImageEditorDialog(Context context) {
        // getIdentifier looks each name up in the app package, so the layout and the crop_frame
        // drawable must exist in the hosting app's resources.
        this(context, context.getResources().getIdentifier("dialog_image_editor", "layout", context.getPackageName()),
                context.getResources().getDrawable(context.getResources().getIdentifier("crop_frame", "drawable", context.getPackageName())), false, 0);
    }

    public ImageEditorDialog(final Context context, int layoutResId, Drawable frameDrawable, boolean disableTitle, int theme) {
        super(context, theme);

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        if (disableTitle) requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(layoutResId);

        // setupViews calls findViewById, so it only works after the content view has been set.
        setupViews(layoutResId, frameDrawable);
    }

    public Bitmap getImage() {
        return image;
    }

    public void setAspectRatio(final float _aspectRatio) {
        aspectRatio = _aspectRatio;
        // Example: with a 1600x1200 image and a request of 0, the frame ratio becomes 1.333; with
        // no image it falls back to 1.
        if (aspectRatio > 0) currentAspectRatio = aspectRatio;
        else if (image != null) currentAspectRatio = (float) image.getWidth() / image.getHeight();
        else currentAspectRatio = 1.0f;
        frameView.setAspectRatio(currentAspectRatio);
    }

    @SuppressLint("NewApi")
    protected void setupViews(int layoutResId, Drawable frameDrawable) {
        final Context context = getContext();
        final Resources r = context.getResources();
        final String pkg = context.getPackageName();

        final RelativeLayout layout = (RelativeLayout) findViewById(r.getIdentifier("dialog_image_editor_image_layout", "id", pkg));

        // Margins in pixels that inset the frame and the crop image from the crop view's edges.
        int cropLeft = r.getDimensionPixelSize(r.getIdentifier("dialog_image_editor_margin_left", "dimen", pkg));
        int cropRight = r.getDimensionPixelSize(r.getIdentifier("dialog_image_editor_margin_right", "dimen", pkg));
        int cropTop = r.getDimensionPixelSize(r.getIdentifier("dialog_image_editor_margin_top", "dimen", pkg));
        int cropBottom = r.getDimensionPixelSize(r.getIdentifier("dialog_image_editor_margin_bottom", "dimen", pkg));

        cropView = new CropImageView(context);
        // find an id not yet used in the layout
        int cropViewId = layoutResId + 1;
        while (findViewById(cropViewId) != null) cropViewId++;
        // The id is needed because the frame and controller position themselves with ALIGN rules
        // that refer to it.
        cropView.setId(cropViewId);
        // The view wraps its content and is centered, so its size follows the image plus the
        // padding set below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        cropView.setLayoutParams(params);
        layout.addView(cropView);

        frameView = new FrameView(context);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) frameView.setBackgroundDrawable(frameDrawable);
        else frameView.setBackground(frameDrawable);
        frameView.setAspectRatio(currentAspectRatio);
        // The size starts at 0x0, and the four ALIGN rules stretch the frame to the crop view's
        // bounds, less the crop margins.
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(0, 0);
        frameParams.leftMargin = cropLeft;
        frameParams.rightMargin = cropRight;
        frameParams.topMargin = cropTop;
        frameParams.bottomMargin = cropBottom;
        frameParams.addRule(RelativeLayout.ALIGN_LEFT, cropViewId);
        frameParams.addRule(RelativeLayout.ALIGN_RIGHT, cropViewId);
        frameParams.addRule(RelativeLayout.ALIGN_TOP, cropViewId);
        frameParams.addRule(RelativeLayout.ALIGN_BOTTOM, cropViewId);
        frameView.setLayoutParams(frameParams);
        layout.addView(frameView);

        TouchController controller = new TouchController(this, context);
        controller.setFrameView(frameView);
        controller.setCropMargins(cropLeft, cropTop, cropRight, cropBottom);
        // A fresh params object keeps the frame's margins off the controller, so the controller
        // covers the whole crop view and receives the margins through setCropMargins.
        frameParams = new RelativeLayout.LayoutParams(0, 0);
        frameParams.addRule(RelativeLayout.ALIGN_LEFT, cropViewId);
        frameParams.addRule(RelativeLayout.ALIGN_RIGHT, cropViewId);
        frameParams.addRule(RelativeLayout.ALIGN_TOP, cropViewId);
        frameParams.addRule(RelativeLayout.ALIGN_BOTTOM, cropViewId);
        controller.setLayoutParams(frameParams);
        layout.addView(controller);

        Rect padding = new Rect();
        // The frame drawable must be a NinePatchDrawable for this cast; if there is no background,
        // padding stays zero.
        NinePatchDrawable frameBackground = (NinePatchDrawable) frameView.getBackground();
        if (frameBackground != null) frameBackground.getPadding(padding);
        // Adding the nine-patch padding to the margins keeps the image inside the frame's content
        // area.
        cropView.setPadding(padding.left + cropLeft, padding.top + cropTop, padding.right + cropRight, padding.bottom + cropBottom);

        // The layout must contain each of these ids, because the listeners are attached with no
        // null check.
        final View rotateCcw = findViewById(r.getIdentifier("dialog_image_editor_rotate_ccw", "id", pkg));
        final View rotateCw = findViewById(r.getIdentifier("dialog_image_editor_rotate_cw", "id", pkg));
        final View help = findViewById(r.getIdentifier("dialog_image_editor_help", "id", pkg));
        final View cancel = findViewById(r.getIdentifier("dialog_image_editor_cancel", "id", pkg));
        final View reset = findViewById(r.getIdentifier("dialog_image_editor_reset", "id", pkg));
        final View ok = findViewById(r.getIdentifier("dialog_image_editor_ok", "id", pkg));

        rotateCcw.setOnClickListener(new RotateCcwClickListener(this));
        rotateCw.setOnClickListener(new RotateCwClickListener(this));
        help.setOnClickListener(new HelpClickListener(this, context, r, pkg));
        cancel.setOnClickListener(new CancelClickListener(this));
        reset.setOnClickListener(new ResetClickListener(this));
        ok.setOnClickListener(new OkClickListener(this));
    }

    public void setImage(Bitmap _image) {
        image = _image;
        cropView.setImageBitmap(image);
        // Only a frame that follows the image is updated; a fixed requested ratio stays as it is.
        if (aspectRatio <= 0) {
            if (image != null) currentAspectRatio = (float) image.getWidth() / image.getHeight();
            else currentAspectRatio = 1.0f;
            frameView.setAspectRatio(currentAspectRatio);
        }
    }

    public Bitmap getPreviousImage() {
        return previousImage;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Anyone holding the bitmap from getPreviousImage must be done with it before the dialog
        // starts again.
        if (previousImage != null) previousImage.recycle();
        previousImage = null;
    }

    public void setMinScale(float minScale) {
        frameView.setMinScale(minScale);
    }

}
