package com.caldeno.AllowanceBot;

public final class R {
    private R() {}

    // The mipmap class holds all image resource IDs.
    public static final class mipmap {
        private mipmap() {}
        public static int app_icon               = 0x7f080000;
        public static int app_icon_round         = 0x7f080001;
    }

    // The string class holds all string resource fields.
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0014;
    }
}
