// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the default text, formatted with the args when there are any. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
