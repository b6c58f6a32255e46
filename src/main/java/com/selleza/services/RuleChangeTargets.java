package com.selleza.services;

import com.selleza.rules.Add;
import com.selleza.rules.Rule;
import com.selleza.rules.RuleChange;
import com.selleza.rules.RuleCollection;

import java.util.ArrayList;
import java.util.List;

public final class RuleChangeTargets {

    private RuleChangeTargets() {
    }

    // targets.get(i) is the rule change i will act on, resolved against the
    // collection state after changes 0..i-1. An Add change, or an index that
    // is out of range at that point, yields a null target for that change.
    public static <RC extends RuleCollection<RC>> List<Rule> resolve(RC base, List<RuleChange> changes) {
        List<Rule> targets = new ArrayList<>(changes.size());
        RC current = base;
        for (RuleChange change : changes) {
            targets.add(targetOf(current, change));
            // Targets are read before the change is applied, so each change is resolved against
            // the result of the earlier ones.
            current = current.applyChange(change);
        }
        return targets;
    }

    private static Rule targetOf(RuleCollection<?> collection, RuleChange change) {
        if (change instanceof Add) {
            return null;
        }
        int index = change.index();
        // Checked against the current state, so an index pushed out of range by earlier changes
        // yields null instead of throwing.
        if (index < 0 || index >= collection.getAll().size()) {
            return null;
        }
        return collection.get(index);
    }
}
