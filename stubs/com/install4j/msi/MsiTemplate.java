// Stands in for the maker's MSI templates (template.msi with the architecture suffixes ".64" and
// ".arm64"), which can't be had. The stand-in database holds the tables that MsiBuilder fills and
// a custom action that runs the installer executable from the Binary table.
package com.install4j.msi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hpsf.WritingNotSupportedException;
import org.apache.poi.poifs.common.POIFSConstants;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class MsiTemplate {

    private static final int KEY = 0x2000;
    private static final int NULLABLE = 0x1000;
    private static final int IDENTIFIER = 0x0d00;
    private static final int LOCALIZABLE_TEXT = 0x0f00;
    private static final int BINARY = 0x0900;
    private static final int SHORT = 0x0502;

    private static final ClassID INSTALLER_PACKAGE = new ClassID("{000C1084-0000-0000-C000-000000000046}");

    private static final String[] SUFFIXES = {"", ".64", ".arm64"};
    private static final String[] PLATFORMS = {"Intel", "x64", "Arm64"};

    /**
     * Writes the templates into the directory given as the only argument.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        for (int i = 0; i < SUFFIXES.length; i++) {
            write(new File(dir, "template.msi" + SUFFIXES[i]), PLATFORMS[i]);
        }
    }

    public static void write(File file, String platform) throws IOException {
        MsiBuilder.Database database = new MsiBuilder.Database();
        database.codePage = 1252;
        MsiBuilder.Table property = table(database, "Property", "Property", KEY | IDENTIFIER | 72, "Value", LOCALIZABLE_TEXT);
        property.put("ProductLanguage", "1033");
        property.put("ARPNOMODIFY", "1");
        table(database, "Binary", "Name", KEY | IDENTIFIER | 72, "Data", BINARY);
        table(database, "Icon", "Name", KEY | IDENTIFIER | 72, "Data", BINARY);
        MsiBuilder.Table customAction = table(database, "CustomAction", "Action", KEY | IDENTIFIER | 72, "Type", SHORT,
                "Source", NULLABLE | IDENTIFIER | 72, "Target", NULLABLE | IDENTIFIER | 255);
        customAction.rows.add(new Object[] {"RunInstaller", 2, MsiBuilder.BINARY_NAME, null}); // 2: executable in the Binary table
        MsiBuilder.Table sequence = table(database, "InstallExecuteSequence", "Action", KEY | IDENTIFIER | 72,
                "Condition", NULLABLE | IDENTIFIER | 255, "Sequence", NULLABLE | SHORT);
        String[] actions = {"CostInitialize", "FileCost", "CostFinalize", "InstallValidate", "InstallInitialize", "RunInstaller", "RegisterProduct", "PublishProduct", "InstallFinalize"};
        int[] numbers = {800, 900, 1000, 1400, 1500, 1600, 6100, 6400, 6600};
        for (int i = 0; i < actions.length; i++) {
            sequence.rows.add(new Object[] {actions[i], actions[i].equals("RunInstaller") ? "NOT Installed" : null, numbers[i]});
        }
        table(database, MsiBuilder.MESSAGE_TABLE, "Language", KEY | IDENTIFIER | 20, "Message", KEY | SHORT, "Text", LOCALIZABLE_TEXT);

        try (POIFSFileSystem fileSystem = new DirectoryOffSectorZero(); OutputStream out = new FileOutputStream(file)) {
            fileSystem.getRoot().setStorageClsid(INSTALLER_PACKAGE);
            database.write(fileSystem.getRoot());
            SummaryInformation summary = PropertySetFactory.newSummaryInformation();
            summary.getFirstSection().setCodepage(1252);
            summary.setTitle("Installation Database");
            summary.setTemplate(platform + ";1033");
            summary.setPageCount(platform.equals("Arm64") ? 500 : 200);
            summary.setSecurity(2);
            summary.write(fileSystem.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            fileSystem.writeFilesystem(out);
        } catch (WritingNotSupportedException e) {
            throw new IOException(e);
        }
    }

    /**
     * A new compound file keeps its directory stream in sector 0, where signing tools (osslsigncode)
     * refuse it: this one moves the directory to the next free sector.
     */
    private static class DirectoryOffSectorZero extends POIFSFileSystem {
        DirectoryOffSectorZero() throws IOException {
            int sector = getFreeBlock();
            setNextBlock(sector, POIFSConstants.END_OF_CHAIN);
            setNextBlock(getPropertyTable().getStartBlock(), POIFSConstants.UNUSED_BLOCK);
            getPropertyTable().setStartBlock(sector);
        }
    }

    private static MsiBuilder.Table table(MsiBuilder.Database database, String name, Object... columns) {
        MsiBuilder.Table table = new MsiBuilder.Table();
        for (int i = 0; i < columns.length / 2; i++) {
            table.setColumn(i, (String)columns[2 * i], (Integer)columns[2 * i + 1]);
        }
        database.tables.put(name, table);
        return table;
    }
}
