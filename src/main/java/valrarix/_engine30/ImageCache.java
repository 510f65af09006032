package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The engine's GL caches: images (textures), transitions and shaders (render passes), plus the
 * model matrix that applyMatrices combines with the camera in use for the render pass in use.
 * An image name is an absolute file path (a device image), the name of a drawable of the app (the
 * placeholder tiles) or the name of a file in the app's files (a downloaded image).
 */
public class ImageCache
{
	/** Shown in place of an image that cannot be loaded. */
	public static final String MISSING_IMAGE = "image_missing";
	/** Longest side of a texture; larger pictures are loaded subsampled. */
	public static final int MAX_TEXTURE_SIZE = 2048;

	public static final Images images = new Images();
	public static final Transitions transitions = new Transitions();
	public static final Shaders shaders = new Shaders();

	/**
	 * Static and shared by all renderers; resetModelMatrix, translate and scale all act on it.
	 */
	private static final Matrix2 model = new Matrix2();
	private static final Matrix2 modelViewProjection = new Matrix2();
	private static Camera camera = null;
	/**
	 * useCamera and useRenderPass must both have run before applyMatrices.
	 */
	private static RenderPass renderPass = null;

	public static void resetModelMatrix()
	{
		model.setIdentity();
	}

	public static void translate(final float x, final float y, final float z)
	{
		model.translate(x, y, z);
	}

	public static void scale(final float x, final float y, final float z)
	{
		model.scale(x, y, z);
	}

	public static void useCamera(final Camera _camera)
	{
		camera = _camera;
	}

	public static void useRenderPass(final RenderPass pass)
	{
		renderPass = pass;
		pass.use();
	}

	/**
	 * Gives the render pass in use the camera's view-projection times the model matrix.
	 */
	public static void applyMatrices()
	{
		// MVP = view-projection × model, so the model transform is applied to vertices first.
		Matrix2.multiply(modelViewProjection, camera.getViewProjection(), model);
		renderPass.setUniformMatrix(RenderPass.MVP, modelViewProjection);
	}

	public static class Images
	{
		private final HashMap<String, ImageInfo> loaded = new HashMap<String, ImageInfo>();

		private static int drawableId(final String name)
		{
			Context context = EngineContext.get();
			return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		}

		private static File file(final String name)
		{
			// A name starting with "/" is an absolute path; any other name is a file in the app's
			// files directory.
			return name.startsWith("/") ? new File(name) : new File(EngineContext.get().getFilesDir(), name);
		}

		/**
		 * Whether the named image exists (it need not be loaded).
		 */
		public synchronized boolean has(final String name)
		{
			// An image already loaded counts even if its source has since gone.
			if (loaded.containsKey(name)) return true;
			if (name.length() == 0) return false;
			// An absolute path is never looked up as a drawable.
			return (!name.startsWith("/") && drawableId(name) != 0) || file(name).isFile();
		}

