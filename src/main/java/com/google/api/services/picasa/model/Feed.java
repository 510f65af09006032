package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

/**
 * Common part of the Atom feeds: the feed's author and its result count.
 */
public class Feed {

  @Key
  public Author author;

  /**
   * Read from the openSearch namespace; it is 0 when the feed has no such element.
   */
  @Key("openSearch:totalResults")
  public int totalResults;

}
