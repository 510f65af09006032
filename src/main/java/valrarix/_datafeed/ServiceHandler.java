package valrarix._datafeed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * Service-side handler for client requests: what 0 subscribes the replyTo Messenger to a DataFeed
 * and what 1 unsubscribes it. A feed in the service's shared list that matches the id and request
 * is reused; otherwise one is created from the class name the client sent and added to the list.
 * Each request is answered with 2 or 3 (subscribe) or 4 or 5 (unsubscribe), and the reply carries
 * the request's keys back, including subscription_id, which lets the client stop resending.
 */
class ServiceHandler extends Handler { // Service thread

  @Override
  public void handleMessage(Message message) {

    switch (message.what) {

      case 0:
        int feedId = 0;
        // Confirmations and later data messages go to this Messenger.
        Messenger client = message.replyTo;
        Bundle data = message.getData();
        String dataClassName = null;
        boolean refresh = false;
        if (data != null) {
          feedId = data.getInt("feed_id");
          dataClassName = data.getString("data_retriever_class_name");
          refresh = data.getBoolean("feed_refresh", false);
        }
        try {
          DataFeed feed = null;
          for (DataFeed search : DataFeedService.feeds) {
            // The first feed whose matchesFeed accepts the id and request wins.
            if (search.matchesFeed(feedId, data)) {
              feed = search;
              break;
            }
          }
          if (feed == null) {
            feed = DataFeedService.createFeed(dataClassName, DataFeedService.serviceMessenger, data);
            // Register with the service
            DataFeedService.feeds.add(feed);
          }
          
          // A client resend with the same Messenger leaves the subscription unchanged but still
          // gets a reply.
          feed.addSubscriber(client, refresh);
          // Lets a new or idle feed start its fetch, or resend cached data, without waiting for
          // the next cleaner run.
          feed.update();

          Message response = Message.obtain(null, 2);
          Bundle bundle = new Bundle();
          bundle.putInt("feed_id", feedId); // required by ImageCache
          if (data != null) {
            // Removed so that putAll cannot replace the value written above; a request without
            // feed_id is answered with 0.
            data.remove("feed_id");
            bundle.putAll(data);
          }
          response.setData(bundle);
          response.replyTo = DataFeedService.serviceMessenger;
          client.send(response);

        } catch (Exception ex) {
          // Any exception in lookup, feed creation, subscribing or sending the confirmation ends
          // here and is answered with what 3.
          ex.printStackTrace();
          Message response = Message.obtain(null, 3);
          Bundle bundle = new Bundle();
          bundle.putInt("feed_id", feedId); // required by ImageCache
          if (data != null) {
            data.remove("feed_id");
            bundle.putAll(data);
          }
          response.setData(bundle);
          response.replyTo = DataFeedService.serviceMessenger;
          try {
            client.send(response);
          } catch (Exception ex2) {
            // client is gone; ignore
          }
        }
        break;

      case 1:
        client = message.replyTo;
        data = message.getData();
        feedId = 0;
        if (data != null) {
          feedId = data.getInt("feed_id");
        }
        try {
          DataFeed feed = null;
          for (DataFeed search : DataFeedService.feeds) {
            if (search.matchesFeed(feedId, data)) {
              feed = search;
              break;
            }
          }
          // An unknown feed is still answered with 4.
          if (feed != null) {
            feed.removeSubscriber(client);
            // When its last subscriber leaves, the feed is removed from the service list and
            // closed.
            if (feed.getSubscriberCount() <= 0) {
              DataFeedService.feeds.remove(feed);
              feed.stop();
            }
          }
          Message response = Message.obtain(null, 4);
          Bundle bundle = new Bundle();
          bundle.putInt("feed_id", feedId); // required by ImageCache
          if (data != null) {
            data.remove("feed_id");
            bundle.putAll(data);
          }
          response.setData(bundle);
          response.replyTo = DataFeedService.serviceMessenger;
          client.send(response);

        } catch (Exception ex) {
          ex.printStackTrace();
          Message response = Message.obtain(null, 5);
          Bundle bundle = new Bundle();
          bundle.putInt("feed_id", feedId); // required by ImageCache
          if (data != null) {
            data.remove("feed_id");
            bundle.putAll(data);
          }
          response.setData(bundle);
          response.replyTo = DataFeedService.serviceMessenger;
          try {
            client.send(response);
          } catch (Exception ex2) {
            // ignore
          }
        }
        break;

      default:
        super.handleMessage(message);
    }
  }

}
