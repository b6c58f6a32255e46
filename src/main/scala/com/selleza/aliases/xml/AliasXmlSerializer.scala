package com.selleza.aliases.xml

import com.selleza.aliases._
import java.util.UUID
import scala.xml.{Node, NodeBuffer, PCData}

object AliasXmlSerializer {

  def toXml(alias: Alias, distro: Distro): Node = {

    val sub = new NodeBuffer

    distro match {
      case `pfSense` => {
        addPfSenseNodes(alias, sub)
        <alias>
          {sub}
        </alias>
      }
      case OPNsenseLegacy => {
        addOpnsenseLegacyNodes(alias, sub)
        <alias>
          {sub}
        </alias>
      }
      case OPNsense|SelleZaFirewall => {
        addOpnsenseNodes(alias, sub)
        val uuid = alias.uuid.getOrElse(UUID.randomUUID)
        <alias uuid={uuid.toString}>
          {sub}
        </alias>
      }
      case _ => throw new NotImplementedError
    }
  }

  private def addPfSenseNodes(alias: Alias, sub: NodeBuffer): NodeBuffer = {
    sub += <name>{alias.name.value}</name>

    alias match {
      case addressAlias: AddressReferenceReplacer[_] =>
        if (addressAlias.addressCol.addresses.nonEmpty)
          sub += <address>{addressAlias.addressCol.addresses.map(_.value).mkString(" ")}</address>
        else
          sub += <address/>

      case hasAliasUrl: HasAliasUrl[_] =>
        sub ++= hasAliasUrl.aliasUrls.urls.map(ua => <aliasurl>{ua.value}</aliasurl>)
        sub += <address>{if(hasAliasUrl.addresses != null) hasAliasUrl.addresses.col.mkString(" ")}</address>

      case hasUrl: HasUrl =>
        sub += <url>{hasUrl.url.value}</url>;
        sub += <updatefreq>{hasUrl.updateFreq}</updatefreq>;
        sub += <address>{hasUrl.url.value}</address>;

      case _ =>
    }

    if(alias.description != null && alias.description.nonEmpty) {
      sub += <descr>{PCData(alias.description)}</descr>;
    }
    sub += <type>{alias.aliasType}</type>;
    var rawDetails = ""
    alias match {
      case addressAlias: AddressReferenceReplacer[_] => rawDetails = addressAlias.addressCol.addresses.map(ar => ar.detail).mkString("||");
      case hasAliasUrl: HasAliasUrl[_] => rawDetails = hasAliasUrl.aliasUrls.urls.map(ua => ua.detail).mkString("||");
      case hasUrl: HasUrl => rawDetails = hasUrl.url.detail;
      case _ =>
    }
    sub += <detail>{PCData(rawDetails)}</detail>;
  }

  private def addOpnsenseLegacyNodes(alias: Alias, sub: NodeBuffer): Any = {
    sub += <name>{alias.name.value}</name>
    sub += <type>{alias.aliasType}</type>
    if(alias.description != null && alias.description.nonEmpty) {
      sub += <descr>{alias.description}</descr>;
    }

    alias match {
      case addressAlias: AddressReferenceReplacer[_] => {
        if (addressAlias.addressCol.addresses.nonEmpty) {
          sub += <address>{addressAlias.addressCol.addresses.map(_.value).mkString(" ")}</address>
          sub += <detail>{addressAlias.addressCol.addresses.map(_.detail).mkString("||")}</detail>
        }

        addressAlias match {
          case geoIpAlias: GeoIpAlias => sub += <proto>{geoIpAlias.proto.col.mkString(",").replace("NoProtocol", "")}</proto>;
          case _ => ;
        }
      }
      case hasAliasUrl: HasAliasUrl[_] => {
        sub ++= hasAliasUrl.aliasUrls.urls.map(ua => <aliasurl>{ua.value}</aliasurl>);
        sub += <detail>{hasAliasUrl.aliasUrls.urls.map(ua => ua.detail).mkString("||")}</detail>;
      }
      case hasUrl: HasUrl => {
        hasUrl match {
          case urlTableAlias: UrlTableAlias =>
            sub += <updatefreq>{urlTableAlias.updateFreq}</updatefreq>
          case _ =>
        }
        sub += <url>{hasUrl.url.value}</url>;
        sub += <detail>{hasUrl.url.detail}</detail>;
      }
      case _ => ;
    }
  }

  private def addOpnsenseNodes(alias: Alias, sub: NodeBuffer): Any = {
    sub += <enabled>{alias.enabled match { case Some(false) => 0; case _ => 1;}}</enabled>
    sub += <name>{alias.name.value}</name>
    sub += <type>{alias.aliasType}</type>

    alias match {
        case geoIpAlias: GeoIpAlias => sub += <proto>{geoIpAlias.proto.col.mkString(",").replace("NoProtocol", "")}</proto>
        case asnAlias: AsnAlias => sub += <proto>{asnAlias.proto.col.mkString(",").replace("NoProtocol", "")}</proto>
        case _ => sub += <proto/>
    }
    alias match {
      case dynHostAlias: DynIPV6HostAlias => sub += <interface>{dynHostAlias.interface}</interface>
      case _ => sub += <interface/>
    }
    alias match {
      case urlTableAlias: UrlTableAlias => sub += <updatefreq>{urlTableAlias.updateFreq}</updatefreq>
      case _ => sub += <updatefreq/>
    }
    alias match {
      case addressAlias: AddressReferenceReplacer[_] => {
        if (addressAlias.addressCol.addresses.nonEmpty) {
          sub += <content>{addressAlias.addressCol.addresses.map(_.value).mkString("\n")}</content>
        } else
          sub += <content/>
      }
      case hasAliasUrl: HasAliasUrl[_] => sub ++= hasAliasUrl.aliasUrls.urls.map(ua => <content>{ua.value}</content>);
      case hasUrl: HasUrl => sub += <content>{hasUrl.url.value}</content>;
      case _ => sub += <content/>
    }

    if(alias.description != null && alias.description.nonEmpty) {
      sub += <description>{alias.description}</description>;
    } else {
      sub += <description/>
    }
    if(alias.categories != null && alias.categories.nonEmpty) {
      sub += <categories>{alias.categories}</categories>;
    }
  }

}
