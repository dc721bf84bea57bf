/*
 * Builds a solid-color ShapeDrawable with rounded corners from a RoundRectShape, and the chosen
 * ROUND_TYPE picks which corners get the radius. Both constructors store color, radius and type,
 * then call init, which builds the shape and paint color from those fields.
 */
package im.getsocial.sdk.UI.components;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class RoundedDrawable extends ShapeDrawable {

	public enum ROUND_TYPE {ROUNDED, ROUNDED_TOP, ROUNDED_BOTTOM, ROUNDED_LEFT, ROUNDED_RIGHT, NONE};

	private int color;
	private float radius;
	/**
	 * Default for the two-argument constructor, which rounds all four corners.
	 */
	private ROUND_TYPE type = ROUND_TYPE.ROUNDED;

	public RoundedDrawable(int color, float radius, ROUND_TYPE type) {
		this.color = color;
		this.type = type;
		this.radius = radius;

		// Must come after the fields are set, because init and generateRadii read type, radius and
		// color.
		init();
	}

	public RoundedDrawable(int color, float radius) {
		this.color = color;
		this.radius = radius;

		init();
	}

	private void init() {
		setShape(new RoundRectShape(generateRadii(type), null, null));
		getPaint().setColor(color);
	}

	private float[] generateRadii(ROUND_TYPE type) {
		// Eight zero radii, square corners, unless a rounded type sets them.
		float[] outerRadii = new float[8];

		// RoundRectShape takes x,y radius pairs clockwise from the top-left corner. With radius 6,
		// ROUNDED_TOP gives {6,6,6,6,0,0,0,0}, so only the two top corners curve, and NONE keeps
		// the all-zero array.
		switch (type) {
			case ROUNDED:
				outerRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
				break;

			case ROUNDED_TOP:
				outerRadii = new float[] {radius, radius, radius, radius, 0, 0, 0, 0};
				break;

			case ROUNDED_BOTTOM:
				outerRadii = new float[] {0, 0, 0, 0, radius, radius, radius, radius};
				break;

			case ROUNDED_RIGHT:
				outerRadii = new float[] {0, 0, radius, radius, radius, radius, 0, 0};
				break;

			case ROUNDED_LEFT:
				outerRadii = new float[] {radius, radius, 0, 0, 0, 0, radius, radius};
				break;

			default:
				break;
		}

		return outerRadii;
	}
}
