/*
 * Wraps a fixed step array, renumbers each step's order to 1..n on construction, and acts as its
 * own iterator.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.util.Iterator;

public class JCSJobStepList implements Iterable, Iterator {

	private JCSJobStep[] steps;
	private int cursor = 0;

	public JCSJobStepList(JCSJobStep[] steps) {
		this.steps = steps;
		assignIndexes();
	}

	public boolean hasNext() {
		return cursor < steps.length;
	}

	public int size() {
		return steps.length;
	}

	public JCSJobStep nextStep() {
		return steps[cursor++];
	}

	public JCSJobStep getStep(int idx) {
		return steps[idx];
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns this, so the list can be walked only once; a second loop finds the cursor already at
	 * the end.
	 */
	public Iterator iterator() {
		return this;
	}

	private void assignIndexes() {
		int i = 1;
		for (JCSJobStep step : steps) {
			step.setOrder(i++);
		}
	}

	public Object next() {
		return nextStep();
	}
}
