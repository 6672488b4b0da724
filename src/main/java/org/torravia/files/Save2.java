/*
 * Writes a Scene as nested XML elements to a writer that the caller supplies, and saves a small
 * preview image beside it. visit(Scene) writes the sprites first, then the sounds, then the scene
 * settings. Each layer's visit writes its per-frame histories and then calls the visit overload
 * for its image source. encodeArray turns each history into Base64 binary text. Every visit
 * appends an open tag, its children and the matching close tag in a fixed order. Write failures
 * are rethrown unchecked.
 */
package org.torravia.files;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.SparseArray;

import timber.log.Timber;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.torravia.FileUtils;
import org.torravia.audio.SoundPlayer;
import org.torravia.decoder.AnimatedFileSource;
import org.torravia.decoder.FileImageSource;
import org.torravia.decoder.TextImageSource;
import org.torravia.scene.Pose2D;
import org.torravia.scene.Scene;
import org.torravia.scene.SceneBackgroundLayer;
import org.torravia.scene.SceneLayer;

public class Save2 extends BaseVisitor {
    /**
     * Shared by every visit method and never flushed or closed here, so the caller must close it
     * after the last visit.
     */
    private BufferedWriter writer;

    public Save2(BufferedWriter writer) {
        this.writer = writer;
    }

    /**
     * Appends the whole Scene element. After that element is closed, renders a preview; a failure
     * in either step is logged and rethrown unchecked.
     */
    public void visit(Scene scene) {
        // The same temp folder that XmlFormat writes scene.xml into and later zips, so preview.png
        // ends up in the archive.
        File sceneFolder = FileUtils.getTempDir();

        try {
            writer.append(XmlTags.openTag("Scene"));
            writer.append(XmlTags.openTag("SpriteList"));

            for (SceneLayer layer : scene.getElements()) {
                visit(layer);
            }

            writer.append(XmlTags.closeTag("SpriteList"));
            writer.append(XmlTags.openTag("SoundList"));

            for (SoundPlayer sound : scene.getOverlays()) {
                visit(sound);
            }

            writer.append(XmlTags.closeTag("SoundList"));

            writer.append(XmlTags.openTag("BackgroundColor"));
            writer.append(Integer.toString(scene.getBackgroundColor()));
            writer.append(XmlTags.closeTag("BackgroundColor"));

            writer.append(XmlTags.openTag("LastFrame"));
            // The scene's frame count is stored under the LastFrame tag.
            writer.append(Integer.toString(scene.getFrameCount()));
            writer.append(XmlTags.closeTag("LastFrame"));

            writer.append(XmlTags.openTag("SceneFile"));
            // Unlike sounds and images, which store only a file name, the scene stores its
            // absolute path.
            writer.append(escapeXml(scene.getFile().getAbsolutePath()));
            writer.append(XmlTags.closeTag("SceneFile"));

            writer.append(XmlTags.openTag("Modified"));
            writer.append(Boolean.toString(scene.isDirty()));
            writer.append(XmlTags.closeTag("Modified"));

            writer.append(XmlTags.closeTag("Scene"));

            // The preview is a 160x90 ARGB_8888 bitmap of frame 0. PNG is lossless, so the quality
            // value 85 has no effect.
            Bitmap preview = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            scene.renderFrameTo(0, preview);
            OutputStream preview_os = new FileOutputStream(new File(sceneFolder, "preview.png"));
            try {
                preview.compress(Bitmap.CompressFormat.PNG, 85, preview_os);
                preview_os.flush();
            } finally {
                preview_os.close();
            }
        } catch (Exception e) {
            Timber.e(e, "Failed saving scene data.");
            throw new RuntimeException("Failed saving scene data.", e);
        }
    }

