/*
 * Rules report which category they belong to through getType; PowerUserRule reports GENERAL.
 */
package com.lanmeren.ac.rule;

public interface Rule {

    RuleTypes getType();
}
