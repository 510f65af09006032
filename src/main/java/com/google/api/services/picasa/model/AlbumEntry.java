package com.google.api.services.picasa.model;

/**
 * An album of a user feed; its feed link leads to the album's photo feed.
 */
public class AlbumEntry extends Entry {

  /**
   * The link whose rel is the feed relation; it leads to the album's photos.
   */
  public String getFeedLink() {
    return Link.find(links, "http://schemas.google.com/g/2005#feed");
  }

}
