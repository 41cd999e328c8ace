<?xml version="1.0" encoding="UTF-8"?>
<!-- The Math elements: 1,000 plus the fee, less the discount, formatted with a mask. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:math="xalan://com.milavik.de.contact.extensions.Math" extension-element-prefixes="math">
	<xsl:template match="/">
		<math:setValue value="1,000"/>
		<math:add><xsl:value-of select="//order/fee"/></math:add>
		<math:subtract><xsl:value-of select="//order/discount"/></math:subtract>
		<amount><math:getValue mask="9,999.99"/></amount>
	</xsl:template>
</xsl:stylesheet>
