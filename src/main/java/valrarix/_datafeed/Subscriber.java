/*
 * One outstanding subscribe or unsubscribe request on the client side. Its random id travels as
 * subscription_id so the reply can be matched, and the dispatcher resends message while counting
 * the attempts in retryCount.
 */
package valrarix._datafeed;

import android.os.Message;
import android.os.Messenger;

import java.util.UUID;

public class Subscriber {
  
  final ImageCache owner;
  
  public int retryCount;
  public Messenger messenger;
  private final String id;
  public Message message;
  public boolean unsubscribing;
  
  public Subscriber(ImageCache parent, Messenger target) {
    owner = parent;
    retryCount = 0;
    messenger = target;
    id = UUID.randomUUID().toString();
  }
  
  public String getId() { return id; }
}
