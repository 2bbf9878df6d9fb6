/*
 * Builds Linux rpm and deb packages and a Unix installer through the command line application,
 * then checks them with rpm, dpkg-deb, tar, sh and ASM. The build helper writes a 6-byte
 * dist/lib/app.txt and adds dist as one directory entry that a test can adjust. A factory then
 * creates the media file and any launchers. The helper saves the project, compiles it into out and
 * expects exactly one file starting with hello. Tests that check launcher wrappers or the Unix
 * installer's runtime first write the runtime jars into the application's lib folder.
 */
package com.install4j;

import com.install4j.config.ProjectConfig;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.LinuxInstallerConfig;
import com.install4j.config.media.LinuxRpmMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.dsl.annotations.ExecutableMode;

import nativetemplates.RuntimeJar;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Builds Linux packages from a small project through the command line compiler and reads them
 * with rpm and dpkg-deb.
 */
class UnixMediaTest {
    @TempDir
    Path dir;

    @Test
    void rpmCarriesNameVersionFilesAndScripts() throws Exception {
        File rpm = build(LinuxRpmMedia::new, entry -> {});
        // The name joins the short name, linux and the version 1.2 written as 1_2; rpm media get
        // no suffix.
        assertEquals("hello_linux_1_2", rpm.getName());
        String info = run("rpm", "-qip", rpm.getPath());
        // (?s) lets .* cross line breaks, so the name and the version may sit on any lines in that
        // order.
        assertTrue(info.matches("(?s).*Name\\s*: hello\n.*Version\\s*: 1\\.2\n.*"), info);
        assertTrue(run("rpm", "-K", rpm.getPath()).endsWith(": digests OK\n"));
        // app.txt is listed under /opt/hello/lib with size 6, the bytes of hello plus a newline.
        assertTrue(run("rpm", "-qlvp", rpm.getPath()).matches("(?s).*drwxr-xr-x .* /opt/hello/lib\n-rw-r--r-- .* 6 .* /opt/hello/lib/app\\.txt\n.*"));
        // The postinstall scriptlet falls back to /opt/hello when rpm supplies no install prefix.
        assertTrue(run("rpm", "-qp", "--scripts", rpm.getPath()).contains("postinstall scriptlet (using /bin/sh):\nif [ \"$RPM_INSTALL_PREFIX0\" = \"\" ]\nthen\nRPM_INSTALL_PREFIX0=\"/opt/hello\"\n"));
    }

    @Test
    void debCarriesControlFileFilesAndScripts() throws Exception {
        File deb = build(LinuxInstallerConfig::new, entry -> {});
        assertEquals("hello_linux_1_2.deb", deb.getName());
        String info = run("dpkg-deb", "--info", deb.getPath());
        // With no architecture configured, the control file says all.
        assertTrue(info.contains("\n Package: hello\n Version: 1.2\n Section: misc\n Priority: optional\n Architecture: all\n"), info);
        assertTrue(info.matches("(?s).* postinst +#!/bin/sh\n.* postrm +#!/bin/sh\n.* prerm +#!/bin/sh\n.*"), info);
        String contents = run("dpkg-deb", "--contents", deb.getPath());
        // Entries are owned by 0/0, and the date pattern accepts any build time.
        assertTrue(contents.matches("(?s).*drwxr-xr-x 0/0 +0 [-0-9: ]+\\./opt/hello/lib/\n-rw-r--r-- 0/0 +6 [-0-9: ]+\\./opt/hello/lib/app\\.txt\n.*"), contents);
        // postinst sets the install location to /opt/hello and changes into it before acting on
        // configure.
        assertTrue(run("dpkg-deb", "--info", deb.getPath(), "postinst").startsWith("#!/bin/sh\nI4J_INSTALL_LOCATION=\"/opt/hello\"\ncd \"$I4J_INSTALL_LOCATION\"\nif [ \"$1\" = \"configure\" ]; then\n"));
    }

    @Test
    void debArchitectureIsTheConfiguredOneOnlyWhenSet() throws Exception {
        File deb = build(project -> {
            LinuxInstallerConfig media = new LinuxInstallerConfig(project);
            // Both the value and the set flag are given, so amd64 replaces the all seen when
            // nothing is configured.
            media.setArchitecture("amd64");
            media.setArchitectureSet(true);
            return media;
        }, entry -> {});
        assertTrue(run("dpkg-deb", "--info", deb.getPath()).contains("\n Architecture: amd64\n"));
    }

