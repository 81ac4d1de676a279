package com.valvatec.kidslock.model;

public interface MAllApps$IComplete {
    void onComplete();
}
