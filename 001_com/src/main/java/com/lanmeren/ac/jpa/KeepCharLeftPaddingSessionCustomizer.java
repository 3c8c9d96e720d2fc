/*
 * EclipseLink session customizer that switches off string trimming, so strings read through the
 * session keep their padding blanks.
 */
package com.lanmeren.ac.jpa;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Session;

public class KeepCharLeftPaddingSessionCustomizer implements SessionCustomizer {

    @Override
    public void customize(Session session) throws Exception {
        session.getLogin().setShouldTrimStrings(false);

    }
}
