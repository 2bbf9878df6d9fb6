// Stands in for the maker's native Windows templates, which are binaries that can't be had:
// the launcher, service and installer executables (winln.bin, winsvc.bin, winins.bin with the
// architecture suffixes ".64" and ".arm64"), the helper i4jdel.exe, the runtime libraries and the
// manifest templates (manifest, manifest.dpi) and the default icons (install4j.ico for installers,
// launcher/uninstall.ico and launcher/custom.ico). The executables and libraries are minimal valid
// PE files whose entry point returns at once; the build writes its resources and its configuration
// block into the executables. The program reads them from its resource folder: bin/compiler writes
// them there with this class's main method.
package nativetemplates;

import com.install4j.compiler.windows.icon.IcoWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

public class WindowsTemplates {

    public static final int MACHINE_X86 = 0x14c;
    public static final int MACHINE_AMD64 = 0x8664;
    public static final int MACHINE_ARM64 = 0xaa64;

    private static final String[] SUFFIXES = {"", ".64", ".arm64"};
    private static final int[] MACHINES = {MACHINE_X86, MACHINE_AMD64, MACHINE_ARM64};

    private static final String MANIFEST = """
            <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            <assembly xmlns="urn:schemas-microsoft-com:asm.v1" manifestVersion="1.0">
              <dependency>
                <dependentAssembly>
                  <assemblyIdentity type="win32" name="Microsoft.Windows.Common-Controls" version="6.0.0.0" processorArchitecture="*" publicKeyToken="6595b64144ccf1df" language="*"/>
                </dependentAssembly>
              </dependency>
              <trustInfo xmlns="urn:schemas-microsoft-com:asm.v3">
                <security>
                  <requestedPrivileges>
                    <requestedExecutionLevel level="EXECUTION_LEVEL_TOKEN" uiAccess="false"/>
                  </requestedPrivileges>
                </security>
              </trustInfo>
            %s</assembly>
            """;

    private static final String DPI_SETTINGS = """
              <application xmlns="urn:schemas-microsoft-com:asm.v3">
                <windowsSettings>
                  <dpiAware xmlns="http://schemas.microsoft.com/SMI/2005/WindowsSettings">DPI_AWARE_TOKEN</dpiAware>
                  <dpiAwareness xmlns="http://schemas.microsoft.com/SMI/2016/WindowsSettings">DPI_AWARENESS_TOKEN</dpiAwareness>
                </windowsSettings>
              </application>
            """;

    /**
     * Writes all templates into the directory given as the first argument; the other arguments
     * name the runtime libraries.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        for (int i = 0; i < SUFFIXES.length; i++) {
            byte[] executable = createExecutable(MACHINES[i], false);
            for (String name : new String[] {"winln.bin", "winsvc.bin", "winins.bin", "i4jdel.exe"}) {
                Files.write(new File(dir, name + SUFFIXES[i]).toPath(), executable);
            }
            for (int j = 1; j < args.length; j++) {
                Files.write(new File(dir, args[j] + SUFFIXES[i]).toPath(), createExecutable(MACHINES[i], true));
            }
            Files.writeString(new File(dir, "manifest" + SUFFIXES[i]).toPath(), MANIFEST.formatted(""), StandardCharsets.UTF_8);
            Files.writeString(new File(dir, "manifest.dpi" + SUFFIXES[i]).toPath(), MANIFEST.formatted(DPI_SETTINGS), StandardCharsets.UTF_8);
        }
        new File(dir, "launcher").mkdirs();
        for (String name : new String[] {"install4j.ico", "launcher/uninstall.ico", "launcher/custom.ico"}) {
            File png = File.createTempFile("icon", ".png");
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(name.startsWith("install") ? Color.BLUE : Color.GRAY);
            graphics.fillRoundRect(2, 2, 28, 28, 8, 8);
            graphics.dispose();
            ImageIO.write(image, "png", png);
            IcoWriter.write(new File(dir, name), List.of(png));
            png.delete();
        }
    }

    /**
     * A 1 KB executable or library with the headers and one code section: PE32 for x86, PE32+
     * otherwise.
     */
    public static byte[] createExecutable(int machine, boolean library) {
        boolean pe32Plus = machine != MACHINE_X86;
        ByteBuffer buffer = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte)'M').put(1, (byte)'Z').putInt(0x3c, 0x40);
        buffer.position(0x40);
        buffer.putInt(0x4550).putShort((short)machine).putShort((short)1).putInt(0).putInt(0).putInt(0);
        buffer.putShort((short)(pe32Plus ? 240 : 224)).putShort((short)((pe32Plus ? 0x22 : 0x102) | (library ? 0x2000 : 0)));

        buffer.putShort((short)(pe32Plus ? 0x20b : 0x10b)).putShort((short)14);
        buffer.putInt(0x200).putInt(0).putInt(0).putInt(0x1000).putInt(0x1000);
        if (pe32Plus) {
            buffer.putLong(0x140000000L);
        } else {
            buffer.putInt(0).putInt(0x400000);
        }
        buffer.putInt(0x1000).putInt(0x200);
        buffer.putShort((short)6).putShort((short)0).putShort((short)0).putShort((short)0).putShort((short)6).putShort((short)0);
        buffer.putInt(0).putInt(0x2000).putInt(0x200).putInt(0);
        buffer.putShort((short)2).putShort((short)0xc100); // GUI, terminal server aware, control flow guard, NX
        for (long size : new long[] {0x100000, 0x1000, 0x100000, 0x1000}) {
            if (pe32Plus) {
                buffer.putLong(size);
            } else {
                buffer.putInt((int)size);
            }
        }
        buffer.putInt(0).putInt(16);
        buffer.position(buffer.position() + 16 * 8);

        buffer.put(".text\0\0\0".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(0x10).putInt(0x1000).putInt(0x200).putInt(0x200).putInt(0).putInt(0).putInt(0);
        buffer.putInt(0x60000020);

        // the entry point returns at once: 0 from an executable, 1 (success) from a library
        byte[] code;
        if (machine == MACHINE_ARM64) {
            code = new byte[] {(byte)(library ? 0x20 : 0x00), 0x00, (byte)0x80, 0x52, (byte)0xc0, 0x03, 0x5f, (byte)0xd6};
        } else if (!library) {
            code = new byte[] {0x31, (byte)0xc0, (byte)0xc3};
        } else {
            // the x86 entry point of a library removes its three arguments from the stack
            code = pe32Plus ? new byte[] {(byte)0xb8, 1, 0, 0, 0, (byte)0xc3} : new byte[] {(byte)0xb8, 1, 0, 0, 0, (byte)0xc2, 12, 0};
        }
        buffer.put(0x200, code);
        return buffer.array();
    }
}
