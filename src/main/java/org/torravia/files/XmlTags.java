/*
 * Builds XML tag and attribute strings with String.format, without escaping the names or values
 * passed in.
 */
package org.torravia.files;

public class XmlTags {
    public static String openTagWithAttributes(String tag, String attributes) {
        // A null attribute string gives a bare tag such as <Scene>.
        return (attributes == null)
                ? String.format("<%s>", tag)
                : String.format("<%s %s>", tag, attributes);
    }

    public static String openTag(String tag) {
        return openTagWithAttributes(tag, null);
    }

    public static String closeTag(String tag) {
        return String.format("</%s>", tag);
    }

    public static String attribute(String name, String value) {
        // Pads the pair with a space on each side. For example, attribute("version", "1.2") gives
        // ` version="1.2" `.
        return String.format(" %s=\"%s\" ", name, value);
    }
}
