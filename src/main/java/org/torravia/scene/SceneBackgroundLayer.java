/*
 * Background layer kept at index 0 of a Scene. Position, rotation, scale, opacity fades and saved
 * state are pinned to frame 0, so its pose holds for the whole scene. setSelected(true) is
 * ignored; only activateLayer selects it, which Scene calls after clearing other selections.
 */
package org.torravia.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import org.torravia.decoder.ImageSource;

public class SceneBackgroundLayer extends SceneLayer {
    public SceneBackgroundLayer() {}

    public SceneBackgroundLayer(ImageSource imageSource, float x, float y, float scale) {
        super(0, imageSource, x, y, scale);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            return;
        }
        super.setSelected(false);
    }

    @Override
    public void saveState(int frameNumber) {
        super.saveState(0);
    }

    @Override
    public void fadeOpacity(int frameNumber, float opacity) {
        super.fadeOpacity(0, opacity);
    }

    @Override
    public void movePosition(int frameNumber, float x, float y, float angle) {
        super.movePosition(0, x, y, angle);
    }

    @Override
    public void rotate(int frameNumber, float angle) {
        super.rotate(0, angle);
    }

    @Override
    public void scaleBy(int frameNumber, float factor, float x, float y) {
        super.scaleBy(0, factor, x, y);
    }

    public void activateLayer() {
        super.setSelected(true);
    }

    @Override
    public void draw(int frameNumber, Canvas canvas, RectF playRect, Paint paint) {
        // Clips to the play rect so a large background doesn't spill into the letterbox; save and
        // restore undo the clip afterwards.
        canvas.save();

        canvas.clipRect(playRect, Region.Op.INTERSECT);
        drawImage(frameNumber, canvas, playRect);
        if (isSelected())
            drawOutline(frameNumber, canvas, paint);
        canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.INTERSECT);

        canvas.restore();
    }
}
