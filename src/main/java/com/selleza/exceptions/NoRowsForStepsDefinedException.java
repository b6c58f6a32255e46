/*
 * Checked exception for a step count that has no rows defined; getSteps returns that count.
 */
package com.selleza.exceptions;

public class NoRowsForStepsDefinedException extends Exception {

    private final int steps;

    public NoRowsForStepsDefinedException(int steps) {
        super("No rows for steps [" + steps + "] available.");
        this.steps = steps;
    }

    public int getSteps() {
        return steps;
    }
}
