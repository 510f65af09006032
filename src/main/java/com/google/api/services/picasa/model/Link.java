/*
 * Link element read from its rel and href attributes.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Link {

  @Key("@rel")
  public String rel;

  @Key("@href")
  public String href;

  /**
   * Returns the href of the first link whose rel equals the given rel; returns null for a null
   * list or no match; rel must be non-null.
   */
  public static String find(List<Link> links, String rel) {
    if (links != null) {
      for (Link link : links) {
        if (rel.equals(link.rel)) {
          return link.href;
        }
      }
    }
    return null;
  }
}
