/*
 * Fills a copy of an MSI template database and writes it as the package. build opens the template
 * as a POI compound file, either in memory or as a copy at the output path. fill then reads all
 * tables through Database and sets the Property rows. It adds the executable and the optional icon
 * as Binary and Icon streams with rows pointing at them, and adds one WrapperMessage row per
 * language and message. Finally every table is written back and the summary information is
 * updated. Settings are read only during build, so setters affect later builds only.
 */
package com.install4j.msi;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.Progress;
import com.install4j.runtime.installer.config.MsiScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.poi.hpsf.HPSFException;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an MSI package around the installer executable from a template database. The executable
 * goes into the Binary table, from where the template's custom action runs it; the product
 * properties, the icon and the wrapper messages of each language are filled in.
 */
public class MsiBuilder {

    /**
     * Row key in the Binary table; prefixed with "Binary.", it is also the name of the stream that
     * holds the executable.
     */
    static final String BINARY_NAME = "installer";
    /**
     * Key of the Icon row and value of ARPPRODUCTICON. Its stream is named from "Icon." plus this
     * key.
     */
    static final String ICON_NAME = "product.ico";
    /**
     * Template table that receives one row of language id, message number and text per message.
     */
    static final String MESSAGE_TABLE = "WrapperMessage";

    private final File templateFile;
    private final boolean onHeap;
    /**
     * Messages per language id in the order the languages were added, which is also the order of
     * the rows written.
     */
    private final Map<String, Map<Integer, String>> languages = new LinkedHashMap<>();
    private File iconFile;
    private File executableFile;
    private String manufacturer;
    private String name;
    private String productName;
    private String applicationId;
    private String version;
    private String executableName;
    private String productCode;
    @Nullable
    private String upgradeCode;
    private boolean versionedUpgradeCode;
    private boolean suppressProgressDialog;
    /**
     * With 0 the summary code page is left alone and the string pool is written as Cp1252, see
     * Database.charset.
     */
    private int codePage;
    /**
     * Per-machine unless set. It decides ALLUSERS, MSIINSTALLPERUSER and the summary word count.
     */
    private MsiScope installMode = MsiScope.PER_MACHINE;

    /**
     * The database is written in one pass, so there is nothing to do in parallel. With onHeap the
     * package is put together in memory, otherwise in the output file.
     */
    public MsiBuilder(File templateFile, boolean parallel, boolean onHeap) {
        this.templateFile = templateFile;
        this.onHeap = onHeap;
    }

