package com.google.api.services.picasa;

import com.google.api.client.http.GenericUrl;

/**
 * A Picasa feed URL. Feeds lie under the service root, which the system property "picasa.root"
 * may replace (a local server).
 */
public class PicasaUrl extends GenericUrl {

  public PicasaUrl(String encodedUrl) {
    super(encodedUrl);
  }

  /** The feed at path under the service root. */
  public static PicasaUrl relativeToRoot(String path) {
    return new PicasaUrl(System.getProperty("picasa.root", "https://picasaweb.google.com/data/") + path);
  }

  /** Sets the search text. */
  public void setQuery(String text) {
    set("q", text);
  }

}
