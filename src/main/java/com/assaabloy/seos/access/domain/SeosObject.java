package com.assaabloy.seos.access.domain;

public interface SeosObject {

    SeosTag seosTag();

    byte[] seosData();
}
