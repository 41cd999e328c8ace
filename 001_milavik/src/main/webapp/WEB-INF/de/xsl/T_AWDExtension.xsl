<?xml version="1.0" encoding="UTF-8"?>
<!-- The AWDExtension elements: a function, an expression on the source document and an app config value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:awd="xalan://com.milavik.de.contact.extensions.AWDExtension" extension-element-prefixes="awd">
	<xsl:template match="/">
		<awd>
			<date><awd:evalFunction select="$DATE=2024y1M2d:yyyy-MM-dd"/></date>
			<name><awd:valueOf select="$XPATH://order/name"/></name>
			<client><awd:appConfigValueOf name="DEFAULT_CLIENT"/></client>
		</awd>
	</xsl:template>
</xsl:stylesheet>
