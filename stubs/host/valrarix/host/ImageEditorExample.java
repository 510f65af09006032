/*
 * Stand-in for a host app of the engine's image editor (valrarix._engine30.ImageEditorDialog): the
 * README's example. Opens the editor on the image file named by the extra "image" with the frame
 * ratio in the extra "aspect" (a number; 0 follows the image), and shows the size of the result.
 */
package valrarix.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import valrarix._engine30.ImageEditorDialog;

public class ImageEditorExample extends Activity {
	public ImageEditorDialog editor;
	public Bitmap result;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		final TextView text = new TextView(this);
		setContentView(text);
		editor = new ImageEditorDialog(this);
		editor.setTitle("Crop the image");
		editor.setAspectRatio(Float.parseFloat(getIntent().getStringExtra("aspect")));
		// decodeStream on the JDK's own stream: decodeFile's close needs java.io opened to the host.
		try (InputStream in = new FileInputStream(getIntent().getStringExtra("image"))) {
			editor.setImage(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		editor.setOnDismissListener(dialog -> {
			result = editor.getImage();
			String edited = editor.getPreviousImage() != null ? "cropped" : "unchanged";
			text.setText("result " + result.getWidth() + "x" + result.getHeight() + " (" + edited + ")");
			System.out.println("ImageEditorExample: " + text.getText());
		});
		editor.show();
	}
}
