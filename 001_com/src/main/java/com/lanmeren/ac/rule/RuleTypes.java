/*
 * The categories that a Rule's getType can return; PowerUserRule returns GENERAL.
 */
package com.lanmeren.ac.rule;

public enum RuleTypes {
    GENERAL, AUTHENTICATION, SECRET_POLICY
}
