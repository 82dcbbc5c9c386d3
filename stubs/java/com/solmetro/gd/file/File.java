// Stand-in for the runtime's secure container files: a container path names a plain file under
// the app's "gdcontainer" folder (no encryption is simulated). A path already inside that folder,
// as getAbsolutePath gives it, names the same file again.
package com.solmetro.gd.file;

import com.solmetro.gd.GDAndroid;

public class File extends java.io.File {
    public File(String path) {
        super(inContainer(path));
    }

    private static String inContainer(String path) {
        String root = root().getPath();
        return path.equals(root) || path.startsWith(root + "/") ? path : root + "/" + path;
    }

    /** The container's folder on disk. */
    public static java.io.File root() {
        return GDAndroid.getInstance().getContext().getDir("gdcontainer", 0);
    }
}
