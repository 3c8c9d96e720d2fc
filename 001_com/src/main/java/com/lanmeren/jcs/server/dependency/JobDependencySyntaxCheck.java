/*
 * Validates a dependency expression by creating a JobDependencySyntaxParser for it, returning true
 * on success and passing on any DependencySyntaxException.
 */
package com.lanmeren.jcs.server.dependency;

public class JobDependencySyntaxCheck {

    public JobDependencySyntaxCheck() {
    }

    public boolean validate(String expression) throws DependencySyntaxException {
        JobDependencySyntaxParser parser = new JobDependencySyntaxParser(expression);
        return parser.validate();
    }
    
}
