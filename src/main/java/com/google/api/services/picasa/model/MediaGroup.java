/*
 * Media group wrapper holding the single media:content element of an entry.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class MediaGroup {

  @Key("media:content")
  public MediaContent content;

}
