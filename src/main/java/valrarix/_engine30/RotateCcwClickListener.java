package valrarix._engine30;

/**
 * Turns the editor's image a quarter turn counter-clockwise (three clockwise quarters).
 */
public class RotateCcwClickListener extends RotateCwClickListener {

    public RotateCcwClickListener(ImageEditorDialog _dialog) {
        // 270 clockwise degrees make one counter-clockwise quarter turn, and rotation stays within
        // 0..270.
        super(_dialog, 270);
    }

}
