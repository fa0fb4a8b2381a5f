package com.wellabex.fitthefat2.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int notification_icon_big = 2131099823;

        private drawable() {
        }
    }
}
