<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/catalog">
    <xsl:for-each select="book">
      <xsl:value-of select="@id"/>
      <xsl:text>: </xsl:text>
      <xsl:value-of select="title"/>
      <xsl:text> (</xsl:text>
      <xsl:value-of select="price"/>
      <xsl:text>)&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
