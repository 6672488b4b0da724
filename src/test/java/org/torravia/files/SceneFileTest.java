/*
 * Exercises the scene file format through XmlFormat and Save2. A .scene is a zip holding
 * scene.xml, a preview image and the media files the scene uses. One test round-trips a full scene
 * through saveSceneTo and loadScene into a fresh Scene. Another covers autosave with saveScene and
 * resume with loadScene(null). A third covers which PoppySeed version attributes are accepted, and
 * a fourth covers how Save2 dispatches on the image source's class. Loading puts the referenced
 * files in the temp dir, so the round-trip test empties that dir before loading and then checks
 * the files from it.
 */
package org.torravia.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.torravia.FileUtils;
import org.torravia.audio.SoundPlayer;
import org.torravia.decoder.AnimatedFileSource;
import org.torravia.decoder.FileImageSource;
import org.torravia.decoder.ImageSourceFactory;
import org.torravia.decoder.TextImageSource;
import org.torravia.decoder.ZipEntryImageSource;
import org.torravia.scene.Pose2D;
import org.torravia.scene.Scene;
import org.torravia.scene.SceneBackgroundLayer;
import org.torravia.scene.SceneLayer;

@RunWith(RobolectricTestRunner.class)
public class SceneFileTest {

    /** Round trip: save to a .scene as the editor does, load into a new Scene. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedSceneLoadsBackEqual() throws Exception {
        // Memory class passed to ImageSourceFactory.create with each file; for these PNGs the
        // casts further down show it yields a FileImageSource.
        int mem = FileUtils.getMemoryClassMb();
        File saved = new File(FileUtils.getSavedDir(), "My scene.scene");
        Scene scene = new Scene(saved);
        scene.setBackgroundLayer(new SceneBackgroundLayer(ImageSourceFactory.create(
                png(FileUtils.getBackgroundsDir(), "sky.png", 64, 36), mem), 0.5f, 0.5f, 1f));
        SceneLayer a = new SceneLayer(0, ImageSourceFactory.create(png(FileUtils.getImagesDir(), "a.png", 40, 20), mem), 0.3f, 0.4f, 0.5f);
        SceneLayer b = new SceneLayer(0, ImageSourceFactory.create(png(FileUtils.getImagesDir(), "b.png", 20, 30), mem), 0.6f, 0.5f, 0.4f);
        SceneLayer balloon = new SceneLayer(0, new TextImageSource("Hi <you> & \"me\"\nline 2", 0xff112233), 0.7f, 0.2f, 0.3f);
        scene.addElement(a);
        scene.addElement(b);
        scene.addElement(balloon);
        a.saveState(30);
        // 0.3 + 0.2 = 0.5 is the x read back at frame 30 after loading.
        a.movePosition(30, 0.2f, -0.1f, 0f);
        // Fading by -0.6 is what leaves the 0.4 opacity read back at frame 30.
        a.fadeOpacity(30, -0.6f);
        b.saveState(15);
        b.rotate(15, 45f);
        b.scaleBy(15, 2f, 0, 0);
        // Edits at frames 30, 15, 10 and 20 fill the layers' per-frame SparseArrays, which
        // histories() compares after loading.
        b.toggleOrientation(10, 1);
        b.toggleVisibility(20);
        File sound = new File(FileUtils.getTempDir(), "voice.m4a");
        Files.write(sound.toPath(), new byte[]{1, 2, 3});
        // A sound overlay at frame 1500; its bytes must travel inside the zip and come back.
        scene.addOverlay(new SoundPlayer(sound, 1500));
        scene.setBackgroundColor(0xff336699);
        scene.setFrameCount(90);

        // Saving to the scene's own file clears the dirty flag.
        assertTrue(XmlFormat.saveSceneTo(scene, saved));
        assertFalse(scene.isDirty());

        // The .scene holds scene.xml, a 160x90 preview of frame 0 and the files the scene uses.
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(saved)) {
            zip.stream().forEach(e -> entries.add(e.getName()));
            Bitmap preview = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("preview.png")));
            assertEquals(160, preview.getWidth());
            assertEquals(90, preview.getHeight());
            // (80, 45) is the centre of the 160x90 preview and shows the scene's background
            // colour.
            assertEquals(0xff336699, preview.getPixel(80, 45));
        }
        List<String> expected = new ArrayList<>(List.of("scene.xml", "preview.png", "voice.m4a"));
        // The balloon's TextImageSource has no file, so only the background and the two PNG layers
        // add entries.
        for (SceneLayer l : List.of(scene.getBackgroundLayer(), a, b)) {
            expected.add(((FileImageSource) l.getImageSource()).getFile().getName());
        }
        Collections.sort(entries);
        Collections.sort(expected);
        assertEquals(expected, entries);

        // Emptying the temp dir first shows that the loaded files came out of the zip and were not
        // left over.
        FileUtils.deleteFilesIn(FileUtils.getTempDir());
        Scene loaded = new Scene(new File(FileUtils.getSavedDir(), "Scene 2.scene"));
        XmlFormat.loadScene(loaded, saved);

        // The background comes first, then a, b and the balloon, in the order they were added.
        assertEquals(4, loaded.getElements().size());
        assertTrue(loaded.getElements().get(0) instanceof SceneBackgroundLayer);
        for (int i = 0; i < 4; i++) {
            SceneLayer before = scene.getElements().get(i);
            SceneLayer after = loaded.getElements().get(i);
            assertNotSame(before, after);
            assertEquals(histories(before), histories(after));
            // Index 3 is the text balloon, which has no file to check.
            if (i < 3) {
                FileImageSource src = (FileImageSource) after.getImageSource();
                assertEquals(((FileImageSource) before.getImageSource()).getFile().getName(), src.getFile().getName());
                assertTrue(FileUtils.isSameFile(FileUtils.getTempDir(), src.getFile().getParentFile()));
                assertEquals(before.getImageSource().getAspectRatio(), src.getAspectRatio(), 0f);
            }
        }
        assertEquals(0.4f, loaded.getElements().get(1).opacityAt(30), 1e-6f);
        assertEquals(0.5f, loaded.getElements().get(1).positionAt(30).x, 1e-6f);
        TextImageSource text = (TextImageSource) loaded.getElements().get(3).getImageSource();
        // Text containing <, &, quotes and a newline comes back unchanged, so escaping in
        // scene.xml round-trips.
        assertEquals("Hi <you> & \"me\"\nline 2", text.getText());
        assertEquals(0xff112233, text.getTextColor());
        assertEquals(1, loaded.getOverlays().size());
        assertEquals("voice.m4a", loaded.getOverlays().get(0).getFile().getName());
        assertTrue(loaded.getOverlays().get(0).getFile().exists());
        assertEquals(1500, loaded.getOverlays().get(0).getFrame());
        assertEquals(0xff336699, loaded.getBackgroundColor());
        assertEquals(90, loaded.getFrameCount());
        // The loaded scene takes the file it was loaded from, not the one it was constructed with.
        assertEquals(saved, loaded.getFile());
        assertFalse(loaded.isDirty());
    }

    /** Autosave and resume (loadScene with null): selection, file and dirty flag come back. */
    @Test
    public void autosaveResumesWithStateAndDropsUnusedFiles() throws Exception {
        File saved = new File(FileUtils.getSavedDir(), "Draft.scene");
        Scene scene = new Scene(saved);
        SceneBackgroundLayer background = new SceneBackgroundLayer(new TextImageSource("bg", Color.RED), 0.5f, 0.5f, 1f);
        scene.setBackgroundLayer(background);
        SceneLayer first = new SceneLayer(0, new TextImageSource("one", Color.BLUE), 0.2f, 0.2f, 0.3f);
        SceneLayer second = new SceneLayer(0, new TextImageSource("two", Color.BLUE), 0.6f, 0.2f, 0.3f);
        scene.addElement(first);
        scene.addElement(second);
        background.activateLayer();
        second.setSelected(true);
        File sound = new File(FileUtils.getTempDir(), "1.3gp");
        File stray = new File(FileUtils.getTempDir(), "2.png");
        Files.write(sound.toPath(), new byte[]{1});
        Files.write(stray.toPath(), new byte[]{1});
        scene.addOverlay(new SoundPlayer(sound, 0));

        // Autosave does not write the .scene file: the scene stays dirty, the sound it uses
        // survives, and the unused 2.png in the temp dir is deleted.
        assertTrue(XmlFormat.saveScene(scene));
        assertTrue(scene.isDirty());
        assertTrue(sound.exists());
        assertFalse(stray.exists());
        assertFalse(saved.exists());

        Scene resumed = new Scene(new File(FileUtils.getSavedDir(), "Scene 1.scene"));
        // Loading with null reads the autosave, which replaces the constructor's file with the
        // original path.
        XmlFormat.loadScene(resumed, null);
        assertEquals(saved.getAbsolutePath(), resumed.getFile().getAbsolutePath());
        assertTrue(resumed.isDirty());
        // Both ways of marking a selection, activateLayer and setSelected, come back; index 1
        // (first) stays unselected.
        assertTrue(resumed.getBackgroundLayer().isSelected());
        assertFalse(resumed.getElements().get(1).isSelected());
        assertTrue(resumed.getElements().get(2).isSelected());
    }

