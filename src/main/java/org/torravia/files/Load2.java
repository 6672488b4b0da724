/*
 * Parses a saved scene with a chain of SAX handlers that share the one scene passed in. The root
 * SceneHandler sets scene-wide values, and on a Sprite, BackgroundSprite or Sound element it
 * attaches a child handler that becomes the reader's content handler. The child gathers the texts
 * of its inner elements and, when its own element ends, adds the finished layer or sound player to
 * the scene after LoadHandler has handed control back to the parent. Histories arrive as Base64
 * text and are decoded into SparseArrays.
 */
package org.torravia.files;

import android.util.Base64;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import org.torravia.FileUtils;
import org.torravia.audio.SoundPlayer;
import org.torravia.decoder.ImageSourceFactory;
import org.torravia.decoder.TextImageSource;
import org.torravia.scene.Pose2D;
import org.torravia.scene.Scene;
import org.torravia.scene.SceneBackgroundLayer;
import org.torravia.scene.SceneLayer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads back what Save2 writes (versions 1.1 and 1.2) into a scene. Image and sound files are
 * named without a path and are taken from the temp folder.
 */
public class Load2 {
    /**
     * Target of every handler below, which reach it through the enclosing Load2.
     */
    private final Scene scene;

    public Load2(Scene scene) {
        this.scene = scene;
    }

    /**
     * Handler for the content of the PoppySeed root.
     */
    public LoadHandler getRootHandler() {
        // A fresh handler each call; it must be attached to the reader before parsing, since the
        // child handlers are attached to that same reader.
        return new SceneHandler();
    }

    private class SceneHandler extends LoadHandler {
        /**
         * Stays false when the file has no Modified element, so markDirty then gets false.
         */
        private boolean modified = false;

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Runs first so the depth count and text buffer are updated before a child handler
            // takes over the following events.
            super.startElement(uri, localName, qName, attributes);
            if (localName.equals("Sprite")) {
                // The element name given to attach is where control returns to this handler.
                new SpriteHandler(new SceneLayer()).attach(reader, this, localName);
            } else if (localName.equals("BackgroundSprite")) {
                new SpriteHandler(new SceneBackgroundLayer()).attach(reader, this, localName);
            } else if (localName.equals("Sound")) {
                new SoundHandler().attach(reader, this, localName);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            String value = getText();
            if (localName.equals("BackgroundColor")) {
                // The text must be a decimal int; otherwise parseInt throws NumberFormatException,
                // which is not wrapped in a SAXException.
                scene.setBackgroundColor(Integer.parseInt(value));
            } else if (localName.equals("LastFrame")) {
                scene.setFrameCount(Integer.parseInt(value));
            } else if (localName.equals("SceneFile")) {
                scene.setFile(new File(value));
            } else if (localName.equals("Modified")) {
                modified = Boolean.parseBoolean(value);
            } else if (localName.equals("Scene")) {
                // Adding layers and setting values marks the scene dirty; the stored flag wins.
                scene.markDirty(modified);
            }
        }
    }

    private class SpriteHandler extends LoadHandler {
        private final SceneLayer layer;
        /**
         * Held until the sprite ends, since the layer joins the scene only then.
         */
        private boolean selected = false;
        /**
         * Used by SpeechBalloon when Text or Color did not come before it: empty text and color 0.
         */
        private String balloonText = "";
        private int balloonColor;

