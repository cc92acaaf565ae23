package com.synetor.catopia.appnamelocalization;

public final class R {
    private R() {}
}
