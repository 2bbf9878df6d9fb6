/*
 * All entries are read once during construction, so getIcons and getIconCount return only what was
 * read then. A file whose second header field is not 1 is rejected with an IOException.
 */
package com.install4j.resource;

import com.welneria.internal.io.BinaryReader;
import com.welneria.internal.io.RandomAccessFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>Reads an icon file and exposes the icon entries it contains.
 *
 * @see IconEntry
 */
public class IconFile {

    private File file;
    private IconEntry icons[];

    public IconFile(File file) throws IOException {
        this.file = file;
        readIcons();
    }

    public IconEntry[] getIcons() {
        return icons;
    }

    public int getIconCount() {
        return icons.length;
    }

    private void readIcons() throws IOException {
        RandomAccessFile raFile = new RandomAccessFile(file, "r");
        BinaryReader in = new BinaryReader(new RandomAccessFileInputStream(raFile));

        in.readShort(); // first header field is not used

        // The second 16-bit field must be 1, and the third gives how many entries follow. Each
        // entry reads itself from the shared reader and the raw file.
        int type = in.readShort();
        if (type != 1) {
            throw new IOException("icon file does not contain icon data");
        }

        short count = in.readShort();
        icons = new IconEntry[count];
        for (int i = 0; i < count; i++) {
            icons[i] = new IconEntry();
            icons[i].read(in, raFile);
        }
        in.close();

    }
}
