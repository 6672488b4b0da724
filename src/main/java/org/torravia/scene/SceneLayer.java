package org.torravia.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;

import util.log.Logger;

import org.torravia.FileUtils;
import org.torravia.decoder.AbstractImageSource;
import org.torravia.decoder.AnimatedFileSource;
import org.torravia.decoder.AnimationFrames;
import org.torravia.decoder.ImageSource;

/**
 * Stores keyframed positions, rotations, scales, opacities, orientations and visibility flags of a scene layer.
 */
public class SceneLayer {

    private ImageSource imageSource = null;
    protected boolean selected = false;
    /**
     * Every keyframe array maps frame number to value with keys ascending. The key-0 entry seeded
     * by the constructor is never removed by trimAfter, so lookups at any key >= 0 find a value.
     * Arrays passed to the setters need a key-0 entry too.
     */
    private SparseArray<Pose2D> positions = new SparseArray<Pose2D>();
    private SparseArray<Float> rotations = new SparseArray<Float>();
    private SparseArray<Pose2D> scales = new SparseArray<Pose2D>();
    private SparseArray<Float> opacities = new SparseArray<Float>();
    private SparseArray<Integer> orientations = new SparseArray<Integer>();
    private SparseArray<Integer> visibilities = new SparseArray<Integer>();
    private Path outlinePath = new Path();
    private AnimationFrames currentImage;
    private Paint paint = new Paint();
    private Matrix transform = new Matrix();

    /**
     * Position saved by saveState, base for relative moves.
     */
    private Pose2D lastPosition;

    /**
     * Scale saved by saveState, base for relative scaling.
     */
    private Pose2D lastScale;

    /**
     * Rotation saved by saveState, base for relative rotation.
     */
    private float rotation;

    /**
     * Opacity saved by saveState, base for relative fading.
     */
    private float opacity;

    public SceneLayer() {
        super();
        // Defaults at frame 0 are origin position, scale 1, opacity 1, orientation 0 and
        // visibility -1. A negative visibility makes drawImage play frames by time.
        positions.append(0, new Pose2D(0f, 0f));
        rotations.append(0, 0f);
        scales.append(0, new Pose2D(1));
        opacities.append(0, 1f);
        orientations.append(0, 0);
        visibilities.append(0, -1);
    }

    /**
     * Scale factor between full resolution sprites (image) and current drawing resolution (panelRect).
     *
     * @param panelRect
     * @return A factor by which the image is larger than the dimensions passed in.
     */
    private float computeScale(RectF panelRect) {
        // Example: a sprite loaded 1000 px tall for a 500 px panel gives 2.
        return currentImage.getHeight() / panelRect.height();
    }

    private void putOpacity(int key, float value) {
        SparseArray<Float> opacities = getOpacities();
        opacities.put(key, value);
        // Putting a keyframe drops every later keyframe of the same property, so editing frame k
        // discards that property's edits after k.
        trimAfter(key, opacities);
    }

    /**
     * Put position, clamped to the inset bounds.
     *
     * @param key
     * @param position
     */
    private void putClampedPosition(int key, Pose2D position) {
        SparseArray<Pose2D> positions = getPositions();
        RectF bounds = FileUtils.insetBounds;
        float x = position.x, y = position.y;
        // Positions are fractions of the panel size (see applyTransform), so the inset bounds must
        // use the same units. Only x and y are clamped; the angle passes through.
        if (x < bounds.left)
            x = bounds.left;
        if (x > bounds.right)
            x = bounds.right;
        if (y < bounds.top)
            y = bounds.top;
        if (y > bounds.bottom)
            y = bounds.bottom;
        positions.put(key, new Pose2D(x, y, position.angle));
        trimAfter(key, positions);
    }

    /**
     * Put rotation.
     *
     * @param key
     * @param rotation
     */
    private void putRotation(int key, float rotation) {
        SparseArray<Float> rotations = getRotations();
        rotations.put(key, rotation);
        trimAfter(key, rotations);
    }

    /**
     * Put scale.
     *
     * @param key
     * @param scale
     */
    private void putScale(int key, Pose2D scale) {
        SparseArray<Pose2D> scales = getScales();
        scales.put(key, scale);
        trimAfter(key, scales);
    }

