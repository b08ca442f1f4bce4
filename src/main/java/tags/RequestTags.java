/*
 * The private constructor leaves from() as the only way to get an instance; it takes the request's
 * tag reference.
 */
package tags;

import requests.RequestHandle;

public final class RequestTags {
    public final Object tag;

    private RequestTags(Object tag) {
        this.tag = tag;
    }

    /** The tags of request, taken from it. */
    public static RequestTags from(RequestHandle request) {
        return new RequestTags(request.tag);
    }
}
