package com.caldeno.AllowanceBot.wbnative;

public final class R {
    private R() {}
}
