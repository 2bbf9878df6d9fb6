// Stands in for the maker's native macOS binaries, which can't be had: the launcher stubs
// JavaApplicationStub and the installer stubs mac_installer (universal, ".arm64" and ".x86_64"),
// the runtime libraries, MainMenu.nib and the default icons app.icns and install.icns, and the
// uninstaller's default icon launcher/macos/uninstall.icns in the resource folder. The stubs and
// libraries are minimal valid Mach-O files whose entry point returns at once; the build embeds the
// launcher's plist as a section and signs them.
package nativetemplates;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.install4j.compiler.macos.icon.IcnsHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MacosTemplates {
    public static final int CPU_X86_64 = 0x01000007;
    public static final int CPU_ARM64 = 0x0100000c;

    /**
     * Writes the stubs, libraries and app icons into the directory given as the first argument and
     * the uninstaller icon below the resource folder given as the second; the other arguments name
     * the runtime libraries.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        new File(args[1], "launcher/macos").mkdirs();
        for (String name : new String[] {"JavaApplicationStub", "mac_installer"}) {
            Files.write(new File(dir, name).toPath(), createUniversal(false));
            Files.write(new File(dir, name + ".arm64").toPath(), createMachO(CPU_ARM64, false));
            Files.write(new File(dir, name + ".x86_64").toPath(), createMachO(CPU_X86_64, false));
        }
        for (int i = 2; i < args.length; i++) {
            Files.write(new File(dir, args[i]).toPath(), createUniversal(true));
        }
        NSDictionary nib = new NSDictionary();
        nib.put("$archiver", "NSKeyedArchiver");
        nib.put("$version", 100000);
        nib.put("$objects", new NSArray(new NSString("$null")));
        nib.put("$top", new NSDictionary());
        Files.write(new File(dir, "MainMenu.nib").toPath(), BinaryPropertyListWriter.writeToArray(nib));
        for (File icon : new File[] {new File(dir, "app.icns"), new File(dir, "install.icns"), new File(args[1], "launcher/macos/uninstall.icns")}) {
            File png = File.createTempFile("icon", ".png");
            BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(icon.getName().startsWith("app") ? Color.GRAY : Color.BLUE);
            graphics.fillRoundRect(8, 8, 112, 112, 24, 24);
            graphics.dispose();
            ImageIO.write(image, "png", png);
            IcnsHelper.createIcns(icon, List.of(png));
            png.delete();
        }
    }

    /**
     * A universal file with an arm64 and an x86_64 slice.
     */
    public static byte[] createUniversal(boolean library) {
        byte[] arm = createMachO(CPU_ARM64, library);
        byte[] intel = createMachO(CPU_X86_64, library);
        int intelOffset = (0x4000 + arm.length + 0xfff) / 0x1000 * 0x1000;
        ByteBuffer buffer = ByteBuffer.allocate(intelOffset + intel.length);
        buffer.putInt(0xcafebabe).putInt(2);
        buffer.putInt(CPU_ARM64).putInt(0).putInt(0x4000).putInt(arm.length).putInt(14);
        buffer.putInt(CPU_X86_64).putInt(3).putInt(intelOffset).putInt(intel.length).putInt(12);
        buffer.position(0x4000);
        buffer.put(arm).position(intelOffset);
        buffer.put(intel);
        return buffer.array();
    }

    /**
     * An executable (or dynamic library) whose code returns 0: __PAGEZERO, __TEXT with __text,
     * __LINKEDIT with an empty symbol table, and the commands dyld needs.
     */
    public static byte[] createMachO(int cpuType, boolean library) {
        int page = cpuType == CPU_ARM64 ? 0x4000 : 0x1000;
        long base = library ? 0 : 0x100000000L;
        byte[] code = cpuType == CPU_ARM64 ? new byte[] {0x00, 0x00, (byte)0x80, 0x52, (byte)0xc0, 0x03, 0x5f, (byte)0xd6} : new byte[] {0x31, (byte)0xc0, (byte)0xc3};
        int codeOffset = page - 16;
        ByteBuffer commands = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        if (!library) {
            segment(commands, "__PAGEZERO", 0, 0x100000000L, 0, 0, 0, 0);
            count++;
        }
        segment(commands, "__TEXT", base, page, 0, page, 5, 1);
        commands.put(name("__text")).put(name("__TEXT")).putLong(base + codeOffset).putLong(code.length).putInt(codeOffset).putInt(2)
                .putInt(0).putInt(0).putInt(0x80000400).putInt(0).putInt(0).putInt(0);
        segment(commands, "__LINKEDIT", base + page, page, page, 16, 1, 0);
        commands.putInt(0x2).putInt(24).putInt(page).putInt(0).putInt(page).putInt(16); // LC_SYMTAB
        commands.putInt(0xb).putInt(80).put(new byte[72]); // LC_DYSYMTAB
        count += 4;
        if (library) {
            count += dylib(commands, 0xd, "@rpath/library.dylib"); // LC_ID_DYLIB
        } else {
            commands.putInt(0xe).putInt(32).putInt(12).put(Arrays.copyOf("/usr/lib/dyld".getBytes(StandardCharsets.US_ASCII), 20)); // LC_LOAD_DYLINKER
            commands.putInt(0x80000028).putInt(24).putLong(codeOffset).putLong(0); // LC_MAIN
            count += 2;
        }
        commands.putInt(0x32).putInt(24).putInt(1).putInt(0x000a0f00).putInt(0x000a0f00).putInt(0); // LC_BUILD_VERSION macOS 10.15
        count += 1 + dylib(commands, 0xc, "/usr/lib/libSystem.B.dylib"); // LC_LOAD_DYLIB

        ByteBuffer file = ByteBuffer.allocate(page + 16).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(0xfeedfacf).putInt(cpuType).putInt(cpuType == CPU_ARM64 ? 0 : 3).putInt(library ? 6 : 2)
                .putInt(count).putInt(commands.position()).putInt(library ? 0x100085 : 0x200085).putInt(0);
        file.put(commands.array(), 0, commands.position());
        file.position(codeOffset);
        file.put(code);
        file.position(page + 1);
        file.put("stub".getBytes(StandardCharsets.US_ASCII));
        return file.array();
    }

    private static void segment(ByteBuffer commands, String name, long address, long size, long offset, long fileSize, int protection, int sections) {
        commands.putInt(0x19).putInt(72 + 80 * sections).put(name(name)).putLong(address).putLong(size).putLong(offset).putLong(fileSize)
                .putInt(protection).putInt(protection).putInt(sections).putInt(0);
    }

    private static int dylib(ByteBuffer commands, int command, String path) {
        byte[] pathBytes = path.getBytes(StandardCharsets.US_ASCII);
        int size = (24 + pathBytes.length + 1 + 7) / 8 * 8;
        commands.putInt(command).putInt(size).putInt(24).putInt(2).putInt(0x10000).putInt(0x10000);
        commands.put(Arrays.copyOf(pathBytes, size - 24));
        return 1;
    }

    private static byte[] name(String name) {
        return Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16);
    }
}
