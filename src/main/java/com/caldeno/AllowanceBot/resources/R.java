package com.caldeno.AllowanceBot.resources;

public final class R {
    private R() {}

    // The drawable class holds all image resource IDs.
    public static final class drawable {
        private drawable() {}
        public static int abot_profile              = 0x7f040000;
        public static int abot_profile_android5plus = 0x7f040001;
        public static int abot_profile_large        = 0x7f040002;
    }

    // The raw class holds all raw resource IDs.
    public static final class raw {
        private raw() {}
        public static int bubbling = 0x7f090000;
    }
}