    @Test
    void directoriesTakeTheDirectoryModeAndFilesTheFileMode() throws Exception {
        File deb = build(LinuxInstallerConfig::new, entry -> {
            // The entry's own modes override the defaults: 700 for directories and 600 for files.
            entry.setOverrideDirMode(true);
            entry.setDirMode("700");
            entry.setOverrideFileMode(true);
            entry.setFileMode("600");
        });
        String contents = run("dpkg-deb", "--contents", deb.getPath());
        // 700 and 600 show up as drwx------ and -rw------- on lib and app.txt.
        assertTrue(contents.matches("(?s).*drwx------ 0/0 +0 [-0-9: ]+\\./opt/hello/lib/\n-rw------- 0/0 +6 [-0-9: ]+\\./opt/hello/lib/app\\.txt\n.*"), contents);
        // At least one directory outside the entry keeps the default drwxr-xr-x.
        assertTrue(contents.contains("drwxr-xr-x 0/0               0 "), contents);
    }

    @Test
    void launchersGetStartScriptsAndWrapperClasses() throws Exception {
        // The wrapper classes checked below need the runtime jars in the lib folder.
        RuntimeJar.main(new String[] {Install4JApplication.getInstance().getLibDirectory().getPath()});
        File deb = build(project -> {
            // Adds two launchers named gui and service, with main classes demo.gui.Main and
            // demo.service.Main.
            for (ExecutableMode mode : List.of(ExecutableMode.GUI, ExecutableMode.SERVICE)) {
                Launcher2 launcher = new Launcher2(project);
                launcher.getExecutableSettings().getExecutableConfig().setName(mode.name().toLowerCase());
                launcher.getExecutableSettings().getExecutableConfig().setExecutableMode(mode);
                launcher.getExecutableSettings().getJavaConfig().setMainClass("demo." + mode.name().toLowerCase() + ".Main");
                // The service text holds escaped quotes and backslashes that must survive into the
                // unit file.
                launcher.getServiceFileContent().setText("[Service]\nEnvironment=\"GREETING=say \\\"hi\\\"\"\n");
                project.getLaunchers().addItem(launcher);
            }
            return new LinuxInstallerConfig(project);
        }, entry -> {});
        Path root = dir.resolve("root");
        run("dpkg-deb", "-x", deb.getPath(), root.toString());
        // the service file's backslashes and quotes reach the unit file as written
        String postinst = run("dpkg-deb", "--info", deb.getPath(), "postinst");
        // Cuts out of postinst the echo command that writes the unit file, and runs it with sh to
        // see what it would write.
        String echo = postinst.substring(postinst.indexOf("/bin/echo -e \"[Unit]"), postinst.indexOf(" > \"/etc/systemd/system/service.service\""));
        assertTrue(run("sh", "-c", echo).contains("\nEnvironment=\"GREETING=say \\\"hi\\\"\"\n"), echo);
        for (String name : List.of("gui", "service")) {
            Path script = root.resolve("opt/hello/" + name);
            // sh -n only parses the script, so a syntax error fails run's exit code check.
            run("sh", "-n", script.toString());
            String text = Files.readString(script);
            // The start line runs the wrapper class install4j.demo.<name>.Main; the GUI script
            // passes the arguments on, and the service script's line ends with stop.
            assertTrue(text.contains(" -classpath \"$local_classpath\" install4j.demo." + name + ".Main " + (name.equals("gui") ? " \"$@\"\n" : "stop\n")), text);
            // Only the service script has a start case.
            assertEquals(name.equals("service"), text.contains("\n    start)\n"));
            // The wrapper jar's name, launcher plus word characters, is read from the script.
            Matcher jarName = Pattern.compile("launcher\\w+\\.jar").matcher(text);
            assertTrue(jarName.find(), text);
            Path jar = root.resolve("opt/hello/.install4j/" + jarName.group());
            ClassNode wrapper = new ClassNode();
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                new ClassReader(jarFile.getInputStream(jarFile.getEntry("install4j/demo/" + name + "/Main.class"))).accept(wrapper, 0);
            }
            MethodNode main = wrapper.methods.stream().filter(method -> method.name.equals("main")).findFirst().orElseThrow();
            // main ends with UnixLauncher.start(main class, mode or null for services, hash, getProperties(), args)
            int end = main.instructions.size();
            // Counting from the end of main, end - 7 must load the real main class name as a
            // constant.
            assertTrue(main.instructions.get(end - 7) instanceof LdcInsnNode ldc && ldc.cst.equals("demo." + name + ".Main"));
            // end - 6 is the mode argument, pushed as null only for the service launcher.
            assertEquals(name.equals("service"), main.instructions.get(end - 6).getOpcode() == Opcodes.ACONST_NULL);
            assertTrue(main.instructions.get(end - 2) instanceof MethodInsnNode call && call.owner.equals("com/install4j/runtime/launcher/UnixLauncher") && call.name.equals("start"));
            // Loading through a class loader that holds only this jar shows that the wrapper class
            // comes from the jar and can be initialised.
            try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()})) {
                assertEquals(loader, Class.forName("install4j.demo." + name + ".Main", true, loader).getClassLoader());
            }
        }
    }

    @Test
    void unixInstallerCarriesItsRuntimeInTheArchiveAtItsEnd() throws Exception {
        RuntimeJar.main(new String[] {Install4JApplication.getInstance().getLibDirectory().getPath()});
        File installer = build(UnixInstallerMedia::new, entry -> {});
        assertEquals("hello_unix_1_2", installer.getName());
        byte[] bytes = Files.readAllBytes(installer.toPath());
        // The script names the archive size in a tail -c command, and the archive is that many
        // bytes at the file's end.
        Matcher size = Pattern.compile("tail -c (\\d+) ").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        assertTrue(size.find());
        // For a size of 1000 in a 5000-byte file, the copy spans bytes 4000 to 5000.
        Path archive = Files.write(dir.resolve("sfx_archive.tar.gz"), Arrays.copyOfRange(bytes, bytes.length - Integer.parseInt(size.group(1)), bytes.length));
        String listing = run("tar", "-tzf", archive.toString());
        // The archive must hold the parameters file and the runtime jar.
        assertTrue(listing.contains("i4jparams.conf\n") && listing.contains("i4jruntime.jar\n"), listing);
    }

    /**
     * Writes a project with one directory entry and the media file (and launchers) that the
     * factory adds, builds it and returns the media file.
     */
    private File build(Function<ProjectConfig, InstallerConfigBase> mediaFactory, Consumer<DirectoryEntry2> entryOptions) throws Exception {
        Install4JApplication application = Install4JApplication.getInstance();
        ProjectConfig project = ProjectConfig.createRootElement();
        project.getTemplates().setShortName("hello");
        project.getTemplates().setVersion("1.2");
        // dist/lib/app.txt holds 6 bytes, and the entry points at dist, so lib appears inside the
        // install folder.
        Path dist = Files.createDirectories(dir.resolve("dist/lib"));
        Files.writeString(dist.resolve("app.txt"), "hello\n");
        DirectoryEntry2 entry = new DirectoryEntry2(project);
        entry.setFile(dist.getParent().toString());
        // The test's options are applied before the entry joins the project.
        entryOptions.accept(entry);
        project.getFileSettings().addEntry(entry);
        // The factory runs after the entry exists and may add launchers as well as the media file.
        InstallerConfigBase media = mediaFactory.apply(project);
        media.initDefaults();
        // No JRE is bundled, so the build only packs the project's own files.
        media.getCachedDescriptor().setSource(JreBundleSource.NONE);
        project.getInstallers().addItem(media);
        File file = dir.resolve("p.install4j").toFile();
        project.createFile(file);

        CommandLineApp.CommandLineOptions options = (CommandLineApp.CommandLineOptions) new CommandLineApp().getOptions();
        // Unlike the macOS helper, no extra arguments are passed.
        options.parse(new String[] {"-d", dir.resolve("out").toString(), file.getPath()});
        application.applyCommandLine(options);
        application.onConfigLoaded(application.loadConfig(file.getPath()));
        // Every file in out starting with hello counts, so the build must produce exactly one
        // media file.
        File[] mediaFiles = dir.resolve("out").toFile().listFiles(f -> f.getName().startsWith("hello"));
        assertEquals(1, mediaFiles.length);
        return mediaFiles[0];
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout and the output is read fully before waitFor, so the failure
        // message shows everything and the process cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }
}