    public void setIconFile(File iconFile) {
        this.iconFile = iconFile;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * The subject of the package's summary information.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }

    /**
     * Returns false if messages for this language were added before; they are kept.
     */
    public boolean addLanguage(String languageId, Map<Integer, String> messages) {
        return languages.putIfAbsent(languageId, messages) == null;
    }

    public void setSuppressProgressDialog(boolean suppressProgressDialog) {
        this.suppressProgressDialog = suppressProgressDialog;
    }

    /**
     * The executable is stored as it is, since its payload is compressed already, so the level
     * is not used.
     */
    public void setCompressionLevel(int compressionLevel) {
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setInstallMode(MsiScope installMode) {
        this.installMode = installMode;
    }

    public void setExecutableFile(File executableFile) {
        this.executableFile = executableFile;
    }

    public void setCodePage(int codePage) {
        this.codePage = codePage;
    }

    /**
     * When set, a derived upgrade code also depends on the version, so that versions install side
     * by side.
     */
    public void setVersionedUpgradeCode(boolean versionedUpgradeCode) {
        this.versionedUpgradeCode = versionedUpgradeCode;
    }

    /**
     * Null derives the upgrade code from the application id.
     */
    public void setUpgradeCode(@Nullable String upgradeCode) {
        this.upgradeCode = upgradeCode;
    }

    /**
     * The builder keeps no files open between builds, so nothing has to be released while the
     * package is signed.
     */
    public void suspend() {
    }

    public void resume() {
    }

    /**
     * Progress is reported for the bytes of the executable.
     */
    public void build(File msiFile, Progress.Listener progressListener) throws IOException {
        // In memory, the template is read in first and msiFile is only created after fill has
        // succeeded.
        if (onHeap) {
            try (POIFSFileSystem fileSystem = new POIFSFileSystem(new FileInputStream(templateFile))) {
                fill(fileSystem.getRoot(), progressListener);
                try (OutputStream out = new FileOutputStream(msiFile)) {
                    fileSystem.writeFilesystem(out);
                }
            }
        } else {
            // Otherwise the template is copied first and the copy is opened writable, since the
            // false is POI's read-only flag. The template itself is never changed, and a failed
            // fill leaves the copy behind at msiFile.
            Files.copy(templateFile.toPath(), msiFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (POIFSFileSystem fileSystem = new POIFSFileSystem(msiFile, false)) {
                fill(fileSystem.getRoot(), progressListener);
                // Writes the changes back into the file that was opened, not to a new stream.
                fileSystem.writeFilesystem();
            }
        }
    }

    private void fill(DirectoryEntry root, Progress.Listener progressListener) throws IOException {
        // Reads every table of the template into memory. All changes below go to these objects
        // until write stores them.
        Database database = Database.read(root);
        // Replaces the template's code page. Template strings read with its charset are written
        // back with this one, and 0 writes them as Cp1252.
        database.codePage = codePage;

        // Used as key and value: put replaces a template row with the same name or appends one.
        Table properties = database.getTable("Property");
        properties.put("ProductName", productName);
        properties.put("Manufacturer", manufacturer);
        properties.put("ProductVersion", version);
        properties.put("ProductCode", productCode);
        // Without an explicit code, one is made from the application id and the string "upgrade".
        // When versioned, version 1.2 gives "upgrade/1.2" instead.
        properties.put("UpgradeCode", upgradeCode != null ? upgradeCode
                : MsiUtil.formatGuid(MsiUtil.createProductCode(applicationId, versionedUpgradeCode ? "upgrade/" + version : "upgrade")));
        properties.put("EXECUTABLE_NAME", executableName);
        // Windows Installer reads ALLUSERS 1 as per-machine, and ALLUSERS 2 together with
        // MSIINSTALLPERUSER 1 as per-user.
        properties.put("ALLUSERS", installMode == MsiScope.PER_USER ? "2" : "1");
        if (installMode == MsiScope.PER_USER) {
            properties.put("MSIINSTALLPERUSER", "1");
        }
        // The property is only added when set; otherwise any value the template has stays.
        if (suppressProgressDialog) {
            properties.put("SUPPRESS_PROGRESS_DIALOG", "1");
        }

        // The 1 marks the binary cell as having a stream. The stream is stored under the encoded
        // name of table and key joined by a dot, as written next.
        database.getTable("Binary").rows.add(new Object[] {BINARY_NAME, 1});
        writeStream(root, MsiUtil.encodeStreamName("Binary." + BINARY_NAME, false), executableFile, progressListener);
        // Without an icon file neither the Icon row nor ARPPRODUCTICON is added, so the template's
        // values remain.
        if (iconFile != null) {
            database.getTable("Icon").rows.add(new Object[] {ICON_NAME, 1});
            writeStream(root, MsiUtil.encodeStreamName("Icon." + ICON_NAME, false), iconFile, null);
            properties.put("ARPPRODUCTICON", ICON_NAME);
        }
        Table messages = database.getTable(MESSAGE_TABLE);
        // Rows are appended to the template's rows, one per language and message number, so two
        // languages with three messages each give six rows.
        for (Map.Entry<String, Map<Integer, String>> language : languages.entrySet()) {
            for (Map.Entry<Integer, String> message : language.getValue().entrySet()) {
                messages.rows.add(new Object[] {language.getKey(), message.getKey(), message.getValue()});
            }
        }
        // write rebuilds the string pool from the rows alone, so it has to run after every change
        // above.
        database.write(root);
        writeSummary(root);
    }

    private void writeSummary(DirectoryEntry root) throws IOException {
        try {
            SummaryInformation summary = (SummaryInformation)PropertySetFactory.create(root, SummaryInformation.DEFAULT_STREAM_NAME);
            // The summary's code page is only changed for a non-zero setting.
            if (codePage != 0) {
                summary.getFirstSection().setCodepage(codePage);
            }
            summary.setSubject(name);
            summary.setAuthor(manufacturer);
            // A new random GUID on every call, so two builds of the same product get different
            // values.
            summary.setRevNumber(MsiUtil.formatGuid(UUID.randomUUID())); // the package code
            summary.setWordCount(installMode == MsiScope.PER_USER ? 8 : 0); // 8: no elevation needed
            summary.write(root, SummaryInformation.DEFAULT_STREAM_NAME);
        } catch (HPSFException e) {
            throw new IOException(e);
        }
    }

    /**
     * Any entry of that name already in the template is deleted first, so it is replaced rather
     * than kept.
     */
    private static void writeStream(DirectoryEntry root, String name, File file, @Nullable Progress.Listener progressListener) throws IOException {
        if (root.hasEntry(name)) {
            root.getEntry(name).delete();
        }
        try {
            // Copy errors cannot leave the writer lambda as checked exceptions, so they are
            // wrapped here and unwrapped below to reach the caller as IOException.
            root.createDocument(name, (int)file.length(), event -> {
                try (InputStream in = new FileInputStream(file)) {
                    FileUtil.copy(in, event.getStream(), progressListener);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * The tables of an MSI database. Strings are kept in a pool that the table streams refer to by
     * index; tables are stored column by column.
     */
    static class Database {
        /**
         * Column type bits as stored in _Columns. The low byte holds the integer width, which
         * width and isBinary read.
         */
        private static final int STRING = 0x0800;
        private static final int VALID = 0x0100;
        private static final int CHARACTERS = 0x0400;
        private static final int NULLABLE = 0x1000;

        /**
         * Written as the first int of _StringPool and used to choose the charset of _StringData.
         */
        int codePage;
        /**
         * Tables by name in the order of _Tables; write keeps this order.
         */
        final Map<String, Table> tables = new LinkedHashMap<>();

        Table getTable(String name) throws IOException {
            Table table = tables.get(name);
            if (table == null) {
                throw new IOException("The MSI template has no table " + name);
            }
            return table;
        }

        static Database read(DirectoryEntry root) throws IOException {
            Database database = new Database();
            // Strings are read first because every other stream refers to them by index.
            ByteBuffer pool = readTable(root, "_StringPool");
            byte[] data = readTable(root, "_StringData").array();
            // The top bit is masked off and the rest is kept as the code page.
            database.codePage = pool.getInt(0) & 0x7fffffff;
            Charset charset = charset(database.codePage);
            List<String> strings = new ArrayList<>();
            // Index 0 stands for an empty cell, so pool entries start at index 1.
            strings.add(null);
            // After a 4-byte header, each pool entry is a 2-byte length and a 2-byte count, and
            // the strings lie back to back in _StringData. Lengths 8 and 12 read bytes 0 to 7 and
            // then 8 to 19.
            for (int i = 4, offset = 0; i + 4 <= pool.limit(); i += 4) {
                int length = pool.getShort(i) & 0xffff;
                strings.add(new String(data, offset, length, charset));
                offset += length;
            }

            ByteBuffer tableNames = readTable(root, "_Tables");
            ByteBuffer columns = readTable(root, "_Columns");
            // _Columns has four 2-byte columns, so a row is 8 bytes. The stream is stored column
            // by column: all table indices, then all numbers, then all names, then all types.
            int columnCount = columns.limit() / 8;
            // _Tables holds one 2-byte string index per table.
            for (int i = 0; i < tableNames.limit() / 2; i++) {
                String name = strings.get(tableNames.getShort(2 * i) & 0xffff);
                Table table = new Table();
                // Every _Columns row is scanned for this table's columns. They may come in any
                // order, because setColumn places each one by its number.
                for (int c = 0; c < columnCount; c++) {
                    if (name.equals(strings.get(columns.getShort(2 * c) & 0xffff))) {
                        // Numbers are stored with 0x8000 added, so masking gives the 1-based
                        // number: 0x8003 is column 3, at index 2.
                        int number = (columns.getShort(2 * (columnCount + c)) & 0x7fff) - 1;
                        table.setColumn(number, strings.get(columns.getShort(2 * (2 * columnCount + c)) & 0xffff),
                                columns.getShort(2 * (3 * columnCount + c)) & 0x7fff);
                    }
                }
                // The column layout must be complete before the table stream is read, because it
                // fixes the row size.
                table.read(readTable(root, name), strings);
                database.tables.put(name, table);
            }
            return database;
        }

        void write(DirectoryEntry root) throws IOException {
            // A fresh pool is built, so template strings that no row uses any more are dropped.
            StringPool pool = new StringPool();
            // Table names are registered first and uncounted. Their uses in the Table column of
            // _Columns are counted when that table is written.
            for (String name : tables.keySet()) {
                pool.add(name, false);
            }
            // _Columns is rebuilt from the in-memory tables, numbering each table's columns from
            // 1.
            List<Object[]> columnRows = new ArrayList<>();
            for (Map.Entry<String, Table> table : tables.entrySet()) {
                for (int i = 0; i < table.getValue().columnNames.size(); i++) {
                    columnRows.add(new Object[] {table.getKey(), i + 1, table.getValue().columnNames.get(i), table.getValue().columnTypes.get(i)});
                }
            }
            Table columns = new Table();
            columns.setColumn(0, "Table", STRING | CHARACTERS | VALID);
            // VALID | 2 is a 2-byte integer column, so Table.write stores numbers with 0x8000
            // added, as read expects.
            columns.setColumn(1, "Number", VALID | 2);
            columns.setColumn(2, "Name", STRING | CHARACTERS | VALID);
            columns.setColumn(3, "Type", VALID | 2);
            columns.rows.addAll(columnRows);

            // The pool streams go last because every table write adds to the pool. The map order
            // is the order in which the streams are created.
            Map<String, byte[]> streams = new LinkedHashMap<>();
            streams.put("_Columns", columns.write(pool));
            for (Map.Entry<String, Table> table : tables.entrySet()) {
                streams.put(table.getKey(), table.getValue().write(pool));
            }
            // These calls only look up existing indices; with false, add counts nothing.
            ByteBuffer tableNames = newBuffer(2 * tables.size());
            for (String name : tables.keySet()) {
                tableNames.putShort((short)pool.add(name, false));
            }
            streams.put("_Tables", tableNames.array());

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // 4 header bytes, plus a length and a count per string.
            ByteBuffer poolBuffer = newBuffer(4 + 4 * pool.strings.size());
            poolBuffer.putInt(codePage);
            Charset charset = charset(codePage);
            for (Map.Entry<String, int[]> string : pool.strings.entrySet()) {
                byte[] bytes = string.getKey().getBytes(charset);
                data.writeBytes(bytes);
                poolBuffer.putShort((short)bytes.length).putShort((short)string.getValue()[1]);
            }
            streams.put("_StringPool", poolBuffer.array());
            streams.put("_StringData", data.toByteArray());

            for (Map.Entry<String, byte[]> stream : streams.entrySet()) {
                // Table streams use the true form of the name encoding, unlike the Binary and Icon
                // streams.
                String name = MsiUtil.encodeStreamName(stream.getKey(), true);
                if (root.hasEntry(name)) {
                    root.getEntry(name).delete();
                }
                root.createDocument(name, new ByteArrayInputStream(stream.getValue()));
            }
        }

        private static ByteBuffer readTable(DirectoryEntry root, String name) throws IOException {
            String streamName = MsiUtil.encodeStreamName(name, true);
            // A table without a stream reads as empty and gets zero rows.
            if (!root.hasEntry(streamName)) {
                return newBuffer(0);
            }
            try (DocumentInputStream in = new DocumentInputStream((DocumentEntry)root.getEntry(streamName))) {
                return ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            }
        }

        private static Charset charset(int codePage) {
            // 65001 maps to UTF-8, 0 to Cp1252 and any other page n to Cpn, so 1250 gives Cp1250.
            // Charset.forName throws for a name it does not know.
            return codePage == 65001 ? StandardCharsets.UTF_8 : Charset.forName("Cp" + (codePage == 0 ? 1252 : codePage));
        }

        static boolean isString(int type) {
            return (type & STRING) != 0;
        }

        static boolean isBinary(int type) {
            // Binary means STRING and VALID with nothing else but NULLABLE, so CHARACTERS and a
            // width in the low byte are both absent.
            return (type & ~NULLABLE) == (STRING | VALID);
        }

        static int width(int type) {
            // String and binary cells are 2-byte indices. Integers take 2 bytes when the low byte
            // is at most 2, and 4 otherwise.
            return isString(type) || (type & 0xff) <= 2 ? 2 : 4;
        }
    }

    /**
     * Strings in order of first use with their reference counts; the table names in _Tables are
     * not counted.
     */
    private static class StringPool {
        /**
         * Maps each string to its 1-based index and its count. Insertion order is index order,
         * which write relies on when it lays out _StringPool and _StringData.
         */
        final Map<String, int[]> strings = new LinkedHashMap<>();

        /**
         * Returns the index of the string, which starts with 1.
         */
        int add(String string, boolean counted) {
            // size() is read before the new entry is put in, so the first string gets 1 and the
            // second 2.
            int[] entry = strings.computeIfAbsent(string, s -> new int[] {strings.size() + 1, 0});
            if (counted) {
                entry[1]++;
            }
            return entry[0];
        }
    }

    /**
     * Columns and rows of one table. A row holds a String for string columns, an Integer for
     * integer columns and 1 for a binary column with a stream; null is an empty cell.
     */
    static class Table {
        /**
         * Indexed by zero-based column number. Gaps left by setColumn hold null and type 0 until
         * they are filled.
         */
        final List<String> columnNames = new ArrayList<>();
        final List<Integer> columnTypes = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();

        void setColumn(int index, String name, int type) {
            while (columnNames.size() <= index) {
                columnNames.add(null);
                columnTypes.add(0);
            }
            columnNames.set(index, name);
            columnTypes.set(index, type);
        }

        /**
         * Sets the value of the row whose first cell is the key, or adds a row.
         */
        void put(String key, String value) {
            // Compares the first cell and writes the second, which fits two-column tables such as
            // Property; each call scans the rows in order.
            for (Object[] row : rows) {
                if (key.equals(row[0])) {
                    row[1] = value;
                    return;
                }
            }
            rows.add(new Object[] {key, value});
        }

        private int rowSize() {
            // Bytes per row: two string columns and one 4-byte integer give 2 + 2 + 4 = 8.
            return columnTypes.stream().mapToInt(Database::width).sum();
        }

        void read(ByteBuffer buffer, List<String> strings) {
            // All rows are created first because the data is stored column by column, with all
            // cells of column 0 before those of column 1.
            int rowCount = buffer.limit() / rowSize();
            for (int r = 0; r < rowCount; r++) {
                rows.add(new Object[columnTypes.size()]);
            }
            int offset = 0;
            for (int c = 0; c < columnTypes.size(); c++) {
                int type = columnTypes.get(c);
                for (Object[] row : rows) {
                    int value = Database.width(type) == 2 ? buffer.getShort(offset) & 0xffff : buffer.getInt(offset);
                    offset += Database.width(type);
                    if (Database.isBinary(type)) {
                        // Binary cells keep their raw value, and 0 becomes null.
                        row[c] = value == 0 ? null : value;
                    } else if (Database.isString(type)) {
                        // Index 0 gives null from the first pool entry.
                        row[c] = strings.get(value);
                    } else if (value != 0) {
                        // Integer 0 means empty and stays null. Otherwise 2-byte values lose the
                        // 0x8000 offset and 4-byte values flip the sign bit, so 0x8005 and
                        // 0x80000005 both read as 5.
                        row[c] = Database.width(type) == 2 ? value - 0x8000 : value ^ 0x80000000;
                    }
                }
            }
        }

        byte[] write(StringPool pool) {
            // Same column-major layout as read.
            ByteBuffer buffer = newBuffer(rows.size() * rowSize());
            for (int c = 0; c < columnTypes.size(); c++) {
                int type = columnTypes.get(c);
                for (Object[] row : rows) {
                    int value;
                    // Null and the empty string both write 0, the empty cell.
                    if (row[c] == null || "".equals(row[c])) {
                        value = 0;
                    } else if (Database.isString(type) && !Database.isBinary(type)) {
                        // Each string cell counts one use in the pool.
                        value = pool.add(Objects.toString(row[c]), true);
                    } else if (Database.isBinary(type)) {
                        value = (Integer)row[c];
                    } else {
                        // The reverse of read, so -1 as a 2-byte integer is written as 0x7fff.
                        value = Database.width(type) == 2 ? (Integer)row[c] + 0x8000 : (Integer)row[c] ^ 0x80000000;
                    }
                    if (Database.width(type) == 2) {
                        buffer.putShort((short)value);
                    } else {
                        buffer.putInt(value);
                    }
                }
            }
            return buffer.array();
        }
    }

    private static ByteBuffer newBuffer(int size) {
        // Every table and pool stream here is little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
