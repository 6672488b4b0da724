/*
 * Checks the root element of a scene file before any loading starts. Only the first start tag is
 * accepted; it must be PoppySeed with version 1.1 or 1.2. Any other start tag or version ends the
 * parse with a SAXException.
 */
package org.torravia.files;

import timber.log.Timber;

import org.torravia.scene.Scene;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class VersionHandler extends LoadHandler {
    private final Scene scene;

    /**
     * Counts the start tags this handler receives, so that a second one is rejected.
     */
    private int elementCount = 0;

    public VersionHandler(Scene scene) {
        this.scene = scene;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        elementCount += 1;

        if (elementCount != 1 || !localName.equals("PoppySeed")) {
            throw new SAXException("Invalid file version.");
        }

        String version = attributes.getValue("version");
        Timber.d("File version: " + version);
        if (version.equals("1.2") || version.equals("1.1")) {
            // Both accepted versions go to the same Load2 root handler, which is attached below
            // this handler under the PoppySeed element name.
            new Load2(scene).getRootHandler()
                    .attach(reader, this, localName);
        } else {
            throw new SAXException("Invalid file version.");
        }
    }
}