    @Test
    public void onlyPoppySeedVersions11And12AreRead() throws Exception {
        // A minimal body with empty sprite and sound lists, a red background and 60 frames.
        String body = "<Scene><SpriteList></SpriteList><SoundList></SoundList>"
                + "<BackgroundColor>-65536</BackgroundColor><LastFrame>60</LastFrame></Scene>";
        // Refused: versions 1.0 and 1.3, no version attribute, a root element with different case,
        // and no PoppySeed wrapper at all.
        String[] refused = {
                "<PoppySeed version=\"1.0\">" + body + "</PoppySeed>",
                "<PoppySeed version=\"1.3\">" + body + "</PoppySeed>",
                "<PoppySeed>" + body + "</PoppySeed>",
                "<Poppyseed version=\"1.2\">" + body + "</Poppyseed>",
                body,
        };
        for (String xml : refused) {
            writeSceneXml(xml);
            Scene scene = new Scene(null);
            try {
                // With null, loadScene reads the scene.xml that writeSceneXml put in the temp dir.
                XmlFormat.loadScene(scene, null);
                fail("accepted " + xml);
            } catch (RuntimeException expected) {
                // A refused file must leave the scene untouched, with its frame count still 0.
                assertEquals(0, scene.getFrameCount());
            }
        }

        // Version 1.1 is read, and -65536 is 0xffff0000, which is Color.RED.
        writeSceneXml("<PoppySeed version=\"1.1\">" + body + "</PoppySeed>");
        Scene scene = new Scene(null);
        XmlFormat.loadScene(scene, null);
        assertEquals(60, scene.getFrameCount());
        assertEquals(Color.RED, scene.getBackgroundColor());
        assertFalse(scene.isDirty());
    }

