package me.lorlato.sdk.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Scanner;

// Text files kept under a folder of the app's cache; KPManager sets the shared instance.
public final class ResourceCache {

  /**
   * Null until setInstance is called.
   */
  private static ResourceCache instance;

  private final File dir;

  public ResourceCache(Context context, String dir) {
    this.dir = new File(context.getCacheDir(), dir);
  }

  public static void setInstance(ResourceCache cache) {
    instance = cache;
  }

  public static ResourceCache getInstance() {
    return instance;
  }

  // Returns the file's text, or null when it is missing or can't be read.
  public String read(String name) {
    try {
      // The \\A delimiter makes the whole file one token; an empty file has none, hence the empty
      // string.
      Scanner scanner = new Scanner(new FileInputStream(new File(dir, name)), "UTF-8").useDelimiter("\\A");
      String text = scanner.hasNext() ? scanner.next() : "";
      scanner.close();
      return text;
    } catch (IOException e) {
      return null;
    }
  }

  public boolean write(String name, String text) {
    // Creates the folder on first write; if it can't be made, opening the file fails and false is
    // returned.
    dir.mkdirs();
    try {
      OutputStream out = new FileOutputStream(new File(dir, name));
      out.write(text.getBytes("UTF-8"));
      out.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public boolean delete(String name) {
    // False when the file is missing or can't be removed.
    return new File(dir, name).delete();
  }
}
