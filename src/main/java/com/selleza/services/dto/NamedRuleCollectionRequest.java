package com.selleza.services.dto;

import com.selleza.rules.Rule;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Value;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Name, rules and target distro of a rule collection. Rules may be left out to change only the
 * name.
 */
@Value
public class NamedRuleCollectionRequest {
    @NotEmpty
    String name;

    List<Rule> rules;

    String targetDistro;

    @ConstructorProperties({"name", "rules", "targetDistro"})
    public NamedRuleCollectionRequest(String name, List<Rule> rules, String targetDistro) {
        this.name = name;
        this.rules = rules;
        this.targetDistro = targetDistro;
    }
}
