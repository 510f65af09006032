package valrarix._datafeed;

import android.os.AsyncTask;

public class FetchTask extends AsyncTask<Void, Void, Integer> { // background thread

  final DataFeed feed;
  private String data;
  
  protected FetchTask(DataFeed parent) {
    feed = parent;
  }
  
  @Override
  protected Integer doInBackground(Void... params) { // background thread
    data = feed.fetchData();
    return 0;
  }
  
  @Override
  protected void onPostExecute(Integer code) { // UI thread
    // Locks the feed as its synchronized methods do, so delivery and clearing fetchTask cannot
    // interleave with update or addSubscriber.
    synchronized (feed) {
      if (code == 0) {
        feed.loaded = feed.sendData(data);
      } else {
        feed.loaded = feed.sendData(null);
      }
      // A failed or empty fetch is retried after the retry delay.
      feed.refreshPending = data == null;
      // Cleared last so update can start the next fetch.
      feed.fetchTask = null;
    }
  }

}
