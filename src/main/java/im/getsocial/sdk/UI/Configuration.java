package im.getsocial.sdk.UI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that holds the configuration of the SDK such as color scheme, fonts and dimensions.
 */
public class Configuration {
	/**
	 * The maps here are created in clear(), and the accessors below assume it has run. Ids live in
	 * separate maps, so one id such as "header" can have a color, a dimension and a text style at
	 * once.
	 */
	private Map<String, Object> generic;
	private Map<String, Boolean> flags;
	private int layerType;
	private int scaleMode;
	private float scaleFactor;
	private int preferredWindowWidth;
	private int preferredWindowHeight;
	private Map<String, Dimension> dimensions;
	private String basePathForImages;
	/**
	 * Each id maps to a boxed Integer (a color), a ResourceId or a String asset path. A later
	 * setColor, setImageResource or setImagePath for the same id replaces whatever kind was stored
	 * before.
	 */
	private Map<String, Object> drawables;
	private Map<String, TextStyle> textStyles;

	private static final String BASE_PATH_FOR_IMAGES = "/assets/getsocial/";
	
	/**
	 * Clears all settings and restores the defaults the SDK ships with.
	 */
	public void clear () {
		generic                = new HashMap<String, Object>();
		flags                  = new HashMap<String, Boolean>();
		layerType              = GetSocial.LAYER_TYPE_VIEW;
		scaleMode              = 0;
		scaleFactor            = 1.0f;
		preferredWindowWidth   = 0;
		preferredWindowHeight  = 0;
		dimensions             = new HashMap<String, Dimension>();
		basePathForImages      = BASE_PATH_FOR_IMAGES;
		drawables              = new HashMap<String, Object>();
		textStyles             = new HashMap<String, TextStyle>();
		
		// This must come after the fresh maps are assigned. load() fetches the configuration
		// through GetSocial and writes the defaults into these maps inside a transaction.
		DefaultConfiguration.load(GetSocial.getInstance().getApplicationContext());
	}
	
	/**
	 * Set a generic configuration value.
	 * @param id Unique identifier of the value you want to set.
	 * @param value Value to set.
	 */
	public void set (String id, Object value) {
		generic.put(id, value);
		// Only the map-backed setters notify listeners. The plain field setters below (layer type,
		// scale, window size, base path) do not.
		onConfigurationChanged();
	}
	
	/**
	 * Retrieve a generic configuration value.
	 * @param id Unique identifier of the value you want to retrieve.
	 * @return Stored configuration value, null if not found.
	 */
	public Object get (String id) {
		return generic.get(id);
	}
	
	/**
	 * Set a configuration flag.
	 * @param id Unique identifier of the flag you want to set.
	 * @param value Value to set.
	 */
	public void setFlag (String id, boolean value) {
		flags.put(id, value);
		onConfigurationChanged();
	}
	
	/**
	 * Retrieve a flag configuration value.
	 * @param id Unique identifier of the flag you want to retrieve.
	 * @return Stored flag value, false if not found.
	 */
	public boolean getFlag (String id) {
		// The null check avoids unboxing a missing entry, so an unknown flag reads as false.
		return flags.get(id) == null ? false : flags.get(id);
	}
	
	/**
	 * Sets the type of layer that the SDK should create: 2 for a dialog,
	 * 3 for a popup window, anything else for a view. This setting is only
	 * considered when the controller is added to an activity.
	 * @param layerType 
	 */
	public void setLayerType(int layerType) {
		// Controller.addToActivity reads this when a different activity is added, so a change
		// takes effect only on the next such call.
		this.layerType = layerType;
	}
	
	/**
	 * Gets the type of layer that the SDK uses.
	 * @see Configuration#setLayerType(int)
	 */
	public int getLayerType() {
		return this.layerType;
	}
	
	/**
	 * Sets the scale mode of the SDK.
	 */
	public void setScaleMode(int scaleMode) {
		this.scaleMode = scaleMode;
	}
	
	/**
	 * Gets the scale mode in which the SDK operates. 
	 */
	public int getScaleMode() {
		return this.scaleMode;
	}
	
	/**
	 * Sets the scale factor used for internal measurements.
	 */
	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
	
	/**
	 * Gets the scale factor in which the SDK operates. 
	 */
	public float getScaleFactor() {
		return this.scaleFactor;
	}
	
	/**
	 * Sets the preferred window width.
	 */
	public void setPreferredWindowWidth(int preferredWindowWidth) {
		this.preferredWindowWidth = preferredWindowWidth;
	}
	
	/**
	 * Sets the preferred window height.
	 */
	public void setPreferredWindowHeight(int preferredWindowHeight) {
		this.preferredWindowHeight = preferredWindowHeight;
	}
	
	/**
	 * Sets a dimension for a given ID.
	 * A dimension is a floating point value that is scaled by the SDK's
	 * internal scaling function.
	 * @param id ID of the dimension to set.
	 * @param dimension Value of the dimension.
	 */
	public void setDimension (String id, float dimension) {
		setDimension(id, dimension, false);
	}
	
