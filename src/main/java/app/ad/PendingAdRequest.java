package app.ad;

/**
 * An ad request still waiting for its answer; cancel drops the answer when it comes.
 */
public interface PendingAdRequest {
    void cancel();
}