    /**
     * Set the transform for image drawing based on position, rotation, scale and flip at the given frame.
     *
     * @param key       Frame number.
     * @param panelRect The size used to draw and position the image.
     */
    private void applyTransform(int key, RectF panelRect) {
        Pose2D position = positionAt(key);
        // The scale factor is kept in the Pose2D angle field. Dividing by computeScale undoes the
        // sprite's higher load resolution. Example: scale 1 with a 1000 px sprite on a 500 px
        // panel draws at 0.5, which is 500 px.
        float scale = scaleAt(key).angle / computeScale(panelRect);
        float rotation = rotationAt(key);
        int orientation = orientationAt(key);
        // Only orientation 1 mirrors horizontally. Negating the rotation before the mirroring
        // scale keeps the visual turn direction the same as the unmirrored sprite.
        int flip = orientation == 1 ? -1 : 1;
        int x = Math.round(panelRect.left + position.x * panelRect.width());
        int y = Math.round(panelRect.top + position.y * panelRect.height());
        transform.reset();
        // Translation comes first so the sprite centre lands on (x, y). Rotation and scale then
        // pivot on that point.
        transform.postTranslate(x - (currentImage.getWidth() / 2), y - (currentImage.getHeight() / 2));
        transform.postRotate(flip * (rotation + position.angle), x, y);
        transform.postScale(flip * scale, scale, x, y);
    }

    /**
     * Remove all entries with keys greater than the given key, except the first entry.
     *
     * @param key
     * @param map
     */
    private void trimAfter(int key, SparseArray<?> map) {
        // Walks from the end and stops at the first key <= key, relying on ascending keys. Index 0
        // is never visited, so the first entry survives.
        for (int n = map.size() - 1; n > 0; --n) {
            int k = map.keyAt(n);
            if (k <= key)
                break;
            else map.delete(k);
        }
    }

    /**
     * @param array
     * @return The last key in the SparseArray, if any; otherwise 0.
     */
    private int lastKey(SparseArray<?> array) {
        int key = 0;
        if (array != null && array.size() > 0)
            key = array.keyAt(array.size() - 1);
        return key;
    }

    /**
     * @param array
     * @param key
     * @return The value at the specified key, or the last value before it.
     */
    private Object valueAtOrBefore(SparseArray<?> array, int key) {
        Object value = null;
        // Returns null when key is below the first key.
        for (int i = 0; i < array.size(); ++i) {
            if (array.keyAt(i) <= key)
                value = array.get(array.keyAt(i));
            if (array.keyAt(i) > key)
                break;
        }
        return value;
    }

