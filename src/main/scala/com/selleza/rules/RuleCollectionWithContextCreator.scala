/*
 * Builds a rule collection tied to a config context, either by parsing JSON holding rules and
 * context or from given values, and wraps both in RuleCollectionWithConfigContext.
 */
package com.selleza.rules

import scala.scalajs.js.annotation.JSExportAll
import com.selleza.aliases._
import scala.collection.immutable.Vector

@JSExportAll
object RuleCollectionWithContextCreator {

    /** Deserialize a json string containing rules and a context. */
    def fromJson(json: String): RuleCollectionThinContext = {

        // The text is parsed before being read as RulesWithContext, so malformed JSON or a
        // mismatched shape throws here.
        val rulesWithContext = upickle.default.read[RulesWithContext](ujson.Value(json))

        RuleCollectionWithConfigContext(
            rulesWithContext.context,
            rulesWithContext.rules
        )

    }

    def create(configContext: ConfigContextThin, rules: Vector[Rule]): RuleCollectionThinContext = {
        RuleCollectionWithConfigContext(
            configContext,
            rules
        )
    }
    
}
