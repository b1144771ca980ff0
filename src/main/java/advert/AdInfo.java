package advert;

/**
 * An advert attached to a fee page (see the chapter order's fee pre-info): tapping it opens
 * {@link #mUrl} in the app.
 */
public class AdInfo {

    /** The page the advert leads to; empty when the advert has no link. */
    public String mUrl;
}
