package com.selleza.security;

import java.util.Objects;

import org.apache.shiro.subject.Subject;

/**
 * The Shiro subject a permission check is made for, captured when the check starts instead of
 * being looked up in the thread later.
 */
public class SelleZaSecurityContext {

    private final Subject subject;

    public SelleZaSecurityContext(Subject subject) {
        this.subject = Objects.requireNonNull(subject);
    }

    public Subject getSubject() {
        return subject;
    }
}
