<?xml version="1.0" encoding="UTF-8"?>
<!-- The Rot13Enc element: the customer name in ROT13. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:rot13="xalan://com.milavik.de.contact.extensions.Rot13Enc" extension-element-prefixes="rot13">
	<xsl:template match="/">
		<rot13><rot13:encode><xsl:value-of select="//order/name"/></rot13:encode></rot13>
	</xsl:template>
</xsl:stylesheet>