    /** Save2 hands each image source to visit(Object); it must reach the overload for its class. */
    @Test
    public void imageSourcesAreWrittenByTheirClass() throws Exception {
        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        Save2 save = new Save2(writer);
        save.visit((Object) new AnimatedFileSource(new File("clip.gif"), 16));
        save.visit((Object) new ZipEntryImageSource(new File("old.scene"), "preview.png", 16));
        save.visit((Object) new TextImageSource("a<b", -1));
        writer.flush();
        // Both file sources write only their file's name as ImageFile, while the balloon writes
        // escaped text and its colour as a signed int.
        assertEquals("<ImageFile>clip.gif</ImageFile><ImageFile>old.scene</ImageFile>"
                + "<SpeechBalloon><Text>a&lt;b</Text><Color>-1</Color></SpeechBalloon>", out.toString());
    }

    private static void writeSceneXml(String xml) throws Exception {
        Files.write(new File(FileUtils.getTempDir(), "scene.xml").toPath(),
                ("<?xml version='1.0' encoding='UTF-8' ?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static File png(File dir, String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Solid green, so each PNG has a known size and content.
        bitmap.eraseColor(Color.GREEN);
        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    private static String histories(SceneLayer layer) {
        // Joins all six per-frame histories into one string, so a single equality check covers
        // them all.
        return dump(layer.getPositions()) + dump(layer.getRotations()) + dump(layer.getScales())
                + dump(layer.getOpacities()) + dump(layer.getOrientations()) + dump(layer.getVisibilities());
    }

    private static String dump(SparseArray<?> array) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < array.size(); i++) {
            Object v = array.valueAt(i);
            if (v instanceof Pose2D) {
                // A Pose2D is written out field by field, so two poses with the same values give
                // the same string.
                v = ((Pose2D) v).x + "," + ((Pose2D) v).y + "," + ((Pose2D) v).angle;
            }
            // One key=value entry per item, in the SparseArray's index order.
            sb.append(array.keyAt(i)).append('=').append(v).append(' ');
        }
        return sb.append(']').toString();
    }
}
