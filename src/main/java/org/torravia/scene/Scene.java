/*
 * Keeps an ordered list of image layers and a list of sound overlays for one animated scene, and
 * applies editor actions to whichever layers are selected at a given frame. The list order is the
 * draw order, so index 0 holds the background layer when there is one, and bringing a layer to the
 * front moves it to the end. Adding, removing or transforming layers and overlays, and changing
 * the color or frame count, set the dirty flag, which stays set until a caller passes false to
 * markDirty. Hit testing and group rotation work in a frame where x offsets are stretched by 16/9,
 * matching the 16:9 play rect that ScenePlayer fits. Rendering comes in two versions: a full
 * editor draw with letterbox and border, and a minimal playback draw. trimToMemory shrinks the
 * render size used to load images until the memory estimates fit a budget.
 */
package org.torravia.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

import org.torravia.FileUtils;
import org.torravia.audio.SoundPlayer;
import org.torravia.decoder.FileImageSource;
import org.torravia.decoder.ImageSource;

/**
 * A scene holds layers and sound overlays drawn over a background color.
 */
public class Scene {
    /**
     * Draw order, back to front; a SceneBackgroundLayer is recognised only at index 0.
     */
    private ArrayList<SceneLayer> elements = new ArrayList<>();
    /**
     * Sound cues attached to the scene; removing one stops it first.
     */
    private ArrayList<SoundPlayer> overlays = new ArrayList<>();
    /**
     * Scene length in frames; playback ends once the rounded frame reaches it, and cropAt sets it
     * to the crop frame.
     */
    private int frameCount;
    /**
     * Opaque light grey in ARGB, painted inside the play rect behind all layers.
     */
    private int backgroundColor = 0xffcccccc;
    private File file = null;
    /**
     * Set by edits and left set until markDirty(false); setFile and selection changes do not touch
     * it.
     */
    private boolean dirty = false;

    /**
     * Scratch pose reused by computeCenter to hold the pivot of group rotations; only x and y are
     * written.
     */
    private Pose2D center = new Pose2D();

    /**
     * Shared paint, reset before each use so the background and border settings don't carry over
     * into each other.
     */
    private Paint paint;

    public Scene(File file) {
        super();
        this.file = file;
        paint = new Paint();
    }

    /**
     * Iterates over a copy because removeOverlay removes from overlays, which would otherwise
     * throw ConcurrentModificationException; each cue is stopped on its way out.
     */
    public void clearOverlays() {
        for (SoundPlayer cue : new ArrayList<>(overlays)) {
            removeOverlay(cue);
        }
    }

    /**
     * Same copy-then-remove pattern as clearOverlays; the background layer is removed too if it
     * has been activated.
     */
    public void removeSelectedElements() {
        final ArrayList<SceneLayer> elements = new ArrayList<>(this.elements);
        for (SceneLayer e : elements) {
            if (e.isSelected())
                removeElement(e);
        }
    }

    /**
     * Only cues currently in the list are stopped and mark the scene dirty; an unknown cue is a
     * no-op.
     */
    public void removeOverlay(SoundPlayer cue) {
        if (overlays.contains(cue)) {
            cue.stop();
            overlays.remove(cue);
            markDirty(true);
        }
    }

    /**
     * Marks the scene dirty even when the layer was not in the list.
     */
    public void removeElement(SceneLayer sceneElement) {
        elements.remove(sceneElement);
        markDirty(true);
    }

    /**
     * Picks the nearest layer under the point and toggles it. A hit deselects the background first
     * but leaves other selected layers selected, so repeated taps build up a multi-selection. A
     * miss leaves the selection as it is.
     */
    public void selectElementAt(int frameNumber, float x, float y) {
        SceneLayer sceneElement = findElementAt(frameNumber, x, y);
        if (sceneElement == null)
            return;
        setBackgroundSelected(false);
        if (sceneElement.isSelected()) { //toggle selection
            sceneElement.setSelected(false);
        } else {
            sceneElement.setSelected(true);
            bringToFront(sceneElement); //make sceneElement the last element so it's drawn on top
        }
    }

    /**
     * SceneBackgroundLayer ignores setSelected(true), so selecting it goes through activateLayer
     * after every other selection is cleared; deselecting leaves other layers alone. Nothing
     * happens if index 0 is not a background.
     */
    public void setBackgroundSelected(boolean selected) {
        SceneBackgroundLayer background = getBackgroundLayer();
        if ( background == null )
            return;
        if ( selected ) {
            deselectAll();
            background.activateLayer();
        } else {
            background.setSelected(false);
        }
    }

