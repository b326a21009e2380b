<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/catalog">
    <html>
      <head><title>$$Catalog</title></head>
      <body>
        <h1>$$Our books</h1>
        <p>$$Prices in euros</p>
        <xsl:apply-templates select="book"/>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="book">
    <p><xsl:value-of select="title"/></p>
  </xsl:template>
</xsl:stylesheet>
