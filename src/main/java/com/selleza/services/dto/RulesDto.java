/*
 * Value object that bundles a rule text string with the internal rules and the interfaces,
 * gateways, schedules and categories passed in with them.
 */
package com.selleza.services.dto;

import com.selleza.rules.Rule;

import java.util.Collection;

import lombok.Value;

@Value
public class RulesDto {

    private String rulesWithContext;
    private Collection<Rule> internalRules;
    private Collection<Interface> interfaces;
    private Collection<Gateway> gateways;
    private Collection<Schedule> schedules;
    private Collection<Category> categories;

    /**
     * Assigns each argument as given, with no copying or null checks, so the collections are the
     * caller's own instances.
     */
    public RulesDto(String rulesWithContext,
                    Collection<Rule> internalRules,
                    Collection<Interface> interfaces,
                    Collection<Gateway> gateways,
                    Collection<Schedule> schedules,
                    Collection<Category> categories) {

        this.rulesWithContext = rulesWithContext;
        this.internalRules = internalRules;
        this.gateways = gateways;
        this.interfaces = interfaces;
        this.schedules = schedules;
        this.categories = categories;
    }
}