    /**
     * If the last layer is the background, its override ignores the request and nothing ends up
     * selected.
     */
    public void selectLastElement() {
        deselectAll();
        if (elements.size()>0) {
            elements.get(elements.size()-1).setSelected(true);
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        markDirty(true);
    }

    /**
     * Replaces index 0 when it already holds a background; otherwise inserts at index 0 and shifts
     * every other layer back one step, keeping the background drawn first.
     */
    public void setBackgroundLayer(SceneBackgroundLayer layer) {
        if (getBackgroundLayer()!=null)
            elements.set(0, layer);
        else
            elements.add(0, layer);
        markDirty(true);
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
        markDirty(true);
    }

    /**
     * Sets the flag to the given value, so passing false clears it.
     */
    public void markDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Asks each selected layer to save its state at the frame; this does not mark the scene dirty.
     */
    public void setSelectedStartFrame(int frameNumber) {
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                e.saveState(frameNumber);
            }
        }
    }

    /**
     * Visibility is decided as the loop walks the list. Selected layers before the first one that
     * is fully opaque at this frame get visible=true, and that layer and every selected layer
     * after it get false. For example, selected A at 0.5, then B at 1.0, then C at 0.5 gives A
     * true, B false, C false.
     */
    public void showOrHideSelected(int frameNumber) {
        boolean makeVisible = true;
        boolean markChanged = true;
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                if (markChanged && e.opacityAt(frameNumber)==1f) {
                    markChanged = false;
                    makeVisible = false;
                }
                e.putOpacityFlag(frameNumber, makeVisible);
                markDirty(true);
            }
        }
    }

    public void toggleSelectedAnimation(int frameNumber) {
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                e.toggleVisibility(frameNumber);
                markDirty(true);
            }
        }
    }

    public void toggleSelectedOrientation(int frameNumber, int flag) {
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                e.toggleOrientation(frameNumber, flag);
                markDirty(true);
            }
        }
    }

    public void setSelectedScale(int frameNumber, float scale) {
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                e.scaleBy(frameNumber, scale, 0, 0);
                markDirty(true);
            }
        }
    }

    /**
     * Moves every selected layer by the delta and rotates the group about the midpoint of their
     * bounding box, also changing each layer's own angle by deltaAngle. The x of each offset from
     * the centre is multiplied by 16/9 before rotating and divided back after. For example, at 90
     * degrees a layer 0.09 right of centre has dx 0.16 and dy 0, which rotates to 0 and 0.16, so
     * moveX is -0.09 and moveY is 0.16.
     */
    public void transformSelected(int frameNumber, float deltaX, float deltaY, float deltaAngle) {
        // Runs once before the loop, so the pivot comes from positions before any layer moves and
        // doesn't drift as layers are moved.
        computeCenter(frameNumber);
        // Degrees to radians.
        double angle = Math.PI * deltaAngle / 180;
        //Transform the elements around elements' center
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                float dx = 16/9f * (e.positionAt(frameNumber).x - center.x);
                float dy = e.positionAt(frameNumber).y - center.y;
                double rotatedX = (dx * Math.cos(angle)) - (dy * Math.sin(angle));
                double rotatedY = (dx * Math.sin(angle)) + (dy * Math.cos(angle));
                float moveX = (float) (rotatedX - dx) / (16/9f) + deltaX;
                float moveY = (float) (rotatedY - dy) + deltaY;
                e.movePosition(frameNumber, moveX, moveY, deltaAngle);
                markDirty(true);
            }
        }
    }

    public void setSelectedRotation(int frameNumber, float angle) {
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                e.rotate(frameNumber, angle);
                markDirty(true);
            }
        }
    }

    public void setSelectedAlpha(int frameNumber, float alpha) {
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                e.fadeOpacity(frameNumber, alpha);
                markDirty(true);
            }
        }
    }

    public void addOverlay(SoundPlayer cue) {
        this.overlays.add(cue);
        markDirty(true);
    }

    /**
     * Appends, so a new layer is drawn on top.
     */
    public void addElement(SceneLayer sceneElement) {
        elements.add(sceneElement);
        markDirty(true);
    }

    /**
     * Trims every layer past the frame, selected or not, then sets the frame count, which also
     * marks the scene dirty.
     */
    public void cropAt(int frameNumber) {
        for (SceneLayer e : elements) {
            e.trimAllAfter(frameNumber);
        }
        this.setFrameCount(frameNumber);
    }

    /**
     * Unlike cropAt, this leaves the scene's frame count unchanged.
     */
    public void trimSelectedAfter(int frameNumber) {
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                e.trimAllAfter(frameNumber);
                markDirty(true);
            }
        }
    }

    /**
     * Computes the axis-aligned bounds of the selected layers' positions at the frame. The first
     * selected layer seeds both min and max, so the else-if comparisons suffice afterwards. With
     * nothing selected, the centre becomes 0,0.
     */
    private void computeCenter(int frameNumber) {
        float minX = 0;
        float maxX = 0;
        float minY = 0;
        float maxY = 0;
        boolean first = true;
        for (SceneLayer e : elements) {
            if (e.isSelected()) {
                float x = e.positionAt(frameNumber).x;
                float y = e.positionAt(frameNumber).y;
                if (first) {
                    minX = maxX = x;
                    minY = maxY = y;
                    first = false;
                } else {
                    if (x<minX)
                        minX = x;
                    else if (x>maxX)
                        maxX = x;
                    if (y<minY)
                        minY = y;
                    else if (y>maxY)
                        maxY = y;
                }
            }
        }
        this.center.x = (minX+maxX)/2;
        this.center.y = (minY+maxY)/2;
    }

    /**
     * Fills the whole canvas black, then the play rect with the background color, so the area
     * outside the play rect shows as black bars.
     */
    private void drawBackground(Canvas canvas, RectF fillRect) {
        canvas.drawColor(Color.BLACK);
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(fillRect, paint);
    }

    /**
     * Draws a gray stroke along the play rect's edge.
     */
    private void drawBorder(Canvas canvas, RectF fillRect) {
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(fillRect, paint);
    }

    /**
     * Returns the layer whose centre is closest to the point among those whose local box contains
     * it, skipping background layers; returns null when nothing is hit. Ties keep the earlier
     * layer in the list because the comparison is strict.
     */
    private SceneLayer findElementAt(int frameNumber, float x, float y)
    {
        float minDist = Float.MAX_VALUE;
        SceneLayer minElement = null;
        //Find top element closest to x,y point
        for (SceneLayer e : elements) {
            if (e instanceof SceneBackgroundLayer)
                continue;
            Pose2D elementTranslated = new Pose2D(e.positionAt(frameNumber));
            // The hit box is rotated by the pose angle plus the layer's rotation at this frame.
            elementTranslated.angle+=e.rotationAt(frameNumber);
            Pose2D worldTranslated = new Pose2D(x, y);
            Pose2D localPoint = localOffset(worldTranslated, elementTranslated);
            float dist = (float) Math.sqrt(Math.pow(localPoint.x, 2) + Math.pow(localPoint.y, 2));
            // The scale pose's angle field serves as the half height of the hit box, and the width
            // comes from the image aspect ratio; both are floored at 0.2 so that tiny layers stay
            // pickable. For example, height 0.1 and aspect 1.5 give height 0.2 and width 0.3.
            float eheight = e.scaleAt(frameNumber).angle;
            if (eheight<0.2f)
                eheight = 0.2f;
            float ewidth = eheight*e.getImageSource().getAspectRatio();
            if (ewidth<0.2f)
                ewidth = 0.2f;
            //check distance is less than the closest point seen so far AND within the edges of the image
            boolean inRange = Math.abs(localPoint.x) < ewidth && Math.abs(localPoint.y) < eheight;
            if ( (dist < minDist) && inRange) {
                minDist = dist;
                minElement = e;
            }
        }
        return minElement;
    }

    /**
     * Expresses a world point relative to a pose: the offset has its x stretched by 16/9, then is
     * rotated by minus the pose angle in degrees. For example, an origin angle of 90 and a
     * stretched offset of 1,0 give 0,-1.
     */
    private Pose2D localOffset(Pose2D point, Pose2D localFrameOrigin) {
        float dx = 16/9f*(point.x - localFrameOrigin.x);
        float dy = point.y - localFrameOrigin.y;

        double angle = Math.PI * -localFrameOrigin.angle / 180;
        //Transform point to local frame
        double newX = (dx*Math.cos(angle)) - (dy*Math.sin(angle));
        double newY = (dx*Math.sin(angle)) + (dy*Math.cos(angle));

        return new Pose2D((float)newX, (float)newY);
    }

    /**
     * Removing then appending puts the layer last in draw order; both steps mark the scene dirty.
     */
    private void bringToFront(SceneLayer sceneElement) {
        removeElement(sceneElement);
        addElement(sceneElement);
    }

    /**
     * The background override accepts false, so this clears it as well.
     */
    public void deselectAll() {
        for (SceneLayer e : elements) {
            e.setSelected(false);
        }
    }

    /**
     * Full draw with background, border and selection outlines
     */
    public void draw(int frameNumber, Canvas canvas, RectF playRect, Paint outlinePaint) {
        // Letterbox and border go first so the layers paint over them.
        drawBackground(canvas, playRect);
        drawBorder(canvas, playRect);

        // Layers paint in list order, so later ones cover earlier ones.
        for (SceneLayer e : elements) {
            e.draw(frameNumber, canvas, playRect, outlinePaint);
        }
    }

    /**
     * Minimal draw for playback mode
     *
     */
    public void drawFrame(int frameNumber, Canvas canvas, RectF playRect) {
        // The clip makes drawColor fill only the play rect.
        canvas.clipRect(playRect);
        canvas.drawColor(backgroundColor);
        for (SceneLayer e : elements) {
            e.drawImage(frameNumber, canvas, playRect);
        }
    }

    /**
     * Iterates a snapshot so the copies appended by addElement are not duplicated again and the
     * list is not modified under the iterator; the copies land on top of the draw order.
     */
    public void duplicateSelected(int frameNumber) {
        final ArrayList<SceneLayer> existing = new ArrayList<>(elements);
        for (SceneLayer e : existing) {
            if (e.isSelected()) {
                SceneLayer newElement = e.copyAt(frameNumber);
                addElement(newElement);
            }
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * A background is recognised only at index 0. An empty list throws IndexOutOfBoundsException,
     * which is caught, so the method returns null.
     */
    public SceneBackgroundLayer getBackgroundLayer() {
        try {
            SceneLayer e = elements.get(0);
            if ( e instanceof SceneBackgroundLayer )
                return (SceneBackgroundLayer)e;
        } catch (IndexOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * Draw full frame to given bit map
     */
    public void renderFrameTo(int frameNumber, Bitmap bm) {
        // Uses the whole bitmap as the play rect.
        drawFrame(frameNumber, new Canvas(bm), new RectF(0, 0, bm.getWidth(), bm.getHeight()));
    }

    /**
     * Sums each layer's estimateSize; trimToMemory subtracts this from the budget before sizing
     * images.
     */
    public int estimateKeyframeSize() {
        int sum = 0;
        for (SceneLayer e : elements) {
            sum+= e.estimateSize();
        }
        return sum;
    }

    /**
     * Memory estimate of images in bytes.
     */
    public int estimateSize(RectF renderRect) {
        // Per-layer image memory estimates at the given render rect size, recomputed for every
        // candidate rect in trimToMemory.
        int sum = 0;
        Timber.d("Image -----------");
        for (SceneLayer e : elements) {
            sum+= e.estimateImageMemory(renderRect);
        }
        return sum;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public File getFile() {
        return file;
    }

    public ArrayList<SoundPlayer> getOverlays() {
        return overlays;
    }

    public ArrayList<SceneLayer> getElements() {
        return elements;
    }

    /**
     * Returns true when any file-backed image layer or any overlay uses the same file according to
     * FileUtils.isSameFile. Layers whose image source is not a FileImageSource are skipped, and
     * both loops keep going after a match.
     */
    public Boolean containsFile(File file) {
        Boolean result = false;
        for (SceneLayer e : elements) {
            ImageSource imgSrc = e.getImageSource();
            if ( imgSrc instanceof FileImageSource ) {
                File imageFile = ((FileImageSource)imgSrc).getFile();
                if (FileUtils.isSameFile(file, imageFile))
                    result = true;
            }
        }
        for (SoundPlayer s : this.overlays) {
            if (FileUtils.isSameFile(file, s.getFile()))
                result = true;
        }
        return result;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Halves the app memory class to get a budget, subtracts the keyframe bytes, then shrinks the
     * render rect by 0.7 per try until the image estimate fits. For example, a memory class of 64
     * gives 67108864 bytes and a target of 33554432; with 1554432 keyframe bytes the image target
     * is 32000000. The scales tried go 1, 0.7, 0.49 and so on.
     */
    public void trimToMemory(RectF renderRect) {
        final float memoryScale = .50f;
        final int totalMemory = FileUtils.getMemoryClassMb()*1024*1024;
        final int keyframeBytes = estimateKeyframeSize();
        final int memoryTarget = Math.round(totalMemory*memoryScale);
        final int imageTarget = memoryTarget - keyframeBytes;
        float rectScale = 1f;
        RectF scaledRect = new RectF(renderRect);
        int imageSize = estimateSize(scaledRect);
        final float insetPerTry = .7f;
        // The target can be out of reach, e.g. when the keyframes alone fill it, so shrinking
        // stops before the rect gets under one pixel.
        while (imageSize>imageTarget && scaledRect.height()*insetPerTry>=1) {
            rectScale*=insetPerTry;
            // Each try insets from the original rect with the accumulated scale, not from the
            // previous result.
            scaledRect = FileUtils.insetRect(renderRect, rectScale);
            imageSize = estimateSize(scaledRect);
        }
        //Determine images
        final ArrayList<SceneLayer> markedElements = new ArrayList<>();
        // Only layers that report needsReload for the final rect reload their sprites.
        for (SceneLayer e : elements) {
            if (e.needsReload(scaledRect))
                markedElements.add(e);
        }
        // Requests a collection before the new sprites are allocated.
        System.gc();
        for (SceneLayer e : markedElements) {
            e.loadSprite(scaledRect);
        }
    }
}
