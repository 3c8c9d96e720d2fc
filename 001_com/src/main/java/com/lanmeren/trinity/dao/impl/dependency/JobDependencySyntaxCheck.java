/*
 * Validates a dependency expression by running a new parser over it, so it either returns true or
 * throws.
 */
package com.lanmeren.trinity.dao.impl.dependency;

public class JobDependencySyntaxCheck
{
    public boolean validate ( String codes )
        throws DependencySyntaxException
    {
        JobDependencySyntaxParser parser = new JobDependencySyntaxParser( codes );
    
        return parser.parse();
    }
}
