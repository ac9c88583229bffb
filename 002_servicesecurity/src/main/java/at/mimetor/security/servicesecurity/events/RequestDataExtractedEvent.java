/*
 * Publishes the caller's IP and the service URL on SecurityEventBus; fire() is the only way to
 * create the event.
 */
package at.mimetor.security.servicesecurity.events;

public final class RequestDataExtractedEvent {

    public final String consumerIp;
    public final String serviceUrl;

    private RequestDataExtractedEvent(String consumerIp, String serviceUrl)
    {
        // Unlike the other events, neither value is checked for null, so both may be null and
        // toString then prints "null".
        this.consumerIp = consumerIp;
        this.serviceUrl = serviceUrl;
    }

    public static void fire(String consumerIp, String serviceUrl) {
        SecurityEventBus.INSTANCE.publishEvent(new RequestDataExtractedEvent(consumerIp, serviceUrl));
    }

    @Override
    public String toString() {
        return "RequestDataExtractedEvent [consumerIp=" + consumerIp + ", serviceUrl=" + serviceUrl + "]";
    }
}
