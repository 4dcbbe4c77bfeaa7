/*
 * Checks the command-line arguments and passes an action and an absolute base directory to a
 * native load method. Before main runs, the static initializer picks a platform-specific native
 * library, trying three places in turn: a path from the umsp.ide.toolkit.libfile system property,
 * a file in the working directory, then a file under bin that is extracted from the classpath if
 * it is absent. If the OS is not recognised or no readable file is found, the JVM exits with
 * status 1. getOSInfo supplies the architecture and suffix that make up the file name.
 */
package umsp.dev.runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class Bootstrap {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required: start or stop in any case, then a readable
        // directory. Anything else throws before native code is reached.
        if (args.length != 2) {
            throw new RuntimeException("bad program arguments");
        }
        if (!("start".equalsIgnoreCase(args[0]) || "stop".equalsIgnoreCase(args[0]))) {
            throw new RuntimeException("bad program arguments");
        }
        File basedir = new File(args[1]);
        if ((!basedir.isDirectory()) || (!basedir.canRead())) {
            throw new RuntimeException("umsp basedir is unuseable.");
        }

        // The action is passed exactly as typed, so a form such as START reaches the native side
        // unchanged.
        new Bootstrap().load(args[0], basedir.getAbsolutePath());
    }

    /**
     * The first %s is the architecture and the second the suffix, so x86_64 and so give
     * DevKit-x86_64.so.
     */
    static final String tpl_libfilename = "DevKit-%s.%s";

    /**
     * This is bound to the library loaded by the static block below, which runs when the class
     * initializes and so before main can call it.
     */
    public native void load(String action, String basedir) throws Exception;
    static {
        File libfile = null;
        String kitlibfile = System.getProperty("umsp.ide.toolkit.libfile");
        if (kitlibfile != null) {
            libfile = new File(kitlibfile);
            // A property path that is missing or unreadable falls back silently to the next
            // location.
            if ((!libfile.isFile()) || (!libfile.canRead())) {
                libfile = null;
            }
        }

        String[] osinf = getOSInfo();
        if (osinf == null) {
            System.err.println("unknown os type (not support)");
            System.exit(1);
        }
        String filename = String.format(tpl_libfilename, osinf[0], osinf[1]);
        if (libfile == null) {
            // A relative name resolves against the process working directory, not the base
            // directory argument.
            libfile = new File(filename);
            if ((!libfile.isFile()) || (!libfile.canRead())) {
                libfile = null;
            }
        }
        if (libfile == null) {
            libfile = new File("bin" + File.separator + filename);
            // Extraction is tried only when nothing exists at the path, so an existing unreadable
            // file is left in place and then rejected.
            if (!libfile.exists()) {
                loadEmbedArchLib(libfile, filename);
            }
            if ((!libfile.isFile()) || (!libfile.canRead())) {
                libfile = null;
            }
        }

        if (libfile == null) {
            System.err.println("umsp dev kit is not found.");
            System.exit(1);
        } else {
            System.load(libfile.getAbsolutePath());
        }
    }

    /**
     * For example, Linux on amd64 gives {"x86_64", "so"}. An unmatched architecture passes through
     * lowercased.
     */
    public static String[] getOSInfo() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        // 修正为标准化名称
        String arch = null;
        if (osArch.contains("amd64") || osArch.contains("x86_64") || osArch.contains("x64")) {
            arch = "x86_64";
        } else if (osArch.contains("aarch64") || osArch.contains("arm64")) {
            arch = "aarch64";
        } else if (osArch.contains("mips64")) {
            arch = "mips64";
        } else {
            arch = osArch;
        }

        String suffix = null;
        if (osName.contains("windows")) {
            suffix = "dll";
        } else if (osName.contains("linux")) {
            suffix = "so";
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            suffix = "dylib";
        }

        // Every branch above sets arch, so only an unrecognised OS yields null.
        if (suffix == null || arch == null) {
            return null;
        }

        return new String[] { arch, suffix };
    }

    /**
     * Copies the classpath resource at the package path plus the file name into libfile. A missing
     * resource does nothing and errors are swallowed, which leaves the caller's readability check
     * to decide.
     */
    private static void loadEmbedArchLib(File libfile, String filename) {
        try {
            String path = "/" + Bootstrap.class.getPackage().getName().replace(".", "/") + "/" + filename;
            URL url = Bootstrap.class.getResource(path);
            if (url != null) {
                InputStream ins = null;
                FileOutputStream fos = null;
                boolean error = false;
                try {
                    ins = url.openStream();
                    byte[] bytes = new byte[1024];
                    int len = 0;

                    if (!libfile.getParentFile().exists()) {
                        libfile.getParentFile().mkdirs();
                    }

                    fos = new FileOutputStream(libfile);
                    while ((len = ins.read(bytes)) > 0) {
                        fos.write(bytes, 0, len);
                    }
                    fos.close();
                    ins.close();
                    // Nulling the streams after the explicit closes stops the finally block from
                    // closing them a second time.
                    fos = null;
                    ins = null;
                } catch (Exception e) {
                    error = true;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                        fos = null;
                    }
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (Exception e) {
                        }
                        ins = null;
                    }
                    // A partly written file is deleted so that a later run does not skip
                    // extraction because the file already exists.
                    if (error) {
                        libfile.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
