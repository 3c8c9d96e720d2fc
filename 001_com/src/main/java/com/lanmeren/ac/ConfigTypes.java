/*
 * Three categories used to group the ConfigSettings constants.
 */
package com.lanmeren.ac;

public enum ConfigTypes {
    GENERAL, SECRET_POLICY, AUTHENTICATION_RULE
}
