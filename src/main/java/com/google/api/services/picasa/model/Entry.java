package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Common part of the Atom entries: title and links.
 */
public class Entry {

  @Key
  public String title;

  /**
   * Every repeated "link" element goes into this one list.
   */
  @Key("link")
  public List<Link> links;

  /**
   * The link whose rel is "self".
   */
  public String getSelfLink() {
    return Link.find(links, "self");
  }

}
