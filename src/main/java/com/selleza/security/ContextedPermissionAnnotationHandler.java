package com.selleza.security;

import java.util.Objects;

import org.apache.shiro.authz.aop.PermissionAnnotationHandler;
import org.apache.shiro.subject.Subject;

/**
 * Permission annotations are checked against the subject from SelleZaSecurityContext, not from
 * Shiro's thread-bound subject.
 */
public class ContextedPermissionAnnotationHandler extends PermissionAnnotationHandler {

    private final SelleZaSecurityContext context;

    public ContextedPermissionAnnotationHandler(SelleZaSecurityContext context) {
        this.context = Objects.requireNonNull(context);
    }

    @Override
    protected Subject getSubject() {
        return context.getSubject();
    }
}
