package net.cyvovia.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.cyvovia.image.LCApplicationImage;
import net.cyvovia.manifest.FontUtilities;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestManager;

/**
 *         This is a simple implementation of a button bar as a ViewGroup of
 *         image views so that we can handle touches on the various panels
 */
class LCTabBar extends ViewGroup implements View.OnClickListener {

	
    private static final String LOG_TAG = "LCTabBar";

    private static final String TABBAR_BACKGROUND = "tabbarbackground";

    /**
     * This is a small extension to the ImageView View to allow the tabs to
     * carry and index which is used to find the tab which should be selected.
     */
    private class IndexedImageView extends ImageView {
        /**
         * The position of the tab in tabItems, used by onClick to select that tab.
         */
        int index;

        public IndexedImageView(Context context, int aIndex) {
            super(context);
            index = aIndex;
        }
    }

    private Context context;
    private LCTabView parent;
    private LinkedList<LCTabItem> tabItems = new LinkedList<LCTabItem>();
    private Map<LCTabItem, Bitmap> selectedImages = new HashMap<LCTabItem, Bitmap>();
    private Map<LCTabItem, Bitmap> notSelectedImages = new HashMap<LCTabItem, Bitmap>();
    private LCTabItem currentTab = null;

    public LCTabBar(Context aContext, LCTabView aParent) {
        super(aContext);
        context = aContext;
        parent = aParent;
        setPadding(0, 0, 0, 0);
    }

    /**
     * Both images must exist in the manifest as LCApplicationImage entries; bitmaps are cached per
     * tab item here.
     */
    void addTab(LCTabItem lcTabItem) {
        tabItems.add(lcTabItem);
        Manifest manifest = ManifestManager.getManifest();
        LCApplicationImage selectedImage = ((LCApplicationImage) manifest
                .getDisplayable(lcTabItem.tabSelectedImage));
        selectedImages.put(lcTabItem, selectedImage.getImage());
        LCApplicationImage notSelectedImage = ((LCApplicationImage) manifest
                .getDisplayable(lcTabItem.tabNotSelectedImage));
        notSelectedImages.put(lcTabItem, notSelectedImage.getImage());
    }

    /**
     * Layout is extremely simple. We can consider the buttons to be evenly
     * spaced so we use a single calculation based on the width of the tabbar
     * divided by the tab count.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All children are rebuilt on every layout pass, which is how a changed selection or badge
        // gets redrawn.
        removeAllViews();
        int width = r - l;
        int height = b - t;

        // The background is optional; identifier 0 means no drawable with that name was found.
        int backgroundId = context.getResources().getIdentifier(TABBAR_BACKGROUND, "drawable",
                                                          context.getPackageName());
        if (backgroundId != 0) {
            ImageView background = new ImageView(context);
            background.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), backgroundId));
            background.setAdjustViewBounds(true);
            background.setScaleType(ImageView.ScaleType.FIT_XY);
            background.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            background.layout(0, 0, width, height);
            addView(background);
        }

        // the button width will be evenly divided across the width of the TabBar
        int buttonWidth = width / tabItems.size();

        int i = 0;
        int left = 0;
        for (LCTabItem tabItem : tabItems) {
            // For each button we resize and set the bitmap appropriately (based on selection)
            IndexedImageView view = new IndexedImageView(context, i);
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, height));
            // Compared by identity against the tab chosen in setCurrentTab.
            if (tabItem == currentTab) {
                view.setImageBitmap(selectedImages.get(tabItem));
            }
            else {
                view.setImageBitmap(notSelectedImages.get(tabItem));
            }
            view.setOnClickListener(this);
            addView(view);
            view.layout(left, 0, left + buttonWidth, height);

            // A null or empty badge value draws no badge.
            if ((tabItem.badgeValue != null) && (tabItem.badgeValue.length() > 0)) {
                TextView badgeView = new TextView(context);
                badgeView.setText(tabItem.badgeValue);
                badgeView.setTextColor(0xFFFFFFFF);
                if (FontUtilities.fontExists("helvetica-bold")) {
                    badgeView.setTypeface(FontUtilities.pickTypeFace("helvetica-bold"));
                }

                badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                badgeView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                GradientDrawable gradDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF255779,
                                0xFF3E7492, 0xFFA6C0CD });
                gradDrawable.setCornerRadius(20);
                badgeView.setBackgroundDrawable(gradDrawable);

                final float scale = context.getResources().getDisplayMetrics().density;
                // Converts 2 dp to pixels, rounded; at density 1.5 this gives (int)(3.5) = 3 px.
                int paddingPixels = (int) (2.0f * scale + 0.5f);
                badgeView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
                badgeView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The badge is measured with the button's size as an upper bound, then pinned to
                // the top-left corner of its button.
                badgeView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.AT_MOST),
                                  MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                addView(badgeView);
                badgeView.layout(left, 0, left + badgeView.getMeasuredWidth(),
                                 badgeView.getMeasuredHeight());
            }

            i++;
            left += buttonWidth;
        }
    }

    /**
     * The height that fits the tallest image aspect ratio across all tab images, capped at 15% of
     * the available height.
     */
    public int getRequestedHeightForDimensions(int width, int height) {
        float biggestRatio = 0f;
        for (Bitmap image : selectedImages.values()) {
            float ratio = (float) image.getHeight() / (float) image.getWidth();
            if (ratio > biggestRatio) {
                biggestRatio = ratio;
            }
        }
        for (Bitmap image : notSelectedImages.values()) {
            float ratio = (float) image.getHeight() / (float) image.getWidth();
            if (ratio > biggestRatio) {
                biggestRatio = ratio;
            }
        }
        // For example, width 480, 4 tabs and a tallest ratio of 0.5 give 480 * 0.5 / 4 = 60 px;
        // with height 800 the cap is 120, so 60 is used.
        int preferredHeight = (int) (width * biggestRatio) / tabItems.size();
        if (preferredHeight > ((int) (height * .15f))) {
            preferredHeight = (int) (height * .15f);
        }
        return preferredHeight;
    }

    /**
     * If one of the sub-views gets clicked on, it will be an IndexedImageView.
     * That will be used to find the tab that should be the current view and
     * move the tabView to that tab
     */
    @Override
    public void onClick(View v) {
        // Only IndexedImageView children get this listener, so the cast holds.
        IndexedImageView imageView = (IndexedImageView) v;
        try {
        	parent.setCurrentTab(imageView.index);
        } catch (ManifestException me) {
        	Log.w(LOG_TAG,"onClick",me);
        }
    }

    public void setCurrentTab(int tabIndex) throws ManifestException {
        // Out-of-range indexes are rejected before the selection changes.
        if (tabIndex < 0 || tabIndex >= tabItems.size()) {
            throw new ManifestException("The tabIndex: " + tabIndex + " is out of bounds");
        }
        currentTab = tabItems.get(tabIndex);
        // Layout rebuilds the buttons, so requesting it is what shows the new selection.
        requestLayout();
    }

}
