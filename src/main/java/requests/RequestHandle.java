/*
 * The tag is fixed at construction and read out by RequestTags.from.
 */
package requests;

/** A capture request and the tag it carries. */
public final class RequestHandle {
    public final Object tag;

    public RequestHandle(Object tag) {
        this.tag = tag;
    }
}
