/*
 * Plain data holder filled by WelfareHelper.parse, which defaults the texts to empty and readTime
 * to -1.
 */
package welfare;

/**
 * The shelf header's welfare/sign data from the server: the two header texts, today's reading
 * minutes, the sign page and the raw sign data (JSON, see sign.SignHelper.parseSignData).
 */
public class WelfareResult {

    public String welfText;
    public String welfDesText;
    /** Today's reading time in minutes; -1 when unknown. */
    public int readTime = -1;
    public String signUrl;
    /**
     * Raw JSON text of the server's signData; null when the key is absent.
     */
    public String signData;
}
