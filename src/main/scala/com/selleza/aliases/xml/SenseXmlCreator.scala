package com.selleza.aliases.xml

import com.selleza.aliases.ConfigContextFullXml

/** Writes a config as the config.xml text uploaded to the device. */
object SenseXmlCreator {

  def createXmlString(configContext: ConfigContextFullXml): String =
    "<?xml version=\"1.0\"?>\n" + configContext.config.toString + "\n"
}
