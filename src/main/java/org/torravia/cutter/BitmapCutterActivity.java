/*
 * Lets the user trace a selection over an image and save the selected pixels as a transparent PNG.
 * onCreate decodes the first file in IMAGE_FILES into CanvasDrawView and, after layout, fits it to
 * the view. In cutting mode, touches move a crosshair that stays at a fixed offset from the
 * finger. longPressTask turns on drawing after a still hold, and strokes go into selectionPath
 * directly (base) or through previewPath merged by Region union or difference (plus, minus). In
 * zoom mode the image matrix and selectionPath are panned and scaled together. Done, or Yes on the
 * back prompt, starts SaveTask, whose worker thread runs saveCutout, and the shared saveFailed
 * flag decides whether the activity finishes.
 */
package org.torravia.cutter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.poppytoons.demo.R;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.torravia.FileUtils;
import org.torravia.decoder.AnimationFrames;
import org.torravia.decoder.ImageSourceFactory;
import org.torravia.dialogs.DialogLauncher;
import org.torravia.dialogs.DialogResultListener;
import org.torravia.dialogs.ListDialog;
import org.torravia.handdraw.CanvasDrawView;
import org.torravia.handdraw.ParcelablePath;

public class BitmapCutterActivity extends AppCompatActivity implements DialogResultListener {

	private static final int SETTINGS_REQUEST_CODE = 1;

	/**
	 * Gesture state for handleTransformTouch: DRAG after the first finger lands, ZOOM once a
	 * second finger is more than 10 px away, NONE after any finger lifts.
	 */
	private enum TouchState {NONE, DRAG, ZOOM}

	/**
	 * base draws straight into selectionPath and clears it on every press; plus and minus draw
	 * into previewPath, which combineRegions then unions with or subtracts from the selection.
	 */
	private enum RegionMode {base, plus, minus}
	private enum ToolMode {cutting, zoom}

	private DialogLauncher dialogLauncher;

	/**
	 * Offset from finger to crosshair as a fraction of view size, set on each press. Example: in a
	 * 1000 px wide view, with the finger at 600 and the cross at 500, anchorX is 0.1, so a later
	 * finger at 700 puts the cross at (0.7 - 0.1) * 1000 = 600.
	 */
	private float anchorX = 0f;
	private float anchorY = 0f;

	private long pressTime;
	/**
	 * Finger position as a fraction of view width and height, so moveTolerance is in the same
	 * units: 0.002 is about 2 px on a 1000 px view.
	 */
	private float touchX, touchY;
	private float previousX, previousY;
	/**
	 * Hold time in milliseconds before drawing starts; loadCutterDelay replaces it from
	 * preferences.
	 */
	private float holdDelay = 500f;
	private float moveTolerance = 0.002f;

	private boolean drawingActive;

	private float startPinchDistance;

	private RegionMode regionMode = RegionMode.base;
	private ToolMode toolMode = ToolMode.cutting;

	private CanvasDrawView canvasView;
	private Bitmap sourceBitmap;

	private ImageButton doneButton, plusButton, minusButton, zoomButton, moreButton;

	/**
	 * Measured view size, filled in after layout by the runnable posted in onCreate, and used to
	 * clamp ACTION_MOVE points; both stay 0 until that runs.
	 */
	int canvasWidth, canvasHeight;

	private TouchState touchState = TouchState.NONE;
	/**
	 * Image matrix captured at gesture start. Each move restores it and applies the total change,
	 * so error does not add up across events.
	 */
	private Matrix savedMatrix = new Matrix();
	private PointF dragStart = new PointF();
	private PointF lastTouch = new PointF();
	private PointF pinchMidpoint = new PointF();

	/**
	 * Copy of selectionPath taken when a pinch starts. Each zoom move writes it, scaled, back into
	 * selectionPath, so scales are not compounded.
	 */
	private ParcelablePath pathTransformer = new ParcelablePath();

	Handler handler = new Handler();

	private SaveTask saveTask;
	/** Set when writing the cutout fails, so SaveTask keeps the activity open. */
	private boolean saveFailed;

