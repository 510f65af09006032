/*
 * Coalescing timer that drives ImageCache's request polling and segment pruning every 500 ms while
 * either still has work.
 */
package valrarix._datafeed;

class Dispatcher implements Runnable {

  final ImageCache owner;
  
  private boolean scheduled;

  Dispatcher(ImageCache parent) {
    owner = parent;
    scheduled = false;
  }

  public void schedule() {
    // At most one run is posted at a time.
    if (scheduled) return;
    scheduled = true;
    owner.looperHandler.postDelayed(this, 500L);
  }

  @Override
  public void run() {
    // The non-short-circuit | makes both methods run in every cycle.
    boolean updated = owner.pollSubscribers() | owner.pruneSegmentBuffers();
    scheduled = false;
    if (updated) {
      schedule();
    }
  }

}
