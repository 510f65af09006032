/*
 * Holds the camera settings and builds the projection, view and combined view-projection matrices
 * only when they are asked for. Each setter stores new values and marks the matching dirty flag
 * only when a value differs; setProjectionType marks everything dirty each time it is called. Each
 * getter rebuilds its matrix first if it is dirty, and each rebuild also recomputes the combined
 * product from both current matrices. The protected changed flag is raised by every setter that
 * changes something and is never cleared here, so whatever reads it must reset it.
 */
package valrarix._engine30;

public class Camera
{

	private final Matrix2 projection = new Matrix2();
	private final Matrix2 view = new Matrix2();
	private final Matrix2 viewProjection = new Matrix2();
	private boolean projectionDirty = true;
	private boolean viewDirty = true;
	protected boolean changed;
	/**
	 * 0 selects the orthographic frustum bounds below; any other value selects a perspective built
	 * from fovy, aspectRatio, nearPlane and farPlane.
	 */
	private int projectionType = 0;
	private float fovy = 60.0f;
	private float nearPlane = 1.0f;
	private float farPlane = 1000.0f;
	/**
	 * Default is 9/16 = 0.5625, which is used until setAspectRatio supplies a real ratio.
	 */
	private float aspectRatio = 9.0f / 16.0f;
	private float frustumLeft = -1.0f;
	private float frustumRight = 1.0f;
	private float frustumBottom = -1.0f;
	private float frustumTop = 1.0f;
	private float frustumNear = 0.0f;
	private float frustumFar = 1.0f;
	private final Vec3 eye = new Vec3();
	private final Vec3 center = new Vec3(0, 1, 0);
	private final Vec3 up = new Vec3(0, 0, 1);
	private boolean matrixDirty = true;

	public Camera(int _projectionType)
	{
		setProjectionType(_projectionType);
	}

	/**
	 * Returns the fov adjusted for the aspect ratio.
	 * Adjustment is made only if the screen is wide. Tall screens are unchanged.
	 */
	public static float fitFov(final float base, final float aspect)
	{
		// Example: base 60 with aspect 2 gives tan(30°) = 0.577, divided by 2 gives 0.289, and
		// twice its atan gives about 32.2°. An aspect of exactly 1 returns base unchanged.
		return aspect > 1 ? toVerticalFov(base, aspect) : base;
	}

	/**
	 * Returns the fov adjusted for the aspect ratio.
	 * Adjustment is made only if the screen is tall. Wide screens are unchanged.
	 */
	public static float fitFovMin(final float base, final float aspect)
	{
		return aspect < 1 ? toHorizontalFov(base, aspect) : base;
	}

	public static float toVerticalFov(final float horizontalFov, final float aspect)
	{
		// Scales the tangent of the half-angle by 1/aspect, because field-of-view angles are
		// related through tangents and not linearly.
		return (float)(2 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(horizontalFov / 2.0)) / aspect)));
	}

	public static float toHorizontalFov(final float verticalFov, final float aspect)
	{
		// Example: vertical 60 with aspect 0.5 gives tan(30°) × 0.5 = 0.289, and twice its atan
		// gives about 32.2°.
		return (float)(2 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(verticalFov / 2.0)) * aspect)));
	}

	private void updateProjection()
	{
		if (projectionType == 0) projection.setOrtho(frustumLeft, frustumRight, frustumBottom, frustumTop, frustumNear, frustumFar);
		else projection.setPerspective(fovy, aspectRatio, nearPlane, farPlane);

		// The product is rebuilt here because it depends on the projection that was just replaced.
		Matrix2.multiply(viewProjection, projection, view);

		projectionDirty = false;
	}

	private void updateView()
	{
		view.setLookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);

		// This uses the projection as it is now, which may still be stale; getViewProjection then
		// runs updateProjection, which recomputes the product again.
		Matrix2.multiply(viewProjection, projection, view);

		viewDirty = false;
	}

	public Matrix2 getView()
	{
		if (viewDirty) updateView();

		return view;
	}

	public void setAspectRatio(final float _aspectRatio)
	{
		// Exact float comparison, so setting the same value again keeps the cached projection.
		if (aspectRatio != _aspectRatio)
		{
			projectionDirty = true;
			changed = true;
			aspectRatio = _aspectRatio;
		}
	}

	public void setPerspective(final float _fovy, final float _nearPlane, final float _farPlane)
	{
		if (fovy != _fovy || nearPlane != _nearPlane || farPlane != _farPlane)
		{
			projectionDirty = true;
			changed = true;
			fovy = _fovy;
			nearPlane = _nearPlane;
			farPlane = _farPlane;
		}
	}

	public void setLookAt(final float eyex, final float eyey, final float eyez, final float centerx, final float centery, final float centerz, final float upx, final float upy, final float upz)
	{
		if (eye.x != eyex || eye.y != eyey || eye.z != eyez || center.x != centerx || center.y != centery || center.z != centerz || up.x != upx || up.y != upy || up.z != upz)
		{
			eye.x = eyex;
			eye.y = eyey;
			eye.z = eyez;
			center.x = centerx;
			center.y = centery;
			center.z = centerz;
			up.x = upx;
			up.y = upy;
			up.z = upz;
			viewDirty = true;
			matrixDirty = true;
			changed = true;
		}
	}

	public void setProjectionType(final int _type)
	{
		// Every dirty flag is set even when the type is unchanged, so the next getter always
		// rebuilds.
		projectionType = _type;
		viewDirty = true;
		projectionDirty = true;
		matrixDirty = true;
		changed = true;
	}

	public Matrix2 getProjection()
	{
		if (projectionDirty) updateProjection();

		return projection;
	}

	public Matrix2 getViewProjection()
	{
		// When both matrices are dirty the product is computed twice, and the second pass sees
		// both fresh matrices.
		if (viewDirty) updateView();
		if (projectionDirty) updateProjection();

		return viewProjection;
	}

}
