package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

/**
 * The Atom category that names an entry's kind (photo, album ...).
 */
public class Category {

  /**
   * The "@" key reads the XML attribute rather than a child element.
   */
  @Key("@scheme")
  public String scheme;

  @Key("@term")
  public String term;

  public static Category newKind(String kind) {
    Category category = new Category();
    category.scheme = "http://schemas.google.com/g/2005#kind";
    category.term = "http://schemas.google.com/photos/2007#" + kind;
    return category;
  }

}
