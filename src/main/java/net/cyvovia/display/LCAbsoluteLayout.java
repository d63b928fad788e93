/*
 * Absolute layout that places children by logical manifest coordinates rather than pixels.
 * LayoutParams stores the logical values (lcX, lcY, lcWidth, lcHeight) and converts them to
 * pixels. Each pixel value is the root view's size times the logical value over ManifestUtils'
 * assumed frame size, times an aspect multiplier. The conversion runs when params are built and
 * again for every such child on each size change.
 */
package net.cyvovia.display;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.root.RootStub;

public class LCAbsoluteLayout extends AbsoluteLayout {
	
	public LCAbsoluteLayout(Context context)
	{
		super( context );
	}

	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// Scaling uses the root view's size, not the w and h passed to this layout.
		int tabContentH = RootStub.getInstance().getRootView().getHeight(); //this takes into account the bottom of the device and that the tab layout isn't full screen
		int tabContentW = RootStub.getInstance().getRootView().getWidth();//this takes into account the bottom of the device
		
		//Rescale the UI objects to the screen size
		for (int i=0; i<this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			// Only children carrying LCAbsoluteLayout.LayoutParams are rescaled; any other child
			// keeps its pixel params.
			if (child.getLayoutParams() instanceof LCAbsoluteLayout.LayoutParams) {
				LCAbsoluteLayout.LayoutParams layoutParams = (LCAbsoluteLayout.LayoutParams) child.getLayoutParams();		
				// pixel = rootSize * (logical / assumedFrame) * multiplier. For example, a logical
				// width equal to the assumed frame width, with a multiplier of 1, spans the root
				// view's full width.
				int width = (int)(tabContentW * (layoutParams.lcWidth/ ManifestUtils.ASSUMED_FRAME_WIDTH)*ManifestUtils.X_ASPECT_MULTIPLIER);
				int height = (int)(tabContentH * (layoutParams.lcHeight / ManifestUtils.ASSUMED_FRAME_HEIGHT)*ManifestUtils.Y_ASPECT_MULTIPLIER);
				int x = (int) (tabContentW * (layoutParams.lcX / ManifestUtils.ASSUMED_FRAME_WIDTH)*ManifestUtils.X_ASPECT_MULTIPLIER);
				int y = (int) (tabContentH * (layoutParams.lcY / ManifestUtils.ASSUMED_FRAME_HEIGHT)*ManifestUtils.Y_ASPECT_MULTIPLIER);
				// EXACTLY specs force the child to measure at the computed pixel size.
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				// The params object is updated in place rather than replaced with setLayoutParams.
				layoutParams.x = x;
				layoutParams.y = y;
				layoutParams.height = height;
				layoutParams.width = width;
			}
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}



	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		/**
		 * Built once, when the class loads, so RootStub.getInstance() must already be available
		 * then. Its pixel size comes from the display metrics rather than the root view.
		 */
		public static final LCAbsoluteLayout.LayoutParams fullScreenLayout;
		public int lcWidth = 0;
		public int lcHeight = 0;
		public int lcX = 0;
		public int lcY = 0;

		static {
			fullScreenLayout = new LCAbsoluteLayout.LayoutParams(0, 0, 0, 0);
			fullScreenLayout.lcWidth = 320;
			fullScreenLayout.lcHeight = 460;
			fullScreenLayout.lcX = 0;
			fullScreenLayout.lcY = 0;
			fullScreenLayout.width = (int) (RootStub.getInstance().getResources().getDisplayMetrics().widthPixels * ManifestUtils.X_ASPECT_MULTIPLIER + 0.5f);
			// Adding 0.5f before the int cast rounds the scaled pixel count to the nearest whole
			// pixel.
			fullScreenLayout.height = (int) (RootStub.getInstance().getResources().getDisplayMetrics().heightPixels * ManifestUtils.Y_ASPECT_MULTIPLIER + 0.5f);
			fullScreenLayout.x = 0;
			fullScreenLayout.y = 0;
		}

		public LayoutParams(int aLCWidth, int aLCHeight, int aLCX, int aLCY) {
			// Pixel values are derived from the root view's current size. Before the root is laid
			// out, its size reads 0, so the result is 0 until onSizeChanged recomputes it.
			super(0,0,0,0);
			lcWidth = aLCWidth;
			lcHeight = aLCHeight;
			lcX = aLCX;
			lcY = aLCY;

			int tabContentH = RootStub.getInstance().getRootView().getHeight(); //this takes into account the bottom of the device and that the tab layout isn't full screen
			int tabContentW = RootStub.getInstance().getRootView().getWidth();//this takes into account the bottom of the device

			width = (int) (tabContentW * (aLCWidth / ManifestUtils.ASSUMED_FRAME_WIDTH)*ManifestUtils.X_ASPECT_MULTIPLIER);
			height = (int) (tabContentH * (aLCHeight / ManifestUtils.ASSUMED_FRAME_HEIGHT)*ManifestUtils.Y_ASPECT_MULTIPLIER);
			x = (int) (tabContentW * (aLCX / ManifestUtils.ASSUMED_FRAME_WIDTH)*ManifestUtils.X_ASPECT_MULTIPLIER);
			y = (int) (tabContentH * (aLCY / ManifestUtils.ASSUMED_FRAME_HEIGHT)*ManifestUtils.Y_ASPECT_MULTIPLIER);
		}
	}
}