	/**
	 * Polls every 100 ms while a finger is down and re-posts itself until ACTION_UP, ACTION_CANCEL
	 * or onDestroy removes it.
	 * Drawing starts once the press has lasted longer than holdDelay and the finger moved less
	 * than moveTolerance since the last poll. Otherwise the reference point is reset, so the
	 * finger must stay still for a full interval.
	 */
	Runnable longPressTask = new Runnable() {
		@Override
		public void run() {
			// Distance in normalized units between the reference point from the last poll and the
			// current finger.
			double distance = Math.sqrt(Math.pow(previousX - touchX, 2) + Math.pow(previousY - touchY, 2));

			// pressTime is set on ACTION_DOWN. Once drawingActive is true, nothing here clears it;
			// only ACTION_UP or ACTION_CANCEL does.
			if ((System.currentTimeMillis() - pressTime) > holdDelay && distance < moveTolerance) {
				drawingActive = true;
				canvasView.setDrawCross(false);
				canvasView.setDrawCircle(true);
			}else{
				previousX=touchX;
				previousY=touchY;
			}

			// Run check again in 100 ms
			handler.postDelayed(this, 100);
		}
	};

	/**
	 * The item order here must match the indices in onMoreMenuChosen: 0 clears the selection, 1
	 * opens settings. The ID lets onDialogResult route the choice back.
	 */
	private void showMoreMenu() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_MORE");
		args.putString("TITLE", getString(R.string.cutter_menu_title));
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.cutter_menu_clear));
		items.add(getString(R.string.cutter_menu_settings));
		args.putStringArrayList("ITEMS", items);
		ListDialog moreDialog = new ListDialog();
		moreDialog.setArguments(args);
		dialogLauncher.showDialog(moreDialog, ListDialog.TAG);
	}

	private void bindListeners() {

		// The zoom, plus and minus buttons also get touchListener, so a finger lift fires their
		// click handler.
		zoomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toolMode = ToolMode.zoom;
				canvasView.setDrawCross(false);
				setExclusivePress(v);
			}
		});
		zoomButton.setOnTouchListener(touchListener);

		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPlusTool(v);
			}
		});
		plusButton.setOnTouchListener(touchListener);


		minusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				regionMode = RegionMode.minus;
				toolMode = ToolMode.cutting;
				canvasView.setDrawCross(true);
				canvasView.setDrawCircle(false);
				setExclusivePress(v);
			}
		});

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty selection the activity finishes without setting a result.
				if (!canvasView.selectionPath.isEmpty()) {
					saveTask = new SaveTask();
					saveTask.execute();
				} else {
					finish();
				}
			}
		});
		minusButton.setOnTouchListener(touchListener);


		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});

	}

	/**
	 * Consumes ACTION_UP and calls performClick itself, so the click runs once. Returning false
	 * for other events lets the button's own touch handling run.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			if(motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				v.performClick();
				return true;
			}
			return false;
		}
	};

	/**
	 * Distance between pointers 0 and 1, so the event must carry two pointers. Example: (0,0) and
	 * (30,40) give 50.
	 */
	private float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);

	}

	/**
	 * Shared by the plus button, onCreate and the Clear menu item, so plus is the tool active at
	 * start.
	 */
	private void selectPlusTool(View v){
		regionMode = RegionMode.plus;
		toolMode = ToolMode.cutting;
		canvasView.setDrawCross(true);
		canvasView.setDrawCircle(false);
		setExclusivePress(v);
	}

	/**
	 * Runs on SaveTask's worker thread. It maps the selection from view coordinates back to bitmap
	 * pixels by undoing translation, padding and scale, clips it to the bitmap, and uses it as a
	 * mask. Only the scale and translate entries of the matrix are read, which matches the scale
	 * and translate operations this activity applies to it.
	 */
	private void saveCutout() {

		canvasView.selectionPath.close();
		Matrix imageMatrix = canvasView.getImageMatrix();

		float[] m = new float[9];
		imageMatrix.getValues(m);
		float scaleX = m[Matrix.MSCALE_X];
		float scaleY = m[Matrix.MSCALE_Y];
		float translateX = m[Matrix.MTRANS_X];
		float translateY = m[Matrix.MTRANS_Y];

		Matrix inverse = new Matrix();

		inverse.setScale((1/scaleX), (1/scaleY));

		Path adjustedSelection = new Path();
		// Translation and padding are in view pixels, so they are removed before dividing by
		// scale. Example: scale 2, translate 100, padding 0 maps view x 300 to (300 - 100) / 2 =
		// 100.
		adjustedSelection.addPath(canvasView.selectionPath, (-translateX - canvasView.getPaddingLeft()), (-translateY - canvasView.getPaddingTop()));

		Path cutoutPath = new Path();
		cutoutPath.addPath(adjustedSelection, inverse);

		RectF pathBounds = new RectF();
		// The selection is intersected with the bitmap rectangle, so srcRect cannot reach past the
		// image. A selection wholly outside the image gives empty bounds.
		Path safeCutoutPath = getClipBoundary(cutoutPath, sourceBitmap);
		safeCutoutPath.computeBounds(pathBounds, true);

		// A selection at most 1 px wide or high writes no file and leaves saveFailed false.
		if(pathBounds.width() > 1 && pathBounds.height() > 1){
			Bitmap cutOutBitmap = Bitmap.createBitmap((int) pathBounds.width(), (int) pathBounds.height(), Bitmap.Config.ARGB_8888);
			Canvas offscreenCanvas = new Canvas(cutOutBitmap);

			Rect srcRect = new Rect((int)pathBounds.left, (int)pathBounds.top, (int)pathBounds.right, (int)pathBounds.bottom);
			Rect destRect = new Rect(0, 0, (int)pathBounds.width(), (int)pathBounds.height());

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// Shifts the mask so its bounds start at the cutout bitmap's origin, aligning it with
			// destRect.
			safeCutoutPath.offset(-pathBounds.left, -pathBounds.top);
			// The mask is drawn opaque first. SRC_IN then keeps source pixels only where the mask
			// has alpha, so the area outside the outline stays transparent and the anti-aliased
			// edge is blended.
			offscreenCanvas.drawPath(safeCutoutPath, paint);
			offscreenCanvas.drawColor(Color.argb(0, 0, 0, 0));
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			offscreenCanvas.drawBitmap(sourceBitmap, srcRect, destRect, paint);
			try{
				if(!FileUtils.ensureStorage(this)){
					return;
				}
				// The file goes in the images directory, named from the default sprite name with a
				// .png suffix.
				File img = FileUtils.nextFileName(FileUtils.getImagesDir(), getString(R.string.default_sprite_filename), ".png");

				try (FileOutputStream out = new FileOutputStream(img)) {
					// PNG is lossless, so the quality value 80 is ignored. A false return becomes
					// an IOException so the catch below marks the failure.
					if (!cutOutBitmap.compress(Bitmap.CompressFormat.PNG, 80, out)) {
						throw new IOException("PNG not written");
					}
				}
			}catch (Exception e){
				Timber.e(e,"Failed to save image.");
				saveFailed = true;
			}
		}

	}

	private void rebuildPath(Path p){
		Path temp = new Path();
		temp.set(p);
		p.set(temp);
	}

	/**
	 * Region.setPath fills the path and intersects it with the bitmap rectangle; getBoundaryPath
	 * returns the outline of what is left.
	 */
	private Path getClipBoundary(Path originalPath, Bitmap sourceBitmap){
		Region safeRegion = new Region();
		safeRegion.setPath(originalPath,new Region(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()));
		return safeRegion.getBoundaryPath();
	}

	//compute the midpoint between the first two pointers on the screen.
	private void computeMidpoint(PointF outputPoint, MotionEvent event){
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		outputPoint.set(x / 2, y / 2);
	}

	private void onMoreMenuChosen(DialogInterface dialog, int which) {
		// Indices follow the list order built in showMoreMenu.
		switch (which) {
			case 0:
				canvasView.selectionPath.reset();
				toolMode = ToolMode.cutting;
				canvasView.setDrawCross(true);
				canvasView.setDrawCircle(false);
				selectPlusTool(plusButton);
				break;
			case 1:
				startActivityForResult(new Intent(this, BitmapCutterPreferencesActivity.class), SETTINGS_REQUEST_CODE);
				break;
		}

	}

	public void loadCutterDelay(Context context) {
		// The preference is stored as a string of milliseconds; a value that is not an integer
		// makes parseInt throw NumberFormatException.
		this.holdDelay = Integer.parseInt(FileUtils.getPreferenceString(this, R.string.pref_cutter_time_delay_key, R.string.pref_cutter_time_delay_default));
	}

	@Override
	public void onDialogResult(DialogInterface dialog, int which, Bundle args) {
		String id = args.getString("ID");
		// A switch on a null String throws NullPointerException, so every dialog routed here must
		// put an ID in its arguments.
		switch (id) {
			case "DIALOG_MORE":
				onMoreMenuChosen(dialog, which);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The delay is reloaded whatever the result code, since preferences may have been saved
		// before returning.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			loadCutterDelay(this);
		}
	}

	@Override
	public void onBackPressed() {

		// canvasView is null when onCreate returned early for a missing IMAGE_FILES extra.
		boolean selectionExists = canvasView != null && !canvasView.selectionPath.isEmpty();
		if (selectionExists) {
			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setMessage(getString(R.string.cutter_save_confirmation))
					.setPositiveButton(getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveTask = new SaveTask();
							saveTask.execute();
						}
					}).setNegativeButton(getString(R.string.dialog_no_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			}).setNeutralButton(getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel only closes the dialog and keeps the activity and selection.
					return;
				}
			}).show();
		} else {
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cutter);

		dialogLauncher = new DialogLauncher(getSupportFragmentManager());
		getLifecycle().addObserver(dialogLauncher);

		// Without the extra no views or listeners are bound, so canvasView stays null.
		if (!FileUtils.hasExtra(this.getIntent(), "IMAGE_FILES")) {
			return;
		}

		canvasView = (CanvasDrawView) findViewById(R.id.cutter_canvas);
		canvasView.initSelectionPaints();
		plusButton = (ImageButton) findViewById(R.id.cutter_plus_button);
		selectPlusTool(plusButton);
		minusButton = (ImageButton) findViewById(R.id.cutter_minus_button);
		zoomButton = (ImageButton) findViewById(R.id.cutter_zoom_button);
		doneButton = (ImageButton) findViewById(R.id.cutter_done_button);
		moreButton = (ImageButton) findViewById(R.id.cutter_more_button);

		loadCutterDelay(this);

		bindListeners();

		Bundle extras = getIntent().getExtras();
		ArrayList<String> frames = extras.getStringArrayList("IMAGE_FILES");

		if (frames.size() == 0) {
			return;
		}

		// Screen height bounds the decode resolution passed to getBitmapFrames.
		int maxResolution = getResources().getDisplayMetrics().heightPixels;

		// Posted so it runs after layout, when the measured size is known. sourceBitmap is
		// assigned later in onCreate but before this runs; the null check covers a failed decode.
		// Example: a 1000x500 bitmap in an 800x800 view is fitted at 0.8 to 800x400, centred, then
		// shrunk to 720x360 about the centre.
		canvasView.post(new Runnable() {
			@Override
			public void run() {
				canvasHeight = canvasView.getMeasuredHeight();
				canvasWidth = canvasView.getMeasuredWidth();
				if(sourceBitmap != null) {
					Timber.d("Initital translate");
					Matrix fitInCanvas = canvasView.getImageMatrix();
					fitInCanvas.setRectToRect(new RectF(0f, 0f, (float)sourceBitmap.getWidth(), (float)sourceBitmap.getHeight()), new RectF(0f, 0f, (float) canvasView.getMeasuredWidth(), (float) canvasView.getMeasuredHeight()), Matrix.ScaleToFit.CENTER);
					fitInCanvas.postScale(0.9f, 0.9f, canvasView.getMeasuredWidth() / 2, canvasView.getMeasuredHeight()/2);
					canvasView.setImageMatrix(fitInCanvas);
					canvasView.setCrossPosition(new PointF(canvasView.getMeasuredWidth() / 2, canvasView.getMeasuredHeight()/2));
					canvasView.setDrawCross(true);
					canvasView.setDrawCircle(false);
				}
			}
		});

		final String file = frames.get(0);

		// Only the first frame is shown and cut.
		AnimationFrames animationFrames = ImageSourceFactory.createBitmap(new File(file), FileUtils.getMemoryClassMb()).getBitmapFrames(maxResolution * 100);

		if (animationFrames != null) {
			sourceBitmap = animationFrames.getFirstBitmap();
			canvasView.setImageBitmap(animationFrames.getFirstBitmap());

		}


		canvasView.setOnTouchListener(new OnTouchListener() {
			// Converts both paths to Regions clipped to a ±10000 box, applies union or difference
			// according to regionMode, and replaces selectionPath with the result's outline. The
			// PathMeasure lengths are only logged. previewPath is cleared for the next stroke.
			private void combineRegions(){
				Region original = new Region();
				Region clipRegion = new Region(-10000,-10000,10000,10000);
				Region refined = new Region();

				original.setPath(canvasView.selectionPath, clipRegion);
				canvasView.previewPath.close();

				PathMeasure pm = new PathMeasure(canvasView.selectionPath, true);
				Timber.d("orig pm.getLength= %f", pm.getLength());

				refined.setPath(canvasView.previewPath, clipRegion);

				pm = new PathMeasure(canvasView.previewPath, true);
				Timber.d("refined pm.getLength= %f", pm.getLength());

				switch(regionMode){
					case plus:
						original.op(refined, Region.Op.UNION);
						break;
					case minus:
						original.op(refined, Region.Op.DIFFERENCE);
						break;
				}

				Path combined = original.getBoundaryPath();
				combined.close();
				canvasView.selectionPath.set(combined);
				pm = new PathMeasure(canvasView.selectionPath, true);
				Timber.d("combined path pm.getLength= %f", pm.getLength());
				canvasView.previewPath.reset();
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int maxWidth = v.getWidth();
				int maxHeight = v.getHeight();

				int action = event.getAction();

				// Normalized so the long-press test and anchors do not depend on view size.
				touchX = event.getX() / maxWidth;
				touchY = event.getY() / maxHeight;

				// Zoom mode takes every event here and skips the cross, drawing and long-press
				// polling.
				if(toolMode == ToolMode.zoom) {
					handleTransformTouch(v, event);
					return true;
				}

				// ACTION_MASK strips the pointer index from multi-touch action codes.
				switch(action & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN :

						// Keep the offset between the finger and the cross so the cross moves relative to the finger
						if(!(canvasView.getCrossPosition().x < 0)){
							// Skipped when the cross x is negative, which keeps the previous
							// anchor.
							anchorX = (touchX * maxWidth - canvasView.getCrossPosition().x) / maxWidth;
							anchorY = (touchY * maxHeight - canvasView.getCrossPosition().y) / maxHeight;
						}

						float x = (touchX - anchorX) * maxWidth;
						float y = (touchY - anchorY) * maxHeight;

						// A base press discards the whole selection; plus and minus only clear the
						// stroke buffer.
						switch(regionMode){
							case base:
								canvasView.selectionPath.reset();
								break;
							default:
								canvasView.previewPath.reset();
								break;
						}

						pressTime = System.currentTimeMillis();
						drawingActive = false;
						canvasView.setDrawCross(true);
						canvasView.setDrawCircle(false);

						// The first poll runs 100 ms after the press, so drawing cannot start on
						// this event.
						handler.postDelayed(longPressTask, 100);


						if(drawingActive) {
							switch(regionMode){
								case base:
									canvasView.selectionPath.moveTo(x, y);
									break;
								default:
									canvasView.previewPath.moveTo(x, y);
									break;
							}
						}else{
							// With the anchor just taken from this same point, x and y equal the
							// current cross position, so the cross does not jump when the finger
							// lands.
							canvasView.setCrossPosition(new PointF(x, y));
						}

						break;

					case MotionEvent.ACTION_MOVE:
						float x2 = (touchX - anchorX) * maxWidth;
						float y2 = (touchY - anchorY) * maxHeight;
						// Clamps the point to 0..canvasWidth and 0..canvasHeight so strokes stay
						// inside the canvas.
						if(x2 < 0){
							x2 = 0;
						}
						if(y2 < 0){
							y2 = 0;
						}

						if(x2 > canvasWidth){
							x2 = canvasWidth;
						}

						if(y2 > canvasHeight){
							y2 = canvasHeight;
						}


						if(drawingActive) {
							switch(regionMode){
								case base:
									// ACTION_DOWN added no point, so the first point after drawing
									// starts begins a new contour.
									if (canvasView.selectionPath.isEmpty()) {
										canvasView.selectionPath.moveTo(x2, y2);
									}
									canvasView.selectionPath.lineTo(x2, y2);
									break;
								default:
									if (canvasView.previewPath.isEmpty()) {
										canvasView.previewPath.moveTo(x2, y2);
									}
									canvasView.previewPath.lineTo(x2, y2);
									break;
							}
						}else{
							canvasView.setCrossPosition(new PointF(x2, y2));
						}

						break;

					// Lifting the finger, or a cancelled gesture, stops polling and ends the stroke.
					// In plus and minus modes the stroke is merged into the selection.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// A lift before the hold succeeded leaves both paths unchanged.
						if(drawingActive) {
							switch (regionMode) {
								case base:
									canvasView.selectionPath.close();
									break;
								default:
									canvasView.previewPath.close();
									combineRegions();
									break;
							}
						}
						drawingActive = false;
						// Stops the self-reposting poll; onDestroy removes it too.
						handler.removeCallbacks(longPressTask);
						canvasView.setDrawCross(true);
						canvasView.setDrawCircle(false);
						break;

				}

				canvasView.invalidate();

				return true;
			}
		});


	}

	@Override
	protected void onDestroy() {
		// longPressTask re-posts itself, so it must be removed here or it keeps running.
		handler.removeCallbacks(longPressTask);
		if(saveTask!=null) {
			// cancel(false) does not interrupt a running saveCutout. By AsyncTask rules a
			// cancelled task calls onCancelled instead of onPostExecute.
			saveTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState){
		super.onRestoreInstanceState(savedState);
		Timber.d("onRestoreInstanceState");
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Timber.d("SaveInstanceState called");
	}

	/**
	 * Treats the buttons as one choice group: it clears the pressed state of each ImageButton that
	 * is a direct sibling, then presses this view.
	 */
	public void setExclusivePress(View view){
		ViewGroup parent = (ViewGroup)view.getParent();

		for(int i = 0 ; i < parent.getChildCount(); i++){
			View child = parent.getChildAt(i);
			if(child instanceof ImageButton) {
				((ImageButton)child).setPressed(false);
			}
		}

		view.setPressed(true);
	}

	/**
	 * Pans and pinch-zooms the image and applies the same motion to selectionPath so the outline
	 * stays over the same pixels. When any finger lifts, the state becomes NONE, so the remaining
	 * finger does nothing until a new ACTION_DOWN.
	 */
	protected void handleTransformTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(canvasView.getImageMatrix());
				dragStart.set(event.getX(), event.getY());
				lastTouch.set(event.getX(), event.getY());
				touchState = TouchState.DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				startPinchDistance = getFingerSpacing(event);
				if (startPinchDistance > 10f) {
					savedMatrix.set(canvasView.getImageMatrix());
					computeMidpoint(pinchMidpoint, event);
					touchState = TouchState.ZOOM;
					Timber.d("mode=ZOOM");
					pathTransformer.set(canvasView.selectionPath);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				touchState = TouchState.NONE;
				Timber.d("mode=NONE");
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == TouchState.DRAG) {
					canvasView.setImageMatrix(savedMatrix);
					// The image gets the total offset from dragStart on the restored snapshot. The
					// path is not restored, so it gets only the step since lastTouch. Example:
					// moves of 5 then 3 px give a matrix offset of 8 and path offsets of 5 then 3.
					canvasView.getImageMatrix().postTranslate(event.getX() - dragStart.x, event.getY() - dragStart.y);
					canvasView.selectionPath.offset((event.getX()- lastTouch.x),(event.getY()- lastTouch.y));
					lastTouch.set(event.getX(), event.getY());
					rebuildPath(canvasView.selectionPath);

				} else if (touchState == TouchState.ZOOM) {
					float newPinchDistance = getFingerSpacing(event);
					// Pinches closer than 10 px are ignored, which avoids unstable ratios.
					if (newPinchDistance > 10f) {
						canvasView.setImageMatrix(savedMatrix);
						// Ratio to the distance at pinch start. Example: 200 px growing to 300 px
						// gives 1.5.
						float scale = newPinchDistance / startPinchDistance;
						Timber.d("handle zoom on touch, scale =%f", scale);
						Matrix transform = canvasView.getImageMatrix();
						transform.postScale(scale, scale, pinchMidpoint.x, pinchMidpoint.y);
						canvasView.setImageMatrix(transform);
						// A matrix holding only this scale about the same midpoint is applied to
						// the copy taken at pinch start, so the path scales exactly as the image
						// does.
						transform = new Matrix();
						transform.postScale(scale, scale, pinchMidpoint.x, pinchMidpoint.y);

						pathTransformer.transform(transform, canvasView.selectionPath);
						rebuildPath(canvasView.selectionPath);

					}
				}
				break;
		}
	}


	/**
	 * Shows a non-cancelable spinner and saves off the main thread. It then finishes with
	 * RESULT_OK, unless writing the file failed: then the user is told and the selection stays.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BitmapCutterActivity.this);
			progressDialog.setTitle(R.string.cutter_save_progress_title);
			progressDialog.setMessage(getString(R.string.cutter_save_progress_message));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			// Reset before the worker thread starts, so a failure from an earlier attempt cannot
			// block this one.
			saveFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			saveCutout();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			progressDialog.dismiss();
			// On failure the activity stays open with the selection intact, so the user can retry.
			if (saveFailed) {
				Toast.makeText(BitmapCutterActivity.this, R.string.command_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
