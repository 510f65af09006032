/*
 * Public photo entry that adds a photo kind category, author and media group.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class PublicPhotoEntry extends Entry {

  @Key
  public Category category = Category.newKind("photo");

  @Key
  public Author author;

  @Key("media:group")
  public MediaGroup mediaGroup;

}