    /**
     * Picks BackgroundSprite or Sprite with the same instanceof test at both ends, so the close
     * tag always matches the open tag. Writes six Base64 histories and the Selected flag, then
     * nests the image source element last.
     */
    public void visit(SceneLayer layer) {
        try {
            if (layer instanceof SceneBackgroundLayer) {
                writer.append(XmlTags.openTag("BackgroundSprite"));
            } else {
                writer.append(XmlTags.openTag("Sprite"));
            }

            /* Position */
            writer.append(XmlTags.openTag("PositionHistory"));
            writer.append(encodeArray(layer.getPositions()));
            writer.append(XmlTags.closeTag("PositionHistory"));

            /* Rotation */
            writer.append(XmlTags.openTag("RotationHistory"));
            writer.append(encodeArray(layer.getRotations()));
            writer.append(XmlTags.closeTag("RotationHistory"));

            /* Scaling */
            writer.append(XmlTags.openTag("ScaleHistory"));
            writer.append(encodeArray(layer.getScales()));
            writer.append(XmlTags.closeTag("ScaleHistory"));

            /* Transparency */
            writer.append(XmlTags.openTag("OpacityHistory"));
            writer.append(encodeArray(layer.getOpacities()));
            writer.append(XmlTags.closeTag("OpacityHistory"));

            /* Flip history */
            writer.append(XmlTags.openTag("FlipHistory"));
            // The tag names differ from the getters: FlipHistory holds getOrientations() and
            // AnimateHistory holds getVisibilities().
            writer.append(encodeArray(layer.getOrientations()));
            writer.append(XmlTags.closeTag("FlipHistory"));

            /* Animation history */
            writer.append(XmlTags.openTag("AnimateHistory"));
            writer.append(encodeArray(layer.getVisibilities()));
            writer.append(XmlTags.closeTag("AnimateHistory"));

            /* Selected */
            writer.append(XmlTags.openTag("Selected"));
            // The Selected element is filled from isSelected().
            writer.append(Boolean.toString(layer.isSelected()));
            writer.append(XmlTags.closeTag("Selected"));

            // Java picks the overload at compile time, so the declared return type of
            // getImageSource() decides which visit runs.
            visit(layer.getImageSource());

            if (layer instanceof SceneBackgroundLayer) {
                writer.append(XmlTags.closeTag("BackgroundSprite"));
            } else {
                writer.append(XmlTags.closeTag("Sprite"));
            }
        } catch (Exception e) {
            // Unlike visit(Scene), this wraps the exception without logging it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only the sound's file name and its start frame. For example, frame 48 becomes
     * <StartTime>48</StartTime>.
     */
    public void visit(SoundPlayer sound) {
        try {
            writer.append(XmlTags.openTag("Sound"));

            writer.append(XmlTags.openTag("SoundFile"));
            writer.append(escapeXml(sound.getFile().getName()));
            writer.append(XmlTags.closeTag("SoundFile"));

            writer.append(XmlTags.openTag("StartTime"));
            writer.append(Long.toString(sound.getFrame()));
            writer.append(XmlTags.closeTag("StartTime"));

            writer.append(XmlTags.closeTag("Sound"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An IOException here is rethrown unchecked, like in the sprite and sound visitors.
     */
    public void visit(FileImageSource source) {
        try {
            writer.append(XmlTags.openTag("ImageFile"));
            // Only the name is kept, so the directory part of the path is dropped.
            writer.append(escapeXml(source.getFile().getName()));
            writer.append(XmlTags.closeTag("ImageFile"));
        } catch (IOException e) {
            Timber.e(e, "Failed to write.");
            throw new RuntimeException(e);
        }
    }

    public void visit(AnimatedFileSource source) {
        // Goes through the FileImageSource overload, so an animated source writes the same single
        // ImageFile element as a still image.
        visit((FileImageSource) source);
    }

    public void visit(TextImageSource source) {
        try {
            writer.append(XmlTags.openTag("SpeechBalloon"));

            writer.append(XmlTags.openTag("Text"));
            writer.append(escapeXml(source.getText()));
            writer.append(XmlTags.closeTag("Text"));

            writer.append(XmlTags.openTag("Color"));
            // The colour is written as a signed decimal int. For example, opaque red 0xFFFF0000 is
            // written as -65536.
            writer.append(Integer.toString(source.getTextColor()));
            writer.append(XmlTags.closeTag("Color"));

            writer.append(XmlTags.closeTag("SpeechBalloon"));
        } catch (IOException e) {
            Timber.e(e, "Failed to write.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the five predefined XML entities, e.g. "a<b & c" becomes "a&lt;b &amp; c". A null
     * input returns null.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // The capacity starts at the input length and grows when entities lengthen the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Binary layout, big-endian from DataOutputStream: an int entry count, then for each entry in
     * keyAt order an int key followed by its value. A Pose2D is three floats (x, y, angle), a
     * Float is one float and an Integer is one int. For example, {5: 0.5f} gives 4+4+4 = 12 bytes,
     * which is 16 Base64 characters.
     */
    private String encodeArray(SparseArray<?> sparse_array) {
        String data_encoded = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // An empty array writes only the count, which is four zero bytes, encoded as
            // "AAAAAA==".
            dos.writeInt(sparse_array.size());
            for (int i = 0; i < sparse_array.size(); i++) {
                int key = sparse_array.keyAt(i);
                dos.writeInt(key);
                Object value = sparse_array.get(key);
                if (value instanceof Pose2D) {
                    Pose2D pose = (Pose2D) value;
                    dos.writeFloat(pose.x);
                    dos.writeFloat(pose.y);
                    dos.writeFloat(pose.angle);
                } else if (value instanceof Float) {
                    dos.writeFloat((Float) value);
                } else if (value instanceof Integer) {
                    dos.writeInt((Integer) value);
                }
            }
            dos.flush();

            // DEFAULT flags put line breaks into the Base64 output.
            data_encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            dos.close();
            baos.close();
        } catch (IOException e) {
            // On an IOException the error is logged and the method returns null instead of text.
            Timber.e(e, "Failed to encode array.");
        } finally {
            FileUtils.closeStream(dos);
            FileUtils.closeStream(baos);
        }

        return data_encoded;
    }
}
