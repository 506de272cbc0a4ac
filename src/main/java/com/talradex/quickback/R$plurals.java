package com.talradex.quickback;

/**
 * Plural-string handles use type byte 0x0f, and this sole entry sits at index 0.
 */
public final class R$plurals {
    public static final int mtrl_badge_content_description = 0x7f0f0000;

    private R$plurals() {
    }
}
