<?xml version="1.0" encoding="UTF-8"?>
<!-- The static calls of com.milavik.api: a function and two expressions on the source document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:api="xalan://com.milavik.api" exclude-result-prefixes="api">
	<xsl:template match="/">
		<api>
			<date><xsl:value-of select="api:evalFunction('$DATE=2024y1M2d:yyyy-MM-dd')"/></date>
			<name><xsl:value-of select="api:valueOf(/, '$XPATH://order/name')"/></name>
			<lines><xsl:value-of select="api:parseWC3Expression(/, '{$XPATH:count(//order/line)} lines')"/></lines>
		</api>
	</xsl:template>
</xsl:stylesheet>
