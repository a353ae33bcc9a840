// Stand-in for rmn.androidscreenlibrary.ASSL (a screen-scaling library no registry serves): scales layouts drawn in pixels for a 720x1184 screen to the device's screen.
package rmn.androidscreenlibrary;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ASSL {

	private static float xScale = 1f;
	private static float yScale = 1f;

	/** Views and layout params already scaled, so that scaling a tree twice changes nothing. */
	private static final Set<Object> scaled = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	/**
	 * Sets the scales from the screen against the design size and scales the root's tree. The
	 * boolean is accepted as callers pass it and changes nothing here.
	 */
	public ASSL(Activity activity, ViewGroup root, int designHeight, int designWidth, boolean flag) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		xScale = metrics.widthPixels / (float) designWidth;
		yScale = metrics.heightPixels / (float) designHeight;
		DoMagic(root);
	}

	public static float Xscale() {
		return xScale;
	}

	public static float Yscale() {
		return yScale;
	}

	/**
	 * Scales the view and its children: pixel sizes, margins, paddings and text sizes.
	 */
	public static void DoMagic(View view) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null && scaled.add(params)) {
			if (params.width > 0) {
				params.width = (int) (params.width * xScale);
			}
			if (params.height > 0) {
				params.height = (int) (params.height * yScale);
			}
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				margins.leftMargin = (int) (margins.leftMargin * xScale);
				margins.rightMargin = (int) (margins.rightMargin * xScale);
				margins.topMargin = (int) (margins.topMargin * yScale);
				margins.bottomMargin = (int) (margins.bottomMargin * yScale);
			}
			view.setLayoutParams(params);
		}
		if (scaled.add(view)) {
			view.setPadding((int) (view.getPaddingLeft() * xScale), (int) (view.getPaddingTop() * yScale),
					(int) (view.getPaddingRight() * xScale), (int) (view.getPaddingBottom() * yScale));
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * xScale);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				DoMagic(group.getChildAt(i));
			}
		}
	}

	/**
	 * Called when the activity is destroyed: lets go of the drawables of the view tree so that they
	 * no longer hold the views.
	 */
	public static void closeActivity(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			((ImageView) view).getDrawable().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				closeActivity(group.getChildAt(i));
			}
		}
	}
}
