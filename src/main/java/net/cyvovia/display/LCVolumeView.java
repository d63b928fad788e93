/*
 * Binds an Android SeekBar to the music stream volume, with optional thumb and track images taken
 * from other manifest displayables. When the view is built it asks each named LCImage for its
 * bitmap, with itself as the delegate. receiveImage scales each bitmap as it arrives and installs
 * the thumb at once. It installs a clipped two-layer track only when both track images are
 * present. Moving the bar sets the stream volume, and volume changes reported through RootStub
 * move the bar back.
 */
package net.cyvovia.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;

import net.cyvovia.image.LCImage;
import net.cyvovia.image.LCImageDelegate;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.root.RootStub;

import org.json.JSONException;
import org.json.JSONObject;

public class LCVolumeView implements LCDisplayable, LCImageDelegate, SeekBar.OnSeekBarChangeListener, RootStub.OnVolumeChangedListener {
	
	private String displayableId;
	
	private int width = 0;
	private int height = 0;
	/**
	 * Each of these image names is a manifest displayable id, looked up as an LCImage when the
	 * view is built.
	 */
	private String sliderImage = null;
	private String minimumTrackImage = null;
	private String maximumTrackImage = null;
	
	private SeekBar view;
	
	/**
	 * These are filled by receiveImage. The layered track is built only when both are non-null,
	 * and the clip level follows the volume.
	 */
	private ClipDrawable minimumDrawable = null;
	private BitmapDrawable maximumDrawable = null;
	private LCAbsoluteLayout.LayoutParams layout = null;
	
	@Override
	public void initialize(JSONObject properties, String displayableId) throws ManifestException {
		try {
			this.displayableId = displayableId;
			this.width = properties.getInt("w");
			this.height = properties.getInt("h");
			
			// optString with a null default returns null for a missing key, so the field keeps its
			// null when the key is absent.
			String aSliderImage = properties.optString("sliderImage", null);
			if (aSliderImage != null) {
				sliderImage = aSliderImage;
			}
			
			String aMinimumTrackImage = properties.optString("minimumTrackImage", null);
			if (aMinimumTrackImage != null) {
				this.minimumTrackImage = aMinimumTrackImage;
			}
			
			String aMaximumTrackImage = properties.optString("maximumTrackImage", null);
			if (aMaximumTrackImage != null) {
				this.maximumTrackImage = aMaximumTrackImage;
			}
		} catch (JSONException jsone) {
			throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
		}
	}

	@Override
	public boolean isValid() {
		// Zero sizes pass here, and only negative width or height fails.
		return width >= 0 && height >= 0;
	}

	@Override
	public void registerEventsForManifest(Manifest manifest, String displayableId) throws ManifestException {
		// The volume listener is registered for the lifetime of the RootStub instance, and
		// volumeChanged moves the bar.
		RootStub.getInstance().addOnVolumeChangedListener(this);
	}

