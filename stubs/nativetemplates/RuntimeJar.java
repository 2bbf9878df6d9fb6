// Stands in for the maker's installer runtime jars (lib/i4jruntime.jar and lib/i4jruntime-modular.jar),
// binaries that can't be had. It packs this program's own classes of the runtime packages (the API that
// scripts compile against and the runtime classes present in these sources) into both jars, so that the
// build can compile scripts, shrink the runtime and put it into the media.
package nativetemplates;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

public class RuntimeJar {
    private static final String[] PACKAGES = {"com/install4j/api/", "com/install4j/runtime/"};

    /**
     * Writes both jars into the directory given as the first argument.
     */
    public static void main(String[] args) throws IOException, URISyntaxException {
        Path classes = Path.of(RuntimeJar.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Path> files;
        try (Stream<Path> stream = Files.walk(classes)) {
            files = stream.filter(file -> file.toString().endsWith(".class"))
                    .filter(file -> isRuntimeClass(classes.relativize(file).toString().replace(File.separatorChar, '/'))).sorted().toList();
        }
        File dir = new File(args[0]);
        dir.mkdirs();
        for (String name : new String[] {"i4jruntime.jar", "i4jruntime-modular.jar"}) {
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(new File(dir, name).toPath()))) {
                for (Path file : files) {
                    out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, (OutputStream)out);
                    out.closeEntry();
                }
            }
        }
    }

    private static boolean isRuntimeClass(String path) {
        for (String prefix : PACKAGES) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
