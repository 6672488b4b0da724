/*
 * Lists the .scene files of a folder as image entries, each using the preview.png stored inside
 * the scene archive, and keeps one text label per scene. The list adapter asks getSceneInfo for a
 * label by position. When none is stored yet, a background task calls loadSceneInfo, which reads
 * scene.xml from the archive, turns its LastFrame value into a duration and stores the label under
 * the file's absolute path. deleteFile drops a scene's label before the store deletes the file.
 */
package org.torravia.main;

import util.log.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torravia.FileNameComparator;
import org.torravia.FileUtils;
import org.torravia.ImageStore;
import org.torravia.decoder.ImageSource;
import org.torravia.decoder.ImageSourceFactory;
import org.torravia.files.LoadHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Scene info cache, derived from the image store.
 */
public class SceneInfoCache extends ImageStore {
    /**
     * Keyed by absolute path rather than position, so entries stay valid when reload reorders the
     * list. Synchronized, because label tasks fill it off the UI thread while the list reads it.
     */
    protected Map<String, String> infoCache = Collections.synchronizedMap(new HashMap<String, String>());

    public SceneInfoCache(File dir, int memClass) {
        super(dir, memClass);
    }

    @Override
    public void deleteFile(File file) throws IOException {
        // Evicted first, so a later scene saved under the same path does not show this scene's old
        // label.
        evictSceneInfo(file.getAbsolutePath());
        super.deleteFile(file);
    }

    /**
     * Find all *.scene files.
     */
    @Override
    public void reload() {
        // A null folder, or a listing that returns null, leaves the previous entries in place.
        if (dir == null) return;
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The match ignores case, so a name ending in .SCENE is listed too.
                return filename.matches("(?i).*?\\.scene$");
            }
        });
        if (files == null) return;
        ArrayList<File> sceneFiles = new ArrayList<File>(Arrays.asList(files));
        // Sorting fixes the positions that pathAt, getSceneInfo and loadSceneInfo resolve.
        Collections.sort(sceneFiles, new FileNameComparator());
        ArrayList<ImageSource> newEntries = new ArrayList<ImageSource>();
        for (File file: sceneFiles) {
            newEntries.add(ImageSourceFactory.createZipEntry(file, "preview.png",
                    memClass));
        }
        // The new list replaces entries in a single assignment instead of being edited in place.
        entries = newEntries;
    }

    private class SceneInfoHandler extends LoadHandler {
        /**
         * Stays -1 when no LastFrame tag is found or its text does not parse.
         */
        private int lastFrame = -1;

        public int getLastFrame() {
            return lastFrame;
        }
        /**
         * Parse the scene info tags.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            String value = getText();
            // localName is filled because loadSceneInfo makes the factory namespace aware; the
            // text is read only after LoadHandler's own endElement has run.
            if (localName.equals("LastFrame")) {
                try {
                    lastFrame = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Logger.error(e, "Could not parse int");
                }
            }
         }
    }

    /**
     * Get the additional scene info (duration).
     */
    protected String loadSceneInfo(int position) {
        // Called from a background task. The label starts as the file name without .scene and
        // gains a second line with the duration.
        File sceneFile = new File(pathAt(position));
        String description = FileUtils.removeSuffix(
                sceneFile.getName(), ".scene");
        ZipFile zipFile = null;
        InputStream zipStream = null;
        try {
            zipFile = new ZipFile(sceneFile);
            ZipEntry entry = zipFile.getEntry("scene.xml");
            if (entry != null) {
                zipStream = zipFile.getInputStream(entry);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser saxParser = factory.newSAXParser();
                XMLReader parser = saxParser.getXMLReader();
                try {
                    // don't resolve external entities from scene files
                    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // feature not supported by this parser
                }
                SceneInfoHandler handler = new SceneInfoHandler();
                handler.attach(parser, null, null);
                InputSource input = new InputSource(zipStream);
                parser.parse(input);
                // Frames become seconds at 30 per second, rounded: a LastFrame of 450 gives 15. A
                // missing tag leaves -1, and -1 / 30 rounds to 0, so a zero duration is still
                // added. Only values of -16 or less round below 0 and skip it.
                int duration = Math.round(((float) handler.getLastFrame())
                        / 30.0F);
                if (duration >= 0) {
                    description += "\n" + FileUtils.formatDuration(duration);
                }
                // Keyed by the file read, since reload may have moved another scene to position.
                infoCache.put(sceneFile.getAbsolutePath(), description);
                zipStream.close();
                zipStream = null;
            }
            zipFile.close();
        } catch (Exception e) {
            // interruptions are not logged
            if (!(e.getCause() instanceof InterruptedException)) {
                Logger.error(e, "Failed to retrieve scene info.");
            }
        } finally {
            // Closes whatever the error paths left open. On a normal run the stream was already
            // closed and set to null above.
            FileUtils.closeStream(zipStream);
            FileUtils.closeZip(zipFile);
        }
        // Returned even on failure, so the caller gets at least the name. Only a parsed scene.xml
        // is cached, so a scene that failed is not stored here.
        return description;
    }

    public String getSceneInfo(int position) {
        // Null until loadSceneInfo has stored a label for the file that is now at this position.
        return infoCache.get(pathAt(position));
    }

    public void evictSceneInfo(String path) {
        infoCache.remove(path);
    }

}
