/*
 * Turns the JSON body of the mine-info answer into plain fields for the mine page. The constructor
 * reads every part with opt calls, so nothing throws: an absent or mistyped status, asset or vip
 * leaves the defaults in place.
 */
package account;

import org.json.JSONObject;

/**
 * What the mine page shows of the signed-in user: the VIP status, the balance (coins and
 * vouchers) and the VIP description, read from the body of the mine-info answer.
 */
public class MineInfo {

    /** VIP status: 1 is a VIP, 0 is not. */
    public int status;
    public final Asset asset = new Asset();
    public final Vip vip = new Vip();

    /** The user's balance. */
    public static class Asset {
        public int coin;
        public int voucher;
    }

    /** The user's VIP membership. */
    public static class Vip {
        public String desc = "";
    }

    /** Reads {@code {status, asset:{coin, voucher}, vip:{desc}}}; missing parts stay 0 or "". */
    public MineInfo(JSONObject body) {
        status = body.optInt("status", 0);
        // optJSONObject gives null when "asset" is missing or not an object, so coin and voucher
        // then stay 0.
        JSONObject a = body.optJSONObject("asset");
        if (a != null) {
            asset.coin = a.optInt("coin", 0);
            asset.voucher = a.optInt("voucher", 0);
        }
        JSONObject v = body.optJSONObject("vip");
        if (v != null) {
            vip.desc = v.optString("desc", "");
        }
    }
}
