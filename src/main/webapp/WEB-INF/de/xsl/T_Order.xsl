<?xml version="1.0" encoding="UTF-8"?>
<!-- Sums up an order (the number of its lines and their total) and runs the XSLT extensions on it: the AWDExtension
     elements (a function, an expression on the source document and an app config value), the Math elements (1,000 plus
     the fee, less the discount, formatted with a mask), the Rot13Enc element (the customer name in ROT13) and the static
     calls of com.milavik.api (a function and two expressions on the source document). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:awd="xalan://com.milavik.de.contact.extensions.AWDExtension" xmlns:math="xalan://com.milavik.de.contact.extensions.Math"
		xmlns:rot13="xalan://com.milavik.de.contact.extensions.Rot13Enc" xmlns:api="xalan://com.milavik.api"
		extension-element-prefixes="awd math rot13" exclude-result-prefixes="api">
	<xsl:template match="/">
		<summary>
			<lines><xsl:value-of select="count(//order/line)"/></lines>
			<total><xsl:value-of select="sum(//order/line/@price)"/></total>
			<awd>
				<date><awd:evalFunction select="$DATE=2024y1M2d:yyyy-MM-dd"/></date>
				<name><awd:valueOf select="$XPATH://order/name"/></name>
				<client><awd:appConfigValueOf name="DEFAULT_CLIENT"/></client>
			</awd>
			<math:setValue value="1,000"/>
			<math:add><xsl:value-of select="//order/fee"/></math:add>
			<math:subtract><xsl:value-of select="//order/discount"/></math:subtract>
			<amount><math:getValue mask="9,999.99"/></amount>
			<rot13><rot13:encode><xsl:value-of select="//order/name"/></rot13:encode></rot13>
			<api>
				<date><xsl:value-of select="api:evalFunction('$DATE=2024y1M2d:yyyy-MM-dd')"/></date>
				<name><xsl:value-of select="api:valueOf(/, '$XPATH://order/name')"/></name>
				<lines><xsl:value-of select="api:parseWC3Expression(/, '{$XPATH:count(//order/line)} lines')"/></lines>
			</api>
		</summary>
	</xsl:template>
</xsl:stylesheet>
