/*
 * Media content element whose url and type attributes are parsed into fields.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class MediaContent {

  @Key("@url")
  public String url;

  @Key("@type")
  public String type;

}
