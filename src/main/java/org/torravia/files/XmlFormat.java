/*
 * Loads and saves scenes through a temp folder. Loading unzips the archive into that folder and
 * parses scene.xml with SAX, starting at VersionHandler. Saving writes scene.xml through Save2,
 * deletes unused files from the folder and zips it to the target. When the file is null, both
 * directions work on the temp folder alone and leave the scene's file binding unchanged.
 */
package org.torravia.files;

import timber.log.Timber;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torravia.FileUtils;
import org.torravia.scene.Scene;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlFormat {
    public static void loadScene(Scene scene, File file) {
        InputStream inputStream = null;

        try {
            File sceneFolder = FileUtils.getTempDir();
            // With a null file, the scene.xml already in the temp folder is parsed and nothing is
            // unzipped.
            if (file != null) {
                FileUtils.unzip(file, sceneFolder);
            }

            File sceneFile = new File(sceneFolder, "scene.xml");
            inputStream = new BufferedInputStream(new FileInputStream(sceneFile));
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Handlers match on localName, which only a namespace-aware parser fills in.
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // Do not resolve external entities; parsers that lack these features are left as they are
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            VersionHandler rootHandler = new VersionHandler(scene);
            // The root handler has no parent handler and no element name, so null is passed for
            // both.
            rootHandler.attach(xmlReader, null, null);
            xmlReader.parse(new InputSource(inputStream));
            // Only a load from an archive binds the scene to that file, marks it clean and clears
            // the selection.
            if (file != null) {
                scene.setFile(file);
                scene.markDirty(false);
                scene.deselectAll();
            }
            inputStream.close();
        } catch (Exception e) {
            Timber.e(e, "Failed to load scene.");
            // Every failure, including a version rejected by VersionHandler, reaches the caller as
            // a RuntimeException.
            throw new RuntimeException("failed loading scene", e);
        } finally {
            FileUtils.closeStream(inputStream);
        }
    }

    public static boolean saveSceneTo(Scene scene, File file) {
        // Always writes version 1.2, one of the two versions VersionHandler accepts.
        return writeScene(scene, file, "1.2");
    }

    /**
     * Returns false for an IOException or an unsupported version. A RuntimeException thrown by
     * Save2 is not caught and propagates; the finally block still closes the writer.
     */
    private static boolean writeScene(Scene scene, File file, String version) {
        long t0 = System.nanoTime();
        boolean succeeded = true;
        BufferedWriter writer = null;

        try {
            File sceneFolder = FileUtils.getTempDir();

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    new File(sceneFolder, "scene.xml")), "UTF-8"));

            writer.append("<?xml version='1.0' encoding='UTF-8' ?>");
            // Produces <PoppySeed  version="1.2" >, because attribute() adds spaces on both sides
            // of the pair.
            writer.append(XmlTags.openTagWithAttributes("PoppySeed", XmlTags.attribute("version", version)));

            if (version == "1.2") {
                new Save2(writer).visit(scene);
            } else {
                succeeded = false;
                return succeeded;
            }

            writer.append(XmlTags.closeTag("PoppySeed"));
            writer.close();
            // The writer is nulled after closing, so scene.xml is complete before pruning and
            // zipping, and the finally block gets null.
            writer = null;

            // Keeps scene.xml, preview.png and files the scene still contains, and deletes
            // everything else, so stale assets are left out of the archive.
            for (File f : sceneFolder.listFiles()) {
                String name = f.getName();
                if (!name.equals("scene.xml")
                        && !name.equals("preview.png")
                        && !scene.containsFile(f)) {
                    f.delete();
                }
            }

            // saveScene passes null, which updates only the temp folder; there is no zip and the
            // dirty flag is unchanged.
            if (file != null) {
                FileUtils.zip(file, sceneFolder);
                scene.setFile(file);
                scene.markDirty(false);
            }
        } catch (IOException e) {
            succeeded = false;
            Timber.e(e, "Failed to save scene.");
        } finally {
            FileUtils.closeStream(writer);
        }

        long dt = System.nanoTime() - t0;
        // Nanoseconds divided by 1e6 give milliseconds, and %.0f rounds them. For example,
        // 2,500,000 ns is logged as "3 ms".
        Timber.d("file saved in %.0f ms", dt / 1000000.0);

        return succeeded;
    }

    public static boolean saveScene(Scene scene) {
        return saveSceneTo(scene, null);
    }
}