	/**
	 * Sets a dimension for a given ID.
	 * A dimension is a floating point value that usually is scaled by the SDK's
	 * internal scaling function.
	 * @param id ID of the dimension to set.
	 * @param dimension Value of the dimension.
	 * @param preScaled Whether the dimension value should be considered pre-scaled or not.
	 */
	public void setDimension (String id, float dimension, boolean preScaled) {
		dimensions.put(id, new Dimension(dimension, preScaled));
		onConfigurationChanged();
	}
	
	/**
	 * Get the preferred window width.
	 * @return preferred window width
	 */
	public int getPreferredWindowWidth() {
		return this.preferredWindowWidth;
	}
	
	/**
	 * Get the preferred window height.
	 * @return preferred window height
	 */
	public int getPreferredWindowHeight() {
		return this.preferredWindowHeight;
	}

	/**
	 * Get a dimension for the given ID. Every dimension is scaled internally
	 * (if not declared otherwise using {@link Configuration#setDimension(String, float, boolean)}).
	 * @param id ID of the dimension to retrieve.
	 * @param scaler Internal scaler to use.
	 * @return A scaled dimension - 0, if no dimension was found.
	 */
	public int getDimension (String id, Utilities.Scaler scaler) {
		Dimension dimension = dimensions.get(id);
		// Pre-scaled values are truncated, not rounded: 2.7f gives 2. An unknown id gives 0.
		return dimension == null ? 0 : (dimension.prescaled ? (int)dimension.dimension : scaler.scale(dimension.dimension));
	}
	
	/**
	 * Sets a base path for all images. Default is <b>/assets/getsocial/</b>. Images
	 * without an own path or resource are loaded as <b>basePath + id + ".png"</b>.
	 * @param basePathForImages
	 */
	public void setBasePathForImages (String basePathForImages) {
		// No separator is inserted, so the path must end in "/". For example, "/assets/getsocial/"
		// + "close" + ".png" gives "/assets/getsocial/close.png".
		this.basePathForImages = basePathForImages;
	}
	
	/**
	 * Set a color for the given ID
	 * @param id
	 * @param color
	 */
	public void setColor(String id, int color) {
		// Colors are recognised later only by being an Integer. This is why resource ids are
		// wrapped in ResourceId; otherwise they would be read as colors.
		drawables.put(id, color);
		onConfigurationChanged();
	}

	/**
	 * Set an image resource for the given ID to be decoded from the
	 * activity's resources.
	 * @param id
	 * @param resourceId
	 */
	public void setImageResource(String id, int resourceId) {
		drawables.put(id, new ResourceId(resourceId));
		onConfigurationChanged();
	}
	
	/**
	 * Associates a bitmap asset path with the given ID,
	 * e.g. /assets/getsocial/ic_menu_round.png
	 * @param id
	 * @param path
	 */
	public void setImagePath(String id, String path) {
		drawables.put(id, path);
		onConfigurationChanged();
	}
	
	/**
	 * Gets the color with the given ID. Returns 0 if the color was not
	 * found.
	 * @param id ID of the color.
	 * @return Color.
	 */
	public int getColor (String id) {
		Object value = this.drawables.get(id);
		// Path and resource entries also yield 0 here.
		if (value != null && value instanceof Integer) {
			return (Integer)value;
		}

		return 0;
	}
	
	/**
	 * Gets a drawable to use. A color yields a ColorDrawable, otherwise the
	 * bitmap for the ID is used. If no bitmap is found, a transparent
	 * ColorDrawable is returned.
	 * @param id ID of the image to retrieve.
	 * @return A Drawable object of that image.
	 */
	public Drawable getDrawable (String id) {
		Object value = this.drawables.get(id);
		// A missing entry and any non-color entry fall through to getBitmap.
		if( value instanceof Integer ) {
			return new ColorDrawable((Integer)value);
		}
		else {
			Bitmap bitmap = getBitmap(id);
			if( bitmap != null ) {
				return new BitmapDrawable( GetSocial.getInstance().getApplicationContext().getResources(), bitmap);
			}
		}
		
		// Color 0 has zero alpha, so the result is fully transparent.
		return new ColorDrawable (0);
	}
	
	/**
	 * Gets a bitmap to use. Associate an ID with either an asset path or resource id. Otherwise
	 * the bitmap is loaded from the base path as id + ".png".
	 * @param id ID of the image to retrieve.
	 * @return A Bitmap object of that image.
	 */
	public Bitmap getBitmap (String id) {
		Object value = this.drawables.get(id);
		if( value instanceof ResourceId ) {
			// This uses the controller's activity, so Controller.addToActivity must have run
			// first. getDrawable uses the application context instead.
			return BitmapFactory.decodeResource( GetSocial.getController().getActivity().getResources() , ((ResourceId)value).resourceId );
		}
		else if ( value instanceof String ){
			return Utilities.getBitmapFromAsset((String)value);
		}
		else {
			// This branch covers ids with no entry, and also color entries when getBitmap is
			// called directly.
			return Utilities.getBitmapFromAsset(this.basePathForImages + id + ".png");
		}		
		
	}
	
	/**
	 * Set an animation style to be used for the given ID.
	 * @param id
	 * @param animationStyle
	 */
	public void setAnimationStyle(String id, int animationStyle) {
		set(id, animationStyle);
	}
	
