package com.beldalix.app.tv;

public final class R {
    private R() {
    }
}
