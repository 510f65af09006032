/*
 * Photo entry that adds a photo kind category and its media group.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class PhotoEntry extends Entry {

  @Key
  public Category category = Category.newKind("photo");

  @Key("media:group")
  public MediaGroup mediaGroup;

}
