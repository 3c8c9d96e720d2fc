package com.lanmeren.dm.transformer;

/**
 * Marks the operator nodes of a rule expression; an operand that is itself an operator is
 * evaluated first.
 */
public interface ITRNodeOP {
}
