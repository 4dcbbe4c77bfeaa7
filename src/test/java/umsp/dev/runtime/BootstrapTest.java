/*
 * Tests Bootstrap by launching it in a separate JVM inside a temporary working directory and
 * comparing its exit code and merged output. The cases cover how actions and the basedir reach the
 * DevKit library, which bad arguments fail with which message, and where the library is looked up:
 * by system property, in the working directory, or from the classpath with a copy placed in bin.
 * getOSInfo is checked in-process by overriding os.name and os.arch.
 */
package umsp.dev.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {

    static final Path CLASSES = Path.of("target", "classes").toAbsolutePath();
    /**
     * Takes the first file beside the compiled Bootstrap whose name starts with DevKit-; if there
     * is none, the index throws and the class fails to initialise.
     */
    static final File DEVKIT = CLASSES.resolve("umsp/dev/runtime").toFile().listFiles((d, n) -> n.startsWith("DevKit-"))[0];

    @TempDir
    Path dir;

    /** Runs Bootstrap in dir as a user does; gives its exit code, a newline, then all it printed. */
    String run(String classpath, List<String> options, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(options);
        cmd.addAll(List.of("-cp", classpath, "umsp.dev.runtime.Bootstrap"));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout so thrown exception messages show up in the returned text.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is drained before waitFor, so a full pipe buffer cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() + "\n" + out;
    }

    @Test
    void startAndStopReachTheDevKitWithTheActionAsTypedAndTheAbsoluteBasedir() throws Exception {
        Files.createDirectory(dir.resolve("base"));
        // toRealPath resolves links in the temp path so the expected string equals the absolute
        // path Bootstrap reports.
        String base = dir.toRealPath().resolve("base").toString();
        assertEquals("0\ndev kit stand-in: action=Start basedir=" + base + "\n", run(CLASSES.toString(), List.of(), "Start", "base"));
        assertEquals("0\ndev kit stand-in: action=STOP basedir=" + base + "\n", run(CLASSES.toString(), List.of(), "STOP", "base"));
        // mismatch gives -1 only for identical files, proving the library was copied into bin
        // under the working directory.
        assertEquals(-1, Files.mismatch(DEVKIT.toPath(), dir.resolve("bin").resolve(DEVKIT.getName())));
    }

    @Test
    void badInvocationsFailWithTheCodesMessage() throws Exception {
        Files.createFile(dir.resolve("file"));
        assertFails("bad program arguments", "start");
        assertFails("bad program arguments", "restart", ".");
        assertFails("umsp basedir is unuseable.", "start", "file");
    }

    void assertFails(String message, String... args) throws Exception {
        String out = run(CLASSES.toString(), List.of(), args);
        // Exit code 1 plus the exception's message in the output marks a failure.
        assertTrue(out.startsWith("1\n") && out.contains("RuntimeException: " + message), out);
    }

    @Test
    void findsTheDevKitByPropertyThenInTheWorkingDirectoryAndSaysWhenItCannot() throws Exception {
        Files.createDirectory(dir.resolve("base"));
        String loaded = "0\ndev kit stand-in: action=start basedir=" + dir.toRealPath().resolve("base") + "\n";
        assertEquals(loaded, run(CLASSES.toString(), List.of("-Dumsp.ide.toolkit.libfile=" + DEVKIT), "start", "base"));
        // Found by property, the library is used in place and no bin directory is made.
        assertFalse(Files.exists(dir.resolve("bin")));
        Files.copy(DEVKIT.toPath(), dir.resolve(DEVKIT.getName()));
        assertEquals(loaded, run(CLASSES.toString(), List.of(), "start", "base"));
        assertFalse(Files.exists(dir.resolve("bin")));

        Files.delete(dir.resolve(DEVKIT.getName()));
        // A classpath holding only Bootstrap.class leaves no library anywhere to find.
        Path onlyBootstrap = Files.createDirectories(dir.resolve("cp/umsp/dev/runtime"));
        Files.copy(CLASSES.resolve("umsp/dev/runtime/Bootstrap.class"), onlyBootstrap.resolve("Bootstrap.class"));
        String out = run(dir.resolve("cp").toString(), List.of(), "start", "base");
        assertTrue(out.endsWith("\numsp dev kit is not found.\n"), out);
        out = run(CLASSES.toString(), List.of("-Dos.name=Plan9"), "start", "base");
        assertTrue(out.endsWith("\nunknown os type (not support)\n"), out);
    }

    @Test
    void getOSInfoNormalisesTheArchAndTakesTheSuffixFromTheOs() {
        System.setProperty("umsp.ide.toolkit.libfile", DEVKIT.getPath());
        String name = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        try {
            // amd64 becomes x86_64, arm64 becomes aarch64, mips64el becomes mips64 and SPARCV9 is
            // lowercased.
            assertArrayEquals(new String[] { "x86_64", "dll" }, osInfo("Windows 10", "amd64"));
            assertArrayEquals(new String[] { "x86_64", "so" }, osInfo("Linux", "x86_64"));
            assertArrayEquals(new String[] { "aarch64", "dylib" }, osInfo("Mac OS X", "arm64"));
            assertArrayEquals(new String[] { "mips64", "so" }, osInfo("Linux", "mips64el"));
            assertArrayEquals(new String[] { "sparcv9", "so" }, osInfo("Linux", "SPARCV9"));
            assertNull(osInfo("Plan9", "amd64"));
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.arch", arch);
        }
    }

    /**
     * Sets both properties just before the call, since getOSInfo reads them when invoked.
     */
    static String[] osInfo(String name, String arch) {
        System.setProperty("os.name", name);
        System.setProperty("os.arch", arch);
        return Bootstrap.getOSInfo();
    }
}