	/**
	 * Returns the animation style for the given ID, 0 if none was set.
	 * @param id
	 * @return
	 */
	public int getAnimationStyle(String id) {
		// Animation styles share the generic map with set(). An id that holds a non-Integer value
		// returns 0.
		Object value = get(id);
		if( value != null && value instanceof Integer ) {
			return (Integer)value;
		}
		return 0;
	}
	
	/**
	 * Set a text style for the given ID to use a given font
	 * @param id Identifier of the text style.
	 * @param typeFace Typeface to use.
	 * @param textSize Text size.
	 * @param textColor Text color.
	 */
	public void setTextStyle(String id, Typeface typeFace, float textSize, int textColor) {
		setTextStyle(id, typeFace, textSize, textColor, 0, 0f, 0f, 0f);
	}
	
	/**
	 * Set a text style for the given ID to use a given font
	 * @param id Identifier of the text style.
	 * @param typeFace Typeface to use.
	 * @param textSize Text size.
	 * @param textColor Text color.
	 * @param strokeColor Text stroke color.
	 * @param strokeSize Text stroke size.
	 * @param strokeXOff Text stroke x offset.
	 * @param strokeYOff Text stroke y offset.
	 */
	public void setTextStyle(String id, Typeface typeFace, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOff, float strokeYOff) {
		textStyles.put(id, new TextStyle(typeFace, textSize, textColor, strokeColor, strokeSize, strokeXOff, strokeYOff));
		onConfigurationChanged();
	}
	
	/**
	 * Set a text style for the given ID to use a given font. 
	 * @param id Identifier of the text style.
	 * @param fontPath Path to the ttf font.
	 * @param textSize Text size.
	 * @param textColor Text color.
	 */
	public void setTextStyle(String id, String fontPath, float textSize, int textColor) {
		setTextStyle(id, fontPath, textSize, textColor, 0, 0f, 0f, 0f);
	}
	
	/**
	 * Set a text style for the given ID to use a given font. 
	 * @param id Identifier of the text style.
	 * @param fontPath Path to the ttf font.
	 * @param textSize Text size.
	 * @param textColor Text color.
	 * @param strokeColor Text stroke color.
	 * @param strokeSize Text stroke size.
	 * @param strokeXOff Text stroke x offset.
	 * @param strokeYOff Text stroke y offset.
	 */
	public void setTextStyle(String id, String fontPath, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOff, float strokeYOff) {
		textStyles.put(id, new TextStyle(fontPath, textSize, textColor, strokeColor, strokeSize, strokeXOff, strokeYOff));
		onConfigurationChanged();
	}
	
	/**
	 * Gets the TextStyle for an ID. If no TextStyle was set, null will be
	 * returned.
	 */
	public TextStyle getTextStyle (String id) {
		return this.textStyles.get(id);
	}

	/**
	 * Adding does not check for duplicates, so a listener added twice is called twice. remove()
	 * drops one occurrence.
	 */
	private ArrayList<OnConfigurationChangedListener> onConfigurationChangedListeners = new ArrayList<OnConfigurationChangedListener>();
	
	public interface OnConfigurationChangedListener {
		public void onConfigurationChanged(Configuration configuration);
	}
	
	public void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
		this.onConfigurationChangedListeners.add(listener);
	}
	
	public void removeOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
		this.onConfigurationChangedListeners.remove(listener);
	}
	
	/**
	 * Begins a configuration transaction. Each transaction has to be closed
	 * using a call to endTransaction().
	 */
	public void beginTransaction () {
		// Transactions nest. Notifications are suppressed until the outermost endTransaction
		// brings the counter back to 0, and calls must be balanced.
		this.transactionCounter++;
	}
	
	/**
	 * Ends a transaction and triggers a call to the onConfigurationChanged
	 * listener.
	 */
	public void endTransaction () {
		this.transactionCounter--;
		onConfigurationChanged();
	}
	
	private int transactionCounter = 0;
	/**
	 * Calls all registered onConfigurationChangedListeners
	 */
	private void onConfigurationChanged() {
		// Only an exact 0 notifies. A negative counter from an extra endTransaction silences all
		// listeners.
		if( this.transactionCounter == 0) {
			// This iterates the live list, so listeners must not add or remove listeners from
			// inside the callback.
			for( OnConfigurationChangedListener onConfigurationChangedListener : this.onConfigurationChangedListeners ) { 
				onConfigurationChangedListener.onConfigurationChanged(this);
			}
		}
	}
	
	/**
	 * A pre-scaled value is used as pixels directly and bypasses the scaler.
	 */
	private class Dimension {
		private float dimension;
		private boolean prescaled;
		
		private Dimension (float dimension, boolean prescaled) {
			this.dimension = dimension;
			this.prescaled = prescaled;
		}
	}
	
	/**
	 * This wrapper keeps resource ids distinct from Integer colors in the drawables map.
	 */
	private class ResourceId {
		private int resourceId;
		
		private ResourceId (int resourceId) {
			this.resourceId = resourceId;
		}
	}
}
