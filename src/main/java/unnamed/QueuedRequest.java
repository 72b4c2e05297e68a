package unnamed;

/**
 * A request waiting in the connector's send queue.
 */
public final class QueuedRequest {

    public String id;

    public String xml;

    public int flag;
}