		private static Bitmap decode(final String name, final BitmapFactory.Options options)
		{
			// A drawable with this name takes precedence over a file with the same name.
			int id = name.startsWith("/") ? 0 : drawableId(name);
			if (id != 0) return BitmapFactory.decodeResource(EngineContext.get().getResources(), id, options);
			try
			{
				InputStream in = new BufferedInputStream(new FileInputStream(file(name)));
				try
				{
					return BitmapFactory.decodeStream(in, null, options);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				return null;
			}
		}

		/**
		 * Loads the named image into a texture (repeat: wrap instead of clamp at the edges; linear:
		 * smooth instead of nearest filtering). Returns false when it cannot be read.
		 */
		public synchronized boolean load(final String name, final boolean repeat, final boolean linear)
		{
			if (loaded.containsKey(name)) return true;
			if (!has(name)) return false;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps drawables at their stored size, without density scaling.
			options.inScaled = false;
			// This pass only reads the size; decode returns no bitmap here.
			options.inJustDecodeBounds = true;
			decode(name, options);
			int contentWidth = options.outWidth;
			int contentHeight = options.outHeight;
			options.inJustDecodeBounds = false;
			// Halves until the longer side fits. Example: 5000x3000 gives sample size 4 and a
			// 1250x750 texture.
			options.inSampleSize = 1;
			while (Math.max(contentWidth, contentHeight) / options.inSampleSize > MAX_TEXTURE_SIZE) options.inSampleSize *= 2;
			Bitmap bitmap = decode(name, options);
			if (bitmap == null) return false;

			int[] texture = new int[1];
			// Needs the shared GL context current on this thread.
			GLES20.glGenTextures(1, texture, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
			int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
			int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// ImageInfo keeps both the texture size and the source size; the source size falls
			// back to the bitmap's when the bounds pass gave none.
			loaded.put(name, new ImageInfo(texture[0], bitmap.getWidth(), bitmap.getHeight(),
					contentWidth > 0 ? contentWidth : bitmap.getWidth(), contentHeight > 0 ? contentHeight : bitmap.getHeight()));
			// The bitmap is freed once texImage2D has uploaded it.
			bitmap.recycle();
			return true;
		}

		public synchronized ImageInfo getInfo(final String name)
		{
			return loaded.get(name);
		}

		public synchronized void unload(final String name)
		{
			ImageInfo info = loaded.remove(name);
			if (info != null) GLES20.glDeleteTextures(1, new int[] { info.texture }, 0);
		}

		/**
		 * Binds the named image's texture, loading it first if needed; an image that cannot be
		 * loaded is shown as MISSING_IMAGE.
		 */
		public synchronized void bind(final String name)
		{
			// MISSING_IMAGE is tried in turn; if that cannot load either, texture 0 is bound.
			String shown = load(name, false, true) ? name : MISSING_IMAGE;
			ImageInfo info = load(shown, false, true) ? loaded.get(shown) : null;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info != null ? info.texture : 0);
		}

		public synchronized void clear()
		{
			for (ImageInfo info : loaded.values()) GLES20.glDeleteTextures(1, new int[] { info.texture }, 0);
			loaded.clear();
		}
	}

	public static class Transitions
	{
		private final HashMap<String, TransitionShader> loaded = new HashMap<String, TransitionShader>();

		/**
		 * The named transition, made on first use; ids count up in load order.
		 */
		public synchronized TransitionShader load(final String name)
		{
			TransitionShader shader = loaded.get(name);
			// The id is the count before insertion: 0, 1, 2 ... clear() starts it at 0 again.
			if (shader == null) loaded.put(name, shader = new TransitionShader(loaded.size()));
			return shader;
		}

		public synchronized TransitionShader get(final String name)
		{
			return load(name);
		}

		public synchronized void clear()
		{
			loaded.clear();
		}
	}

	public static class Shaders
	{
		private final HashMap<String, RenderPass> passes = new HashMap<String, RenderPass>();

		private static String readAsset(final String name)
		{
			try
			{
				InputStream in = EngineContext.get().getAssets().open(name);
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
					// Shader sources are read as UTF-8.
					return out.toString("UTF-8");
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				// A missing source fails here, not in the GL compile.
				throw new IllegalStateException("No shader source " + name, e);
			}
		}

		/**
		 * Builds the render pass from the shader sources named in the assets, replacing a pass of
		 * the same name.
		 */
		public synchronized RenderPass create(final String name, final String vertexSource, final String fragmentSource)
		{
			RenderPass pass = new RenderPass(name, readAsset(vertexSource), readAsset(fragmentSource));
			RenderPass old = passes.put(name, pass);
			// The old pass is deleted only after the new one has been built and stored.
			if (old != null) old.delete();
			return pass;
		}

		public synchronized RenderPass get(final String name)
		{
			// null when no pass of that name has been created.
			return passes.get(name);
		}
	}
}
