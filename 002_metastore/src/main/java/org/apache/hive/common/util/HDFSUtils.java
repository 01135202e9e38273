package org.apache.hive.common.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * File operations on the file system of a path; a path without a scheme is on the default one.
 */
public class HDFSUtils {

  public static boolean exist(String uri, Configuration conf) throws IOException {
    Path path = new Path(uri);
    return path.getFileSystem(conf).exists(path);
  }

  public static boolean mkdir(String uri, Configuration conf) throws IOException {
    return mkdir(uri, conf, false);
  }

  /**
   * Makes the folder and its missing parents; with createParent false, the parent must exist.
   */
  public static boolean mkdir(String uri, Configuration conf, boolean createParent)
      throws IOException {
    Path path = new Path(uri);
    FileSystem fs = path.getFileSystem(conf);
    if (!createParent && !fs.exists(path.getParent())) {
      return false;
    }
    return fs.mkdirs(path);
  }

  public static boolean removeDir(String uri, boolean recursive, Configuration conf)
      throws IOException {
    Path path = new Path(uri);
    return path.getFileSystem(conf).delete(path, recursive);
  }

  public static void createHDFSFile(String uri, byte[] content, Configuration conf,
      boolean overwrite) throws IOException {
    Path path = new Path(uri);
    try (FSDataOutputStream out = path.getFileSystem(conf).create(path, overwrite)) {
      out.write(content);
    }
  }

  public static boolean rename(String src, String dst, Configuration conf) throws IOException {
    Path from = new Path(src);
    return from.getFileSystem(conf).rename(from, new Path(dst));
  }
}
