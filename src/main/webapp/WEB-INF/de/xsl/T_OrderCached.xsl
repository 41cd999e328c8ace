<?xml version="1.0" encoding="UTF-8"?>
<!-- Names the customer of an order; its transform factory is kept in the cache under an alias. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<customer><xsl:value-of select="//order/name"/></customer>
	</xsl:template>
</xsl:stylesheet>