    /**
     * @return The maximum scale factor of all existing keyframes.
     */
    private float maxScale() {
        float scale = 0f;
        // Evaluates every frame up to maxKey rather than only the keyframes. The result is 0 only
        // if no scale is above 0.
        for (int key = 0; key <= maxKey(); ++key) {
            float newScale = scaleAt(key).angle;
            if (newScale > scale)
                scale = newScale;
        }
        return scale;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Load the sprite image, scaled according to current panel height and the largest keyframe scale.
     */
    public void loadSprite(RectF panelRect) {
        // Example: a 500 px panel with a largest scale of 2 asks for 1000 px, so zooming in never
        // stretches a smaller bitmap.
        int height = Math.round(panelRect.height() * maxScale());
        Logger.debug("Required image height: " + height);
        currentImage = imageSource.getAnimationFrames(height);
        if (currentImage == null)
            Logger.error("Could not load sprite image.");
        else
            Logger.debug("Scene, required, actual (height): %d %d %d", Math.round(panelRect.height()), height, currentImage.getHeight());
    }

    /**
     * @param panelRect
     * @return true if the current scene requires a sprite of different size than currently loaded.
     */
    public boolean needsReload(RectF panelRect) {
        int scaledHeight = Math.round(panelRect.height() * maxScale());
        // A 1 px difference is tolerated to absorb rounding. Clearing currentImage makes drawImage
        // and drawOutline skip drawing until loadSprite runs.
        boolean needsReload = (currentImage == null || Math.abs(imageSource.getScaledHeight(scaledHeight) - currentImage.getHeight()) > 1);
        if (needsReload)
            currentImage = null;
        return needsReload;
    }

    /**
     * Put a visibility flag into the visibilities sparse array.
     *
     * @param key
     * @param flag
     */
    public void putVisibility(int key, int flag) {
        SparseArray<Integer> visibilities = getVisibilities();
        visibilities.put(key, flag);
        trimAfter(key, visibilities);
    }

    /**
     * @param visibilities the visibilities to set
     */
    public void setVisibilities(SparseArray<Integer> visibilities) {
        this.visibilities = visibilities;
    }

    /**
     * Put an orientation flag into the sparse array; flags outside 0..3 become 0.
     *
     * @param key
     * @param flag
     */
    public void putOrientation(int key, int flag) {
        SparseArray<Integer> orientations = getOrientations();
        // Keeping flags in 0..3 also keeps toggleOrientation's XOR results in 0..3.
        if (flag < 0 || flag > 3)
            flag = 0;
        orientations.put(key, flag);
        trimAfter(key, orientations);
    }

    /**
     * @param orientations the orientations to set
     */
    public void setOrientations(SparseArray<Integer> orientations) {
        this.orientations = orientations;
    }

    /**
     * @param imageSource the imageSource to set
     */
    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    /**
     * @param opacities the opacities to set
     */
    public void setOpacities(SparseArray<Float> opacities) {
        this.opacities = opacities;
    }

    /**
     * @param positions the positions to set
     */
    public void setPositions(SparseArray<Pose2D> positions) {
        this.positions = positions;
    }

    /**
     * @param rotations the rotations to set
     */
    public void setRotations(SparseArray<Float> rotations) {
        this.rotations = rotations;
    }

    /**
     * @param scales the scales to set
     */
    public void setScales(SparseArray<Pose2D> scales) {
        this.scales = scales;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Save position, scale, rotation and opacity at the frame as base for relative edits.
     */
    public void saveState(int frame) {
        // movePosition and scaleBy ignore calls until this has run. rotate and fadeOpacity then
        // start from 0.
        lastPosition = positionAt(frame);
        lastScale = scaleAt(frame);
        rotation = rotationAt(frame);
        opacity = opacityAt(frame);
    }

    /**
     * Put full or zero opacity at the specified frame.
     */
    public void putOpacityFlag(int frame, boolean makeVisible) {
        if (makeVisible)
            putOpacity(frame, 1f);
        else
            putOpacity(frame, 0f);
    }

    /**
     * Toggle the visibility flag at the frame between -1 and 0.
     */
    public void toggleVisibility(int frame) {
        // A negative flag plays frames by time in drawImage; 0 shows only the first bitmap.
        if (visibilityAt(frame) < 0)
            putVisibility(frame, 0);
        else putVisibility(frame, -1);
    }

    /**
     * Put orientation keyframe with the given flag bits toggled.
     */
    public void toggleOrientation(int frame, int flag) {
        // XOR flips the given bits. Example: orientation 1 with flag 1 gives 0; with flag 2 it
        // gives 3.
        putOrientation(frame, flag ^ orientationAt(frame));
    }

    /**
     * Change opacity at frame by dopacity relative to the saved opacity, clamped to [0, 1].
     *
     * @param dopacity
     */
    public void fadeOpacity(int frame, float dopacity) {
        float newOpacity = opacity + dopacity;
        if (newOpacity < 0f)
            newOpacity = 0f;
        else if (newOpacity > 1f)
            newOpacity = 1f;
        putOpacity(frame, newOpacity);
        // The base moves to the result, so deltas chain. Example: 0.5 + 0.2 gives 0.7, and a next
        // call of 0.2 gives 0.9. At 1, further positive deltas are lost.
        opacity = newOpacity;
    }

    /**
     * Move layer at frame by offset, relative to the saved position.
     */
    public void movePosition(int frame, float dx, float dy, float dphi) {
        Pose2D oldPosition = lastPosition;
        if (oldPosition == null) {
            Logger.warn("updatePosition: oldPosition==null");
            return;
        }
        Pose2D newPosition = new Pose2D(oldPosition.x + dx, oldPosition.y + dy, oldPosition.angle + dphi);
        putClampedPosition(frame, newPosition);
        // The base keeps the unclamped position while the keyframe holds the clamped one.
        lastPosition = newPosition;
    }

    /**
     * Rotates layer at frame by degrees specified, relative to the saved rotation.
     */
    public void rotate(int frame, float dphi) {
        float newAngle = rotation + dphi;
        putRotation(frame, newAngle);
        rotation = newAngle;
    }

    /**
     * Scale layer at frame by factor, relative to the saved scale.
     */
    public void scaleBy(int frame, float dscale, float dpx, float dpy) {
        Pose2D oldScale = lastScale;
        if (oldScale == null || dscale == 0) {
            Logger.warn("updateScale: oldScale == null || dscale == 0");
            return;
        }
        // The factor multiplies the base and is floored at 0.05. Example: 0.1 * 0.3 = 0.03 becomes
        // 0.05.
        float newScale = dscale * oldScale.angle;
        if (newScale < 0.05f)
            newScale = 0.05f;
        Pose2D newScale2D = new Pose2D(oldScale.x + dpx, oldScale.y + dpy, newScale);
        putScale(frame, newScale2D);
        lastScale = newScale2D;
    }

    /**
     * Remove keyframes after the given frame from all arrays.
     */
    public void trimAllAfter(int maximum) {
        trimAfter(maximum, positions);
        trimAfter(maximum, rotations);
        trimAfter(maximum, scales);
        trimAfter(maximum, opacities);
        trimAfter(maximum, orientations);
        trimAfter(maximum, visibilities);
    }

    /**
     * @param frame
     * @param canvas
     * @param panelRect
     * @param foregroundPaint Paint object for drawing the layer's outline.
     */
    public void draw(int frame, Canvas canvas, RectF panelRect, Paint foregroundPaint) {
        // drawImage must run first because it sets the transform that drawOutline reuses. An
        // unselected layer gets a gray outline only while its opacity is below 0.5.
        drawImage(frame, canvas, panelRect);
        if (isSelected()) drawOutline(frame, canvas, foregroundPaint);
        else if (opacityAt(frame) < 0.5) {
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            drawOutline(frame, canvas, paint);
        }
    }

    /**
     * @param frame
     * @param canvas
     * @param paint
     */
    protected void drawOutline(int frame, Canvas canvas, Paint paint) {
        if (currentImage == null) return;
        outlinePath.reset();
        // The rectangle is in sprite pixels and goes through the same matrix as the bitmap, so it
        // matches the drawn image.
        outlinePath.addRect(0, 0, currentImage.getWidth(), currentImage.getHeight(), Path.Direction.CW);
        outlinePath.transform(transform);
        canvas.drawPath(outlinePath, paint);
    }

    /**
     * Draw the image as part of the scene.
     *
     * @param frame
     * @param canvas
     * @param panelRect The size to be used to draw the image.
     */
    public void drawImage(int frame, Canvas canvas, RectF panelRect) {
        if (currentImage == null) return;
        applyTransform(frame, panelRect);
        paint.reset();
        // Truncates toward zero. Example: opacity 0.5 gives alpha 127.
        paint.setAlpha((int) (255 * opacityAt(frame)));
        // Example: frame 10 asks for time 300.
        Bitmap bitmap = visibilityAt(frame) < 0 ? currentImage.getFrameForTime(frame * 30) : currentImage.getFirstBitmap();
        canvas.drawBitmap(bitmap, transform, paint);
    }

    /**
     * @return A new layer starting at the given frame with the current position and scale.
     */
    public SceneLayer copyAt(int key) {
        Pose2D position = positionAt(key);
        return new SceneLayer(key, imageSource, position.x, position.y, scaleAt(key).angle);
    }

    /**
     * @param key
     * @return The visibility flag valid at specified key.
     */
    public int visibilityAt(int key) {
        SparseArray<Integer> map = getVisibilities();
        // SparseArray.get returns null for a missing key, so the scan finds the nearest earlier
        // keyframe. A null from a key below the first entry throws NullPointerException on
        // unboxing. The same applies to the other ...At lookups.
        return map.get(key) == null ? (int) valueAtOrBefore(map, key) : map.get(key);
    }

    /**
     * @return the visibilities
     */
    public SparseArray<Integer> getVisibilities() {
        return visibilities;
    }

    /**
     * @param key
     * @return The orientation flag valid at specified key.
     */
    public int orientationAt(int key) {
        SparseArray<Integer> map = getOrientations();
        return map.get(key) == null ? (int) valueAtOrBefore(map, key) : map.get(key);
    }

    /**
     * @return the orientations
     */
    public SparseArray<Integer> getOrientations() {
        return orientations;
    }

    /**
     * A rough estimate of the keyframe data size in bytes.
     *
     * @return the size
     */
    public int estimateSize() {
        int size = 0;
        size += getPositions().size() * (4 + 8);
        size += getRotations().size() * 4;
        size += getScales().size() * (4 + 8);
        size += getOpacities().size() * 4;
        size += getOrientations().size() * 4;
        size += getVisibilities().size() * 4;
        return size;
    }

    /**
     * @param panelRect
     * @return The estimated memory requirement of the loaded sprite image(s).
     */
    public int estimateImageMemory(RectF panelRect) {
        float aspect = imageSource.getAspectRatio();
        final int scaledHeight = Math.round(panelRect.height() * maxScale());
        int requiredImageHeight = imageSource.getScaledHeight(scaledHeight);
        int frames = imageSource instanceof AnimatedFileSource ? ((AnimatedFileSource) imageSource).getFrameCount() : 1;
        // Width follows the aspect ratio. Example: aspect 1.5 and height 400 give 600 x 400,
        // counted once per animation frame.
        int memory = frames * AbstractImageSource.getBitmapSize(Math.round(aspect * requiredImageHeight), requiredImageHeight, Bitmap.Config.ARGB_8888);
        Logger.debug("Image memory: " + memory);
        return memory;
    }

    /**
     * @return The number of the last frame currently covered by keyframes.
     */
    public int maxKey() {
        int key = 0;
        // Is 0 when every array only has its key-0 entry.
        key = Math.max(key, lastKey(positions));
        key = Math.max(key, lastKey(scales));
        key = Math.max(key, lastKey(rotations));
        key = Math.max(key, lastKey(opacities));
        key = Math.max(key, lastKey(orientations));
        key = Math.max(key, lastKey(visibilities));
        return key;
    }

    /**
     * @param key
     * @return The layer's alpha opacity at the specified frame.
     */
    public float opacityAt(int key) {
        SparseArray<Float> map = getOpacities();
        return map.get(key) == null ? (float) valueAtOrBefore(map, key) : map.get(key);
    }

    /**
     * @return the opacities
     */
    public SparseArray<Float> getOpacities() {
        return opacities;
    }

    /**
     * @param key
     * @return The location of the layer at the specified frame.
     */
    public Pose2D positionAt(int key) {
        SparseArray<Pose2D> map = getPositions();
        return map.get(key) == null ? (Pose2D) valueAtOrBefore(map, key) : map.get(key);
    }

    /**
     * @return the positions
     */
    public SparseArray<Pose2D> getPositions() {
        return positions;
    }

    /**
     * @param key
     * @return The rotation of the layer at the specified frame.
     */
    public float rotationAt(int key) {
        SparseArray<Float> map = getRotations();
        return map.get(key) == null ? (float) valueAtOrBefore(map, key) : map.get(key);
    }

    /**
     * @return the rotations
     */
    public SparseArray<Float> getRotations() {
        return rotations;
    }

    /**
     * @param key
     * @return The size of the layer at the specified frame.
     */
    public Pose2D scaleAt(int key) {
        SparseArray<Pose2D> map = getScales();
        return map.get(key) == null ? (Pose2D) valueAtOrBefore(map, key) : map.get(key);
    }

    /**
     * @return the scales
     */
    public SparseArray<Pose2D> getScales() {
        return scales;
    }

    public SceneLayer(int key, ImageSource imageSource, float x, float y, float scale) {
        this();
        this.imageSource = imageSource;
        // SparseArray.append falls back to put when the key is not above the last key, so these
        // replace the key-0 defaults.
        scales.append(0, new Pose2D(scale));
        // Frame 0 gets y = scale * 2 + 1. Example: scale 0.5 gives 2.
        positions.append(0, new Pose2D(x, scale * 2 + 1));
        // With key 0 this replaces the entry just made, so the layer starts at (x, y).
        positions.append(key, new Pose2D(x, y));
    }

    /**
     * @return the imageSource
     */
    public ImageSource getImageSource() {
        return imageSource;
    }
}
