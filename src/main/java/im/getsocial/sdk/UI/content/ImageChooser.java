/*
 * Shows a picker grid where the device's images appear as thumbnails, and reports the chosen image
 * to an OnImageListener as either a file path or a screenshot bitmap. The first tiles are fixed
 * (camera, only when available, then screenshot), and later tiles map to rows of a MediaStore
 * cursor sorted newest first. A background ImageLoader thread decodes thumbnails from a shared
 * queue of ImageLoadAction objects and posts each finished bitmap back to its ImageView. Each
 * action is stored as the tile's tag, so a recycled tile or a destroy() can cancel it and recycle
 * its bitmap. onDestroy stops the loader and closes the cursor.
 */
package im.getsocial.sdk.UI.content;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.strings.Localisation;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class ImageChooser extends ContentView {
	
	public OnImageListener getOnImageListener() {
		return onImageListener;
	}

	private OnImageListener onImageListener;
	/**
	 * Tile images come from the SDK configuration. camera stays null unless hasAvailableCamera is
	 * true.
	 */
	private Bitmap camera;
	private Bitmap screenshot;
	private Bitmap placeholder;
	private Cursor cursor;
	
	private GridView gridView;
	private ImageLoader imageLoader;
	private Utilities.Scaler scaler;
	
	/**
	 * Decides whether the grid starts with two fixed tiles (camera and screenshot) or one
	 * (screenshot only). Both the click handler and Adapter.offset depend on this.
	 */
	private boolean hasAvailableCamera = false;
	
	private static final int numColumns = 3;
	private int spacing;
	private static final int imageGap = 4;
	
	public ImageChooser(Context context, int maxResolution, final OnImageListener onImageListener) {
		super(context);
		this.onImageListener = onImageListener;
		setTitle(Localisation.getStrings().ChoosePhoto);
		
		PackageManager packageManager = context.getPackageManager();
		// The camera tile appears only when the device reports a camera and the CAMERA permission
		// is already granted.
		hasAvailableCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		placeholder = GetSocial.getInstance().getConfiguration().getBitmap("imageChoosePlaceholder");
		if (hasAvailableCamera) {
			camera = GetSocial.getInstance().getConfiguration().getBitmap("imageChooserCamera");
		}
		screenshot = GetSocial.getInstance().getConfiguration().getBitmap("imageChooserScreenshot");
		
		imageLoader = new ImageLoader();
		imageLoader.start();
		try {
			// Only the row ID and file path columns are read, newest photos first. Without storage
			// permission the query throws SecurityException and the cursor stays null, so the grid
			// shows only the fixed tiles.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA }, null, null, "`datetaken` DESC");
		} catch (SecurityException securityException) {
			cursor = null;
		}
		scaler = new Utilities.Scaler(context);
		// Half the gap goes on the grid padding and half on each tile's padding, so neighbouring
		// tiles end up a full gap apart.
		this.spacing = scaler.scale(imageGap / 2.0F);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		gridView = new GridView(context) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				imageLoader.clearImageLoadActions();
				setAdapter(new Adapter());
			}
		};
		gridView.setLayoutParams(layoutParams);
		gridView.setNumColumns(numColumns);
		gridView.setPadding(spacing, spacing, spacing, spacing);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId){
				// The listener is removed first so a second tap can't fire while the chooser is
				// being torn down.
				gridView.setOnItemClickListener(null);
				destroy();
				if (position == 0 && hasAvailableCamera) {
					// The camera tile triggers no further action here
				} else if (position == 0 || (position == 1 && hasAvailableCamera)) {
					GetSocial.getInstance().takeScreenshot(new GetSocial.OnScreenshotTakenListener() {
						@Override
						public void onScreenshotTaken(Bitmap screenshot) {
							onImageListener.onImageBitmap(screenshot);
						}
					});
					previous();
				} else {
					// Fixed tiles shift the cursor rows. With the camera available, position 5
					// maps to row 3; without it, row 4.
					cursor.moveToPosition(position - (hasAvailableCamera ? 2 : 1));
					onImageListener.onImagePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
					previous();
				}
			}
		});
		addStaticView(gridView);
	}
	
	public interface OnImageListener {
		public void onImagePath(String value);
		public void onImageBitmap(Bitmap value);
	}
	
	/**
	 * Frees the grid's memory in three steps: stop the loader, clear each tile's image, cancel
	 * each tile's pending action (which recycles any decoded bitmap), then detach the adapter. It
	 * assumes every grid child is a FrameLayout whose first child is the ImageView, as built by
	 * Adapter.getView.
	 */
	public void destroy() {
		imageLoader.interrupt();
		
		int count = gridView.getChildCount();
		for (int i = 0; i < count; i++) {
			FrameLayout frameLayout = (FrameLayout) gridView.getChildAt(i);
			ImageLoadAction imageLoadAction = (ImageLoadAction) frameLayout.getTag();
			
			ImageView imageView = (ImageView) frameLayout.getChildAt(0);
			imageView.setImageBitmap(null);
			
			if (imageLoadAction != null) {
				imageLoadAction.cancel();
			}
		}
		gridView.setAdapter(null);
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		imageLoader.interrupt();
		if (cursor != null) {
			cursor.close();
		}
	}
	
	private class Adapter extends BaseAdapter {
		/**
		 * This initializer runs when an Adapter is created, which is always after the constructor
		 * has set hasAvailableCamera.
		 */
		private int offset = hasAvailableCamera ? 2 : 1;
		
		@Override
		public int getCount() {
			// One tile per image plus the fixed tiles. With a null cursor there are 1 or 2 tiles.
			return (cursor == null ? 0 : cursor.getCount()) + offset;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FrameLayout frameLayout;
			ImageView imageView;

			if (convertView == null) {
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				frameLayout = new FrameLayout(getContext());
				frameLayout.setLayoutParams(layoutParams);
				frameLayout.setPadding(spacing, spacing, spacing, spacing);
				
				// Splits the grid's inner width into three columns, minus the tile's own padding.
				// With width 1080 and spacing 3: (1080 − 6) / 3 − 6 = 352 pixels square.
				int size = ((gridView.getWidth() - spacing * 2) / numColumns) - (spacing * 2);
				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(size, size);
				imageView = new ImageView(getContext());
				imageView.setLayoutParams(frameLayoutParams);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				frameLayout.addView(imageView);
			} else {
				frameLayout = (FrameLayout) convertView;
				imageView = (ImageView) frameLayout.getChildAt(0);
				
				// A recycled tile may still have a load queued or running for its old position.
				// Cancelling it keeps that bitmap from landing on the reused ImageView.
				ImageLoadAction imageLoadAction = (ImageLoadAction) frameLayout.getTag();
				if (imageLoadAction != null) {
					synchronized (imageLoadAction) {
						imageLoadAction.cancel();
					}
				}
			}

			if (position == 0 && hasAvailableCamera) {
				imageView.setImageBitmap(camera);
			} else if (position == 0 || (position == 1 && hasAvailableCamera)) {
				imageView.setImageBitmap(screenshot);
			} else {
				// The placeholder shows until the loader posts the decoded thumbnail.
				imageView.setImageBitmap(placeholder);
				cursor.moveToPosition(position - offset);
				ImageLoadAction imageLoadAction = new ImageLoadAction(imageView, cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
				imageLoader.addImageLoadAction(imageLoadAction);
				frameLayout.setTag(imageLoadAction);
			}
			
			return frameLayout;
		}
	}
	
	/**
	 * A single worker thread that takes actions from the queue in FIFO order. It waits on the
	 * list's monitor while the queue is empty, and an interrupt during that wait ends the thread.
	 */
	private static class ImageLoader extends Thread {
		private ArrayList<ImageLoadAction> imageLoadActions = new ArrayList<ImageLoadAction>();
		
		private ImageLoader() {
		}
		
		private void addImageLoadAction(final ImageLoadAction imageLoadAction) {
			synchronized (imageLoadActions) {
				imageLoadActions.add(imageLoadAction);
				imageLoadActions.notify();
			}
		}
		
		private void clearImageLoadActions() {
			synchronized (imageLoadActions) {
				imageLoadActions.clear();
			}
		}
		
		@Override
		public void run() {
			while (!isInterrupted()) {
				
				final ImageLoadAction imageLoadAction;
				
				synchronized (imageLoadActions) {
					while (imageLoadActions.size() == 0) {
						try {
							imageLoadActions.wait();
						} catch (InterruptedException error) {
							return;
						}
					}
					imageLoadAction = imageLoadActions.remove(0);
				}
				
				// Cancellation is checked before decoding to skip work for tiles already recycled,
				// and again after decoding because a tile can be recycled while it decodes.
				if (imageLoadAction.isCancelled()) {
					continue;
				}
				
				int size = imageLoadAction.getSize();
				Bitmap bitmap = Utilities.getBitmapFromPath(imageLoadAction.getPath(), size, size, true);

				if (imageLoadAction.isCancelled()) {
					continue;
				}
				
				// If cancel() runs between the check and this call, setBitmap recycles the bitmap
				// itself, so a late bitmap is not kept.
				imageLoadAction.setBitmap(bitmap);
				
				// Views may only be touched on the UI thread, so the bitmap is applied through the
				// view's message queue. It is checked once more for cancellation there.
				imageLoadAction.getImageView().post(new Runnable() {
					@Override
					public void run() {
						imageLoadAction.setImageBitmapOnImageView();
					}
				});
			}
		}
	}	
	
	/**
	 * One pending thumbnail load for one tile. Every method that touches state is synchronized, so
	 * the loader thread and the UI thread see the same cancelled and bitmap values. Once
	 * cancelled, an action never shows an image and recycles any bitmap it holds.
	 */
	private static class ImageLoadAction{
		
		private ImageView imageView;
		private String path;
		private int size;
		private Bitmap bitmap;
		private boolean cancelled;
		
		private ImageLoadAction(ImageView imageView, String path) {
			this.imageView = imageView;
			this.path = path;
			// Taken from the ImageView's layout width, which Adapter set to the square tile size,
			// so the decode target matches the tile.
			this.size = imageView.getLayoutParams().width;
		}
		
		private synchronized ImageView getImageView() {
			return imageView;
		}
		
		private synchronized String getPath() {
			return path;
		}
		
		private synchronized int getSize() {
			return size;
		}
		
		private synchronized void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			if (cancelled) {
				recycleBitmap();
			}
		}
		
		private synchronized void setImageBitmapOnImageView() {
			if (!cancelled) {
				imageView.setImageBitmap(bitmap);
			} else {
				recycleBitmap();
			}
		}
		
		private synchronized void cancel() {
			cancelled = true;
			recycleBitmap();
		}
		
		private synchronized boolean isCancelled() {
			return cancelled;
		}
		
		/**
		 * Called only from synchronized methods, so it is not synchronized itself. Setting the
		 * field to null makes repeat calls harmless.
		 */
		private void recycleBitmap() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
}
