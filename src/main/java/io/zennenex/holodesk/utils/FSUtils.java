/*
 * Opens a Hadoop FileSystem from a given or default configuration and creates directory paths with
 * full permissions.
 */
package io.zennenex.holodesk.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;

public class FSUtils {
    public static FileSystem getFileSystem(Configuration _conf) throws IOException {
        Configuration conf;
        // new Configuration(true) also loads the default resource files.
        if (_conf == null)
            conf = new Configuration(true);
        else
            conf = _conf;
        return FileSystem.get(conf);
    }

    public static void mkDirs(FileSystem fs, Path path) throws IOException {
        if (!fs.exists(path)) {
            // Recursion climbs to the first existing ancestor, then creates each missing level
            // from the top down.
            mkDirs(fs, path.getParent());
            fs.mkdirs(path, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
        }
    }
}
