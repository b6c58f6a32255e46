/*
 * Gives short names to rule collections bound to a full XML or a thin configuration context.
 */
package com.selleza

import com.selleza.aliases.{ConfigContextFullXml, ConfigContextThin}

package object rules {

  type RuleCollectionXmlContext = RuleCollectionWithConfigContext[ConfigContextFullXml]
  type RuleCollectionThinContext = RuleCollectionWithConfigContext[ConfigContextThin]

}
