package com.selleza.services.strategies;

import com.selleza.storage.entities.AliasUpdate;

/**
 * Builds an alias-update strategy for one AliasUpdate, with a separate method for each of the
 * three strategy types.
 */
public interface AliasesUpdateStrategyFactory {
    OpnsenseAliasesUpdateStrategy createOpnsenseAliasesUpdateStrategy(AliasUpdate aliasUpdate);
    OpnsenseLegacyAliasesUpdateStrategy createOpnsenseLegacyAliasesUpdateStrategy(AliasUpdate aliasUpdate);
    PfSenseAliasesUpdateStrategy createPfSenseAliasesUpdateStrategy(AliasUpdate aliasUpdate);
}
