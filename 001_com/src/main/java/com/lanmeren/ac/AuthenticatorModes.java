package com.lanmeren.ac;

/**
 * NORMAL is an interactive login; EXECUTION a login to run jobs, which execution-only users may use.
 */
public enum AuthenticatorModes {
    NORMAL, EXECUTION
}
