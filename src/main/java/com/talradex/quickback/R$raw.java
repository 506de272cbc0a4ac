package com.talradex.quickback;

/**
 * Raw resource handles use type byte 0x10, with indexes 0 and 1 in name order.
 */
public final class R$raw {
    public static final int keep = 0x7f100000;

    public static final int zeus_keep_res_live = 0x7f100001;

    private R$raw() {
    }
}