        SpriteHandler(SceneLayer layer) {
            this.layer = layer;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // super runs first: on this handler's own end tag it restores the parent as content
            // handler and passes the end event up, all before the layer is added below.
            super.endElement(uri, localName, qName);
            String value = getText();
            if (localName.equals("PositionHistory")) {
                layer.setPositions(decodePoses(value));
            } else if (localName.equals("RotationHistory")) {
                layer.setRotations(decodeFloats(value));
            } else if (localName.equals("ScaleHistory")) {
                layer.setScales(decodePoses(value));
            } else if (localName.equals("OpacityHistory")) {
                layer.setOpacities(decodeFloats(value));
            } else if (localName.equals("FlipHistory")) {
                layer.setOrientations(decodeInts(value));
            } else if (localName.equals("AnimateHistory")) {
                layer.setVisibilities(decodeInts(value));
            } else if (localName.equals("Selected")) {
                selected = Boolean.parseBoolean(value);
            } else if (localName.equals("ImageFile")) {
                layer.setImageSource(ImageSourceFactory.create(
                        new File(FileUtils.getTempDir(), value), FileUtils.getMemoryClassMb()));
            } else if (localName.equals("SpeechBalloon")) {
                // Text and Color come first and are kept until the balloon ends.
                layer.setImageSource(new TextImageSource(balloonText, balloonColor));
            } else if (localName.equals("Text")) {
                balloonText = value;
            } else if (localName.equals("Color")) {
                balloonColor = Integer.parseInt(value);
            } else if (localName.equals(this.localName)) {
                if (layer instanceof SceneBackgroundLayer) {
                    scene.setBackgroundLayer((SceneBackgroundLayer) layer);
                    // The background ignores setSelected(true).
                    if (selected) {
                        ((SceneBackgroundLayer) layer).activateLayer();
                    }
                } else {
                    scene.addElement(layer);
                    layer.setSelected(selected);
                }
            }
        }
    }

    private class SoundHandler extends LoadHandler {
        private String fileName;
        /**
         * Stays 0 when the file has no StartTime element.
         */
        private int startTime = 0;

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            String value = getText();
            if (localName.equals("SoundFile")) {
                fileName = value;
            } else if (localName.equals("StartTime")) {
                startTime = Integer.parseInt(value);
            } else if (localName.equals("Sound")) {
                // The player is built only when Sound ends, so SoundFile and StartTime may come in
                // either order.
                scene.addOverlay(new SoundPlayer(new File(FileUtils.getTempDir(), fileName), startTime));
            }
        }
    }

    /**
     * Opens a history written by Save2.encodeArray: a big-endian int count, then per entry an int
     * key and its value.
     */
    private static DataInputStream open(String encoded) {
        // Base64.decode throws IllegalArgumentException on badly padded input, and that is not
        // turned into a SAXException.
        return new DataInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
    }

    /** Reads one history value after its key. */
    private interface ValueReader<T> {
        T read(DataInputStream dis) throws IOException;
    }

    private static <T> SparseArray<T> decode(String encoded, ValueReader<T> reader) throws SAXException {
        try (DataInputStream dis = open(encoded)) {
            // The count comes first and sizes the array; for two poses the bytes are 4 for the
            // count plus 2 x (4 key + 12 value) = 36. An empty or cut-off text makes a read hit
            // the end and throw EOFException, reported as a broken history.
            int count = dis.readInt();
            SparseArray<T> array = new SparseArray<>(count);
            for (int i = 0; i < count; i++) {
                int key = dis.readInt();
                // append is quickest when keys come in rising order but accepts others too, and a
                // repeated key keeps the later value.
                array.append(key, reader.read(dis));
            }
            return array;
        } catch (IOException e) {
            throw new SAXException("Broken history.", e);
        }
    }

    private static SparseArray<Pose2D> decodePoses(String encoded) throws SAXException {
        // Java evaluates arguments left to right, so the three floats are taken in stream order.
        return decode(encoded, dis -> new Pose2D(dis.readFloat(), dis.readFloat(), dis.readFloat()));
    }

    private static SparseArray<Float> decodeFloats(String encoded) throws SAXException {
        // Each entry is 8 bytes: the int key, then a 4-byte float.
        return decode(encoded, DataInputStream::readFloat);
    }

    private static SparseArray<Integer> decodeInts(String encoded) throws SAXException {
        // Also 8 bytes per entry: an int key and an int value.
        return decode(encoded, DataInputStream::readInt);
    }
}
