/*
 * Author element reduced to its name child, filled in by key-based parsing.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class Author {

  @Key
  public String name;

}
