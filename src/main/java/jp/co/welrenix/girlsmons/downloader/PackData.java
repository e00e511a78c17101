/*
 * Holds where one named file sits: its pack, byte offset and length.
 */
package jp.co.welrenix.girlsmons.downloader;

public class PackData {
  public boolean exists;
  String packFileName;
  int offset;
  int fileSize;
}
