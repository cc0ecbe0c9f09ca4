package brinetro.translators.step.importer;

/**
 * Backend diagnostic logger for STEP import operations.
 * Outputs unstyled debug messages to stdout.
 */
public class STEPImportLogger {

    private STEPImportLogger() {
    }

    /**
     * Log a message with method tag prefix.
     * @param method The method/context name (e.g., "CubicalSurfaceImporter")
     * @param msg The message to log
     */
    public static void log(String method, String msg) {
        // For method "CubicalSurfaceImporter" and msg "done", this prints "[STEP-IMPORT]
        // CubicalSurfaceImporter - done".
        System.out.println("[STEP-IMPORT] " + method + " - " + msg);
    }

    /**
     * Log a formatted message with method tag prefix.
     * Uses String.format() to interpolate arguments into the format string.
     * @param method The method/context name (e.g., "CubicalSurfaceImporter")
     * @param format The format string (uses %d, %s, etc. placeholders)
     * @param args Arguments to interpolate into the format string
     */
    public static void log(String method, String format, Object... args) {
        // A call with no extra arguments resolves to the two-argument overload, so a '%' there is
        // printed literally. Here, mismatched placeholders throw.
        log(method, String.format(format, args));
    }
}
