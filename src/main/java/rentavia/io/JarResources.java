package rentavia.io;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The entries of a zip or jar file read from an url. An unreadable file gives no entries.
 */

public class JarResources
{
  private Hashtable entries = new Hashtable();
  private byte[] first;

  public JarResources (String url) {
    try {
      InputStream in = new URL(url).openStream();
      try {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          byte[] bytes = zip.readAllBytes();
          if (first == null)
            first = bytes;
          entries.put(entry.getName(),bytes);
        }
      }
      finally {
        in.close();
      }
    }
    catch (Exception e) {
      IO.G("JarResources " + e);
    }
  }

  /**
   * The bytes of the named entry, or null.
   */
  public byte[] Æ (String name) {
    return (byte[]) entries.get(name);
  }

  /**
   * The bytes of the first entry, or null.
   */
  public byte[] Å () {
    return first;
  }
}
