<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:p="urn:ixlevik:test:pay" exclude-result-prefixes="p">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/p:Batch">
    <Summary id="{p:MsgId}" total="{sum(p:Payment/p:Amt)}">
      <xsl:for-each select="p:Payment"><Ref><xsl:value-of select="p:Ref"/></Ref></xsl:for-each>
    </Summary>
  </xsl:template>
</xsl:stylesheet>
