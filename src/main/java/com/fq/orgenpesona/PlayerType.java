package com.fq.orgenpesona;

/**
 * How tracks are played; STREAM is the default.
 */
public enum PlayerType {
    STREAM
}
