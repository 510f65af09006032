/*
 * Parsed album feed whose entry elements become the list of photo entries.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class AlbumFeed extends Feed {

  @Key("entry")
  public List<PhotoEntry> photos;

}
