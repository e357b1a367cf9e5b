/*
 * Unchecked exception that carries an ApiProblem and uses its summary as message.
 */
package com.torronix.apiproblem;

public final class ApiProblemException extends RuntimeException {
    public final ApiProblem problem;

    ApiProblemException(ApiProblem problem) {
        super(problem.summarize());
        this.problem = problem;
    }
}
