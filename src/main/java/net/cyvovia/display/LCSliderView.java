/*
 * Wraps a SeekBar as a 0 to 100 slider whose position travels as a fraction string. Set-value
 * events and setDataObject parse a string such as "0.46" into progress 46, kept in a field so it
 * survives until a view exists; when the user releases the thumb the position goes out under
 * valueChangeEvent as "0.46". loadUIViewForManifest builds the SeekBar and asks the manifest's
 * images for thumb and track bitmaps, with this object as their delegate. receiveImage scales each
 * bitmap to the screen and, once both track images are in, installs them as a layered progress
 * drawable whose clipped top layer follows the progress.
 */
package net.cyvovia.display;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.SeekBar;

import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.cyvovia.image.LCImage;
import net.cyvovia.image.LCImageDelegate;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCSliderView implements LCDisplayable, LCImageDelegate, SeekBar.OnSeekBarChangeListener
{
	private static final String LOG_TAG = "LCSliderView";
	/**
	 * Top of the SeekBar range, so progress is a percentage and a fraction f maps to (int)(100 * f
	 * + 0.5).
	 */
	private static final int SLIDER_MAX = 100;
	
	private int width = 0;
	private int height = 0;

	private String sliderImage;
	private String minimumTrackImage;
	private String maximumTrackImage;
	private List<String> setValueEventNames = new LinkedList<String>();
	private String valueChangeEvent; // fires string: "%.02f" % (fvalue)
	private String displayableId;
	
	private SeekBar view;
	/**
	 * Clipped track layer whose level follows progress; null until its image arrives.
	 */
	private ClipDrawable minimumDrawable = null;
	private BitmapDrawable maximumDrawable = null;
	private LCAbsoluteLayout.LayoutParams layout = null;
	/**
	 * Last requested position, 0 to 100 for fractions from 0 to 1; kept while there is no view and
	 * reapplied by onShow.
	 */
	private int progress = 0;

	private final NotificationFunction setValueFunction = new NotificationFunction() {
		public void handleNotification(NotificationFunction.LCNotification notification)
		{
			// Contents that are not a String are ignored.
			if (notification.eventContents instanceof String)
			{
				float fraction = Float.parseFloat((String)notification.eventContents);
				// Rounds half up: "0.125" gives 12.5 + 0.5 = 13.0, so progress 13.
				LCSliderView.this.progress = (int)(SLIDER_MAX * fraction + 0.5f);
				
				if (LCSliderView.this.view != null)
				{
					// Applied at once when the view exists; otherwise loadUIViewForManifest or
					// onShow applies the stored value later.
					LCSliderView.this.view.setProgress(LCSliderView.this.progress);
				}
			}
		}

		public String getDestinationId() { return displayableId; }
		public String getDestinationClass() { return "LCSliderView"; }
	};
	
	public LCSliderView() { }
	
	public void initialize(JSONObject properties, String displayableId)
		throws ManifestException
	{
		try
		{
			this.displayableId = displayableId;
			width = properties.getInt("w");
			height = properties.getInt("h");
			
			sliderImage = properties.optString("sliderImage", null);
			minimumTrackImage = properties.optString("minimumTrackImage", null);
			maximumTrackImage = properties.optString("maximumTrackImage", null);
			
			valueChangeEvent = properties.optString("valueChangeEvent", null);
			JSONArray aSetValueEventNames = properties.optJSONArray("setValueEventNames");
			if (aSetValueEventNames != null)
			{
				for (int i = 0; i < aSetValueEventNames.length(); ++i)
				{
					String setValueEventName = aSetValueEventNames.getString(i);
					setValueEventNames.add(setValueEventName);
				}
			}
		}
		catch (JSONException jsone)
		{
			throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
		}
	}
	
	public boolean isValid()
	{
		// Only rejects negative sizes; a missing w or h has already failed initialize.
		return height >= 0 && width >= 0;
	}
	
	public void registerEventsForManifest(Manifest manifest, String displayableId)
		throws ManifestException
	{
		Iterator<String> iterator = setValueEventNames.iterator();
		while (iterator.hasNext())
		{
			String setValueEventName = iterator.next();
			LCNotificationCenter.getDefault().addMessageFunction(setValueEventName, this.setValueFunction);
		}
	}
	
	public View loadUIViewForManifest(Manifest manifest)
		throws ManifestException
	{
		// A reused view is reset to 0 rather than to the stored progress; onShow reapplies the
		// stored value when it is called.
		if (this.view != null) {
			this.view.setProgress(0);
			return this.view;
		}

		// set up the views
		this.view = new SeekBar(RootStub.getInstance());
		this.layout = new LCAbsoluteLayout.LayoutParams(width, height, 0, 0);
		this.view.setLayoutParams(this.layout);
		
		if (this.sliderImage != null)
		{
			// Each id is looked up as an LCImage displayable with this object as delegate;
			// receiveImage matches the id it is handed against the three image fields.
			LCImage sliderImageImage = (LCImage)manifest.getDisplayable(this.sliderImage);
			sliderImageImage.setDelegate(this);
			sliderImageImage.requestImage();
		}
		if (this.minimumTrackImage != null)
		{
			LCImage minimumTrackImageImage = (LCImage)manifest.getDisplayable(this.minimumTrackImage);
			minimumTrackImageImage.setDelegate(this);
			minimumTrackImageImage.requestImage();
		}
		if (this.maximumTrackImage != null)
		{
			LCImage maximumTrackImageImage = (LCImage)manifest.getDisplayable(this.maximumTrackImage);
			maximumTrackImageImage.setDelegate(this);
			maximumTrackImageImage.requestImage();
		}
		
		this.view.setMax(LCSliderView.SLIDER_MAX);
		this.view.setProgress(0);
		this.view.setOnSeekBarChangeListener(this);
		this.view.setProgress(this.progress);

		return this.view;
	}
	
	public void onShow() { if (this.view != null) this.view.setProgress(this.progress); }
	public void onHide() { }
	
	public void setDataObject(String eventName, Object dataObject)
	{
		if (dataObject instanceof String)
		{
			float newValue = Float.parseFloat((String)dataObject);
			// Same rounding as the set-value events: "0.5" gives 50.5, so progress 50.
			this.progress = (int)(SLIDER_MAX * newValue + 0.5f);
			this.onShow();
		}
	}
	
	/**
	 * The slider exposes no data object; its value leaves only through valueChangeEvent.
	 */
	public Object getDataObject() { return null; }
	
	public void receiveImage(Bitmap image, String displayableId)
	{
		DisplayMetrics dm = RootStub.getInstance().getResources().getDisplayMetrics();
		int tabContentH = dm.heightPixels;
		int tabContentW = dm.widthPixels;  
		
		// Target size is the image's share of the assumed frame times the screen size in pixels
		// times the aspect multiplier; scaleWidth and scaleHeight turn it into Matrix factors for
		// the track images.
		int newImageWidth = (int)(tabContentW * (image.getWidth() / ManifestUtils.ASSUMED_FRAME_WIDTH) * ManifestUtils.X_ASPECT_MULTIPLIER);
		int newImageHeight = (int)(tabContentH * (image.getHeight() / ManifestUtils.ASSUMED_FRAME_HEIGHT) * ManifestUtils.Y_ASPECT_MULTIPLIER);
		
		// Rescale the image!!!
		int oldImageWidth = image.getWidth();
		int oldImageHeight = image.getHeight();
		float scaleWidth = ((float)newImageWidth) / oldImageWidth;
		float scaleHeight = ((float)newImageHeight) / oldImageHeight;
		
		// Handle the setting of the image
		if (this.sliderImage != null && displayableId.equals(this.sliderImage))
		{
			// The thumb ignores the target size: it is scaled by one factor, so its aspect ratio
			// holds, until its height matches the slider's own height scaled the same way, times
			// the screen density.
			int newSliderHeight = (int)(tabContentH * (this.height / ManifestUtils.ASSUMED_FRAME_HEIGHT) * ManifestUtils.Y_ASPECT_MULTIPLIER);

			DisplayMetrics metrics = new DisplayMetrics();
			RootStub.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float scale = (((float)newSliderHeight) / oldImageHeight) * metrics.density; 
			
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			
			Bitmap resizedThumb = Bitmap.createBitmap(image, 0, 0, oldImageWidth, oldImageHeight, matrix, true);
			// Half the thumb width of padding on each side leaves room for the thumb at both ends
			// of the track.
			this.view.setPadding(resizedThumb.getWidth() / 2, 0, resizedThumb.getWidth() / 2, 0);
			this.view.setThumb(new BitmapDrawable(resizedThumb));
		}
		if (this.minimumTrackImage != null && displayableId.equals(this.minimumTrackImage))
		{
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			
			Bitmap resizedMinimumImage = Bitmap.createBitmap(image, 0, 0, oldImageWidth, oldImageHeight, matrix, true);
			
			BitmapDrawable minimumImage = new BitmapDrawable(resizedMinimumImage);
			minimumImage.setGravity(android.view.Gravity.FILL_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
			
			// Clipped horizontally from the left, so only the part up to the current level is
			// drawn; level 10000 shows all of it.
			this.minimumDrawable = new ClipDrawable(minimumImage, android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL, ClipDrawable.HORIZONTAL);
		}
		if (this.maximumTrackImage != null && displayableId.equals(this.maximumTrackImage))
		{
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			
			Bitmap resizedMaximumImage = Bitmap.createBitmap(image, 0, 0, oldImageWidth, oldImageHeight, matrix, true);
			
			BitmapDrawable maximumImage = new BitmapDrawable(resizedMaximumImage);
			maximumImage.setGravity(android.view.Gravity.FILL_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
			
			this.maximumDrawable = maximumImage;
		}
		
		// if we have both the textures set them up...
		if (this.minimumDrawable != null && this.maximumDrawable != null)
		{
			int progress = this.view.getProgress();
			
			// Layer order puts the maximum track underneath and the clipped minimum track on top.
			LayerDrawable progressD = new LayerDrawable(new Drawable[] { this.maximumDrawable, this.minimumDrawable });
			this.view.setProgressDrawable(progressD);
			this.view.setProgress(progress);
			// Level follows progress on a 0 to 10000 scale: progress 50 gives 10000 * 0.5 = 5000,
			// showing the left half.
			this.minimumDrawable.setLevel((int)(10000.0f * (progress / 100.0f)));	
		}		
	}
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
	public void onStartTrackingTouch(SeekBar seekBar) { }
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int progress = seekBar.getProgress();
		// The clip level is updated when the thumb is released, since onProgressChanged does
		// nothing.
		if (this.minimumDrawable != null)
			this.minimumDrawable.setLevel((int)(10000.0f * (progress / 100.0f)));
		StringBuffer format = new StringBuffer();
		// Locale.US keeps the decimal point a dot whatever the device locale, matching what
		// Float.parseFloat reads in setDataObject; progress 7 becomes "0.07".
		Formatter formatter = new Formatter(format, Locale.US);
		formatter.format("%.02f", Float.valueOf(this.view.getProgress() / 100.0f));
		LCNotificationCenter.getDefault().postNotification(this.valueChangeEvent, format.toString(), LCSliderView.class);
	}
	
	public LCDisplayable copyWithoutViews()
	{
		// The copy takes the sizes, image ids and event settings, sharing the setValueEventNames
		// list, and starts with no view or drawables at progress 0.
		LCSliderView copy = new LCSliderView();
		
		copy.width = this.width;
		copy.height = this.height;
		
		copy.sliderImage = this.sliderImage;
		copy.minimumTrackImage = this.minimumTrackImage;
		copy.maximumTrackImage = this.maximumTrackImage;
		copy.setValueEventNames = this.setValueEventNames;
		copy.valueChangeEvent = this.valueChangeEvent;
		
		return copy;
	}
}
