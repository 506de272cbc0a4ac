package com.talradex.quickback;

/**
 * XML resource handles use type byte 0x14. Indexes 0 to 11 follow name order, so adding a name
 * shifts the IDs after it; resolve them only through these constants.
 */
public final class R$xml {
    public static final int bd_file_paths = 0x7f140000;

    public static final int beizi_file_path = 0x7f140001;

    public static final int file_paths = 0x7f140002;

    public static final int gdt_file_path = 0x7f140003;

    public static final int image_share_filepaths = 0x7f140004;

    public static final int network_security_config = 0x7f140005;

    public static final int pangle_file_paths = 0x7f140006;

    public static final int standalone_badge = 0x7f140007;

    public static final int standalone_badge_gravity_bottom_end = 0x7f140008;

    public static final int standalone_badge_gravity_bottom_start = 0x7f140009;

    public static final int standalone_badge_gravity_top_start = 0x7f14000a;

    public static final int standalone_badge_offset = 0x7f14000b;

    private R$xml() {
    }
}
