package com.prirafen.enhance;

/**
 * Resource references.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_module = 0x7f040009;

        private drawable() {}
    }

    public static final class string {
        public static int app_description = 0x7f080003;
        public static int app_name = 0x7f080004;

        private string() {}
    }
}
