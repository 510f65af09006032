/*
 * Feed variant whose entry elements parse as public photo entries.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class PublicAlbumFeed extends Feed {
  @Key("entry")
  public List<PublicPhotoEntry> photos;
}
