package com.selleza

package object aliases {

  /**
   * Alias collections bound to full XML or thin config contexts.
   */
  type AliasCollectionXmlContext = AliasCollectionWithConfigContext[ConfigContextFullXml]
  type AliasCollectionThinContext = AliasCollectionWithConfigContext[ConfigContextThin]
}