	@Override
	public View loadUIViewForManifest(Manifest manifest) throws ManifestException {
		AudioManager audioMan = (AudioManager) RootStub.getInstance().getSystemService(Context.AUDIO_SERVICE);
		
		// On reuse the bar is synced to the current volume, since it may have changed while the
		// view was off screen.
		if (this.view != null) {
			this.view.setProgress(audioMan.getStreamVolume(AudioManager.STREAM_MUSIC));
			return this.view;
		} else {
			this.view = new SeekBar(RootStub.getInstance());
			this.layout = new LCAbsoluteLayout.LayoutParams(width, height, 0, 0);
			this.view.setLayoutParams(layout);

			// A requested image reaches receiveImage later, after view exists, so setThumb and
			// setPadding there always have a bar to act on.
			if (sliderImage != null) {
				LCImage sliderImageImage = (LCImage) manifest.getDisplayable(sliderImage);
				sliderImageImage.setDelegate(this);
				sliderImageImage.requestImage();
			}
			
			if (minimumTrackImage != null) {
				LCImage minimumTrackImageImage = (LCImage) manifest.getDisplayable(minimumTrackImage);
				minimumTrackImageImage.setDelegate(this);
				minimumTrackImageImage.requestImage();
			}
			
			if (maximumTrackImage != null) {
				LCImage maximumTrackImageImage = (LCImage) manifest.getDisplayable(maximumTrackImage);
				maximumTrackImageImage.setDelegate(this);
				maximumTrackImageImage.requestImage();
			}

			// The max is set before the progress, so the volume index is checked against the
			// stream's range rather than the SeekBar default.
			this.view.setMax(audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			this.view.setProgress(audioMan.getStreamVolume(AudioManager.STREAM_MUSIC));
			
			this.view.setOnSeekBarChangeListener(this);
			return this.view;
		}
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void setDataObject(String eventName, Object dataObject) {
		onShow();
	}

	@Override
	public Object getDataObject() {
		return null;
	}

	@Override
	public void receiveImage(Bitmap image, String displayableId) {
		// The parameter shadows the field of the same name and holds the id of the image just
		// delivered.
		int tabContentH = RootStub.getInstance().getResources().getDisplayMetrics().heightPixels;
		int tabContentW = RootStub.getInstance().getResources().getDisplayMetrics().widthPixels;

		int newImageWidth  = (int)((tabContentW * (image.getWidth() / ManifestUtils.ASSUMED_FRAME_WIDTH)) * ManifestUtils.X_ASPECT_MULTIPLIER);
		int newImageHeight = (int)((tabContentH * (image.getHeight() / ManifestUtils.ASSUMED_FRAME_HEIGHT)) * ManifestUtils.Y_ASPECT_MULTIPLIER);
		      
		int oldImageWidth = image.getWidth();
		int oldImageHeight = image.getHeight();
		
		// These scale track images to screen size: each side is mapped through the assumed frame
		// size and aspect multiplier, then divided by the bitmap's own size.
		float scaleWidth = ((float) newImageWidth) / oldImageWidth;
		float scaleHeight = ((float) newImageHeight) / oldImageHeight;
		
		// The checks are independent, not else-if, so one image id named in several roles fills
		// each of them.
		if (sliderImage != null && displayableId.equals(sliderImage)) {
			int newSliderHeight = (int) ((tabContentH * (height / ManifestUtils.ASSUMED_FRAME_HEIGHT)) * ManifestUtils.Y_ASPECT_MULTIPLIER);
			DisplayMetrics metrics = new DisplayMetrics();
			RootStub.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The thumb is scaled evenly so its height matches the view height mapped to the
			// screen, then multiplied by display density.
			float scale = (((float) newSliderHeight) / oldImageHeight) * metrics.density;
			
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			Bitmap resizedThumb = Bitmap.createBitmap(image, 0, 0, oldImageWidth, oldImageHeight, matrix, true);
			
			// Padding of half the thumb width on each side keeps the thumb inside the view at 0
			// and at max.
			this.view.setPadding(resizedThumb.getWidth()/2, 0, resizedThumb.getWidth()/2, 0);
			BitmapDrawable thumbDrawable = new BitmapDrawable(resizedThumb);
			
			thumbDrawable.setGravity(Gravity.CENTER);

			this.view.setThumb(thumbDrawable);
		}
		
		if (minimumTrackImage != null && displayableId.equals(minimumTrackImage)) {			
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedMinimumImage = Bitmap.createBitmap(image, 0, 0, oldImageWidth, oldImageHeight, matrix, true);
			BitmapDrawable minimumImage = new BitmapDrawable(resizedMinimumImage);
			minimumImage.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
			
			// Clipping from the left at horizontal orientation shows only the part of the minimum
			// track that matches the level, from 0 to 10000.
			minimumDrawable = new ClipDrawable(minimumImage, Gravity.LEFT | Gravity.CENTER_VERTICAL, ClipDrawable.HORIZONTAL);
		}
		
		if (maximumTrackImage != null && displayableId.equals(maximumTrackImage)) {			
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedMaximumImage = Bitmap.createBitmap(image, 0, 0, oldImageWidth, oldImageHeight, matrix, true);
			BitmapDrawable maximumImage = new BitmapDrawable(resizedMaximumImage);
			maximumImage.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
			
			maximumDrawable = maximumImage;
		}
		
		// This runs only once both track images have arrived, in whichever order. The maximum
		// image sits underneath and the clipped minimum image on top.
		if (minimumDrawable != null && maximumDrawable != null) {
			AudioManager audioMan = (AudioManager) RootStub.getInstance().getSystemService(Context.AUDIO_SERVICE);
			int progress = audioMan.getStreamVolume(AudioManager.STREAM_MUSIC);
			LayerDrawable progressD = new LayerDrawable(new Drawable[] { maximumDrawable, minimumDrawable });
			view.setProgressDrawable(progressD);
			view.setProgress(progress);
			
			// The level is set directly as well, because setProgress with an unchanged value does
			// not call onProgressChanged. For example, volume 5 of 15 gives 10000·5/15 = 3333.
			minimumDrawable.setLevel((int)(10000 * ((float)progress/(float)audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC))));
		}
	}

	@Override
	public void volumeChanged() {
		AudioManager audioManager = (AudioManager) RootStub.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Only the bar is moved here. The resulting onProgressChanged finds the volume already
		// equal and does not set it again.
		int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (view != null) {
			view.setProgress(index);
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		AudioManager audioMan = (AudioManager) RootStub.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// The equality check stops the bar from rewriting a volume it was just synced to. For a
		// user drag it sets the new index and shows the system volume UI.
		if (audioMan.getStreamVolume(AudioManager.STREAM_MUSIC) != progress) {
			audioMan.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
		}
		// The track drawable only exists once a minimum track image has been received
		if (minimumDrawable != null) {
			minimumDrawable.setLevel((int)(10000 * ((float)progress/(float)audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC))));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public LCDisplayable copyWithoutViews() {
		LCVolumeView copy = new LCVolumeView();
		// The copy keeps the id, size and image names but not the SeekBar or drawables, so it
		// builds its own view and requests its images again.
		copy.displayableId = this.displayableId;
		copy.width = this.width;
		copy.height = this.height;
		copy.sliderImage = this.sliderImage;
		copy.minimumTrackImage = this.minimumTrackImage;
		copy.maximumTrackImage = this.maximumTrackImage;
		return copy;
	}
}
