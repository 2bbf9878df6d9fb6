/*
 * Parses the element headers of an icns file and maps their type codes to the Icon entries of
 * TYPES, the same table IcnsHelper uses for writing. read skips every element's data, so only
 * which types are present matters, and unknown types are passed over.
 */
package com.install4j.compiler.macos.icon;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the icons of an icns file by their element types.
 */
public class IconReader {
    /**
     * Element types with their size in points and whether they hold the double (retina) resolution.
     */
    static final Icon[] TYPES = {
            new Icon("icp4", 16, false), new Icon("icp5", 32, false), new Icon("icp6", 64, false), new Icon("ic07", 128, false),
            new Icon("ic08", 256, false), new Icon("ic09", 512, false), new Icon("ic10", 512, true), new Icon("ic11", 16, true),
            new Icon("ic12", 32, true), new Icon("ic13", 128, true), new Icon("ic14", 256, true),
            new Icon("is32", 16, false), new Icon("il32", 32, false), new Icon("ih32", 48, false), new Icon("it32", 128, false)
    };

    public static List<Icon> read(File icnsFile) throws IOException {
        List<Icon> icons = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(icnsFile.toPath()))) {
            byte[] type = new byte[4];
            in.readFully(type);
            // The first four bytes must spell "icns"; otherwise the file is rejected.
            if (!new String(type, StandardCharsets.US_ASCII).equals("icns")) {
                throw new IOException(icnsFile + " is not an icns file");
            }
            // The header length includes the 8 bytes just read. A stated length below 16 leaves
            // fewer than 8 remaining, so no element is read and the list stays empty.
            long remaining = in.readInt() - 8L;
            // Reading stops once fewer bytes remain than an element header needs.
            while (remaining >= 8) {
                in.readFully(type);
                int length = in.readInt();
                String typeName = new String(type, StandardCharsets.US_ASCII);
                // Type codes in TYPES are unique, so each element adds at most one Icon. An
                // element type repeated in the file adds a repeated entry.
                for (Icon icon : TYPES) {
                    if (icon.type.equals(typeName)) {
                        icons.add(icon);
                    }
                }
                // The element length includes its 8-byte header, so only the data is skipped.
                // skipNBytes throws EOFException if the file ends first.
                in.skipNBytes(length - 8);
                remaining -= length;
            }
        }
        return icons;
    }

    public static class Icon {
        public final String type;
        /**
         * Size in points; getPixelSize doubles it for retina types.
         */
        public final int size;
        public final boolean retina;

        Icon(String type, int size, boolean retina) {
            this.type = type;
            this.size = size;
            this.retina = retina;
        }

        /**
         * ic10 (512 points, retina) gives 1024, and ic07 gives 128.
         */
        public int getPixelSize() {
            return retina ? 2 * size : size;
        }
    }
}
