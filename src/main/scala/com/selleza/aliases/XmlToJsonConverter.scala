package com.selleza.aliases

import com.selleza.aliases.exceptions.ParsingException

/** Turns the aliases of a pasted config into the JSON of an alias collection. */
object XmlToJsonConverter {

  /**
   * Reads the aliases of a whole pfSense or OPNsense config, or of its <aliases> or alias model <Alias> element.
   *
   * @throws ParsingException when the text is not XML or its aliases cannot be read
   */
  def aliasesJsonFromXml(configContent: String): String = {
    val root = ConfigContextFullXml.loadXml(configContent)
    val aliasModel = (root \ "OPNsense" \ "Firewall" \ "Alias").headOption.orElse(Option.when(root.label == "Alias")(root))
    val aliases = aliasModel match {
      case Some(model) => AliasParserNew.parse(model)
      case None => AliasParser.parse((root \ "aliases").headOption.getOrElse(root))
    }
    AliasCollectionStandalone(aliases).asJsonString
  }
}
