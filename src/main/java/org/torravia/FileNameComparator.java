/*
 * Sorts files by name in natural order, so digit runs compare as numbers and "img2" comes before
 * "img10". Each name is split into runs of digits and non-digits, and the runs are compared pair
 * by pair. When all shared runs are equal, the name with fewer runs sorts first.
 */
package org.torravia;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {

    private boolean descending = false;

    @Override
    public int compare(File a, File b) {

        int ret = 0;

        // Split names into alternating runs of digits and non-digits
        String[] aParts = a.getName().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        String[] bParts = b.getName().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

        int length = Math.min(aParts.length, bParts.length);

        for (int i = 0; i < length; i++) {
            // Text order is the default; if both runs parse as int, numeric order replaces it. For
            // example "10" vs "9" gives -1 as text but 1 as numbers. A digit run too long for int
            // throws and keeps the text result.
            ret = aParts[i].compareTo(bParts[i]);

            try {
                int aInt = Integer.parseInt(aParts[i]);
                int bInt = Integer.parseInt(bParts[i]);

                ret = aInt == bInt ? 0 : aInt < bInt ? -1 : 1;
            } catch (NumberFormatException e) {
                // leave ret as is
            }

            if (ret != 0)
                break;
        }

        // Equal shared runs, so the shorter split sorts first: "a1" comes before "a1b".
        if (ret == 0 && aParts.length < bParts.length) {
            ret = -1;
        }

        if (ret == 0 && aParts.length > bParts.length) {
            ret = 1;
        }

        return descending ? ret * -1 : ret;
    }
}
