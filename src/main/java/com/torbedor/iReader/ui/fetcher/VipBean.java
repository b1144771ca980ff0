/*
 * Plain holder of public int flags. svip nests another VipBean with the same fields for the super
 * VIP level.
 */
package com.torbedor.iReader.ui.fetcher;

/**
 * The VIP state of a chapter as returned by the book read endpoint: whether the chapter must be
 * bought (vBuy == 1), whether the user and the book are VIP, and the same flags for super VIP.
 */
public class VipBean {
    public int vBuy;
    public int isVipUser;
    public int isVipBook;
    public VipBean svip;
}
