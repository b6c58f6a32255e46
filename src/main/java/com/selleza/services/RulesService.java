package com.selleza.services;

import com.selleza.rules.RuleChangeList;
import com.selleza.services.dto.InternalRules;
import com.selleza.services.dto.RulesDto;
import com.selleza.services.dto.RulesStatesDto;
import com.selleza.storage.entities.Rules;
import com.selleza.storage.entities.RulesUpdate;

import java.util.Set;
import java.util.UUID;

public interface RulesService {
    /**
     * Request a rules fetch for a device.
     * <p>
     * If a task to fetch rules is already queued, it will not be added again.
     *
     * @param deviceId the id of the device whose rules should be fetched
     * @return true if a task was added to the queue, false if a task was not added
     */
    boolean requestRulesFetch(UUID deviceId);

    /**
     * Save the rules of a device.
     *
     * @param rules the rules to be saved.
     */
    void save(Rules rules);

    /**
     * Returns an empty DTO with a null rules JSON when the device has no stored rules; otherwise
     * rule lists are filtered by the current user's permission to read restricted rules.
     */
    RulesDto getRules(UUID deviceId);

    Rules getLatestRules(UUID deviceId);

    InternalRules getLatestInternalRules(UUID deviceId);

    Set<String> getRestrictedRules(UUID deviceId);

    void restrictRules(UUID deviceId, Set<String> ruleIds);

    RulesStatesDto getRulesStates(UUID deviceId);

    /**
     * Returns the id of the stored update record even when the request is rejected or the device
     * task cannot be queued.
     */
    UUID requestRulesUpdate(UUID deviceId, RuleChangeList changes);

    RulesUpdate getRulesUpdate(UUID updateId);
}
