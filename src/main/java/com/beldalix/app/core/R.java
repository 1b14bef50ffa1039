package com.beldalix.app.core;

public final class R {
    private R() {
    }

    public static final class string {
        public static int lock_accessibility_desc = 0x7f0c002d;

        private string() {
        }
    }

    public static final class xml {
        public static int device_admin = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int lock_accessibility = 0x7f100002;

        private xml() {
        }
    }
}
