/*
 * Fetches Picasa Web Albums feeds over HTTP and parses their Atom XML into the model classes. Each
 * public method hands its URL and target class to execute, which builds a GET request from the
 * injected factory, sets the user agent to the current applicationName and parses the response
 * with DICTIONARY. Call setApplicationName before fetching, because every request reads the name
 * at send time.
 */
package com.google.api.services.picasa;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;
import com.google.api.services.picasa.model.AlbumFeed;
import com.google.api.services.picasa.model.PublicAlbumFeed;
import com.google.api.services.picasa.model.UserFeed;

import java.io.IOException;

/**
 * Picasa Web Albums data API client: reads the Atom feeds into the model.
 */
public class PicasaClient {

  /**
   * Maps XML prefixes to namespace URIs so model keys such as "openSearch:totalResults" resolve;
   * the empty prefix makes Atom the default namespace for unprefixed names like "title".
   */
  static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
      .set("", "http://www.w3.org/2005/Atom")
      .set("openSearch", "http://a9.com/-/spec/opensearch/1.1/")
      .set("media", "http://search.yahoo.com/mrss/")
      .set("gphoto", "http://schemas.google.com/photos/2007");

  private final HttpRequestFactory requestFactory;
  private String applicationName;

  public PicasaClient(HttpRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
  }

  /** Sets the application name sent as the user agent. */
  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  /** An album's photo feed. */
  public AlbumFeed executeGetAlbumFeed(PicasaUrl url) throws IOException {
    return execute(url, AlbumFeed.class);
  }

  /** The public photo search feed. */
  public PublicAlbumFeed executeGetPublicAlbumFeed(PicasaUrl url) throws IOException {
    return execute(url, PublicAlbumFeed.class);
  }

  /** A user's feed of albums. */
  public UserFeed executeGetUserFeed(PicasaUrl url) throws IOException {
    return execute(url, UserFeed.class);
  }

  /**
   * Generic, so each feed method gets its own type back; IOException from sending or parsing goes
   * straight to the caller.
   */
  private <T> T execute(PicasaUrl url, Class<T> feedClass) throws IOException {
    HttpRequest request = requestFactory.buildGetRequest(url);
    request.getHeaders().setUserAgent(applicationName);
    // The parser must be set before execute, because parseAs decodes the XML body with it.
    request.setParser(new XmlObjectParser(DICTIONARY));
    return request.execute().parseAs(feedClass);
  }

}
