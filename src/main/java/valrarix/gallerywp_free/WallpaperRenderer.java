package valrarix.gallerywp_free;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import valrarix._engine30.ImageCache;
import valrarix._engine30.Camera;
import valrarix._engine30.FrameClock;
import valrarix._engine30.GL20;
import valrarix._engine30.GLRenderer;
import valrarix._engine30.ImageInfo;
import valrarix._engine30.RandomUtil;
import valrarix._engine30.RenderPass;
import valrarix._engine30.TransitionEffect;
import valrarix._engine30.TransitionShader;
import valrarix._engine30.Vec3;
import valrarix.gallerywp_free.feed.GalleryImage;
import valrarix.gallerywp_free.feed.GalleryImageListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WallpaperRenderer extends GLRenderer implements SharedPreferences.OnSharedPreferenceChangeListener, GalleryImageListener {
	// This render needs to be accessed in some other classes within this package
	protected static WallpaperRenderer instance = null;

	protected static final ImageCache imageCache = new ImageCache();
	
	// Frame timer
	protected final FrameClock clock = new FrameClock();
	
	// Cameras for the current and the next image
	protected Camera currentCamera = new Camera(1);
	protected Camera nextCamera = new Camera(1);
	public ArrayList<GalleryImage> images;
	
	// The home-screen scroll position (0..1) that the camera follows
	protected float targetScrollOffset = 0.5f;
	protected float scrollOffset = 0.5f;

	// Field of view used for the camera perspective
	protected float fieldOfView = 45.0f;
	
	// Map for shifting between loaded transitions
	protected HashMap<Integer,String> transitionMap = null;
	protected TransitionEffect[] transitionEffects = null;
	// Keep track of current and next image IDs
	protected String currentImage = "";
	protected String nextImage = "";

	// Cleared whenever a new current image is chosen
	protected boolean pendingReset = false;
	
	// Keep track of loaded images' scales so they don't have to be looked up every frame
	protected float currentScale = 1.0f;
	protected float nextScale = 1.0f;
	protected float missingScale = 1.0f;
	protected float unavailableScale = 1.0f;
	protected float notSelectedScale = 1.0f;
	protected float downloadingScale = 1.0f;
	
	// Default transition
	protected String transitionName = "p_crossfade";
	
	// Marker for the time passed
	protected float lastChangeTime = 0.0f;
	protected float fadeDuration = 1.0f;
	protected float switchTime = 0.0f;
	
	// 0 while showing a single image, 1 while blending to the next one
	protected int phase = 0;
	
	// Default 4 seconds between image changes
	protected float imageIntervalSeconds = 4.0f;
	// Default is to fill the screen
	protected boolean fillScreen = true;
	// The default is to load images from the local device
	protected String imageSource = "device";
	// Image names that we should NOT show in the shuffle
	protected String blacklist = "";
	// All of the loaded-but-not-shown images
	protected ArrayList<String> pendingImages = new ArrayList<String>();
	// All of the loaded-and-shown images
	protected ArrayList<String> shownImages = new ArrayList<String>();
	protected boolean needsRefresh = true;
	
	// Track the transition set
	protected int transitionIndex = 0;
	protected int defaultTransitionIndex = 0;
	// other things
	protected final String [] transitionValues;
	protected String sourceType = "device";
	protected ArrayList<String> externalImageList = new ArrayList<String>();
	protected ArrayList<Integer> zoomPanModes = new ArrayList<Integer>();
	protected int zoomPanIndex = 0;

	// 0 = none, 1 = zoom in, 2 = zoom out, 3 = pan, 4 = zoom and pan
	protected int zoomPanMode = 0;
	
	/*
	 * Scale and offset of the current image.
	 * The buffer copies keep the outgoing image's transform during a transition.
	 */
	protected Vec3 scale = new Vec3(1.0f, 1.0f, 1.0f);
	protected Vec3 scaleBuffer = new Vec3(1.0f, 1.0f, 1.0f);
	protected Vec3 offset = new Vec3(0.0f, 0.0f, 0.0f);
	protected Vec3 offsetBuffer = new Vec3(0.0f, 0.0f, 0.0f);
	
	protected float scaleDuration = 0.0f;
	protected float scaleStartTime = 0.0f;
	protected float scaleStart = 1.0f;
	protected float scaleEnd = 1.0f;
	protected float scaleSpeed = 0.0f;
	
	protected Vec3 offsetStart = new Vec3(0.0f, 0.0f, 0.0f);
	protected Vec3 offsetEnd = new Vec3(0.0f, 0.0f, 0.0f);
	protected Vec3 offsetSpeed = new Vec3(0.0f, 0.0f, 0.0f);
	
	// Set by the host while the renderer is paused
	public boolean paused = false;
	
	protected Messenger messenger = null;
	protected int messengerFlags = 0;
	protected Bundle messengerBundle = null;
	
	public WallpaperRenderer(Context context) {
		super(context);
		
		// Set up the list of supported transitions from the resources
		transitionValues = context.getResources().getStringArray(R.array.array_transitionsvalues);

		// Use the crossfade as the default transition
		for(int i = 0; i < transitionValues.length; i++) {
			// If no "p_crossfade" entry exists, both indices stay 0 and the first listed
			// transition is the default.
			if(transitionValues[i].contentEquals("p_crossfade")) {
				defaultTransitionIndex = i;
				transitionIndex = i;
				break;
			}
		}
		
		// The listener is registered on this preference file and is unregistered in onDestroy.
		SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// Running the listener by hand with an empty key loads every preference before the first
		// frame is drawn.
		onSharedPreferenceChanged(prefs, "");
	}

	private boolean pendingInit = false;
	
	/**
	 * Runs on the GL thread from onDrawFrame, because loading textures and shaders needs the
	 * context made ready in onSurfaceCreated.
	 */
	private void init() {
		if(pendingInit) {
			// The caches are cleared because the GL objects they held are lost once the surface is
			// recreated.
			ImageCache.images.clear();
			ImageCache.transitions.clear();
			// Load the initial image scales
			this.loadImageScales();
			
			pendingInit = false;
		}
	}
	
	/**
	 * Reloads the four placeholder tiles and the current and next images after a surface loss; a
	 * scale that is missing or 0 or less falls back to 1.0.
	 */
	private void loadImageScales() {
		ImageInfo imgInfo = null;
		
		// We want to get the scale of these meta-images.
		// They only ever use their plain scale value.
		ImageCache.images.load("image_missing", false, true);
		imgInfo = ImageCache.images.getInfo("image_missing");
		if(imgInfo != null) {
			this.missingScale = imgInfo.getScale();
			if(this.missingScale <= 0.0f) {
				this.missingScale = 1.0f;
			}
		}
		else {
			this.missingScale = 1.0f;
		}
		
		ImageCache.images.load("images_unavailable", false, true);
		imgInfo = ImageCache.images.getInfo("images_unavailable");
		if(imgInfo != null) {
			this.unavailableScale = imgInfo.getScale();
			if(this.unavailableScale <= 0.0f) {
				this.unavailableScale = 1.0f;
			}
		}
		else {
			this.unavailableScale = 1.0f;
		}

		ImageCache.images.load("images_not_selected", false, true);
		imgInfo = ImageCache.images.getInfo("images_not_selected");
		if(imgInfo != null) {
			this.notSelectedScale = imgInfo.getScale();
			if(this.notSelectedScale <= 0.0f) {
				this.notSelectedScale = 1.0f;
			}
		}
		else {
			this.notSelectedScale = 1.0f;
		}

		ImageCache.images.load("images_downloading", false, true);
		imgInfo = ImageCache.images.getInfo("images_downloading");
		if(imgInfo != null) {
			this.downloadingScale = imgInfo.getScale();
			if(this.downloadingScale <= 0.0f) {
				this.downloadingScale = 1.0f;
			}
		}
		else {
			this.downloadingScale = 1.0f;
		}
		
		// An empty current image leaves currentScale unchanged, since nothing is drawn while
		// current is empty.
		if(this.currentImage.equals("") || this.currentImage.equals("image_missing") 
				|| this.currentImage.equals("images_unavailable") || this.currentImage.equals("images_not_selected") 
				|| this.currentImage.equals("images_downloading")) {
			if(this.currentImage.equals("image_missing")) {
				this.currentScale = this.missingScale;
			}
			else if(this.currentImage.equals("images_unavailable")) {
				this.currentScale = this.unavailableScale;
			}
			else if(this.currentImage.equals("images_not_selected")) {
				this.currentScale = this.notSelectedScale;
			}
			else if(this.currentImage.equals("images_downloading")) {
				this.currentScale = this.downloadingScale;
			}
		}
		else {
			// This is a real image, right?
			if(ImageCache.images.has(this.currentImage)) {
				ImageCache.images.load(this.currentImage, false, true);
				// Use this particular pointer to save repeated function calls
				imgInfo = ImageCache.images.getInfo(this.currentImage);

				if(imgInfo != null) {
					// Now we fill in what we know
					this.currentScale = imgInfo.getContentScale();
					if(this.currentScale <= 0.0f) {
						this.currentScale = 1.0f;
					}
				}
				else {
					this.currentScale = 1.0f;
				}
			}
			else {
				// The current image is missing
				this.currentImage = "image_missing";
				this.currentScale = this.missingScale;
			}
		}
		if(this.nextImage.equals("") || this.nextImage.equals(this.currentImage) 
				|| this.nextImage.equals("image_missing") || this.nextImage.equals("images_unavailable") 
				|| this.nextImage.equals("images_not_selected")|| this.nextImage.equals("images_downloading")) {
			if(this.nextImage.equals("image_missing")) {
				this.nextScale = this.missingScale;
			}
			else if(this.nextImage.equals("images_unavailable")) {
				this.nextScale = this.unavailableScale;
			}
			else if(this.nextImage.equals("images_not_selected")) {
				this.nextScale = this.notSelectedScale;
			}
			else if(this.nextImage.equals("images_downloading")) {
				this.nextScale = this.downloadingScale;
			}
			else {
				// When next equals current or is empty, it takes the current scale so both slots
				// frame the image the same way.
				this.nextScale = this.currentScale;
			}
		}
		else {
			// This is a real image, right?
			if(ImageCache.images.has(this.nextImage)) {
				ImageCache.images.load(this.nextImage, false, true);
				// Use this particular pointer to save repeated function calls
				imgInfo = ImageCache.images.getInfo(this.nextImage);

				if(imgInfo != null) {
					// Now we fill in what we know
					this.nextScale = imgInfo.getContentScale();
					if(this.nextScale <= 0.0f) {
						this.nextScale = 1.0f;
					}
				}
				else {
					this.nextScale = 1.0f;
				}
			}
			else {
				// The next image is missing
				this.nextImage = "image_missing";
				this.nextScale = this.missingScale;
			}
		}
		
		// Load these transitions, ready to be run
		if(this.transitionValues.length > 0) {
			// Ok, yes, there is at least ONE declared transition string
			this.transitionEffects = new TransitionEffect[this.transitionValues.length];
			
			// The effects array has one slot per transition value so transitionIndex can index
			// both; crossfade slots stay null, and null means a plain fade everywhere.
			for(int i = 0; i < this.transitionValues.length; i++) {
				TransitionShader shader = ImageCache.transitions.load(this.transitionValues[i]);
				if(this.transitionValues[i].equals("p_crossfade")) {
					// This is a crossfade effect, so it doesn't need a transition effect object
					this.transitionEffects[i] = null;
				}
				else {
					// The cycle length is derived from the transition's ID: (ID + 1) / 10
					this.transitionEffects[i] = new TransitionEffect(0, shader.getId(), (shader.getId() + 1) / 10.0f, false);
					this.transitionEffects[i].reset();
					this.transitionEffects[i].prepare();
				}
			}

		}
		else {
			this.transitionEffects = null;
			// Load the backup crossfade from the cache
			ImageCache.transitions.load("p_crossfade");
		}
	}
	
	public static void setInstance(WallpaperRenderer renderer) {
		instance = renderer;
	}
	
	public static WallpaperRenderer getInstance() {
		// Fails at once rather than returning null to callers that run before setInstance.
		if(instance == null)
			throw new RuntimeException("Accessing IsolatedRenderer instance before it's created!");
		return instance;
	}
	
	@Override
	public void onDestroy() {
		SharedPreferences prefs = this.context.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		// Don't forget to let the base class handle its stuff!
		super.onDestroy();
	}
	
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset) {
		// We forward this to the base class
		super.onOffsetsChanged(xOffset, yOffset);
		
		// The scroll offset itself follows this target during the update
		this.targetScrollOffset = xOffset;
	}
	
	@Override
	public void onProgress(float current, float total, int totalFiles) {
	}

	// Allow scaling of any of the default images based on their real scale
	protected void applyCamera(float realScale, String imageName) {
		// Placeholder images, and any image when the screen is not filled,
		// are fitted inside the view
		boolean aspectToFit = false;
		if(!this.fillScreen || imageName.contentEquals("images_not_selected") || imageName.contentEquals("images_unavailable") 
				|| imageName.contentEquals("image_missing") || imageName.contentEquals("images_downloading")) 
		{
			aspectToFit = true;
		}
		
		// Reset the model transform and move the image in front of the camera
		ImageCache.resetModelMatrix();
		ImageCache.translate(0.0f, 100.0f, 0.0f);

		float rangeValue = 0.0f;

		// Picks the smaller-fit field of view when the image aspect is on the "fill" side of the
		// screen aspect; the landscape and portrait branches test the same aspect condition.
		if((isLandscape() && !aspectToFit && realScale <= getAspectRatio()) 
				|| (isLandscape() && aspectToFit && realScale >= getAspectRatio())
				|| (!isLandscape() && !aspectToFit && realScale <= getAspectRatio()) 
				|| (!isLandscape() && aspectToFit && realScale >= getAspectRatio())) 
		{
			// The angle is divided by about 57.3 to go from degrees to radians; the half-height at
			// distance 100 is divided by 8 for the quad size.
			rangeValue = (float)Math.tan(Camera.fitFovMin(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875) * 100.0f / 8.0f;
		}
		else {
			rangeValue = (float)Math.tan(Camera.fitFov(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875) * 100.0f / 8.0f;
		}
		
		// Dividing by realScale keeps the image height matched to the view when width is the
		// bound, so the final x scale equals rangeValue alone.
		if((!aspectToFit && realScale <= getAspectRatio()) || (aspectToFit && realScale >= getAspectRatio())) {
			rangeValue /= realScale;
		}
		
		ImageCache.scale(rangeValue * realScale, rangeValue, rangeValue);
	}

	protected void setZoomPanMode(int zpMode) {
		// The outgoing transform is saved first, since drawCrossfade draws the old image with
		// these buffers during the blend.
		this.scaleBuffer.copy(this.scale);
		this.offsetBuffer.copy(this.offset);
		
		// Update the zoom/pan mode of this image
		this.zoomPanMode = zpMode;
		this.scaleStartTime = this.clock.time;
		
		float xPan = 0.0f;
		float maxYSpan = 0.0f;
		// Set up parameters for zoom / pan mode
		switch(this.zoomPanMode) {
		// Any unknown mode falls back to a static full view.
		default:
		case 0:
			// No zoom or pan
			this.scaleDuration = 0.0f;

			this.scale.set(1.0f, 1.0f, 1.0f);
			this.offset.set(0.0f, 0.0f, 0.0f);
			break;
		case 1:
			// Zoom in
			this.scaleDuration = RandomUtil.randomFloat(4.0f, 14.0f);

			this.scaleStart = 1.0f;
			this.scaleEnd = RandomUtil.randomFloat(0.5f, 0.95f);

			this.scaleSpeed = (this.scaleEnd - this.scaleStart) / this.scaleDuration;

			// Start in the middle of the view and move towards a random point
			this.offsetStart.set(0.0f, 0.0f, 0.0f);
			// The pan end stays inside half the zoom margin; scaleEnd 0.8 gives offsets within
			// ±0.1, so the zoomed view stays on the image.
			this.offsetEnd.set(
					RandomUtil.randomFloat(-0.5f * (1.0f - this.scaleEnd), 0.5f * (1.0f - this.scaleEnd)), 
					RandomUtil.randomFloat(-0.5f * (1.0f - this.scaleEnd), 0.5f * (1.0f - this.scaleEnd)),
					0.0f);

			// Compute the speed numbers
			this.offsetSpeed.set(
					(this.offsetEnd.x - this.offsetStart.x) / this.scaleDuration, 
					(this.offsetEnd.y - this.offsetStart.y) / this.scaleDuration, 
					0.0f);

			this.scale.set(this.scaleStart, this.scaleStart, 1.0f);
			this.offset.copy(this.offsetStart);
			break;
		case 2:
			// Zoom out
			this.scaleDuration = RandomUtil.randomFloat(4.0f, 14.0f);

			this.scaleStart = RandomUtil.randomFloat(0.5f, 0.95f);
			this.scaleEnd = 1.0f;

			// Compute the speed numbers
			this.scaleSpeed = (this.scaleEnd - this.scaleStart) / this.scaleDuration;

			// Start at a random point and move to the middle of the view
			this.offsetStart.set(
					RandomUtil.randomFloat(-0.5f * (1.0f - this.scaleStart), 0.5f * (1.0f - this.scaleStart)), 
					RandomUtil.randomFloat(-0.5f * (1.0f - this.scaleStart), 0.5f * (1.0f - this.scaleStart)),
					0.0f);

			// We want the image to end up in the middle of the view
			this.offsetEnd.set(0.0f, 0.0f, 0.0f);

			// Compute the speed numbers
			this.offsetSpeed.set(
					(this.offsetEnd.x - this.offsetStart.x) / this.scaleDuration, 
					(this.offsetEnd.y - this.offsetStart.y) / this.scaleDuration, 
					0.0f);

			this.scale.set(this.scaleStart, this.scaleStart, 1.0f);
			this.offset.copy(this.offsetStart);
			break;
		case 3:
			// Pan at a fixed scale
			this.scaleDuration = RandomUtil.randomFloat(4.0f, 14.0f);

			maxYSpan = RandomUtil.randomFloat(0.05f, 0.5f);
			// Pan scale is limited to 1 - maxYSpan so the travel fits inside the margin; maxYSpan
			// 0.3 gives scale 0.5 to 0.7.
			this.scaleStart = this.scaleEnd = RandomUtil.randomFloat(0.5f, 1.0f - maxYSpan);

			this.scaleSpeed = 0.0f;

			// Start at a random offset, split between the two axes
			xPan = RandomUtil.randomFloat(0.0f, 1.0f);
			this.offsetStart.set(
					RandomUtil.randomFloat(maxYSpan * 0.5f, 0.5f * (1.0f - this.scaleStart)) * xPan, 
					RandomUtil.randomFloat(maxYSpan * 0.5f, 0.5f * (1.0f - this.scaleStart)) * (1.0f - xPan),
					0.0f);

			if(RandomUtil.randomBoolean()) {
				this.offsetStart.x *= -1.0f;
			}
			if(RandomUtil.randomBoolean()) {
				this.offsetStart.y *= -1.0f;
			}

			// The end moves toward the centre by maxYSpan along each weighted axis, so a start of
			// +0.2 on x with xPan 1 and span 0.3 ends at -0.1.
			this.offsetEnd.set(
					(this.offsetStart.x >= 0.0f ? this.offsetStart.x - maxYSpan * xPan : this.offsetStart.x + maxYSpan * xPan), 
					(this.offsetStart.y >= 0.0f ? this.offsetStart.y - maxYSpan * (1.0f - xPan) : this.offsetStart.y + maxYSpan * (1.0f - xPan)), 
					0.0f);

			// Compute the speed numbers
			this.offsetSpeed.set(
					(this.offsetEnd.x - this.offsetStart.x) / this.scaleDuration, 
					(this.offsetEnd.y - this.offsetStart.y) / this.scaleDuration, 
					0.0f);

			this.scale.set(this.scaleStart, this.scaleStart, 1.0f);
			this.offset.copy(this.offsetStart);
			break;
		case 4:
			// Zoom and pan
			this.scaleDuration = RandomUtil.randomFloat(4.0f, 14.0f);

			maxYSpan = RandomUtil.randomFloat(0.05f, 0.5f);
			xPan = RandomUtil.randomFloat(0.0f, 1.0f);

			if(RandomUtil.randomBoolean()) {
				// Zooming out
				this.scaleStart = RandomUtil.randomFloat(0.5f, 1.0f - maxYSpan);
				// The scale stays below 1 - maxYSpan in both directions, so the pan span keeps
				// within the margin.
				this.scaleEnd = this.scaleStart + RandomUtil.randomFloat(0.0f, 1.0f - maxYSpan - this.scaleStart);

				this.offsetStart.set(
						RandomUtil.randomFloat(maxYSpan * 0.5f, 0.5f * (1.0f - this.scaleStart)) * xPan, 
						RandomUtil.randomFloat(maxYSpan * 0.5f, 0.5f * (1.0f - this.scaleStart)) * (1.0f - xPan),
						0.0f);
			}
			else {
				// Zooming in
				this.scaleEnd = RandomUtil.randomFloat(0.5f, 1.0f - maxYSpan);
				this.scaleStart = this.scaleEnd + RandomUtil.randomFloat(0.0f, 1.0f - maxYSpan - this.scaleEnd);

				this.offsetStart.set(
						RandomUtil.randomFloat(maxYSpan * 0.5f, 0.5f * (1.0f - this.scaleEnd)) * xPan, 
						RandomUtil.randomFloat(maxYSpan * 0.5f, 0.5f * (1.0f - this.scaleEnd)) * (1.0f - xPan),
						0.0f);
			}

			// Compute the speed numbers
			this.scaleSpeed = (this.scaleEnd - this.scaleStart) / this.scaleDuration;

			// Randomly flip the start direction
			if(RandomUtil.randomBoolean()) {
				// Make the direction negative
				this.offsetStart.x *= -1.0f;
			}
			if(RandomUtil.randomBoolean()) {
				this.offsetStart.y *= -1.0f;
			}

			// Move back towards the center so the image stays on screen
			this.offsetEnd.set(
					(this.offsetStart.x >= 0.0f ? this.offsetStart.x - maxYSpan * xPan : this.offsetStart.x + maxYSpan * xPan), 
					(this.offsetStart.y >= 0.0f ? this.offsetStart.y - maxYSpan * (1.0f - xPan) : this.offsetStart.y + maxYSpan * (1.0f - xPan)), 
					0.0f);

			// Compute the speed numbers
			this.offsetSpeed.set(
					(this.offsetEnd.x - this.offsetStart.x) / this.scaleDuration, 
					(this.offsetEnd.y - this.offsetStart.y) / this.scaleDuration, 
					0.0f);

			this.scale.set(this.scaleStart, this.scaleStart, 1.0f);
			this.offset.copy(this.offsetStart);
			break;
		}
	
	}
	
	@Override
	public void onResume(int type, Bundle extras) {
		this.paused = false;
	}


	protected void readZoomPanPrefs(SharedPreferences prefs) {
		Resources res = this.context.getResources();
		String zoomPan = prefs.getString("pref_zoompan", res.getString(R.string.pref_zoompan_default));
		String [] zpValues = zoomPan.split(",");
		String [] allZPValues = res.getStringArray(R.array.array_zoompansvalues);
		
		// An empty or unknown value leaves no modes, and pickZoomPan then keeps the current mode.
		this.zoomPanModes.clear();
		
		for(int i = 0; i < zpValues.length; i++) {
			for(int j = 0; j < allZPValues.length; j++) {
				if(allZPValues[j].equals(zpValues[i])) {
					if(allZPValues[j].equals("none")) {
						this.zoomPanModes.add(0);
					}
					else if(allZPValues[j].equals("zooms")) {
						this.zoomPanModes.add(1);
						this.zoomPanModes.add(2);
					}
					else if(allZPValues[j].equals("pans")) {
						this.zoomPanModes.add(3);
					}
					else if(allZPValues[j].equals("zoomspans")) {
						this.zoomPanModes.add(4);
					}
				}
			}
		}
	}
	
	// Need to offset the camera's position to match the movement of the wallpaper
	protected void applyCameraOffset(Camera theCamera, float realScale, float scrollOffset) {
		float startWidth = 0.0f;
		float startHeight = 0.0f;
		if(this.fillScreen) {
			if(realScale > getAspectRatio()){
				// Extra horizontal space introduced by a wider image
				float maxY = (float)Math.tan(Camera.fitFovMin(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875) * 2.0f * 100.0f;
				
				// The width needed to fill the height for a wider image, minus the visible width,
				// is the room the camera can scroll.
				float desiredSpace = maxY / this.getAspectRatio() * realScale;
				startWidth = desiredSpace - maxY;
			}
			else {
				// Extra vertical space introduced by a taller image
				float maxX = (float)Math.tan(Camera.fitFov(this.fieldOfView, getAspectRatio()) * 0.5 / 57.2957763671875) * 2.0f * 100.0f;
				
				float desiredSpace = maxX * this.getAspectRatio() / realScale;
				startHeight = desiredSpace - maxX;
			}
		}
		
		// Move the camera across the extra space according to the given position
		float deltaX = startWidth * -0.5f + (startWidth * scrollOffset);
		float deltaZ = startHeight * 0.5f - (startHeight * scrollOffset);
		
		theCamera.setAspectRatio(this.getAspectRatio());
		theCamera.setPerspective(Camera.fitFov(this.fieldOfView, this.getAspectRatio()), 2.0f, 500.0f);
		theCamera.setLookAt(deltaX, 0.0f, deltaZ, deltaX, 100.0f, deltaZ,
				0.0f, 0.0f, 1.0f);
	}
	
	@Override
	public void onImagesParsed(ArrayList<GalleryImage> imageList) {
		// Cache the parsed new image list
		this.images = imageList;

		// Builds a comma list of the selected ids; refreshImageList splits and trims it.
		String imageString = "";
		for(GalleryImage img : this.images) {
			if(img.display) {
				if(!imageString.contentEquals("")) {
					imageString += ",";
				}

				imageString += img.fileName;
			}
		}
		
		SharedPreferences prefs = this.context.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_dynamicimages", imageString);
		// commit() writes the preference at once and calls back this renderer's own listener,
		// which sets needsRefresh.
		editor.commit();
	}

	public void setExternalImages(List<String> imagePaths) {
		// The lock keeps the list from changing while refreshImageList copies it under the same
		// lock.
		synchronized(this) {
			this.externalImageList.clear();
			for(String path : imagePaths) {
				this.externalImageList.add(path);
			}
		}
		
		this.needsRefresh = true;
	}

	@Override
	public void onStart() {
		// Forward to the base class
		super.onStart();
	}
	
	protected void updateScrollOffset(float dt) {
		// Ease the scroll offset towards its target
		this.scrollOffset = this.scrollOffset + (1.75f * dt * (this.targetScrollOffset - this.scrollOffset));
		if(this.isLandscape()) {
			this.fieldOfView = 45.0f;
		}
		else {
			this.fieldOfView = 45.0f;
		}

		applyCameraOffset(this.currentCamera, this.currentScale, this.scrollOffset);
		applyCameraOffset(this.nextCamera, this.nextScale, this.scrollOffset);
	}
	
	@Override
	public void onPause(int type, Bundle extras) {
		this.paused = true;
	}
	
	@SuppressLint("UseSparseArrays")
	protected void readTransitionPrefs(SharedPreferences prefs) {
		if(this.transitionValues.length > 0) {
			Resources res = this.context.getResources();
			String transitionsList = prefs.getString("pref_transitions", res.getString(R.string.pref_transitions_default));
			String [] transitionsArray = transitionsList.split(",");

			// Keys are indices into transitionValues so they match transitionEffects; a name
			// listed twice keeps a single entry.
			this.transitionMap = new HashMap<Integer, String>();

			for(int i = 0; i < transitionsArray.length; i++) {
				for(int j = 0; j < this.transitionValues.length; j++) {
					if(this.transitionValues[j].equals(transitionsArray[i])) {
						this.transitionMap.put(j, this.transitionValues[j]);
					}
				}
			}
		}
		else {
			// Set the transition to the default crossfade
			this.transitionIndex = this.defaultTransitionIndex;
			this.transitionName = "p_crossfade";
		}
	}
	
	@Override
	public void onStop() {
		// Forward to the base class
		super.onStop();
	}

	protected void updateImageMotion(float dt) {
		// The 'unavailable', 'missing', 'downloading' and 'not selected' images don't move
		if(this.currentImage.contentEquals("images_not_selected") || this.currentImage.contentEquals("images_unavailable") 
				|| this.currentImage.contentEquals("image_missing") || this.currentImage.contentEquals("images_downloading")) 
		{
			// Default the image to full view
			this.scale.set(1.0f, 1.0f, 1.0f);
			this.offset.set(0.0f, 0.0f, 0.0f);
		}
		else {
			switch(this.zoomPanMode) {
			default:
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				// Over the last 10% of the duration the speed becomes the remaining distance per
				// second, so the motion closes in and eases to the target.
				if(this.clock.time - this.scaleStartTime > (this.scaleDuration * 0.9f)) {
					// Over the last 10% head straight for the destination
					this.scaleSpeed = this.scaleEnd - this.scale.x;

					this.offsetSpeed.x = this.offsetEnd.x - this.offset.x;
					this.offsetSpeed.y = this.offsetEnd.y - this.offset.y;
					this.offsetSpeed.z = this.offsetEnd.z - this.offset.z;
				}

				// Adjust the scale vector
				this.scale.add(
						this.scaleSpeed * dt,
						this.scaleSpeed * dt,
						0.0f
						);
				// Guard against overshooting the destination scale
				if(((this.scaleStart >= this.scaleEnd) && (this.scale.x < this.scaleEnd))
						|| ((this.scaleStart < this.scaleEnd) && (this.scale.x > this.scaleEnd)))
					this.scale.x = this.scaleEnd;
				// Now check along the second axis
				if(((this.scaleStart >= this.scaleEnd) && (this.scale.y < this.scaleEnd))
						|| ((this.scaleStart < this.scaleEnd) && (this.scale.y > this.scaleEnd)))
					this.scale.y = this.scaleEnd;
				// Move the offset vector
				this.offset.add(
						this.offsetSpeed.x * dt,
						this.offsetSpeed.y * dt,
						0.0f
						);
				// Guard against overshooting the destination offset
				if(((this.offsetStart.x >= this.offsetEnd.x) && (this.offset.x < this.offsetEnd.x))
						|| ((this.offsetStart.x < this.offsetEnd.x) && (this.offset.x > this.offsetEnd.x)))
					this.offset.x = this.offsetEnd.x;
				// Now check along the second axis
				if(((this.offsetStart.y >= this.offsetEnd.y) && (this.offset.y < this.offsetEnd.y))
						|| ((this.offsetStart.y < this.offsetEnd.y) && (this.offset.y > this.offsetEnd.y)))
					this.offset.y = this.offsetEnd.y;
				break;
			}
		}
	}
	
	@Override
	public void onSaveState(int type, Bundle extras) {
	}

	@Override
	public void onSurfaceCreated() {
		// Forward to the base class
		super.onSurfaceCreated();
		
		// Clear to red
		GL20.gl.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
		
		ImageCache.shaders.create("simple", "simple_vs", "simple_ps");
		// Used for rendering smooth blending with color
		ImageCache.shaders.create("animblendedtint", "slideshow_vs", "tint_ps");

		this.pendingInit = true;
	}

	@Override
	public void onError(int type, Bundle extras) {
	}

	@Override
	public synchronized void onDrawFrame() {
		/*
		 * We need to check the time
		 * To pick a new image
		 * Do the fade
		 * See if the image has completed its zoom cycle
		 * Then render
		 */
		this.clock.tick();
		float dt = this.clock.delta;
		
		this.refreshImageList();
		
		this.init();
		// Check for a new image
		this.updateSlideTimer();
		this.updateScrollOffset(dt);
		
		// Is this next effect running a calculated transition?
		if(this.transitionEffects != null && this.transitionEffects[this.transitionIndex] != null) {
			this.transitionEffects[this.transitionIndex].update(dt);
		}
		
		this.updateImageMotion(dt);
		
		// Clear the view
		GL20.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The depth mask is turned off before the clear, so only colour is cleared and the 2D
		// quads are drawn without depth writes.
		GL20.gl.glDepthMask(false);
		GL20.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		// Draw the frame
		drawFrame();
	}
	
	@Override
	public float getFrameRate() {
		return 30.0f;
	}
	
	@Override
	public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String newBlacklist = prefs.getString("image_blacklist", "");
		if(!newBlacklist.contentEquals(this.blacklist)) {
			this.blacklist = newBlacklist;
			// A current id that equals one of the blacklisted ids forces a change.
			if(Arrays.asList(this.blacklist.split(",")).contains(this.currentImage)) {
				// Force change now
				this.lastChangeTime = 0.0f;
			}
		}
		this.needsRefresh = true;
		
		// The preference is parsed as a float; a value that cannot be parsed throws
		// NumberFormatException out of this listener.
		this.imageIntervalSeconds = Float.parseFloat(prefs.getString("pref_imagetime", String.valueOf(4)));
		// fillScreen is read by applyCamera and applyCameraOffset on every frame, so a change
		// shows up at once.
		this.fillScreen = prefs.getBoolean("pref_fillscreen", true);
		
		// Check for updated zoom pan prefs
		this.readZoomPanPrefs(prefs);
		this.readTransitionPrefs(prefs);
		
		// An empty key means the call came from the constructor for the first full read of all
		// preferences.
		if(key.contentEquals("") || key.contentEquals("pref_imagesource")) {
			String newSource = prefs.getString("pref_imagesource", "device");
			if(!newSource.contentEquals(this.imageSource)) {
				this.imageSource = newSource;
			}
		}
	}
	
	// Check for the fade time
	protected void updateSlideTimer() {
		// The timer runs regardless of the number of images;
		// with a single image the same image is simply shown again
		if(!this.currentImage.equals("")) {
			if(this.phase == 0) {
				// See if we need to advance to the next image
				if((this.clock.time - this.lastChangeTime > this.imageIntervalSeconds) &&
						(Math.abs(this.targetScrollOffset - this.scrollOffset) < 0.00001f)) {
					
					// The shader effect starts before the image pick, so it runs from the same
					// switchTime that the fade uses.
					if(this.transitionEffects != null && this.transitionEffects[this.transitionIndex] != null) {
						this.transitionEffects[this.transitionIndex].start();
					}

					// Pick the next image, even if we don't actually need one...
					// That is all handled internally in that function
					this.pickNextImage();
					// Also, apply a new ZOOM PAN
					this.pickZoomPan();
					// Set the current phase to blend
					this.phase = 1;
					this.switchTime = this.clock.time;
				}
			}
			else {
				// Handle the blending phase
				float timeVal = 0.0f;
				if(this.transitionEffects != null && this.transitionEffects[this.transitionIndex] != null) {
					timeVal = this.transitionEffects[this.transitionIndex].getDuration();
				}
				// The blend lasts the shader duration plus the fade; a crossfade has duration 0,
				// so with fadeDuration 1.0 it ends after one second.
				if(this.clock.time - this.switchTime > (timeVal + this.fadeDuration)) {
					// Now reset the fade
					// Pick a new transition too if there are multiple choices
					this.pickNextTransition();
					this.phase = 0;
					this.lastChangeTime = this.clock.time;
				}
			}
		}
	}

	/**
	 * Nothing is drawn while current is empty, which holds only until refreshImageList puts in an
	 * image or a tile.
	 */
	protected synchronized void drawFrame() {
		if(!this.currentImage.equals("")) {
			if(this.phase == 0) {
				this.drawCurrentImage();
			}
			else {
				this.drawCrossfade();
			}
		}
	}

	protected void drawCurrentImage() {
		RenderPass myPass = ImageCache.shaders.get("animblendedtint");

		// This draws the current image
		ImageCache.useRenderPass(myPass);
		// Tint
		myPass.setUniform4f(RenderPass.TINT, 1.0f, 1.0f, 1.0f, 1.0f);
		// Scale and offset
		myPass.setUniformVec3(RenderPass.SCALE, this.scale);
		myPass.setUniformVec3(RenderPass.OFFSET, this.offset);
		// Make sure blending is turned off
		GL20.gl.glDisable(GLES20.GL_BLEND);
		
		// A non-crossfade shader drawn with units 0 and 1 and progress 0 shows only the source
		// image.
		TransitionShader effectA = ImageCache.transitions.get(this.transitionName);
		ImageCache.useCamera(this.currentCamera);
		this.applyCamera(this.currentScale, this.currentImage);
		ImageCache.applyMatrices();
		ImageCache.images.bind(this.currentImage);
		effectA.draw(myPass, 0, 1, 0.0f);
	}
	
	protected void drawCrossfade() {
		RenderPass myPass = ImageCache.shaders.get("animblendedtint");
		
		// This draws the current image
		ImageCache.useRenderPass(myPass);
		
		// Tint
		myPass.setUniform4f(RenderPass.TINT, 1.0f, 1.0f, 1.0f, 1.0f);
		// Scale and offset
		myPass.setUniformVec3(RenderPass.SCALE, this.scale);
		myPass.setUniformVec3(RenderPass.OFFSET, this.offset);
		// Make sure blending is turned off
		GL20.gl.glDisable(GLES20.GL_BLEND);
		
		// timeVal is the length of the shader stage; the alpha fade starts only after it ends.
		float timeVal = 0.0f;
		if(this.transitionEffects != null && this.transitionEffects[this.transitionIndex] != null) {
			timeVal = this.transitionEffects[this.transitionIndex].getDuration();
		}
		
		TransitionShader effectA = ImageCache.transitions.get("p_crossfade");
		ImageCache.useCamera(this.currentCamera);
		this.applyCamera(this.currentScale, this.currentImage);
		ImageCache.applyMatrices();
		ImageCache.images.bind(this.currentImage);
		effectA.draw(myPass, 0, 1, 0.0f);
		// Turn on blending
		GL20.gl.glEnable(GLES20.GL_BLEND);
		GL20.gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// The outgoing image keeps its saved transform
		myPass.setUniformVec3(RenderPass.SCALE, this.scaleBuffer);
		myPass.setUniformVec3(RenderPass.OFFSET, this.offsetBuffer);
		
		// This draws the outgoing image on top
		TransitionShader effectB = ImageCache.transitions.get(this.transitionName);
		ImageCache.useCamera(this.nextCamera);
		this.applyCamera(this.nextScale, this.nextImage);
		ImageCache.applyMatrices();
		ImageCache.images.bind(this.nextImage);
		if(this.transitionEffects != null && this.transitionEffects[this.transitionIndex] != null) {
			if(this.clock.time - this.switchTime > timeVal) {
				// Alpha drops from 1 to 0 over fadeDuration after the shader stage; at timeVal 0.5
				// and fade 1.0, 1.0 s after the switch gives alpha 0.5.
				myPass.setUniform4f(RenderPass.TINT, 1.0f, 1.0f, 1.0f, 1.0f - ((this.clock.time - timeVal - this.switchTime) / this.fadeDuration));
			}
			else {
				myPass.setUniform4f(RenderPass.TINT, 1.0f, 1.0f, 1.0f, 1.0f);
			}
			
			TransitionEffect trEff = this.transitionEffects[this.transitionIndex];
			effectB.draw(myPass, trEff.getSourceUnit(), trEff.getTargetUnit(), trEff.getProgress());
		}
		else {
			// Plain crossfade
			myPass.setUniform4f(RenderPass.TINT, 1.0f, 1.0f, 1.0f, 1.0f - ((this.clock.time - this.switchTime) / this.fadeDuration));
			effectB.draw(myPass, 0, 1, 0.0f);
		}
	}
	
	protected void pickNextImage() {
		// Shuffle the shown images into the pending images list, if there are no pending images
		if(this.pendingImages.size() == 0 && this.shownImages.size() > 0) {
			// Swap them now!
			ArrayList<String> tempList = this.pendingImages;
			this.pendingImages = this.shownImages;
			this.shownImages = tempList;
		}

		// Look for some available images just to get a count
		int totalImages = this.pendingImages.size() + this.shownImages.size();

		if(totalImages > 1) {
			int idx = -1;
			// Pick a random image from the pending images list
			do {
				// Shuffle the shown images into the pending images list, if there are no pending images
				if(this.pendingImages.size() == 0 && this.shownImages.size() > 0) {
					// Swap them now!
					ArrayList<String> tempList = this.pendingImages;
					this.pendingImages = this.shownImages;
					this.shownImages = tempList;
				}
				
				// Images dropped inside the loop can leave fewer than two, and the loop then ends
				// with idx at -1 so the current image is kept.
				if(this.pendingImages.size() + this.shownImages.size() < 2) {
					// Exit the loop if there aren't enough images left now
					break;
				}
				
				// Pick a number from the pending image list now
				idx = RandomUtil.randomInt(0, this.pendingImages.size());
				// Get the image ID we will use
				String imgID = this.pendingImages.get(idx);

				// An unknown image is only dropped when external storage is available,
				// otherwise the storage may simply not be mounted yet
				if(!ImageCache.images.has(imgID)) {
					String extStorageState = Environment.getExternalStorageState();
					if(Environment.MEDIA_MOUNTED.contentEquals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.contentEquals(extStorageState)) {
						// Remove that name from the current list and try again
						this.pendingImages.remove(idx);
						idx = -1;
					}
				}
			} while(idx < 0);

			// Placeholder names and an outgoing image equal to current are never unloaded, since
			// they are shared or still on screen.
			if(this.nextImage.contentEquals(this.currentImage) || this.nextImage.contentEquals("image_missing") 
					|| this.nextImage.contentEquals("images_unavailable") || this.nextImage.contentEquals("images_not_selected")
					|| this.nextImage.contentEquals("images_downloading")) 
			{
				// Nothing to release
			}
			else {
				// Release the outgoing next image; it gets re-loaded if still used
				ImageCache.images.unload(this.nextImage);
			}
			// The current image becomes the outgoing one
			this.nextImage = this.currentImage;
			this.nextScale = this.currentScale;

			if(idx > -1) {
				// Now we set the new current image
				this.currentImage = this.pendingImages.get(idx);
				this.pendingReset = false;

				// Remove the used image
				if(this.pendingImages.size() > 1) {
					// Move it over to the shown images set
					this.pendingImages.remove(idx);
					this.shownImages.add(this.currentImage);
				}
				else { // only one pending image left
					// Flip the lists
					ArrayList<String> tempList = this.pendingImages;
					this.pendingImages = this.shownImages;
					this.shownImages = tempList;
				}

				// Load the image scale object
				if(!this.currentImage.equals(this.nextImage)) {
					ImageCache.images.load(this.currentImage, false, true);
					// Use this particular pointer to save repeated function calls
					ImageInfo imgInfo = ImageCache.images.getInfo(this.currentImage);

					if(imgInfo != null) {
						// Now we fill in what we know
						this.currentScale = imgInfo.getContentScale();
						if(this.currentScale <= 0.0f) {
							this.currentScale = 1.0f;
						}
					}
					else {
						this.currentScale = 1.0f;
					}
				}
			}
		}
		else if(totalImages == 1) {
			// Ok, there is only 1 image
			String imgID = this.pendingImages.get(0);
			// Check for an existing image
			if(ImageCache.images.has(imgID)) {
				if(!imgID.contentEquals(this.nextImage) && !this.nextImage.contentEquals("image_missing") 
						&& !this.nextImage.contentEquals("images_unavailable") && !this.nextImage.contentEquals("images_not_selected")
						&& !this.nextImage.contentEquals("images_downloading")) 
				{
					// Release the outgoing next image
					ImageCache.images.unload(this.nextImage);
				}

				this.nextImage = this.currentImage;
				this.nextScale = this.currentScale;

				if(!imgID.equals(this.currentImage)) {
					// The image is not currently shown, so change to it
					this.currentImage = imgID;
					ImageCache.images.load(this.currentImage, false, true);
					// Use this particular pointer to save repeated function calls
					ImageInfo imgInfo = ImageCache.images.getInfo(this.currentImage);

					if(imgInfo != null) {
						// Now we fill in what we know
						this.currentScale = imgInfo.getContentScale();
						if(this.currentScale <= 0.0f) {
							this.currentScale = 1.0f;
						}
					}
					else {
						this.currentScale = 1.0f;
					}
				}
			}
			else {
				// The image does not exist anymore
				this.nextImage = "image_missing";
				this.currentImage = "image_missing";
				this.currentScale = this.nextScale = this.missingScale;
			}
		}
		// We currently do not do anything when there are zero images
	}
	
	protected void pickZoomPan() {
		// Can we even select anything?
		int numModes = this.zoomPanModes.size();
		// Duplicate modes in the list ("zooms" adds both 1 and 2) still count as separate entries,
		// so a different index can still give the same mode.
		if(numModes > 1) {
			// Picking from numModes - 1 slots and skipping the old index gives a different mode
			// each time; with modes {0,1,2} and old index 1, a draw of 1 becomes 2.
			int idx = RandomUtil.randomInt(0, numModes - 1);
			// Make sure we select something different
			if(idx >= this.zoomPanIndex) {
				idx++;
			}
			
			this.zoomPanIndex = idx;
			this.setZoomPanMode(this.zoomPanModes.get(this.zoomPanIndex));
		}
		else if(numModes == 1) {
			// There is only one mode
			this.zoomPanIndex = 0;
			this.setZoomPanMode(this.zoomPanModes.get(this.zoomPanIndex));
		}
	}
	
	protected void pickNextTransition() {
		if(this.transitionValues.length > 0) {
			// Select a new transition
			int totalTrans = this.transitionMap.size();
			if(totalTrans > 1) {
				// Random position among the selected transitions
				int randomSlot = RandomUtil.randomInt(0, totalTrans - 1);

				// Keep the index of the previous transition
				int prevTransIndex = this.transitionIndex;
				// The default crossfade stays in force if the loop ends without a match, which
				// happens when the previous transition is the last entry the loop reaches.
				this.transitionIndex = this.defaultTransitionIndex;
				this.transitionName = this.transitionValues[this.defaultTransitionIndex];

				int counter = 0;
				for (Map.Entry<Integer, String> entry : this.transitionMap.entrySet()) {
					if(counter == randomSlot) {
						// Skip the previous transition
						if(entry.getKey() != prevTransIndex) {
							this.transitionIndex = entry.getKey();
							this.transitionName = entry.getValue();
							break;
						}
						else {
							randomSlot++;
						}
					}

					counter++;
				}

				// A newly chosen shader transition is reset and prepared here so it starts fresh
				// on the next image change.
				if(this.transitionEffects != null && this.transitionEffects[this.transitionIndex] != null) {
					this.transitionEffects[this.transitionIndex].reset();
					this.transitionEffects[this.transitionIndex].prepare();
				}
			}
			else if(totalTrans == 1) {
				// Statically select the only allowed transition
				this.transitionIndex = this.defaultTransitionIndex;
				this.transitionName = this.transitionValues[this.defaultTransitionIndex];

				// The only map entry is taken; if the map is empty, the default crossfade set
				// above stays in force.
				for (Map.Entry<Integer, String> entry : this.transitionMap.entrySet()) {
					this.transitionIndex = entry.getKey();
					this.transitionName = entry.getValue();
					break;
				}

				if(this.transitionEffects != null && this.transitionEffects[this.transitionIndex] != null) {
					this.transitionEffects[this.transitionIndex].reset();
					this.transitionEffects[this.transitionIndex].prepare();
				}
			}
		}
	}
	
	//This checks all the image settings
	protected void refreshImageList() {
		if(this.needsRefresh) {
			// The flag is cleared before the rebuild, so a preference change arriving during it
			// sets it again and causes one more refresh next frame.
			this.needsRefresh = false;

			SharedPreferences prefs = this.context.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
			String sourceType = prefs.getString("pref_imagesource", "device");
			this.sourceType = sourceType;

			// The blacklist applies only to the dynamic source; device paths are never filtered.
			String [] blacklistItems = {};

			// Keep a copy of the previous shown list
			ArrayList<String> prevShown = this.shownImages;
			// Clean out the previous selections
			this.pendingImages.clear();
			// Create a new shown image list
			this.shownImages = new ArrayList<String>();

			if(sourceType.contentEquals("device")) {
				// Copy in the device image list
				synchronized (this) {
					// We will limit the total images selected to just 20
					int counter = 0;
					for(String imagePath : this.externalImageList) {
						if(counter >= 20) {
							break;
						}

						counter++;
						if(prevShown.contains(imagePath)) {
							// This one was shown last
							// Put it in the current shown list
							this.shownImages.add(imagePath);
						}
						else {
							this.pendingImages.add(imagePath);
						}
					}	
				}
			}
			else {
				// Use the stored dynamic image list
				String dynamicImages = prefs.getString("pref_dynamicimages", "");

				boolean doBlacklist = false;
				if(this.blacklist != null && !this.blacklist.contentEquals("")) {
					blacklistItems = this.blacklist.split(",");
					if(blacklistItems.length > 0) {
						doBlacklist = true;
					}
				}

				if(!dynamicImages.equals("")) {
					String [] dynamicImageArray = dynamicImages.split(",");
					int counter = 0;
					// Copy in the dynamic image list
					for(int i = 0; i < dynamicImageArray.length; i++) {
						String curStr = dynamicImageArray[i].trim();
						if(!curStr.equals("")) {
							// We will limit the total images selected to just 20
							if(counter >= 20) {
								break;
							}
							counter++;

							boolean blacklisted = false;
							if(doBlacklist) {
								for(int j = 0; j < blacklistItems.length; j++) {
									if(curStr.contentEquals(blacklistItems[j].trim())) {
										// Blacklisted, don't include this option
										blacklisted = true;
										break;
									}
								}
							}

							if(!blacklisted) {		
								if(prevShown.contains(curStr)) {
									// this one was shown last
									// Put it in the current shown list
									this.shownImages.add(curStr);
								}
								else {
									// Copy it into the pending images
									this.pendingImages.add(curStr);
								}
							}
						}
					}
				}
			}

			// Total number of images available for showing
			// After checking for the blacklist!
			if(this.pendingImages.size() == 0 && this.shownImages.size() > 0) {
				ArrayList<String> tempList = this.pendingImages;
				this.pendingImages = this.shownImages;
				this.shownImages = tempList;
			}
			
			if(this.pendingImages.size() > 0) {
				// Images are chosen here only on the first fill; later refreshes keep the current
				// image and let the slide timer pick from the rebuilt lists.
				if(this.currentImage.equals("")) {
					// Choose next and current images
					if(this.pendingImages.size() > 1) {
						// Select the next image, then the current image
						int indexValue = RandomUtil.randomInt(0, this.pendingImages.size());
						this.nextImage = this.pendingImages.get(indexValue);
						this.pendingImages.remove(indexValue);
						this.shownImages.add(this.nextImage);

						indexValue = RandomUtil.randomInt(0, this.pendingImages.size());
						this.currentImage = this.pendingImages.get(indexValue);
						if(this.pendingImages.size() > 1) {
							this.pendingImages.remove(indexValue);
							this.shownImages.add(this.currentImage);
						}
						else { // only one pending image left
							// Flip the lists
							ArrayList<String> tempList = this.pendingImages;
							this.pendingImages = this.shownImages;
							this.shownImages = tempList;
						}
					}
					else if(this.shownImages.size() > 0) {
						this.nextImage = this.shownImages.get(RandomUtil.randomInt(0, this.shownImages.size()));
						this.currentImage = this.pendingImages.get(0);
						// Flip the lists
						ArrayList<String> tempList = this.pendingImages;
						this.pendingImages = this.shownImages;
						this.shownImages = tempList;
					}
					else {
						// With exactly one image, current and next are the same name, and
						// loadImageScales then copies currentScale into nextScale.
						this.nextImage = this.pendingImages.get(0);
						this.currentImage = this.nextImage;
					}
				}
			}
			else {
				// No images, or all are blacklisted
				this.nextImage = "";
				this.currentImage = "";
			}

			// A placeholder is also shown when a current image exists but the pending list is
			// empty after the swap above, which happens only when both lists are empty.
			if(this.currentImage.equals("") || this.pendingImages.size() == 0) {
				// Show one of the placeholder images
				if(this.sourceType.contentEquals("device")) {
					// Check whether the device has any images at all
					boolean hasImages = false;

					ContentResolver cr = this.context.getContentResolver();
					// Which columns from the database to return
					String[] cursorColumns = {
							MediaColumns.DATA,
							BaseColumns._ID
					};

					// Only the row count is read, so the cursor is closed right away; a null
					// cursor leaves hasImages false and shows the "unavailable" tile.
					Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursorColumns, null, null, MediaColumns._ID);
					if(cur != null) {
						hasImages = cur.getCount() > 0;
						cur.close();
					}

					this.phase = 0;
					this.lastChangeTime = this.clock.time;

					if(hasImages) {
						// No images selected
						this.nextImage = "images_not_selected";
						this.currentImage = "images_not_selected";
						this.currentScale = this.nextScale = this.notSelectedScale;
					}
					else {
						// Show the 'No Images Available' tile
						this.nextImage = "images_unavailable";
						this.currentImage = "images_unavailable";
						this.currentScale = this.nextScale = this.unavailableScale;
					}
				}
				else {
					// Show the 'downloading' tile
					this.nextImage = "images_downloading";
					this.currentImage = "images_downloading";
					this.currentScale = this.nextScale = this.downloadingScale;
				}
			}
		}
	}

	public String getCurrentImage() {
		return this.currentImage;
	}

	// The feed subscription is followed by WallpaperService; the renderer only reads the image list.
	@Override
	public void onSubscribed(int feedId, Bundle request) {
	}

	@Override
	public void onSubscribeFailed(int feedId, Bundle request) {
	}

	@Override
	public void onUnsubscribed(int feedId, Bundle request) {
	}

	@Override
	public void onUnsubscribeFailed(int feedId, Bundle request) {
	}
	
	
}
